/*
 * Immutable holder that SocialDialog posts on EventBus to pass a saved Tencent weibo OAuthV2
 * sign-in to its subscriber.
 */
package com.quaralix.linkshop.androidext;

import com.tencent.weibo.oauthv2.OAuthV2;

/**
 * EventBus event: a Tencent weibo authorization is ready for sharing.
 */
public class CallBackOauthEvent {

	private final OAuthV2 oauth;

	public CallBackOauthEvent(OAuthV2 oauth) {
		this.oauth = oauth;
	}

	public OAuthV2 getOauth() {
		return oauth;
	}

}
