/*
 * Parses one server reply into the whole JSON object plus its code and msg. Success means code 0,
 * and callers read the payload from getModel.
 */
package com.quaralix.linkshop.remote;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One server reply: {"code":0,"msg":"...", "data":...}. code 0 is success; any other code is a
 * failure whose text is in msg.
 */
public class Response {

	private JSONObject model;
	private int code;
	private String message;

	public Response(String text) throws JSONException {
		model = new JSONObject(text);
		// getInt throws when "code" is missing or not a number, so a reply without it never
		// becomes a Response.
		code = model.getInt("code");
		// A missing "msg" gives "" rather than null.
		message = model.optString("msg");
	}

	public boolean isSuccess() {
		return code == 0;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	/** The whole reply object (a JSONObject). */
	public Object getModel() {
		return model;
	}
}
