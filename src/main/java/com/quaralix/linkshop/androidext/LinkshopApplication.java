/*
 * Holds process-wide state shared by the activities. That state is a cached thread pool, a list of
 * live activities searched newest first, the network kind and the sharing sign-ins. asyInvoke
 * returns a Future and asyCall does not. onCreate registers the object with ApplicationHelper,
 * turns the reported network kind into currentNet and attaches a Baidu location listener that
 * saves the city and province. addLoadImage links the pool to the UI: it fetches a bitmap on a
 * worker thread, then posts sizing and display back through the caller's handler.
 */
package com.quaralix.linkshop.androidext;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.quaralix.linkshop.activities.NavigationActivity;
import com.quaralix.linkshop.biz.LoadImgDO;
import com.quaralix.linkshop.common.ApplicationHelper;
import com.quaralix.linkshop.common.GlobalUtil;
import com.quaralix.linkshop.common.MobileUseInfo;
import com.quaralix.linkshop.common.Tuple;
import com.quaralix.linkshop.localcache.ImageCache;
import com.quaralix.linkshop.remote.Response;
import com.tencent.weibo.oauthv2.OAuthV2;
import com.weibo.sdk.android.Oauth2AccessToken;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The application object: the worker threads for requests and long tasks, the live activities,
 * the network state, the picture loader, and the sign-in state of the sharing services.
 */
public class LinkshopApplication extends Application {

	private static final String TAG = "LinkshopApplication";

	/**
	 * Null until onCreate runs, where it is created with its listener already attached.
	 */
	public LocationClient mLocationClient;
	/**
	 * Written on the location callback's thread and read without a lock. It is also saved under
	 * usercity, with the province under userprovince, in the default preferences.
	 */
	public String user_city;
	public String user_province;

