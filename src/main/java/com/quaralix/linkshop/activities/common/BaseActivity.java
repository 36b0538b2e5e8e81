/*
 * Base of the app's pages, built on ActivityGroup. onCreate registers the page with the
 * application object and loads the screen metrics and the default picture; onDestroy unregisters
 * it. The other members are helpers: toasts and visibility changes posted to the UI thread so any
 * thread may call them, dialogs, keyboard control, logging tagged with the page's class name, and
 * picture loading that runs on the application's worker and reports back through the UI thread or
 * through the handler, whose messages go to a single MessageListener.
 */
package com.quaralix.linkshop.activities.common;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.quaralix.linkshop.R;
import com.quaralix.linkshop.androidext.LinkshopApplication;
import com.quaralix.linkshop.localcache.ImageCache;
import com.quaralix.linkshop.util.TextUtil;

import java.util.ArrayList;

/**
 * 所有页面的基类: 应用对象、屏幕尺寸、提示框、键盘、异步加载图片等公用方法
 */
public class BaseActivity extends ActivityGroup {

	protected LinkshopApplication linkshopApplication;

	protected DisplayMetrics dm;

	protected Drawable defaultImg140;

	/**
	 * Back-key state; pages reset it to false. No code here reads it.
	 */
	protected boolean keyBacked;

	private MessageListener msgListener;

	/**
	 * Main-looper handler: every message goes to the listener set with setMsgListener.
	 */
	protected Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive while no listener is set are dropped.
			if (msgListener != null) {
				msgListener.getHandlerMsg(msg);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		linkshopApplication = (LinkshopApplication) getApplication();
		// Paired with removeActivity in onDestroy, so each page stays registered for its whole
		// lifetime.
		linkshopApplication.addActivity(this);
		dm = new DisplayMetrics();
		// Fills dm with the default display's size and density for the pages to read.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		defaultImg140 = getResources().getDrawable(R.drawable.default_img_140_140);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		linkshopApplication.removeActivity(this);
	}

	/**
	 * Plain View result, as the pages were written for: with the generic form, a call such as
	 * PopupWindow.showAtLocation(findViewById(id), ...) is ambiguous.
	 */
	@Override
	public View findViewById(int id) {
		return super.findViewById(id);
	}

	public void setMsgListener(MessageListener msgListener) {
		this.msgListener = msgListener;
	}

	/**
	 * 详情标题: the server's title text may carry HTML entities.
	 */
	public CharSequence formatTitle(String title) {
		// A null title gives empty text, so callers can pass a missing title straight to a
		// TextView.
		if (title == null) {
			return "";
		}
		return Html.fromHtml(title);
	}

