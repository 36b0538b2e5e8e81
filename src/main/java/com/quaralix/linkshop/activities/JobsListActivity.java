/*
 * Shows a paged list of jobs from a remote query, either for one company (when a comid extra is
 * given) or filtered by the search extras from the launching intent. Every query goes through
 * request(), which copies the shared params map into a query request and runs it asynchronously
 * with this activity as listener. The response comes back in onPostExecute, which decides from the
 * result size whether more pages exist and then, on the UI thread, replaces or appends to jobs and
 * refreshes the adapter. Scrolling to the bottom loads the next page, pull-to-refresh reloads page
 * 1, and the isLoadMore and isReflush flags tell onPostExecute which kind of request was sent.
 */
package com.quaralix.linkshop.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quaralix.linkshop.R;
import com.quaralix.linkshop.activities.common.BaseActivity;
import com.quaralix.linkshop.activities.common.ThreadAid;
import com.quaralix.linkshop.activities.common.ThreadListener;
import com.quaralix.linkshop.activities.common.UpRefreshListView;
import com.quaralix.linkshop.biz.JSONHelper;
import com.quaralix.linkshop.biz.JobDO;
import com.quaralix.linkshop.config.Config;
import com.quaralix.linkshop.remote.RemoteManager;
import com.quaralix.linkshop.remote.Request;
import com.quaralix.linkshop.remote.Response;
import com.quaralix.linkshop.util.CollectionUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class JobsListActivity extends BaseActivity implements ThreadListener{

	/**
	 * Backing list read by JobAdapter; it is changed only inside the runOnUiThread block of
	 * onPostExecute.
	 */
	private List<JobDO> jobs;
	/**
	 * Current page number starting at 1; it is raised before a loadMore request and lowered again
	 * if that request fails.
	 */
	private short pageno=1;
	/**
	 * Query parameters shared by every request; they are built once in onCreate, and later only
	 * pageno changes, so load-more and refresh keep the same filters.
	 */
	private HashMap<String, Object> params=new HashMap<String, Object>();
	private UpRefreshListView lv;
	private JobAdapter adapter;
	private TextView toast_next_page;
	private TextView toast_no_more;
	private View footer;
	/**
	 * Set true when a response brings fewer than 10 jobs; it blocks further load-more requests
	 * until a refresh.
	 */
	private boolean isLastPage=false;
	private boolean isLoadMore=false;
	private boolean isReflush=false;
	private FrameLayout largeFramelayout;
	private LayoutInflater layoutInflater;
	/**
	 * Fallback company name for rows whose job has no company name of its own.
	 */
	private String com_name="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.job_list_layout);
		// initView must run first because addListener and setViewContent use lv and
		// layoutInflater, and initData must create the adapter before setViewContent attaches it.
		initView();
		addListener();
		initData();
		setViewContent();
		Bundle bundle=this.getIntent().getExtras();
		if(bundle != null)
		{
			String comid=bundle.getString("comid");
			System.out.println("comid:"+comid);
			com_name=bundle.getString("comname");//获取公司名
			// A non-empty comid lists that company's jobs only; otherwise the keyword, xinzhi,
			// sheng and yetai extras become filters. Without extras no request is made.
			if(comid != null && !"".equals(comid))
			{
				params.clear();
			    params.put("pageno", pageno);
			    params.put("comid", comid);
			    request(params);
			}
			else
			{
				params.clear();
				params.put("pageno", pageno);
				params.put("tag", bundle.getString("keyword"));
				params.put("xinzhi", bundle.getString("xinzhi"));
				params.put("workplace", bundle.getString("sheng"));
				params.put("yt", bundle.getString("yetai"));
				request(params);
			}
		}
	}
	
	private void setViewContent()
	{
		// The footer is added before setAdapter, which older ListView versions require for footers
		// to appear.
		addFooter();
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ListView listView=(ListView)parent;
				// Tapping the footer yields a null item here, so the null check below ignores it.
				JobDO jobDO=(JobDO)listView.getItemAtPosition(position);
				if(jobDO != null)
				{
					Intent jobDetailIntent=new Intent(JobsListActivity.this,ZhaopinDetail.class);
					jobDetailIntent.putExtra("jid", jobDO.getJid());
                    startActivity(jobDetailIntent);
                    if(Integer.parseInt(Build.VERSION.SDK) >=5)
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
			}
		});
	}
	
	
	private void initData()
	{
		adapter=new JobAdapter();
		pageno=1;
		jobs=CollectionUtil.newArrayList();
	}
	
	private void addListener()
	{
		lv.setOnScrollBottomListener(new UpRefreshListView.OnScrollBottomListener() {
			public void onResult(boolean isBottom) {
				// Reaching the bottom loads another page only while the last page has not yet been
				// seen.
				if(isBottom && !isLastPage)
				{
					loadMore();
				}
			}
		});
		lv.setonRefreshListener(new UpRefreshListView.OnRefreshListener() {
				
			public void onRefresh() {
				// Set before reflush so request() skips the last-page check and onPostExecute ends
				// the refresh animation.
				isReflush=true;
				reflush();
			}
		});
	}
	
	@SuppressWarnings("deprecation")
	private void initView()
	{
		lv=(UpRefreshListView)findViewById(R.id.job_list_view);
		largeFramelayout=(FrameLayout)findViewById(R.id.large_more_process_framelayout);
		layoutInflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(Integer.parseInt(Build.VERSION.SDK) >=9)
			lv.setOverScrollMode(View.OVER_SCROLL_NEVER);
	}
	
	private void addFooter()
	{
        footer=layoutInflater.inflate(R.layout.list_footer_layout, null);
        toast_next_page=(TextView)footer.findViewById(R.id.toast_next_page);
        toast_no_more=(TextView)footer.findViewById(R.id.toast_no_more);
        lv.addFooterView(footer);
	}
	
	private void loadMore()
	{
		isLoadMore=true;
		// Pre-increment, so after page 1 the request carries pageno 2.
		params.put("pageno", ++pageno);
		request(params);
	}
	
	private void reflush()
	{
		// isLastPage is left unchanged here; the response to this page-1 request sets it again.
		pageno=1;
		params.put("pageno", pageno);
		request(params);
	}
	
	public void handleBack(View v)
	{
		finish();
		if(Integer.parseInt(Build.VERSION.SDK) >=5)
			this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
	
	
	
	private void request(HashMap<String, Object> map)
	{
		baiduListenerEvent();
		// Once the last page is known, any request other than a refresh is refused with a toast.
		if(isLastPage && !isReflush)
		{
			toastLong("已经没有更多信息");
			return ;
		}
		RemoteManager remoteManager=RemoteManager.getFullFeatureRemoteManager();
		Request request=remoteManager.createQueryRequest(Config.getConfig().getProperty("linkshop.jobslist.url"));
		if(map != null && map.size() >0)
		{
			for(Map.Entry<String,Object> entry : map.entrySet())
			{
				request.addParameter(entry.getKey(), entry.getValue());
			}
		}
		// This activity is passed as listener, so the response arrives in onPostExecute.
		linkshopApplication.asyInvoke(new ThreadAid(this,request));//调用线程帮助类 获取异步返回的结果实例
	}
	
	public void onPostExecute(Response response) {
		setViewGone(largeFramelayout);
		// On a null or failed response, a failed load-more gives back its page number so the next
		// scroll asks for the same page again, and a running refresh animation is stopped.
		if(response == null || !response.isSuccess())
		{
			runOnUiThread(new Runnable() {
				public void run() {
					if(isLoadMore)
						pageno--;
					isLoadMore=false;
					if(isReflush)
					{
						lv.onRefreshComplete();
						isReflush=false;
					}
				}
			});
		}
		if(response == null)
			return ;
		if(response.isSuccess())
		{
			JSONObject jsonObject=(JSONObject)response.getModel();
			final List<JobDO> currentJobList= JSONHelper.json2JobList(jsonObject);
			int size=currentJobList.size();
			System.out.println("size : "+size);
			// The page size is taken as 10: zero or fewer than 10 jobs marks the last page and
			// shows the no-more footer, while 10 or more shows the next-page hint (for example 7
			// jobs ends paging, 10 does not).
			if(size == 0)  //没有更多了
			{
				isLastPage=true;
				this.setViewGone(this.toast_next_page);
				this.setViewVisible(this.toast_no_more);
			}
			else if(size < 10)
			{
				isLastPage=true;
				this.setViewGone(this.toast_next_page);
				this.setViewVisible(this.toast_no_more);
			}
			else
			{
				isLastPage=false;
				this.setViewGone(this.toast_no_more);
				this.setViewVisible(this.toast_next_page);
			}
			
			runOnUiThread(new Runnable() {
				public void run() {
					// A first load or refresh replaces the list, while a load-more appends to it.
					if(!isLoadMore)
						jobs.clear();
					isLoadMore=false;
					jobs.addAll(currentJobList);
					adapter.notifyDataSetChanged();
					if(isReflush)
					{
						lv.onRefreshComplete();
						isReflush=false;
					}
						
					// After page 1 is loaded the list returns to the top.
					if(pageno == 1)
						lv.smoothScrollToPosition(0);
				}
			});
		}
		else
		{
			final String msg=response.getMessage();
			runOnUiThread(new Runnable() {
				public void run() {
					toastLong(msg);
				}
			});
		}
	}
	
	class JobAdapter extends BaseAdapter{

		public int getCount() {
			return jobs.size();
		}

		public Object getItem(int position) {
			return jobs.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			// Rows are ViewHolder instances, so a recycled convertView is cast back and reused.
			if(convertView == null)
				vh=new ViewHolder(JobsListActivity.this);
			else
				vh=(ViewHolder)convertView;
			JobDO jobDO=(JobDO)getItem(position);
			if(jobDO != null)
			{
				vh.job_name.setText(jobDO.getJname());
				vh.company_name.setText((jobDO.getComname() != null && !"".equals(jobDO.getComname())?jobDO.getComname():com_name));
				vh.job_date.setText(jobDO.getTjsj());
				if(jobDO.getWorkcity() != null && !"".equals(jobDO.getWorkcity()))
				{
					// Only the first two characters of the work city are shown; a five-character
					// city shows its first two.
					if(jobDO.getWorkcity().length() > 2)
						vh.job_place.setText(jobDO.getWorkcity().substring(0, 2));
					else
						vh.job_place.setText(jobDO.getWorkcity());
				}
				else
					vh.job_place.setText("");
			}
			return vh;
		}
		
	}
	
	/**
	 * Row view that inflates job_item_layout into itself and keeps references to its four text
	 * views.
	 */
	private class ViewHolder extends LinearLayout{
		public TextView job_name;
		public TextView company_name;
		public TextView job_date;
		public TextView job_place;

		public ViewHolder(Context context) {
			super(context);
			LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating with this as root attaches the layout to the holder and returns the
			// holder, so the lookups below search its new children.
			LinearLayout item_wrap=(LinearLayout)inflater.inflate(R.layout.job_item_layout,this);
			this.job_name=(TextView)item_wrap.findViewById(R.id.job_name);
			this.company_name=(TextView)item_wrap.findViewById(R.id.company_name);
			this.job_date=(TextView)item_wrap.findViewById(R.id.job_date);
			this.job_place=(TextView)item_wrap.findViewById(R.id.job_place);		
		}
	}

}