	// Cached pool: long tasks (picture loops, the start-up tasks) sit beside the requests.
	private ExecutorService executorService = Executors.newCachedThreadPool();
	// Filled by BaseActivity in onCreate / onDestroy.
	private final List<Activity> activities = new ArrayList<Activity>();
	// 1 wifi, 0 mobile, -1 none.
	private volatile int currentNet = -1;
	// Whether pictures are loaded also on mobile data.
	private boolean loadImg = true;
	private String lasthuatiText;
	private Future<Response> loadNewsListData;
	private TabHost tabHost;
	private Oauth2AccessToken accessToken;
	/**
	 * Created once per process; SocialDialog puts this same instance into the Intent for the
	 * Tencent sign-in page.
	 */
	private OAuthV2 oAuthV2 = new OAuthV2();

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here too, so that Context-less helpers work when the process starts in another screen.
		ApplicationHelper.getInstance().setLinkshopApplication(this);
		MobileUseInfo.getMobileUseInfo().init(this);
		String netWork = MobileUseInfo.getMobileUseInfo().getNetWork();
		// A "wifi" report gives currentNet 1 and a "mobile" report gives 0. Anything else,
		// including null, gives -1, because equals is called on the literal.
		if ("wifi".equals(netWork)) {
			currentNet = 1;
		} else if ("mobile".equals(netWork)) {
			currentNet = 0;
		} else {
			currentNet = -1;
		}
		mLocationClient = new LocationClient(this);
		// Keeps where the user is for the jobs centre, which reads these names.
		mLocationClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				// City and province may arrive null. commit writes the preferences synchronously
				// on this callback thread.
				user_city = location.getCity();
				user_province = location.getProvince();
				PreferenceManager.getDefaultSharedPreferences(LinkshopApplication.this).edit()
						.putString("usercity", user_city).putString("userprovince", user_province).commit();
			}
		});
	}

	/**
	 * Exceptions thrown by the callable reach the caller only through Future.get.
	 */
	public <T> Future<T> asyInvoke(Callable<T> callable) {
		return executorService.submit(callable);
	}

	/**
	 * No Future is returned, so an exception thrown by the runnable ends that task on its worker
	 * thread and is never passed back.
	 */
	public void asyCall(Runnable runnable) {
		executorService.execute(runnable);
	}

	public void addActivity(Activity activity) {
		// Every access holds the list's own lock. That lock keeps adds and removes from
		// interleaving with getActivity's scan.
		synchronized (activities) {
			activities.add(activity);
		}
	}

	public void removeActivity(Activity activity) {
		synchronized (activities) {
			// Removes the first equal entry only.
			activities.remove(activity);
		}
	}

	/** The most recently created live activity of that class, or null. */
	public Object getActivity(Class<?> clazz) {
		synchronized (activities) {
			// Walks from the end so the newest match wins: with [Nav1, Other, Nav2], asking for
			// NavigationActivity returns Nav2. isInstance also matches subclasses.
			for (int i = activities.size() - 1; i >= 0; i--) {
				if (clazz.isInstance(activities.get(i))) {
					return activities.get(i);
				}
			}
		}
		return null;
	}

	public NavigationActivity getNavigation() {
		// Null when no NavigationActivity is live, so callers must check.
		return (NavigationActivity) getActivity(NavigationActivity.class);
	}

	public int getCurrentNet() {
		return currentNet;
	}

	public void setCurrentNet(int currentNet) {
		this.currentNet = currentNet;
	}

	public boolean isLoadImg() {
		return loadImg;
	}

	public MobileUseInfo getMobileUserInfo() {
		return MobileUseInfo.getMobileUseInfo();
	}

	/** The last topic text, the prompt of the publish box; null when there is none. */
	public String getLasthuatiText() {
		return lasthuatiText;
	}

	public void setLoadNewsListData(Future<Response> loadNewsListData) {
		this.loadNewsListData = loadNewsListData;
	}

	public void setTabHost(TabHost tabHost) {
		this.tabHost = tabHost;
	}

	public Oauth2AccessToken getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(Oauth2AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	public OAuthV2 getoAuthV2() {
		return oAuthV2;
	}

	/**
	 * Loads the picture (from the cache, else downloaded) on a worker thread, then sets it on the
	 * ImageView through the handler, scaled down to maxWidth when it is wider.
	 */
	public void addLoadImage(final LoadImgDO loadImgDO) {
		asyCall(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap;
				try {
					// Any exception from the cache or the download ends the task after logging and
					// leaves the ImageView unchanged; a null bitmap does the same silently.
					bitmap = ImageCache.getBitmap(loadImgDO.getFileName(), loadImgDO.getPicUrl());
				} catch (Exception e) {
					Log.e(TAG, "load image failed: " + loadImgDO.getPicUrl(), e);
					return;
				}
				if (bitmap == null) {
					return;
				}
				final Bitmap image = bitmap;
				// The layout change and the bitmap are applied on the handler's thread, which must
				// be the UI thread that owns the ImageView.
				loadImgDO.getHandler().post(new Runnable() {
					@Override
					public void run() {
						ImageView imageView = loadImgDO.getImageView();
						int width = image.getWidth();
						int height = image.getHeight();
						int maxWidth = loadImgDO.getMaxWidth();
						// The ImageView must already have layout params, because their width and
						// height are written directly.
						ViewGroup.LayoutParams params = imageView.getLayoutParams();
						// A picture no wider than maxWidth keeps its own pixel size, and a wider
						// one is sized by GlobalUtil.calc. With maxWidth left at 0, every
						// non-empty picture takes the calc branch.
						if (width <= maxWidth) {
							params.width = width;
							params.height = height;
						} else {
							Tuple.Tuple2<Integer, Integer> widthAndHeight = GlobalUtil.calc(width, height, maxWidth);
							params.width = widthAndHeight._1();
							params.height = widthAndHeight._2();
						}
						imageView.setLayoutParams(params);
						imageView.setImageBitmap(image);
					}
				});
			}
		});
	}
}
