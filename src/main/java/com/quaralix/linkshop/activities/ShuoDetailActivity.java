/*
 * Shows one shuo, fetched by the id passed in the launching intent, and pages in its comments. It
 * also lets the user reply with text, face emoticons or a cropped photo, delete the post, and
 * share it to Tencent Weibo. Server calls run through linkshopApplication.asyInvoke. Calls started
 * with a ThreadHelper and a ProgressDialog keep their Future in a field, and the dialog's dismiss
 * listener reads it (onDismiss, PublishDismissListener, ShuoDelete); comment pages go through
 * ThreadAid and come back to onPostExecute. The shuoDO field is the shared state: the detail
 * response replaces it, and requestComment and onPostExecute move its page counter and grow its
 * comment list. Picture results arrive in onActivityResult and flow from camera or album to crop
 * to contentPic, whose Boolean tag marks that an image is attached.
 */
package com.quaralix.linkshop.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.quaralix.linkshop.biz.ShuoDO;
import com.quaralix.linkshop.biz.TextviewLoadHtml;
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

public class ShuoDetailActivity extends BaseActivity implements DialogInterface.OnDismissListener, ThreadListener
{
    /**
     * Holds only the intent's id until onDismiss swaps in the parsed detail; afterwards it also
     * carries the comment page counter and the accumulated comment list used by viewComments.
     */
    private ShuoDO shuoDO;

    /**
     * Future of the initial detail query; onDismiss reads it once the loading dialog closes.
     */
    private Future<Response> responseFuture;

    /**
     * Future of the latest reply upload, read by PublishDismissListener when its progress dialog
     * is dismissed.
     */
    private Future<Response> responsePublishFuture;
    //评论
    private TextView timeAndCommentNumTv;
    private TextView contentTv;
    //键盘
    private EditText et;

    private RelativeLayout publishLayout;
    private LinearLayout scrollView, pinlunLayout;
    private LinearLayout footer;
    //评论
    private ProgressBar largeProgressBar;
    private ProgressBar footLoadMoreProgressBar;
    /**
     * Future of the delete request, read by ShuoDelete.
     */
    private Future<Response> delShuoResponseFuture;
    private TextView noCommentTv;
    private LinearLayoutForListView linearLayoutForListView;
    private ScrollView content_scroll;
    //发布
    private EditText edit;
    private GridView faceGrid;
    private ImageButton pic;
    private ImageButton face;
    private ImageButton keyboard;
    private ImageView contentPic;

    /**
     * Cache file shared by the camera and the cropper: takePicture asks the camera to write here,
     * startPhotoZoom asks the cropper to write here, and cutReturn reads the result back.
     */
    private File file;
    private Uri uri;

    /**
     * Share text built in onCreate from the user's nick; both Weibo share paths and handleShare
     * post it.
     */
    private String weibo_content;
    private String share_img;
    private SocialDialog socialDialog;
    /**
     * Default preferences where the Tencent access token and openid are stored after an OAuth
     * result.
     */
    private SharedPreferences preferences;

