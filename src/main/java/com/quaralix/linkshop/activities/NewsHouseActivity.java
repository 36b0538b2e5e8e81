/*
 * Shows a paged list of house news read through a local DAO. Each page is queried inside a
 * Runnable passed to asyCall and delivered to a Handler as a what=1 message, which updates the
 * shared newsList on the UI thread. onResume restarts from page 1. Scrolling to rest with the
 * footer as the last visible row calls loadMore, which moves to the next page. Tapping a row opens
 * NewsDetailActivity with that news item's id.
 */
package com.quaralix.linkshop.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quaralix.linkshop.R;
import com.quaralix.linkshop.activities.common.BaseActivity;
import com.quaralix.linkshop.biz.NewsDO;
import com.quaralix.linkshop.db.dao.DAOFactory;
import com.quaralix.linkshop.db.dao.DaoNames;
import com.quaralix.linkshop.db.dao.HouseNewsDAO;
import com.quaralix.linkshop.localcache.ImageCache;
import com.quaralix.linkshop.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class NewsHouseActivity extends BaseActivity {

	private LayoutInflater layoutInflater;
	private TextView next_page, no_more;
	private ListView house_content;
	private NewsAdapter newsAdapter;
	private HouseNewsDAO houseNewsDAO;

	private FrameLayout progress_layout;
	/**
	 * Backing list for NewsAdapter; the handler is the only place that clears or appends to it.
	 */
	private List<NewsDO> newsList = new ArrayList<NewsDO>();

	/**
	 * One-based page number read by the query Runnable; loadMore raises it before each request.
	 */
	private int page = 1;
	/**
	 * Set once a page comes back short; after that, requests only show a toast until onResume
	 * resets it.
	 */
	private boolean isLastPage = false;
	/**
	 * True when no page load is pending; loadMore clears it and the handler sets it again, so
	 * repeated idle scroll events do not queue duplicate loads.
	 */
	private boolean loadMoreOver = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.house);
		init();
		setViewContent();
		addListener();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each return to the screen starts again from page 1, with the footer offering the next
		// page. The handler then clears the list before adding the first page.
		isLastPage = false;
		page = 1;
		setViewVisible(next_page);
		setViewGone(no_more);
		requestFromLocalFirst();
	}

	/**
	 * Queries the current page and posts it as a what=1 message with the row count in arg1 and the
	 * list in obj.
	 */
	private void requestFromLocalFirst() {
		if (isLastPage) {
			toastLong("已经没有更多主题");
		} else {

			linkshopApplication.asyCall(new Runnable() {
				@Override
				public void run() {
					List<NewsDO> currentlist = houseNewsDAO
							.selectInPage(page);
					System.out.println(currentlist.size());
					Message msg = Message
							.obtain(handler);
					msg.what = 1;
					msg.arg1 = currentlist.size();
					msg.obj = currentlist;
					msg.sendToTarget();
				}
			});
		}

	}
 
	/**
	 * Same query and message as requestFromLocalFirst, preceded by a call to baiduListenerEvent;
	 * used for pages after the first.
	 */
	private void requestFromLocal() {
		baiduListenerEvent();

		if (isLastPage) {
			toastLong("已经没有更多主题");
		} else {

			linkshopApplication.asyCall(new Runnable() {
				@Override
				public void run() {
					List<NewsDO> currentlist = houseNewsDAO
							.selectInPage(page);
					System.out.println(currentlist.size());
					Message msg = Message
							.obtain(handler);
					msg.what = 1;
					msg.arg1 = currentlist.size();
					msg.obj = currentlist;
					msg.sendToTarget();
				}
			});
		}

	}

	private void init() {
		// The factory is set up with this context before the DAO is looked up from it.
		DAOFactory.getFactory(this);
		houseNewsDAO = (HouseNewsDAO) DAOFactory
				.getDAO(DaoNames.HOUSE_DAO);
		// 数据加载提示
		progress_layout = (FrameLayout) this
				.findViewById(R.id.process_framelayout);
		house_content = (ListView) findViewById(R.id.item_list_view_search);
		layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Build.VERSION.SDK is a string, hence the parse; setOverScrollMode exists from API level
		// 9.
		if (Integer.parseInt(Build.VERSION.SDK) >= 9) {
			house_content.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}
		// The list stays hidden behind the progress layout until the handler applies the first
		// page.
		setViewVisible(progress_layout);
		setViewGone(house_content);
	}

	/**
	 * 把数据加载到页面上
	 */
	private void setViewContent() {
		// The footer is added before setAdapter, which older ListView versions require, and this
		// also assigns next_page and no_more before onResume uses them.
		addFooter();
		newsAdapter = new NewsAdapter();
		house_content.setAdapter(newsAdapter);

		house_content.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ListView listView = (ListView) parent;
				// The footer row yields no NewsDO, so tapping it opens nothing.
				NewsDO newsDO = (NewsDO) listView.getItemAtPosition(position);
				if (newsDO != null) {
					Intent intent = new Intent(NewsHouseActivity.this,
							NewsDetailActivity.class);
					intent.putExtra("id", newsDO.getId());
					startActivity(intent);
				}
			}
		});
	}

	private void addListener() {
		house_content.setOnScrollListener(new AbsListView.OnScrollListener() {

			int lastVisibleIndex;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 当停止滚动时
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& lastVisibleIndex == newsAdapter.getCount()) {
					Log.i("info", "滑到底部");
					loadMore();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
			}
		});
	}

	private void addFooter() {
		View footer = layoutInflater.inflate(R.layout.list_footer_layout, null);
		house_content.addFooterView(footer);
		next_page = (TextView) footer.findViewById(R.id.toast_next_page);
		no_more = (TextView) footer.findViewById(R.id.toast_no_more);
	}



	private void loadMore() {
		if (loadMoreOver) {
			loadMoreOver = false;
			// Raised before the request so the Runnable reads the new page.
			page++;
			requestFromLocal();
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// The rows change here on the UI thread, together with the notification below.
				if (page == 1) {
					newsList.clear();
				}
				newsList.addAll((List<NewsDO>) msg.obj);
				// A page of fewer than 10 rows is taken as the last; if the last page holds
				// exactly 10, one more empty page has to be fetched before the footer switches.
				if (msg.arg1 < 10) {
					isLastPage = true;
					setViewGone(next_page);
					setViewVisible(no_more);
				}
				newsAdapter.notifyDataSetChanged();
				loadMoreOver = true;
				setViewVisible(house_content);
				setViewGone(progress_layout);
				break;
			}
		};
	};

	public void handleBack(View v) {
		finish();
		// overridePendingTransition exists from API level 5.
		if (Integer.parseInt(Build.VERSION.SDK) >= 5) {
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		}
	}

	private class NewsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return newsList.size();
		}

		@Override
		public Object getItem(int position) {
			return position < newsList.size() ? newsList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// ViewHolder is itself the row view, so a recycled convertView is cast back to it
			// instead of being looked up by tag.
			if (convertView == null) {
				holder = new ViewHolder(NewsHouseActivity.this);
			} else {
				holder = (ViewHolder) convertView;
			}

			NewsDO newsDO = (NewsDO) getItem(position);
			// Only happens for a position past the end of newsList; the row is returned with
			// whatever it showed before.
			if (newsDO == null) {
				logError("position= " + position + ", newsDO = null, newsList.size="
						+ newsList.size());
			} else {
				// 标题
				holder.titleView.setText(newsDO.getTitle());

				// 描述
				holder.noteView.setText(ToDBC(newsDO.getDesc()));

				// 图片
				if (newsDO.isHasImg()) {
					holder.imageView.setVisibility(View.VISIBLE);
					// The name derived from the image URL is the cache key; an empty name falls
					// back to the placeholder.
					String fileName = getNameByUrl(newsDO.getImgUrl());
					if (StringUtil.isNotEmpty(fileName)) {
						Bitmap bitMap = ImageCache.getBitmap(fileName);
						if (bitMap != null) {
							holder.imageView.setImageBitmap(bitMap);
						} else {
							// The placeholder covers whatever a recycled row still shows while
							// asyLoadImages is handed the view, name and URL.
							holder.imageView.setImageResource(R.drawable.default_img_140_140);
							asyLoadImages(holder.imageView, fileName,
									newsDO.getImgUrl());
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

	private class ViewHolder extends LinearLayout {
		public TextView titleView;
		public TextView noteView;
		public ImageView imageView;
		public TextView replynumView;

		/**
		 * Inflates the item layout into this LinearLayout and keeps its child views for getView to
		 * fill.
		 */
		public ViewHolder(Context context) {
			super(context);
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
}
