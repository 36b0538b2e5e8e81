/*
 * Stand-in for the Sina Weibo Android SDK (not the SDK itself): the parameters of an API call,
 * kept in the order added. toJson() is the stand-in's own: the API stand-ins answer with it.
 */
package com.weibo.sdk.android;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class WeiboParameters {
	private final LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();

	public WeiboParameters() {
	}

	public void add(String key, String value) {
		values.put(key, value);
	}

	public String toJson() {
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, String> e : values.entrySet()) {
			if (sb.length() > 1) {
				sb.append(',');
			}
			sb.append(JSONObject.quote(e.getKey())).append(':');
			sb.append(e.getValue() == null ? "null" : JSONObject.quote(e.getValue()));
		}
		return sb.append('}').toString();
	}
}
