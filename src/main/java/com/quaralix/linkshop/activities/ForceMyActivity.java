/*
 * Shows two grids of keywords for the signed-in user, the ones already followed and suggested
 * ones, and lets a tap follow or unfollow a keyword. On creation it builds a parameter map from
 * the user's account and recent news detail ids and passes it to request, whose reply arrives in
 * onPostExecute and refills forced_keys and guess_keys before their adapters are notified. A tap
 * posts a follow toggle through forceKeyWordToServer; LookThreadListener then signals handler,
 * which flips the tapped key's look flag and restyles the tapped button. Returning from
 * ForceAllActivity reloads both lists with the same map.
 */
package com.quaralix.linkshop.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.quaralix.linkshop.R;
import com.quaralix.linkshop.activities.common.BaseActivity;
import com.quaralix.linkshop.activities.common.MyScrollView;
import com.quaralix.linkshop.activities.common.NotMoveGridView;
import com.quaralix.linkshop.activities.common.ThreadAid;
import com.quaralix.linkshop.activities.common.ThreadListener;
import com.quaralix.linkshop.biz.JSONHelper;
import com.quaralix.linkshop.biz.KeyDO;
import com.quaralix.linkshop.biz.UserDO;
import com.quaralix.linkshop.common.UserDOHolder;
import com.quaralix.linkshop.config.Config;
import com.quaralix.linkshop.db.dao.DAOFactory;
import com.quaralix.linkshop.db.dao.DaoNames;
import com.quaralix.linkshop.db.dao.NewsDetailDAO;
import com.quaralix.linkshop.remote.RemoteManager;
import com.quaralix.linkshop.remote.Request;
import com.quaralix.linkshop.remote.Response;
import com.quaralix.linkshop.util.CollectionUtil;
import com.quaralix.linkshop.util.MD5;
import com.quaralix.linkshop.util.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ForceMyActivity extends BaseActivity implements ThreadListener {

	private MyScrollView myScrollView;
	private FrameLayout largeFramelayout;
	private NotMoveGridView forced_gridview;
	private NotMoveGridView guess_gridview;
	
	private Button clickBtn;
	/**
	 * Key and button of the last tapped cell; handler reads both when a toggle succeeds, so a tap
	 * must come before any message 1 is handled.
	 */
	private KeyDO clickKey;
	
	private List<KeyDO> forced_keys;
	private List<KeyDO> guess_keys;
	
	private KeyAdapter keyAdapter;
	private GuessKeyAdapter keyAdapter_guess;
	
	private LayoutInflater layoutInflater;
	
	private UserDO userDO;
	
	/**
	 * Query parameters built once in onCreate and reused unchanged by every later reload in
	 * onActivityResult.
	 */
	private HashMap<String, Object> param = new HashMap<String, Object>();
	
	private NewsDetailDAO detailDAO;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.force_my_layout);

		userDO = UserDOHolder.getUser(this);
		
		initView();
		// initData must run before setViewContent, since the adapters it creates are attached
		// there, and before the id lookup below, which needs detailDAO.
		initData();
		setViewContent();
		addListener();
		
		param.put("account", userDO.getAccount());
		param.put("type", 0);
		param.put("count", 9);
		// Turns the recent ids into a comma list for the keyword parameter, skipping zeros; for
		// ids 12, 0, 7 the buffer becomes "12,7," and the trailing comma is cut to give "12,7". If
		// every id is zero nothing is appended and no keyword parameter is sent.
		int[] ids = detailDAO.selectLastIds();
		if(ids != null && ids.length > 0){
			StringBuffer sb = new StringBuffer();
			for (int id : ids) {
				if(id != 0){
					sb.append(id).append(",");
				}
			}
			if(StringUtil.isNotBlank(sb.toString())){
				sb.deleteCharAt(sb.length() - 1);
				param.put("keyword", sb.toString());
			}
		}
		
		request(param);
	}

	private void initView() {
		myScrollView = (MyScrollView) findViewById(R.id.myscrollview);
		largeFramelayout = (FrameLayout) findViewById(R.id.large_more_process_framelayout);
		forced_gridview = (NotMoveGridView) findViewById(R.id.forced_gridview);
		guess_gridview = (NotMoveGridView) findViewById(R.id.guess_force_gridview);
		layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The SDK string is parsed to an int, so over-scroll is turned off only from API level 9
		// on.
		if(Integer.parseInt(Build.VERSION.SDK) >= 9){
			myScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}
		// The loading overlay stays visible until onPostExecute hides it.
		setViewVisible(largeFramelayout);
	}

	private void initData() {
		
		keyAdapter = new KeyAdapter();
		keyAdapter_guess = new GuessKeyAdapter();
		
		forced_keys = CollectionUtil.newArrayList();
		guess_keys = CollectionUtil.newArrayList();
		
		// The factory is called with this context before the DAO is fetched from it.
		DAOFactory.getFactory(this);
		detailDAO = (NewsDetailDAO) DAOFactory.getDAO(DaoNames.NEWSDETAIL_DAO);
	}

	private void setViewContent() {
		forced_gridview.setAdapter(keyAdapter);
		forced_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The toggle request is dispatched before clickBtn and clickKey are set; handler
				// later reads these fields, not the arguments of this call.
				forceKeyWordToServer(forced_keys.get(position));
			
				clickBtn = (Button) view.findViewById(R.id.head_btn);
				clickKey = forced_keys.get(position);
			}
		});
		
		guess_gridview.setAdapter(keyAdapter_guess);
		guess_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				forceKeyWordToServer(guess_keys.get(position));
			
				clickBtn = (Button) view.findViewById(R.id.head_btn);
				clickKey = guess_keys.get(position);
			}
		});
	}
	
	private void addListener() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 199 matches the request code handleAll uses, so only a return from ForceAllActivity
		// shows the overlay again and reloads the lists.
		if(requestCode == 199) {
			setViewVisible(largeFramelayout);
			request(param);
		}
	}
	
	/**
	 * 处理全部关键词
	 * @param v
	 */
	public void handleAll(View v){
		Intent intent = new Intent(this, ForceAllActivity.class);
		startActivityForResult(intent, 199);
		if(Integer.parseInt(Build.VERSION.SDK) >= 5){
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
	}
	
	public void handleBack(View v){
		finish();
		if(Integer.parseInt(Build.VERSION.SDK) >= 5){
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		}
	}
	
	/**
	 * Adapter for the followed grid; every cell is styled white on the followed background and
	 * tagged 1, the tag handler uses to choose the next style.
	 */
	private class KeyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return forced_keys.size();
		}

		@Override
		public Object getItem(int position) {
			// Positions past the end give null, and getView then returns the cell without setting
			// its text or style.
			return position < forced_keys.size() ? forced_keys.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder(ForceMyActivity.this);
			} else {
				// The cast holds because getView always returns a ViewHolder, so any recycled view
				// is one.
				holder = (ViewHolder) convertView;
			}
			KeyDO model = (KeyDO) getItem(position);
			if (model != null) {
				String text = model.getTitle();
				holder.head_btn.setText(text);
				holder.head_btn.setTextColor(getResources().getColor(R.color.white));
				holder.head_btn.setBackgroundResource(R.drawable.key_forced_list_corner_round);
				holder.head_btn.setTag(1);
			}
			return holder;
		}
	}
	
	/**
	 * Same as KeyAdapter but for suggested keys: cells are black on the plain background and
	 * tagged 0.
	 */
	private class GuessKeyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return guess_keys.size();
		}

		@Override
		public Object getItem(int position) {
			return position < guess_keys.size() ? guess_keys.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder(ForceMyActivity.this);
			} else {
				holder = (ViewHolder) convertView;
			}
			KeyDO model = (KeyDO) getItem(position);
			if (model != null) {
				String text = model.getTitle();
				holder.head_btn.setText(text);
				holder.head_btn.setTextColor(getResources().getColor(R.color.black));
				holder.head_btn.setBackgroundResource(R.drawable.key_list_corner_round);
				holder.head_btn.setTag(0);
			}
			return holder;
		}
	}

	/**
	 * The cell layout is inflated into this RelativeLayout itself, so the row view and its holder
	 * are one object.
	 */
	private class ViewHolder extends RelativeLayout{
		public Button head_btn;

		public ViewHolder(Context context) {
			super(context);
			View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.force_my_item, this);
			head_btn = (Button) view.findViewById(R.id.head_btn);
		}
	}
	
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// Flips the key's look flag so the next tap on it sends the opposite look value;
				// the button tag, not the flag, picks the new style: tag 0 becomes followed style
				// with tag 1, any other tag becomes plain style with tag 0.
				clickKey.setLook(!clickKey.isLook());
				if(0 == ((Integer)clickBtn.getTag())){
					toastShort("已关注");
					clickBtn.setTextColor(getResources().getColor(R.color.white));
					clickBtn.setBackgroundResource(R.drawable.key_forced_list_corner_round);
					clickBtn.setTag(1);
				}else{
					toastShort("取消关注");
					clickBtn.setTextColor(getResources().getColor(R.color.black));
					clickBtn.setBackgroundResource(R.drawable.key_list_corner_round);
					clickBtn.setTag(0);
				}
				
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * 提交关键词
	 * @param keyDO 关键词
	 */
	private void forceKeyWordToServer(KeyDO keyDO){
		baiduListenerEvent();
		
		RemoteManager manager = RemoteManager.getPostOnceRemoteManager();
		String url = Config.getConfig().getProperty("linkshop.tlook.url");
		Request request = manager.createPostRequest(url);
		// look is the inverse of the key's current state: a followed key sends 0, an unfollowed
		// one sends 1.
		request.addParameter("id", keyDO.getId());

		if(keyDO.isLook()){
			request.addParameter("look", 0);
		}else{
			request.addParameter("look", 1);
		}
		request.addParameter("account", userDO.getAccount());
		// The password is sent as the MD5 of its default-charset bytes rather than as plain text.
		request.addParameter("password", MD5.getMD5(userDO.getPassword().getBytes()));
		
		linkshopApplication.asyInvoke(new ThreadAid(new LookThreadListener(), request));
	}
	
	private class LookThreadListener implements ThreadListener{
		@Override
		public void onPostExecute(Response response) {
			// A null response is ignored, so no toggle happens and nothing is shown.
			if (response == null) {
				
			} else {
				if (response.isSuccess()) {
					
					JSONObject json = (JSONObject) response.getModel();
					// Message 1 is sent in finally, so the toggle in handler runs even when the
					// JSON has no msg field.
					Message msg = Message.obtain(handler);
					msg.what = 1;
					try {
						String text = json.getString("msg");
						msg.obj = text;
					} catch (JSONException e) {
						e.printStackTrace();
					} finally{
						msg.sendToTarget();
					}
				} else {
					// On failure only the server message is shown; the key and button keep their
					// state.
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
	
	/**
	 * 请求关键词列表
	 * @param param
	 */
	private void request(HashMap<String, Object> param){
		RemoteManager manager = RemoteManager.getFullFeatureRemoteManager();
		String url = Config.getConfig().getProperty("linkshop.tlist.url");
		Request request = manager.createQueryRequest(url);
		// Each map entry becomes one request parameter; a null or empty map sends the query
		// without parameters.
		if(param != null && param.size() > 0){
			for (Map.Entry<String, Object> e : param.entrySet()) {
				request.addParameter(e.getKey(), e.getValue());
			}
		}
		
		// This activity is its own listener, so the reply lands in onPostExecute below.
		linkshopApplication.asyInvoke(new ThreadAid(this, request));
	}
	
	@Override
	public void onPostExecute(Response response) {
		// The overlay is hidden for every outcome, including a null response.
		setViewGone(largeFramelayout);
		if (response == null) {
			
		} else {
			if (response.isSuccess()) {
				
				JSONObject json = (JSONObject) response.getModel();
				// Suggested keys replace the old list only when the new one is non-empty; an empty
				// list hides the grid, and a null list leaves both grid and data untouched.
				List<KeyDO> list_guess = JSONHelper.json2KeyListOther(json);
				if(list_guess != null && list_guess.size() > 0){
					guess_keys.clear();
					guess_keys.addAll(list_guess);
					runOnUiThread(new Runnable() {
						public void run() {
							keyAdapter_guess.notifyDataSetChanged();
							setViewVisible(guess_gridview);
						};
					});
				}else if(list_guess != null && list_guess.size() == 0){
					runOnUiThread(new Runnable() {
						public void run() {
							setViewGone(guess_gridview);
						};
					});
				}
				
				
				List<KeyDO> list = JSONHelper.json2KeyList(json);
				if(list != null && list.size() > 0){
					for (KeyDO keyDO : list) {
						// Keys from the followed list are all marked looked, so a first tap on any
						// of them sends look 0.
						keyDO.setLook(true);
					}
					forced_keys.clear();
					forced_keys.addAll(list);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							keyAdapter.notifyDataSetChanged();
							setViewVisible(forced_gridview);
						}
					});
				}else if(list != null && list.size() == 0){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setViewGone(forced_gridview);
						}
					});
				}
				
				// After every successful load the scroll view is moved back to the top.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						myScrollView.smoothScrollTo(0, 0);
					};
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

}
