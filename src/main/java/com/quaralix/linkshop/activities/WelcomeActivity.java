/*
 * Splash screen shown at app start. Once per install it clears stored user data and cached news
 * tables, with preference flags marking that each clear has run. On the first launch it opens
 * FirstWelcomeActivity; otherwise it shows a background image chosen to match the screen's aspect
 * ratio and runs a task group in which a navigation runnable and CheckUpdateTask share one
 * MessageHelper. On every start it also runs location for five seconds, requests the first page of
 * the news list ahead of time, and registers a connectivity receiver that records the network type
 * on the application until onDestroy.
 */
package com.quaralix.linkshop.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.LinearLayout;

import com.quaralix.linkshop.R;
import com.quaralix.linkshop.activities.common.BaseActivity;
import com.quaralix.linkshop.activities.common.ThreadHelper;
import com.quaralix.linkshop.androidext.LinkshopApplication;
import com.quaralix.linkshop.biz.UserDO;
import com.quaralix.linkshop.common.ApplicationHelper;
import com.quaralix.linkshop.common.UserDOHolder;
import com.quaralix.linkshop.config.Config;
import com.quaralix.linkshop.db.SQLiteHelper;
import com.quaralix.linkshop.db.entity.CommentInfo;
import com.quaralix.linkshop.db.entity.HouseNewsInfo;
import com.quaralix.linkshop.db.entity.ImgNewsInfo;
import com.quaralix.linkshop.db.entity.NewsDetailInfo;
import com.quaralix.linkshop.db.entity.NewsInfo;
import com.quaralix.linkshop.db.entity.SubjectInfo;
import com.quaralix.linkshop.remote.RemoteManager;
import com.quaralix.linkshop.remote.Request;
import com.quaralix.linkshop.tasks.CheckUpdateTask;
import com.quaralix.linkshop.tasks.message.MessageHelper;
import com.quaralix.linkshop.tasks.taskgroup.TaskGroup;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 欢迎页面
 * */
public class WelcomeActivity extends BaseActivity {
	/**
	 * Parallel to widthAndHeight: entry i is the image for aspect ratio widthAndHeight[i], so both
	 * arrays must keep the same length and order.
	 */
	private final int[] picResourceId = new int[] {
			R.drawable.lwelcome_pic_480_800,
			R.drawable.lwelcome_pic_540_960, R.drawable.welcome_pic };

	private final double[] widthAndHeight = new double[] { 0.6, 0.5525, 0.6667 };

	private SharedPreferences preferences;

	private static final String FIRST_USE = "first_flag";
	private static final String NEW_CACHE = "new_cache_v1_3";
	private static final String NEW_DB_CACHE = "new_db_cache";
	private LocationClient mLocClient;
	private Handler handler;

