/*
 * Callable whose call runs the request and then, in a finally block, dismisses the dialog, so the
 * dialog closes after success and failure alike.
 */
package com.quaralix.linkshop.activities.common;

import android.app.ProgressDialog;

import com.quaralix.linkshop.remote.Request;
import com.quaralix.linkshop.remote.Response;

import java.util.concurrent.Callable;

/**
 * Sends a request on a worker thread and dismisses the progress dialog when it is done; the
 * dialog's OnDismissListener then reads the Future. The dialog may be null.
 */
public class ThreadHelper implements Callable<Response> {

	private ProgressDialog progressDialog;
	private Request request;

	public ThreadHelper(ProgressDialog progressDialog, Request request) {
		this.progressDialog = progressDialog;
		this.request = request;
	}

	@Override
	public Response call() throws Exception {
		try {
			// An exception from execute still dismisses the dialog first, and Future.get then
			// rethrows it.
			return request.execute();
		} finally {
			// Dialog.dismiss() may be called from any thread.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	}
}
