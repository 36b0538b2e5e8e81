/*
 * Shows one forum thread fetched by id, with its HTML body, paged comments, previous/next
 * navigation, sharing, and a comment composer that can attach a cropped photo. onCreate reads the
 * id and type from the extras and calls request(), which runs a ThreadHelper job behind a progress
 * dialog. That dialog's dismissal drives onDismiss, which builds the view and fills it from the
 * Future's Response. Further comment pages come back through ThreadAid into onPostExecute, which
 * appends them to the thread's comment list and rebuilds every row. A shared Handler turns
 * background messages into toasts or a full-screen image popup whose touch listener drags and
 * pinch-zooms the picture through a Matrix, while publishing reports back through
 * PublishDismissListener, which reloads the thread.
 */
package com.quaralix.linkshop.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.FloatMath;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaralix.linkshop.R;
import com.quaralix.linkshop.activities.common.ActivityRequestCodes;
import com.quaralix.linkshop.activities.common.AsLoadTextView;
import com.quaralix.linkshop.activities.common.BaseActivity;
import com.quaralix.linkshop.activities.common.Face;
import com.quaralix.linkshop.activities.common.FaceAdapter;
import com.quaralix.linkshop.activities.common.ThreadAid;
import com.quaralix.linkshop.activities.common.ThreadHelper;
import com.quaralix.linkshop.activities.common.ThreadListener;
import com.quaralix.linkshop.androidext.AdapterForLinearLayout;
import com.quaralix.linkshop.androidext.CallBackOauthEvent;
import com.quaralix.linkshop.androidext.LinearLayoutForListView;
import com.quaralix.linkshop.androidext.SocialDialog;
import com.quaralix.linkshop.biz.CommentDO;
import com.quaralix.linkshop.biz.JSONHelper;
import com.quaralix.linkshop.biz.TextviewLoadHtml;
import com.quaralix.linkshop.biz.ThreadDO;
import com.quaralix.linkshop.biz.UserDO;
import com.quaralix.linkshop.biz.enums.CommentTypeEnum;
import com.quaralix.linkshop.common.ImageUtil;
import com.quaralix.linkshop.common.MobileUseInfo;
import com.quaralix.linkshop.common.ProgressCallback;
import com.quaralix.linkshop.common.UserDOHolder;
import com.quaralix.linkshop.config.Config;
import com.quaralix.linkshop.localcache.ImageCache;
import com.quaralix.linkshop.remote.RemoteManager;
import com.quaralix.linkshop.remote.Request;
import com.quaralix.linkshop.remote.Response;
import com.quaralix.linkshop.util.BitmapUtil;
import com.quaralix.linkshop.util.CollectionUtil;
import com.quaralix.linkshop.util.DateUtil;
import com.quaralix.linkshop.util.MD5;
import com.quaralix.linkshop.util.StringUtil;
import com.quaralix.linkshop.util.TextUtil;
import com.tencent.weibo.api.TAPI;
import com.tencent.weibo.oauthv2.OAuthV2;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

