/*
 * Shows a tabbed news screen: a row of seven tabs switches between a paged news list, which has an
 * auto-playing image gallery as its header, and a separate paged subject list. Each tab first
 * fills its list from the local DAOs; when the network value is not -1 it then sends a remote
 * query whose reply arrives in onPostExecute for news or in subjectListener for subjects.
 * Successful pages replace or extend the list on the UI thread and are written back to the
 * database through asyCall. The fields page, isLastPage, isLoadMore and loadMoreOver carry paging
 * state between tab clicks, pull-to-refresh, scroll-to-bottom loading and the reply handlers.
 * onCreate must run initView, addListener, initData and setViewContent in that order, because each
 * step uses views or adapters that the previous step created.
 */
package com.quaralix.linkshop.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quaralix.linkshop.R;
import com.quaralix.linkshop.activities.common.AutoPlayGallery;
import com.quaralix.linkshop.activities.common.BaseActivity;
import com.quaralix.linkshop.activities.common.ImageAdapter;
import com.quaralix.linkshop.activities.common.MessageListener;
import com.quaralix.linkshop.activities.common.ThreadAid;
import com.quaralix.linkshop.activities.common.ThreadListener;
import com.quaralix.linkshop.activities.common.UpRefreshListView;
import com.quaralix.linkshop.biz.JSONHelper;
import com.quaralix.linkshop.biz.NewsDO;
import com.quaralix.linkshop.biz.SubjectDO;
import com.quaralix.linkshop.config.Config;
import com.quaralix.linkshop.db.dao.DAOFactory;
import com.quaralix.linkshop.db.dao.DaoNames;
import com.quaralix.linkshop.db.dao.ImgNewsDAO;
import com.quaralix.linkshop.db.dao.NewsDAO;
import com.quaralix.linkshop.db.dao.SubjectDAO;
import com.quaralix.linkshop.db.entity.ImgNewsInDB;
import com.quaralix.linkshop.db.entity.NewsInDB;
import com.quaralix.linkshop.db.entity.SubjectInDB;
import com.quaralix.linkshop.localcache.ImageCache;
import com.quaralix.linkshop.remote.RemoteManager;
import com.quaralix.linkshop.remote.Request;
import com.quaralix.linkshop.remote.Response;
import com.quaralix.linkshop.util.CollectionUtil;
import com.quaralix.linkshop.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * ThreadListener supplies onPostExecute for news requests, and MessageListener supplies
 * getHandlerMsg, which onCreate registers through setMsgListener.
 */
public class NewsListActivity extends BaseActivity implements ThreadListener,MessageListener{
	/*******头部导航栏相关******/
	private LinearLayout inHScrollView;
	/**
	 * Built in code in initView rather than taken from the layout, then added to inHScrollView as
	 * one row of columns.
	 */
	private GridView navigationBar;
	/**
	 * A tab's index in this array is the position used by currentPosition and by every switch on
	 * tabs; index 1 is the only subject tab.
	 */
	private String[] navigationData = {"头条","专题","百货","超市","独家","服饰","数据"};
	private LinearLayout inScrollView;
	/**
	 * Only one of the two lists is visible at a time; tab clicks swap their visibility.
	 */
	private UpRefreshListView newsListView;
	private UpRefreshListView subjectsListView;
	private FrameLayout largeFramelayout;
	/****************/
	private TextView foot_load_more;
	private TextView foot_no_more;
	private TextView subject_load_more;
	private TextView subject_no_more;
	private NewsAdapter newsAdapter;
	private List<NewsDO> newsList; /*listView内容*/
	/**
	 * Items shown in the header gallery; chooseListener reads this list by slide index.
	 */
	private List<NewsDO> imgNewsList;
	private List<SubjectDO> subjectList;/*专题内容*/
	private SubjectAdapter subjectAdapter;
	private boolean isReflush;
	/**
	 * 1-based page number, sent as the "page" parameter and used as the database page; tab
	 * switches and refresh reset it to 1, and loadMore advances it.
	 */
	private int page; /*加载的页数*/
	/**
	 * Set when a reply holds fewer items than a full page (8 news, 20 subjects); while true,
	 * request and requestSubjectList only toast, until a tab switch or refresh clears it.
	 */
	private boolean isLastPage; /*是否是最后一页*/
	/**
	 * True while the pending request appends a further page; reply handlers then keep the existing
	 * rows, and on failure they step page back.
	 */
	private boolean isLoadMore;
	/**
	 * Cleared in loadMore's network path and set again by a reply or by a request refused at the
	 * last page; scroll-to-bottom loads and tab clicks are ignored while it is false.
	 */
	private boolean loadMoreOver = true; /*默认加载更多是可以使用的*/
	private LayoutInflater layoutInflater;
	/*跟list无关变量*/
	private Button reflushBtn;
	private AutoPlayGallery gallery;
	private FrameLayout processLayout;
	
	/**
	 * Shared query parameters for news requests, cleared and refilled before each send so that no
	 * key from an earlier tab remains.
	 */
	private HashMap<String,Object>params = new HashMap<String, Object>();
	/**
	 * Gallery images, rebuilt as a new list for each gallery load; a slot may hold null until an
	 * asynchronous load fills it.
	 */
	private ArrayList<Drawable>drawables=null;
	/*************/
	private ArrayList<String>imageTitles = new ArrayList<String>();
	
