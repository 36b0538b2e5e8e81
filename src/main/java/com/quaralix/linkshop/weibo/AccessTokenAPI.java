/*
 * Asks the Weibo OAuth2 service about a held access token by posting that token to its token-info
 * endpoint, with the reply delivered to the caller's listener.
 */
package com.quaralix.linkshop.weibo;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboParameters;
import com.weibo.sdk.android.api.WeiboAPI;
import com.weibo.sdk.android.net.RequestListener;

public class AccessTokenAPI extends WeiboAPI {
  private final static String SERVER_URL_PRIX = "https://api.weibo.com/oauth2";
  private String token;

  public AccessTokenAPI(Oauth2AccessToken accessToken) {
    super(accessToken);
    // Captured once at construction; getTokenInfo sends this string as the access_token parameter.
    token = accessToken.getToken();
  }
  
  public void getTokenInfo(RequestListener listener) {
    WeiboParameters params = new WeiboParameters();
    params.add("access_token", token);
    String url = SERVER_URL_PRIX + "/get_token_info";
    // Nothing is returned here; the outcome reaches the listener.
    request(url, params, "POST", listener);
    
  }

}
