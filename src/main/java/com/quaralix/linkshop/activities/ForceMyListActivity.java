/*
 * Shows the user's followed news as a paged, pull-to-refresh list, with a horizontal row of
 * first-level menu entries that filter it. Each load builds a query from the shared param map
 * (account, count 10, page, and tid once an entry is picked) and hands it to the application's
 * async invoker. onPostExecute parses menu entries once per reset, then the news page, and updates
 * the footer and list. The flags page, isLastPage, isloadMore, loadedMenu and currentIndex are
 * shared by the first load, scroll to bottom, pull refresh, menu clicks and the return from
 * ForceMyActivity. Each of these resets the flags before requesting.
 */
package com.quaralix.linkshop.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaralix.linkshop.R;
import com.quaralix.linkshop.activities.common.BaseActivity;
import com.quaralix.linkshop.activities.common.ThreadAid;
import com.quaralix.linkshop.activities.common.ThreadListener;
import com.quaralix.linkshop.activities.common.UpRefreshListView;
import com.quaralix.linkshop.biz.JSONHelper;
import com.quaralix.linkshop.biz.KeyDO;
import com.quaralix.linkshop.biz.NavigationDO;
import com.quaralix.linkshop.biz.NewsDO;
import com.quaralix.linkshop.biz.UserDO;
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

import org.json.JSONObject;

public class ForceMyListActivity extends BaseActivity implements ThreadListener {

	private LinearLayout inHScrollView;
	private GridView navigationBar;
	private NavigationAdapter naviAdapter;
	private List<NavigationDO> navigationData = new ArrayList<NavigationDO>();
	private List<NewsDO> newsList;
	private NewsAdapter newsAdapter;
	private UpRefreshListView force_list;
	private LayoutInflater layoutInflater;
	private TextView foot_load_more;
	private TextView foot_no_more;
	private UserDO userDO;
	/**
	 * Query parameters reused across requests. Only page and tid are changed in place, so a
	 * refresh or load-more keeps the selected entry's tid until onActivityResult clears the map.
	 */
	private HashMap<String, Object> param = new HashMap<String, Object>();
	/**
	 * 1-based page sent to the server. loadMore advances it before requesting, and onPostExecute
	 * steps it back when that request fails.
	 */
	private int page;
	private boolean isLastPage;// 最后一页
	private FrameLayout largeFramelayout;
	private HorizontalScrollView navigation_scrollview;
	private RelativeLayout secondMenuGroup;
	/**
	 * True while the pending request is a load-more. onPostExecute then appends instead of
	 * replacing, and undoes the page increment on failure.
	 */
	private boolean isloadMore;
	/**
	 * Index into navigationData, or -1 for none. NewsAdapter uses it to pick the entry title
	 * coloured in news titles.
	 */
	private int currentIndex = -1;// 当前一级菜单
	/**
	 * Set after the first successful response since the last reset, so menu entries are parsed and
	 * the menu rebuilt once rather than on every page.
	 */
	private boolean loadedMenu;
	/**
	 * Set after returning from ForceMyActivity. With no menu entries, onPostExecute then finishes
	 * instead of opening that screen again, which avoids bouncing between the two.
	 */
	private boolean isBack;

