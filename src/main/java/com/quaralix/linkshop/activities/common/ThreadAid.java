/*
 * Callable for an executor: call sends the request, passes the reply to the listener on the same
 * worker thread, and then also returns it to the Future.
 */
package com.quaralix.linkshop.activities.common;

import com.quaralix.linkshop.remote.Request;
import com.quaralix.linkshop.remote.Response;

import java.util.concurrent.Callable;

/**
 * Sends a request and hands the reply (null on failure) to the listener, on the worker thread.
 */
public class ThreadAid implements Callable<Response> {

	private ThreadListener threadListener;
	private Request request;

	public ThreadAid(ThreadListener threadListener, Request request) {
		this.threadListener = threadListener;
		this.request = request;
	}

	@Override
	public Response call() throws Exception {
		Response response = request.execute();
		threadListener.onPostExecute(response);
		return response;
	}
}
