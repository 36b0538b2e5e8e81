/*
 * Shows one news article with its comments, and lets the reader open inline images full screen
 * with drag and pinch-zoom, bookmark the article locally, share it and post comments. onCreate
 * hands off to tryLoadDataBase, which shows a cached copy from NewsDetailDAO; on a cache miss,
 * request() fetches the article and onDismiss parses it once the progress dialog closes, then
 * writes the article and its comments back to the database. Comment paging is driven by newsDO's
 * comment page counter: requestComment increments it before each request, and onPostExecute rolls
 * it back on failure. handleLoadMore and publishCommentResult ask for the next page or a full
 * reload. Background work goes through linkshopApplication.asyCall/asyInvoke, and view updates
 * come back through the main-thread handler or runOnUiThread.
 */
package com.quaralix.linkshop.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.FloatMath;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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
import com.quaralix.linkshop.biz.NewsDO;
import com.quaralix.linkshop.biz.TextviewLoadHtml;
import com.quaralix.linkshop.biz.UserDO;
import com.quaralix.linkshop.biz.enums.CommentTypeEnum;
import com.quaralix.linkshop.common.UserDOHolder;
import com.quaralix.linkshop.config.Config;
import com.quaralix.linkshop.db.dao.CommentDAO;
import com.quaralix.linkshop.db.dao.DAOFactory;
import com.quaralix.linkshop.db.dao.DaoNames;
import com.quaralix.linkshop.db.dao.HouseNewsDAO;
import com.quaralix.linkshop.db.dao.NewsDetailDAO;
import com.quaralix.linkshop.db.entity.CommentInDB;
import com.quaralix.linkshop.db.entity.HouseNewsInDB;
import com.quaralix.linkshop.db.entity.NewsDetailInDB;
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

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsDetailActivity extends BaseActivity implements DialogInterface.OnDismissListener, ThreadListener {
    private TextView titleTv, timeAndCommentNumTv, contentTv;
    private LinearLayout pinlunLayout;
    private LinearLayoutForListView linearLayoutForListView;
    private Button nextBtn, prefixBtn;
    private NewsDO newsDO;
    private ProgressDialog progressDialog;
    private EditText et;
    /**
     * Future of the article request started in request(); onDismiss reads it once the shared
     * progress dialog closes, and stays null on a cache hit.
     */
    private Future<Response> responseFuture;
    private SharedPreferences preferences;
    /**
     * Loader for the article body, kept so onKeyDown can call isBack() on it when the back key is
     * pressed.
     */
    private AsLoadTextView altv;
    private TextView noCommentTv;
    private ProgressBar largeProgressBar;
    private RelativeLayout publishLayout;
    private LinearLayout scrollView;
    private ScrollView sView;
    private NewsDetailDAO newsDetailDAO;
    private CommentDAO commentDAO;
    private HouseNewsDAO houseNewsDAO;
    private WebView ad_view;
    private ImageView house_tag;
    /**
     * Read from the "subject" extra; handleShare appends a fixed suffix to the share text when it
     * is true.
     */
    private boolean fromSubject;
    /**
     * Optional "desc" extra, stored with a bookmark in startHouse; an empty string is stored when
     * it is null.
     */
    private String desc;

    //以下图片浏览相关
    private ImageView mImageView;
    private PopupWindow mPopupWindow;
    private final static int NONE = 0;
    private final static int DRAG = 1;   //拖动
    private final static int ZOOM = 2;   //缩放

    /**
     * Gesture state for the popup image: NONE between touches, DRAG after a one-finger down inside
     * the image, ZOOM after a second finger lands at least 10 px away from the first.
     */
    private int mode = NONE;
    /**
     * Null until showPopupWindow creates a fresh identity matrix for each popup; move() and the
     * touch listener then build on it.
     */
    private Matrix matrix = null;
    /**
     * Snapshot of matrix taken when a gesture starts; every move restores it before applying the
     * total offset or scale, so changes are measured from the gesture start rather than added per
     * event.
     */
    private Matrix savedMatrix = new Matrix();
    /**
     * Position of the first finger at ACTION_DOWN; drag offsets are measured from it.
     */
    private PointF start = new PointF();
    /**
     * Midpoint between the two fingers when zoom starts; scaling pivots on it.
     */
    private PointF mid = new PointF();
    private Bitmap bm = null;
    /**
     * Screen bounds of the displayed image, recomputed after every touch event, so the next
     * ACTION_DOWN can tell whether the tap fell outside the image.
     */
    private Rect rect;
    /**
     * Finger spacing when ZOOM began; the current spacing divided by it gives the scale factor.
     */
    private float oldDist;

    //以下分享弹出框相关
    private SocialDialog socialDialog;

    //以下评论相关
    private EditText edit;
    private ImageButton pic;
    private ImageButton image_canale;
    private ImageButton face;
    private ImageButton keyboard;
    private GridView faceGrid;
    /**
     * Future of the comment post started in handlePublish; PublishDismissListener reads it when
     * the upload dialog closes.
     */
    private Future<Response> responsePublishFuture;
    private LinearLayout footer;
    private ProgressBar footLoadMoreProgressBar;
    /**
     * True while the image popup is open; it keeps handler code 99 from opening a second popup on
     * top of it.
     */
    private boolean hasShowPopup = false;

    /**
     * Created as an instance field of the activity, so it is bound to the main thread's looper;
     * background runnables and helpers such as TextviewLoadHtml and SocialDialog post codes to it
     * for view updates.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Negative codes show failure toasts and non-negative ones show success or progress
            // toasts; 2 and 3 also switch house_tag's icon and set its tag to 1 or 0, which
            // startHouse reads to choose between insert and delete.
            switch (msg.what) {
                case -9:
                    Toast.makeText(NewsDetailActivity.this, "分享到朋友圈失败", Toast.LENGTH_SHORT).show();
                    break;
                case -8:
                    Toast.makeText(NewsDetailActivity.this, "微信4.2以上支持此功能", Toast.LENGTH_SHORT).show();
                    break;
                case -3:
                    Toast.makeText(NewsDetailActivity.this, "取消收藏失败", Toast.LENGTH_SHORT).show();
                    break;
                case -2:
                    Toast.makeText(NewsDetailActivity.this, "收藏失败", Toast.LENGTH_SHORT).show();
                    break;
                case -1:
                    Toast.makeText(NewsDetailActivity.this, "发布失败", Toast.LENGTH_SHORT).show();
                    break;
                case 0:
                    Toast.makeText(NewsDetailActivity.this, "发布成功", Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Toast.makeText(NewsDetailActivity.this, "收藏成功", Toast.LENGTH_SHORT).show();
                    house_tag.setImageResource(R.drawable.house_get);
                    house_tag.setTag(1);
                    break;
                case 3:
                    Toast.makeText(NewsDetailActivity.this, "取消收藏成功", Toast.LENGTH_SHORT).show();
                    house_tag.setImageResource(R.drawable.house_none);
                    house_tag.setTag(0);
                    break;
                case 9:
                    Toast.makeText(NewsDetailActivity.this, "正在启动分享...", Toast.LENGTH_SHORT).show();
                    break;
                // msg.obj is turned into a path under the external "linkshop" directory by
                // showPopupWindow.
                case 99:
                    //msg.obj为图片路径，弹出大图
                    if (!hasShowPopup) {
                        showPopupWindow(msg.obj.toString());
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Builds the article view for the "id" extra, which defaults to 0 when missing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        newsDO = new NewsDO();
        newsDetailDAO = (NewsDetailDAO) DAOFactory.getFactory(this).getDAO(DaoNames.NEWSDETAIL_DAO);
        commentDAO = (CommentDAO) DAOFactory.getFactory(this).getDAO(DaoNames.COMMENT_DAO);
        houseNewsDAO = (HouseNewsDAO) DAOFactory.getFactory(this).getDAO(DaoNames.HOUSE_DAO);
        preferences = PreferenceManager.getDefaultSharedPreferences(NewsDetailActivity.this);
        // Views must exist before the bundle is read, because the bookmark check and
        // tryLoadDataBase below write into them.
        initView();
        if (bundle != null) {
            long id = bundle.getLong("id", 0);
            desc = bundle.getString("desc");
            fromSubject = bundle.getBoolean("subject", false);
            Log.i("info", "id = " + id);
            Log.i("info", "desc = " + desc);
            newsDO.setId(id);
        }
        // A bookmarked article starts with the filled icon and tag 1; otherwise initView leaves
        // tag 0.
        if (houseNewsDAO.isHouse((int) newsDO.getId())) {
            house_tag.setImageResource(R.drawable.house_get);
            house_tag.setTag(1);
        }
        // The long id is narrowed to int here and in every DAO call in this class.
        tryLoadDataBase((int) newsDO.getId());
    }

    /**
     * Registration is paired with onPause, so onEventMainThread only receives OAuth callback
     * events while the activity is in the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }
    
    /**
     * Builds a new focusable, full-screen popup around R.layout.popup and wires the image's touch
     * listener; showPopupWindow calls it for every image shown.
     */
    private void initPopupWindow() {
        //获取弹出窗体视图
        View imageWindow = ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.popup, null);
        //创建弹出窗体
        mPopupWindow = new PopupWindow(imageWindow, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, true);
        //使得点击窗口之外的地方，返回键等能够关闭窗体
        ColorDrawable dw = new ColorDrawable(0);
        mPopupWindow.setBackgroundDrawable(dw);
        //为弹出窗体中的图片设置OnTouch事件
        mImageView = (ImageView) imageWindow.findViewById(R.id.image_view);
        mImageView.setOnTouchListener(image_touch_listener);
        // Clears hasShowPopup however the popup closes, whether by outside touch, back key or the
        // tap-outside check in the touch listener.
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mPopupWindow.dismiss();
                hasShowPopup = false;
            }
        });
    }

    /**
     * 缩放至4/5屏宽
     */
    private void small() {

        float scaleW = 1f;

        float scaleH = 1f;

        int bmpW = bm.getWidth();

        int bmpH = bm.getHeight();

        // Scales the bitmap so its width is 4/5 of dm.widthPixels, keeping the aspect ratio. For
        // example, a width of 1080 gives 864 after integer math; a 432-px-wide image gets scale
        // 2.0 and a 1728-px one gets 0.5. The height uses the same factor.
        double scale = (float) (dm.widthPixels * 4 / 5) / bmpW;
        scaleW *= scale;
        scaleH *= scale;
        Matrix mt = new Matrix();
        mt.postScale(scaleW, scaleH);
        // Replaces bm with the scaled copy; move() and the frame step then work on these scaled
        // dimensions.
        bm = Bitmap.createBitmap(bm, 0, 0, bmpW, bmpH, mt, true);

    }

    /**
     * Places the scaled image using the popup's matrix: 1/10 of the screen width from the left,
     * which centres an image 4/5 of the screen wide.
     */
    private void move() {
        // Vertically, a bitmap shorter than the screen is centred; a taller one gets a top offset
        // of 2/10 of the screen width. For example, on a 1080x1920 screen an 864x600 bitmap is
        // translated by (108, 660).
        matrix.postTranslate(dm.widthPixels / 10, dm.heightPixels - bm.getHeight() > 0 ? (dm.heightPixels - bm.getHeight()) / 2 : dm.widthPixels * 2 / 10);
        mImageView.setImageMatrix(matrix);

    }

    /**
     * Decodes the image, scales and frames it, positions it and shows it centred over the main
     * frame; hasShowPopup is set only after a successful show.
     */
    public void showPopupWindow(String imgPath) {
        try {
            // A fresh matrix per popup, so zoom and drag from an earlier image do not carry over.
            matrix = new Matrix();
            initPopupWindow();
            // A missing or undecodable file yields null, and then no popup is shown.
            bm = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + File.separator + "linkshop" + File.separator + imgPath);
            if (bm != null) {
                small();
                mImageView.setImageBitmap(BitmapUtil.addBitmapFrame(bm));
                move();
                //显示弹出窗体
                mPopupWindow.showAtLocation(this.findViewById(R.id.news_detail_main_frame), Gravity.CENTER, 0, 0);
                hasShowPopup = true;
            }
        } catch (OutOfMemoryError e) {
            System.gc();
            toastShort("内存不足");
        }
    }

    /**
     * Implements tap-outside-to-close, one-finger drag and two-finger pinch zoom on the popup
     * image by editing matrix and applying it after every event.
     */
    private View.OnTouchListener image_touch_listener = new View.OnTouchListener() {
        @SuppressLint("FloatMath")
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // The bounds are computed lazily on the first touch if no earlier event has
                    // set them.
                    if (rect == null) {
                        rect = getCurrentImageBound();
                    }
                    // A tap outside the image's current bounds closes the popup; a tap inside
                    // starts a drag from this point.
                    if (rect != null && !rect.contains((int) event.getX(), (int) event.getY())) {
                        mPopupWindow.dismiss();
                        hasShowPopup = false;
                    } else {
                        // Snapshot the matrix and finger position so ACTION_MOVE can apply the
                        // total offset from here.
                        savedMatrix.set(matrix);
                        start.set(event.getX(), event.getY());
                        mode = DRAG;
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Pinches that start with the fingers 10 px or less apart are ignored, which
                    // keeps the scale ratio from starting on a near-zero distance.
                    oldDist = spacing(event);
                    if (oldDist > 10f) {
                        savedMatrix.set(matrix);
                        midPoint(mid, event);
                        mode = ZOOM;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    mode = NONE;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Both branches reset to savedMatrix first, then apply the total change since
                    // the gesture began.
                    if (mode == DRAG)
                    //手指滑动时拖动图片
                    {
                        matrix.set(savedMatrix);
                        matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
                    } else if (mode == ZOOM)   //放大
                    {
                        float newDist = spacing(event);
                        if (newDist > 10f) {
                            matrix.set(savedMatrix);
                            // For example, fingers that start 100 px apart and move to 150 px
                            // apart give a scale of 1.5, applied about the midpoint saved when
                            // zoom began.
                            float scale = newDist / oldDist;
                            matrix.postScale(scale, scale, mid.x, mid.y);
                        }
                    }
                    break;
            }
            // The matrix is applied and the bounds refreshed after every action, including the
            // ones not handled above.
            mImageView.setImageMatrix(matrix);
            rect = getCurrentImageBound();
            return true;
        }
    };

    // 取得图片界限
    private Rect getCurrentImageBound() {
        // Reads the translation and scale out of the ImageView's matrix and maps the drawable's
        // intrinsic bounds to screen coordinates.
        Matrix matrix = mImageView.getImageMatrix();
        Rect rect = mImageView.getDrawable().getBounds();
        float[] values = new float[9];
        matrix.getValues(values);
        Rect r = new Rect();
        r.left = (int) values[Matrix.MTRANS_X];
        r.top = (int) values[Matrix.MTRANS_Y];
        r.right = (int) (r.left + rect.width() * values[Matrix.MSCALE_X]);
        // The X scale is used for the height as well, which matches the equal X and Y factors used
        // in small() and in the pinch handler.
        r.bottom = (int) (r.top + rect.height() * values[Matrix.MSCALE_X]);
        return r;
    }

    /**
     * Returns the Euclidean distance between pointers 0 and 1; offsets of 3 and 4 px give 5. The
     * caller must make sure a second pointer exists.
     */
    @SuppressLint("FloatMath")
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);    //两点间距离公式
    }

    /**
     * Writes the average of pointers 0 and 1 into point, so the zoom pivot stays centred between
     * the fingers.
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Shows the cached article if one exists, then loads comments from the database or the
     * network; on a cache miss it falls back to request(), which keeps the progress dialog open.
     */
    private void tryLoadDataBase(int id) {
        // A cached row replaces newsDO entirely, so the next and previous ids and the share URL
        // also come from the cache.
        final NewsDO db_data = newsDetailDAO.selectById(id);
        if (db_data != null) {
            this.newsDO = db_data;
            titleTv.setText(formatTitle(newsDO.getTitle()));
            timeAndCommentNumTv.setText(formatTimeAndCommentNum(newsDO));
            if (this.newsDO.getNextId() > 0) {
                setViewVisible(nextBtn);
            } else {
                setViewGone(nextBtn);
            }
            if (this.newsDO.getPrefixId() > 0) {
                setViewVisible(prefixBtn);
            } else {
                setViewGone(prefixBtn);
            }
            // Cached content passes through TextUtil.rn2br before display; the body loads
            // asynchronously and image messages reach the handler.
            TextviewLoadHtml textviewLoadHtml = new TextviewLoadHtml();
            textviewLoadHtml.setLinkshopApplication(linkshopApplication);
            textviewLoadHtml.setContent(TextUtil.rn2br(newsDO.getContent()));
            textviewLoadHtml.setTv(contentTv);
            textviewLoadHtml.setDefaultImage(defaultImg140);
            textviewLoadHtml.setHandle(handler);
            altv = new AsLoadTextView(textviewLoadHtml);
            this.linkshopApplication.asyCall(altv);
            // The progress dialog from initView is closed here on a cache hit, because request()
            // and onDismiss are not used on this path.
            progressDialog.dismiss();
            noCommentTv = (TextView) findViewById(R.id.news_detail_no_comments);
            // When getCurrentNet() returns -1, the first page of comments is read from commentDAO;
            // otherwise the page is reset to 0 so requestComment's increment asks for page 1.
            if (this.linkshopApplication.getCurrentNet() == -1) {
                this.newsDO.setCommentPage(1);
                List<CommentDO> db_data_comment = commentDAO.selectWithFid(id, newsDO.getCommentPage());
                this.newsDO.setCommentDOList(db_data_comment);
                if (CollectionUtil.isEmpty(this.newsDO.getCommentDOList())) {
                    //没有评论
                    setViewVisible(noCommentTv);
                } else {
                    //展示评论
                    initCommentView();
                    this.setViewVisible(footer);
                    setViewGone(footLoadMoreProgressBar, noCommentTv);
                    viewComments();
                }
            } else {
                this.newsDO.setCommentPage(0);
                requestComment();
            }
        } else {
            request();
        }
    }

    /**
     * Sends each request code's result to its handler.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case ActivityRequestCodes.NEWS_DETAIL_LOGIN:
                loginResult(resultCode, data);
                break;
            case ActivityRequestCodes.NEWS_DETAIL_PUBLISH_COMMENT:
                publishCommentResult(resultCode, data);
            case 100:
                // Result code 2 carries an OAuthV2 under "oauth". Its token, openid and absolute
                // expiry are saved to default preferences, then the article is shared. The expiry
                // is now plus expiresIn seconds in milliseconds; for example, "3600" adds
                // 3,600,000 ms.
                if (resultCode == 2) {
                    OAuthV2 oAuth = (OAuthV2) data.getExtras().getSerializable("oauth");
                    Editor editor = this.preferences.edit();
                    editor.putString("tencent_token", oAuth.getAccessToken());
                    editor.putString("tencent_id", oAuth.getOpenid());
                    editor.putLong("tencent_mExpiresTime", System.currentTimeMillis() + Long.parseLong(oAuth.getExpiresIn()) * 1000L);
                    editor.commit();
                    shareToTencent(oAuth);
                }
                break;
        }
    }

    /**
     * After a successful login it goes straight back to the comment screen; on any other result
     * nothing happens.
     */
    private void loginResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            startPublishActivity(null);
        }
    }

    /**
     * RESULT_OK resets paging to 0, clears the comment list and hides the footer and placeholder,
     * so requestComment reloads page 1 from scratch. RESULT_CANCELED closes the activity.
     */
    private void publishCommentResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            //任何评论情况，刷新一次
            setViewVisible(largeProgressBar);
            newsDO.setCommentPage(0);
            List<CommentDO> list = CollectionUtil.newArrayList();
            this.newsDO.setCommentDOList(list);
            setViewGone(footer, footLoadMoreProgressBar, noCommentTv);
            requestComment();
        } else if (resultCode == RESULT_CANCELED) {
            this.finish();
        }
    }

    /**
     * Asks the detail URL for the article by id. The shared progress dialog is handed to
     * ThreadHelper, and this activity is its dismiss listener, so onDismiss picks up the result.
     */
    private void request() {
        RemoteManager remoteManager = RemoteManager.getFullFeatureRemoteManager();
        Request request = remoteManager.createQueryRequest(Config.getConfig().getProperty("linkshop.newsdetail.url"));
        request.addParameter("id", newsDO.getId());
        progressDialog.setOnDismissListener(this);
        this.responseFuture = this.linkshopApplication.asyInvoke(new ThreadHelper(progressDialog, request));
    }

    /**
     * Runs when the progress dialog closes and acts only when request() started a fetch. It parses
     * the article, fills the views and caches the article and its first comments in the
     * background.
     */
    public void onDismiss(DialogInterface dialogInterface) {
        if (this.responseFuture != null) {
            try {
                // get() blocks until the request finishes if it has not already; failures,
                // including parse errors, end in the catch below with a no-network toast.
                final Response response = this.responseFuture.get();
                if (!response.isSuccess()) {
                    toastShort(response.getMessage());
                } else {
                    // The detail response also carries the first page of comments, so newsDO
                    // arrives with its comment list already filled.
                    newsDO = JSONHelper.json2NewsDODetail((JSONObject) response.getModel());
                    titleTv.setText(formatTitle(newsDO.getTitle()));
                    timeAndCommentNumTv.setText(formatTimeAndCommentNum(newsDO));
                    if (newsDO.getNextId() > 0) {
                        setViewVisible(nextBtn);
                    } else {
                        setViewGone(nextBtn);
                    }
                    if (newsDO.getPrefixId() > 0) {
                        setViewVisible(prefixBtn);
                    } else {
                        setViewGone(prefixBtn);
                    }
                    TextviewLoadHtml textviewLoadHtml = new TextviewLoadHtml();
                    textviewLoadHtml.setLinkshopApplication(linkshopApplication);
                    textviewLoadHtml.setContent(newsDO.getContent());
                    textviewLoadHtml.setTv(contentTv);
                    textviewLoadHtml.setDefaultImage(defaultImg140);
                    textviewLoadHtml.setHandle(handler);
                    altv = new AsLoadTextView(textviewLoadHtml);
                    this.linkshopApplication.asyCall(altv);
                    // The article is inserted into the database off the main thread, so the next
                    // visit can use tryLoadDataBase's cached path.
                    this.linkshopApplication.asyCall(new Runnable() {
                        public void run() {
                            newsDetailDAO.insert(NewsDetailInDB.changeFromNewsDO(newsDO));
                        }
                    });
                    noCommentTv = (TextView) findViewById(R.id.news_detail_no_comments);
                    // Page 1 is marked as loaded because the comments arrived with the article;
                    // the next handleLoadMore requests page 2.
                    this.newsDO.setCommentPage(1);
                    if (CollectionUtil.isEmpty(this.newsDO.getCommentDOList())) {
                        //没有评论
                        setViewVisible(noCommentTv);
                    } else {
                        //展示评论
                        initCommentView();
                        this.setViewVisible(footer);
                        setViewGone(footLoadMoreProgressBar, noCommentTv);
                        viewComments();
                        // Only non-empty comment lists are cached.
                        this.linkshopApplication.asyCall(new Runnable() {
                            public void run() {
                                commentDAO.batchInsert(CommentInDB.batchChange(newsDO.getCommentDOList(), (int) newsDO.getId()));
                            }
                        });
                    }
                }
            } catch (Exception e) {
                logError(e.getMessage(), e);
                toastShort(R.string.no_net_toast);
            }
        }
    }

    /**
     * Rebuilds the whole comment list from newsDO's current comments on every call, so callers
     * append to or replace that list first.
     */
    private void viewComments() {
        // Old rows are removed first, so repeated calls do not duplicate comments.
        linearLayoutForListView.removeAllViews();
        List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        for (CommentDO temp : newsDO.getCommentDOList()) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("nick", temp.getNick());
            TextviewLoadHtml textviewLoadHtml = new TextviewLoadHtml();
            textviewLoadHtml.setDefaultImage(defaultImg140);
            textviewLoadHtml.setHandle(handler);
            textviewLoadHtml.setLinkshopApplication(linkshopApplication);
            textviewLoadHtml.setContent(temp.getContent());
            // The content slot holds a TextviewLoadHtml rather than text, so each comment's HTML
            // and images load through the same path as the article body.
            map.put("content", textviewLoadHtml);
            map.put("date", String.valueOf(DateUtil.format(temp.getTime())));
            list.add(map);
        }
        // The key array and id array are matched by position: nick, date and content go to their
        // three ids in the news_comments layout.
        AdapterForLinearLayout layoutAdapter = new AdapterForLinearLayout(this, list, R.layout.news_comments, new String[]{"nick", "date", "content"}, new int[]{R.id.news_comments_1_nick, R.id.news_comments_1_date, R.id.news_comments_2_content});
        linearLayoutForListView.setAdapter(layoutAdapter);
    }

    // 格式化时间和跟帖数的方法
    private CharSequence formatTimeAndCommentNum(NewsDO newsDO) {
        // Produces, for example, "发表时间:03-15 09:30     12评论" for a publish time on the 15th of
        // March at 09:30 and 12 comments.
        StringBuilder sb = new StringBuilder();
        sb.append("发表时间:").append(DateUtil.format(newsDO.getPublishTime(), "MM-dd HH:mm")).append("     ")
                .append(newsDO.getCommentNum()).append("评论");
        return sb.toString();
    }

    private void initView() {
        if (!isAlreadyInitView()) {
            setContentView(R.layout.news_detail);
            // This dialog is the one request() waits on, and tryLoadDataBase closes it directly on
            // a cache hit.
            progressDialog = showProgressDialog(R.string.app_read_data);
            titleTv = (TextView) findViewById(R.id.news_detail_news_title);
            timeAndCommentNumTv = (TextView) findViewById(R.id.news_detail_news_time_comment);
            contentTv = (TextView) findViewById(R.id.news_detail_content);
            prefixBtn = (Button) findViewById(R.id.news_detail_prefix);
            nextBtn = (Button) findViewById(R.id.news_detail_next);
            largeProgressBar = (ProgressBar) findViewById(R.id.large_more_progress_bar);
            publishLayout = (RelativeLayout) findViewById(R.id.publish_linear);
            scrollView = (LinearLayout) findViewById(R.id.news_detial_content_linerLayout1);
            sView = (ScrollView) findViewById(R.id.content_scroll);
            pinlunLayout = (LinearLayout) findViewById(R.id.news_detial_content_linerLayout2);
            initWebView();
            linearLayoutForListView = (LinearLayoutForListView) findViewById(R.id.news_detail_comment_list);
            house_tag = (ImageView) findViewById(R.id.house_tag);
            // Tag 0 means not bookmarked; startHouse and handler codes 2 and 3 keep the tag and
            // the icon in step.
            house_tag.setTag(0);
            setViewVisible(house_tag);
            // setOverScrollMode only exists from API level 9, so it is called only on those
            // versions.
            if (Integer.parseInt(android.os.Build.VERSION.SDK) >= 9) {
                sView.setOverScrollMode(View.OVER_SCROLL_NEVER);  //去掉边缘漂移
            }
        }
    }

    /**
     * Loads a bundled asset page with JavaScript on and zoom off; links followed inside it open in
     * an outside app through ACTION_VIEW.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        ad_view = (WebView) findViewById(R.id.ad_view);
        ad_view.getSettings().setJavaScriptEnabled(true);
        ad_view.getSettings().setSupportZoom(false);
        ad_view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse(url);
                intent.setData(content_url);
                startActivity(intent);
                return true;
            }
        });
        ad_view.loadUrl("file:///android_asset/www/page/baiduadview.html");

    }

    /**
     * Toggles the bookmark on a background thread, using house_tag's tag to choose: 0 inserts a
     * row built from newsDO, 1 deletes by id. The handler then shows the result and flips the icon
     * and tag.
     */
    public void startHouse(View v) {
        Runnable runnable;
        // The tag must be an Integer, which initView and the handler's codes 2 and 3 ensure.
        if ((Integer) house_tag.getTag() == 0) {
            runnable = new Runnable() {
                public void run() {
                    try {
                        HouseNewsInDB houseNewsInDB = new HouseNewsInDB();
                        houseNewsInDB.setId((int) newsDO.getId());
                        houseNewsInDB.setTitle(newsDO.getTitle());
                        houseNewsInDB.setImgurl(newsDO.getImgUrl());
                        houseNewsInDB.setCommentnum(newsDO.getCommentNum());
                        if (desc == null) {
                            houseNewsInDB.setDesc("");
                        } else {
                            houseNewsInDB.setDesc(desc);
                        }
                        houseNewsDAO.insert(houseNewsInDB);
                        handler.sendEmptyMessage(2);
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(-2);
                    }
                }
            };
        } else {
            runnable = new Runnable() {
                public void run() {
                    try {
                        houseNewsDAO.delete((int) newsDO.getId());
                        handler.sendEmptyMessage(3);
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(-3);
                    }
                }
            };
        }
        // The DAO work runs off the main thread; view changes come back only through the handler
        // codes.
        linkshopApplication.asyCall(runnable);
    }

    /**
     * Without a stored user it opens login, and a successful login calls back into this method.
     * Otherwise it opens the comment editor, whose result goes to publishCommentResult.
     */
    public void startPublishActivity(View v) {
        baiduListenerEvent();
        UserDO userDO = UserDOHolder.getUser(this);
        if (userDO == null) {
            Intent intent = new Intent(this, LoginActivity.class);
            this.startActivityForResult(intent, ActivityRequestCodes.NEWS_DETAIL_LOGIN);
            // overridePendingTransition needs API level 5, so it is guarded by the SDK version.
            if (Integer.parseInt(android.os.Build.VERSION.SDK) >= 5)
                this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        } else {
            // The editor receives the article id, the news reply type, the user, the title and the
            // share URL.
            Intent intent = new Intent(this, SinaWeiboPublishActivity.class);
            intent.putExtra("id", newsDO.getId());
            intent.putExtra("type", CommentTypeEnum.REPLY_NEWS.getId());
            intent.putExtra("userDO", userDO);
            intent.putExtra("title", newsDO.getTitle());
            intent.putExtra("url", newsDO.getShareUrl());
            this.startActivityForResult(intent, ActivityRequestCodes.NEWS_DETAIL_PUBLISH_COMMENT);
            if (Integer.parseInt(android.os.Build.VERSION.SDK) >= 5)
                this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    /**
     * Adds the "load more" footer below the comments the first time comments are shown; later
     * calls return at once because footer is already set.
     */
    private void initCommentView() {
        if (footer != null) return;
        //底部增加“加载更多”
        footer = (LinearLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.btn_load_more_small, null);
        ((LinearLayout) findViewById(R.id.news_detial_content_linerLayout)).addView(footer);
        // The progress bar is looked up only after the footer has been added to the layout.
        footLoadMoreProgressBar = (ProgressBar) findViewById(R.id.load_more_progress_bar);
    }

    private boolean isAlreadyInitView() {
        return et == null ? false : true;
    }

    /**
     * Closes the activity with a right-slide transition on API 5 and above.
     */
    public void handleBack(View v) {
        finish();
        if (Integer.parseInt(android.os.Build.VERSION.SDK) >= 5)
            this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * Loads the next comment page, either from commentDAO when getCurrentNet() is -1 or from the
     * network. The visible footer progress bar works as a busy flag, so taps during a load are
     * ignored.
     */
    public void handleLoadMore(View v) {
        if (footLoadMoreProgressBar.getVisibility() != View.VISIBLE) {
            setViewVisible(footLoadMoreProgressBar);
            if (this.linkshopApplication.getCurrentNet() == -1) {
                // The page is advanced before the query. If the page comes back empty the counter
                // stays advanced, and the footer is hidden so no further taps follow.
                this.newsDO.setCommentPage(this.newsDO.getCommentPage() + 1);
                List<CommentDO> db_data_comment = commentDAO.selectWithFid((int) newsDO.getId(), newsDO.getCommentPage());
                setViewGone(footLoadMoreProgressBar, largeProgressBar);
                if (CollectionUtil.isEmpty(db_data_comment)) {
                    setViewGone(footer);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            toastLong("已经没有更多评论");
                        }
                    });
                } else {
                    // Database pages are appended to the list in place, and then the whole list is
                    // redrawn.
                    this.newsDO.getCommentDOList().addAll(db_data_comment);
                    viewComments();
                }
            } else {
                requestComment();
            }
        }
    }

    /**
     * Requests the next comment page from the detail URL. ThreadAid delivers the response to
     * onPostExecute on this activity.
     */
    private void requestComment() {
        baiduListenerEvent();
        // Incrementing before the request means a counter of 0 asks for page 1; onPostExecute
        // decrements it again if the request fails.
        newsDO.setCommentPage(this.newsDO.getCommentPage() + 1);
        RemoteManager remoteManager = RemoteManager.getFullFeatureRemoteManager();
        Request request = remoteManager.createQueryRequest(Config.getConfig().getProperty("linkshop.newsdetail.url"));
        request.addParameter("id", newsDO.getId());
        request.addParameter("page", newsDO.getCommentPage());
        this.linkshopApplication.asyInvoke(new ThreadAid(this, request));
    }

    /**
     * Handles a comment page response: page 1 replaces the list, later pages are appended, and an
     * empty page hides the footer. The merged list is re-cached and redrawn.
     */
    public void onPostExecute(Response response) {
        setViewGone(footLoadMoreProgressBar, largeProgressBar);
        // A null or failed response undoes requestComment's increment, so retrying asks for the
        // same page.
        if (response == null || !response.isSuccess()) newsDO.setCommentPage(newsDO.getCommentPage() - 1);
        if (response != null) {
            if (response.isSuccess()) {
                List<CommentDO> currentCommentDOList;
                try {
                    currentCommentDOList = JSONHelper.json2CommentList(((JSONObject) response.getModel()).getJSONObject("data"));
                    // An empty page hides the footer. The "no more comments" toast is skipped on
                    // page 1, where noCommentTv stays visible instead.
                    if (CollectionUtil.isEmpty(currentCommentDOList)) {
                        setViewGone(footer);
                        this.runOnUiThread(new Runnable() {
                            public void run() {
                                if (newsDO.getCommentPage() != 1) {
                                    toastLong("已经没有更多评论");
                                }
                            }
                        });
                        return;
                    }
                    // On the first page the footer is created and shown and the placeholder is
                    // hidden before the list is replaced.
                    if (newsDO.getCommentPage() == 1) {
                        this.runOnUiThread(new Runnable() {
                            public void run() {
                                initCommentView();
                                setViewVisible(footer);
                                setViewGone(footLoadMoreProgressBar, noCommentTv);
                            }
                        });
                        newsDO.setCommentDOList(currentCommentDOList);
                    } else {
                        // Later pages are appended to a new list that replaces the old one in
                        // newsDO.
                        List<CommentDO> commentDOList = new ArrayList<CommentDO>(newsDO.getCommentDOList());
                        commentDOList.addAll(currentCommentDOList);
                        newsDO.setCommentDOList(commentDOList);
                    }
                    // The full accumulated list, not just the new page, is passed to batchInsert
                    // in the background.
                    this.linkshopApplication.asyCall(new Runnable() {
                        public void run() {
                            commentDAO.batchInsert(CommentInDB.batchChange(newsDO.getCommentDOList(), (int) newsDO.getId()));
                        }
                    });
                } catch (JSONException e) {
                    // A malformed page is logged and leaves the list and views as they were.
                    logError("parse comment json error", e);
                    return;
                }
                this.runOnUiThread(new Runnable() {
                    public void run() {
                        viewComments();
                    }
                });
            } else {
                final String msg = response.getMessage();
                this.runOnUiThread(new Runnable() {
                    public void run() {
                        toastLong(msg);
                    }
                });
            }
        }
    }

    /**
     * On back, the article loader is told through isBack(), and if the comment panel is showing
     * the keyboard is hidden and the article and publish bar return.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (altv != null) {
                altv.isBack();
            }
            // Visibility 0 is View.VISIBLE.
            if (pinlunLayout.getVisibility() == 0) {
                // 发送评论列表界面
                hiddenBoard(edit);
                setViewGone(pinlunLayout);
                setViewVisible(scrollView, publishLayout);
            }
        }
        // The key always goes on to super, so back keeps its default handling after the panel is
        // closed.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Opens the share dialog with the title and share URL; the handler is passed so share progress
     * and failures show as toasts.
     */
    public void handleShare(View v) {
        baiduListenerEvent();
        StringBuilder sb = new StringBuilder();
        sb.append(newsDO.getTitle());
        sb.append(", 分享地址：");
        sb.append(newsDO.getShareUrl());
        if (fromSubject) sb.append("&&&&&&");
        socialDialog = new SocialDialog(
                this, sb.toString(), "", handler);
        socialDialog.show();
    }

    /**
     * EventBus delivers this on the main thread while the activity is registered between onResume
     * and onPause, and the event's OAuth object is used to share the article.
     */
    public void onEventMainThread(CallBackOauthEvent event) {
        System.out.println("callback");
        shareToTencent(event.getOauth());
    }

    /** Posts the news to Tencent weibo off the main thread, as the network requires. */
    private void shareToTencent(final OAuthV2 oAuth) {
        // Created on the calling thread; the post itself happens inside the runnable.
        final TAPI api = new TAPI("2.a");
        this.linkshopApplication.asyCall(new Runnable() {
            public void run() {
                try {
                    api.add(oAuth, "json", newsDO.getTitle() + ", 详情查看：" + newsDO.getShareUrl(), "");
                    toastLong("分享成功");
                } catch (Exception e) {
                    toastLong("分享失败");
                }
            }
        });
    }

    /**
     * Opens the previous article as a new instance of this activity and finishes the current one,
     * so articles do not pile up on the back stack.
     */
    public void handlePrefix(View v) {
        baiduListenerEvent();
        Intent intent = new Intent(this, NewsDetailActivity.class);
        intent.putExtra("id", newsDO.getPrefixId());
        this.startActivity(intent);
        if (Integer.parseInt(android.os.Build.VERSION.SDK) >= 5)
            this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        finish();
    }

    /**
     * Same as handlePrefix, but with the next id and a left-slide transition.
     */
    public void handleNext(View v) {
        baiduListenerEvent();
        Intent intent = new Intent(this, NewsDetailActivity.class);
        intent.putExtra("id", newsDO.getNextId());
        this.startActivity(intent);
        if (Integer.parseInt(android.os.Build.VERSION.SDK) >= 5)
            this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        finish();
    }

    /**
     * Routes clicks on the edit box, the face and keyboard buttons, and taps in the face grid to
     * the listeners below.
     */
    private void setListeners() {
        this.edit.setOnClickListener(clickListener);
        face.setOnClickListener(clickListener);
        keyboard.setOnClickListener(clickListener);
        faceGrid.setOnItemClickListener(itemClickListener);
    }

    /**
     * Hides the keyboard and the comment panel, and shows the article and the publish bar again.
     */
    public void handlePublishClose(View v) {
        hiddenBoard(edit);
        scrollView.setVisibility(View.VISIBLE);
        pinlunLayout.setVisibility(View.GONE);
        publishLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Dispatches by view id: the edit box closes the face grid, the keyboard button hides the
     * grid, and the face button shows it.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.weiboUpdater_edit:
                    focusEdit();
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

        // Tapping the text box while the face grid is open closes the grid and swaps the keyboard
        // button back for the face button.
        private void focusEdit() {
            if (faceGrid.getVisibility() == View.VISIBLE) {
                face.setVisibility(View.VISIBLE);
                faceGrid.setVisibility(View.GONE);
                keyboard.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Appends the face at the tapped position to the edit box as a formatted image.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            switch (adapterView.getId()) {
                case R.id.updater_faceGrid:
                    // Positions at or beyond Face.faceNames' length are ignored, so grid cells
                    // without a name add nothing.
                    if (position < Face.faceNames.length) edit.append(TextUtil.formatImage(Face.faceNames[position], NewsDetailActivity.this));
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Shows the face grid, swaps the face button for the keyboard button and hides the soft
     * keyboard. The adapter is created only the first time.
     */
    private void showFace() {
        faceGrid.setVisibility(View.VISIBLE);
        keyboard.setVisibility(View.VISIBLE);
        face.setVisibility(View.GONE);
        if (faceGrid.getAdapter() == null) faceGrid.setAdapter(new FaceAdapter(this, Face.faceNames));
        hiddenBoard(edit);
    }

    /**
     * Reverses showFace, then re-runs the focus handler with the edit box's current focus state.
     */
    private void hiddenFace() {
        faceGrid.setVisibility(View.GONE);
        keyboard.setVisibility(View.GONE);
        face.setVisibility(View.VISIBLE);
        //校验一次焦点事件的临界条件
        onFocusChange(edit, edit.hasFocus());
    }

    /**
     * Posts the comment text with the stored user's account, nick and MD5-hashed password. The
     * upload dialog's dismiss listener picks up the result.
     */
    @Override
    public void handlePublish(View v) {
        RemoteManager remoteManager = RemoteManager.getFullFeatureRemoteManager();
        Request request = remoteManager.createPostRequest(Config.getConfig().getProperty("linkshop.commentpublish.url"));
        request.addParameter("newsId", this.newsDO.getId());
        String content = String.valueOf(edit.getText());
        // Empty content only shows a toast; no request or dialog is started.
        if(StringUtil.isEmpty(content)) {
            this.toastLong("内容不能为空");
        }else {
            UserDO userDO = UserDOHolder.getUser(this);
            request.addParameter("content", content);
            request.addParameter("account", userDO.getAccount());
            request.addParameter("nick", userDO.getNick());
            // The password is sent as the MD5 of its default-charset bytes, not in plain text.
            request.addParameter("password", MD5.getMD5(userDO.getPassword().getBytes()));
            ProgressDialog progressDialog = this.showProgressDialog(R.string.app_up_data);
            // A new dialog is used for each post, with PublishDismissListener reading
            // responsePublishFuture once it closes.
            progressDialog.setOnDismissListener(new PublishDismissListener());
            this.responsePublishFuture = this.linkshopApplication.asyInvoke(new ThreadHelper(progressDialog, request));
        }
    }

    /**
     * Reads the post result when the upload dialog closes. On success it clears and closes the
     * editor and reloads the comments from page 1.
     */
    private class PublishDismissListener implements DialogInterface.OnDismissListener {
        public void onDismiss(DialogInterface dialogInterface) {
            Response response = null;
            try {
                // Waiting or execution failures are logged and leave response null, so nothing is
                // shown to the user.
                if (responsePublishFuture == null) return;
                response = responsePublishFuture.get();
            } catch (InterruptedException ex) {
                logError(ex.toString(), ex);
            } catch (ExecutionException ex) {
                logError(ex.toString(), ex);
            }
            if (response != null) {
                if (response.isSuccess()) {
                    toastShort("发表成功");
                    handlePublishClose(null);
                    NewsDetailActivity.this.edit.setText("");
                    // Calls the same reset-and-reload path used after the separate publish screen
                    // returns RESULT_OK.
                    publishCommentResult(RESULT_OK, null);
                } else {
                    toastLong(response.getMessage());
                }
            }
        }
    }
}