	/**
	 * For messages with what 1, shows msg.obj's text, or a default success text when obj is null;
	 * other codes are ignored.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				if (msg.obj != null) {
					toastShort(msg.obj.toString());
					break;
				}
				toastShort("操作成功");
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.force_mylist_layout);
		page = 1;
		isLastPage = false;
		isloadMore = false;
		loadedMenu = false;
		isBack = false;
		userDO = UserDOHolder.getUser(this);
		// initView must run before setViewContent and addListener, which use force_list and the
		// inflater it sets. userDO must be loaded before its account goes into param.
		initView();
		initData();
		setViewContent();
		addListener();
		// The first request asks for page 1 of 10 items with no tid; its response also supplies
		// the menu entries.
		param.put("account", userDO.getAccount());
		param.put("count", 10);
		param.put("page", page);
		requestFirst(param);
	}

	private void initView() {
		largeFramelayout = (FrameLayout) this.findViewById(R.id.large_more_process_framelayout);
		navigation_scrollview = (HorizontalScrollView) findViewById(R.id.navigation_scrollview);
		layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		secondMenuGroup = (RelativeLayout) this.findViewById(R.id.part_second_menu);
		force_list = (UpRefreshListView) this.findViewById(R.id.item_list_view_force);
		// 由于在android 2.3中有个拉动过界的视觉效果 android:overScrollMode="never" 是去除过界效果
		if (Integer.parseInt(android.os.Build.VERSION.SDK) >= 9) {
			force_list.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}
		// The loading overlay stays up until onPostExecute hides it after any response.
		setViewVisible(largeFramelayout);
	}

	private void initData() {
		newsAdapter = new NewsAdapter();
		newsList = CollectionUtil.newArrayList();
	}

	private void setViewContent() {
		// The footer is added before setAdapter, because older ListView versions accept footers
		// only before an adapter is set.
		addFooter();
		force_list.setAdapter(newsAdapter);
		force_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				ListView listView = (ListView) parent;
				// getItemAtPosition goes through the list's wrapping adapter, so the footer row
				// yields null and the click is ignored.
				NewsDO newsDO = (NewsDO) listView.getItemAtPosition(position);
				if (newsDO != null) {
					Intent intent = new Intent(ForceMyListActivity.this, NewsDetailActivity.class);
					intent.putExtra("id", newsDO.getId());
					intent.putExtra("desc", newsDO.getDesc());
					startActivity(intent);
					// overridePendingTransition exists only from API 5, hence the version check.
					if (Integer.parseInt(android.os.Build.VERSION.SDK) >= 5) {
						overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					}
				}
			}
		});
	}

	private void addListener() {
		force_list.setOnScrollBottomListener(new UpRefreshListView.OnScrollBottomListener() {
			@Override
			public void onResult(boolean isBottom) {
				// isBottom is not checked here; request itself stops sending once isLastPage is
				// set.
				loadMore();
			}
		});
		force_list.setonRefreshListener(new UpRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refurbish();
			}
		});
	}

	private void addFooter() {
		View footer = layoutInflater.inflate(R.layout.list_footer_layout, null);
		foot_load_more = (TextView) footer.findViewById(R.id.toast_next_page);
		foot_no_more = (TextView) footer.findViewById(R.id.toast_no_more);
		force_list.addFooterView(footer);
	}

	// ////////////////////////////////////////事件处理handle///////////////////////////////////

	public void handleBack(View view) {
		finish();
		if (Integer.parseInt(android.os.Build.VERSION.SDK) >= 5) {
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 198 is the request code handleMyForce uses. On return, everything is reset and param is
		// rebuilt without tid, so the menu and the unfiltered list load again.
		if (requestCode == 198) {
			isBack = true;
			setViewVisible(largeFramelayout);
			page = 1;
			currentIndex = -1;
			isLastPage = false;
			isloadMore = false;
			loadedMenu = false;
			param.clear();
			param.put("account", userDO.getAccount());
			param.put("count", 10);
			param.put("page", page);
			request(param);
		}
	}

	public void handleMyForce(View view) {
		Intent intent = new Intent(this, ForceMyActivity.class);
		startActivityForResult(intent, 198);
		if (Integer.parseInt(android.os.Build.VERSION.SDK) >= 5) {
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
	}

	private void loadMore() {
		isloadMore = true;
		// Pre-increment sends the next page, e.g. after page 1 this asks for page 2.
		param.put("page", ++page);
		request(param);
	}

	private void refurbish() {
		isloadMore = false;
		isLastPage = false;
		// Refresh restarts at page 1 but keeps any tid in param, so it reloads the selected menu
		// entry.
		page = 1;
		param.put("page", page);
		request(param);
	}

	/**
	 * Same as request; used for the initial load from onCreate.
	 */
	private void requestFirst(HashMap<String, Object> map) {
		baiduListenerEvent();
		// Once a short or empty page has set isLastPage, no call is made and a toast is shown
		// instead.
		if (isLastPage) {
			toastShort("已经没有更多新闻");
		} else {
			RemoteManager remoteManager = RemoteManager.getFullFeatureRemoteManager();
			Request request = remoteManager.createQueryRequest(Config.getConfig().getProperty("linkshop.ulist.url"));
			if (map != null && map.size() > 0) {
				for (Map.Entry<String, Object> entry : map.entrySet()) {
					// Each map entry becomes a query parameter, e.g. account, count 10, page 2 and
					// tid.
					request.addParameter(entry.getKey(), entry.getValue());
				}
			}
			// This activity is passed along with the request, and its onPostExecute handles the
			// response.
			linkshopApplication.asyInvoke(new ThreadAid(this, request));
		}
	}

	private void request(HashMap<String, Object> map) {
		baiduListenerEvent();
		if (isLastPage) {
			toastShort("已经没有更多新闻");
		} else {
			RemoteManager remoteManager = RemoteManager.getFullFeatureRemoteManager();
			Request request = remoteManager.createQueryRequest(Config.getConfig().getProperty("linkshop.ulist.url"));
			if (map != null && map.size() > 0) {
				for (Map.Entry<String, Object> entry : map.entrySet()) {
					request.addParameter(entry.getKey(), entry.getValue());
				}
			}
			linkshopApplication.asyInvoke(new ThreadAid(this, request));
		}
	}

