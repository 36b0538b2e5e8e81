/*
 * Composes a comment, reply or new post, sends it to the app's server with optional emoticons and
 * a cropped picture, and then shares the text to Sina Weibo and Tencent Weibo when those targets
 * are switched on. onCreate reads the intent extras before initData, because the type decides both
 * the layout and which server URL handlePublish posts to. handlePublish starts an async request
 * and shows a progress dialog. Closing that dialog calls onDismiss, which reads the future and, on
 * success, shares in the background and finishes. Image state lives in the contentPic tag and
 * imageFilepath, the sina and tencent tags (0 or 1) record whether each share target is on, and
 * tokens persist in default shared preferences.
 */
package com.quaralix.linkshop.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaralix.linkshop.R;
import com.quaralix.linkshop.activities.common.ActivityRequestCodes;
import com.quaralix.linkshop.activities.common.BaseActivity;
import com.quaralix.linkshop.activities.common.Face;
import com.quaralix.linkshop.activities.common.FaceAdapter;
import com.quaralix.linkshop.activities.common.MyScrollView2;
import com.quaralix.linkshop.activities.common.MyScrollView2.ActionListener;
import com.quaralix.linkshop.activities.common.ThreadAid;
import com.quaralix.linkshop.activities.common.ThreadHelper;
import com.quaralix.linkshop.activities.common.ThreadListener;
import com.quaralix.linkshop.biz.UserDO;
import com.quaralix.linkshop.biz.enums.CommentTypeEnum;
import com.quaralix.linkshop.common.ImageUtil;
import com.quaralix.linkshop.common.MobileUseInfo;
import com.quaralix.linkshop.common.ProgressCallback;
import com.quaralix.linkshop.config.Config;
import com.quaralix.linkshop.localcache.ImageCache;
import com.quaralix.linkshop.remote.RemoteManager;
import com.quaralix.linkshop.remote.Request;
import com.quaralix.linkshop.remote.Response;
import com.quaralix.linkshop.util.MD5;
import com.quaralix.linkshop.util.StringUtil;
import com.quaralix.linkshop.util.TextUtil;
import com.tencent.weibo.api.TAPI;
import com.tencent.weibo.oauthv2.OAuthV2;
import com.tencent.weibo.webview.OAuthV2AuthorizeWebView;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class SinaWeiboPublishActivity extends BaseActivity implements
		OnDismissListener, ThreadListener {
	private LinearLayout content_head;

	private ImageView content_driver;

	private TextView titleTv;

	private EditText titleEditText;

	private EditText edit;

	private ImageView contentPic;

	private ImageView pic;

	private ImageView face;

	private ImageView keyboard;

	private GridView faceGrid;

	/**
	 * The share icon tapped last. Its clicks are disabled while the tap is handled; for Tencent
	 * web authorization they are re-enabled only when onActivityResult gets request code 100.
	 */
	private View weiboButton;

	/**
	 * Set by handlePublish and read in onDismiss; while it is still null, onDismiss returns at
	 * once.
	 */
	private Future<Response> responseFuture;

	private long id;

	private UserDO userDO;

	private int typeId;

	/**
	 * Temp image file that receives both camera output and crop output; uri points at it.
	 */
	private File file;

	private Uri uri;

	/**
	 * Path used by the share uploads: set from the album query in fromAlbum and replaced by the
	 * cropped file in cutReturn.
	 */
	private String imageFilepath;
	//微博的额外消息收集
	private String ctitle = null;
	/**
	 * Filled only for news and thread replies, where it and ctitle are built into the shared text.
	 */
	private String curl = null;
	private String prefixContent;

	/**
	 * Tag holds an Integer, 0 or 1; 1 means sharing to this service is on.
	 */
	private ImageView sina;
	
	private ImageView tencent;

	private SharedPreferences preferences;

	private LinearLayout share_layout;
	
	private MyScrollView2 my_scroll;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weibo1);
		initView();
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Extras must be read before initData because typeId picks the layout; without extras
		// typeId stays 0 and userDO stays null.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			id = bundle.getLong("id", 0L);
			typeId = bundle.getInt("type", 0);
			prefixContent = bundle.getString("prefixContent");
			userDO = (UserDO) bundle.getSerializable("userDO");
			if(CommentTypeEnum.REPLY_NEWS.getId() == typeId){
				ctitle = bundle.getString("title");
				curl = bundle.getString("url");
			}
			if(CommentTypeEnum.REPLY_THREAD.getId() == typeId){
				ctitle = bundle.getString("title");
				curl = bundle.getString("url");
			}
		}
		initData();
		setListeners();
	}

	private void initData() {
		titleTv.setText(CommentTypeEnum.getPublishTitle(typeId));
		
		// Camera and crop both write here, so a new picture overwrites the previous one.
		file=ImageCache.getLocalCacheManager().getTargetFile("quaralix_take_pic_temp.jpg");
		uri=Uri.fromFile(file);
		imageFilepath=file.getPath();
		
		// The type checks are independent ifs; the prefix text is applied between them for every
		// type, with the cursor placed at its end.
		if (CommentTypeEnum.PUBLISH_THREAD.getId() == typeId) {
			titleEditText.setVisibility(View.VISIBLE);
			share_layout.setVisibility(View.VISIBLE);
			edit.setHint("输入你要的内容");
			onFocusChange(edit, true);
		}
		if (StringUtil.isNotEmpty(prefixContent)) {
			edit.setText(prefixContent);
			edit.setSelection(prefixContent.length());
		}
		// News replies also hide the picture button, so no image can be attached to a news
		// comment.
		if (CommentTypeEnum.REPLY_NEWS.getId() == typeId) {
			share_layout.setVisibility(View.VISIBLE);
			titleTv.setText("资讯评论");
			edit.setHint("输入你的评论");
			setViewGone(pic, content_head, content_driver);
			onFocusChange(edit, true);
		}
		if (CommentTypeEnum.REPLY_THREAD.getId() == typeId) {
			share_layout.setVisibility(View.VISIBLE);
			titleTv.setText("论坛回复");
			edit.setHint("输入你的评论");
			setViewGone(content_head, content_driver);
			onFocusChange(edit, true);
		}
		if (CommentTypeEnum.PUBLISH_SHUO.getId() == typeId) {
			titleTv.setText("我的示例");
			edit.setHint("发表说说");
			setViewGone(content_head, content_driver);
			onFocusChange(edit, true);
		}
		if (CommentTypeEnum.REPLY_SHUO.getId() == typeId) {
			titleTv.setText("我的示例");
			edit.setHint("发表说说");
			setViewGone(content_head, content_driver);
			onFocusChange(edit, true);
		}
	}

	private void initView() {
		share_layout = (LinearLayout) findViewById(R.id.share_layout);
		sina = (ImageView) findViewById(R.id.sina_pic);
		tencent = (ImageView) findViewById(R.id.tencent_pic);
		my_scroll = (MyScrollView2) findViewById(R.id.my_scroll);
		titleTv = (TextView) findViewById(R.id.publish_content_title_tv);
		titleEditText = (EditText) findViewById(R.id.weiboUpdater_title);
		edit = (EditText) findViewById(R.id.weiboUpdater_edit);
		contentPic = (ImageView) findViewById(R.id.updater_content_pic);
		pic = (ImageView) findViewById(R.id.weiboUpdater_bottom_pic);
		face = (ImageView) findViewById(R.id.weiboUpdater_bottom_face);
		faceGrid = (GridView) findViewById(R.id.updater_faceGrid);
		keyboard = (ImageView) findViewById(R.id.weiboUpdater_bottom_keyboard);
		content_head = (LinearLayout) findViewById(R.id.content_head);
		content_driver = (ImageView) findViewById(R.id.content_driver);
		
		// Tags start at 0 (off) because weiboClickListener casts them to Integer and compares them
		// with 1.
		sina.setTag(0);
		tencent.setTag(0);
	}

	private void setListeners() {
		edit.setOnClickListener(clickListener);
		contentPic.setOnClickListener(clickListener);
		pic.setOnClickListener(clickListener);
		face.setOnClickListener(clickListener);
		keyboard.setOnClickListener(clickListener);
		faceGrid.setOnItemClickListener(itemClickListener);
		
		sina.setOnClickListener(weiboClickListener);
		tencent.setOnClickListener(weiboClickListener);
		
		// When the scroll view fires its action, the editor takes focus and the emoticon grid
		// collapses.
		my_scroll.setActionListener(new ActionListener(){
			@Override
			public void action() {
				onFocusChange(edit, true);
				edit.requestFocus();
				hiddenFace();
			}
		});
	}

	private OnClickListener clickListener = new OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.weiboUpdater_edit: {
				focusEdit();
				break;
			}
			case R.id.weiboUpdater_bottom_pic: {
				pickPicture();
				break;
			}
			case R.id.weiboUpdater_bottom_keyboard: {
				hiddenFace();
				break;
			}

			case R.id.weiboUpdater_bottom_face: {
				showFace();
				break;
			}

			default:
				break;
			}
		}

		// Tapping the editor while the grid is open closes the grid and swaps the keyboard icon
		// back to the face icon.
		private void focusEdit() {
			if (faceGrid.getVisibility() == View.VISIBLE) {
				faceGrid.setVisibility(View.GONE);
				face.setVisibility(View.VISIBLE);
				keyboard.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Picks the server URL and target-id parameter from typeId, then adds the content, account,
	 * nick and an MD5 of the password. An empty title (new thread) or empty content only shows a
	 * toast and sends nothing.
	 */
	public void handlePublish(View v) {
		baiduListenerEvent();
		RemoteManager remoteManager = RemoteManager.getFullFeatureRemoteManager();
		Request request = null;
		if (CommentTypeEnum.REPLY_NEWS.getId() == typeId) {
			request = remoteManager.createPostRequest(
					Config.getConfig().getProperty("linkshop.commentpublish.url"));
			request.addParameter("newsId", id);
		} else if (CommentTypeEnum.REPLY_THREAD.getId() == typeId) {
			request = remoteManager
					.createPostRequest(Config.getConfig().getProperty("linkshop.threadreply.url"));
			request.addParameter("threadId", id);
		} else if (CommentTypeEnum.PUBLISH_SHUO.getId() == typeId) {
			request = remoteManager.createPostRequest(
					Config.getConfig().getProperty("linkshop.shuopublish.url"));
		} else if (CommentTypeEnum.PUBLISH_THREAD.getId() == typeId) {
			request = remoteManager.createPostRequest(
					Config.getConfig().getProperty("linkshop.threadpublish.url"));
			String title = String.valueOf(titleEditText.getText());
			if (StringUtil.isEmpty(title)) {
				toastLong("标题不能为空");
				return;
			} else {
				request.addParameter("title", title);
			}
		} else if (CommentTypeEnum.REPLY_SHUO.getId() == typeId) {
			request = remoteManager.createPostRequest(
					Config.getConfig().getProperty("linkshop.shuoreply.url"));
			request.addParameter("shuoId", id);
		}
		String content = String.valueOf(edit.getText());
		if (StringUtil.isEmpty(content)) {
			toastLong("内容不能为空");
		} else {
			request.addParameter("content", content);
			request.addParameter("account", userDO.getAccount());
			request.addParameter("nick", userDO.getNick());
			request.addParameter("password", MD5.getMD5(userDO.getPassword()
					.getBytes()));
			// The Boolean tag stays null until a picture is chosen or cleared, so null and false
			// both mean no image.
			Boolean hasImage = (Boolean) contentPic.getTag();
			if (hasImage != null && hasImage) {
				byte[] data = createPictureData(ImageUtil.change(contentPic
						.getDrawable()));
				if (null != data) {
					request.addBinaryItem("imageData", data);
				}
			}
			ProgressDialog progressDialog;
			// With an image, a horizontal 0–100 dialog is fed by PublishProgressCallback and
			// cannot be cancelled; otherwise a plain progress dialog is used. Either way, its
			// dismissal runs onDismiss.
			if (null != request.getBinaryItems()
					&& request.getBinaryItems().size() > 0) {
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.app_up_data));
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMax(100);
				request.setUploadFileCallback(new PublishProgressCallback(
						progressDialog));
				progressDialog.setProgress(0);
				progressDialog.setCancelable(false);
				progressDialog.setOnDismissListener(this);
				progressDialog.show();
			} else {
				progressDialog = showProgressDialog(R.string.app_up_data);
				progressDialog.setOnDismissListener(this);
			}
			// The future is kept so that onDismiss can fetch the Response.
			responseFuture = linkshopApplication.asyInvoke(new ThreadHelper(
					progressDialog, request));
		}
	}

	/**
	 * JPEG-encodes the bitmap at quality 60, or 100 on Wi-Fi. A null bitmap gives an empty array,
	 * and a failed compress is only logged, returning whatever bytes were written.
	 */
	private byte[] createPictureData(Bitmap bitmap) {
		if (null == bitmap) {
			return new byte[0];
		}
		int quality = 60;
		if (isNetWorkWifi()) {
			quality = 100;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		if (bitmap.compress(CompressFormat.JPEG, quality, bos)) {
			logDebug("create picture data success.");
		} else {
			logDebug("create picture data failed.");
		}
		return bos.toByteArray();
	}

	/**
	 * The network name is compared case-insensitively, so "WIFI" also counts.
	 */
	private boolean isNetWorkWifi() {
		return "wifi".equalsIgnoreCase(MobileUseInfo.getMobileUseInfo().getNetWork());
	}

	/**
	 * Id returned by the server after a publish, used to build the link to a new thread in the
	 * shared text.
	 */
	private int justid = 0;

	/**
	 * Runs when the publish dialog closes. get() blocks until the async request ends; any
	 * exception is only logged and leaves response null, so nothing is shown.
	 */
	public void onDismiss(DialogInterface dialog) {
		Response response = null;
		try {
			if (null == responseFuture) {
				return;
			}
			response = responseFuture.get();
			// justid is optional in the JSON model; when it is absent, the previous value is kept.
			if(((JSONObject) response.getModel()).has("justid")){
				justid = ((JSONObject) response.getModel()).getInt("justid");
			}
		} catch (InterruptedException ex) {
			logError(ex.toString(), ex);
		} catch (ExecutionException ex) {
			logError(ex.toString(), ex);
		} catch (Exception ex) {
			logError(ex.toString(), ex);
		}
		if (null != response) {
			if (response.isSuccess()) {
				// Sharing runs on a background call so the activity can finish at once; it still
				// reads edit, titleEditText and contentPic.
				linkshopApplication.asyCall(new Runnable(){
					@Override
					public void run() {
						String shortContent;
						String weiboContent = null;
						// Text longer than 90 characters is cut to its first 90 plus " ... ", so
						// 120 characters become 95.
						if(String.valueOf(edit.getText()).length()>90){
							shortContent = String.valueOf(edit.getText()).substring(0,90) +" ... ";
						}else{
							shortContent = String.valueOf(edit.getText());
						}
						System.out.println(shortContent);
						// Only news replies, thread replies and new threads get share text; other
						// types leave weiboContent null, so neither service is posted to.
						if(CommentTypeEnum.REPLY_NEWS.getId() == typeId || CommentTypeEnum.REPLY_THREAD.getId() == typeId){
							weiboContent = shortContent +"//["+ctitle+"]"+curl+" (分享自@示例平台手机客户端)";	
						}
						if(CommentTypeEnum.PUBLISH_THREAD.getId() == typeId){
							weiboContent = "["+titleEditText.getText()+"]"+shortContent+" http://www.shop-portal.example/club/dispbbs.aspx?rootid="+justid+" (分享自@示例平台手机客户端)";
						}
						// Sina posting needs a token in the application, which is set only while
						// the sina icon is on. upload sends the image at imageFilepath, update
						// sends text only, and the token is cleared once the call is issued.
						if(weiboContent != null && linkshopApplication.getAccessToken()!=null){
							//发表微博
							StatusesAPI api = new StatusesAPI(linkshopApplication.getAccessToken());
							Boolean hasImage = (Boolean) contentPic.getTag();
							if(hasImage!=null&&hasImage){
								api.upload(weiboContent, imageFilepath, "0", "0", new RequestListener(){
									public void onComplete(String response) {}
									public void onError(WeiboException e) {e.printStackTrace();}
									public void onIOException(IOException e) {System.out.println("121212");e.printStackTrace();}
							    });
							}else{
								System.out.println(weiboContent);
								api.update(weiboContent, "0", "0", new RequestListener(){
									public void onComplete(String response) {
										System.out.println(response);
									}
									public void onError(WeiboException e) {e.printStackTrace();}
									public void onIOException(IOException e) {}
							    });
							}
							linkshopApplication.setAccessToken(null);
						}
						try {
							// A one-second pause between the Sina and Tencent posts; an interrupt
							// only cuts the wait short.
							Thread.sleep(1000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						//发表腾讯微薄
						if(weiboContent != null && linkshopApplication.getoAuthV2().getAccessToken() != null){
							TAPI api= new TAPI("2.a");
							Boolean hasImage = (Boolean) contentPic.getTag();
							try{
								if(hasImage!=null&&hasImage){
									api.addPic(linkshopApplication.getoAuthV2(), "json", weiboContent, "", imageFilepath);
								}else{
									api.add(linkshopApplication.getoAuthV2(), "json", weiboContent, "");
								}
							}catch(Exception e){
								e.printStackTrace();
							}
							linkshopApplication.getoAuthV2().setAccessToken(null);
						}
					}
				});
				toastShort("发表成功");
				// RESULT_OK tells the launching activity that the publish succeeded.
				setResult(Activity.RESULT_OK);
				finish();
				if (Integer.parseInt(Build.VERSION.SDK) >= 5) {
					overridePendingTransition(R.anim.push_right_in,
							R.anim.push_right_out);
				}
			} else {
				// A failed response shows the server's message and keeps the activity open for
				// another try.
				toastLong(response.getMessage());
			}
		}
	}

	/**
	 * Maps uploaded byte counts to a dialog percentage, posting each update through handler.
	 * Progress is held at 99 or below here.
	 */
	class PublishProgressCallback implements ProgressCallback {
		private int maxSize = 0;
		private ProgressDialog progressDialog;

		public PublishProgressCallback(ProgressDialog progressDialog) {
			this.progressDialog = progressDialog;
		}

		public void onException(Exception e) {
			logError(e.getMessage(), e);
		}

		public void onFinish() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					progressDialog.setProgress(99);
				}
			});
		}

		public void onProgress(int downloadSize) {
			// For example, maxSize 2000 and downloadSize 1500 give 75; any value at or past 99
			// stays at 99.
			int percent = (downloadSize * 100) / maxSize;
			if (percent >= 99) {
				percent = 99;
			}
			final int targetPercent = percent;
			handler.post(new Runnable() {
				@Override
				public void run() {
					progressDialog.setProgress(targetPercent);
				}
			});
		}

		public void onSetMaxSize(int maxSize) {
			// Clamped to at least 1, so onProgress cannot divide by zero once this has been
			// called.
			this.maxSize = maxSize < 1 ? 1 : maxSize;
		}
	}

	private OnItemClickListener itemClickListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapter, View view, int position,
				long id) {
			switch (adapter.getId()) {
			case R.id.updater_faceGrid: {
				// Ignores grid positions past the end of Face.faceNames before appending the
				// formatted emoticon.
				if (position < Face.faceNames.length) {
					edit.append(TextUtil.formatImage(Face.faceNames[position],
							SinaWeiboPublishActivity.this));
				}
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * Shows the emoticon grid, swaps the face icon for the keyboard icon, and hands edit to
	 * hiddenBoard.
	 */
	private void showFace() {
		faceGrid.setVisibility(View.VISIBLE);
		face.setVisibility(View.GONE);
		keyboard.setVisibility(View.VISIBLE);
		// The adapter is created once, on first open, and then reused.
		if (faceGrid.getAdapter() == null) {
			faceGrid.setAdapter(new FaceAdapter(this, Face.faceNames));
		}
		hiddenBoard(edit);
	}

	/**
	 * Only swaps the grid and icons back; it does not open the soft keyboard.
	 */
	private void hiddenFace() {
		faceGrid.setVisibility(View.GONE);
		keyboard.setVisibility(View.GONE);
		face.setVisibility(View.VISIBLE);
	}

	/**
	 * Offers take photo and album, plus clear when an image is attached. Item indices 0, 1 and 2
	 * follow that order, so clear is reachable only when the third entry exists.
	 */
	private void pickPicture() {
		String title = getString(R.string.choice_image_title);
		Boolean hasImage = (Boolean) contentPic.getTag();
		String[] items;
		if (null != hasImage && hasImage) {
			items = new String[] { getString(R.string.choice_take_photo),
					getString(R.string.choice_phone_album),
					getString(R.string.choice_photo_clear) };
		} else {
			items = new String[] { getString(R.string.choice_take_photo),
					getString(R.string.choice_phone_album) };
		}

		new AlertDialog.Builder(this).setTitle(title)
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						if (item == 0) { // 拍照
							takePicture();
						} else if (item == 1) {
							Intent intent = new Intent();
							intent.setType("image/*");
							intent.setAction(Intent.ACTION_GET_CONTENT);
							startActivityForResult(intent, ActivityRequestCodes.PHONE_ALBUM);
						} else if (item == 2) { // 清除
							// Clearing sets the tag to false, which the publish and share code
							// treat as no image; imageFilepath is left unchanged.
							contentPic.setImageBitmap(null);
							contentPic.setTag(false);
						}
					}
				}).show();
	}

	private void takePicture() {
		// The camera writes its full-size output into the temp file through EXTRA_OUTPUT.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		startActivityForResult(intent, ActivityRequestCodes.TAKE_PIC_REQUEST_CODE);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Routes picture results into the crop flow, and request code 100 to the Tencent
		// authorization started in weiboClickListener.
		switch (requestCode) {
		case ActivityRequestCodes.PHONE_ALBUM:
			fromAlbum(resultCode, data);
			break;
		case ActivityRequestCodes.TAKE_PIC_REQUEST_CODE:
				takePic(resultCode, data);
			break;
		case ActivityRequestCodes.USER_CUT_PIC:cutReturn(resultCode,data);
			break;
		case 100:
			weiboButton.setClickable(true);
			// Result code 2 from the authorization web view carries the OAuthV2 object under
			// "oauth"; any other result only re-enables the icon.
			if(resultCode == 2){
				OAuthV2 oAuth = (OAuthV2) data.getExtras().getSerializable("oauth");
				Editor editor = preferences.edit();
				editor.putString("tencent_token", oAuth.getAccessToken());
				editor.putString("tencent_id", oAuth.getOpenid());
				// Expiry is stored as an absolute time: now plus expires-in seconds times 1000, so
				// 604800 seconds gives now plus 604,800,000 ms, which weiboClickListener later
				// compares with the clock.
				editor.putLong("tencent_mExpiresTime", System.currentTimeMillis() + Long.parseLong(oAuth.getExpiresIn()) * 1000);
				editor.putBoolean("tencent_state", true);
				editor.commit();
				linkshopApplication.getoAuthV2().setAccessToken(oAuth.getAccessToken());
				linkshopApplication.getoAuthV2().setOpenid(oAuth.getOpenid());
				tencent.setImageResource(R.drawable.tencent_c);
				tencent.setTag(1);
				weiboButton.setClickable(true);
				// Binds the account on the server with opentype 2 for this service; the Sina path
				// sends 1.
				Map<String,Object> params = new HashMap<String,Object>();
				params.put("account",userDO.getAccount());
				params.put("opentype",2);
				params.put("dotype",1);
				params.put("opentoken",oAuth.getAccessToken());
				params.put("openid",oAuth.getOpenid());
				request(params);
			}
			break;
		default:
			break;
		}
	}

	private void cutReturn(int resultCode,Intent data){
		// After a successful crop, the temp file holds the cropped image; it becomes the preview,
		// sets the attached-image flag and becomes the share upload path.
		if(resultCode==Activity.RESULT_OK){
            if (file.exists()) {
            	Bitmap bitmap = ((BitmapDrawable)Drawable.createFromPath(file.getAbsolutePath())).getBitmap();
            	// the reposts send the cropped picture that the server receives
            	imageFilepath = file.getPath();
                contentPic.setTag(true);
                contentPic.setImageBitmap(bitmap);
            }
		}
	}
	
	private void fromAlbum(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && null != data) {
			// The album file path is looked up first, then the picture goes through cropping,
			// after which cutReturn replaces imageFilepath with the cropped file.
			Uri originalUri = data.getData();
			imageFilepath = getFileFromUri(originalUri);
			if (null != originalUri) {
				startPhotoZoom(originalUri);
			}
		}
	}

	private void takePic(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			Bitmap bitmap;
			// The bitmap is only checked for null, taken from the thumbnail extra or decoded from
			// uri; cropping always starts from the temp file uri.
			if (null != data && null != data.getExtras()) {
				bitmap = (Bitmap) data.getExtras().get("data");
			} else {
				bitmap = uri2Bitmap(uri);
			}
			if (null != bitmap) {
				startPhotoZoom(uri);
			}
		}
	}
	
	public void startPhotoZoom(Uri uri) {  
        // Asks a crop activity to write JPEG output into the temp file, which cutReturn reads when
        // USER_CUT_PIC returns.
        Intent intent = new Intent("com.android.camera.action.CROP");  
        intent.setDataAndType(uri, "image/*");  
        intent.putExtra("crop", "true");  
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));  
        intent.putExtra("outputFormat", "JPEG"); 
        startActivityForResult(intent, ActivityRequestCodes.USER_CUT_PIC);  
    }  

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and sent through handleBack, so the keyboard is hidden and the
		// slide-out transition plays.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handleBack(null);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private Bitmap uri2Bitmap(Uri uri) {
		ContentResolver cr = this.getContentResolver();
		Bitmap bitmap = null;
		// Returns null when the image cannot be read, because the IOException is swallowed.
		try {
			bitmap = android.provider.MediaStore.Images.Media.getBitmap(cr, uri);
		} catch (IOException e) {
		}
		return bitmap;
	}

	public void handleBack(View v) {
		// Hides the keyboard and waits 100 ms on the calling thread before finishing; the custom
		// transition is applied from API level 5.
		hiddenBoard(edit);
		SystemClock.sleep(100);
		finish();
		if (Integer.parseInt(Build.VERSION.SDK) >= 5) {
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		}
	}

	public void handleImage(View v) {
		Boolean hasImage = (Boolean) contentPic.getTag();
		// Reopens the chooser only when a picture is already attached.
		if (hasImage != null && hasImage) {
			pickPicture();
		}
	}

	// 查询图片在本地的文件路径
	private String getFileFromUri(Uri uri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		// managedQuery ties the cursor to the activity's lifecycle; a null uri skips the query and
		// gives null.
		Cursor actualimagecursor = null == uri ? null : managedQuery(uri, proj, null, null, null);
		// a provider without a file column, or no picture at all, gives no path
		if (null == actualimagecursor || actualimagecursor.getColumnIndex(MediaStore.Images.Media.DATA) < 0 || !actualimagecursor.moveToFirst()) {
			return null;
		}
		int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		String img_path = actualimagecursor.getString(actual_image_column_index);
		return img_path;
	}
	
	//三方授权开始
	private OnClickListener weiboClickListener = new OnClickListener(){
		@Override
		public void onClick(View v){
			// Disables the tapped icon while the tap is handled. An icon at 1 is switched off and
			// its token dropped; at 0, a saved token that has not expired is restored, otherwise
			// authorization starts.
			SinaWeiboPublishActivity.this.weiboButton = v;
			v.setClickable(false);
			switch(v.getId()){
				case R.id.sina_pic:{
					if ((Integer) sina.getTag() == 1) {
						sina.setTag(0);
						sina.setImageResource(R.drawable.sina_none_c);
						linkshopApplication.setAccessToken(null);
						v.setClickable(true);
					}else{
						boolean sina_state = preferences.getBoolean("sina_state", false);
						if(sina_state){
							String token = preferences.getString("sina_token", null);
							String expire_in = preferences.getString("sina_expire_in", null);
							long mExpiresTime = preferences.getLong("sina_mExpiresTime", 0);
							// A saved Sina login is reused only when the token and expiry string
							// exist and the stored absolute expiry is still in the future.
							if(token != null && expire_in != null && mExpiresTime > System.currentTimeMillis()){
								linkshopApplication.setAccessToken(new Oauth2AccessToken(token, expire_in));
								sina.setImageResource(R.drawable.sina_c);
								sina.setTag(1);
								v.setClickable(true);
							}else{
								// The authorization result comes back to AuthDialogListener; the
								// icon is re-enabled at once rather than on completion.
								Weibo weibo = Weibo.getInstance("YOUR_SINA_APP_KEY", "http://www.shop-portal.example");
								weibo.authorize(SinaWeiboPublishActivity.this, new AuthDialogListener());
								v.setClickable(true);
							}
						}else{
							Weibo weibo = Weibo.getInstance("YOUR_SINA_APP_KEY", "http://www.shop-portal.example");
							weibo.authorize(SinaWeiboPublishActivity.this, new AuthDialogListener());
							v.setClickable(true);
						}
					}
					break;
				}
				case R.id.tencent_pic:{
					if ((Integer)tencent.getTag() == 1) {
						tencent.setTag(0);
						tencent.setImageResource(R.drawable.tencent_none_c);
						linkshopApplication.getoAuthV2().setAccessToken(null);
						v.setClickable(true);
					}else{
						boolean tencent_state = preferences.getBoolean("tencent_state", false);
						if(tencent_state){
							String token = preferences.getString("tencent_token", null);
							String tencent_id = preferences.getString("tencent_id", null);
							long mExpiresTime = preferences.getLong("tencent_mExpiresTime", 0);
							// A saved Tencent login needs the token, the open id and a future
							// expiry; it is then copied into the shared OAuthV2 object.
							if(token != null && tencent_id != null && mExpiresTime > System.currentTimeMillis()){
								linkshopApplication.getoAuthV2().setAccessToken(token);
				            	linkshopApplication.getoAuthV2().setOpenid(tencent_id);
								tencent.setImageResource(R.drawable.tencent_c);
								tencent.setTag(1);
								v.setClickable(true);
							}else{
								// The web view returns through onActivityResult with request code
								// 100, where weiboButton is re-enabled.
								Intent intent = new Intent(SinaWeiboPublishActivity.this,OAuthV2AuthorizeWebView.class);
								intent.putExtra("oauth", linkshopApplication.getoAuthV2());
								startActivityForResult(intent, 100);
							}
						}else{
							Intent intent = new Intent(SinaWeiboPublishActivity.this,OAuthV2AuthorizeWebView.class);
							intent.putExtra("oauth", linkshopApplication.getoAuthV2());
							startActivityForResult(intent, 100);
						}
					}
					break;
				}
				default:break;
			}
		}
	};
	//三方用户授权获取
	class AuthDialogListener implements WeiboAuthListener {
	    @Override
	    public void onComplete(Bundle values) {
	        // Saves the Sina token, expiry string and absolute expiry, turns the icon on, binds
	        // the account on the server with opentype 1, then clears WebView cookies.
	        String token = values.getString("access_token");
	        String expires_in = values.getString("expires_in");
	        String uid = values.getString("uid");
	        Editor editor = preferences.edit();
			editor.putString("sina_token", token);
			editor.putString("sina_expire_in", expires_in);
			editor.putLong("sina_mExpiresTime", System.currentTimeMillis() + Long.parseLong(expires_in) * 1000);
			editor.putBoolean("sina_state", true);
			editor.commit();
	        linkshopApplication.setAccessToken(new Oauth2AccessToken(token, expires_in));
	        sina.setImageResource(R.drawable.sina_c);
	        sina.setTag(1);
	        Map<String,Object> params = new HashMap<String,Object>();
			params.put("account",userDO.getAccount());
			params.put("opentype",1);
			params.put("dotype",1);
			params.put("opentoken",token);
			params.put("openid",uid);
			params.put("expire_in", expires_in);
			request(params);
			clearCookie();
	    }
	    /**
	     * Errors and cancel leave the icon off and save nothing.
	     */
	    @Override
	    public void onWeiboException(WeiboException e) {}
	    @Override
	    public void onError(WeiboDialogError e) {}
	    @Override
	    public void onCancel() {}
	}
	//传送授权token
	private void request(Map<String,Object> params){
		// Sends each map entry as a parameter to the bind URL; a null or empty map sends none.
		baiduListenerEvent();
		RemoteManager remoteManager = RemoteManager.getFullFeatureRemoteManager();
		Request request = remoteManager.createQueryRequest(Config.getConfig()
				.getProperty("linkshop.bind.url"));
		if (params != null && params.size() > 0) {
			for (Entry<String, Object> entry : params.entrySet()) {
				request.addParameter(entry.getKey(), entry.getValue());
			}
		}
		// ThreadAid is given this activity, which receives the outcome in onPostExecute.
		linkshopApplication.asyInvoke(new ThreadAid(this, request));
	}

	@Override
	public void onPostExecute(Response response) {
		// Any nonzero code means the token did not reach the server; the toast goes through
		// runOnUiThread whichever thread delivers this callback.
		if(response.getCode()!=0){
			this.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(SinaWeiboPublishActivity.this, "token上传服务器失败",Toast.LENGTH_SHORT).show();
				}
			});
		}
    }
	
	private void clearCookie() {
		// Creates the sync manager before using CookieManager, then removes every WebView cookie
		// after a Sina authorization.
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
	}
}
