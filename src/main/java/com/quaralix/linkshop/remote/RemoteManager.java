/*
 * Hands out Request objects. The two static managers are separate instances of the same class and
 * build identical requests, so which one a caller picks changes nothing about the request. Query
 * requests are GET and post requests are POST.
 */
package com.quaralix.linkshop.remote;

/**
 * Makes the requests the screens send to the server. Both managers share one implementation:
 * a request is sent once, with no retry, so a post (a comment, a follow, a register) can never
 * reach the server twice.
 */
public class RemoteManager {

	private static final RemoteManager fullFeatureRemoteManager = new RemoteManager();
	private static final RemoteManager postOnceRemoteManager = new RemoteManager();

	/** Queries, posts, and multipart uploads with a progress callback. */
	public static RemoteManager getFullFeatureRemoteManager() {
		return fullFeatureRemoteManager;
	}

	/** Single-attempt posts (login, register, follow). */
	public static RemoteManager getPostOnceRemoteManager() {
		return postOnceRemoteManager;
	}

	/** GET with the parameters in the query string. */
	public Request createQueryRequest(String url) {
		// Each call returns a new Request, so parameters never carry over between calls.
		return new Request(url, false);
	}

	/** Form POST; multipart when binary items are added. */
	public Request createPostRequest(String url) {
		return new Request(url, true);
	}
}
