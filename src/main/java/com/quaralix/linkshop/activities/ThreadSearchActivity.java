/*
 * Searches forum threads by keyword against a configured remote URL and shows them in a paged list
 * that fetches the next page when the user scrolls to its end. handleSearch resets the paging
 * state, saves a new keyword to the search history that backs the autocomplete box, and calls
 * request. request passes a ThreadAid to the application's async invoker, and onPostExecute is
 * then called back with the Response, replacing or extending threadList and refreshing HotAdapter
 * on the UI thread. The scroll listener, request and onPostExecute share page, isLoadMore,
 * isLastPage and isRequesting, which carry the paging state between calls.
 */
package com.quaralix.linkshop.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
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
import com.quaralix.linkshop.biz.ThreadDO;
import com.quaralix.linkshop.common.SearchStringCache;
import com.quaralix.linkshop.config.Config;
import com.quaralix.linkshop.remote.RemoteManager;
import com.quaralix.linkshop.remote.Request;
import com.quaralix.linkshop.remote.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ThreadSearchActivity extends BaseActivity implements
		ThreadListener {

	private AutoCompleteAdapter autoCompleteAdapter;// 自动匹配信息

	private FrameLayout progress_layout;

	private List<String> mOriginalValues = new ArrayList<String>();

	/**
	 * Backing list for HotAdapter: cleared and refilled by the first page of a search, appended to
	 * by each later page.
	 */
	private List<ThreadDO> threadList = new ArrayList<ThreadDO>();

	/**
	 * Set once a page returns fewer than 10 threads, after which request only shows a toast; only
	 * handleSearch resets it.
	 */
	private boolean isLastPage = false;

	/**
	 * One-based page number: loadMore raises it before the request, and onPostExecute lowers it
	 * again if that load-more fails.
	 */
	private int page = 1;

	/**
	 * Tells onPostExecute whether to append the new threads (true) or replace the list (false).
	 */
	private boolean isLoadMore = false;

	// A page request is on its way; no further page is asked for until its response arrives.
	private boolean isRequesting = false;

	private LayoutInflater layoutInflater;

	private TextView next_page, no_more;

	private ListView search_content;

	private HotAdapter hotAdapter;

	private AdvancedAutoCompleteTextView searchInput;

	/**
	 * Trimmed search text, sent with every page request until the next search.
	 */
	private String keyword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.thread_search_layout);
		init();
		setViewContent();
		addListener();
	}

	public void onResume() {
		super.onResume();
		// 加载历史记录
		if (SearchStringCache.getContent(this) != null) {
			// Replaces mOriginalValues with the saved search history on every resume. That list
			// feeds the autocomplete adapter and is checked by handleSearch before saving a new
			// keyword.
			mOriginalValues.clear();
			mOriginalValues.addAll(SearchStringCache.getContent(this));
		}
	}

	private void request() {
		baiduListenerEvent();
		// No request is sent here, so isRequesting keeps its current value.
		if (isLastPage) {
			// 已经没有更多帖子
			toastLong("已经没有更多帖子");
		} else {
			RemoteManager remoteManager = RemoteManager
					.getFullFeatureRemoteManager();
			Request request = remoteManager.createQueryRequest(Config
					.getConfig().getProperty("linkshop.threadsearch.url"));

			request.addParameter("page", this.page);
			request.addParameter("keyword", this.keyword);

			// Set before the async call so the scroll listener cannot start a second loadMore
			// while this page is still pending.
			isRequesting = true;
			linkshopApplication.asyInvoke(new ThreadAid(this, request));
		}
	}

	public void onPostExecute(Response response) {
		// The progress view is hidden for every response, including null.
		setViewGone(progress_layout);
		isRequesting = false;
		// A failed or missing response gives back the page a load-more asked for.
		if (isLoadMore && (response == null || !response.isSuccess())) {
			// Example: loadMore moves page from 2 to 3; if that call fails, page goes back to 2,
			// so the next scroll to the bottom asks for page 3 again.
			this.page--;
		}
		if (response != null) {
			if (response.isSuccess()) {
				final List<ThreadDO> currentThreadList = JSONHelper
						.json2ThreadList((JSONObject) response.getModel());
				int currentSize = currentThreadList.size();
				System.out.println(currentSize);
				// Example: 7 threads sets isLastPage and switches the footer to no_more. 0 threads
				// also sets isLastPage, but the footer is left as is and a first search's list
				// stays hidden from handleSearch.
				if (currentSize == 0) {
					// 已经没有更多帖子
					// 这里有可能是首次查询，也有可能是确实分页查询完了所有帖子
					this.isLastPage = true;
				} else if (currentSize < 10) {
					// 如果线程list size小于10，说明下一次就不用再查询了
					this.isLastPage = true;
					runOnUiThread(new Runnable() {
						public void run() {
							setViewGone(next_page);
							setViewVisible(no_more);
						}
					});
				}
				if (currentSize == 0) {
					// 此次处理完毕
				} else {
					// threadList is changed inside this runnable, on the same thread as
					// notifyDataSetChanged and the adapter's reads of it.
					runOnUiThread(new Runnable() {
						public void run() {
							// isLoadMore is read when the runnable runs, not when the response
							// arrived.
							if (!isLoadMore) {
								// 清除原有数据
								threadList.clear();
							}
							// 帖子元素放入threadList
							threadList.addAll(currentThreadList);
							// 通知有数据弹出
							hotAdapter.notifyDataSetChanged();
							// 回滚到顶部
							if (page == 1) {
								// Only the first page of a search scrolls back to the top;
								// appended pages keep the scroll position.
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

	/** 初始化操作 */
	private void init() {
		searchInput = (AdvancedAutoCompleteTextView) findViewById(R.id.sreach_input);
		searchInput.setThreshold(0);
		searchInput.getAutoCompleteTextView().setHint(
				R.string.news_list_search_title);
		searchInput.getAutoCompleteTextView().setSingleLine(true);
		searchInput.getAutoCompleteTextView().setTextSize(14);
		searchInput.getAutoCompleteTextView().setGravity(Gravity.CENTER_VERTICAL);

		// Built over mOriginalValues, the list onResume fills from the saved history.
		autoCompleteAdapter = new AutoCompleteAdapter(this, mOriginalValues, 5);
		searchInput.setAdapter(autoCompleteAdapter);

		progress_layout = (FrameLayout) findViewById(R.id.process_framelayout);
		search_content = (ListView) findViewById(R.id.item_list_view_search);
		layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Build.VERSION.SDK is a string, so it is parsed; the over-scroll mode API exists only
		// from API level 9.
		if (Integer.parseInt(Build.VERSION.SDK) >= 9) {
			search_content.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}
	}

	@SuppressWarnings("deprecation")
	private void setViewContent() {
		// The footer goes in before setAdapter, as older ListView versions reject addFooterView
		// after an adapter is set.
		addFooter();
		hotAdapter = new HotAdapter();
		search_content.setAdapter(hotAdapter);
		search_content.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ListView listView = (ListView) parent;
				// A click on the footer row gives null here, because the list wraps the adapter
				// for its footer, so no detail page opens for it.
				ThreadDO threadInfo = (ThreadDO) listView
						.getItemAtPosition(position);
				if (threadInfo != null) {
					Intent intent = new Intent(ThreadSearchActivity.this,
							ThreadDetailActivity.class);
					intent.putExtra("id", threadInfo.getId());
					startActivity(intent);
					// overridePendingTransition exists only from API level 5.
					if (Integer.parseInt(Build.VERSION.SDK) >= 5) {
						overridePendingTransition(R.anim.push_left_in,
								R.anim.push_left_out);
					}
				}
			}
		});
	}

	/**
	 * 添加列表底部的分页提示
	 */
	private void addFooter() {
		View footer = layoutInflater.inflate(R.layout.list_footer_layout, null);
		search_content.addFooterView(footer);
		next_page = (TextView) footer.findViewById(R.id.toast_next_page);
		no_more = (TextView) footer.findViewById(R.id.toast_no_more);
	}

	private void loadMore() {
		isLoadMore = true;
		this.page++;
		request();
	}

	// 滚动到底部自动加载更多
	private void addListener() {
		search_content.setOnScrollListener(new AbsListView.OnScrollListener() {

			int lastVisibleIndex;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Example: 10 threads plus one footer, firstVisibleItem 3, visibleItemCount 8
				// gives 3 + 8 − 0 − 1 = 10, equal to getCount, so the next page loads once
				// scrolling stops.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& lastVisibleIndex == hotAdapter.getCount() && !isRequesting) {
					Log.i("info", "滑到底部");
					loadMore();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				int itemsLastIndex = firstVisibleItem + visibleItemCount;// 可见项末尾位置
				lastVisibleIndex = itemsLastIndex
						- ((ListView) view).getHeaderViewsCount()
						- ((ListView) view).getFooterViewsCount();// 减去加入的headerview和footerview总数
			}
		});
	}

	public void handleSearch(View v) {
		hiddenBoard(searchInput);
		String input = searchInput.getAutoCompleteTextView().getText()
				.toString();
		// Blank or whitespace-only input does nothing: paging state and the list stay unchanged.
		if (input != null && !input.trim().equals("")) {
			keyword = input.trim();
			this.isLoadMore = false;
			this.page = 1;
			this.isLastPage = false;
			setViewVisible(progress_layout);
			setViewGone(search_content);
			setViewVisible(next_page);
			setViewGone(no_more);
			// A keyword already in the history is not added or saved again.
			if (!mOriginalValues.contains(this.keyword)) {
				mOriginalValues.add(this.keyword);
				// 对新输入的信息进行存盘操作
				SearchStringCache.saveContent(this, this.keyword);
			}
			request();
		}
	}

	public void handleBack(View v) {
		finish();
		if (Integer.parseInt(Build.VERSION.SDK) >= 5) {
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
		}
	}

	private class HotAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return threadList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null for positions past the data.
			return position < threadList.size() ? threadList.get(position)
					: null;
		}

		@Override
		public long getItemId(int position) {
			// Every row has id 0; the click handler reads the item rather than the id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Each row view is itself a ViewHolder, so a recycled convertView is cast back instead
			// of being looked up through a tag.
			if (convertView == null) {
				holder = new ViewHolder(ThreadSearchActivity.this);
			} else {
				holder = (ViewHolder) convertView;
			}

			ThreadDO threadInfo = (ThreadDO) getItem(position);
			if (threadInfo != null) {
				String title = threadInfo.getTitle();
				if (threadInfo.isHasImg()) {
					title += "  (图)";
				}
				holder.titleView.setText(title);
				holder.authView.setText(threadInfo.getUserNick());
				int viewCount = threadInfo.getViewCount();
				holder.readCountView.setText(String.valueOf(viewCount) + "浏览");

				int commentNum = threadInfo.getCommentNum();
				// Example: 1500 shows "999+" with no 跟帖 suffix, while 12 shows "12跟帖".
				holder.commentCountView
						.setText((commentNum > 999) ? "999+" : (String
								.valueOf(commentNum) + "跟帖"));
			}
			return holder;
		}

	}

	/**
	 * Row view that inflates R.layout.hot_thread into itself and keeps its four text views for
	 * getView to fill.
	 */
	private class ViewHolder extends LinearLayout {

		public TextView titleView;
		public TextView authView;
		public TextView readCountView;
		public TextView commentCountView;

		public ViewHolder(Context context) {
			super(context);

			LayoutInflater layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout itemWrap = (LinearLayout) layoutInflater.inflate(
					R.layout.hot_thread, this);

			titleView = (TextView) itemWrap
					.findViewById(R.id.hot_thread_list_thread_title);
			authView = (TextView) itemWrap.findViewById(R.id.auth);
			readCountView = (TextView) itemWrap.findViewById(R.id.read_count);
			commentCountView = (TextView) itemWrap
					.findViewById(R.id.comment_count);
		}
	}

}
