/*
 * Searches news by keyword and pages through the results. handleSearch resets the paging state and
 * calls request, and the reply comes back asynchronously to onPostExecute. onPostExecute fills
 * both the header's three keyword buttons and the newsList that backs NewsAdapter. Scrolling to
 * the bottom calls loadMore, which increments page and reuses request; isLoadMore tells
 * onPostExecute to append instead of replace, and to roll page back on failure. Header buttons
 * toggle a follow flag on the server through forceKeyWordToServer, whose reply passes from
 * LookThreadListener to handler, which restyles the button recorded in checkBtnIndex. Without a
 * user, a tap opens LoginActivity for result 101, and onResume then reruns the search.
 */
package com.quaralix.linkshop.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quaralix.linkshop.R;
import com.quaralix.linkshop.activities.common.AdvancedAutoCompleteTextView;
import com.quaralix.linkshop.activities.common.AutoCompleteAdapter;
import com.quaralix.linkshop.activities.common.BaseActivity;
import com.quaralix.linkshop.activities.common.ThreadAid;
import com.quaralix.linkshop.activities.common.ThreadListener;
import com.quaralix.linkshop.biz.JSONHelper;
import com.quaralix.linkshop.biz.KeyDO;
import com.quaralix.linkshop.biz.NewsDO;
import com.quaralix.linkshop.biz.UserDO;
import com.quaralix.linkshop.common.SearchStringCache;
import com.quaralix.linkshop.common.UserDOHolder;
import com.quaralix.linkshop.config.Config;
import com.quaralix.linkshop.localcache.ImageCache;
import com.quaralix.linkshop.remote.RemoteManager;
import com.quaralix.linkshop.remote.Request;
import com.quaralix.linkshop.remote.Response;
import com.quaralix.linkshop.util.MD5;
import com.quaralix.linkshop.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsSearchActivity extends BaseActivity implements ThreadListener {
	
	private AdvancedAutoCompleteTextView searchInput;
	/**
	 * Past search keywords, handed to autoCompleteAdapter in init, refilled from SearchStringCache
	 * in onResume and appended to in handleSearch.
	 */
	private List<String> mOriginalValues = new ArrayList<String>();
	private AutoCompleteAdapter autoCompleteAdapter;
	private FrameLayout progress_layout;
	private ListView search_content;
	
	private LayoutInflater layoutInflater;
	private NewsAdapter newsAdapter;
	
	private TextView no_more;
	private TextView next_page;
	
	private LinearLayout header;
	/**
	 * Natural height of the header, measured before it is attached; hiddenHeadView uses it as a
	 * negative top padding to collapse the header without removing it from the list.
	 */
	private int headContentHeight;
	
	/**
	 * Rows shown by NewsAdapter; changed only inside the runnable posted by onPostExecute,
	 * replaced on a fresh search and appended to on load-more.
	 */
	private List<NewsDO> newsList = new ArrayList<NewsDO>();
	private String keyword;
	/**
	 * Set once a reply holds fewer than 10 rows, or none on load-more; request then makes no
	 * further calls until handleSearch clears it.
	 */
	private boolean isLastPage = false;
	/**
	 * One-based page number sent to the server; loadMore increments it before requesting, and
	 * onPostExecute decrements it when that load fails.
	 */
	private int page = 1;
	private boolean isLoadMore = false;
	private UserDO userDO;
	/**
	 * Keywords from the last reply that carried any; indexes 0 to 2 line up with btns and btn_ids,
	 * and their titles are colored inside row titles.
	 */
	private List<KeyDO> keys;
	
	/**
	 * Filled in addHeader in the same order as btn_ids, so a clicked id found at index i in
	 * btn_ids maps to btns.get(i) and keys.get(i).
	 */
	private List<Button> btns = new ArrayList<Button>();
	/**
	 * Index of the button whose follow toggle was last sent; handler restyles that button when the
	 * reply arrives.
	 */
	private int checkBtnIndex;
	private int[] btn_ids = new int[]{R.id.head_btn1, R.id.head_btn2, R.id.head_btn3};
	
	/**
	 * Set by onActivityResult after a successful login; onResume runs afterwards, repeats the
	 * search with the logged-in account and clears the flag.
	 */
	private boolean isCallBack = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_layout);
		// init must run first because setViewContent and addListener use the list view and
		// inflater it looks up.
		init();
		setViewContent();
		addListener();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		System.out.println("onResume");
		
		// Reread on every resume so a login made in LoginActivity is in place before the search
		// below is repeated.
		userDO = UserDOHolder.getUser(this);
		
		if(isCallBack){
			handleSearch(null);
			isCallBack = false;
		}
		
		if(SearchStringCache.getContent(NewsSearchActivity.this) != null){
			mOriginalValues.clear();
			mOriginalValues.addAll(SearchStringCache.getContent(NewsSearchActivity.this));
		}
	}
	
	/**
	 * Builds the query for the current page and keyword, adding the account when a user is logged
	 * in; this activity is the ThreadListener, so the reply arrives in onPostExecute.
	 */
	private void request(){
		baiduListenerEvent();
		if(isLastPage){
			toastLong("已经没有更多主题");
		} else {
			RemoteManager remoteManager = RemoteManager.getFullFeatureRemoteManager();
			Request request = remoteManager.createQueryRequest(Config.getConfig().getProperty("linkshop.newslist.url"));
			request.addParameter("page", page);
			request.addParameter("keyword", keyword);
			if(userDO != null){
				request.addParameter("account", userDO.getAccount());
			}
			linkshopApplication.asyInvoke(new ThreadAid(this, request));
		}
	}
	
	/**
	 * Handles replies to both fresh searches and load-more requests; list and button changes are
	 * posted through runOnUiThread.
	 */
	public void onPostExecute(Response response) {
		setViewGone(progress_layout);
		// A failed or missing load-more reply undoes loadMore's increment, so the next scroll
		// retries the same page: page 3 failing drops back to 2, and the next loadMore asks for 3
		// again.
		if(isLoadMore && (response == null || !response.isSuccess())){
			page--;
		}
		if (response != null) {
			if(response.isSuccess()){
				List<KeyDO> keylist = JSONHelper.json2KeyList((JSONObject) response.getModel());
				// Hides the buttons that have no keyword: with one keyword, buttons at index 1 and
				// 2 are hidden; with none, all three are.
				for(int i = keylist == null ? 0 : keylist.size(); i<3; i++){
					setViewGone(btns.get(i));
				}
				if(keylist != null && keylist.size() > 0){
					System.out.println(keylist.size());
					showHeadView();
					keys = keylist;
					
					for(int i=0; i<3 && i<keys.size(); i++){
						System.out.println(i);
						final KeyDO keyDO = keys.get(i);
						if(keyDO != null){
							final Button btn = btns.get(i);
							runOnUiThread(new Runnable(){
								public void run(){
									setViewVisible(btn);
									btn.setText(keyDO.getTitle());
									
									// Tag 1 marks a followed keyword and tag 0 an unfollowed one;
									// forceKeyWordToServer and handler read this tag to decide
									// which way to toggle.
									if(keyDO.isLook()){
										btn.setTextColor(getResources().getColor(R.color.white));
										btn.setBackgroundResource(R.drawable.key_forced_list_corner_round);
										btn.setTag(1);
									} else {
										btn.setTextColor(getResources().getColor(R.color.black));
										btn.setBackgroundResource(R.drawable.key_list_corner_round);
										btn.setTag(0);
									}
								}
							});
						}
					}
				} else {
					hiddenHeadView();
				}
				
				// The same JSON model carries both the keyword list and the news list.
				final List<NewsDO> currentNewsList = JSONHelper.json2NewsList((JSONObject) response.getModel());
				final int currentSize = currentNewsList.size(); 
				System.out.println(currentSize);
				// An empty load-more reply only stops paging and leaves the existing rows as they
				// are.
				if(currentSize == 0 && isLoadMore){
					isLastPage = true;
				} else {
					// A reply shorter than 10 rows counts as the last page, and the footer
					// switches from the next-page hint to the no-more text; 7 rows on page 1 are
					// shown and paging ends.
					if(currentSize < 10){
						isLastPage = true;
						runOnUiThread(new Runnable(){
							public void run(){
								setViewGone(next_page);
								setViewVisible(no_more);
							}
						});
					}
					
					runOnUiThread(new Runnable() { 
						public void run() {
							// A fresh search replaces the rows; a load-more appends to them.
							if(!isLoadMore){
								newsList.clear();
							}
							newsList.addAll(currentNewsList);
							newsAdapter.notifyDataSetChanged();
							// Only page 1 scrolls to the top, so appended pages keep the reader's
							// position.
							if(page == 1){
								search_content.smoothScrollToPosition(0);
							}
							setViewVisible(search_content);
						}
					});
				}
			} else {
				final String msg = response.getMessage();
				runOnUiThread(new Runnable() { 
					public void run() {
						toastLong(msg);
					}
				});
			}
		}
	}
	
	private void init(){
		searchInput = (AdvancedAutoCompleteTextView)findViewById(R.id.sreach_input);
		searchInput.setThreshold(0);
		searchInput.getAutoCompleteTextView().setHint(R.string.news_list_search_title);
		
		searchInput.getAutoCompleteTextView().setSingleLine(true);
		searchInput.getAutoCompleteTextView().setTextSize(14);
		searchInput.getAutoCompleteTextView().setGravity(Gravity.CENTER_VERTICAL); 
		
		autoCompleteAdapter = new AutoCompleteAdapter(this, mOriginalValues, 5);
		searchInput.setAdapter(autoCompleteAdapter);
		progress_layout = (FrameLayout)findViewById(R.id.process_framelayout);
		
		search_content = (ListView)findViewById(R.id.item_list_view_search);
		layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		if(Integer.parseInt(Build.VERSION.SDK) >= 9){ //Android版本2.3以上
			search_content.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}
	}
	
	private void setViewContent(){
		// The footer and header are added before setAdapter, which older ListView versions require
		// for header and footer views.
		addFooter();
		addHeader();
		newsAdapter = new NewsAdapter();
		search_content.setAdapter(newsAdapter);
		search_content.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				ListView listView = (ListView)parent;
				// Going through the list view accounts for the header row; header and footer rows
				// were added without data, so they give null here and are ignored.
				NewsDO newsDO = (NewsDO)listView.getItemAtPosition(position);
				if(newsDO != null){
					Intent intent = new Intent(NewsSearchActivity.this, NewsDetailActivity.class);
					intent.putExtra("id", newsDO.getId());
					intent.putExtra("desc", newsDO.getDesc());
					startActivity(intent);
					if(Integer.parseInt(Build.VERSION.SDK) >= 5){
						overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					}
				}
			}
		});
	}
	
	private void addHeader() {
		// Inflated without a parent, so measureView supplies default layout params to obtain its
		// height.
		header = (LinearLayout)layoutInflater.inflate(R.layout.search_head, null);
		measureView(header);
		headContentHeight = header.getMeasuredHeight();
		search_content.addHeaderView(header);
		btns.add((Button)header.findViewById(R.id.head_btn1));
		btns.add((Button)header.findViewById(R.id.head_btn2));
		btns.add((Button)header.findViewById(R.id.head_btn3));
	}
	
	private void hiddenHeadView(){
		// A 60-pixel header gets a top padding of -60, leaving no visible height while it stays in
		// the list.
		header.setPadding(0, -1 * headContentHeight, 0, 0);
	}
	
	private void showHeadView(){
		header.setPadding(0, 0, 0, 0);
	}
	
	private void addFooter(){
		View footer = layoutInflater.inflate(R.layout.list_footer_layout, null);
		search_content.addFooterView(footer);
		next_page = (TextView)footer.findViewById(R.id.toast_next_page);
		
		no_more = (TextView)footer.findViewById(R.id.toast_no_more);
	}
	
	private void loadMore(){
		isLoadMore = true;
		page++;
		request();
	}
	private void addListener(){
		search_content.setOnScrollListener(new AbsListView.OnScrollListener(){
			int lastVisibleIndex;
			
			public void onScrollStateChanged(AbsListView view, int scrollState){
				// lastVisibleIndex counts only data rows, so it equals getCount exactly when the
				// last news row is on screen, and loading starts only once scrolling has stopped
				// there.
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastVisibleIndex == newsAdapter.getCount()){
					Log.i("info", "滑到底部");
					loadMore();
				}
			}
			
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){
				// Example: first 5, visible 8, one header and one footer gives 11, which matches
				// an 11-row newsList.
				this.lastVisibleIndex = firstVisibleItem + visibleItemCount 
						- ((ListView)view).getHeaderViewsCount()
						- ((ListView)view).getFooterViewsCount();
			}
		});
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// 101 is the request code handleForce uses when it opens LoginActivity.
		if(requestCode == 101 && resultCode == RESULT_OK){
			isCallBack = true;
		}
	}
	
	/**
	 * Click handler for the three header buttons; it maps the clicked view id to its index and
	 * sends that keyword's follow toggle, or opens login first when no user is set.
	 */
	public void handleForce(View v){
		if(userDO != null){
			for(int i=0; i<btn_ids.length; i++){
				if(v.getId() == btn_ids[i]){
					checkBtnIndex = i;
					forceKeyWordToServer(keys.get(i));
					return;
				}
			}
		} else {
			startActivityForResult(new Intent(NewsSearchActivity.this, LoginActivity.class), 101);
			if(Integer.parseInt(Build.VERSION.SDK) >= 5){
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		}
	}
	
	private void forceKeyWordToServer( KeyDO keyDO) {
		baiduListenerEvent();			
		RemoteManager remoteManager = RemoteManager.getPostOnceRemoteManager();
		String url = Config.getConfig().getProperty("linkshop.tlook.url");
		Request request = remoteManager.createPostRequest(url);
		request.addParameter("id", keyDO.getId());
		// Sends the opposite of the button's current tag: a followed keyword (tag 1) is sent look
		// 0, and an unfollowed one is sent look 1.
		if((Integer)btns.get(checkBtnIndex).getTag() == 1){
			request.addParameter("look", 0);
		} else {
			request.addParameter("look", 1);
		}
		request.addParameter("account", userDO.getAccount());
		request.addParameter("password", MD5.getMD5(userDO.getPassword().getBytes()));
		// The reply goes to LookThreadListener and not to this activity, which keeps it apart from
		// search replies in onPostExecute.
		linkshopApplication.asyInvoke(new ThreadAid(new LookThreadListener(), request));
	}
	
	/**
	 * Also called from onResume with a null view after a successful login.
	 */
	public void handleSearch(View v){
		hiddenBoard(searchInput);
		String input = searchInput.getAutoCompleteTextView().getText().toString();
		
		// Blank or whitespace-only input is ignored, and the previous results stay.
		if(input != null && ! input.trim().equals("")){
			keyword = input.trim();
			// Resets paging, hides the list behind the progress layout and restores the footer's
			// next-page hint before a fresh search.
			isLoadMore = false;
			page = 1;
			isLastPage = false;
			setViewVisible(progress_layout);
			setViewGone(search_content);
			setViewVisible(next_page);
			setViewGone(no_more);
			// Each new keyword is stored once, in memory for suggestions and through
			// SearchStringCache, which onResume reads back.
			if(!mOriginalValues.contains(keyword)){
				mOriginalValues.add(keyword);
				SearchStringCache.saveContent(this, keyword);
			}
			request();
		}
	}
	/**
	 * Measures a detached view: width from its layout params against a zero parent size, and
	 * height exact when given and otherwise unbounded, so getMeasuredHeight gives its natural
	 * height.
	 */
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0 + 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = View.MeasureSpec.makeMeasureSpec(lpHeight, View.MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}
	
	public void handleBack(View v){
		finish();
		if(Integer.parseInt(Build.VERSION.SDK) >= 5){
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		}
	}
	
	/**
	 * The row view itself rather than a tag holder; it inflates the news row layout into itself,
	 * and getView reuses it by casting convertView back.
	 */
	private class ViewHolder extends LinearLayout{
		public TextView titleView;
		public TextView noteView;
		public ImageView imageView;
		public TextView replynumView;
		
		public ViewHolder(Context context){
			super(context);
			LinearLayout itemWrap = (LinearLayout) layoutInflater.inflate(R.layout.news_news, this);
			titleView = (TextView)itemWrap.findViewById(R.id.news_list_news_title);
			noteView = (TextView)itemWrap.findViewById(R.id.news_list_news_desc);
			imageView = (ImageView)itemWrap.findViewById(R.id.news_news_iimg);
			replynumView = (TextView)itemWrap.findViewById(R.id.news_list_news_replynum);
		}
	}
	
	private class NewsAdapter extends BaseAdapter{
		public int getCount(){
			return newsList.size();
		}
		
		public Object getItem(int position){
			// Returns null past the end instead of throwing; getView logs that case and leaves the
			// row as it was.
			return (position < newsList.size()) ? newsList.get(position) : null;
		}
		
		public long getItemId(int position){
			return 0;
		}
		
		public View getView(int position, View convertView, ViewGroup parent){
			ViewHolder holder; 
			if(convertView == null){
				holder = new ViewHolder(NewsSearchActivity.this);
			} else {
				holder = (ViewHolder)convertView;
			}
			
			NewsDO newsDO = (NewsDO)getItem(position);
			if(newsDO == null){
				logError("position= " + position + ", newsDO = null, newsList.size=" + newsList.size());
			} else {
				String[] strs = null;
				// Collects the keyword titles so StringUtil.addOneColor can color them in the
				// title, which is then rendered as HTML.
				if(keys != null && keys.size() > 0){
					strs = new String[keys.size()];
					int i = 0;
					for(KeyDO k : keys){
						strs[i++] = k.getTitle();
					}
				}
				holder.titleView.setText(Html.fromHtml(StringUtil.addOneColor(newsDO.getTitle(), "#366C59", strs)));
				holder.noteView.setText(ToDBC(newsDO.getDesc()));
				holder.replynumView.setText((newsDO.getCommentNum() + " 评论"));
				if(newsDO.isHasImg()){
					holder.imageView.setVisibility(View.VISIBLE);
					String fileName = getNameByUrl(newsDO.getImgUrl());
					if(StringUtil.isNotEmpty(fileName)) {
						Bitmap bitMap = ImageCache.getBitmap(fileName);
						if(bitMap != null) {
							holder.imageView.setImageBitmap(bitMap);
					    } else {
					    	holder.imageView.setImageResource(R.drawable.default_img_140_140);
					    	// A missing image shows the default picture, and it is fetched only
					    	// when image loading is switched on or the current network is not
					    	// mobile data.
					    	if(linkshopApplication.isLoadImg() || linkshopApplication.getCurrentNet() != ConnectivityManager.TYPE_MOBILE) {
					    		asyLoadImages(holder.imageView, fileName, newsDO.getImgUrl());
							}
					    }	
					}
				} else {
					holder.imageView.setVisibility(View.GONE);
				}
			}
			return holder;
		}
	}
	
	/**
	 * Handles replies to follow toggles; on success it posts message 1 to handler, created on the
	 * activity's thread, which restyles the button.
	 */
	private class LookThreadListener implements ThreadListener{
		@Override
		public void onPostExecute(Response response) {
			if(response != null){
				if(response.isSuccess()){
					
					JSONObject jsonObject = ((JSONObject)response.getModel());
					Message message = Message.obtain(handler);
					message.what = 1;
					try {
						String msg = jsonObject.getString("msg");
						message.obj = msg;
					} catch (JSONException e) {
						e.printStackTrace();
					} finally{
						// Sent in finally so the button is still restyled when the reply lacks
						// msg, in which case obj stays unset.
						message.sendToTarget();
					}
				} else {
					final String msg = response.getMessage();
					runOnUiThread(new Runnable() { 
						public void run() {
							toastLong(msg);
						}
					});
				}
			}
		}
	}
	
	private Handler handler = new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			
			switch (msg.what) {
			case 1:
				Button clickBtn = btns.get(checkBtnIndex);
				// The tag is read before it is flipped: tag 1 becomes 0 with the unfollowed style,
				// and any other value becomes 1 with the followed style.
				if(((Integer)clickBtn.getTag()) == 1){
					toastShort("取消关注");
					clickBtn.setTextColor(getResources().getColor(R.color.black));
					clickBtn.setBackgroundResource(R.drawable.key_list_corner_round);
					clickBtn.setTag(0);
				} else {
					toastShort("已关注");
					clickBtn.setTextColor(getResources().getColor(R.color.white));
					clickBtn.setBackgroundResource(R.drawable.key_forced_list_corner_round);
					clickBtn.setTag(1);
				}
				break;

			default:
				break;
			}
		}
	};
}