	/**
	 * Milliseconds the navigation runnable sleeps before checking the shared MessageHelper.
	 */
	private static final long waitTime = 2000L;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Runs the one-time cleanups off the UI thread, next to whichever branch below is taken.
		linkshopApplication.asyCall(new Runnable() {

			@Override
			public void run() {
				clearOldUserCache();
				clearDatabaseCache();
			}
		});
		if (isFirst()) {
			Intent intent = new Intent(WelcomeActivity.this,
					FirstWelcomeActivity.class);
			this.startActivity(intent);
		} else {
			// 设置欢迎图片
			setContentView(R.layout.welcome);
			final LinearLayout welcomelinear = (LinearLayout) findViewById(R.id.welcomelinear);
			welcomelinear.setBackgroundResource(getPicResourceId());
			handler = new Handler();
			// The same helper goes to CheckUpdateTask, and the navigation runnable acts only when
			// set() returns false, so the two tasks coordinate through it.
			final MessageHelper messageHelper = new MessageHelper(false);
			final TaskGroup taskGroup = new TaskGroup();
			Runnable navigationThread = new Runnable() {

				@Override
				public void run() {
					try {
						Thread.sleep(waitTime);
						if (!messageHelper.set()) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									welcomelinear
											.setBackgroundResource(R.drawable.welcome_ad);
								}
							});
							try {
								// An interruption during this second wait is only printed, and
								// navigation still follows.
								Thread.sleep(3000L);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							startNavigationEventWhere();
						}
					} catch (InterruptedException e) {
						// Restores the interrupt flag that the caught exception cleared.
						Thread.currentThread().interrupt();
						logError("", e);
					} finally {
						// In finally, so the group is shut down even if the runnable is
						// interrupted.
						taskGroup.shutdown();
					}
				}
			};
			// The navigation runnable is added with addMust and the update check with addMay.
			taskGroup.addMust(navigationThread);
			taskGroup.addMay(new CheckUpdateTask(linkshopApplication,
					WelcomeActivity.this, handler, messageHelper));
			this.linkshopApplication.asyCall(taskGroup);
		}
		// 启动百度定位服务
		linkshopApplication.asyCall(new Runnable() {

			@Override
			public void run() {
				// 启动百度定位服务
				location();
			}
		});

		RemoteManager remoteManager = RemoteManager
				.getFullFeatureRemoteManager();
		Request loadNewsListData = remoteManager
				.createQueryRequest(Config.getConfig().getProperty(
						"linkshop.newslist.url"));
		loadNewsListData.addParameter("page", 1);
		// The handle returned by asyInvoke is kept on the application so later code can reach the
		// first page of news.
		linkshopApplication.setLoadNewsListData(linkshopApplication
				.asyInvoke(new ThreadHelper(null, loadNewsListData)));
		
		
		// 为ApplicationHelper设置linkshopApplication, 之后只调用ApplicationHelper中的为了访问
		ApplicationHelper.getInstance().setLinkshopApplication(
				linkshopApplication);
		
		
		// 注册网络监听广播接收器
		receiver = new ListenerNetWorkReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		// Registered on both the first-launch and normal paths, matching the unconditional
		// unregister in onDestroy.
		registerReceiver(receiver, filter);
	}

	/**
	 * Picks the entry whose ratio is nearest to width/height. For 720x1280 the ratio is 0.5625,
	 * giving diffs 0.0375, 0.01 and 0.1042, so index 1 wins. For 480x800 the ratio is exactly 0.6,
	 * so index 0 wins.
	 */
	private int getPicResourceId() {
		int result = 0;
		int width = linkshopApplication.getMobileUserInfo().getWidth();
		int height = linkshopApplication.getMobileUserInfo().getHeight();
		double currentWidthAndHeight = Double.valueOf(width)
				/ Double.valueOf(height);
		double minDiff = 0;
		for (int i = 0; i < widthAndHeight.length; i++) {
			double diff = Math.abs(currentWidthAndHeight - widthAndHeight[i]);
			if (i == 0) {
				minDiff = diff;
				result = i;
			} else if (diff < minDiff) {
				result = i;
				minDiff = diff;
			}
		}
		return picResourceId[result];
	}

	private void startNavigationEventWhere() {
		// The handler was created in onCreate on the UI thread, so the activity starts from there
		// rather than from the worker thread that calls this.
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				startNavigation();
			}
		});
	}

	private void startNavigation() {
		Intent intent = new Intent();
		intent.setClass(WelcomeActivity.this, NavigationActivity.class);
		this.startActivity(intent);
	}

	/**
	 * Reads the flag with a default of true and writes false at once, so it returns true only the
	 * first time it is ever called; the write also happens before the intro screen is shown.
	 */
	private boolean isFirst() {
		boolean result = preferences.getBoolean(FIRST_USE, true);
		if (result) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(FIRST_USE, false);
			editor.commit();
		}
		return result;
	}

	/**
	 * 清除旧的缓存
	 * */
	private void clearOldUserCache() {
		// The flag is committed before the user is cleared, so the clear runs at most once per
		// install.
		if (!preferences.getBoolean(NEW_CACHE, false)) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(NEW_CACHE, true);
			editor.commit();
			UserDO userDO = UserDOHolder.getUser(this);
			if (null != userDO) {
				UserDOHolder.clear(this);
			}
		}
	}

	// 删除本地数据库
	private void clearDatabaseCache() {
		// Passing null for the where clause deletes every row; the tables themselves stay.
		if (!preferences.getBoolean(NEW_DB_CACHE, false)) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(NEW_DB_CACHE, true);
			editor.commit();
			SQLiteHelper helper = new SQLiteHelper(this);
			SQLiteDatabase db = helper.getWritableDatabase();
			db.delete(NewsDetailInfo.TABLE_NAME, null, null);
			db.delete(NewsInfo.TABLE_NAME, null, null);
			db.delete(CommentInfo.TABLE_NAME, null, null);
			db.delete(HouseNewsInfo.TABLE_NAME, null, null);
			db.delete(ImgNewsInfo.TABLE_NAME, null, null);
			db.delete(SubjectInfo.TABLE_NAME, null, null);
			db.close();
		}
	}

	// 定位
	private void location() {
		startLocation();
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				stopLocation();
			}
		}, 5000L);
	}

	// 启动定位
	private void startLocation() {
		// The client belongs to the application, so starting and stopping it here affects the one
		// shared instance.
		mLocClient = ((LinkshopApplication) this.getApplication()).mLocationClient;
		this.setLocationOption();
		mLocClient.start();
	}

	// 停止定位
	private void stopLocation() {
		if (mLocClient != null && mLocClient.isStarted()) {
			mLocClient.stop();
		}
	}

	private void setLocationOption() {
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		// 设置坐标类型
		option.setCoorType("bd09ll");
		option.setServiceName("com.baidu.location.service_v2.9");
		option.setPoiExtraInfo(false);
		// 设置是否需要地址信息，默认为无地址
		option.setAddrType("all");
		// 设置定位模式，小于1秒则一次定位;大于等于1秒则定时定位
		option.setScanSpan(3000);
		// 设置返回POI的个数，默认只返回10条
		option.setPoiNumber(10);
		// Cached locations are disabled.
		option.disableCache(true);
		mLocClient.setLocOption(option);
	}

	/**
	 * Records the network state as 1 for Wi-Fi, 0 for mobile or -1 for none. Wi-Fi is checked
	 * first, so it wins when both are connected.
	 */
	class ListenerNetWorkReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Either NetworkInfo may be null, and it is then treated as not connected.
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (wifiInfo != null && wifiInfo.getState() == NetworkInfo.State.CONNECTED) {
				Log.i("info", "wifi is ok");
				linkshopApplication.setCurrentNet(1);
			} else if (mobileInfo != null && mobileInfo.getState() == NetworkInfo.State.CONNECTED) {
				Log.i("info", "mobile is ok");
				linkshopApplication.setCurrentNet(0);
			} else {
				Log.i("info", "no net");
				linkshopApplication.setCurrentNet(-1);
			}
		}
	}
	
	private ListenerNetWorkReceiver receiver;
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(receiver);
	}

}