	/*-----------------提示-----------------*/
	public void toastLong(final String msg) {
		// Posted with runOnUiThread so worker threads may call it; a call made on the UI thread
		// runs at once.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(BaseActivity.this, msg, Toast.LENGTH_LONG).show();
			}
		});
	}

	public void toastShort(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(BaseActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void toastShort(final int resId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(BaseActivity.this, resId, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void alert(String msg) {
		// Only an OK button with no action. The dialog is shown at once and is not returned.
		new AlertDialog.Builder(this).setTitle(R.string.app_label_notify).setMessage(msg)
				.setPositiveButton(R.string.app_btn_label_ok, null).show();
	}

	public void confirm(String msg, DialogInterface.OnClickListener ok,
			DialogInterface.OnClickListener cancel) {
		// Either listener may be null, and that button then only closes the dialog.
		new AlertDialog.Builder(this).setTitle(R.string.app_label_notify).setMessage(msg)
				.setPositiveButton(R.string.app_btn_label_ok, ok)
				.setNegativeButton(R.string.app_btn_label_canel, cancel).show();
	}

	/**
	 * Shows a progress dialog the user cannot cancel; the request that uses it dismisses it.
	 */
	public ProgressDialog showProgressDialog(int resId) {
		ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(resId));
		progressDialog.setCancelable(false);
		progressDialog.show();
		return progressDialog;
	}

	/*-----------------键盘-----------------*/
	public void hiddenBoard(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the view's window token, so any view of the page will do.
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/**
	 * true shows the soft keyboard for the view, false hides it.
	 */
	public void onFocusChange(final View v, boolean hasFocus) {
		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (hasFocus) {
			// posted, so it also works while the page is still being built
			v.post(new Runnable() {
				@Override
				public void run() {
					imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
				}
			});
		} else {
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	/*-----------------显示/隐藏 (可在任意线程调用)-----------------*/
	public void setViewVisible(final View... views) {
		setVisibility(View.VISIBLE, views);
	}

	public void setViewGone(final View... views) {
		setVisibility(View.GONE, views);
	}

	/**
	 * Null entries are skipped. The views change on the UI thread even when a worker thread passes
	 * them in.
	 */
	private void setVisibility(final int visibility, final View[] views) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (View v : views) {
					if (v != null) {
						v.setVisibility(visibility);
					}
				}
			}
		});
	}

	/*-----------------日志-----------------*/
	public void logError(String msg) {
		// String.valueOf turns a null message into "null", so Log always receives text.
		Log.e(getClass().getSimpleName(), String.valueOf(msg));
	}

	public void logError(String msg, Throwable e) {
		Log.e(getClass().getSimpleName(), String.valueOf(msg), e);
	}

	public void logDebug(String msg) {
		Log.d(getClass().getSimpleName(), String.valueOf(msg));
	}

	/**
	 * Hook for the location/statistics SDK before user-triggered requests. No SDK here records
	 * events.
	 */
	public void baiduListenerEvent() {
	}

	/**
	 * Publish button of the title bar; pages with one override it.
	 */
	public void handlePublish(View v) {
	}

	/*-----------------图片-----------------*/
	/**
	 * Loads the picture on a worker thread (cache first, else download into the cache) and sets it
	 * on the view on the UI thread.
	 */
	public void asyLoadImages(final ImageView iv, final String fileName, final String url) {
		// On a failure or a null bitmap nothing is set and the view keeps what it showed before;
		// errors are only logged.
		linkshopApplication.asyCall(new Runnable() {
			@Override
			public void run() {
				try {
					final Bitmap bitmap = ImageCache.getBitmap(fileName, url);
					if (bitmap != null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								iv.setImageBitmap(bitmap);
							}
						});
					}
				} catch (Exception e) {
					logError(e.getMessage(), e);
				}
			}
		});
	}

	/**
	 * Loads the picture into slot index of list, then sends one message what=1 through handler,
	 * also when the load fails.
	 */
	public void asyLoadImages(final int index, final ArrayList<Drawable> list, final String fileName,
			final String url) {
		linkshopApplication.asyCall(new Runnable() {
			@Override
			public void run() {
				try {
					Bitmap bitmap = ImageCache.getBitmap(fileName, url);
					if (bitmap != null) {
						// list.set needs an index below the list's size; otherwise the exception
						// is caught and logged like a failed load.
						list.set(index, bitmap2drawable(bitmap));
					}
				} catch (Exception e) {
					logError(e.getMessage(), e);
				} finally {
					// The list is changed on the worker thread, and this message lets the listener
					// refresh the views on the UI thread. Starting n loads gives n messages.
					handler.sendEmptyMessage(1);
				}
			}
		});
	}

	public String getNameByUrl(String url) {
		return TextUtil.getFileName(url);
	}

	public Drawable bitmap2drawable(Bitmap bitmap) {
		// Built with the resources, so the drawable takes the screen density into account.
		return new BitmapDrawable(getResources(), bitmap);
	}

	/**
	 * 全角转半角
	 */
	public String ToDBC(String input) {
		// Null in, null out.
		if (input == null) {
			return null;
		}
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			// Code 12288 becomes a space, and codes 65281 to 65374 move down by 65248, so 65281
			// becomes 33. Every other character stays as it is.
			if (c[i] == 12288) {
				c[i] = ' ';
			} else if (c[i] > 65280 && c[i] < 65375) {
				c[i] = (char) (c[i] - 65248);
			}
		}
		return new String(c);
	}

	/**
	 * true when s has min to max characters (both inclusive).
	 */
	public boolean lengthValidator(String s, int min, int max) {
		// Null is never valid. With min 2 and max 4, "abc" passes and "abcde" fails.
		return s != null && s.length() >= min && s.length() <= max;
	}

}
