/*
 * Runs the update check. It fetches the newest version info from the configured update URL and
 * compares its versionCode with the installed package. When the server's is higher and
 * messageHelper.set() returns false, it shows a dialog on the handler's thread. Accepting
 * downloads the package into the disk cache through asyCall, posting percent progress back through
 * handler, and then starts the package installer and finishes the activity. Declining, running out
 * of space or any failure after the dialog was claimed ends in navigate, which opens
 * NavigationActivity. A failed or missing reply before that point ends the task without
 * navigating.
 */
package com.quaralix.linkshop.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quaralix.linkshop.R;
import com.quaralix.linkshop.activities.NavigationActivity;
import com.quaralix.linkshop.androidext.LinkshopApplication;
import com.quaralix.linkshop.config.Config;
import com.quaralix.linkshop.localcache.ImageCache;
import com.quaralix.linkshop.remote.RemoteManager;
import com.quaralix.linkshop.remote.Response;
import com.quaralix.linkshop.tasks.message.MessageHelper;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 检查新版本: asks the server for the newest version; when it is newer than the installed one and
 * no other start-up task has taken the screen, offers to download and install it.
 */
public class CheckUpdateTask implements Runnable {

	private final LinkshopApplication linkshopApplication;
	private final Activity activity;
	private final Handler handler;
	private final MessageHelper messageHelper;

	public CheckUpdateTask(LinkshopApplication linkshopApplication, Activity activity, Handler handler,
			MessageHelper messageHelper) {
		this.linkshopApplication = linkshopApplication;
		this.activity = activity;
		this.handler = handler;
		this.messageHelper = messageHelper;
	}

	@Override
	public void run() {
		// Set once this task has claimed the screen, so an exception after that point still moves
		// on to the main screen.
		boolean won = false;
		try {
			Response response = RemoteManager.getFullFeatureRemoteManager()
					.createQueryRequest(Config.getConfig().getProperty("linkshop.update.url")).execute();
			if (response == null || !response.isSuccess()) {
				// No reply, or a reply with a failure code, ends the task silently.
				return;
			}
			JSONObject data = ((JSONObject) response.getModel()).getJSONObject("data");
			int versionCode = data.getInt("versionCode");
			int current = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
			// set() is only called when the server's version is newer, because && short-circuits.
			// The dialog is offered only when set() returns false.
			if (versionCode > current && !messageHelper.set()) {
				won = true;
				final String versionName = data.optString("versionName");
				final String desc = data.optString("desc");
				final String url = data.getString("url");
				// The dialog must be built on the handler's thread, so only the extracted strings
				// cross over.
				handler.post(new Runnable() {
					@Override
					public void run() {
						showUpdateDialog(versionName, desc, url);
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (won) {
				navigate();
			}
		}
	}

	private void showUpdateDialog(String versionName, String desc, final String url) {
		// Not cancelable, so the user must pick a button, and each button leads either to the
		// download or to navigate.
		new AlertDialog.Builder(activity).setTitle("发现新版本 " + versionName).setMessage(desc)
				.setCancelable(false)
				.setPositiveButton("更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						download(url);
					}
				}).setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						navigate();
					}
				}).show();
	}

	private void download(final String url) {
		View view = activity.getLayoutInflater().inflate(R.layout.update_client, null);
		final TextView percentTv = (TextView) view.findViewById(R.id.download_apk_grogress);
		final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.update_client_download_progress_bar);
		// The bar counts whole percent, matching the percent values computed below.
		progressBar.setMax(100);
		final AlertDialog progressDialog = new AlertDialog.Builder(activity).setView(view).setCancelable(false)
				.show();
		linkshopApplication.asyCall(new Runnable() {
			@Override
			public void run() {
				try {
					final File apk = ImageCache.getLocalCacheManager().getTargetFile("linkshop.apk");
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					int total = conn.getContentLength();
					// When the server sends no length, getContentLength returns -1. The space
					// check then passes, and progress stays at 0 % for the whole download.
					if (apk.getParentFile().getUsableSpace() < total) {
						conn.disconnect();
						handler.post(new Runnable() {
							@Override
							public void run() {
								progressDialog.dismiss();
								Toast.makeText(activity, R.string.update_client_sd_no_space_msg, Toast.LENGTH_LONG)
										.show();
								navigate();
							}
						});
						return;
					}
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(apk);
					try {
						byte[] buf = new byte[8192];
						int size = 0;
						int lastPercent = -1;
						int n;
						while ((n = in.read(buf)) != -1) {
							out.write(buf, 0, n);
							size += n;
							// Multiplying in long avoids int overflow. At 30,000,000 bytes, size *
							// 100 is 3,000,000,000, which is above Integer.MAX_VALUE.
							final int percent = total > 0 ? (int) (size * 100L / total) : 0;
							// Posting only on a change sends at most about 101 updates, however
							// many reads occur.
							if (percent != lastPercent) {
								lastPercent = percent;
								handler.post(new Runnable() {
									@Override
									public void run() {
										percentTv.setText(percent + "%");
										progressBar.setProgress(percent);
									}
								});
							}
						}
					} finally {
						out.close();
						in.close();
						conn.disconnect();
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							progressDialog.dismiss();
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								activity.startActivity(intent);
								// The activity finishes only once the installer has been started.
								// If starting it throws, the app goes on to the main screen
								// instead.
								activity.finish();
							} catch (Exception e) {
								e.printStackTrace();
								navigate();
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					handler.post(new Runnable() {
						@Override
						public void run() {
							progressDialog.dismiss();
							navigate();
						}
					});
				}
			}
		});
	}

	/**
	 * Goes on to the main screen, as the welcome page would have.
	 */
	private void navigate() {
		// Posted to handler, so callers on any thread can use it, including code that already runs
		// on the handler.
		handler.post(new Runnable() {
			@Override
			public void run() {
				activity.startActivity(new Intent(activity, NavigationActivity.class));
			}
		});
	}

}
