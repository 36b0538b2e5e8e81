/*
 * Lists the news items of one subject page by page, first from the local database and then from
 * the server. onCreate reads the subject id and title, builds the list and its footer, and calls
 * tryLoadDataBaseBySubId to show cached page 1 and request fresh data when the network is up. Each
 * request runs through ThreadHelper with the progress dialog. Its result is read in onDismiss,
 * which runs when that dialog is dismissed. The fields page, isReflush and isLastPage decide
 * whether a reply replaces or extends newsList and which footer text shows. Successful pages are
 * written back to the database in the background.
 */
package com.quaralix.linkshop.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quaralix.linkshop.R;
import com.quaralix.linkshop.activities.common.BaseActivity;
import com.quaralix.linkshop.activities.common.ThreadHelper;
import com.quaralix.linkshop.activities.common.UpRefreshListView;
import com.quaralix.linkshop.biz.JSONHelper;
import com.quaralix.linkshop.biz.NewsDO;
import com.quaralix.linkshop.biz.SubjectDO;
import com.quaralix.linkshop.config.Config;
import com.quaralix.linkshop.db.dao.DAOFactory;
import com.quaralix.linkshop.db.dao.DaoNames;
import com.quaralix.linkshop.db.dao.NewsDAO;
import com.quaralix.linkshop.db.entity.NewsInDB;
import com.quaralix.linkshop.localcache.ImageCache;
import com.quaralix.linkshop.remote.RemoteManager;
import com.quaralix.linkshop.remote.Request;
import com.quaralix.linkshop.remote.Response;
import com.quaralix.linkshop.util.CollectionUtil;
import com.quaralix.linkshop.util.StringUtil;

