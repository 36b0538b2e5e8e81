/*
 * Shows a paged list of forum threads in one of five categories picked from a radio group, with an
 * auto-playing gallery of picture news in the header of the first list. Each request is built from
 * the shared params map and sent through RemoteManager, wrapped in ThreadAid and run by asyInvoke.
 * The response comes back in onPostExecute, which passes its UI work to runOnUiThread. Paging
 * state is shared by the category listener, reflush, loadMore and onPostExecute: page, isLoadMore,
 * isLastPage, isReflush and currentPosition. Gallery images that are not cached load
 * asynchronously; getHandlerMsg counts them down and installs the gallery once none are pending.
 */
package com.quaralix.linkshop.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quaralix.linkshop.R;
import com.quaralix.linkshop.activities.common.ActivityRequestCodes;
import com.quaralix.linkshop.activities.common.AutoPlayGallery;
import com.quaralix.linkshop.activities.common.BaseActivity;
import com.quaralix.linkshop.activities.common.ImageAdapter;
import com.quaralix.linkshop.activities.common.MessageListener;
import com.quaralix.linkshop.activities.common.ThreadAid;
import com.quaralix.linkshop.activities.common.ThreadListener;
import com.quaralix.linkshop.activities.common.UpRefreshListView;
import com.quaralix.linkshop.biz.JSONHelper;
import com.quaralix.linkshop.biz.NavigationDO;
import com.quaralix.linkshop.biz.NewsDO;
import com.quaralix.linkshop.biz.ThreadDO;
import com.quaralix.linkshop.biz.UserDO;
import com.quaralix.linkshop.biz.enums.CommentTypeEnum;
import com.quaralix.linkshop.common.UserDOHolder;
import com.quaralix.linkshop.config.Config;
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
import java.util.Set;

import org.json.JSONObject;

/**
 * 热帖列表
 */