public class ThreadDetailActivity extends BaseActivity implements
														DialogInterface.OnDismissListener,ThreadListener
{
	
	/**
	 * Set by request() and read by onDismiss once the loading dialog closes; while it is null,
	 * onDismiss only builds the view.
	 */
	private Future<Response> responseFuture;
	
	/**
	 * Starts as a shell that carries only the id from the extras and is replaced by the parsed
	 * detail in onDismiss; its comment list and comment page are the paging state shared by
	 * requestComment and onPostExecute.
	 */
	private ThreadDO threadDO;
	
	private LinearLayoutForListView linearLayoutForListView;
	private AdapterForLinearLayout layoutAdapter;
	
	private Button nextBtn;
	private Button prefixBtn;
	
	private RelativeLayout publishLayout;
	private LinearLayout pinlunLayout;
	private LinearLayout scrollView;
	private ScrollView sView;
	
	/**
	 * True while the image popup is open; the handler ignores further popup messages until this is
	 * false, so popups never stack.
	 */
	private boolean hasShowPopup = false;
	
	// 评论布局
	private EditText edit;
	private EditText et;
	private ImageButton face;
	private ImageButton keyboard;
	private ImageButton pic;
	private GridView faceGrid;
	private boolean isReplyLoad;
	
	/**
	 * Screen bounds of the image inside the popup, refreshed after every touch event; a finger
	 * going down outside them closes the popup.
	 */
	private Rect rect;
	private LinearLayout footer;
	private TextView loadMoreTv;
	private ProgressBar footLoadMoreProgressBar;
	private TextView timeAndCommentNumTv;
	private AsLoadTextView altv;
	private TextView contentTv;
	// 显示原始图片
	private ImageView contentPic;
	private String prefixContent;
	private TextView noCommentTv;
	
	private TextView touTitleTV;
	// 标题
	private TextView titleTv;
	
	/**
	 * The type extra, copied onto each freshly parsed ThreadDO in onDismiss; it is 0 when the
	 * extra is absent.
	 */
	private int type;
	private ImageButton image_canale;
	/**
	 * Temporary JPEG in the local image cache, used both as camera output and as crop output; file
	 * and uri are set up in initView.
	 */
	private File file;
	private Uri uri;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle bundle = this.getIntent().getExtras();
		
		threadDO = new ThreadDO();
		// Without extras the id is never set, and the detail request still goes out with whatever
		// id ThreadDO holds by default.
		if (bundle != null) {
			long id = bundle.getLong("id", 0);
			type = bundle.getInt("type", 0);
			System.out.println("id:" + id + ",type;" + type);
			threadDO.setId(id);
		}
		
		// The request is sent before any content view exists; the layout is only set in onDismiss
		// after the loading dialog closes.
		this.request();
		// Assigned after request() is started; the preferences are only used in onActivityResult
		// to store the Tencent token.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
	}
	
	
	
	private SharedPreferences preferences;
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Registration is paired with onPause, so onEventMainThread receives CallBackOauthEvent
		// only while this screen is resumed.
		EventBus.getDefault().register(this);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		EventBus.getDefault().unregister(this);
	}
	
	/**
	 * Queries the thread-detail URL with the id. The dialog's dismiss listener is this activity,
	 * so closing the dialog is what makes onDismiss read the result. It is called again after a
	 * successful publish to reload.
	 */
	private void request()
	{
		RemoteManager remoteManager = RemoteManager.getFullFeatureRemoteManager();
		Request request = remoteManager.createQueryRequest(Config.getConfig()
				.getProperty("linkshop.threaddetail.url"));
		request.addParameter("id", threadDO.getId());
		ProgressDialog progressDialog = showProgressDialog(R.string.app_read_data);
		progressDialog.setOnDismissListener(this);
		responseFuture = linkshopApplication.asyInvoke(new ThreadHelper(progressDialog,
				request));
	}
	
	private PopupWindow mPopupWindow;
	private ImageView mImageView;
	/**
	 * Touch state for the popup: DRAG is set by the first finger, ZOOM by a second finger more
	 * than 10 px away, and NONE whenever any finger lifts.
	 */
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	private Matrix matrix = null;
	// 保存移动过程中的矩阵值
	private Matrix savedMatrix = new Matrix();
	private int mode = NONE;
	// 拖动时的起点
	private PointF start = new PointF();
	// 缩放开始时两点的距离
	private float oldDist;
	// 缩放的中心点
	private PointF mid = new PointF();
	private Bitmap bm = null;
	/**
	 * Built with the no-argument constructor while the activity is created, so it is bound to the
	 * main thread's looper and background loaders can post UI work through it.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			// Each code only shows the toast text given here; codes not listed are ignored.
			switch (msg.what) {
			case -8:
				Toast.makeText(ThreadDetailActivity.this, "微信4.2以上支持此功能", Toast.LENGTH_SHORT)
						.show();
				break;
			case -9:
				Toast.makeText(ThreadDetailActivity.this, "分享到朋友圈失败", Toast.LENGTH_SHORT).show();
				break;
			case 9:
				Toast.makeText(ThreadDetailActivity.this, "正在启动分享...", Toast.LENGTH_SHORT).show();
				break;
			case 99:
				// Code 99 carries the cached image path in obj; it opens the popup only if none is
				// already showing.
				if (!hasShowPopup) {
					ThreadDetailActivity.this.showPopupWindow(msg.obj.toString());
				}
				break;
			case 0:
				Toast.makeText(ThreadDetailActivity.this, "发布成功", Toast.LENGTH_SHORT).show();
				break;
			case -1:
				Toast.makeText(ThreadDetailActivity.this, "发布失败", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Inflates a fresh full-screen, focusable popup with a transparent background each time
	 * showPopupWindow runs, and hooks the drag/zoom listener to its image view.
	 */
	private void initPopupWindow()
	{
		View imageWindow = ((LayoutInflater) ThreadDetailActivity.this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup, null);
		mPopupWindow = new PopupWindow(imageWindow, LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT, true);
		ColorDrawable dw = new ColorDrawable(0x0000000);
		mPopupWindow.setBackgroundDrawable(dw);
		mImageView = (ImageView) imageWindow.findViewById(R.id.image_view);
		mImageView.setOnTouchListener(image_touch_listener);
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
		{
			public void onDismiss()
			{
				// Resets hasShowPopup so that the next code 99 message can open the popup again.
				mPopupWindow.dismiss();
				hasShowPopup = false;
			}
		});
	}
	
	/** 缩小图片 */
	private void small()
	{
		// Scales the bitmap uniformly so that its width becomes 4/5 of the screen width, and
		// replaces bm with the scaled copy. Example: on a 720-px-wide screen a 360×240 bitmap gets
		// 720*4/5 = 576, a scale of 1.6, and becomes 576×384.
		float scaleW = (float) 1.0;
		float scaleH = (float) 1.0;
		int bmpW = bm.getWidth();
		int bmpH = bm.getHeight();
		double scale = (float) (dm.widthPixels * 4 / 5) / bmpW;
		scaleW = (float) (scaleW * scale);
		scaleH = (float) (scaleH * scale);
		Matrix mt = new Matrix();
		mt.postScale(scaleW, scaleH);
		bm = Bitmap.createBitmap(bm, 0, 0, bmpW, bmpH, mt, true);
	}
	
	/** 移动到中央 */
	private void move()
	{
		// Shifts the image right by 1/10 of the screen width, which together with the 4/5 width
		// from small() centres it. Vertically it is centred when it is shorter than the screen,
		// otherwise it is pushed down by 2/10 of the width. Example: on a 1280-px-tall screen a
		// 384-px-tall image gets dy = (1280-384)/2 = 448.
		matrix.postTranslate(dm.widthPixels / 10, dm.heightPixels - bm.getHeight() > 0 ? (dm.heightPixels - bm.getHeight()) / 2
				: (dm.widthPixels * 2 / 10));
		mImageView.setImageMatrix(matrix);
	}
	
	public void showPopupWindow(String imgPath)
	{
		try {
			matrix = new Matrix();
			initPopupWindow();
			// imgPath is relative to the linkshop folder on external storage; a failed decode
			// returns null and no popup is shown.
			bm = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + File.separator
					+ "linkshop" + File.separator + imgPath);
			if (bm != null) {
				small();
				mImageView.setImageBitmap(BitmapUtil.addBitmapFrame(bm));
				// The translation is applied after the image is set, so the matrix from move()
				// positions the framed bitmap.
				move();
				mPopupWindow.showAtLocation(findViewById(R.id.thread_detail_main_frame),
						Gravity.CENTER, 0, 0);
				hasShowPopup = true;
			}
			
		} catch (OutOfMemoryError e) {
			// Catching OutOfMemoryError lets an oversized image end in a "not enough memory" toast
			// instead of a crash; the popup stays hidden.
			System.gc();
			toastShort("内存不足");
		}
	}
	
	private View.OnTouchListener image_touch_listener = new View.OnTouchListener()
	{
		
		public boolean onTouch(View v, MotionEvent event)
		{
			// Masking strips the pointer index, so a second finger's ACTION_POINTER_DOWN/UP match
			// their cases.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			// 主点按下
			case MotionEvent.ACTION_DOWN:
				// The bounds are computed lazily on the first touch; after that the end of every
				// event refreshes them.
				if (rect == null) {
					rect = getCurrentImageBound();
				}
				// A tap outside the image closes the popup, and break skips entering DRAG, though
				// the matrix is still applied and rect refreshed below.
				if (rect != null && !rect.contains((int) event.getX(), (int) event.getY())) {
					mPopupWindow.dismiss();
					hasShowPopup = false;
					break;
				}
				// The matrix and the touch point are snapshotted so that each MOVE recomputes from
				// the start instead of piling up small deltas.
				savedMatrix.set(matrix);
				start.set(event.getX(), event.getY());
				mode = DRAG;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				oldDist = spacing(event);
				// Two fingers closer than 10 px are ignored because tiny start distances would
				// give huge scale ratios; the mode then stays as it was.
				if (oldDist > 10f) {
					savedMatrix.set(matrix);
					midPoint(mid, event);
					mode = ZOOM;
				}
				break;
			// 手指离开屏幕
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				mode = NONE;
				break;
			case MotionEvent.ACTION_MOVE:
				if (mode == DRAG) {
					// The total offset since the finger went down is applied to the snapshot.
					// Example: down at (100,200) and now at (130,180) translates by (30,-20).
					matrix.set(savedMatrix);
					matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
				} else if (mode == ZOOM) {
					float newDist = spacing(event);
					if (newDist > 10f) {
						matrix.set(savedMatrix);
						// The ratio is taken against the distance at the second finger's down,
						// around the fingers' midpoint. Example: 200 px growing to 300 px scales
						// by 1.5.
						float scale = (newDist / oldDist);
						matrix.postScale(scale, scale, mid.x, mid.y);// 縮放
					}
				}
				break;
			}
			mImageView.setImageMatrix(matrix);
			// Refreshing after every event keeps the next down's hit test in line with the image's
			// current position and size.
			rect = getCurrentImageBound();
			return true;
		}
	};
	
	/**
	 * Reads the translation from matrix slots 2 and 5 and the X scale from slot 0, and applies
	 * that one scale to both sides because zooming is uniform. Example: a 576×384 drawable at
	 * scale 1.5 translated by (72,448) gives (72,448,936,1024).
	 */
	private Rect getCurrentImageBound()
	{
		Matrix matrix = mImageView.getImageMatrix();
		Rect rect = mImageView.getDrawable().getBounds();
		float[] values = new float[9];
		matrix.getValues(values);
		Rect r = new Rect();
		r.left = (int) values[2];
		r.top = (int) values[5];
		r.right = (int) (r.left + rect.width() * values[0]);
		r.bottom = (int) (r.top + rect.height() * values[0]);
		return r;
	}
	
	/** 两点的距离* */
	private float spacing(MotionEvent event)
	{
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		// Distance between the first two pointers; it is only called on POINTER_DOWN or in ZOOM
		// mode, where two pointers exist.
		return FloatMath.sqrt(x * x + y * y);
	}
	
	/** 两点的中点* */
	private void midPoint(PointF point, MotionEvent event)
	{
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}
	
	/**
	 * Runs when the loading dialog closes. initView comes first so that the views exist even when
	 * the request failed. Any exception from get(), the cast or the parsing is logged and leaves
	 * the page partly filled.
	 */
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		this.initView();
		if (responseFuture != null) {
			try {
				Response response = responseFuture.get();
				if (!response.isSuccess()) {
					alert(response.getMessage());
				} else {
					// Replaces the shell ThreadDO, so id, neighbours, comments and paging now all
					// come from the response.
					threadDO = JSONHelper.json2ThreadDetail((JSONObject) response.getModel());
					threadDO.setType(type);
					// Only normal threads get this heading; otherwise the layout's own text stays.
					if(threadDO.isNormal()){
						touTitleTV.setText("帖子详情");
					}
					titleTv.setText(formatTitle(threadDO.getTitle()));
					timeAndCommentNumTv.setText(formatTimeAndCommentNum(threadDO));
					// Next/previous buttons are shown only for positive ids, which handleNext and
					// handlePrefix rely on.
					if (threadDO.getNextId() > 0) {
						this.setViewVisible(nextBtn);
					} else {
						this.setViewGone(nextBtn);
					}
					if (threadDO.getPrefixId() > 0) {
						this.setViewVisible(prefixBtn);
					} else {
						this.setViewGone(prefixBtn);
					}
					TextviewLoadHtml textviewLoadHtml = new TextviewLoadHtml();
					textviewLoadHtml.setLinkshopApplication(linkshopApplication);
					textviewLoadHtml.setContent(threadDO.getContent());
					textviewLoadHtml.setTv(contentTv);
					textviewLoadHtml.setDefaultImage(defaultImg140);
					textviewLoadHtml.setHandle(handler);
					// The body HTML loads asynchronously; altv is kept so that the back key can
					// notify it.
					altv = new AsLoadTextView(textviewLoadHtml);
					linkshopApplication.asyCall(altv);
					
					// 展示评论
					noCommentTv = (TextView) findViewById(R.id.thread_detail_no_comments);
					// The page is reset to 1 on every load, so the first load-more asks for page
					// 2.
					threadDO.setCommentPage(1);
					if (CollectionUtil.isEmpty(threadDO.getCommentDOList())) {
						this.setViewVisible(noCommentTv);
					} else {
						// The load-more footer is only built when there are comments; with none,
						// just the no-comments text shows.
						this.initCommentView();
						this.setViewVisible(footer);
						this.setViewGone(footLoadMoreProgressBar, noCommentTv);
						viewComments();
					}
					
				}
				
			} catch (Exception e) {
				logError(e.getMessage(), e);
			}
		}
	}
	
	private void initCommentView()
	{
		// The footer is appended to the content layout before the load_more ids are looked up, so
		// findViewById resolves them inside it.
		footer = (LinearLayout) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.btn_load_more_small, null);
		LinearLayout linearLayout = (LinearLayout) this
				.findViewById(R.id.thread_detial_content_linerLayout);
		linearLayout.addView(footer);
		
		loadMoreTv = (TextView) this.findViewById(R.id.load_more_tv);
		footLoadMoreProgressBar = (ProgressBar) this.findViewById(R.id.load_more_progress_bar);
		
	}
	
	private void viewComments()
	{
		// Rebuilds every row from the full comment list on each call, numbering floors from 1 in
		// list order; content is handed to the adapter as a TextviewLoadHtml to render.
		linearLayoutForListView.removeAllViews();
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		int index = 0;
		for (CommentDO temp : threadDO.getCommentDOList()) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("nick", temp.getNick());
			TextviewLoadHtml textviewLoadHtml = new TextviewLoadHtml();
			textviewLoadHtml.setDefaultImage(defaultImg140);
			textviewLoadHtml.setHandle(handler);
			textviewLoadHtml.setLinkshopApplication(linkshopApplication);
			textviewLoadHtml.setContent(temp.getContent());
			map.put("content", textviewLoadHtml);
			map.put("date", String.valueOf(DateUtil.format(temp.getTime())));
			map.put("floor", String.valueOf(++index) + "楼");
			map.put("reply", "回复");
			list.add(map);
		}
		
		// Remaining count is total minus loaded. Example: 35 comments with 20 loaded shows
		// "更多跟帖(还有15条)".
		int over = threadDO.getCommentNum() - threadDO.getCommentDOList().size();
		if (over > 0) {
			loadMoreTv.setText("更多跟帖(还有" + over + "条)");
		} else {
			loadMoreTv.setText("没有更多跟帖");
		}
		// The keys and view ids pair by position, so "reply" lands on thread_comments_comment, the
		// id startPublishActivity checks to keep a reply prefix.
		layoutAdapter = new AdapterForLinearLayout(this, list, R.layout.thread_comments,
				new String[] { "nick", "floor", "date", "content", "reply" }, new int[] {
						R.id.thread_comments_1_nick, R.id.thread_comments_1_floor,
						R.id.thread_comments_1_date, R.id.thread_comments_2_content,
						R.id.thread_comments_comment });
		linearLayoutForListView.setAdapter(layoutAdapter);
	}
	
	public void handleReply(View v)
	{
		// The view's tag holds the name being replied to and becomes the prefix "回复【name】: ". An
		// empty tag leaves prefixContent as it was read.
		prefixContent = (String) v.getTag();
		if (StringUtil.isNotEmpty(prefixContent)) {
			prefixContent = "回复【" + prefixContent + "】: ";
		}
		this.startPublishActivity(v);
	}
	
	private String formatTimeAndCommentNum(ThreadDO argThreadDO)
	{
		// Date as yyyy-MM-dd, then the author's nick and the comment count, joined with spaces.
		return DateUtil.format(argThreadDO.getPublishTime(), "yyyy-MM-dd") + " 作者:"
				+ argThreadDO.getUserNick() + " " + argThreadDO.getCommentNum() + "跟帖";
		
	}
	
	private void initView()
	{
		
		if (!this.isAlreadyInitView()) {
			this.setContentView(R.layout.thread_detail);
			touTitleTV = (TextView) this.findViewById(R.id.thread_detail_tou);
			titleTv = (TextView) this.findViewById(R.id.thread_detail_title);
			timeAndCommentNumTv = (TextView) this.findViewById(R.id.thread_detail_user_time);
			contentTv = (TextView) this.findViewById(R.id.thread_detail_content);
			linearLayoutForListView = (LinearLayoutForListView) this
					.findViewById(R.id.thread_detail_comment_list);
			
			prefixBtn = (Button) this.findViewById(R.id.thread_detail_prefix);
			nextBtn = (Button) this.findViewById(R.id.thread_detail_next);
			
			publishLayout = (RelativeLayout) this.findViewById(R.id.publish_linear);
			scrollView = (LinearLayout) this.findViewById(R.id.news_detial_content_linerLayout1);
			sView = (ScrollView) this.findViewById(R.id.content_scroll);
			pinlunLayout = (LinearLayout) this.findViewById(R.id.news_detial_content_linerLayout2);
			
			file = ImageCache.getLocalCacheManager().getTargetFile("quaralix_take_pic_temp.jpg");
			uri = Uri.fromFile(file);
			// setOverScrollMode exists only from API 9, hence the SDK check.
			if (Integer.parseInt(android.os.Build.VERSION.SDK) >= 9) {
				sView.setOverScrollMode(View.OVER_SCROLL_NEVER);
			}
		}
		
	}
	
	// 发布
	public void startPublishActivity(View v)
	{
		// A reply row's prefix is kept through the login it may ask for; a plain comment has none.
		if (v != null && v.getId() != R.id.thread_comments_comment) {
			prefixContent = null;
		}
		// Without a user, login opens for a result; loginResult then calls this again with a null
		// view, which keeps any reply prefix.
		UserDO userDO = UserDOHolder.getUser(this);
		if (userDO == null) {
			Intent intent = new Intent(this, LoginActivity.class);
			this.startActivityForResult(intent, ActivityRequestCodes.THREAD_DETAIL_LOGIN);
			// overridePendingTransition exists only from API 5.
			if (Integer.parseInt(android.os.Build.VERSION.SDK) >= 5) {
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		} else {
			// Hands the publisher the thread id, the reply type, any reply prefix, the title, the
			// share URL and the user; the outcome returns under THREAD_DETAIL_PUBLISH_COMMENT.
			Intent intent = new Intent(this, SinaWeiboPublishActivity.class);
			intent.putExtra("id", threadDO.getId());
			intent.putExtra("type", CommentTypeEnum.REPLY_THREAD.getId());
			intent.putExtra("prefixContent", prefixContent);
			intent.putExtra("title", threadDO.getTitle());
			intent.putExtra("url", threadDO.getShareUrl());
			intent.putExtra("userDO", userDO);
			this.startActivityForResult(intent, ActivityRequestCodes.THREAD_DETAIL_PUBLISH_COMMENT);
			if (Integer.parseInt(android.os.Build.VERSION.SDK) >= 5) {
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (altv != null) {
				// The async body loader is told about the back press before the normal handling
				// closes the screen.
				altv.isBack();
			}
			
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Album and camera results both lead to the crop, whose result lands in cutReturn. Login
		// and publish have their own codes, and code 100 with result 2 carries an OAuthV2 extra.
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
		case ActivityRequestCodes.THREAD_DETAIL_LOGIN:
			loginResult(resultCode, data);
			break;
		case ActivityRequestCodes.THREAD_DETAIL_PUBLISH_COMMENT:
			// A cancelled publish closes this screen too; any other result reloads the thread so
			// the new comment appears.
			if (resultCode == Activity.RESULT_CANCELED) {
				this.finish();
			} else {
				this.request();
			}
			break;
		case 100:
			if (resultCode == 2) {
				OAuthV2 oAuth = (OAuthV2) data.getExtras().getSerializable("oauth");
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("tencent_token", oAuth.getAccessToken());
				editor.putString("tencent_id", oAuth.getOpenid());
				// Stored as an absolute time in ms: now plus expiresIn seconds times 1000.
				// Example: "7200" gives now + 7,200,000. A non-numeric value makes parseLong
				// throw.
				editor.putLong(
						"tencent_mExpiresTime",
						System.currentTimeMillis()
								+ Long.parseLong(oAuth.getExpiresIn()) * 1000);
				editor.commit();
				TAPI tapi = new TAPI("2.a");
				// Posts the title and share URL; any exception becomes the "分享失败" toast.
				try {
					tapi.add(oAuth, "json",
							threadDO.getTitle() + ", 分享地址："
									+ threadDO.getShareUrl(), "");
					Toast.makeText(this, "分享成功", Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					Toast.makeText(this, "分享失败", Toast.LENGTH_LONG).show();
				}
			}
			break;
		default:
			break;
		}
	}
	
	private void loginResult(int resultCode, Intent data)
	{
		if (resultCode == Activity.RESULT_OK) {
			this.startPublishActivity(null);
		}
	}
	
	private boolean isAlreadyInitView()
	{
		return et != null;
	}
	
	@Override
	public void onPostExecute(final Response response)
	{
		this.setViewGone(footLoadMoreProgressBar);
		// A failed or missing response gives back the comment page it asked for.
		if (response == null || !response.isSuccess()) {
			// Rolling the page back makes the next tap retry the same page. Example: page 2 fails,
			// the page returns to 1, and the next tap asks for 2 again.
			threadDO.setCommentPage(threadDO.getCommentPage() - 1);
		}
		if (response != null) {
			if (response.isSuccess()) {
				try {
					List<CommentDO> currentCommentDOList = 
							JSONHelper.json2CommentList(((JSONObject) response.getModel()).getJSONObject("data"));
					if (CollectionUtil.isEmpty(currentCommentDOList)) {
						// An empty page hides the footer for good and leaves the rows as they are.
						this.setViewGone(footer);
						this.runOnUiThread(new Runnable()
						{
							public void run()
							{
								toastLong("已经没有更多评论");
								
							}
						});
						return;
					}
					// Appending keeps floor numbers continuous when viewComments renumbers the
					// whole list.
					threadDO.getCommentDOList().addAll(currentCommentDOList);
				} catch (JSONException e) {
					this.logError("parse comment json error", e);
					// On a parse error the new page is neither shown nor rolled back.
					return;
				}
				
				this.runOnUiThread(new Runnable()
				{
					public void run()
					{
						viewComments();
					}
				});
				
			} else {
				final String msg = response.getMessage();
				this.runOnUiThread(new Runnable()
				{
					public void run()
					{
						toastLong(msg);
					}
				});
			}
		}
	}
	
	public void handleBack(View v)
	{
		// Closes this screen with a right-slide transition on API 5 and later.
		this.finish();
		if (Integer.parseInt(android.os.Build.VERSION.SDK) >= 5) {
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		}
	}
	
	public void handleLoadMore(View v)
	{
		// The visible progress bar doubles as the in-flight flag, so repeated taps send no
		// duplicate page requests; onPostExecute hides it.
		if (footLoadMoreProgressBar.getVisibility() != View.VISIBLE) {
			this.setViewVisible(footLoadMoreProgressBar);
			this.requestComment();
		}
	}
	
	private void requestComment()
	{
		baiduListenerEvent();
		// The page is raised before sending; onPostExecute lowers it again if the request fails.
		threadDO.setCommentPage(threadDO.getCommentPage() + 1);
		RemoteManager remoteManager = RemoteManager.getFullFeatureRemoteManager();
		Request request = remoteManager.createQueryRequest(Config.getConfig()
				.getProperty("linkshop.threaddetail.url"));
		request.addParameter("id", threadDO.getId());
		request.addParameter("page", threadDO.getCommentPage());
		// ThreadAid is given this activity, so the result comes back through onPostExecute.
		linkshopApplication.asyInvoke(new ThreadAid(this, request));
	}
	
	private SocialDialog socialDialog;
	
	public void handleShare(View v)
	{
		baiduListenerEvent();
		String title = threadDO.getTitle();
		String shareUrl = threadDO.getShareUrl();
		// The shared text is "title, 分享地址：url"; the dialog receives the handler to post its
		// outcome codes.
		socialDialog = new SocialDialog(this, title + ", 分享地址：" + shareUrl, "", handler);
		socialDialog.show();
	}
	
	/**
	 * EventBus calls this on the main thread after an OAuth callback; it posts the same text as
	 * the code 100 path in onActivityResult.
	 */
	public void onEventMainThread(CallBackOauthEvent event)
	{
		System.out.println("callback");
		OAuthV2 oAuth = event.getOauth();
		TAPI tapi = new TAPI("2.a");
		try {
			tapi.add(oAuth, "json", threadDO.getTitle() + ", 分享地址："
					+ threadDO.getShareUrl(), "");
			Toast.makeText(this, "分享成功", Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Toast.makeText(this, "分享失败", Toast.LENGTH_LONG).show();
		}
	}
	
	public void handlePrefix(View v)
	{
		// No type extra is passed, so the opened screen gets type 0. Finishing afterwards keeps
		// one detail screen on the back stack.
		Intent intent = new Intent(this, ThreadDetailActivity.class);
		intent.putExtra("id", threadDO.getPrefixId());
		this.startActivity(intent);
		
		if (Integer.parseInt(android.os.Build.VERSION.SDK) >= 5) {
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		}
		
		this.finish();
		
	}
	
	public void handleNext(View v)
	{
		// Same as handlePrefix, but with the next id and a left-slide transition.
		Intent intent = new Intent(this, ThreadDetailActivity.class);
		intent.putExtra("id", threadDO.getNextId());
		this.startActivity(intent);
		
		if (Integer.parseInt(android.os.Build.VERSION.SDK) >= 5) {
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
		
		this.finish();
		
	}
	
	/*
	 * 监听
	 */
	private void setListeners()
	{
		edit.setOnClickListener(clickListener);
		contentPic.setOnClickListener(clickListener);
		pic.setOnClickListener(clickListener);
		face.setOnClickListener(clickListener);
		keyboard.setOnClickListener(clickListener);
		faceGrid.setOnItemClickListener(itemClickListener);
	}
	
	public void handlePublishClose(View v)
	{// 隐藏输入框
		// Hides the keyboard, shows the content and the publish bar again and hides the comment
		// panel; PublishDismissListener calls this with null after a successful publish.
		hiddenBoard(edit);
		scrollView.setVisibility(View.VISIBLE);
		pinlunLayout.setVisibility(View.GONE);
		publishLayout.setVisibility(View.VISIBLE);
	}
	
	/*
	 * OnClickListener
	 */
	private View.OnClickListener clickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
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
			
			default:
				break;
			}
		}
		
		/**
		 * 输入框获得焦点时收起表情
		 */
		private void focusEdit()
		{
			if (faceGrid.getVisibility() == View.VISIBLE) {
				faceGrid.setVisibility(View.GONE);
				face.setVisibility(View.VISIBLE);
				keyboard.setVisibility(View.GONE);
			}
		}
		
	};
	
	/*
	 * 表情点击
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			switch (parent.getId()) {
			case R.id.updater_faceGrid:
				// Positions past the end of Face.faceNames are ignored; valid ones append the
				// formatted face to the input.
				if (position < Face.faceNames.length) {
					edit.append(TextUtil.formatImage(Face.faceNames[position], ThreadDetailActivity.this));
				}
				break;
			
			default:
				break;
			}
		}
	};
	
	/**
	 * 显示表情
	 */
	private void showFace()
	{
		faceGrid.setVisibility(View.VISIBLE);
		keyboard.setVisibility(View.VISIBLE);
		face.setVisibility(View.GONE);
		
		// The face adapter is created once, on first display.
		if (faceGrid.getAdapter() == null) {
			faceGrid.setAdapter(new FaceAdapter(this, Face.faceNames));
		}
		
		hiddenBoard(edit);
	}
	
	/**
	 * 隐藏表情
	 */
	private void hiddenFace()
	{
		faceGrid.setVisibility(View.GONE);
		keyboard.setVisibility(View.GONE);
		face.setVisibility(View.VISIBLE);
		onFocusChange(edit, edit.hasFocus());
	}
	
	/**
	 * 选择图片
	 */
	private void pickPicture()
	{
		String title = getString(R.string.choice_image_title);
		String[] items = null;
		// The third "clear" option appears only when the preview's tag is true, and item indices
		// 0, 1, 2 follow the order of the items array.
		Boolean hasImage = (Boolean) contentPic.getTag();
		if (hasImage != null && hasImage) {
			items = new String[] { getString(R.string.choice_take_photo),
					getString(R.string.choice_phone_album),
					getString(R.string.choice_photo_clear) };
			
		} else {
			items = new String[] { getString(R.string.choice_take_photo),
					getString(R.string.choice_phone_album) };
		}
		for (String str : items) {
			Log.i("info", str);
		}
		new AlertDialog.Builder(this).setTitle(title).setItems(items, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int item)
						{
							if (item == 0) {
								Log.i("info", "item = 0");
								take();
							} else if (item == 1) {
								Log.i("info", "item = 1");
								Intent intent = new Intent();
								/* 开启Pictures画面Type设定为image */
								intent.setType("image/*");
								/* 使用Intent.ACTION_GET_CONTENT这个Action */
								intent.setAction(Intent.ACTION_GET_CONTENT);
								/* 取得相片后返回本画面 */
								startActivityForResult(intent, ActivityRequestCodes.PHONE_ALBUM);
							} else if (item == 2) {
								Log.i("info", "item = 2");
								contentPic.setImageBitmap(null);
								contentPic.setTag(false);
							}
						}
					}).show();
	}
	
	/**
	 * 拍照
	 */
	private void take()
	{
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes the full photo to the temporary file's uri.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		startActivityForResult(intent, ActivityRequestCodes.TAKE_PIC_REQUEST_CODE);
	}
	
	private void fromAlbum(int resultCode, Intent data)
	{
		if (resultCode == Activity.RESULT_OK && data != null) {
			Uri originalUri = data.getData(); // 获得图片的uri
			if (originalUri == null) {
				return;
			}
			startPhotoZoom(originalUri);
		}
	}
	
	private void takePic(int resultCode, Intent data)
	{
		if (resultCode == Activity.RESULT_OK) {
			
			Bitmap bm = null;
			// A "data" extra holds a bitmap from the camera; otherwise the temp file is read.
			// Either way the crop starts from the temp uri, and the bitmap only confirms that a
			// picture exists.
			if (data != null && data.getExtras() != null) {
				bm = (Bitmap) data.getExtras().get("data");
			} else {
				bm = uri2Bitmap(uri);
			}
			if (bm != null) {
				startPhotoZoom(uri);
			}
			
		}
	}
	
	public void startPhotoZoom(Uri uri)
	{
		// Requests a square crop whose side is the smaller screen dimension, e.g. 720×720 on a
		// 720×1280 screen, written back to the temp file.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		int min = Math.min(linkshopApplication.getMobileUserInfo().getHeight(), linkshopApplication
				.getMobileUserInfo().getWidth());
		intent.putExtra("outputX", min);
		intent.putExtra("outputY", min);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		intent.putExtra("outputFormat", "JPEG");
		startActivityForResult(intent, ActivityRequestCodes.USER_CUT_PIC);
	}
	
	private Bitmap uri2Bitmap(Uri uri)
	{
		ContentResolver resolver = getContentResolver();
		Bitmap bitmap = null;
		try {
			// An IOException is swallowed and yields null, which makes takePic skip the crop.
			bitmap = MediaStore.Images.Media.getBitmap(resolver, uri);
		} catch (IOException e) {
		}
		return bitmap;
	}
	
	private void cutReturn(int resultCode, Intent data)
	{
		if (resultCode == Activity.RESULT_OK) {
			if (file.exists()) {
				Bitmap newPhoto = ((BitmapDrawable) Drawable.createFromPath(file.getAbsolutePath()))
						.getBitmap();
				// A true tag marks that the composer holds an image; pickPicture, handleImage and
				// handlePublish all read it.
				contentPic.setTag(true);
				contentPic.setImageBitmap(newPhoto);
			}
		}
	}
	
	public void handleImage(View v)
	{
		// Tapping the preview reopens the chooser only when an image is present.
		Boolean hasImage = (Boolean) contentPic.getTag();
		if (hasImage != null && hasImage) {
			this.pickPicture();
		}
	}
	
	@Override
	public void handlePublish(View v)
	{
		RemoteManager remoteManager = RemoteManager.getFullFeatureRemoteManager();
		Request request = null;
		
		// typeId is REPLY_THREAD here, so this screen posts to the threadreply URL with a threadId
		// parameter.
		int typeId = CommentTypeEnum.REPLY_THREAD.getId();
		long id = threadDO.getId();
		if (CommentTypeEnum.REPLY_NEWS.getId() == typeId) {
			request = remoteManager.createPostRequest(Config.getConfig().getProperty(
					"linkshop.commentpublish.url"));
			request.addParameter("newsId", id);
		} else if (CommentTypeEnum.REPLY_THREAD.getId() == typeId) {
			request = remoteManager.createPostRequest(Config.getConfig().getProperty(
					"linkshop.threadreply.url"));
			request.addParameter("threadId", id);
		} else if (CommentTypeEnum.PUBLISH_SHUO.getId() == typeId) {
			request = remoteManager.createPostRequest(Config.getConfig().getProperty(
					"linkshop.shuopublish.url"));
		} else if (CommentTypeEnum.PUBLISH_THREAD.getId() == typeId) {
			request = remoteManager.createPostRequest(Config.getConfig().getProperty(
					"linkshop.threadpublish.url"));
			String title = "";
			if (StringUtil.isEmpty(title)) {
				this.toastLong("标题不能为空");
				return;
			}
			request.addParameter("title", title);
		} else if (CommentTypeEnum.REPLY_SHUO.getId() == typeId) {
			request = remoteManager.createPostRequest(Config.getConfig().getProperty(
					"linkshop.shuoreply.url"));
			request.addParameter("shuoId", id);
		}
		
		String content = String.valueOf(edit.getText());
		// Empty content stops before any request or dialog is created.
		if (StringUtil.isEmpty(content)) {
			this.toastLong("内容不能为空");
			return;
		}
		UserDO userDO = UserDOHolder.getUser(this);
		request.addParameter("content", content);
		request.addParameter("account", userDO.getAccount());
		request.addParameter("nick", userDO.getNick());
		request.addParameter("password", MD5.getMD5(userDO.getPassword().getBytes()));
		
		Boolean hasImage = (Boolean) contentPic.getTag();
		if (hasImage != null && hasImage) {
			// The image is taken back from the preview drawable and compressed to JPEG bytes.
			byte[] data = this
					.createPictureData(ImageUtil.change(contentPic.getDrawable()));
			if (data != null) {
				request.addBinaryItem("imageData", data);
			}
			
		}
		
		ProgressDialog progressDialog;
		// With an image, a determinate horizontal dialog fed by PublishProgressCallback is used
		// and cannot be cancelled; otherwise a plain progress dialog. Both report through
		// PublishDismissListener.
		if (request.getBinaryItems() != null && request.getBinaryItems().size() > 0) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.app_up_data));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMax(100);
			request.setUploadFileCallback(new PublishProgressCallback(progressDialog));
			progressDialog.setProgress(0);
			progressDialog.setCancelable(false);
			progressDialog.setOnDismissListener(new PublishDismissListener());
			progressDialog.show();
		} else {
			progressDialog = showProgressDialog(R.string.app_up_data);
			progressDialog.setOnDismissListener(new PublishDismissListener());
		}
		
		responsePublishFuture = linkshopApplication.asyInvoke(new ThreadHelper(progressDialog,
				request));
		
	}
	
	private Future<Response> responsePublishFuture;
	
	/**
	 * On dismissal it reads the publish result. Success toasts, closes the composer, clears the
	 * text and reloads the thread; failure toasts the server message; exceptions are only logged.
	 */
	private class PublishDismissListener implements DialogInterface.OnDismissListener
	{
		
		@Override
		public void onDismiss(DialogInterface dialog)
		{
			Response response = null;
			try {
				if (responsePublishFuture == null) {
					return;
				}
				response = responsePublishFuture.get();
				
			} catch (InterruptedException e) {
				logError(e.toString(), e);
			} catch (ExecutionException e) {
				logError(e.toString(), e);
			}
			
			if (response != null) {
				if (response.isSuccess()) {
					toastShort("发表成功");
					handlePublishClose(null);
					edit.setText("");
					request();
				} else {
					toastLong(response.getMessage());
				}
			}
			
		}
		
	}
	
	/**
	 * Quality is 100 on Wi-Fi and 60 otherwise. The stream's bytes are returned even when compress
	 * reports failure.
	 */
	private byte[] createPictureData(Bitmap bitmap)
	{
		if (bitmap == null) {
			return new byte[0];
		}
		
		int quality = 60;
		if (isNetWorkWifi()) {
			quality = 100;
		}
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		if (bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos)) {
			this.logDebug("create picture data success.");
		} else {
			this.logDebug("create picture data failed.");
		}
		return bos.toByteArray();
	}
	
	private boolean isNetWorkWifi()
	{
		return "wifi".equalsIgnoreCase(MobileUseInfo.getMobileUseInfo().getNetWork());
	}
	
	/**
	 * Turns uploaded byte counts into a percentage on the dialog. Updates are posted through the
	 * handler so the dialog changes on the main thread.
	 */
	class PublishProgressCallback implements ProgressCallback
	{
		
		private ProgressDialog progressDialog;
		private int maxSize = 0;
		
		public PublishProgressCallback(ProgressDialog progressDialog)
		{
			this.progressDialog = progressDialog;
		}
		
		@Override
		public void onException(Exception e)
		{
			logError(e.getMessage(), e);
		}
		
		@Override
		public void onFinish()
		{
			handler.post(new Runnable()
			{
				
				@Override
				public void run()
				{
					// Finishing still shows 99; the dialog's dismissal marks the end of the
					// upload.
					progressDialog.setProgress(99);
				}
			});
			
		}
		
		@Override
		public void onProgress(int downloadSize)
		{
			// Example: 50,000 of 200,000 bytes gives 25. The value is capped at 99, so the bar
			// never shows 100.
			int percent = (downloadSize * 100 / maxSize);
			if (percent >= 99) {
				percent = 99;
			}
			final int targetPercent = percent;
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					progressDialog.setProgress(targetPercent);
				}
			});
			
		}
		
		@Override
		public void onSetMaxSize(int maxSize)
		{
			// Clamped to at least 1 so that the percentage never divides by zero.
			this.maxSize = (maxSize < 1 ? 1 : maxSize);
		}
		
	}
}