	@Override
	public void onPostExecute(Response response) {
		setViewGone(largeFramelayout);// 不需要再判断。只要请求完毕就隐藏
		if (response == null || !response.isSuccess()) {
			// A failed load-more page is asked for again by the next one.
			if (isloadMore) {
				// Example: loadMore raised page from 2 to 3; the failure puts it back to 2, so the
				// next scroll asks for 3 again.
				page--;
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					force_list.onRefreshComplete();
				}
			});
		}
		if (response != null) {
			if (response.isSuccess()) {
				JSONObject jsonObject = (JSONObject) response.getModel();
				if (!loadedMenu) {
					// 加载一级菜单
					List<KeyDO> yourKeys = JSONHelper.json2KeyListOther2(jsonObject);
					if (yourKeys != null && yourKeys.size() > 0) {
						// Cleared before refilling, so a reload after onActivityResult replaces
						// old entries instead of appending to them.
						navigationData.clear();
						for (KeyDO keyDO : yourKeys) {
							NavigationDO navi = new NavigationDO();
							navi.setId(keyDO.getId());
							navi.setTitle(keyDO.getTitle());
							navigationData.add(navi);
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								reFreshSecondMenu();
								navigation_scrollview.smoothScrollTo(0, 0);
							}
						});
					} else {
						// With no menu entries, this opens ForceMyActivity the first time, or
						// leaves if the user has already been there and still has none.
						if (!isBack) {
							handleMyForce(null);
						} else {
							handleBack(null);
						}
					}
					// Set even when no entries came, so later pages don't trigger this navigation
					// again.
					loadedMenu = true;
				}

				final List<NewsDO> yourNews = JSONHelper.json2NewsList(jsonObject);
				// A page with fewer than 10 items (the "count" sent) is the last one; an empty one
				// is the last as well.
				final int currentSize = yourNews.size();
				// Example with count 10: a page of 7 sets isLastPage and swaps the load-more
				// footer text for the no-more text. A full page of 10 swaps them back if the
				// no-more text is showing.
				if (currentSize == 0) {
					isLastPage = true;
					if (foot_load_more.getVisibility() == View.VISIBLE) {
						setViewGone(foot_load_more);
						setViewVisible(foot_no_more);
					}
				} else {
					if (currentSize < 10) {
						isLastPage = true;
						if (foot_load_more.getVisibility() == View.VISIBLE) {
							setViewGone(foot_load_more);
							setViewVisible(foot_no_more);
						}
					} else {
						if (foot_no_more.getVisibility() == View.VISIBLE) {
							setViewGone(foot_no_more);
							setViewVisible(foot_load_more);
						}
					}
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A new page, even an empty one, replaces the list unless it came from
						// loadMore, which appends.
						if (!isloadMore) {
							newsList.clear();
						}
						newsList.addAll(yourNews);
						newsAdapter.notifyDataSetChanged();
						// Page 1 comes from the first load, a refresh, a menu click or a return
						// from ForceMyActivity, so the list goes back to the top.
						if (page == 1) {
							System.out.println("00000000000000");
							force_list.smoothScrollToPosition(0);
						}
						force_list.onRefreshComplete();
					}
				});
			} else {
				// A response that is present but unsuccessful shows its message; a null response
				// only ends the refresh above.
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

	// 刷新二级菜单
	private void reFreshSecondMenu() {
		// 为第二个menu配置
		inHScrollView = (LinearLayout) this.findViewById(R.id.navi_layout);
		navigationBar = new GridView(this);

		// Each entry is 100dp wide, converted to pixels for the screen density.
		int itemWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				100, getResources().getDisplayMetrics());
		// 这里设置的宽应该是item的宽度
		navigationBar.setColumnWidth(itemWidth);
		navigationBar.setNumColumns(GridView.AUTO_FIT);
		navigationBar.setGravity(Gravity.CENTER_VERTICAL);
		navigationBar.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// The grid is made exactly entries × item width wide, so AUTO_FIT puts every entry in one
		// row that the horizontal scroll view pans. E.g. 5 entries at density 2.0 give 200px
		// columns in a 1000px grid.
		LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams
				(navigationData.size() * itemWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
		navigationBar.setLayoutParams(layoutparams);
		// Each call builds a new GridView, and removing old children first keeps a single menu
		// row.
		inHScrollView.removeAllViews();
		inHScrollView.addView(navigationBar);
		naviAdapter = new NavigationAdapter();
		navigationBar.setAdapter(naviAdapter);
		navigationBar.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Only the visible children are reset here; NavigationAdapter.getView clears
				// backgrounds when it binds.
				for (int i = 0; i < parent.getChildCount(); i++) {
					parent.getChildAt(i).setBackgroundDrawable(null);
					((TextView) (parent.getChildAt(i)))
							.setTextColor(getResources().getColor(R.color.navi_noraml));
				}
				view.setBackgroundDrawable(getResources().getDrawable(R.drawable.new_btn_select_bg));
				((TextView) view).setTextColor(Color.WHITE);

				System.out.println(Thread.currentThread().getName());
				setViewVisible(largeFramelayout);
				// Clicking an entry resets paging the same way a refresh does, then filters by
				// that entry.
				currentIndex = position;// 当前选中的一级菜单
				isloadMore = false;
				isLastPage = false;
				page = 1;
				param.put("page", page);
				// tid is the clicked entry's id; it stays in param for later refreshes and
				// load-mores.
				param.put("tid", navigationData.get(position).getId());
				request(param);
			}
		});

	}

	// 一级菜单的适配器
	class NavigationAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return navigationData.size();
		}

		@Override
		public Object getItem(int position) {
			return navigationData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses convertView, keeping its title TextView in the tag. The background is cleared
			// on every bind so a click highlight doesn't carry over to a reused view.
			TextView tv = null;
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.part_first_item, null);
				tv = (TextView) convertView.findViewById(R.id.navi_title);
				convertView.setTag(tv);
			} else {
				tv = (TextView) convertView.getTag();
			}
			tv.setText(navigationData.get(position).getTitle());
			tv.setBackgroundDrawable(null);// 要清除背景色
			return convertView;
		}
	}

	// ////////////////////////////////////////////列表//////////////////////////////////////////////////////////////
	private class NewsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return newsList.size();
		}

		@Override
		public Object getItem(int position) {
			// Positions at or past the end return null instead of throwing; getView logs that case
			// and leaves the row unfilled.
			return (position < newsList.size()) ? newsList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The row view is the ViewHolder itself, so a recycled convertView is cast back rather
			// than read from a tag.
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder(ForceMyListActivity.this);
			} else {
				viewHolder = (ViewHolder) convertView;
			}

			NewsDO news = (NewsDO) getItem(position);
			if (news == null) {
				logError("position= " + position + ", newsDO = null, newsList.size="
						+ newsList.size());
			} else {
				// 选中一级菜单时，标题中该菜单的关键词用颜色标出
				if (currentIndex == -1) {
					viewHolder.titleView.setText(news.getTitle());
				} else {
					viewHolder.titleView.setText(Html.fromHtml(StringUtil.addOneColor(
							news.getTitle(), "#366C59",
							navigationData.get(currentIndex).getTitle())));
				}

				viewHolder.noteView.setText(ToDBC(news.getDesc()));
				viewHolder.replynumView.setText(news.getCommentNum() + " 评论");

				if (news.isHasImg()) {
					viewHolder.imageView.setVisibility(View.VISIBLE);

					String fileName = getNameByUrl(news.getImgUrl());
					if (StringUtil.isNotEmpty(fileName)) {
						// 先从cache中加载
						Bitmap bitMap = ImageCache.getBitmap(fileName);
						if (bitMap != null) {
							viewHolder.imageView.setImageBitmap(bitMap);
						} else {
							// The placeholder covers the row until any async load finishes, and
							// replaces a bitmap left from a recycled row.
							viewHolder.imageView.setImageResource(R.drawable.default_img_140_140);
							// 如果当前的网络状态为显示图片或者可以2G/3G加载图片
							if (linkshopApplication.isLoadImg()
									|| linkshopApplication.getCurrentNet() != ConnectivityManager.TYPE_MOBILE) {
								asyLoadImages(viewHolder.imageView, fileName, news.getImgUrl());
							}
						}
					}
				} else {
					// Rows without an image hide the ImageView, so a recycled row doesn't keep an
					// earlier image.
					viewHolder.imageView.setVisibility(View.GONE);
				}

			}

			return viewHolder;
		}
	}

	/**
	 * Row view that inflates news_news into itself and keeps references to its child views for
	 * NewsAdapter to fill.
	 */
	private class ViewHolder extends LinearLayout {

		public TextView titleView;
		public TextView noteView;
		public ImageView imageView;
		public TextView replynumView;

		public ViewHolder(Context context) {
			super(context);

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// With this as root, inflate attaches the layout to this LinearLayout and returns it,
			// so the lookups below search this row.
			LinearLayout itemWrap = (LinearLayout) inflater.inflate(R.layout.news_news, this);

			titleView = (TextView) itemWrap.findViewById(R.id.news_list_news_title);
			noteView = (TextView) itemWrap.findViewById(R.id.news_list_news_desc);
			imageView = (ImageView) itemWrap.findViewById(R.id.news_news_iimg);
			replynumView = (TextView) itemWrap.findViewById(R.id.news_list_news_replynum);
		}

	}

}
