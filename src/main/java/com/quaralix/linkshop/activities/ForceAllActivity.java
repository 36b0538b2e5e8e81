/*
 * Shows a grid of keywords that the user can follow or unfollow, filtered by a main radio menu and
 * an optional second-level category bar. Every list query goes to the linkshop.tlist.url endpoint
 * with the shared param map, which always holds "account" and "type" and sometimes "cat".
 * onPostExecute handles each reply: it refills keys, refills navigationData and rebuilds or hides
 * the second-level bar. Tapping a keyword sends a toggle to linkshop.tlook.url. LookThreadListener
 * receives that reply and hands it to the handler, which restyles the button recorded in clickBtn
 * and clickKey.
 */
package com.quaralix.linkshop.activities;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaralix.linkshop.R;
import com.quaralix.linkshop.activities.common.BaseActivity;
import com.quaralix.linkshop.activities.common.ThreadAid;
import com.quaralix.linkshop.activities.common.ThreadListener;
import com.quaralix.linkshop.biz.JSONHelper;
import com.quaralix.linkshop.biz.KeyDO;
import com.quaralix.linkshop.biz.NavigationDO;
import com.quaralix.linkshop.biz.UserDO;
import com.quaralix.linkshop.common.UserDOHolder;
import com.quaralix.linkshop.config.Config;
import com.quaralix.linkshop.remote.RemoteManager;
import com.quaralix.linkshop.remote.Request;
import com.quaralix.linkshop.remote.Response;
import com.quaralix.linkshop.util.CollectionUtil;
import com.quaralix.linkshop.util.MD5;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ForceAllActivity extends BaseActivity implements ThreadListener {
	/**
	 * Backs NavigationAdapter. It is replaced only when a reply carries a non-empty navigation
	 * list, so an empty reply leaves the old entries in place.
	 */
	private List<NavigationDO> navigationData = new ArrayList<NavigationDO>();
	private RadioGroup mainMenu;
	private FrameLayout largeFramelayout;
	private HorizontalScrollView navigation_scrollview;
	private GridView force_gridview;
	private KeyAdapter keyAdapter;
	private LayoutInflater layoutInflater;
	private RelativeLayout secondMenuGroup;
	private LinearLayout inHScrollView;
	private GridView navigationBar;
	private NavigationAdapter naviAdapter;
	private List<KeyDO> keys;
	/**
	 * Sent whole with every list request, so a later query keeps any key still in the map. "cat"
	 * is added by a second-level tap and removed on every main-menu change.
	 */
	private HashMap<String, Object> param = new HashMap<String, Object>();
	/**
	 * Set from the latest reply to decide whether the second-level bar is rebuilt and shown or
	 * hidden.
	 */
	private boolean isShowSecondMenu = false;
	/**
	 * Raised by a second-level tap so the reply to that tap refreshes only the grid and leaves the
	 * current bar and its highlight alone.
	 */
	private boolean secondClick = false;
	/**
	 * Records the tapped row's button and keyword, so the handler knows what to restyle when the
	 * follow reply arrives.
	 */
	private Button clickBtn;
	private KeyDO clickKey;
	private ImageView ivs;
	private UserDO userDO;
	/**
	 * Message 1 comes from LookThreadListener after a successful toggle. It flips clickKey's look
	 * flag and restyles clickBtn according to its tag. Tag 1 means followed, so it becomes black
	 * on the plain background with tag 0. Tag 0 becomes white on the followed background with tag
	 * 1.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				clickKey.setLook(!clickKey.isLook());
				if ((Integer) clickBtn.getTag() == 1) {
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
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.force_all_layout);
		// The account from this user goes into every request, and the password goes into every
		// follow request.
		userDO =  UserDOHolder.getUser(this);
		initView();
		initData();
		setViewContent();
		addListener();
		// 默认请求类型为1的数据
		param.put("account", userDO.getAccount());
		param.put("type", 1);
		requestFirst(param);
	}

	/**
	 * 初始化View
	 */
	private void initView() {
		mainMenu = (RadioGroup) findViewById(R.id.force_selecter);
		largeFramelayout = (FrameLayout) findViewById(R.id.large_more_process_framelayout);
		navigation_scrollview = (HorizontalScrollView) findViewById(R.id.navigation_scrollview);
		force_gridview = (GridView) findViewById(R.id.force_gridview);
		layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		secondMenuGroup = (RelativeLayout) findViewById(R.id.part_second_menu);
		// Stays visible until onPostExecute hides it, on any reply.
		setViewVisible(largeFramelayout);
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		keyAdapter = new KeyAdapter();
		keys = CollectionUtil.newArrayList();
	}

	/**
	 * 给控件设置内容
	 */
	private void setViewContent() {
		force_gridview.setAdapter(keyAdapter);
		force_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				System.out.println(position);
				// Sends the toggle for the tapped keyword. Its current look flag decides which
				// direction is requested.
				forceKeyWordToServer(keys.get(position));
				clickBtn = (Button) view.findViewById(R.id.head_btn);
				clickKey = keys.get(position);

			}

		});
	}

	/**
	 * 给控件增加一些监听
	 */
	private void addListener() {
		mainMenu.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Switching the main category drops the old second-level filter, because a "cat"
				// from the previous type would not apply.
				param.remove("cat");
				switch (checkedId) {
				case R.id.force_hot:
					param.put("type", 1);
					break;
				case R.id.force_yetai:
					param.put("type", 2);
					break;
				// The type codes do not follow the menu order: brand sends 4 and area sends 3. An
				// unmatched id leaves the previous type in param.
				case R.id.force_brand:
					param.put("type", 4);
					break;
				case R.id.force_area:
					param.put("type", 3);
					break;
				case R.id.force_apartment:
					param.put("type", 5);
					break;
				default:
					break;
				}
				setViewVisible(largeFramelayout);
				request(param);
			}
		});
	}

	public void handleBack(View v) {
		finish();
		// Plays the reverse of the slide used when screens open.
		if (Integer.parseInt(Build.VERSION.SDK) >= 5) {
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		}
	}

	/**
	 * 关键词列表的适配器
	 */
	private class KeyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return keys.size();
		}

		@Override
		public Object getItem(int position) {
			// Out-of-range positions give null, and getView then returns the row without binding
			// any data.
			return position < keys.size() ? keys.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// The row view is the ViewHolder itself, so a recycled convertView can be cast
			// straight back.
			if (convertView == null) {
				holder = new ViewHolder(ForceAllActivity.this);
				convertView = holder;
			} else {
				holder = (ViewHolder) convertView;
			}
			KeyDO kdo = (KeyDO) getItem(position);
			if (null != kdo) {
				String title = kdo.getTitle();
				holder.head_btn.setText(title);
				// The tag mirrors isLook, 1 or 0, and the handler reads it later to choose the
				// opposite style.
				if (kdo.isLook()) {
					holder.head_btn.setTextColor(getResources().getColor(R.color.white));
					holder.head_btn.setBackgroundResource(R.drawable.key_forced_list_corner_round);
					holder.head_btn.setTag(1);
				} else {
					holder.head_btn.setTextColor(getResources().getColor(R.color.black));
					holder.head_btn.setBackgroundResource(R.drawable.key_list_corner_round);
					holder.head_btn.setTag(0);
				}
			}
			return convertView;
		}
	}

	private void forceKeyWordToServer(KeyDO keyDO) {
		baiduListenerEvent();

		RemoteManager remoteManager = RemoteManager.getPostOnceRemoteManager();
		String forceUrl = Config.getConfig().getProperty("linkshop.tlook.url");
		Request request = remoteManager.createPostRequest(forceUrl);
		request.addParameter("id", keyDO.getId());
		// Requests the opposite of the current state. A followed keyword sends look 0 and an
		// unfollowed one sends look 1.
		if (keyDO.isLook()) {
			request.addParameter("look", 0);
		} else {
			request.addParameter("look", 1);
		}

		request.addParameter("account", userDO.getAccount());
		// The password is sent as the MD5 of its bytes in the platform default charset, not as
		// plain text.
		request.addParameter("password", MD5.getMD5(userDO.getPassword().getBytes()));
		// The reply goes to LookThreadListener rather than to this activity, so a toggle never
		// reloads the keyword list.
		linkshopApplication.asyInvoke(new ThreadAid(new LookThreadListener(), request));
	}

	/**
	 * Builds the same query as request(), but skips baiduListenerEvent. Within this class it is
	 * called only from onCreate for the first load.
	 */
	private void requestFirst(HashMap<String, Object> map) {
		RemoteManager remoteManager = RemoteManager.getFullFeatureRemoteManager();
		Request request = remoteManager.createQueryRequest(Config.getConfig().getProperty("linkshop.tlist.url"));
		// A null or empty map sends the query with no parameters.
		if (map != null && map.size() > 0) {
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				request.addParameter(entry.getKey(), entry.getValue());
			}
		}
		linkshopApplication.asyInvoke(new ThreadAid(this, request));
	}

	private void request(HashMap<String, Object> map) {
		baiduListenerEvent();

		RemoteManager remoteManager = RemoteManager.getFullFeatureRemoteManager();
		Request request = remoteManager.createQueryRequest(Config.getConfig().getProperty("linkshop.tlist.url"));
		if (map != null && map.size() > 0) {
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				request.addParameter(entry.getKey(), entry.getValue());
			}
		}
		linkshopApplication.asyInvoke(new ThreadAid(this, request));
	}

	@Override
	public void onPostExecute(Response response) {
		// Hides the loading overlay on every reply, including null and failed ones.
		setViewGone(largeFramelayout);
		if (null != response) {
			if (response.isSuccess()) {
				JSONObject json = (JSONObject) response.getModel();
				List<NavigationDO> navis = JSONHelper.json2NaviListOther(json);
				if (null != navis && navis.size() > 0) {
					isShowSecondMenu = true;
					navigationData.clear();
					navigationData.addAll(navis);
				} else {
					isShowSecondMenu = false;
				}
				List<KeyDO> currentKeys = JSONHelper.json2KeyListOther(json);
				// A null key list leaves the grid as it was. An empty list clears it.
				if (null != currentKeys) {
					keys.clear();
					keys.addAll(currentKeys);
					// The adapter refresh is posted with runOnUiThread, because
					// notifyDataSetChanged must run on the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							keyAdapter.notifyDataSetChanged();
						}
					});
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A reply to a second-level tap only resets the flag. Otherwise the bar is
						// rebuilt and scrolled back to its start, or hidden when the reply had no
						// navigation entries.
						if (secondClick) {
							secondClick = false;
						} else {
							if (isShowSecondMenu) {
								reFreshSecondMenu();
								navigation_scrollview.smoothScrollTo(0, 0);
								setViewVisible(secondMenuGroup);
							} else {
								setViewGone(secondMenuGroup);
							}
						}
					}
				});
			} else {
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
	 * 刷新二级菜单
	 */
	private void reFreshSecondMenu() {
		inHScrollView = (LinearLayout) findViewById(R.id.navi_layout);
		navigationBar = new GridView(this);
		// A 100dp column is converted to pixels. The grid width is that column width times the
		// entry count, so AUTO_FIT lays all entries out in one row inside the horizontal scroll
		// view. For example, 5 entries at density 2.0 gives 200px columns and a 1000px-wide grid.
		int gridWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources()
				.getDisplayMetrics());
		navigationBar.setColumnWidth(gridWidth);
		navigationBar.setNumColumns(GridView.AUTO_FIT);
		navigationBar.setGravity(Gravity.CENTER_VERTICAL);
		navigationBar.setSelector(new ColorDrawable(Color.TRANSPARENT));
		LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(navigationData.size()
				* gridWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
		navigationBar.setLayoutParams(linearParams);
		// Clears the previous grid first, so each refresh leaves exactly one grid in the bar.
		inHScrollView.removeAllViews();
		inHScrollView.addView(navigationBar);
		naviAdapter = new NavigationAdapter();
		navigationBar.setAdapter(naviAdapter);
		navigationBar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Resets every visible item to the normal text colour with no background, then
				// highlights only the tapped item.
				for (int i = 0; i < parent.getChildCount(); i++) {
					parent.getChildAt(i).setBackgroundDrawable(null);
					((TextView) parent.getChildAt(i)).setTextColor(getResources().getColor(R.color.navi_noraml));
				}
				view.setBackgroundDrawable(getResources().getDrawable(R.drawable.new_btn_select_bg));
				((TextView) view).setTextColor(Color.WHITE);
				setViewVisible(largeFramelayout);
				// Adds the category while keeping the current type, so the query filters by both.
				param.put("cat", navigationData.get(position).getAttcategory());
				request(param);
				secondClick = true;
			}
		});
	}

	// 底下的NavigationAdapter类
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
			TextView textView;
			if (null == convertView) {
				convertView = layoutInflater.inflate(R.layout.part_second_item, null);
				textView = (TextView) convertView.findViewById(R.id.navi_title);
				convertView.setTag(textView);
			} else {
				textView = (TextView) convertView.getTag();
			}
			textView.setText(navigationData.get(position).getTitle());
			// Clears any highlight that a recycled view kept from an earlier tap.
			textView.setBackgroundDrawable(null);
			return convertView;
		}
	}

	/**
	 * 里面的处理点击Item事件的Button
	 */
	private class ViewHolder extends RelativeLayout {
		public Button head_btn;

		public ViewHolder(Context context) {
			super(context);
			// Inflating with this as the root makes the layout's children the children of this
			// view, so head_btn is found inside it.
			RelativeLayout v = (RelativeLayout) ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.force_my_item, this);
			head_btn = (Button) v.findViewById(R.id.head_btn);
		}
	}

	/**
	 * Handles only the follow-toggle reply. A null response is ignored, which leaves the button
	 * unchanged.
	 */
	private class LookThreadListener implements ThreadListener {
		@Override
		public void onPostExecute(Response response) {
			if (null != response) {
				if (response.isSuccess()) {
					JSONObject json = (JSONObject) response.getModel();
					Message message = Message.obtain(handler);
					message.what = 1;
					// The finally block sends message 1 even when the reply has no "msg" field.
					// The restyle then happens either way, and obj stays null in that case.
					try {
						String resultMsg = json.getString("msg");
						message.obj = resultMsg;
					} catch (JSONException e) {
						e.printStackTrace();
					} finally {
						message.sendToTarget();
					}

				} else {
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
	}
}