import java.util.List;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class SubjectListActivity extends BaseActivity implements OnDismissListener {
	private LayoutInflater layoutInflater;
	private UpRefreshListView sub_listview;
	/**
	 * Backs NewsAdapter. It is replaced on a refresh and extended when more is loaded.
	 */
	private List<NewsDO> newsList;
	private NewsAdapter newsAdapter;
	private TextView sub_title;

	private String subject_title;
	private NewsDAO newsDao;

	private ProgressDialog progressDialog;

	/**
	 * One-based page number sent with each request. loadMore raises it, reflush resets it to 1,
	 * and a failed load lowers it again.
	 */
	private int page = 1;
	
	/**
	 * Future of the latest request, read in onDismiss once the dialog closes.
	 */
	private Future<Response> responseFuture; 
	
	private View footer;
	
	private TextView foot_load_more;
	
	private TextView foot_no_more;
	
	/**
	 * Set when a page returns fewer than 10 items. It stops scroll-triggered loading, and
	 * request() ignores it only while refreshing.
	 */
	private boolean isLastPage;
	
	private SubjectDO subjectDO;

	private List<NewsDO> db_data = null;
	
	/**
	 * When true, the next successful reply replaces the list instead of appending to it, and the
	 * flag is cleared once that is applied.
	 */
	private boolean isReflush;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layoutInflater = LayoutInflater.from(this);

		Bundle bundle = getIntent().getExtras();
		
		DAOFactory.getFactory(this);
		newsDao  = (NewsDAO) DAOFactory.getDAO(DaoNames.NEWS_DAO);
		
		subjectDO = new SubjectDO();

		if (bundle != null) {
			long id = bundle.getLong("id", 0);
			subject_title = bundle.getString("title");
			Log.i("info", "id = " + id);
			subjectDO.setId(id);
		}

		initView();
		addListener();
		initData();
		setViewContent();
		
		// The subject id is narrowed to int for the DAO.
		tryLoadDataBaseBySubId((int)subjectDO.getId());
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(progressDialog != null) {
			// A request may still be running: its result is no longer read, so onDismiss does not
			// wait for it on the UI thread.
			progressDialog.setOnDismissListener(null);
			progressDialog.dismiss();
		}
	}
	
	private void request() {
		baiduListenerEvent();
		// A refresh skips this check, so pull-to-refresh still works after the last page. hide()
		// rather than dismiss() keeps onDismiss from running without a request.
		if(isLastPage && !isReflush) {//当前已经是没有更多了，无需再请求
			toastLong("已经没有更多资讯");
			progressDialog.hide();	
			return;
		}
		
		RemoteManager remoteManager = RemoteManager.getFullFeatureRemoteManager();
		Request request = remoteManager.createQueryRequest(Config.getConfig().getProperty("linkshop.newslist.url"));
		request.addParameter("subid", subjectDO.getId());
		request.addParameter("page", page);
		
		// Set again for every request, so the dismissal that ends it always reaches onDismiss;
		// onDestroy clears it.
		progressDialog.setOnDismissListener(this);
		
		responseFuture = linkshopApplication.asyInvoke(new ThreadHelper(progressDialog, request));
	}
	
	private void tryLoadDataBaseBySubId(int subid) {
		// The second argument is the page, as in loadMore, so this reads the cached first page.
		db_data = newsDao.selectWithSubId(subid, 1);
		if(db_data == null || db_data.isEmpty()) {
			isReflush = true;//从服务器加载
			request();
		} else {
			newsList.clear();
			newsList.addAll(db_data);
			newsAdapter.notifyDataSetChanged();
			// Cached rows are already shown, so the dialog is hidden and only the list's
			// refreshing header marks the background fetch.
			sub_listview.showRefreshingState();
			progressDialog.hide();
			if(this.linkshopApplication.getCurrentNet() != -1) {//网络可用，从服务器刷新新数据
				isReflush = true;
				request();
			} else {
				sub_listview.onRefreshComplete();
			}
		}	
	}

	public void onDismiss(DialogInterface dialog) {
    	if(responseFuture == null) {
    		Log.i("info", "22222");
    	} else {
			try {
				// ThreadHelper dismisses the dialog as the request ends, so this waits no longer.
				Response response = responseFuture.get();
				if (response == null || !response.isSuccess()) {
					// A failed load-more asks for the same page again next time.
					if (page > 1) {
						page--;
					}
					sub_listview.onRefreshComplete();
				}
				if (!response.isSuccess()) {// 失败
					toastShort(response.getMessage());
				} else {
					final List<NewsDO> currentNewsList = JSONHelper
							.json2NewsList((JSONObject) response.getModel());
					final int currentSize = currentNewsList.size();
					
					Log.i("info", "currentSize:" + currentSize);
					
					// An empty page leaves the list unchanged, switches the footer to the no-more
					// state and ends the refreshing state.
					if(currentSize == 0) {
							isLastPage = true;
							sub_listview.onRefreshComplete();
							toastLong("已经没有更多专题");
							if (foot_load_more
									.getVisibility() == View.VISIBLE) {
								setViewGone(foot_load_more);
								setViewVisible(foot_no_more);
							}
					} else {
						// For example, 7 items mark the last page and switch the footer to
						// no-more, while exactly 10 keep loading enabled.
						if(currentSize < 10) {
							isLastPage = true;
							if (foot_load_more
									.getVisibility() == View.VISIBLE) {
								setViewGone(foot_load_more);
								setViewVisible(foot_no_more);
							}
						} else {//满10条才可能有下一页
							isLastPage = false;
							if (foot_no_more
									.getVisibility() == View.VISIBLE) {
								setViewGone(foot_no_more);
								setViewVisible(foot_load_more);
							}
						}
						
						// List and adapter changes are made on the UI thread.
						runOnUiThread(new Runnable() {
							public void run() {
								if(isReflush) {//下拉刷新，清空
									newsList.clear();	
									isReflush = false;	
								}
								newsList.addAll(currentNewsList);
								newsAdapter.notifyDataSetChanged();
								if (page == 1) {// 每次刷新都滚动到第一页,
									sub_listview.smoothScrollToPosition(0);
								}
								sub_listview.onRefreshComplete();
								
								//异步本地存储
								linkshopApplication.asyCall(new Runnable() {
									public void run() {
										newsDao.batchInsert(NewsInDB.batchChange(currentNewsList));
									}
								});
							}
						});
						
					}
				}

    		 } catch (Exception e) {
 				// Any exception here, including one from the future, is only logged; the list
 				// keeps its current contents.
 				logError(e.getMessage(),e);
 			 }    		
    	}
	}

	private void initView() {
		setContentView(R.layout.subject_layout);
		sub_listview = (UpRefreshListView) findViewById(R.id.item_list_view_subject);
		sub_title = (TextView) findViewById(R.id.subject_title);

		progressDialog = showProgressDialog(R.string.app_read_data);
		
		// Overscroll mode exists from API level 9, so it is set only there.
		if(Integer.parseInt(Build.VERSION.SDK) >= 9) {
			sub_listview.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}
	}

	private void addListener() {
		sub_listview.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				ListView listView = (ListView) parent;
				NewsDO newsDO = (NewsDO) listView.getItemAtPosition(position);
				if(newsDO != null) {
					Intent intent = new Intent(SubjectListActivity.this, NewsDetailActivity.class);
					intent.putExtra("id",newsDO.getId());
					intent.putExtra("desc", newsDO.getDesc());
					intent.putExtra("subject", true);
					startActivity(intent);
				}
			}
		});
		
		sub_listview.setOnScrollBottomListener(new UpRefreshListView.OnScrollBottomListener() {
			public void onResult(boolean isBottom) {
				// Reaching the bottom loads more only while another page may exist.
				if (isBottom && !isLastPage) {
					loadMore();
				}
			}
		});

		sub_listview.setonRefreshListener(
				new UpRefreshListView.OnRefreshListener() {
					public void onRefresh() {
						isReflush = true;
						reflush();
					}
				});
	}

	
	private void loadMore() {
		// The page is raised before the offline branch, so the database query reads the next page.
		page++;
		Log.i("info", "page:" + page);
		
		// Offline, the next cached page is appended; only an empty result falls through to a
		// network request.
		if(this.linkshopApplication.getCurrentNet() == -1) {//本地
			db_data = newsDao.selectWithSubId((int)subjectDO.getId(), page);
			newsList.addAll(db_data);
			newsAdapter.notifyDataSetChanged();
			if(db_data != null && !db_data.isEmpty()) {
				return;
			}
		}
		
		progressDialog.show();
		request();
	}
	
	private void reflush() {
		if(this.linkshopApplication.getCurrentNet() == -1) {
			toastShort("离线状态,无法获取最新数据");
			sub_listview.onRefreshComplete();			
		} else {
			// A refresh always starts again from the first page.
			page = 1;
			progressDialog.show();
			request();
		}
	}

	private void initData() {
		newsList = CollectionUtil.newArrayList();
		newsAdapter = new NewsAdapter();
		isLastPage = false;
	}

	private void setViewContent() {
		addHead();
		addFooter();
		sub_listview.setAdapter(newsAdapter);
		sub_title.setText(subject_title);
	}

	private void addHead() {
	}

	/**
	 * Both footer texts live in one footer view; onDismiss swaps which one is visible.
	 */
	private void addFooter() {
		footer = layoutInflater.inflate(
				R.layout.list_footer_layout, null);
		foot_load_more = (TextView) footer.findViewById(R.id.toast_next_page);
		foot_no_more = (TextView) footer.findViewById(R.id.toast_no_more);
		sub_listview.addFooterView(footer);
	}

	/**
	 * The holder is itself the row view, so getView reuses a recycled row by casting convertView
	 * back.
	 */
	private class ViewHolder extends LinearLayout {
		public TextView titleView;
		public TextView noteView;
		public ImageView imageView;
		public TextView replynumView;

		public ViewHolder(Context context) {
			super(context);
			layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout itemWrap = (LinearLayout) layoutInflater.inflate(
					R.layout.news_news, this);

			titleView = (TextView) itemWrap
					.findViewById(R.id.news_list_news_title);
			noteView = (TextView) itemWrap
					.findViewById(R.id.news_list_news_desc);
			imageView = (ImageView) itemWrap.findViewById(R.id.news_news_iimg);
			replynumView = (TextView) itemWrap
					.findViewById(R.id.news_list_news_replynum);
		}
	}

	private class NewsAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return newsList.size();
		}

		@Override
		public Object getItem(int position) {
			// Positions past the list, such as the footer's, yield null, which getView logs and
			// leaves the row as it was.
			if(position < newsList.size()) {
				return newsList.get(position);
			} else {
				return null;
			}
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder(SubjectListActivity.this);
			} else {
				holder = (ViewHolder) convertView;
			}
			final NewsDO newsDO = (NewsDO) getItem(position);
			if(newsDO == null) {
				logError("position= " + position + ", newsDO = null, newsList.size=" + newsList.size());
			} else {
				holder.titleView.setText(newsDO.getTitle());
				holder.noteView.setText(newsDO.getDesc());
				holder.replynumView.setText(newsDO.getCommentNum()+" 评论");
				// A cached bitmap is shown at once; otherwise the placeholder shows while the
				// image is loaded asynchronously.
				if (newsDO.isHasImg()) {// 有图片，下载显示，否则不显示
					holder.imageView.setVisibility(View.VISIBLE);
					String fileName = getNameByUrl(newsDO.getImgUrl());
					if (StringUtil.isNotEmpty(fileName)) {
						Bitmap bitMap = ImageCache.getBitmap(fileName);
						if (bitMap != null) {// 有缓存，设置
							holder.imageView.setImageBitmap(bitMap);
						} else {// 无缓存，异步从文件系统和网络上获取
							holder.imageView
									.setImageResource(R.drawable.default_img_140_140);
							asyLoadImages(holder.imageView, fileName, newsDO.getImgUrl());
						}
					} else {
						holder.imageView.setImageResource(R.drawable.default_img_140_140);
					}
				} else {
					holder.imageView.setVisibility(View.GONE);
				}
			}
			return holder;
		}
	}
	
	public void handleBack(View v) {
		finish();
		// Same back handling as the other screens: finish, then the slide-out animation on API
		// level 5 and up.
		if (Integer.parseInt(Build.VERSION.SDK) >= 5)
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);		
	}

}