    /**
     * Created while the activity is constructed, so it runs on the main thread. It shows toasts
     * for what 0 and -1. It is also passed to TextviewLoadHtml and SocialDialog, and
     * PublishProgressCallback posts progress updates through it.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    //分享成功
                    Toast.makeText(ShuoDetailActivity.this, "发布成功", Toast.LENGTH_SHORT).show();
                    break;
                case -1:
                    //分享失败
                    Toast.makeText(ShuoDetailActivity.this, "发布失败", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        shuoDO = new ShuoDO();
        if (bundle != null) {
            // getLong falls back to 0 when the key is missing; when there are no extras at all,
            // the id is never set.
            long id = bundle.getLong("id", 0);
            shuoDO.setId(id);
        }
        // The detail request starts before any layout is set; setContentView only happens in
        // initView, which runs when the loading dialog is dismissed.
        request();
       weibo_content=UserDOHolder.getUser(this).getNick()+"在示例商城手机客户端发表了说说,快来围观"+"http://www.retail.example/event/Android.shtml";
        share_img="http://www.retail.example/event/images/AndroidQrcode.jpg";
        preferences= PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration here and unregistration in onPause keep onEventMainThread limited to the
        // time the activity is in the foreground; the two calls must stay paired.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }
    /**
     * Queries the detail URL with the id, the account and the MD5 of the password. The activity
     * itself is the dialog's dismiss listener, so the result is handled in onDismiss.
     */
    private void request()
    {
        RemoteManager remoteManager = RemoteManager.getFullFeatureRemoteManager();
        Request request = remoteManager.createQueryRequest(Config.getConfig().getProperty("linkshop.shuodetail.url"));
        request.addParameter("id", shuoDO.getId());

        UserDO userDO = UserDOHolder.getUser(this);
        request.addParameter("account", userDO.getAccount());
        request.addParameter("password", MD5.getMD5(userDO.getPassword().getBytes()));

        ProgressDialog progressDialog = showProgressDialog(R.string.app_read_data);
        progressDialog.setOnDismissListener(this);

        responseFuture = linkshopApplication.asyInvoke(new ThreadHelper(progressDialog, request));
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Runs before the result is checked, because every view lookup below depends on the layout
        // this sets; the page is shown even when the request failed.
        initView();
        if (responseFuture != null) {
            try {
                // get() waits for the worker if it has not finished yet; it throws if the task
                // threw, and that lands in the catch below.
                Response response = responseFuture.get();

                if (!response.isSuccess()) {
                    alert(response.getMessage());
                } else {
                    // Replaces the whole object, so every later use of shuoDO, including its id,
                    // comes from the server's detail.
                    shuoDO = JSONHelper.json2ShuoDetail((JSONObject) response.getModel());
                    timeAndCommentNumTv.setText(formatTimeAndCommentNum(shuoDO));
                    //使用本地线程加载html
                    TextviewLoadHtml textviewLoadHtml=new TextviewLoadHtml();
                    textviewLoadHtml.setLinkshopApplication(linkshopApplication);
                    textviewLoadHtml.setContent(shuoDO.getContent());
                    textviewLoadHtml.setTv(contentTv);
                    textviewLoadHtml.setDefaultImage(defaultImg140);
                    textviewLoadHtml.setHandle(handler);
                    // The post body's HTML is rendered on a background task, with defaultImg140 as
                    // the placeholder image and the handler for callbacks.
                    linkshopApplication.asyCall(new AsLoadTextView(textviewLoadHtml));
                    noCommentTv = (TextView) findViewById(R.id.shuo_detail_no_comments);
                    // The detail response already carries the first page of comments, so page 1
                    // counts as loaded. The next requestComment moves the counter to 2.
                    shuoDO.setCommentPage(1);
                    // With no comments, only the empty label is shown and no footer is inflated,
                    // so footer and footLoadMoreProgressBar stay unset.
                    if (CollectionUtil.isEmpty(shuoDO.getCommentDOList())) {
                        setViewVisible(noCommentTv);
                    }
                    else {
                        initCommentView();
                        setViewVisible(footer);
                        setViewGone(footLoadMoreProgressBar, noCommentTv);
                        viewComments();
                    }
                }
            }
            catch (Exception e) {
                logError(e.getMessage(), e);
            }
        }
    }


