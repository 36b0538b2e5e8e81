/*
 * Shows a paged list of job postings from a remote service, plus a job-search form and a
 * salary-comparison form, switched by a radio group. onCreate picks a city and province, builds
 * the views, and requests page 1 filtered by province. Pull-to-refresh goes back to page 1, and
 * reaching the bottom asks for the next page. Every request shares the params map and the pageno,
 * isLastPage, isLoadMore and isReflush fields with onPostExecute, which decides whether to append
 * to or replace the shared jobs list and updates it on the UI thread. The two forms collect
 * choices from dialogs into yetai, xinzhi, sheng and duty, then pass them to other activities.
 */
package com.quaralix.linkshop.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quaralix.linkshop.R;
import com.quaralix.linkshop.activities.common.BaseActivity;
import com.quaralix.linkshop.activities.common.ThreadAid;
import com.quaralix.linkshop.activities.common.ThreadListener;
import com.quaralix.linkshop.activities.common.UpRefreshListView;
import com.quaralix.linkshop.androidext.LinkshopApplication;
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

public class ZhaopinCenterActivity extends BaseActivity implements ThreadListener{
	private View footer;
	private TextView toast_next_page, toast_no_more;
	private JobAdapter adapter;
	private FrameLayout largeFramelayout;
	private UpRefreshListView lv;
	/**
	 * Current page number. It starts at 1, loadMore increments it, a failed load-more decrements
	 * it, and reflush resets it.
	 */
	private short pageno = 1;
	/**
	 * Reused for every request; refresh and load-more overwrite only "pageno", so the "workplace"
	 * set in onCreate stays in every later request.
	 */
	private HashMap<String, Object> params = new HashMap<String, Object>();
	/**
	 * isLastPage is set when a page returns fewer than 10 jobs and makes request() refuse further
	 * calls; isLoadMore tells onPostExecute to append rather than replace; isReflush tells it to
	 * close the pull-to-refresh header.
	 */
	private boolean isLastPage = false;
	private boolean isLoadMore = false;
	private boolean isReflush = false;
	private LayoutInflater layoutInflater;
	private RadioGroup mainMenu;
	private View job_list_layout, job_search_layout, job_salary_layout, currentView;
	private EditText bijiao_city, bijiao_salary, et_key;
	private ScrollView search_scrollview, salary_scrollview;
	private TextView salary_zhiwei;
	/**
	 * Annual salary parsed by checkSalary; 0 when the text overflows an int.
	 */
	private int salary = 0;
	private String xinzhi = "";
	private SharedPreferences preferences;
	private String city = "北京";
	private String gps_province = "";
	private String yetai = "", keyword = "", salary_input = "",sheng="";
	private AlertDialog dialog;
	private String duty = "";
	private CharSequence[] zhiwei_names = null;
	private List<JobDO> jobs;
	/**
	 * Indexed by the position picked in the linkshop_job_type dialog to load that category's job
	 * names, so its order must match that resource array.
	 */
	private int[] array_ids = { R.array.a1, R.array.a2, R.array.a3,
			R.array.a4, R.array.a5, R.array.a6, R.array.a7, R.array.a8,
			R.array.a9, R.array.a10, R.array.a11, R.array.a12 };
	/**
	 * Maps the position picked in the linkshop_hangye list to the code stored in yetai; for
	 * example index 5 gives "10". It needs at least as many entries as that list.
	 */
	private String[] yetai_values={"1","2","3","4","5","10","6","13","16"};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zhaopin_center);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The application's user_city takes precedence, then the saved "usercity" preference;
		// otherwise the default city stays.
		if(((LinkshopApplication)getApplication()).user_city!=null&&!"".equals(((LinkshopApplication)getApplication()).user_city))
		{
			city = ((LinkshopApplication)getApplication()).user_city;
		}else if(! preferences.getString("usercity", "").equals("")){
			city = preferences.getString("usercity", "");
		}
		if(((LinkshopApplication)getApplication()).user_province!=null&&!"".equals(((LinkshopApplication)getApplication()).user_province))
		{
			gps_province = ((LinkshopApplication)getApplication()).user_province;
			toastLong(gps_province);
		}else if(! preferences.getString("userprovince", "").equals("")){
			gps_province = preferences.getString("userprovince", "");
		}
		// initView must run before addListener and setViewContent, which use the views it looks
		// up, and initData must create the adapter before setViewContent attaches it.
		initView();
		addListener();		
		initData();
		setViewContent();
		params.clear();
		params.put("pageno", pageno);
		params.put("workplace", gps_province);
		request(params);
	}

	private void initView()
	{
		search_scrollview = (ScrollView) findViewById(R.id.search_scrollview);
		salary_scrollview = (ScrollView) findViewById(R.id.salary_scrollview);
		lv = (UpRefreshListView) findViewById(R.id.new_job_list_view);
		mainMenu = (RadioGroup) findViewById(R.id.selecter);
		largeFramelayout = (FrameLayout) findViewById(R.id.large_more_process_framelayout);
		
		job_list_layout = findViewById(R.id.job_list_layout);
		job_search_layout = findViewById(R.id.job_search_layout);
		job_salary_layout = findViewById(R.id.job_salary_layout);
		bijiao_city = (EditText) findViewById(R.id.bijiao_city);
		bijiao_salary = (EditText) findViewById(R.id.bijiao_salary);
		salary_zhiwei = (TextView) findViewById(R.id.salary_zhiwei);
		
		layoutInflater = (LayoutInflater)ZhaopinCenterActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
		et_key = (EditText) findViewById(R.id.search_key);
		currentView = job_list_layout;
		bijiao_city.setText(city);
		// Build.VERSION.SDK is a string and is parsed here; over-scroll modes exist from API level
		// 9.
		if (Integer.parseInt(Build.VERSION.SDK) >= 9) {
			lv.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
			search_scrollview.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
			salary_scrollview.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
		}
	}

	private void addListener() {
		// withinSalary and MyCompare make the salary field non-focusable, so a touch-down makes it
		// focusable again; returning false lets the EditText still handle the touch normally.
		bijiao_salary.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					bijiao_salary.setFocusable(true);
					bijiao_salary.setFocusableInTouchMode(true);
					bijiao_salary.requestFocus();
				}
				return false;
			}
		});
		
		// Runs when focus is gained or lost: it strips "元" and every non-digit and then shows the
		// digits with "元" again. For example "12,000元" stores "12000" in salary_input, which
		// MyCompare validates.
		bijiao_salary.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				EditText et = (EditText)v;
				salary_input = et.getText().toString().replace("元", "");
				salary_input = clearWord(salary_input);
				et.setText(salary_input+"元");				
			}
		});
		mainMenu
		.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Hides the visible panel, shows the chosen one, and remembers it in currentView
				// so the next switch knows what to hide.
				switch (checkedId) {
				case R.id.new_zhaopin:
					setViewGone(currentView);
					setViewVisible(job_list_layout);
					currentView = job_list_layout;
					lv.smoothScrollToPosition(0);
					break;
				case R.id.job_search:
					setViewGone(currentView);
					setViewVisible(job_search_layout);
					currentView = job_search_layout;
					search_scrollview.smoothScrollTo(0, 0);
					break;
				case R.id.salary_search:
					setViewGone(currentView);
					setViewVisible(job_salary_layout);
					currentView = job_salary_layout;
					salary_scrollview.smoothScrollTo(0, 0);
					break;
				}
			}
		});
		lv.setOnScrollBottomListener(new UpRefreshListView.OnScrollBottomListener() {
			
			@Override
			public void onResult(boolean isBottom) {
				// A new page is requested only at the bottom and only while more pages may exist.
				if(isBottom&&!isLastPage)
				{
					loadMore();
				}
			}
		});
		lv.setonRefreshListener(new UpRefreshListView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// The flag is set before the request so onPostExecute knows to end the refresh
				// animation.
				isReflush = true;
				reflush();
			}
		});
	}
	private void initData()
	{
		adapter = new JobAdapter();
		pageno = 1;
		jobs = CollectionUtil.newArrayList();
	}
	private void setViewContent()
	{
		// The footer is added before setAdapter, the order older ListView versions require.
		addFooter();
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ListView listView = (ListView) parent;
				JobDO jobDO = (JobDO) listView.getItemAtPosition(position);
				// A footer added with addFooterView(View) carries no data, so taps on it give null
				// and do nothing.
				if (jobDO != null) {
					Intent intent = new Intent(ZhaopinCenterActivity.this,
							ZhaopinDetail.class);
					intent.putExtra("jid", jobDO.getJid());
					startActivity(intent);
					if (linkshopApplication.getNavigation() != null) {
						linkshopApplication.getNavigation().startAnimation();
					}
				}
			}
		});
	}
	private void reflush(){
		pageno = 1;
		// reloading from the first page, so earlier "last page" state no longer applies
		isLastPage = false;
		params.put("pageno", pageno);
		request(params);
	}
	private void loadMore(){
		isLoadMore = true;
		// Pre-increment: the request asks for the next page; onPostExecute takes the number back
		// down if it fails.
		params.put("pageno", ++pageno);
		request(params);
	}
	private void addFooter() {
		footer = layoutInflater
				.inflate(R.layout.list_footer_layout, null);
		toast_next_page = (TextView) footer
				.findViewById(R.id.toast_next_page);
		toast_no_more = (TextView) footer.findViewById(R.id.toast_no_more);
		lv.addFooterView(footer);
	}
	private void request(HashMap<String, Object> map){
		baiduListenerEvent();
		// No request is sent while the last page is known. Refresh passes this check because
		// reflush clears the flag first.
		if(isLastPage)
		{
			toastLong("已经没有更多信息");
			return;
		}
		RemoteManager remoteManager = RemoteManager.getFullFeatureRemoteManager();
		Request request = remoteManager.createQueryRequest(Config
				.getConfig().getProperty("linkshop.jobslist.url"));
		// Each map entry becomes a query parameter on the job-list URL.
		if (map != null && map.size() > 0) {
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				request.addParameter(entry.getKey(), entry.getValue());
			}
		 }
		linkshopApplication.asyInvoke(new ThreadAid(this, request));
	}
	
	
	@Override
	public void onPostExecute(Response response) {
		// Hides the loading overlay on every response, successful or not.
		setViewGone(largeFramelayout);
		// Null and unsuccessful responses both reach this rollback; an unsuccessful response with
		// a message also shows it in the else branch below.
		if(response==null||!response.isSuccess())
		{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A failed page is asked for again next time, and the next response replaces
					// the list unless loadMore sets the flag again.
					if(isLoadMore)
					{
						pageno--;
					}
					isLoadMore = false;
					if(isReflush)
					{
						lv.onRefreshComplete();
						isReflush = false;
					}
				}
			});
		}
		if(response!=null)
		{
			if(response.isSuccess())
			{
				final List<JobDO> currentJobList = JSONHelper.json2JobList((JSONObject)response.getModel());
				int currentSize = currentJobList.size();
				// A full page is taken to be 10 jobs. For example 7 jobs sets isLastPage and shows
				// the "no more" footer, while 10 jobs keeps paging and shows the next-page prompt.
				if(currentSize == 0)
				{
					isLastPage = true;
					setViewGone(toast_next_page);
					setViewVisible(toast_no_more);
				}else if(currentSize<10)
				{
					isLastPage = true;
					setViewGone(toast_next_page);
					setViewVisible(toast_no_more);
				}else{
					isLastPage = false;
					setViewGone(toast_no_more);
					setViewVisible(toast_next_page);
				}
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// A refresh or first load replaces the list, and a load-more appends to
						// it. Back on page 1 the list scrolls to the top.
						if(!isLoadMore)
						{
							jobs.clear();
						}
						isLoadMore = false;
						jobs.addAll(currentJobList);
						adapter.notifyDataSetChanged();
						if(isReflush)
						{
							lv.onRefreshComplete();
							isReflush = false;
						}
						if(pageno == 1)
						{
							lv.smoothScrollToPosition(0);
						}
					}
				});
			}else{
				final String msg = response.getMessage();
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						toastLong(msg);
					}
				});
			}
		}
	}

	/**
	 * Values not chosen in the dialogs are passed as empty strings.
	 */
	public void MySearch(View v){
		keyword = et_key.getText().toString().trim();
		Intent intent = new Intent(this,JobsListActivity.class);
		intent.putExtra("keyword", keyword);
		intent.putExtra("yetai", yetai);
		intent.putExtra("xinzhi", xinzhi);
		intent.putExtra("sheng", sheng);
		startActivity(intent);
	}
	
	/**
	 * Each case opens a list dialog for the clicked view, writes the chosen label into that view,
	 * and stores the value in the matching field.
	 */
	public void  withinSearch(View v){
		final View target = v;
		switch(v.getId())
		{
		case R.id.search_leibie:
			 dialog = (new AlertDialog.Builder(this))
			.setTitle("选择职位类别")
			.setItems(R.array.linkshop_job_type,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							xinzhi = getResources().getStringArray(
									R.array.linkshop_job_type)[which];
							((TextView) target).setText(xinzhi);
						}
					}).show();
			break;
		case R.id.search_hangye:
		 dialog = (new AlertDialog.Builder(this))
				.setTitle("选择业态类别")
				.setItems(R.array.linkshop_hangye,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								((TextView) target)
										.setText(getResources()
												.getStringArray(
														R.array.linkshop_hangye)[which]);
								// yetai holds the code from yetai_values, not the label shown.
								yetai = yetai_values[which];

							}
						}).show();
			break;
		
		case R.id.search_sheng:
			 dialog = (new AlertDialog.Builder(this))
			.setTitle("选择所在省份")
			.setItems(R.array.sheng,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							sheng = getResources().getStringArray(
									R.array.sheng)[which];
							((TextView) target).setText(sheng);
						}
					}).show();
			break;
		}
	}
	
	public void withinSalary(View v){
		// If the salary field has focus, making it non-focusable drops the focus and fires its
		// focus listener, which normalizes salary_input.
		bijiao_salary.setFocusable(false);
		final View target = v;
		switch(v.getId())
		{
		case R.id.salary_hangye:
			 dialog = (new AlertDialog.Builder(this))
			.setTitle("选择公司业态")
			.setItems(R.array.linkshop_hangye,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							((TextView) target)
									.setText(getResources()
											.getStringArray(
													R.array.linkshop_hangye)[which]);
							yetai = yetai_values[which];
						}
					}).show();
		break;
	case R.id.salary_zhiwei_leibie:
		 dialog = (new AlertDialog.Builder(this))
		.setTitle("选择职位类别")
		.setItems(R.array.linkshop_job_type,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						xinzhi = getResources().getStringArray(
								R.array.linkshop_job_type)[which];
						((TextView)target).setText(xinzhi);
						// Picking a category loads that category's job names and clears any duty
						// chosen earlier, so a name from another category is not kept.
						zhiwei_names = String2CharSequence(getResources()
								.getStringArray(
										array_ids[which]));
						if(duty!=null&&!"".equals(duty)){
							salary_zhiwei.setText("请选择职位名称");
							duty = "";
						}
					}
				}).show();
		break;
	case R.id.salary_zhiwei:
		// The job-name dialog needs a category first, because zhiwei_names stays null until one is
		// picked.
		if (zhiwei_names == null) {
			toastLong("请先选择职位类别");
			return;
		}
		dialog = (new AlertDialog.Builder(this))
				.setTitle("选择职位名称")
				.setItems(zhiwei_names,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								((TextView) target)
										.setText(zhiwei_names[which]);
								duty = zhiwei_names[which].toString();
							}
						}).show();
		break;
	}
	}
	
	
	/**
	 * Reads the activity's shared jobs list directly; each item's id is its position.
	 */
	class JobAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return jobs.size();
		}

		@Override
		public Object getItem(int i) {
			return jobs.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView==null)
			{
				holder = new ViewHolder(ZhaopinCenterActivity.this);
			}else{
				// Rows are ViewHolder instances because getView returns the holder itself, so a
				// recycled convertView can be cast back.
				holder = (ViewHolder)convertView;
			}
			JobDO jobDO = (JobDO)getItem(position);
			if(jobDO!=null)
			{
				holder.job_name.setText(jobDO.getJname());
				holder.company_name.setText(jobDO.getComname());
				holder.job_date.setText(jobDO.getTjsj());
				if(jobDO.getWorkcity()!=null&&!"".equals(jobDO.getWorkcity()))
				{
					// Only the first two characters of the work city are shown; for example "上海市"
					// becomes "上海".
					if(jobDO.getWorkcity().length()>2){
						holder.job_place.setText(jobDO.getWorkcity().substring(0, 2));
					}else{
						holder.job_place.setText(jobDO.getWorkcity());
					}
				}else{
					holder.job_place.setText("");
				}
			}
			return holder;
		}
	}
	/**
	 * Both the row view and the holder of its text views: job_item_layout is inflated into this
	 * LinearLayout.
	 */
	private class ViewHolder extends LinearLayout {
		public  TextView job_name, company_name,
				job_date, job_place;


		public ViewHolder(Context context) {
			super(context);
			LinearLayout itemWrap = (LinearLayout) ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.job_item_layout,
							this);
			job_name = (TextView) itemWrap.findViewById(R.id.job_name);
			company_name = (TextView) itemWrap.findViewById(R.id.company_name);
			job_date = (TextView) itemWrap.findViewById(R.id.job_date);
			job_place = (TextView) itemWrap.findViewById(R.id.job_place);
		}

	}
	private CharSequence[] String2CharSequence(String[] s)
	{
		CharSequence[] chars = new CharSequence[s.length];
		for(int i=0;i<s.length;i++)
		{
			chars[i] = s[i];
		}
		return chars;
	}	
	
	/**
	 * Accepts only digit strings strictly between 10000 and 2000000. For example "10000" is
	 * rejected and "10001" accepted. Sets salary as a side effect and shows a toast on each
	 * rejection.
	 */
	private boolean checkSalary(String str_salary){
		boolean result = false;
		if(!isNumeric(str_salary.trim())){
			toastLong("年薪请输入正整数");
		}else{
			try {
				salary = Integer.parseInt(str_salary.trim());
			} catch (NumberFormatException e) {
				// more digits than an int holds: far out of range
				salary = 0;
			}
			if(salary>10000&&salary<2000000)
			{
				result = true;
			}else{
			toastLong("合理年薪(10000-2000000)");
			}
		}
		return result;
	}
	
	public void MyCompare(View view)
	{
		bijiao_salary.setFocusable(false);
		// An empty salary_input fails isNumeric, so the "positive integer" toast appears before
		// any other check. The city is read from its field only after the salary passes.
		if(checkSalary(salary_input))
		{
			city = bijiao_city.getText().toString().trim();
			if(salary==0||yetai.equals("")||xinzhi.equals("")||duty.equals(""))
			{
				toastLong("请填上未填的数据");
			}else if(city.equals(""))
			{
				toastLong("请填上未填的数据");
			}else{
				Intent intent = new Intent(this,SalaryCompareResultActivity.class);
				intent.putExtra("salary", salary);
				intent.putExtra("yetai", yetai);
				intent.putExtra("xinzhi", xinzhi);
				intent.putExtra("duty", duty);
				intent.putExtra("city", city);
				startActivity(intent);
				if (linkshopApplication.getNavigation() != null) {
					linkshopApplication.getNavigation().startAnimation();
				}
			}
		}
	}
	
	/**
	 * Every non-digit is replaced with '\0' and all of them are then removed; for example "12k5"
	 * gives "125". The replacement keeps the length, so the backward index stays valid. Null and
	 * empty input are returned unchanged.
	 */
	private String clearWord(String s)
	{
		if(s==null||"".equals(s))
		{
			return s;
		}
		
		for(int i=s.length();--i>=0;)
		{
			//0-9 [48-57]
			int chr=s.charAt(i);
			if(chr<48 || chr>57)
			{
				s=s.replace(s.charAt(i), '\0'); 
			}
		}
		s = s.replace("\0", "");
		return s;
	}
	/**
	 * True only for non-empty strings made entirely of ASCII digits 0-9; for example "-5", " 5"
	 * and "" are all false.
	 */
	private boolean isNumeric(String str){
		boolean result = false;
		if(str==null||"".equals(str))
		{
			return result;
		}
	    for(int i=str.length();--i>=0;){
	        int chr=str.charAt(i);
	        if(chr<48 || chr>57)
	        {
	            return result;
	        }
	    }
	    return true;
	}
}