	/**
	 * One null entry per slide, passed to the gallery through setImageArray.
	 */
	private ArrayList<Object>imageTag = new ArrayList<Object>();
	/**
	 * An iszt of 0 opens the news detail for the item's id; 1 opens the subject list with id and
	 * title; any other value opens nothing. The navigation animation runs in every case.
	 */
	private AutoPlayGallery.ChooseListener chooseListener = new AutoPlayGallery.ChooseListener() {
		@Override
		public void getChooseItem(int index) {
			if(imgNewsList.get(index).getIszt()==0){
				Intent intent = new Intent(NewsListActivity.this,NewsDetailActivity.class);
				intent.putExtra("id", imgNewsList.get(index).getId());
				startActivity(intent);
			}else if(imgNewsList.get(index).getIszt()==1){
				Intent intent = new Intent(NewsListActivity.this, SubjectListActivity.class);
				intent.putExtra("id", imgNewsList.get(index).getId());
				intent.putExtra("title", imgNewsList.get(index).getTitle());
				startActivity(intent);
			}
			if(linkshopApplication.getNavigation()!=null){
				linkshopApplication.getNavigation().startAnimation();
			}
		}
	};
	/**
	 * Count of gallery images still loading asynchronously; the gallery adapter is only set when
	 * it is back at 0, either right away or in getHandlerMsg.
	 */
	private int asyImageCount = 0;
	/**
	 * Selected tab index, starting at 0 to match the tab that NavigationAdapter draws highlighted.
	 */
	private int currentPosition = 0;
	private NewsDAO newsDAO;
	private SubjectDAO subjectDAO;
	private ImgNewsDAO imgNewsDAO;
	/**
	 * The last rows read from the database; loadMore's offline path tests whichever one belongs to
	 * the current tab.
	 */
	private List<NewsDO>db_data = null;
	private List<NewsDO>db_data_img = null;
	private List<SubjectDO>db_data_subject = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_list1);
		initView();
		addListener();
		initData();
		setViewContent();
		/*首先从本地数据库中加载数据*/
		tryLoadDataBase(types.TOPLINE); /*加载头条信息*/
		/***加载图片******/
		params.clear();
		// Page 1 of the TOPLINE type, with "img" 4 sent alongside; requestFirst differs from
		// request in that it does not call baiduListenerEvent.
		params.put("page", page);
		params.put("img", 4);
		params.put("type",types.TOPLINE);
		// A network value of -1 is treated as offline throughout this class, so no request is sent
		// and only database content is shown.
		if(linkshopApplication.getCurrentNet()!=-1){
			requestFirst(params);
		}
		setMsgListener(this);
	}
	
	private boolean isFirstEnter = true;
	/**
	 * Reads page 1 of the given type from both the news and image-news tables. Cached rows are
	 * shown only when both are non-empty; for example, ten news rows with zero image rows take the
	 * else branch and leave the lists as they were.
	 */
	private void tryLoadDataBase(String type){
		db_data = newsDAO.selectWithType(type, 1);
		db_data_img = imgNewsDAO.selectWithType(type, 1);
		if(db_data != null&&!db_data.isEmpty()&&db_data_img!=null&&!db_data_img.isEmpty()){
			newsList.clear();
			imgNewsList.clear();
			
			newsList.addAll(db_data);
			imgNewsList.addAll(db_data_img);
			
			/***add顶部滚动图片*****/
			imageTag.clear();
			imageTitles.clear();
			drawables = new ArrayList<Drawable>();
			for(int i=0;i<imgNewsList.size();i++){
				addImgNewsFromLocal(imgNewsList.get(i), i);
			}
			// The gallery is rebuilt from local data only if at least one cached bitmap was found
			// and no asynchronous image load is still counted.
			if(asyImageCount==0&&drawables.size()>0){
				gallery.clear();
				ImageAdapter adapter = new ImageAdapter(this, drawables);
				gallery.setTextArray(imageTitles);
				gallery.setImageArray(imageTag);
				gallery.setAdapter(adapter);
				this.setViewVisible(gallery);
				this.setViewGone(processLayout);
			}
			newsAdapter.notifyDataSetChanged();
			Log.i("info", "net:"+linkshopApplication.getCurrentNet());
			if(linkshopApplication.getCurrentNet()!=-1){/*有网络*/
				// Shows the pull indicator because the caller follows with a network request whose
				// reply calls onRefreshComplete.
				newsListView.showRefreshingState();
			}
		}else{
			if(linkshopApplication.getCurrentNet()!=-1){ /*如果有网络*/
				// The full-screen loading frame is shown only on the first empty load of tab 0;
				// isFirstEnter then stays false, so later tabs use the gallery's process frame
				// instead.
				if(isFirstEnter&&currentPosition==0){
					setViewVisible(largeFramelayout);
					isFirstEnter = false;
				}
				setViewVisible(processLayout);
				setViewGone(gallery);
			}else{
				// Offline with no cached rows leaves nothing to show, so the list is hidden and a
				// toast explains why.
				setViewGone(newsListView);
				this.toastShort(R.string.no_net_toast);
			}
		}
	}
	/**
	 * Subject counterpart of tryLoadDataBase, reading page 1 from subjectDAO; it has no gallery to
	 * fill.
	 */
	private void tryLoadDataBaseInSubject(){
		db_data_subject = subjectDAO.select(1);
		if(db_data_subject != null&&!db_data_subject.isEmpty()){
			subjectList.clear();
			subjectList.addAll(db_data_subject);
			subjectAdapter.notifyDataSetChanged();
			if(linkshopApplication.getCurrentNet()!=-1){/*有网络*/
				subjectsListView.showRefreshingState();
			}
		}else{
			if(linkshopApplication.getCurrentNet()!=-1){ /*如果有网络*/
				setViewVisible(largeFramelayout);
				
			}else{
				setViewGone(subjectsListView);
				this.toastShort(R.string.no_net_toast);
			}
		}
	}
	/**
	 * Builds a query against the "linkshop.newslist.url" config property, copies every map entry
	 * as a parameter, and passes it to asyInvoke with this activity as listener, so the reply
	 * comes to onPostExecute.
	 */
	private void requestFirst(HashMap<String, Object>map){		
		if(isLastPage){
			toastLong("已经没有更多资讯");
		}else{
			RemoteManager remoteManager = RemoteManager.getFullFeatureRemoteManager();
			Request request = remoteManager.createQueryRequest(Config.getConfig().
					getProperty("linkshop.newslist.url"));
			if(map!=null&&map.size()>0){
				for(Map.Entry<String, Object>entry:map.entrySet()){
					request.addParameter(entry.getKey(), entry.getValue());
				}				
			}
			linkshopApplication.asyInvoke(new ThreadAid(NewsListActivity.this, request));
		}
	}
	/**
	 * Same request as requestFirst, preceded by baiduListenerEvent.
	 */
	private void request(HashMap<String, Object>map){		
		baiduListenerEvent();	
		if(isLastPage){
			toastLong("已经没有更多资讯");
			// No reply will arrive to set loadMoreOver again, so it is set here; otherwise
			// scroll-to-bottom loading and tab switching would stay blocked.
			if(isLoadMore){
				loadMoreOver = true;
			}
		}else{
			RemoteManager remoteManager = RemoteManager.getFullFeatureRemoteManager();
			Request request = remoteManager.createQueryRequest(Config.getConfig().
					getProperty("linkshop.newslist.url"));
			if(map!=null&&map.size()>0){
				for(Map.Entry<String, Object>entry:map.entrySet()){
					request.addParameter(entry.getKey(), entry.getValue());
				}				
			}
			linkshopApplication.asyInvoke(new ThreadAid(NewsListActivity.this, request));
		}
	}
	/**
	 * Sends only the current page to the "linkshop.subjectlist.url" property and routes the reply
	 * to subjectListener instead of onPostExecute.
	 */
	private void requestSubjectList(){
		baiduListenerEvent();	
		if(isLastPage){
			toastShort("已经没有更多主题");
			if(isLoadMore){
				loadMoreOver = true;
			}
		}else{
			RemoteManager remoteManager = RemoteManager.getFullFeatureRemoteManager();
			Request request = remoteManager.createQueryRequest(Config.getConfig().
					getProperty("linkshop.subjectlist.url"));
			request.addParameter("page", page);
			linkshopApplication.asyInvoke(new ThreadAid(subjectListener, request));
		}
	}
	/**
	 * Handles subject-list replies the way onPostExecute handles news replies, with a full page of
	 * 20 and no gallery.
	 */
	ThreadListener subjectListener = new ThreadListener(){
		@Override
		public void onPostExecute(Response response) {
			// Done on every reply, failed or not, so the overlay never stays up.
			setViewGone(largeFramelayout);
			setViewVisible(reflushBtn);
			if(response==null||!response.isSuccess()){
				// Offline, loadMore has stepped the page back already.
				if(isLoadMore&&linkshopApplication.getCurrentNet()!=-1){page--;}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						subjectsListView.onRefreshComplete();
					}
				});
			}
			if(isLoadMore){loadMoreOver = true;}
			if(response!=null){
				if(response.isSuccess()){
					// The reply size decides paging: 20 items means more may follow and the "load
					// more" footer returns; 13 items marks the last page; 0 items marks the last
					// page and changes nothing in the list.
					final List<SubjectDO>currentSubjectList = JSONHelper.json2SubjectList((JSONObject)response.getModel());
					final int currentSize = currentSubjectList.size();
					if(currentSize ==0){
						isLastPage = true;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								subjectsListView.onRefreshComplete();
							}
						});
						if(subject_load_more.getVisibility()==View.VISIBLE){
							setViewGone(subject_load_more);
							setViewVisible(subject_no_more);					
						}
					}else{
					    if(currentSize<20){
							isLastPage =true;
							if(subject_load_more.getVisibility()==View.VISIBLE){
								setViewGone(subject_load_more);
								setViewVisible(subject_no_more);					
							}
						}else{
							if(subject_no_more.getVisibility()==View.VISIBLE){
								setViewGone(subject_no_more);
								setViewVisible(subject_load_more);
								}
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// A refresh or tab switch replaces the rows; a load-more page is
								// appended after them.
								if(!isLoadMore){
									subjectList.clear();
								}
								subjectList.addAll(currentSubjectList);
								subjectAdapter.notifyDataSetChanged();
								// Jumps back to the top only for a first page, so appending a
								// later page keeps the scroll position.
								if(page==1){
									subjectsListView.smoothScrollToPosition(0);
								}
								subjectsListView.onRefreshComplete();
								// The database write runs through asyCall so the UI thread does
								// not wait on it.
								linkshopApplication.asyCall(new Runnable(){
									@Override
									public void run() {
										subjectDAO.batchInsert(SubjectInDB.batchChange(currentSubjectList));
									}
								});
							}
						});				
					}		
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
	};
	
	@Override
	public void onPostExecute(Response response) {
		Log.i("info", "onPostExecute");
		setViewGone(largeFramelayout);
		setViewVisible(reflushBtn);
		if(response==null||!response.isSuccess()){
			// Offline, loadMore has stepped the page back already.
			if(isLoadMore&&linkshopApplication.getCurrentNet()!=-1){page--;}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					newsListView.onRefreshComplete();
				}
			});
		}
		// loadMoreOver is set again whatever the response, so a null or failed response still
		// unlocks further loading.
		if(isLoadMore){loadMoreOver = true;}
		if(response!=null){
			if(response.isSuccess()){
				// The reply model is cast to JSONObject and parsed twice: once here for list rows
				// and again below for gallery rows.
				final List<NewsDO>currentNewsList = JSONHelper.json2NewsList((JSONObject)response.getModel());
				final int currentSize = currentNewsList.size();
				System.out.println("currentSize = "+currentSize);
				if(currentSize ==0){
					isLastPage = true;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(foot_load_more.getVisibility()==View.VISIBLE){
								setViewGone(foot_load_more);
								setViewVisible(foot_no_more);					
							}					
							newsListView.onRefreshComplete();
						}
					});
				}else{
				    // Eight items count as a full page; for example, 5 items set isLastPage and
				    // switch the footer to "no more", while 8 items restore "load more".
				    if(currentSize<8){
						isLastPage =true;
						runOnUiThread(new Runnable() {		
							@Override
							public void run() {
								if(foot_load_more.getVisibility()==View.VISIBLE){
									setViewGone(foot_load_more);
									setViewVisible(foot_no_more);					
								}					
							}
						});
					}else{
						runOnUiThread(new Runnable() {				
							@Override
							public void run() {
								if(foot_no_more.getVisibility()==View.VISIBLE){
									setViewGone(foot_no_more);
									setViewVisible(foot_load_more);
									}				
							}
						});
					}
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// Without isLoadMore this is page 1 of a refresh or tab switch, so
							// earlier rows, including any cached ones, are dropped first.
							if(!isLoadMore){
								newsList.clear();
							}
							newsList.addAll(currentNewsList);
							newsAdapter.notifyDataSetChanged();
							if(page==1){
								newsListView.smoothScrollToPosition(0);
							}
							newsListView.onRefreshComplete();
							linkshopApplication.asyCall(new Runnable(){
								@Override
								public void run() {
									newsDAO.batchInsert(NewsInDB.batchChange(currentNewsList));
								}
							});
						}
					});
					// When the reply carries gallery items they replace imgNewsList and rebuild
					// the slides; with none, the previous gallery stays as it is.
					final List<NewsDO>currentImgNewsList = JSONHelper.json2ImgNewsList((JSONObject)response.getModel());
					final int currentImgSize = currentImgNewsList.size();
					if(currentImgSize!=0){
						imgNewsList = currentImgNewsList;
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								imageTag.clear();
								imageTitles.clear();
								
								drawables = new ArrayList<Drawable>();
								for(int i=0;i<currentImgNewsList.size();i++){
									addImgNews(currentImgNewsList.get(i), i);
								}
								
								// If every image came from cache, no load is pending and the
								// gallery is built here; otherwise getHandlerMsg builds it when
								// the last load reports back.
								if(asyImageCount==0){
									gallery.clear();
									ImageAdapter adapter = new ImageAdapter(NewsListActivity.this, drawables);
									gallery.setTextArray(imageTitles);
									gallery.setImageArray(imageTag);
									gallery.setAdapter(adapter);
									setViewVisible(gallery);
									setViewGone(processLayout);
								}
								linkshopApplication.asyCall(new Runnable(){
									@Override
									public void run() {
										imgNewsDAO.batchInsert(ImgNewsInDB.batchChange(currentImgNewsList));
									}
								});
							}
						});
					}
				}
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
	 * Sizes the tab grid so all columns fit in one row: 50dp per column times seven tabs. For
	 * example, at density 2.0 widthPixels is 100 and gridWidth is 700 pixels, with a 20-pixel left
	 * margin.
	 */
	private void initView(){
		Log.i("info", "initView");
		/*初始化控件*/
		inHScrollView = (LinearLayout)findViewById(R.id.navi_layout);
		navigationBar = new GridView(this);		
		int widthPixels = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, this.getResources().getDisplayMetrics());
		navigationBar.setColumnWidth(widthPixels);
		navigationBar.setNumColumns(android.widget.GridView.AUTO_FIT);
		navigationBar.setGravity(Gravity.CENTER_VERTICAL);
		// A transparent selector, so a tab's highlight comes only from the background set in the
		// click handler.
		navigationBar.setSelector(new ColorDrawable(0));
	    int gridWidth = navigationData.length * widthPixels;
	    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridWidth,LinearLayout.LayoutParams.WRAP_CONTENT);
	    int wpixels = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.getResources().getDisplayMetrics());
	    params.leftMargin = wpixels;
	    navigationBar.setLayoutParams(params);
	    inHScrollView.addView(navigationBar);	    
	    navigationBar.setAdapter(new NavigationAdapter());
	    /*添加导航栏内容*/
	    
		inScrollView = (LinearLayout)findViewById(R.id.in_scrollview_layout);		
		reflushBtn = (Button)findViewById(R.id.news_list_reflush);
		largeFramelayout = (FrameLayout)findViewById(R.id.large_more_process_framelayout);
		newsListView = (UpRefreshListView)findViewById(R.id.item_list_view_images);
		subjectsListView = (UpRefreshListView)findViewById(R.id.item_list_view_subjects);
		layoutInflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setViewGone(reflushBtn,largeFramelayout);
		// setOverScrollMode exists only from API level 9, so older SDK strings skip the call.
		if (Integer.parseInt(Build.VERSION.SDK) >= 9) {
			newsListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
			subjectsListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
	     }
		
	}
    /**
     * The gallery lives in a header view of the news list only; the subject list has no header.
     */
    private void addHead(){
    	View head = layoutInflater.inflate(R.layout.list_head_layout, null);
    	gallery = (AutoPlayGallery)head.findViewById(R.id.autoGallery);
    	ImageAdapter adapter = new ImageAdapter(NewsListActivity.this, drawables);
		gallery.setAdapter(adapter);
    	gallery.setListener(chooseListener);
    	processLayout = (FrameLayout)head.findViewById(R.id.process_framelayout);
    	
    	newsListView.addHeaderView(head);
    }
    /**
     * Each list gets its own footer, since a view can have only one parent.
     */
    private void addFooter(){
    	View footer = layoutInflater.inflate(R.layout.list_footer_layout, null);
    	foot_load_more = (TextView)footer.findViewById(R.id.toast_next_page);
    	foot_no_more = (TextView)footer.findViewById(R.id.toast_no_more);
    	newsListView.addFooterView(footer);
    	View subjectFooter = layoutInflater.inflate(R.layout.list_footer_layout, null);
    	subject_load_more = (TextView)subjectFooter.findViewById(R.id.toast_next_page);
    	subject_no_more = (TextView)subjectFooter.findViewById(R.id.toast_no_more);
    	subjectsListView.addFooterView(subjectFooter);
    }
	/**
	 * page starts at 1 and the three lists start empty before onCreate's first database read fills
	 * them.
	 */
	private void initData(){
		Log.i("info", "initData");
		DAOFactory.getFactory(this);
		newsDAO = (NewsDAO)DAOFactory.getDAO(DaoNames.NEWS_DAO);
		DAOFactory.getFactory(this);
		imgNewsDAO = (ImgNewsDAO)DAOFactory.getDAO(DaoNames.IMGNEWS_DAO);
		DAOFactory.getFactory(this);
		subjectDAO = (SubjectDAO)DAOFactory.getDAO(DaoNames.SUBJECT_DAO);
		
		newsAdapter = new NewsAdapter();
		subjectAdapter = new SubjectAdapter();
		page =1;
		isLastPage = false;
		newsList = CollectionUtil.newArrayList();
		imgNewsList = CollectionUtil.newArrayList();
		subjectList = CollectionUtil.newArrayList();
	}
	
	private void setViewContent(){
		Log.i("info", "setViewContent");
		// Header and footer views are added before setAdapter, which older Android versions
		// require of a ListView.
		addHead();
		addFooter();
		newsListView.setAdapter(newsAdapter);
		subjectsListView.setAdapter(subjectAdapter);
		newsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Log.i("info", "position2:"+position);
				ListView listView = (ListView) parent;
				// getItemAtPosition accounts for the header offset; taps on the header or footer
				// yield null here and are ignored.
				NewsDO newsDO = (NewsDO)listView.getItemAtPosition(position);
				if(newsDO != null) {
					Intent intent = new Intent(NewsListActivity.this, NewsDetailActivity.class);
					intent.putExtra("id", newsDO.getId());
					intent.putExtra("desc", newsDO.getDesc());
					startActivity(intent);
					if(linkshopApplication.getNavigation()!=null){
						linkshopApplication.getNavigation().startAnimation();
					}
				}
			}
		});
        subjectsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Log.i("info", "position:"+position);
				ListView listView = (ListView) parent;
				// Subject taps pass id and title, as the gallery does for subject items.
				SubjectDO subjectDO = (SubjectDO)listView.getItemAtPosition(position);
				if(subjectDO != null) {
					Intent intent = new Intent(NewsListActivity.this, SubjectListActivity.class);
					intent.putExtra("id", subjectDO.getId());
					intent.putExtra("title", subjectDO.getTitle());
					startActivity(intent);					
					if(linkshopApplication.getNavigation()!=null){
						linkshopApplication.getNavigation().startAnimation();
					}
				}
			}
		});
	}
	
	private void addListener(){
		// Both lists load their next page through loadMore with the current tab index, and only
		// while no earlier load-more request is pending.
		newsListView.setOnScrollBottomListener(new UpRefreshListView.OnScrollBottomListener() {
			@Override
			public void onResult(boolean isBottom) {
				if(isBottom&&loadMoreOver){
					loadMore(currentPosition);
				}
			}
		});
		newsListView.setonRefreshListener(new UpRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Pull-to-refresh on either list goes through the same reflush, which works from
				// currentPosition rather than from the list that was pulled.
				isReflush = true;
				reflush();				
			}
		});
		subjectsListView.setOnScrollBottomListener(new UpRefreshListView.OnScrollBottomListener() {
			@Override
			public void onResult(boolean isBottom) {
				if(isBottom&&loadMoreOver){
					loadMore(currentPosition);
				}
			}
		});
		subjectsListView.setonRefreshListener(new UpRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				isReflush = true;
				reflush();				
			}
		});
	    navigationBar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Tab changes are refused while a load-more request is pending, because the reply
				// would land in the new tab's list.
				if(loadMoreOver){
					// Resets every visible tab to the normal colour, then highlights only the
					// tapped one.
					for(int i=0;i<parent.getChildCount();i++){
						parent.getChildAt(i).setBackgroundDrawable(null);
						((TextView)parent.getChildAt(i)).setTextColor(getResources().getColor(R.color.navi_noraml2));
					}
					view.setBackgroundDrawable(getResources().getDrawable(R.drawable.new_btn_select_bg));
					((TextView)view).setTextColor(Color.WHITE);
					// Tapping the selected tab again only redraws the highlight and sends nothing.
					if(position!=currentPosition){
						currentPosition = position;
						isLoadMore = false;
						isLastPage = false;
						switch (position) {
						case 0: //头条
							setViewVisible(newsListView);
							setViewGone(subjectsListView);
							// Cached rows for the new tab are shown first; params is then reset so
							// the request below asks for page 1 of that type.
							tryLoadDataBase(types.TOPLINE);
							newsListView.smoothScrollToPosition(0);
							page = 1;
							params.clear();
							params.put("page",page);
							params.put("type", types.TOPLINE);
							params.put("img", 4);
							break;
						case 1://专题
							setViewVisible(subjectsListView);
							setViewGone(newsListView);
							// The subject tab fills no params, because requestSubjectList sends
							// only page.
							tryLoadDataBaseInSubject();
							subjectsListView.smoothScrollToPosition(0);
							page = 1;
							break;
						case 2://百货
							setViewVisible(newsListView);
							setViewGone(subjectsListView);
							tryLoadDataBase(types.STORES);
							newsListView.smoothScrollToPosition(0);
							page = 1;
							params.clear();
							params.put("page",page);
							params.put("type", types.STORES);
							params.put("img", 4);
							break;
						case 3://超市
							setViewVisible(newsListView);
							setViewGone(subjectsListView);
							tryLoadDataBase(types.MARKET);
							newsListView.smoothScrollToPosition(0);
							page = 1;
							params.clear();
							params.put("page",page);
							params.put("type", types.MARKET);
							params.put("img", 4);
							break;
						case 4://独家
							setViewVisible(newsListView);
							setViewGone(subjectsListView);
							tryLoadDataBase(types.EXCLUSIVE);
							newsListView.smoothScrollToPosition(0);
							page = 1;
							params.clear();
							params.put("page",page);
							params.put("type",types.EXCLUSIVE);
							params.put("img", 4);
							break;
						case 5://服饰
							setViewVisible(newsListView);
							setViewGone(subjectsListView);
							tryLoadDataBase(types.DRESS);
							newsListView.smoothScrollToPosition(0);
							page = 1;
							params.clear();
							params.put("page",page);
							params.put("type", types.DRESS);
							params.put("img", 4);
							break;
						case 6://数据
							setViewVisible(newsListView);
							setViewGone(subjectsListView);
							tryLoadDataBase(types.DATA);
							newsListView.smoothScrollToPosition(0);
							page = 1;
							params.clear();
							params.put("page",page);
							params.put("type", types.DATA);
							params.put("img", 4);
							break;
						default:
							break;
						}
						// Offline tab switches show database content only.
						if(linkshopApplication.getCurrentNet()!=-1){
							if(position==1){
								requestSubjectList();
							}else{
								request(params);		
							}
						}
					}
				}else{
					toastShort("加载未完成,请稍后再试");
				}		
			}
		});
	}
	/**
	 * Type codes sent as the "type" parameter and used as database keys; each news tab maps to
	 * exactly one code.
	 */
	public static interface types{
		public static final String TOPLINE = "0";
		public static final String STORES = "4";
		public static final String MARKET = "3";
		public static final String EXCLUSIVE = "a";
		public static final String DRESS = "8";
		public static final String DATA = "98";
	}
	/**
	 * Offline, both lists' refresh indicators are ended, since the pull could come from either.
	 * Online, paging state is reset and page 1 of the current tab is requested, so the reply
	 * replaces the rows.
	 */
	private void reflush(){
		if(linkshopApplication.getCurrentNet()==-1){
				this.toastShort("离线状态,无法获取最新数据");
				newsListView.onRefreshComplete();
				subjectsListView.onRefreshComplete();
		}else{
			isLoadMore = false;
			isLastPage = false;
			switch(currentPosition){
			case 0:
				page = 1;
				params.clear();
				params.put("page",page);
				params.put("type",types.TOPLINE);
				params.put("img", 4);
				request(params);
				break;
			case 1:
				page = 1;
				requestSubjectList();
				break;
			case 2:
				page = 1;
				params.clear();
				params.put("page",page);
				params.put("type",types.STORES);
				params.put("img", 4);
				request(params);
				break;
			case 3:
				page = 1;
				params.clear();
				params.put("page",page);
				params.put("type",types.MARKET);
				params.put("img", 4);
				request(params);
				break;
			case 4:
				page = 1;
				params.clear();
				params.put("page",page);
				params.put("type",types.EXCLUSIVE);
				params.put("img", 4);
				request(params);
				break;
			case 5:
				page = 1;
				params.clear();
				params.put("page",page);
				params.put("type",types.DRESS);
				params.put("img", 4);
				request(params);
				break;
			case 6:
				page = 1;
				params.clear();
				params.put("page",page);
				params.put("type",types.DATA);
				params.put("img", 4);
				request(params);
				break;
			default:
				break;
			}
		}
			
	}
	/**
	 * Opens the search screen and plays the navigation animation when one is set.
	 */
	public void handleSearch(View view){
			Intent intent = new Intent(NewsListActivity.this,NewsSearchActivity.class);
			startActivity(intent);
			if(linkshopApplication.getNavigation()!=null){
				linkshopApplication.getNavigation().startAnimation();
			}
	}
	/**
	 * When offline, the next page is read from the local database instead. If the page read for the
	 * tab holds no rows, page is stepped back and the method falls through to the network
	 * path below. When online, loadMoreOver is cleared until a response sets it again, which
	 * blocks repeated load-more calls and tab switches.
	 */
	private void loadMore(int type){
		isLoadMore = true;
		// page is advanced before either path; for example, online on tab 3 at page 2 it becomes
		// 3, and "page" 3 with the MARKET type is sent.
		page++;
		Log.i("info", "page:"+page);
		if(linkshopApplication.getCurrentNet()==-1){
			switch(type){
			case 0:
				db_data = newsDAO.selectWithType(types.TOPLINE, page);
				break;
			case 1:
				db_data_subject = subjectDAO.select(page);
				break;
			case 2:
				db_data = newsDAO.selectWithType(types.STORES, page);
				break;
			case 3:
				db_data = newsDAO.selectWithType(types.MARKET, page);
				break;
			case 4:
				db_data = newsDAO.selectWithType(types.EXCLUSIVE, page);
				break;
			case 5:
				db_data = newsDAO.selectWithType(types.DRESS, page);
				break;
			case 6:
				db_data = newsDAO.selectWithType(types.DATA, page);
				break;
			default:
				break;
			}
			// The offline rows are appended to the visible list before their emptiness is tested.
			if(type==1){
				subjectList.addAll(db_data_subject);
				subjectAdapter.notifyDataSetChanged();
			}else{
				newsList.addAll(db_data);
				newsAdapter.notifyDataSetChanged();
			}
			// Only the list read for this tab counts; the other one still holds an earlier read.
			if(type==1?db_data_subject != null&&!db_data_subject.isEmpty():db_data != null&&!db_data.isEmpty()){
				return;
			}
			page--;
		}
		// From here on, further load-more and tab switches wait until a reply or a refused request
		// sets loadMoreOver again.
		loadMoreOver = false;
		params.clear();
		params.put("page",page);
		switch(type){
		case 0:
			params.put("type", types.TOPLINE);
			break;
		case 1:
			// The subject tab sends its own request here; the check below keeps it from sending a
			// news request as well.
			requestSubjectList();
			break;
		case 2:
			params.put("type", types.STORES);
			break;
		case 3:
			params.put("type", types.MARKET);
			break;
		case 4:
			params.put("type", types.EXCLUSIVE);
			break;
		case 5:
			params.put("type", types.DRESS);
			break;
		case 6:
			params.put("type", types.DATA);
			break;
		default:
			break;
		}
		if(type!=1){
			request(params);	
		}
	}
    /**
     * Draws the seven tab labels, reusing the recycled view's TextView kept in its tag.
     */
    class NavigationAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return navigationData.length;
		}

		@Override
		public Object getItem(int position) {
			return navigationData[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv;
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.navigationbar_item, null);
				tv = (TextView)convertView.findViewById(R.id.navi_title);
				convertView.setTag(tv);
			}
			else {
				tv = (TextView)convertView.getTag();
			}
			tv.setText(navigationData[position]);
			// Tab 0 starts highlighted, matching currentPosition's initial value.
			if(position==0){
				tv.setTextColor(Color.WHITE);
			}else{
				tv.setBackgroundDrawable(null);
			}
			return convertView;
		}
    	
    }
	/**
	 * Rows come from newsList, so notifyDataSetChanged must follow each change to it.
	 */
	private class NewsAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return newsList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null past the end, which getView logs and the click handler ignores.
			return position < newsList.size() ? newsList.get(position) : null;  
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// The row view is itself the holder, so a recycled convertView is cast straight back.
			if(convertView==null){
				holder = new ViewHolder(NewsListActivity.this);
			}else{
				holder = (ViewHolder)convertView;
			}
			NewsDO newsDO = (NewsDO)getItem(position);
			if(newsDO==null) {
				logError("position= " + position + ", newsDO = null, newsList.size=" + newsList.size());
			}else{
				holder.titleView.setText(newsDO.getTitle());
				holder.noteView.setText(ToDBC(newsDO.getDesc()));
				holder.replynumView.setText(new StringBuilder(String.valueOf(newsDO.getCommentNum()))
							.append(" 评论").toString());
				// Looks the bitmap up in ImageCache by the file name taken from the URL. On a miss
				// it shows the default image and starts an asynchronous load when isLoadImg is set
				// or the network value is not 0.
				if(newsDO.isHasImg()){
						try{
							holder.imageView.setVisibility(View.VISIBLE);
							String fileName = getNameByUrl(newsDO.getImgUrl());
							if(StringUtil.isNotEmpty(fileName)){
								Bitmap bitMap = ImageCache.getBitmap(fileName);
								if(bitMap !=null){
									holder.imageView.setImageBitmap(bitMap);
								}else{
									holder.imageView.setImageResource(R.drawable.default_img_140_140);
									if(linkshopApplication.isLoadImg()||linkshopApplication.getCurrentNet()!=0){
										asyLoadImages(holder.imageView,fileName,newsDO.getImgUrl());
									}
								}
							}else{
								holder.imageView.setImageResource(R.drawable.default_img_140_140);
							}
						}catch(OutOfMemoryError e){
							System.gc();
						}
				}else{
					holder.imageView.setVisibility(View.GONE);
				}
			}
			return holder;
		}
	}
	/**
	 * Title and tag are appended for every non-null item, so imageTitles and imageTag keep one
	 * entry per slide even while its drawable is still loading.
	 */
	private void addImgNews(NewsDO newsDO,int index){
		if(newsDO!=null){
			try{
				imageTitles.add(newsDO.getTitle());
				imageTag.add(null);
				String fileName = getNameByUrl(newsDO.getImgUrl());
				if(StringUtil.isNotEmpty(fileName)){
					Bitmap bitMap = ImageCache.getBitmap(fileName);
					// A null placeholder keeps slot index reserved, so an asynchronous load can
					// fill that position later. When the bitmap is already cached, the drawable
					// goes in at index and the placeholder, now one slot later, is removed by its
					// position, since an earlier slide may still hold its own null placeholder.
					drawables.add(index, null);
					if(bitMap !=null){
						drawables.add(index, bitmap2drawable(bitMap));
						drawables.remove(index + 1);
					}else{
						if(!linkshopApplication.isLoadImg()&&linkshopApplication.getCurrentNet()==0){
							drawables.add(index, getResources().getDrawable(R.drawable.default2));	
							drawables.remove(index + 1);
						}else{
							// Counted before the load starts, so getHandlerMsg can tell when the
							// last pending image has arrived.
							asyImageCount++;
							asyLoadImages(index, drawables, fileName, newsDO.getImgUrl());
						}
					}		
				}else{
					// Without a file name the default image goes straight in at index, with no
					// placeholder to remove.
					drawables.add(index, getResources().getDrawable(R.drawable.default2));
				}
			}catch(OutOfMemoryError e){
				System.gc();
			}
		}
	}
	/**
	 * Offline-friendly gallery fill that uses only bitmaps already in ImageCache; uncached items
	 * are skipped and start no load. Title, tag and drawable are appended together, so the three
	 * lists stay the same length.
	 */
	private void addImgNewsFromLocal(NewsDO newsDO,int index){
		if(newsDO!=null){
			try{
				
				String fileName = getNameByUrl(newsDO.getImgUrl());
				if(StringUtil.isNotEmpty(fileName)){
					Bitmap bitMap = ImageCache.getBitmap(fileName);
					if(bitMap !=null){
						imageTitles.add(newsDO.getTitle());
						imageTag.add(null);
						drawables.add(bitmap2drawable(bitMap));
					}
				}
			}catch(OutOfMemoryError e){
				System.gc();
			}
		}
	}
	/**
	 * Subject rows show only a title; the item id is the position.
	 */
	private class SubjectAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return subjectList.size();
		}

		@Override
		public Object getItem(int position) {
			return subjectList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SubjectViewHolder holder;
			if(convertView==null){
				holder = new SubjectViewHolder(NewsListActivity.this);
			}else{
				holder = (SubjectViewHolder)convertView;
			}
			SubjectDO subjectDO = (SubjectDO)getItem(position);
			if(subjectDO==null) {
				logError("position= " + position + ", subjectDO = null, subjectList.size=" + subjectList.size());
			}else{
				holder.titleView.setText(subjectDO.getTitle());
			}
			return holder;
		}
	}

	/**
	 * A row view that inflates the news row layout into itself and keeps references to its four
	 * child views.
	 */
	private class ViewHolder extends LinearLayout{
		public TextView titleView;
		public TextView noteView;
		public ImageView imageView;
		public TextView replynumView;
		public ViewHolder(Context context) {
			super(context);
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout itemWrap = (LinearLayout)inflater.inflate(R.layout.news_news, this);
		    titleView = (TextView)itemWrap.findViewById(R.id.news_list_news_title);
		    noteView = (TextView) itemWrap.findViewById(R.id.news_list_news_desc);
		    imageView = (ImageView)itemWrap.findViewById(R.id.news_news_iimg);
			replynumView = (TextView) itemWrap.findViewById(R.id.news_list_news_replynum);
		}
	}
	/**
	 * Subject row counterpart of ViewHolder, holding only the title view.
	 */
	private class SubjectViewHolder extends LinearLayout {
		public TextView titleView;
		public SubjectViewHolder(Context context) {
			super(context);
			LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout layout  = (LinearLayout)inflater.inflate(R.layout.subject_item,this);
			titleView = (TextView)layout.findViewById(R.id.subject_title);
		}
	}
    /**
     * Each message with what equal to 1 lowers the pending image count; when it reaches 0, the
     * gallery is rebuilt from the current drawables and titles and replaces the process frame.
     */
    @Override
    public void getHandlerMsg(Message msg) {
    	switch (msg.what) {
		case 1:
			asyImageCount--;
			if(asyImageCount==0){
				gallery.clear();
				ImageAdapter adapter = new ImageAdapter(NewsListActivity.this, drawables);
				gallery.setTextArray(imageTitles);
				gallery.setImageArray(imageTag);
				gallery.setAdapter(adapter);
				setViewVisible(gallery);
				setViewGone(processLayout);
			}
			break;
		default:
			break;
		}
    	
    }
}
