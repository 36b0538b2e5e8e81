/*
 * Shows the signed-in user's own mixed list of forum threads and short posts, loaded page by page
 * from the remote "linkshop.mylist.url" endpoint, or a login and register form when no user is
 * stored. Login runs as an async call whose Future is read in onDismiss once its progress dialog
 * closes. List pages run through ThreadAid, which hands each Response to onPostExecute, where
 * items are appended to mixDOList and page and isLastPage are adjusted. Results of login,
 * register, publish, detail and image pick or crop screens come back through onActivityResult, and
 * most of them end in handleReflush, which resets paging and loads page one again.
 */
package com.quaralix.linkshop.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaralix.linkshop.R;
import com.quaralix.linkshop.activities.common.ActivityRequestCodes;
import com.quaralix.linkshop.activities.common.BaseActivity;
import com.quaralix.linkshop.activities.common.Face;
import com.quaralix.linkshop.activities.common.FaceAdapter;
import com.quaralix.linkshop.activities.common.ThreadAid;
import com.quaralix.linkshop.activities.common.ThreadHelper;
import com.quaralix.linkshop.activities.common.ThreadListener;
import com.quaralix.linkshop.biz.JSONHelper;
import com.quaralix.linkshop.biz.LoadImgDO;
import com.quaralix.linkshop.biz.MixDO;
import com.quaralix.linkshop.biz.UserDO;
import com.quaralix.linkshop.biz.enums.CommentTypeEnum;
import com.quaralix.linkshop.common.GlobalUtil;
import com.quaralix.linkshop.common.ImageUtil;
import com.quaralix.linkshop.common.MobileUseInfo;
import com.quaralix.linkshop.common.ProgressCallback;
import com.quaralix.linkshop.common.Tuple;
import com.quaralix.linkshop.common.UserDOHolder;
import com.quaralix.linkshop.config.Config;
import com.quaralix.linkshop.localcache.ImageCache;
import com.quaralix.linkshop.remote.RemoteManager;
import com.quaralix.linkshop.remote.Request;
import com.quaralix.linkshop.remote.Response;
import com.quaralix.linkshop.util.CollectionUtil;
import com.quaralix.linkshop.util.DateUtil;
import com.quaralix.linkshop.util.MD5;
import com.quaralix.linkshop.util.StringUtil;
import com.quaralix.linkshop.util.TextUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCenterActivity extends BaseActivity implements DialogInterface.OnDismissListener, ThreadListener {
	private Button reflushHeaderBtn;
	private ProgressBar reflushHeaderProgressBar;
	private LinearLayout contentLayout;
	private EditText accountEdit;
	private EditText pswEdit;
	private Button loginoutBtn;
	private LinearLayout notLoginLayout;
	private Button registerHeaderBtn;

	private FrameLayout largeFramelayout;

	private UserDO userDO;
	private ListView userCenterListView;
	private TextView noItemsTv;

	private RelativeLayout footer;
	private View toast_no_more;
	private View toast_next_page;
	private ProgressBar footLoadMoreProgressBar;
	private Button footLoadMoreBtn;
	private LayoutInflater layoutInflater;

	/**
	 * One-based page number; callers raise it before a load, and onPostExecute lowers it again
	 * when a page above one fails, so the next load asks for the same page.
	 */
	private int page;
	/**
	 * Set once a response brings fewer than 10 items; from then on request only shows a toast
	 * instead of calling the server.
	 */
	private boolean isLastPage;
	/**
	 * Items gathered across all loaded pages; MixAdapter reads this list directly, so it must only
	 * change together with notifyDataSetChanged.
	 */
	private List<MixDO> mixDOList;
	private MixAdapter mixAdapter;
	/**
	 * Future of the login call; onDismiss blocks on it to get the Response.
	 */
	private Future<Response> responseFuture;

	private LinearLayout publishLayout;
	private EditText publish_comment_et;
	private LinearLayout scrollView;
	private LinearLayout pinlunLayout;

	private EditText edit;
	private ImageView contentPic;
	private ImageButton pic;
	private ImageButton face;
	private ImageButton keyboard;
	private GridView faceGrid;

	/**
	 * Routes clicks from the comment editor widgets: text field, picture button, keyboard button
	 * and face button.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.weiboUpdater_edit:
				focusEdit();
				break;
			case R.id.weiboUpdater_bottom_pic:
				pickPicture();
				break;
			case R.id.weiboUpdater_bottom_keyboard:
				hiddenFace();
				break;
			case R.id.weiboUpdater_bottom_face:
				showFace();
				break;
			}
		}
		// Tapping the text field while the face grid is open closes the grid and swaps the
		// keyboard button back to the face button.
		private void focusEdit(){
			if(faceGrid.getVisibility() == View.VISIBLE){
				faceGrid.setVisibility(View.GONE);
				face.setVisibility(View.VISIBLE);
				keyboard.setVisibility(View.GONE);				
			}
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			switch (parent.getId()) {
			case R.id.updater_faceGrid:
				// Guards against grid positions outside Face.faceNames, which would otherwise
				// throw an index error.
				if (position < Face.faceNames.length )
					edit.append(TextUtil.formatImage(Face.faceNames[position], UserCenterActivity.this));
				break;
			}
		}
	};
	/**
	 * One fixed temp file in the image cache serves as both camera output and crop output, so
	 * every new capture or crop overwrites the previous one.
	 */
	private File file;
	private Uri uri;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_center);
		initView();
		// The stored user decides the layout; list state is only set up and page one only
		// requested when a user exists, because request reads the account and password from it.
		userDO = UserDOHolder.getUser(this);
		setViewContent(userDO != null);
		if (userDO != null) {
			initData();
			setListViewContent();
			requestFirst();
		}
	}

	private void initView() {
		loginoutBtn = (Button) findViewById(R.id.user_center_loginout_btn);
		notLoginLayout = (LinearLayout) findViewById(R.id.user_center_not_login_layout);
		contentLayout = (LinearLayout) findViewById(R.id.user_center_content_linear_layout);
		accountEdit = (EditText) findViewById(R.id.account_edit);
		pswEdit = (EditText) findViewById(R.id.psw_edit);
		registerHeaderBtn = (Button) findViewById(R.id.user_center_register_header);
		reflushHeaderProgressBar = (ProgressBar) findViewById(R.id.user_center_reflush_progress_bar);
		userCenterListView = (ListView) findViewById(R.id.user_center_list);
		noItemsTv = (TextView) findViewById(R.id.user_center_no_comments);
		largeFramelayout = (FrameLayout) findViewById(R.id.large_more_process_framelayout);
		layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The footer is inflated without a parent and added before any adapter is set, which older
		// Android versions require for addFooterView.
		footer = (RelativeLayout) layoutInflater.inflate(R.layout.list_footer_layout, null);
		toast_no_more = footer.findViewById(R.id.toast_no_more);
		toast_next_page = footer.findViewById(R.id.toast_next_page);
		userCenterListView.addFooterView(footer);
		footLoadMoreBtn = (Button) findViewById(R.id.load_more_btn);
		footLoadMoreProgressBar = (ProgressBar) findViewById(R.id.load_more_progress_bar);

		publishLayout = (LinearLayout) findViewById(R.id.publish_linear);
		publish_comment_et = (EditText) findViewById(R.id.publish_comment_et);
		scrollView = (LinearLayout) findViewById(R.id.news_detial_content_linerLayout1);
		pinlunLayout = (LinearLayout) findViewById(R.id.news_detial_content_linerLayout2);
		
		// Resolved once here so takePicture, startPhotoZoom and cutReturn all use the same path.
		file = ImageCache.getLocalCacheManager().getTargetFile("quaralix_take_pic_temp.jpg");
		uri = Uri.fromFile(file);

		// fix over scroll issue.
		if (Integer.parseInt(Build.VERSION.SDK) >= 9)
			userCenterListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
	}

	/**
	 * Resets paging to page one and an empty list with a fresh adapter; the old adapter stays on
	 * the ListView until setListViewContent is called, as handleReflush does.
	 */
	private void initData() {
		mixAdapter = new MixAdapter();
		page = 1;
		isLastPage = false;
		mixDOList = CollectionUtil.newArrayList();
		
		// Restores the application's last saved draft text, else the fixed prompt.
		if(!StringUtil.isEmpty(linkshopApplication.getLasthuatiText())){
			publish_comment_et.setText(linkshopApplication.getLasthuatiText());
		}else{
			publish_comment_et.setText("我来说几句");
		}
	}
	
	/**
	 * Without a stored user it opens login under SHUO_LOGIN; loginResult then calls this method
	 * again, so the publish screen opens right after a successful login. The local userDO hides
	 * the field of the same name.
	 */
	public void startPublishActivity(View v){
		//先要求去登录
		UserDO userDO = UserDOHolder.getUser(this);
		if(userDO == null){
			Intent intent = new Intent(this, LoginActivity.class);
			startActivityForResult(intent, ActivityRequestCodes.SHUO_LOGIN);
		}else{
			Intent intent = new Intent(this, SinaWeiboPublishActivity.class);
			intent.putExtra("type", CommentTypeEnum.PUBLISH_SHUO.getId());
			intent.putExtra("userDO", userDO);
			startActivityForResult(intent, ActivityRequestCodes.SHUO_PUBLISH);
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Dispatches by request code; every branch except THREAD_LIST_PUBLISH only reloads when
		// the result is RESULT_OK, while that one reloads whatever the result.
		switch (requestCode) {
		case ActivityRequestCodes.PHONE_ALBUM:
			fromAlbum(resultCode, data);
			break;
		case ActivityRequestCodes.TAKE_PIC_REQUEST_CODE:
			takePic(resultCode, data);
			break;
		case ActivityRequestCodes.USER_CUT_PIC:
			cutReturn(resultCode, data);
			break;
		case ActivityRequestCodes.SHUO_PUBLISH:
			publishResult(resultCode,data);
			break;
		case ActivityRequestCodes.SHUO_LOGIN:
			loginResult(resultCode, data);
			break;
		case ActivityRequestCodes.SHUO_LIST_2_DETAIL:
			shuoDetailResult(resultCode,data);
			break;
		case ActivityRequestCodes.USER_CENTER_TO_REGISTER:
			registerResult(resultCode, data);
			break;
		case ActivityRequestCodes.THREAD_LIST_PUBLISH:
			handleReflush(null);
			break;
		}	
		
	}
	private void shuoDetailResult(int resultCode, Intent data){
		if(resultCode == RESULT_OK){
			handleReflush(null);
		}
	}
	
	private void registerResult(int resultCode, Intent data){
		if(resultCode == RESULT_OK){
			//注册成功，需要更新一下页面
			handleReflush(null);
		}
	}
	
	/**
	 * Re-entering startPublishActivity now finds the saved user and goes on to the publish screen.
	 */
	private void loginResult(int resultCode, Intent data){
		if(resultCode == RESULT_OK){
			//登录成功，需要更新一下页面
			startPublishActivity(null);
		}
		
	}
	
	private void publishResult(int resultCode, Intent data){
		//发表成功，需要更新一下页面
		if(resultCode == RESULT_OK){
			handleReflush(null);
		}
	
	}

	public void handleLogin(View v) {
		String account = accountEdit.getText().toString();
		String psw = pswEdit.getText().toString();
		// Both fields must be non-empty before anything is sent; the password is posted as typed,
		// while list and publish requests send its MD5 digest instead.
		if (!StringUtil.isEmpty(account) && !StringUtil.isEmpty(psw)) {
			hiddenBoard(accountEdit);
			hiddenBoard(pswEdit);
			RemoteManager remoteManager = RemoteManager.getPostOnceRemoteManager();
			String url = Config.getConfig().getProperty("linkshop.login.url");
			Request request = remoteManager.createPostRequest(url);
			request.addParameter("account", account);
			request.addParameter("password", psw);
			ProgressDialog progressDialog = showProgressDialog(R.string.app_up_data);
			// The activity is the dismiss listener, so onDismiss reads responseFuture once this
			// dialog closes.
			progressDialog.setOnDismissListener(this);
			responseFuture = linkshopApplication.asyInvoke(new ThreadHelper(progressDialog, request));
		} else {
			alert("账号或密码不能为空");
		}
	}

	public void handleLoginOut(View v) {
		// Cleared before the confirm dialog is shown.
		keyBacked = false;
		confirm("确认要注销吗？", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the stored user is cleared; mixDOList and the adapter keep their items
				// until the next handleReflush.
				UserDOHolder.clear(UserCenterActivity.this);
				setViewContent(false);
			}
		}, null);
	}

	/**
	 * Reads the login result when its progress dialog closes; an interrupted or failed Future is
	 * only logged and leaves response null, so nothing is shown.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		Response response = null;
		try {
			if (responseFuture == null) {
				return;
			}
			response = responseFuture.get();
		} catch (InterruptedException ex) {
			logError(ex.toString(), ex);
		} catch (ExecutionException ex) {
			logError(ex.toString(), ex);
		}

		if (response != null) {
			if (response.isSuccess()) {
				JSONObject json = (JSONObject) response.getModel();
				// The saved user is built from the two edit fields; only the nick comes from the
				// response JSON. If "nick" is missing, the user is not saved and a failure toast
				// is shown.
				UserDO userDO = new UserDO();
				userDO.setAccount(accountEdit.getText().toString());
				userDO.setPassword(pswEdit.getText().toString());
				try {
					String nick = json.getString("nick");
					userDO.setNick(nick);
					UserDOHolder.saveUser(this, userDO);
				} catch (JSONException e) {
					logError("parse nick erroe", e);
					toastLong("登录失败");
					return;
				}
				toastLong("登录成功");
				// Reloads the list as the newly saved user.
				handleReflush(null);
			} else {
				toastLong(response.getMessage());
			}
		}
	}

	public void handleLoadMore(View v) {
		// The footer progress bar serves as the in-flight flag, so a second tap during a load is
		// ignored.
		if (footLoadMoreProgressBar.getVisibility() != View.VISIBLE) {
			setViewVisible(footLoadMoreProgressBar);
			setViewGone(footLoadMoreBtn);
			// Raised before the request; onPostExecute undoes this if the page fails.
			page++;
			request();
		}
	}

	/**
	 * Builds the same query as request, but without the baiduListenerEvent call.
	 */
	private void requestFirst() {
		if (isLastPage) {
			toastLong("已经是最后一页了");
		} else {
			RemoteManager remoteManager = RemoteManager.getFullFeatureRemoteManager();
			Request request = remoteManager.createQueryRequest(Config.getConfig().getProperty("linkshop.mylist.url"));
			request.addParameter("page", page);
			UserDO userDO = UserDOHolder.getUser(this);
			request.addParameter("account", userDO.getAccount());
			request.addParameter("nick", userDO.getNick());
			// Requires a stored user; the password's bytes, taken in the platform default charset,
			// are sent as the MD5.getMD5 digest, never as plain text.
			request.addParameter("password", MD5.getMD5(userDO.getPassword().getBytes()));
			linkshopApplication.asyInvoke(new ThreadAid(this, request));
		}
	}

	/**
	 * Loads the current page for the stored user; onPostExecute receives the Response through
	 * ThreadAid. When isLastPage is set, no request is made and page keeps the value its caller
	 * gave it.
	 */
	private void request() {
		baiduListenerEvent();
		if (isLastPage) {
			toastLong("已经是最后一页了");
		} else {
			RemoteManager remoteManager = RemoteManager.getFullFeatureRemoteManager();
			Request request = remoteManager.createQueryRequest(Config.getConfig().getProperty("linkshop.mylist.url"));
			request.addParameter("page", page);
			UserDO userDO = UserDOHolder.getUser(this);
			request.addParameter("account", userDO.getAccount());
			request.addParameter("nick", userDO.getNick());
			request.addParameter("password", MD5.getMD5(userDO.getPassword().getBytes()));
			linkshopApplication.asyInvoke(new ThreadAid(this, request));
		}
	}

	/**
	 * The logged-in branch shows the full-screen loading overlay and hides the list; onPostExecute
	 * reverses this once data arrives.
	 */
	private void setViewContent(boolean isLogin) {
		if (isLogin) {
			setViewVisible(largeFramelayout, contentLayout, reflushHeaderProgressBar, loginoutBtn);
			setViewGone(notLoginLayout, userCenterListView, reflushHeaderBtn, registerHeaderBtn);
		} else {
			setViewVisible(notLoginLayout, registerHeaderBtn);
			setViewGone(contentLayout, reflushHeaderBtn, reflushHeaderProgressBar, loginoutBtn);
		}
	}

	private void setListViewContent() {
		userCenterListView.setAdapter(mixAdapter);
		// The footer row has no data, so getItemAtPosition returns null for it and the null check
		// below ignores footer taps.
		userCenterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ListView listView = (ListView) parent;
				MixDO mixDO = (MixDO) listView.getItemAtPosition(position);
				if (mixDO != null) {
					if (mixDO.isThread()) {
						System.out.println("aaaa");
						// Threads open without a result, while short posts use SHUO_LIST_2_DETAIL
						// so that an OK result from the detail screen reloads this list.
						Intent intent = new Intent(UserCenterActivity.this, ThreadDetailActivity.class);
						intent.putExtra("id", mixDO.getId());
						intent.putExtra("type", 1);
						startActivity(intent);
					} else if (mixDO.isShuo()) {
						System.out.println("bbbb");
						Intent intent = new Intent(UserCenterActivity.this, ShuoDetailActivity.class);
						intent.putExtra("id", mixDO.getId());
						startActivityForResult(intent, ActivityRequestCodes.SHUO_LIST_2_DETAIL);
					}
				}

			}
		});
		userCenterListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			int lastVisibleIndex;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// With the footer, the rows number count+1 and the footer sits at index count. For
				// example, with 10 items, first visible row 5 and 6 visible rows, lastVisibleIndex
				// is 5+6-1=10, so stopping there loads the next page.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastVisibleIndex == mixAdapter.getCount()) {
					Log.i("info", "滑到底部");
					page++;
					request();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;

			}
		});
	}

	public void handleRegister(View v) {
		Intent intent = new Intent(this, RegisterActivity.class);
		startActivityForResult(intent, ActivityRequestCodes.USER_CENTER_TO_REGISTER);
	}

	/**
	 * Hides the view when the URL gives no file name. On a cache miss it shows the default image
	 * and queues a LoadImgDO carrying the view, the handler and the width limit, so the image is
	 * loaded later.
	 */
	private void loadImage(ImageView itemPicImageView, String picUrl) {
		String fileName = TextUtil.getFileName(picUrl);
		if (StringUtil.isEmpty(fileName)) {
			itemPicImageView.setImageBitmap(null);
			itemPicImageView.setVisibility(View.GONE);
		} else {
			itemPicImageView.setVisibility(View.VISIBLE);
			Bitmap bitmap = ImageCache.getBitmap(fileName);
			// The limit is a third of the screen width; on a 720-pixel-wide screen it is 240.
			int maxImageWidth = linkshopApplication.getMobileUserInfo().getWidth() / 3;
			if (bitmap == null) {
				itemPicImageView.setImageDrawable(defaultImg140);
				LoadImgDO loadImgDO = new LoadImgDO();
				loadImgDO.setImageView(itemPicImageView);
				loadImgDO.setFileName(fileName);
				loadImgDO.setPicUrl(picUrl);
				loadImgDO.setHandler(handler);
				loadImgDO.setMaxWidth(maxImageWidth);
				linkshopApplication.addLoadImage(loadImgDO);
			} else {
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				ViewGroup.LayoutParams params = itemPicImageView.getLayoutParams();
				// Images that fit keep their natural size; wider ones are scaled by
				// GlobalUtil.calc so their width comes down to maxImageWidth.
				if (width <= maxImageWidth) {
					params.width = width;
					params.height = height;
					itemPicImageView.setImageBitmap(bitmap);
				} else {
					Tuple.Tuple2<Integer, Integer> widthAndHeight = GlobalUtil.calc(width, height, maxImageWidth);
					params.width = widthAndHeight._1();
					params.height = widthAndHeight._2();
					itemPicImageView.setLayoutParams(params);
					itemPicImageView.setImageBitmap(bitmap);
				}
			}
		}
	}

	/**
	 * Full reload: shows the loading overlay, resets paging through initData, checks again whether
	 * a user exists, sets the new adapter and listeners, then requests page one.
	 */
	public void handleReflush(View v) {
		keyBacked = false;
		setViewVisible(reflushHeaderProgressBar, largeFramelayout, footLoadMoreBtn);
		setViewGone(reflushHeaderBtn, noItemsTv, userCenterListView, footLoadMoreProgressBar);

		initData();
		UserDO userDO = UserDOHolder.getUser(this);
		setViewContent(userDO != null);
		setListViewContent();
		request();
	}

	/**
	 * Handles every list response, for the first load, load-more and scroll-to-bottom alike; it
	 * first restores the buttons and hides every progress indicator.
	 */
	@Override
	public void onPostExecute(Response response) {
		setViewGone(largeFramelayout, reflushHeaderProgressBar, footLoadMoreProgressBar);
		setViewVisible(reflushHeaderBtn, contentLayout, footLoadMoreBtn);
		// Page one is never lowered, so page stays at least one.
		if (page > 1 && (response == null || !response.isSuccess())) {
			page--;
		}
		if (response != null) {
			if (response.isSuccess()) {
				final List<MixDO> currentMixList = JSONHelper.json2MyList((JSONObject) response.getModel());
				int currentSize = currentMixList.size();
				// The batch size decides paging. Zero items marks the last page and, if nothing
				// was loaded before, shows the empty label instead of the list. From one to nine
				// items marks the last page but shows the list. Ten or more leaves more pages
				// possible. For example, 23 items arrive as 10, 10 and 3, and the third batch sets
				// isLastPage.
				if (currentSize == 0) {
					isLastPage = true;
					setViewVisible(toast_no_more);
					setViewGone(toast_next_page);
					if (mixDOList.size() == 0) {
						setViewVisible(noItemsTv);
						setViewGone(userCenterListView);
					}
				} else if (currentSize < 10) {
					isLastPage = true;
					setViewVisible(toast_no_more);
					setViewGone(toast_next_page);
					setViewVisible(userCenterListView);
					setViewGone(footLoadMoreProgressBar);
				} else {
					setViewVisible(toast_next_page);
					setViewGone(toast_no_more);
					setViewVisible(userCenterListView);
					setViewGone(footLoadMoreProgressBar);
				}
				// The list is appended and the adapter notified in one UI-thread step, so the
				// adapter never sees a changed list without the change being announced.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mixDOList.addAll(currentMixList);
						mixAdapter.notifyDataSetChanged();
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
	 * Adapter over mixDOList; getItem returns null past the end instead of throwing, and every
	 * item has id 0.
	 */
	private class MixAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mixDOList.size();
		}

		@Override
		public Object getItem(int position) {
			return position < mixDOList.size() ? mixDOList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Rows are UserCenterItem views, which can be reused; each branch below sets every visible
		 * field again so a reused row shows nothing left over from its last item.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			UserCenterItem holder;
			if (convertView == null) {
				// If the view is not recycled, initialize
				// the item view.
				holder = new UserCenterItem(UserCenterActivity.this);
			} else {
				// If the view is recycled, the item view
				// is reused.
				holder = (UserCenterItem) convertView;
			}
			MixDO mixDO = (MixDO) getItem(position);
			if (mixDO != null) {
				if (mixDO.isThread()) {
					setSubjectAndDescViewContent(mixDO, holder);
				} else {
					setNewestDescAndShuoDescViewContent(mixDO, holder);
				}
			}
			return holder;
		}

		/**
		 * Thread rows never show a picture or description. With replies, the subject spans several
		 * lines and shows the replier's nick and the title, labelled as reply time; without
		 * replies, it shows one line cut off at the end, labelled as posting time.
		 */
		private void setSubjectAndDescViewContent(MixDO mixDO, UserCenterItem holder) {
			holder.itemPicImageView.setVisibility(View.GONE);
			if (mixDO.getCommentNum() > 0) {
				holder.subjectView.setSingleLine(false);
				holder.subjectView.setText("[论坛]" + mixDO.getCommentNick() + " 回复了我的帖子:" + mixDO.getTitle());
				holder.postTimeLabel.setText("回复时间:");
				holder.postTimeView.setText(DateUtil.format(mixDO.getTimes(), "MM-dd HH:mm"));
			} else {
				holder.subjectView.setSingleLine(true);
				holder.subjectView.setEllipsize(TextUtils.TruncateAt.END);
				holder.subjectView.setText("[论坛]" + mixDO.getTitle());
				holder.postTimeLabel.setText("发表时间:");
				holder.postTimeView.setText(DateUtil.format(mixDO.getTimes(), "MM-dd HH:mm"));
			}
			holder.descView.setVisibility(View.GONE);
			holder.countLabel.setText("");
			holder.commentCountView.setText(mixDO.getCommentNum() + "跟帖");
		}

		/**
		 * Used for every item that is not a thread. Title and comment text go through
		 * TextUtil.formatImage so face codes render as images; when a comment exists, its text is
		 * prefixed with the commenter's nick and the time label changes to match.
		 */
		private void setNewestDescAndShuoDescViewContent(MixDO mixDO, UserCenterItem holder) {
			holder.subjectView.setSingleLine(false);
			holder.subjectView.setText(TextUtil.formatImage(mixDO.getTitle(), UserCenterActivity.this));
			String desc = mixDO.getCommentDesc();
			if (StringUtil.isEmpty(desc)) {
				holder.descView.setVisibility(View.GONE);
				holder.postTimeLabel.setText("发布时间:");
			} else {
				desc = mixDO.getCommentNick() + ":" + desc;
				holder.postTimeLabel.setText("评论时间:");
				holder.descView.setVisibility(View.VISIBLE);
				holder.descView.setText(TextUtil.formatImage(desc, UserCenterActivity.this));
			}
			holder.postTimeView.setText(DateUtil.format(mixDO.getTimes(), "MM-dd HH:mm"));
			holder.countLabel.setText("");
			holder.commentCountView.setText(mixDO.getCommentNum() + "评论");
			loadImage(holder.itemPicImageView, mixDO.getPic());
		}
	}

	/**
	 * Row view that inflates user_center_item into itself and keeps its child views in fields, so
	 * it serves as both the row and its view holder.
	 */
	private class UserCenterItem extends LinearLayout {
		public TextView subjectView;
		public TextView descView;
		public TextView postTimeLabel;
		public TextView postTimeView;
		public TextView countLabel;
		public TextView commentCountView;
		public ImageView itemPicImageView;

		public UserCenterItem(Context context) {
			super(context);
			LinearLayout itemWrap = (LinearLayout) layoutInflater.inflate(R.layout.user_center_item, this);
			subjectView = (TextView) itemWrap.findViewById(R.id.subject);
			descView = (TextView) itemWrap.findViewById(R.id.desc);
			postTimeLabel = (TextView) itemWrap.findViewById(R.id.post_time_label);
			postTimeView = (TextView) itemWrap.findViewById(R.id.post_time);

			countLabel = (TextView) itemWrap.findViewById(R.id.count_label);
			commentCountView = (TextView) itemWrap.findViewById(R.id.comment_count);
			itemPicImageView = (ImageView) itemWrap.findViewById(R.id.user_center_item_pic);
		}
	}

	/**
	 * All editor widgets must already be assigned, since each one is dereferenced here.
	 */
	private void setListeners() {
		edit.setOnClickListener(clickListener);
		contentPic.setOnClickListener(clickListener);
		pic.setOnClickListener(clickListener);
		face.setOnClickListener(clickListener);
		keyboard.setOnClickListener(clickListener);
		faceGrid.setOnItemClickListener(itemClickListener);
		
	}
	
	/**
	 * Hides the keyboard and the comment panel, then brings back the main content and the publish
	 * bar.
	 */
	public void handlePublishClose(View v){
		hiddenBoard(edit);
		scrollView.setVisibility(View.VISIBLE);
		pinlunLayout.setVisibility(View.GONE);
		publishLayout.setVisibility(View.VISIBLE);
	}
	
	private void showFace() {
		faceGrid.setVisibility(View.VISIBLE);
		keyboard.setVisibility(View.VISIBLE);
		face.setVisibility(View.GONE);
		// The face adapter is created only the first time the grid opens.
		if(faceGrid.getAdapter() == null){
			faceGrid.setAdapter(new FaceAdapter(UserCenterActivity.this, Face.faceNames));
		}
		// Hides the soft keyboard so it and the face grid are not on screen together.
		hiddenBoard(edit);
	}
	
	private void hiddenFace() {
		faceGrid.setVisibility(View.GONE);
		keyboard.setVisibility(View.GONE);
		face.setVisibility(View.VISIBLE);
		// Passes the editor's current focus state to onFocusChange.
		onFocusChange(edit, edit.hasFocus());
	}
	
	private void pickPicture() {
		String title = getString(R.string.choice_image_title);
		// The picture view's tag is the has-image flag: cutReturn sets it to true, and the clear
		// option sets it to false.
		Boolean hasImage = (Boolean) contentPic.getTag();
		String[] items ; 
		if(hasImage != null && hasImage){
			items =  new String[] {
				getString(R.string.choice_take_photo),
				getString(R.string.choice_phone_album),
				getString(R.string.choice_photo_clear)
			};
		}else{
			items =  new String[] {
				getString(R.string.choice_take_photo),
				getString(R.string.choice_phone_album),
			};
		}
		new AlertDialog.Builder(UserCenterActivity.this)
		.setTitle(title)
		.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// Item indices follow the array above; index 2 exists only when an image is
				// already attached.
				if (item == 0) {
					takePicture();
				} else if (item == 1) {
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(intent, ActivityRequestCodes.PHONE_ALBUM);
				} else if(item == 2) {
					contentPic.setImageBitmap(null);
					contentPic.setTag(false);
				}
			}
		}).show();
	}
	
	/**
	 * The camera is asked to write the full image to the shared temp file.
	 */
	private void takePicture() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		startActivityForResult(intent, ActivityRequestCodes.TAKE_PIC_REQUEST_CODE);
	}
	
	private void fromAlbum(int resultCode, Intent data) {
		if (resultCode == RESULT_OK && data != null) {
			Uri uri = data.getData();
			if (uri != null) {
				startPhotoZoom(uri);
			}
		}
	}
	
	/**
	 * The bitmap here is only used to check that the capture produced something; the crop step
	 * always reads the temp file URI.
	 */
	private void takePic(int resultCode, Intent data){
		if (resultCode == RESULT_OK) {
            Bitmap bitmap = null;
            if(data == null || data.getExtras() == null){
            	bitmap = uri2Bitmap(uri);
            }else{
            	bitmap = (Bitmap) data.getExtras().get("data");  
            }
            if(bitmap != null)
            	startPhotoZoom(uri);
		}
	}
	
	/**
	 * Requests a square crop whose side is the smaller screen dimension, so a 720x1280 screen
	 * gives 720x720. The output goes to the temp file and cutReturn picks it up.
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		int min = Math.min(linkshopApplication.getMobileUserInfo().getHeight(), linkshopApplication.getMobileUserInfo().getWidth());
		intent.putExtra("outputX", min);
		intent.putExtra("outputY", min);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		intent.putExtra("outputFormat", "JPEG");
		startActivityForResult(intent, ActivityRequestCodes.USER_CUT_PIC);
	}
	/**
	 * Returns null when the image cannot be read.
	 */
	private Bitmap uri2Bitmap(Uri uri){
		ContentResolver cr = this.getContentResolver();
		Bitmap bitmap = null;
		try {
			 bitmap = MediaStore.Images.Media.getBitmap(cr, uri);
		} catch (IOException e) {
		}
		return bitmap;
	}
	
	/**
	 * Loads the cropped file and marks the view as holding an image, so handlePublish attaches it.
	 */
	private void cutReturn(int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (file.exists()) {
				Bitmap bitmap = ((BitmapDrawable) Drawable.createFromPath(file.getAbsolutePath())).getBitmap();
				contentPic.setTag(true);
				contentPic.setImageBitmap(bitmap);
			}
		}
	}

	public void handleBack(View v) {
		finish();//结束当前activity
        // Build.VERSION.SDK is a string, so it is parsed before comparing;
        // overridePendingTransition needs SDK level 5.
        if(Integer.parseInt(Build.VERSION.SDK) >= 5 ){//判断当前Android SDK版本
           overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out); 
        }
	}
	
	/**
	 * Opens the publish screen in thread mode with the user read in onCreate; its result code
	 * reloads the list whatever the outcome.
	 */
	public void clickPublish(View v){
		Intent intent = new Intent(this, SinaWeiboPublishActivity.class);
		intent.putExtra("type", CommentTypeEnum.PUBLISH_THREAD.getId());
		intent.putExtra("userDO", userDO);
		
		startActivityForResult(intent, ActivityRequestCodes.THREAD_LIST_PUBLISH);
		if(linkshopApplication.getNavigation()!=null){
			linkshopApplication.getNavigation().startAnimation();
		}
	}

	public void handleImage(View v){
		Boolean hasImage = (Boolean) contentPic.getTag();
		if(hasImage != null && hasImage){
			pickPicture();
		}
	}
	
	/**
	 * Posts the editor content. With typeId set to the PUBLISH_SHUO id, the short-post branch
	 * builds the request. Empty content only shows a toast and sends nothing.
	 */
	@Override
	public void handlePublish(View v){
		RemoteManager remoteManager = RemoteManager.getFullFeatureRemoteManager();
		Request request = null;
		int typeId = CommentTypeEnum.PUBLISH_SHUO.getId();
		long id = 0;
		if (CommentTypeEnum.REPLY_NEWS.getId() == typeId) {
			request = remoteManager.createPostRequest(Config.getConfig().getProperty("linkshop.commentpublish.url"));
			request.addParameter("newsId", id);
		} else if (CommentTypeEnum.REPLY_THREAD.getId() == typeId) {
			request = remoteManager.createPostRequest(Config.getConfig().getProperty("linkshop.threadreply.url"));
			request.addParameter("threadId", id);
		} else if (CommentTypeEnum.PUBLISH_SHUO.getId() == typeId) {
			request = remoteManager.createPostRequest(Config.getConfig().getProperty("linkshop.shuopublish.url"));
		} else if (CommentTypeEnum.PUBLISH_THREAD.getId() == typeId) {
			request = remoteManager.createPostRequest(Config.getConfig().getProperty("linkshop.threadpublish.url"));
			String title = "";
			if (StringUtil.isEmpty(title)) {
				toastLong("标题不能为空");
				return;
			}
			request.addParameter("title", title);
		} else if (CommentTypeEnum.REPLY_SHUO.getId() == typeId) {
			request = remoteManager.createPostRequest(Config.getConfig().getProperty("linkshop.shuoreply.url"));
			request.addParameter("shuoId", id);
		}
		String content = String.valueOf(edit.getText());
		if (StringUtil.isEmpty(content)) {
			toastLong("内容不能为空");
		}else {
			UserDO userDO = UserDOHolder.getUser(this);
			request.addParameter("content", content);
			request.addParameter("account", userDO.getAccount());
			request.addParameter("nick", userDO.getNick());
			request.addParameter("password", MD5.getMD5(userDO.getPassword().getBytes()));
			// An attached picture is taken from the view's drawable and sent as JPEG bytes under
			// "imageData".
			Boolean hasImage = (Boolean) contentPic.getTag();
			if(hasImage != null && hasImage){
				byte[] data = createPictureData(ImageUtil.change(contentPic.getDrawable()));
				if(data != null){
					request.addBinaryItem("imageData",data);
				}
			}
			ProgressDialog progressDialog = null;
			// With a binary item, a fixed 0 to 100 progress bar that cannot be cancelled is fed by
			// PublishProgressCallback; otherwise the plain progress dialog is used. Both hand the
			// result to PublishDismissListener.
			if(request.getBinaryItems()!= null && request.getBinaryItems().size()>0){
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.app_up_data));
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMax(100);
				request.setUploadFileCallback(new PublishProgressCallback(progressDialog));
				progressDialog.setProgress(0);
				progressDialog.setCancelable(false);
				progressDialog.setOnDismissListener(new PublishDismissListener());
				progressDialog.show();
			}else{
				progressDialog =   showProgressDialog(R.string.app_up_data);
				progressDialog.setOnDismissListener(new PublishDismissListener());
			}
			responsePublishFuture = 
					linkshopApplication.asyInvoke(new ThreadHelper(progressDialog, request));
		}
	}

	/**
	 * Kept apart from responseFuture so the login and publish dismiss handlers each read their own
	 * call.
	 */
	private Future<Response> responsePublishFuture;
	
	/**
	 * On success it closes the panel, empties the editor and reloads the list; on failure it shows
	 * the server message.
	 */
	private class PublishDismissListener implements DialogInterface.OnDismissListener{
		@Override
		public void onDismiss(DialogInterface dialog) {
			Response response = null;
			try {
				if (responsePublishFuture == null) {
					return;
				}
				response = responsePublishFuture.get();
			} catch (InterruptedException ex) {
				logError(ex.toString(), ex);
			} catch (ExecutionException ex) {
				logError(ex.toString(), ex);
			}
			if(response != null){
				if(response.isSuccess()){
					toastShort("发表成功");
					handlePublishClose(null);
					edit.setText("");
					handleReflush(null);
				}else{
					toastLong(response.getMessage());
				}
			}
		}
	}
	
	/**
	 * Maps upload progress to the dialog. Updates are posted through handler so the dialog changes
	 * on that handler's thread.
	 */
	class PublishProgressCallback implements ProgressCallback {
		private int maxSize = 0;
		
		private ProgressDialog  progressDialog;
		
		public PublishProgressCallback(ProgressDialog  progressDialog){
			this.progressDialog = progressDialog;
		}
		
		@Override
		public void onException(Exception e) {
			logError(e.getMessage(), e);
		}

		@Override
		public void onFinish() {
			handler.post(new Runnable(){
				@Override
				public void run() {
					// Held at 99 rather than 100 until the dialog is closed.
					progressDialog.setProgress(99);
				}}
			);
		}

		@Override
		public void onProgress(int downloadSize) {
			// For example, 500 of 2000 gives 25. The multiplication is int arithmetic, so it is
			// exact only while downloadSize stays below about 21.4 million.
			int percent = downloadSize*100/maxSize;
			if(percent >= 99){
				percent=99;
			}
			final int targetPercent = percent;
			handler.post(new Runnable(){
				@Override
				public void run() {
					progressDialog.setProgress(targetPercent);
				}
			});
		}

		@Override
		public void onSetMaxSize(int maxSize) {
			// Kept at least 1 so onProgress never divides by zero once a size has been set.
			this.maxSize = maxSize < 1 ? 1 : maxSize;
		}
	}
	
	/**
	 * A null bitmap gives an empty array, never null. JPEG quality is 100 on Wi-Fi and 60
	 * otherwise; a failed compress is only logged, and whatever bytes were written are returned.
	 */
	private byte[] createPictureData(Bitmap bitmap) {
		byte[] bs = null;
		if (bitmap == null) {
			bs = new byte[0];
		} else {
			int quality = 60;
			if (isNetWorkWifi())
				quality = 100;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			if (bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos)) {
				logDebug("create picture data success.");
			} else {
				logDebug("create picture data failed.");
			}
			bs = bos.toByteArray();
		}
		return bs;
	}

	private boolean isNetWorkWifi() {
		// Compares against the literal, so a null network name counts as not Wi-Fi.
		return "wifi".equalsIgnoreCase(MobileUseInfo.getMobileUseInfo().getNetWork());
	}
}