public class HotThreadListActivity extends BaseActivity implements
		ThreadListener, MessageListener {
	/**
	 * The checked id picks both the request type and currentPosition.
	 */
	private RadioGroup mainMenu;
	/**
	 * Used for category 0 and the only list with the gallery header; both lists share
	 * hotThreadAdapter and threadList.
	 */
	private UpRefreshListView hotListView;
	/**
	 * Shown instead of hotListView for categories 1 to 4.
	 */
	private UpRefreshListView hotListView_another;
	private View footer;
	private View head;
	private HotAdapter hotThreadAdapter;
	private NavigationAdapter naviAdapter;
	private LayoutInflater layoutInflater;
	private List<NavigationDO> navigationData = new ArrayList<NavigationDO>();
	/**
	 * Backs HotAdapter; a first page replaces its contents and a load-more appends to it.
	 */
	private List<ThreadDO> threadList;
	/**
	 * Gallery indices map into this list; it is replaced only when a response carries at least one
	 * picture news item.
	 */
	private List<NewsDO> imgNewsList;
	/**
	 * Set once a page returns fewer than 10 threads, after which request only shows a toast; a
	 * category change or a refresh clears it.
	 */
	private boolean isLastPage;
	/**
	 * Tells onPostExecute to append rather than replace, and to roll page back if the request
	 * fails.
	 */
	private boolean isLoadMore;
	/**
	 * 1-based page number: a load-more from page 1 sends page 2, and a failed response brings it
	 * back to 1.
	 */
	private int page;
	private ProgressBar reflushSmallProgressBar;
	private Button reflushBtn;
	// 数据请求参数
	// page：页码
	// type：帖子类型
	// img：图片数量
	private HashMap<String, Object> params = new HashMap<String, Object>();
	// gallary
	private FrameLayout processLayout;
	/**
	 * Slot i of drawables, imageTitles and imageTag all belong to the i-th picture news item.
	 */
	private ArrayList<Drawable> drawables = new ArrayList<Drawable>();
	private ArrayList<String> imageTitles = new ArrayList<String>();
	private ArrayList<Object> imageTag = new ArrayList<Object>();
	private AutoPlayGallery autoPlayGallery;
	// 加载进度
	private FrameLayout largeFramelayout;
	// 刷新
	private boolean isReflush;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hot_thread_list);
		initView();
		initData();
		setViewContent();
		addListener();
		// initData has already set page to 1; img asks for 4 gallery pictures, and only the hot
		// category sends it.
		params.clear();
		params.put("page", page);
		params.put("type", 0);
		params.put("img", 4);
		requestFirst(params);
		this.setMsgListener(this);
	}

	/**
	 * The index chosen in the gallery is used directly as a position in imgNewsList.
	 */
	private AutoPlayGallery.ChooseListener chooseListener = new AutoPlayGallery.ChooseListener() {

		@Override
		public void getChooseItem(int index) {
			NewsDO newsDO = imgNewsList.get(index);
			// 进入文章页面
			if (newsDO != null) {
				Intent intent = new Intent(HotThreadListActivity.this,
						ThreadDetailActivity.class);
				intent.putExtra("id", newsDO.getId());
				startActivity(intent);
			}
		}
	};

	/**
	 * Number of gallery images still loading; the gallery is installed only when it drops back to
	 * 0.
	 */
	private int asyImageCount = 0;

	/**
	 * A message with what 1 counts as one finished image load; the last one installs the filled
	 * drawables, titles and tags and swaps the progress layout for the gallery.
	 */
	public void getHandlerMsg(Message msg) {
		switch (msg.what) {
		case 1:
			asyImageCount--;
			if (asyImageCount == 0) {
				ImageAdapter adapter = new ImageAdapter(
						HotThreadListActivity.this, drawables);
				autoPlayGallery.setAdapter(adapter);
				autoPlayGallery.setTextArray(imageTitles);
				autoPlayGallery.setImageArray(imageTag);
				setViewVisible(autoPlayGallery);
				setViewGone(processLayout);
			}
			break;
		}
	}


	/**
	 * Same as request except that it skips baiduListenerEvent; onCreate uses it for the first
	 * load.
	 */
	private void requestFirst(HashMap<String, Object> params) {
		if (isLastPage) {
			toastLong("已经没有更多信息");
		} else {
			RemoteManager remoteManager = RemoteManager
					.getFullFeatureRemoteManager();
			Request req = remoteManager.createQueryRequest(Config.getConfig()
					.getProperty("linkshop.hotthreadlist.url"));
			// A null or empty map sends the request with no parameters.
			if (params != null && params.size() > 0) {
				Set<Map.Entry<String, Object>> set = params.entrySet();
				for (Map.Entry<String, Object> entry : set) {
					req.addParameter(entry.getKey(), entry.getValue());
				}
			}
			// ThreadAid gets this activity, which as ThreadListener takes the result in
			// onPostExecute.
			linkshopApplication.asyInvoke(new ThreadAid(
					HotThreadListActivity.this, req));
		}
	}
	
	private void request(HashMap<String, Object> params) {
		baiduListenerEvent();
		if (isLastPage) {
			toastLong("已经没有更多信息");
		} else {
			RemoteManager remoteManager = RemoteManager
					.getFullFeatureRemoteManager();
			Request req = remoteManager.createQueryRequest(Config.getConfig()
					.getProperty("linkshop.hotthreadlist.url"));
			if (params != null && params.size() > 0) {
				Set<Map.Entry<String, Object>> set = params.entrySet();
				for (Map.Entry<String, Object> entry : set) {
					req.addParameter(entry.getKey(), entry.getValue());
				}
			}
			linkshopApplication.asyInvoke(new ThreadAid(
					HotThreadListActivity.this, req));
		}
	}

	/**
	 * Category index 0 to 4; the types sent are 0, 2, 1, 4 and 5 in that order, matching the radio
	 * buttons in addListener.
	 */
	private int currentPosition = 0;

	public void onPostExecute(final Response response) {
		// Whatever the outcome, the progress views are hidden and the refresh button shown again.
		setViewGone(largeFramelayout, reflushSmallProgressBar);
		setViewVisible(reflushBtn);
		// A failed or missing response gives back the page a load-more asked for, and ends a
		// pull-to-refresh, which otherwise only a success does.
		if (null == response || !response.isSuccess()) {
			if (isLoadMore) {
				page--;
			}
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					hotListView.onRefreshComplete();
					hotListView_another.onRefreshComplete();
				}
			});
		}
		if (null != response) {
			if (response.isSuccess()) {
				final List<ThreadDO> currentThreadList = JSONHelper
						.json2ThreadList((JSONObject) response.getModel());
				// A short page marks the end: 7 threads sets isLastPage, so the next scroll to the
				// bottom only shows the toast.
				int currentSize = currentThreadList.size();
				if (currentSize == 0) {
					isLastPage = true;
				} else if (currentSize < 10) {
					isLastPage = true;
				}
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The list is cleared inside the runnable so the adapter data changes on
						// the UI thread, together with notifyDataSetChanged.
						if (!isLoadMore) {
							threadList.clear();
						}
						threadList.addAll(currentThreadList);
						hotThreadAdapter.notifyDataSetChanged();
						// Category 0 goes into hotListView and every other category into
						// hotListView_another, and only the list in use is made visible.
						if(currentPosition == 0) {
							if (isReflush){
								hotListView.onRefreshComplete();
								isReflush = false;
							}
							// A first page, whether from a category change or a refresh, scrolls
							// back to the top.
							if (page == 1) {
								hotListView.smoothScrollToPosition(0);
							}
							setViewVisible(hotListView);
							setViewGone(hotListView_another);
						} else {
							if (isReflush){
								hotListView_another.onRefreshComplete();
								isReflush = false;
							}
							if (page == 1) {
								hotListView_another.smoothScrollToPosition(0);
							}
							setViewVisible(hotListView_another);
							setViewGone(hotListView);
						}
					}
				});
				// 急速热点图片新闻
				final List<NewsDO> currentImgNewsList = JSONHelper
						.json2ImgNewsList((JSONObject) response.getModel());
				int currentImgNewSize = currentImgNewsList.size();
				// An empty picture news list leaves the current gallery as it is.
				if (currentImgNewSize != 0) {
					imgNewsList = currentImgNewsList;
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// All four collections are emptied before refilling, so slot i lines
							// up with item i again.
							imageTag.clear();
							imageTitles.clear();
							drawables.clear();
							autoPlayGallery.clear();
							for (int i = 0; i < currentImgNewsList.size(); i++) {
								addImgNews(currentImgNewsList.get(i), i);
							}
							// When every image came from the cache or the default picture, no load
							// is pending and the gallery is installed here; otherwise
							// getHandlerMsg does it after the last load.
							if (asyImageCount == 0) {
								ImageAdapter adapter = new ImageAdapter(
										HotThreadListActivity.this, drawables);
								autoPlayGallery.setAdapter(adapter);
								autoPlayGallery.setTextArray(imageTitles);
								autoPlayGallery.setImageArray(imageTag);
								setViewVisible(autoPlayGallery);
								setViewGone(processLayout);
							}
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

	// 添加轮播图片新闻，图片未缓存时异步加载
	private void addImgNews(NewsDO newsDO, int i) {
		// A null item adds nothing, which shifts the slots of the items after it.
		if (newsDO == null) {
			return;
		}
		try {
			// Title and a null tag are added before the drawable, so every item with a title also
			// has a tag.
			imageTitles.add(newsDO.getTitle());
			imageTag.add(null);
			String name = getNameByUrl(newsDO.getImgUrl());
			if (StringUtil.isNotEmpty(name)) {
				Bitmap bit = ImageCache.getBitmap(name);
				// The null reserves slot i for an image that will arrive asynchronously.
				drawables.add(i, null);
				if (bit != null) {
					// The drawable goes in at i ahead of the placeholder, which is then dropped
					// from i + 1.
					drawables.add(i, bitmap2drawable(bit));
					// With a cached bitmap at i = 0: [null] becomes [d, null], then removing index
					// 1 leaves [d].
					drawables.remove(i + 1);
				} else {
					// With image loading switched off on a mobile network, the default
					// picture is used and nothing is fetched.
					if (!linkshopApplication.isLoadImg()
							&& linkshopApplication.getCurrentNet() == ConnectivityManager.TYPE_MOBILE) {
						drawables
								.add(i, getResources().getDrawable(
										R.drawable.default2));
						drawables.remove(i + 1);
					} else {
						// Counted before the load starts, so the matching decrement in
						// getHandlerMsg brings it back to 0.
						asyImageCount++;
						asyLoadImages(i, drawables, name, newsDO.getImgUrl());
					}
				}
			} else {
				// An item without a picture shows the default one, so it still takes slot i.
				drawables.add(i, getResources().getDrawable(R.drawable.default2));
			}
		} catch (OutOfMemoryError e) {
			// An OutOfMemoryError while adding the item is swallowed after asking for a garbage
			// collection, and the item's remaining steps are skipped.
			System.gc();
		}
	}

	/**
	 * The header is added before setViewContent sets the adapter, an order older ListView versions
	 * require.
	 */
	private void addHead() {
		head = layoutInflater.inflate(R.layout.list_head_layout, null);
		autoPlayGallery = (AutoPlayGallery) head
				.findViewById(R.id.autoGallery);
		ImageAdapter adapter = new ImageAdapter(HotThreadListActivity.this,
				drawables);
		autoPlayGallery.setAdapter(adapter);
		autoPlayGallery.setListener(chooseListener);
		processLayout = (FrameLayout) head
				.findViewById(R.id.process_framelayout);
		// Only hotListView gets the header, so the gallery shows only for category 0.
		hotListView.addHeaderView(head);
	}

	private void addFooter() {
		footer = layoutInflater.inflate(R.layout.list_footer_layout, null);
		hotListView.addFooterView(footer);
		// A view can have only one parent, so the second list gets a footer of its own.
		hotListView_another.addFooterView(layoutInflater.inflate(R.layout.list_footer_layout, null));
	}
	
	

	/**
	 * Opens thread search, then runs the navigation animation if the application has one.
	 */
	public void handleSearch(View v) {
		Intent intent = new Intent(this, ThreadSearchActivity.class);
		startActivity(intent);
		if(linkshopApplication.getNavigation()!=null) {
			linkshopApplication.getNavigation().startAnimation();
		}
	}

	@Override
	public void handlePublish(View v) {
		// Without a logged-in user this opens login; on success loginResult calls back here with a
		// null view to go on to publishing.
		UserDO user = UserDOHolder.getUser(this);
		if (user == null) {
			Intent intent = new Intent(this, LoginActivity.class);
			// THREAD_LIST_LOGIN is routed to loginResult in onActivityResult.
			startActivityForResult(intent, ActivityRequestCodes.THREAD_LIST_LOGIN);
			if(linkshopApplication.getNavigation()!=null) {
				linkshopApplication.getNavigation().startAnimation();
			}
		} else {
			// The publish screen gets the thread-publish comment type and the current user.
			Intent intent = new Intent(this, SinaWeiboPublishActivity.class);
			intent.putExtra("type", CommentTypeEnum.PUBLISH_THREAD.getId());
			intent.putExtra("userDO", user);
			// THREAD_LIST_PUBLISH is routed to publishResult in onActivityResult.
			startActivityForResult(intent, ActivityRequestCodes.THREAD_LIST_PUBLISH);
			if(linkshopApplication.getNavigation()!=null) {
				linkshopApplication.getNavigation().startAnimation();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case ActivityRequestCodes.THREAD_LIST_LOGIN:
			loginResult(resultCode, data);
			break;
		case ActivityRequestCodes.THREAD_LIST_PUBLISH:
			publishResult(resultCode, data);
			break;
		}
	}

	private void publishResult(int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// A successful publish opens the user centre.
			startActivity(new Intent(this, UserCenterActivity.class));
		}
	}

	private void loginResult(int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			handlePublish(null);
		}
	}

	private void addListener() {
		mainMenu.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// A category change restarts paging: isLastPage is cleared so request is not
				// blocked, and page goes back to 1.
				isLoadMore = false;
				isLastPage = false;
				// Both lists stay hidden behind the large progress layout until onPostExecute
				// shows the right one.
				setViewGone(hotListView, hotListView_another);
				setViewVisible(largeFramelayout);
				switch (checkedId) {
				case R.id.hot_thread:
					currentPosition = 0;
					page = 1;
					params.clear();
					params.put("page", page);
					params.put("type", 0);
					params.put("img", 4);
					request(params);
					break;
				case R.id.baihuo:
					currentPosition = 1;
					page = 1;
					params.clear();
					params.put("page", page);
					params.put("type", 2);
					request(params);
					break;
				case R.id.chaoshi:
					currentPosition = 2;
					page = 1;
					params.clear();
					params.put("page", page);
					params.put("type", 1);
					request(params);
					break;
				case R.id.bianlidian:
					currentPosition = 3;
					page = 1;
					params.clear();
					params.put("page", page);
					params.put("type", 4);
					request(params);
					break;
				case R.id.yingxiao:
					currentPosition = 4;
					page = 1;
					params.clear();
					params.put("page", page);
					params.put("type", 5);
					request(params);
					break;
				default:
					break;
				}

			}
		});
		
		// Reaching the bottom of either list loads the next page of the current category.
		hotListView.setOnScrollBottomListener(new UpRefreshListView.OnScrollBottomListener() {
			
			@Override
			public void onResult(boolean isBottom) {
				//滚动到底部，开始请求更多内容
				if(isBottom) {
					loadMore();
				}
			}
		});
		
		hotListView.setonRefreshListener(new UpRefreshListView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// isReflush makes onPostExecute end the pull-to-refresh animation on the list in
				// use once data arrives.
				isReflush = true;
				reflush();
			}
		});
		
		
		
		hotListView_another.setOnScrollBottomListener(new UpRefreshListView.OnScrollBottomListener() {
			
			@Override
			public void onResult(boolean isBottom) {
				//滚动到底部，开始请求更多内容
				if(isBottom) {
					loadMore();
				}
			}
		});
		
		hotListView_another.setonRefreshListener(new UpRefreshListView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				isReflush = true;
				reflush();
			}
		});
		
	}

	private void initView() {
		mainMenu = (RadioGroup) findViewById(R.id.selecter);
		largeFramelayout = (FrameLayout) findViewById(R.id.large_more_process_framelayout);
		hotListView = (UpRefreshListView) findViewById(R.id.hot_thread_list_view);
		hotListView_another = (UpRefreshListView) findViewById(R.id.hot_thread_list_view_another);
		layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		setViewGone(reflushBtn,hotListView);
		setViewVisible(reflushSmallProgressBar, largeFramelayout);
		// Build.VERSION.SDK is a string and is parsed to an int; setOverScrollMode needs API level
		// 9.
		if(Integer.parseInt(Build.VERSION.SDK) >= 9) {
			hotListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
			hotListView_another.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}
	}
	
	/**
	 * Reloads page 1 of the current category with the same parameters the category listener uses,
	 * gallery count included for category 0.
	 */
	private void reflush() {
		isLoadMore = false;
		page = 1;
		isLastPage = false;
		params.clear();
		params.put("page", page);
		switch (currentPosition) {
		case 0:
			params.put("type", 0);
			params.put("img", 4);
			break;
		case 1:
			params.put("type", 2);
			break;
		case 2:
			params.put("type", 1);
			break;
		case 3:
			params.put("type", 4);
			break;
		case 4:
			params.put("type", 5);
			break;
		}
		request(params);
	}
	
	/**
	 * Asks for the next page of the current category; img is not sent, so only a first page asks
	 * for gallery pictures.
	 */
	private void loadMore() {
		isLoadMore = true;
		// page is raised before request checks isLastPage.
		page = page + 1;
		params.clear();
		params.put("page", page);
		switch (currentPosition) {
		case 0:
			params.put("type", 0);
			break;
		case 1:
			params.put("type", 2);
			break;
		case 2:
			params.put("type", 1);
			break;
		case 3:
			params.put("type", 4);
			break;
		case 4:
			params.put("type", 5);
			break;
		}
		request(params);
	}

	/**
	 * Must run before onCreate builds the first params, which read page.
	 */
	private void initData() {
		hotThreadAdapter = new HotAdapter();
		page = 1;
		isLastPage = false;
		threadList = CollectionUtil.newArrayList();
	}

	private void setViewContent() {
		addHead();
		addFooter();
		hotListView.setAdapter(hotThreadAdapter);
		// One adapter drives both lists, so both show the same threadList.
		hotListView_another.setAdapter(hotThreadAdapter);
		hotListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// getItemAtPosition counts header and footer rows; those give no ThreadDO and the
				// click is ignored.
				ListView listView = (ListView) parent;
				ThreadDO threadDO = (ThreadDO) listView
						.getItemAtPosition(position);
				// 进入帖子详情
				if (threadDO != null) {
					Intent intent = new Intent(HotThreadListActivity.this,
							ThreadDetailActivity.class);
					intent.putExtra("id", threadDO.getId());
					startActivity(intent);
					if (linkshopApplication.getNavigation() != null) {
						linkshopApplication.getNavigation().startAnimation();
					}
				}
			}
		});
		// Same handling as for hotListView, for the list used by categories 1 to 4.
		hotListView_another.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ListView listView = (ListView) parent;
				ThreadDO threadDO = (ThreadDO) listView
						.getItemAtPosition(position);
				// 进入帖子详情
				if (threadDO != null) {
					Intent intent = new Intent(HotThreadListActivity.this,
							ThreadDetailActivity.class);
					intent.putExtra("id", threadDO.getId());
					startActivity(intent);
					if (linkshopApplication.getNavigation() != null) {
						linkshopApplication.getNavigation().startAnimation();
					}
				}
			}
		});
	}

	/**
	 * Rows come from threadList; getItem returns null past its end instead of throwing.
	 */
	private class HotAdapter extends BaseAdapter {

		public int getCount() {
			return threadList.size();
		}

		public Object getItem(int position) {
			return position < threadList.size() ? threadList.get(position)
					: null;
		}

		public long getItemId(int position) {
			// Every row id is 0.
			return 0;
		}

		/**
		 * The ViewHolder is itself the row view, so a recycled convertView is cast back to it.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder(HotThreadListActivity.this);
			} else {
				holder = (ViewHolder) convertView;
			}
			ThreadDO threadDO = (ThreadDO) getItem(position);
			if (threadDO != null) {
				String title = threadDO.getTitle();
				// Threads with a picture get a marker appended to the title.
				if (threadDO.isHasImg()) {
					title = title + "  (图)";
				}
				holder.titleView.setText(title);
				holder.authView.setText(threadDO.getUserNick());
				int viewCount = threadDO.getViewCount();
				holder.readCountView.setText(viewCount + "浏览");
				int commentCount = threadDO.getCommentNum();
				// The ternary binds before the concatenation: 1200 shows "999+" with no suffix,
				// while 42 shows "42跟帖".
				holder.commentCountView
						.setText(commentCount > 999 ? "999+" : commentCount
								+ "跟帖");
			}
			return holder;
		}

	}

	/**
	 * Binds navigationData titles to rows, keeping the text view in the row's tag for reuse.
	 */
	class NavigationAdapter extends BaseAdapter {

		public int getCount() {
			return navigationData.size();
		}

		public Object getItem(int position) {
			return navigationData.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv;
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.part_second_item,
						null);
				tv = (TextView) convertView.findViewById(R.id.navi_title);
				convertView.setTag(tv);
			} else {
				tv = (TextView) convertView.getTag();

			}
			tv.setText(navigationData.get(position).getTitle());
			// Only the first row gets white text; the others have their background cleared.
			if (position == 0) {
				tv.setTextColor(Color.WHITE);
			} else {
				tv.setBackgroundDrawable(null);
			}
			return convertView;
		}

	}

	/**
	 * Inflates the thread row layout into itself, so the holder is the row and keeps its four text
	 * views.
	 */
	private class ViewHolder extends LinearLayout {
		public TextView titleView;
		public TextView authView;
		public TextView readCountView;
		public TextView commentCountView;

		public ViewHolder(Context context) {
			super(context);
			LinearLayout itemWrap = (LinearLayout) ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.hot_thread, this);
			titleView = (TextView) itemWrap
					.findViewById(R.id.hot_thread_list_thread_title);
			authView = (TextView) itemWrap.findViewById(R.id.auth);
			readCountView = (TextView) itemWrap.findViewById(R.id.read_count);
			commentCountView = (TextView) itemWrap
					.findViewById(R.id.comment_count);
		}
	}
}