    /**
     * Inflates the load-more footer and appends it to the content layout. The progress bar is
     * looked up after addView so that findViewById can reach it in the hierarchy. Each call adds
     * another footer.
     */
    private void initCommentView() {
        footer = (LinearLayout) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.btn_load_more_small, null);
        // 添加footer到内容布局中
        ((LinearLayout) findViewById(R.id.shuo_detial_content_linerLayout)).addView(footer);
        footLoadMoreProgressBar = (ProgressBar) findViewById(R.id.load_more_progress_bar);

    }

    /**
     * Rebuilds every row from the full shuoDO comment list instead of appending. The three map
     * keys pair in order with the three view ids given to AdapterForLinearLayout. The content
     * value is a TextviewLoadHtml set up like the post body's, not a plain string.
     */
    private void viewComments()
    {
        linearLayoutForListView.removeAllViews();

        List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        for(CommentDO temp : shuoDO.getCommentDOList()) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("nick", temp.getNick());
            TextviewLoadHtml textviewLoadHtml = new TextviewLoadHtml();
            textviewLoadHtml.setLinkshopApplication(linkshopApplication);
            textviewLoadHtml.setDefaultImage(defaultImg140);
            textviewLoadHtml.setHandle(handler);
            textviewLoadHtml.setContent(temp.getContent());
            map.put("content", textviewLoadHtml);
            map.put("date", String.valueOf(DateUtil.format(temp.getTime())));
            list.add(map);
        }

        AdapterForLinearLayout layoutAdapter = new AdapterForLinearLayout(this, list, R.layout.thread_comments, new String[] {
                "nick", "date", "content" }, new int[] { R.id.thread_comments_1_nick, R.id.thread_comments_1_date,
                R.id.thread_comments_2_content });

        linearLayoutForListView.setAdapter(layoutAdapter);
    }

    /**
     * For example, a post by nick "li" with 12 comments gives "03-05 14:20 作者:li 12评论": the time,
     * the author and the count, separated by spaces.
     */
    private String formatTimeAndCommentNum(ShuoDO shuoDO)
    {
        return DateUtil.format(shuoDO.getTimes(), "MM-dd HH:mm")
                + " "
                + "作者:"
                + shuoDO.getNick()
                + " "
                + shuoDO.getCommentNum() + "评论";
    }

    private void initView()
    {
        // isAlreadyInitView tests whether et has been set, so the layout is inflated only when
        // that check says it has not been.
        if (!isAlreadyInitView()) {
            setContentView(R.layout.shuo_detail);
            //评论
            largeProgressBar = (ProgressBar) findViewById(R.id.large_more_progress_bar);
            timeAndCommentNumTv = (TextView) findViewById(R.id.shuo_detail_user_time);
            contentTv = (TextView) findViewById(R.id.shuo_detail_content);
            publishLayout=(RelativeLayout)findViewById(R.id.publish_linear);
            scrollView=(LinearLayout)findViewById(R.id.news_detial_content_linerLayout1);
            pinlunLayout=(LinearLayout)findViewById(R.id.news_detial_content_linerLayout2);
            linearLayoutForListView = (LinearLayoutForListView) findViewById(R.id.shuo_detail_comment_list);
            content_scroll = (ScrollView) findViewById(R.id.content_scroll);
            //发布
            file = ImageCache.getLocalCacheManager().getTargetFile("quaralix_take_pic_temp.jpg");
            uri=Uri.fromFile(file);
            // Build.VERSION.SDK is the string form of the API level, so it is parsed before the
            // comparison.
            if (Integer.parseInt(Build.VERSION.SDK) >= 9) {
                //setOverScrollMode 需要 API 9 及以上
                content_scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
            }
        }
    }

    //发表评论按钮
    public void startPublishActivity(View v) {
        UserDO userDO=UserDOHolder.getUser(this);
        if(userDO==null){
            Intent intent;
            intent=new Intent(this, LoginActivity.class);
            startActivityForResult(intent,ActivityRequestCodes.SHUO_LOGIN);
        }else {
            Intent intent = new Intent(this, SinaWeiboPublishActivity.class);
            intent.putExtra("id", shuoDO.getId());
            intent.putExtra("type", CommentTypeEnum.REPLY_SHUO.getId());
            intent.putExtra("userDO",userDO);
            startActivityForResult(intent,ActivityRequestCodes.SHUO_REPLY);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Routes each result by the request code the launching call used: reply, album pick,
        // camera, crop, login, or the Weibo OAuth code 100.
        switch (requestCode) {
            case ActivityRequestCodes.SHUO_REPLY: //发表评论
                replyShuoResult(resultCode,data);
                break;
            case ActivityRequestCodes.PHONE_ALBUM://从文件中选择图片
                fromAlbum(resultCode, data);
                break;
            case ActivityRequestCodes.TAKE_PIC_REQUEST_CODE:
                takePic(resultCode, data);
                break;
            case ActivityRequestCodes.USER_CUT_PIC:
                cutReturn(resultCode, data);
                break;
            case ActivityRequestCodes.SHUO_LOGIN://登录
                loginResult(resultCode,data);
                break;
            case 100:
                // A code 100 result with result code 2 carries a serialized OAuthV2. Its token and
                // openid are saved, and then the share text is posted with the image URL and an
                // empty local file path. The success toast depends only on addPic returning
                // without an exception.
                if(resultCode==2)
                {
                    OAuthV2 oAuth=(OAuthV2) data.getExtras().getSerializable("oauth");
                    SharedPreferences.Editor editor=preferences.edit();
                    editor.putString("accesstoken", oAuth.getAccessToken());
                    editor.putString("openid", oAuth.getOpenid());
                    // commit writes the preferences synchronously, so the token is saved before
                    // the share call below.
                    editor.commit();
                    TAPI tapi;
                    tapi = new TAPI("2.a");
                    try {
                        String content=""+weibo_content;
                        String filePath="";
                        String imageUrl=share_img;
                        tapi.addPic(oAuth,"json",content,filePath,imageUrl);
                        Toast.makeText(ShuoDetailActivity.this,"分享成功",Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        Toast.makeText(ShuoDetailActivity.this,"分享失败",Toast.LENGTH_LONG).show();
                    }

                }
                break;
            default:
                break;
        }
    }

    /**
     * Restarts the comments from scratch. Page 0 and an empty list mean requestComment will ask
     * for page 1, and onPostExecute will fill a fresh list. PublishDismissListener also calls this
     * with RESULT_OK and null data after a reply is posted.
     */
    private void replyShuoResult(int resultCode,Intent data){
        if(resultCode==RESULT_OK){
            setViewVisible(largeProgressBar);
            shuoDO.setCommentPage(0);
            List<CommentDO> list = CollectionUtil.newArrayList();
            shuoDO.setCommentDOList(list);
            //先隐藏
            setViewGone(footer, footLoadMoreProgressBar, noCommentTv);
            requestComment();
        }
    }

    private void loginResult(int resultCode,Intent data){
        if(resultCode==RESULT_OK){
            //重新点击一下
            startPublishActivity(null);
        }
    }

    private boolean isAlreadyInitView()
    {
        return et != null;
    }

    /**
     * ThreadAid callback for comment pages. A null or failed response rolls the page back: if page
     * 3 fails, the counter returns to 2 and the next load-more asks for 3 again. An empty page
     * hides the footer and leaves the counter where it is. A non-empty page is appended and the
     * list is redrawn.
     */
    public void onPostExecute(Response response)
    {
        //隐藏
        setViewGone(footLoadMoreProgressBar, largeProgressBar);
        if (response == null || !response.isSuccess()) {
            shuoDO.setCommentPage(shuoDO.getCommentPage() - 1);
        }
        if (response != null) {
            if (response.isSuccess()) {
                try {
                    // The comment list sits under the "data" key of the response model; a parse
                    // error is logged and the shown list is left as it was.
                    List<CommentDO> currentCommentDOList = JSONHelper.json2ShuoCommentList(((JSONObject)response.getModel()).getJSONObject("data"));
                    if (CollectionUtil.isEmpty(currentCommentDOList)) {
                        setViewGone(footer);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                toastLong("已经没有更多评论");
                            }
                        });
                        return;
                    }else {
                        shuoDO.getCommentDOList().addAll(currentCommentDOList);
                    }
                }
                catch (JSONException e) {
                    logError("parse shuo comment json error", e);
                    return;
                }
                //加入视图中
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        viewComments();
                    }
                });
            }
            else {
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

    public void handleBack(View v) {
        finish();
    }

    /**
     * The visible footer progress bar acts as an in-flight flag, so repeated taps do not send
     * overlapping page requests.
     */
    public void handleLoadMore(View v) {
        if (footLoadMoreProgressBar.getVisibility() != View.VISIBLE) {
            //显示正在加载进度条
            setViewVisible(footLoadMoreProgressBar);
            //加载
            requestComment();
        }
    }

    /**
     * The confirm dialog gets no negative listener, so cancelling just closes it.
     */
    public void handleDelete(View v)
    {
        baiduListenerEvent();
        confirm("确定要删除说说吗？", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteShuo();
            }
        }, null);
    }

    /**
     * Posts the account, nick, MD5 password and shuoId to the delete URL; ShuoDelete handles the
     * result when the dialog closes.
     */
    private void deleteShuo()
    {
        RemoteManager remoteManager = RemoteManager.getFullFeatureRemoteManager();
        Request request = remoteManager.createPostRequest(Config.getConfig().getProperty("linkshop.shuodelete.url"));
        UserDO userDO = UserDOHolder.getUser(this);
        request.addParameter("account", userDO.getAccount());
        request.addParameter("nick", userDO.getNick());
        request.addParameter("password", MD5.getMD5(userDO.getPassword().getBytes()));
        request.addParameter("shuoId", shuoDO.getId());

        ProgressDialog progressDialog = showProgressDialog(R.string.app_up_data);
        progressDialog.setOnDismissListener(new ShuoDelete());

        delShuoResponseFuture=linkshopApplication.asyInvoke(new ThreadHelper(progressDialog, request));
    }

    /**
     * Increments the page before building the request, so the request carries the new page number,
     * and onPostExecute undoes the step on failure. No dialog is shown; ThreadAid reports back to
     * this activity as its ThreadListener.
     */
    private void requestComment()
    {
        baiduListenerEvent();
        shuoDO.setCommentPage(shuoDO.getCommentPage() + 1);

        RemoteManager remoteManager = RemoteManager.getFullFeatureRemoteManager();
        Request request = remoteManager.createQueryRequest(Config.getConfig().getProperty("linkshop.shuodetail.url"));
        request.addParameter("id", shuoDO.getId());
        request.addParameter("page", shuoDO.getCommentPage());
        UserDO userDO = UserDOHolder.getUser(this);
        request.addParameter("account", userDO.getAccount());
        request.addParameter("password", MD5.getMD5(userDO.getPassword().getBytes()));
        //无对话框
        linkshopApplication.asyInvoke(new ThreadAid(this,request));
    }
    /*-----------------分享--------------------*/
    public void handleShare(View v){
        baiduListenerEvent();
        String info=weibo_content;
        socialDialog=new SocialDialog(ShuoDetailActivity.this,""+info,share_img,handler);
        socialDialog.show();
    }

    /**
     * EventBus delivers CallBackOauthEvent here on the main thread. It makes the same Tencent
     * picture post as the request-code-100 path, but without saving the token.
     */
    public void onEventMainThread(CallBackOauthEvent event) {
        System.out.println("callback");
        OAuthV2 oAuth = event.getOauth();
        TAPI tapi;
        tapi = new TAPI("2.a");
        try {

            String content = "" + weibo_content;
            String filePath = "";
            String imageUrl = share_img;
            tapi.addPic(oAuth, "json", content, filePath, imageUrl);
            Toast.makeText(ShuoDetailActivity.this, "分享成功", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(ShuoDetailActivity.this, "分享失败", Toast.LENGTH_LONG).show();
        }

    }
/*-----------------发表说说-----------------*/
    @Override
    public void handlePublish(View v) {
        RemoteManager remoteManager = RemoteManager.getFullFeatureRemoteManager();
        Request request = null;
        //回复说说
        int typeId = CommentTypeEnum.REPLY_SHUO.getId();
        //假如为回复类型，那么添加id的请求参数
        long id = shuoDO.getId();
        //新闻评论
        if (CommentTypeEnum.REPLY_NEWS.getId() == typeId) {
            request = remoteManager.createPostRequest(Config.getConfig().getProperty("linkshop.commentpublish.url"));
            request.addParameter("newsId", id);
        }
        //回复帖子
        else if (CommentTypeEnum.REPLY_THREAD.getId() == typeId) {
            request = remoteManager.createPostRequest(Config.getConfig().getProperty("linkshop.threadreply.url"));
            request.addParameter("threadId", id);
        }
        //发布说说
        else if (CommentTypeEnum.PUBLISH_SHUO.getId() == typeId) {
            request = remoteManager.createPostRequest(Config.getConfig().getProperty("linkshop.shuopublish.url"));
        }
        //发布帖子
        else if (CommentTypeEnum.PUBLISH_THREAD.getId() == typeId) {
            request = remoteManager.createPostRequest(Config.getConfig().getProperty("linkshop.threadpublish.url"));
            String title="";
            if (StringUtil.isEmpty(title)) {
                toastLong("标题不能为空");
                return;
            }
            request.addParameter("title", title);
        }
        //回复说说
        else if (CommentTypeEnum.REPLY_SHUO.getId() == typeId) {
            request = remoteManager.createPostRequest(Config.getConfig().getProperty("linkshop.shuoreply.url"));
            request.addParameter("shuoId", id);

        }
        // String.valueOf turns the editor's text into a plain string for the empty check and the
        // content parameter.
        String content = String.valueOf(edit.getText());
        if (StringUtil.isEmpty(content)) {
            toastLong("内容不能为空");
            return;
        }
        UserDO userDO = UserDOHolder.getUser(this);
        request.addParameter("content", content);
        request.addParameter("account", userDO.getAccount());
        request.addParameter("nick", userDO.getNick());
        request.addParameter("password", MD5.getMD5(userDO.getPassword().getBytes()));
        //如果包含图片
        Boolean hasImage = (Boolean) contentPic.getTag();
        if (hasImage != null && hasImage) {
            // createPictureData returns an empty array rather than null for a null bitmap.
            byte[] data = createPictureData(ImageUtil.change(contentPic.getDrawable()));
            if (data != null) {
                request.addBinaryItem("imageData", data);
            }
        }
        ProgressDialog progressDialog;
        // Only uploads with binary data get the horizontal 0–100 bar, which
        // PublishProgressCallback drives; that dialog can't be cancelled. Both paths dismiss into
        // PublishDismissListener.
        if (request.getBinaryItems() != null && request.getBinaryItems().size() > 0) {
            progressDialog = new ProgressDialog(ShuoDetailActivity.this);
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
        responsePublishFuture = linkshopApplication.asyInvoke(new ThreadHelper(progressDialog, request));
    }

    /**
     * Encodes as JPEG at quality 100 on wifi and 60 otherwise. A compress failure is only logged,
     * and whatever bytes reached the stream are returned.
     */
    private byte[] createPictureData(Bitmap bitmap) {
        byte[] data;
        if (bitmap == null) {
            data = new byte[0];
        }
        else {
            int quality = 60;
            if (isNetWorkWifi()) {
                quality = 100;
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos)) {
                logDebug("create picture data success.");
            }
            else {
                logDebug("create picture data failed.");
            }
            data = bos.toByteArray();
        }
        return data;
    }

    private boolean isNetWorkWifi() {
        // Compares the reported network type to "wifi" ignoring case; equalsIgnoreCase on the
        // literal gives false when the type is null.
        return "wifi".equalsIgnoreCase(MobileUseInfo.getMobileUseInfo().getNetWork());
    }


    /**
     * Reads the publish Future when the dialog closes. On success it closes the input panel,
     * clears the editor and reloads comments from page 1. On failure it toasts the server message.
     * An interrupted or failed get leaves response null, so only the log records it.
     */
    private class PublishDismissListener implements DialogInterface.OnDismissListener {

        @Override
        public void onDismiss(DialogInterface dialog) {
            Response response = null;
            try {
                if (responsePublishFuture == null) {
                    return;
                }
                response = responsePublishFuture.get();
            }
            catch (InterruptedException ex) {
                logError(ex.toString(), ex);
            }
            catch (ExecutionException ex) {
                logError(ex.toString(), ex);
            }
            if (response != null) {
                if (response.isSuccess()) {
                    toastShort("发表成功");
                    handlePublishClose(null);
                    //清空数据
                    edit.setText("");
                    replyShuoResult(RESULT_OK,null);
                }
                else {
                    toastLong(response.getMessage());
                }
            }
        }

    }
    //监听图片上传
    class PublishProgressCallback implements ProgressCallback {

        private ProgressDialog progressDialog;
        /**
         * Stays 0 until onSetMaxSize runs, which raises anything below 1 to 1, so the division in
         * onProgress never divides by zero.
         */
        private int maxSize = 0;

        public PublishProgressCallback(ProgressDialog progressDialog) {
            this.progressDialog = progressDialog;
        }
        @Override
        public void onException(Exception ex) {
            logError(ex.getMessage(), ex);
        }

        @Override
        public void onFinish() {
            //马上显示99
            handler.post(new Runnable() {

                @Override
                public void run() {
                    progressDialog.setProgress(99);
                }
            });
        }

        @Override
        public void onProgress(int downloadSize) {
            // For example, maxSize 2000 and 1500 bytes sent give 75; 2000 sent gives 100, which is
            // shown as 99.
            int percent = (downloadSize * 100 / maxSize);
            final int targetPercent = percent >= 99 ? 99 : percent;
            handler.post(new Runnable() {

                @Override
                public void run() {
                    progressDialog.setProgress(targetPercent);
                }
            });
        }

        @Override
        public void onSetMaxSize(int maxSize) {
            this.maxSize = maxSize < 1 ? 1 : maxSize;
        }
    }

	/*
	 * 初始化控件监听器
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
     * 关闭发布界面
     *
     * @param v
     */
    public void handlePublishClose(View v) {
        // Hides the soft keyboard, shows the layouts held in scrollView and publishLayout, and
        // hides pinlunLayout.
        hiddenBoard(edit);
        scrollView.setVisibility(View.VISIBLE);
        pinlunLayout.setVisibility(View.GONE);
        publishLayout.setVisibility(View.VISIBLE);
    }

    /*------------表情-------------*/

    private View.OnClickListener clickListener = new View.OnClickListener() {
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

                default:
                    break;
            }
        }

        // Tapping the editor while the face grid is open closes the grid and swaps the keyboard
        // button back to the face button.
        private void focusEdit() {
            if (faceGrid.getVisibility() == View.VISIBLE) {
                face.setVisibility(View.VISIBLE);
                faceGrid.setVisibility(View.GONE);
                keyboard.setVisibility(View.GONE);
            }
        }

    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            switch (parent.getId()) {
                case R.id.updater_faceGrid:
                    // Positions beyond Face.faceNames are ignored; the others append the formatted
                    // emoticon image for that name to the editor.
                    if (position < Face.faceNames.length) {
                        edit.append(TextUtil.formatImage(Face.faceNames[position], ShuoDetailActivity.this));
                    }
                    break;

                default:
                    break;
            }

        }

    };

    /**
     * Swaps the face button for the keyboard button, sets the FaceAdapter only the first time, and
     * hides the soft keyboard so the grid can take its place.
     */
    private void showFace() {
        faceGrid.setVisibility(View.VISIBLE);
        keyboard.setVisibility(View.VISIBLE);
        face.setVisibility(View.GONE);
        if (faceGrid.getAdapter() == null) {
            faceGrid.setAdapter(new FaceAdapter(this, Face.faceNames));
        }
        hiddenBoard(edit);
    }

    /**
     * Undoes showFace, then passes the editor's current focus state to onFocusChange.
     */
    private void hiddenFace() {
        faceGrid.setVisibility(View.GONE);
        keyboard.setVisibility(View.GONE);
        face.setVisibility(View.VISIBLE);
        onFocusChange(edit, edit.hasFocus());

    }

    /*-----------------------图片-----------------*/

    private void pickPicture() {
        String title = getString(R.string.choice_image_title);
        Boolean hasImage = (Boolean) contentPic.getTag();
        String[] items;
        if (hasImage != null && hasImage) {
            items = new String[] { getString(R.string.choice_take_photo),
                    getString(R.string.choice_phone_album),
                    getString(R.string.choice_photo_clear) };
        }
        else {
            items = new String[] { getString(R.string.choice_take_photo),
                    getString(R.string.choice_phone_album) };
        }

        new AlertDialog.Builder(this).setTitle(title).setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    takePicture();
                }
                else if (item == 1) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(intent, ActivityRequestCodes.PHONE_ALBUM);
                }
                else if (item == 2) {
                    contentPic.setImageBitmap(null);
                    contentPic.setTag(false);
                }
            }
        }).show();
    }

    private void takePicture() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT makes the camera write the full photo into file; takePic then has to cope
        // with an intent that carries no bitmap extra.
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
     * The bitmap only confirms that a photo exists; the crop always starts from the field uri
     * pointing at file, not from the bitmap.
     */
    private void takePic(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            Bitmap bitmap;
            if (data != null && data.getExtras() != null) {
                bitmap = (Bitmap) data.getExtras().get("data");
            }
            else {
                bitmap = uri2Bitmap(uri);
            }
            if (bitmap != null) {
                startPhotoZoom(uri);
            }
        }
    }

    /**
     * Asks for a square crop whose side is the smaller screen dimension; a 720×1280 screen gives
     * 720×720. The output goes back into file as JPEG, under USER_CUT_PIC.
     */
    public void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // crop为true是设置在开启的intent中设置显示的view可以剪裁
        intent.putExtra("crop", "true");
        // aspectX,aspectY是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX,outputY是剪裁图片的宽高
        int min = Math.min(linkshopApplication.getMobileUserInfo().getHeight(), linkshopApplication
                .getMobileUserInfo().getWidth());
        intent.putExtra("outputX", min);
        intent.putExtra("outputY", min);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        intent.putExtra("outputFormat", "JPEG");// 返回格式
        startActivityForResult(intent, ActivityRequestCodes.USER_CUT_PIC);
    }

    /**
     * Returns null when the image can't be read, which takePic treats as "no photo".
     */
    private Bitmap uri2Bitmap(Uri uri) {
        ContentResolver cr = getContentResolver();
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(cr, uri);
        }
        catch (IOException e) {
            // 读取失败时返回null
        }
        return bitmap;
    }

    /**
     * Reads the cropped image from file; setting the tag to true makes handlePublish attach it and
     * pickPicture offer the clear option.
     */
    private void cutReturn(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (file.exists()) {
                Drawable drawable = Drawable.createFromPath(file.getAbsolutePath());
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                contentPic.setTag(true);
                contentPic.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Tapping the preview reopens the picture chooser only when an image is attached.
     */
    public void handleImage(View v) {
        Boolean hasImage = (Boolean) contentPic.getTag();
        if (hasImage != null && hasImage) {
            pickPicture();
        }
    }

    /**
     * Reads the delete result. On success it sets RESULT_OK for the caller and finishes; on
     * failure it shows the server message.
     */
    class ShuoDelete implements DialogInterface.OnDismissListener
    {

        @Override
        public void onDismiss(DialogInterface dialog)
        {
            if (delShuoResponseFuture != null) {
                try {
                    Response response = delShuoResponseFuture.get();
                    if (!response.isSuccess()) {

                        alert(response.getMessage());
                    } else {
                        toastShort("删除成功");
                        setResult(RESULT_OK);
                        ShuoDetailActivity.this.finish();
                    }
                } catch (Exception e) {
                    logError(e.getMessage(), e);
                }
            }
        }

    }

}
