/*
 * Builds and sends one HTTP request. Callers add parameters and optional binary parts, then call
 * execute once. Posts are encoded as a form when no binary part exists and as multipart otherwise;
 * queries append the encoded parameters to the URL. The whole body is built in memory and then
 * written in 4096-byte chunks, with progress reported to an optional ProgressCallback. The reply
 * text is read as UTF-8 and parsed into a Response. Any exception is logged and turned into a null
 * result.
 */
package com.quaralix.linkshop.remote;

import android.util.Log;

import com.quaralix.linkshop.common.ProgressCallback;
import com.quaralix.linkshop.util.IoUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP request: a query (GET), a form post, or a multipart post when binary items are
 * present. execute() sends it once and returns the parsed reply, or null when the transport or
 * the parsing fails.
 */
public class Request {

	private static final String TAG = "Request";
	private static final String CHARSET = "UTF-8";
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 10000;
	private static final int CHUNK_SIZE = 4096;

	private String url;
	private boolean post;
	/**
	 * Insertion order is kept, so parameters go out in the order they were added. Adding the same
	 * name twice replaces the earlier value.
	 */
	private Map<String, String> parameters = new LinkedHashMap<String, String>();
	private Map<String, byte[]> binaryItems;
	private ProgressCallback uploadFileCallback;

	Request(String url, boolean post) {
		this.url = url;
		this.post = post;
	}

	/** A null value is left out of the request. */
	public void addParameter(String name, Object value) {
		if (value != null) {
			// Values are sent as their String.valueOf text; for example, a long 42 goes out as
			// "42".
			parameters.put(name, String.valueOf(value));
		}
	}

	/** Sent as a file part (e.g. "imageData" as imageData.jpg, image/jpeg). */
	public void addBinaryItem(String name, byte[] data) {
		if (binaryItems == null) {
			binaryItems = new LinkedHashMap<String, byte[]>();
		}
		// A second item with the same name replaces the first. The name also becomes the part's
		// file name with ".jpg" appended.
		binaryItems.put(name, data);
	}

	/** null when no binary item was added. */
	public Map<String, byte[]> getBinaryItems() {
		return binaryItems;
	}

	/** Told the body size, the bytes written so far and the end of the upload. */
	public void setUploadFileCallback(ProgressCallback uploadFileCallback) {
		this.uploadFileCallback = uploadFileCallback;
	}

	public Response execute() {
		HttpURLConnection conn = null;
		try {
			if (post) {
				conn = open(url);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				byte[] body;
				if (binaryItems != null && binaryItems.size() > 0) {
					// The boundary only needs to differ from the body content; a timestamp suffix
					// serves for each request.
					String boundary = "----linkshop" + System.currentTimeMillis();
					conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
					body = multipartBody(boundary);
				} else {
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
					body = encodeParameters().getBytes(CHARSET);
				}
				writeBody(conn, body);
			} else {
				String query = encodeParameters();
				String target = url;
				if (query.length() > 0) {
					target = url + (url.indexOf('?') < 0 ? "?" : "&") + query;
				}
				conn = open(target);
				conn.setRequestMethod("GET");
			}
			// For a status of 400 or above, HttpURLConnection throws from getInputStream, so an
			// HTTP error ends in the catch below and execute returns null.
			String text = readText(conn.getInputStream());
			// The Response constructor throws when the text is not JSON or lacks "code", which
			// also leads to null.
			return new Response(text);
		} catch (Exception e) {
			Log.e(TAG, "request failed: " + url, e);
			if (uploadFileCallback != null) {
				// Called for every failure once a callback is set, including failures after the
				// upload finished, such as a bad reply.
				uploadFileCallback.onException(e);
			}
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private HttpURLConnection open(String target) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setUseCaches(false);
		return conn;
	}

	private String encodeParameters() throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : parameters.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			// URLEncoder encodes in form style, so a space becomes "+" and "&" becomes "%26".
			sb.append(URLEncoder.encode(e.getKey(), CHARSET)).append('=')
					.append(URLEncoder.encode(e.getValue(), CHARSET));
		}
		return sb.toString();
	}

	private byte[] multipartBody(String boundary) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Map.Entry<String, String> e : parameters.entrySet()) {
			out.write(("--" + boundary + "\r\n"
					+ "Content-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n"
					+ "Content-Type: text/plain; charset=" + CHARSET + "\r\n\r\n"
					+ e.getValue() + "\r\n").getBytes(CHARSET));
		}
		// Text fields come first and file parts after them, each file part ending with CRLF before
		// the next boundary.
		for (Map.Entry<String, byte[]> e : binaryItems.entrySet()) {
			out.write(("--" + boundary + "\r\n"
					+ "Content-Disposition: form-data; name=\"" + e.getKey()
					+ "\"; filename=\"" + e.getKey() + ".jpg\"\r\n"
					+ "Content-Type: image/jpeg\r\n\r\n").getBytes(CHARSET));
			out.write(e.getValue());
			out.write("\r\n".getBytes(CHARSET));
		}
		// The closing boundary carries a trailing "--", which tells the server that no more parts
		// follow.
		out.write(("--" + boundary + "--\r\n").getBytes(CHARSET));
		return out.toByteArray();
	}

	/** Streams the body in chunks, reporting the progress when a callback is set. */
	private void writeBody(HttpURLConnection conn, byte[] body) throws IOException {
		// The exact length is declared up front, so the body is not sent chunked and the server
		// sees a Content-Length.
		conn.setFixedLengthStreamingMode(body.length);
		if (uploadFileCallback != null) {
			uploadFileCallback.onSetMaxSize(body.length);
		}
		OutputStream out = conn.getOutputStream();
		try {
			int written = 0;
			while (written < body.length) {
				// A 10000-byte body is written as 4096, 4096 and 1808 bytes, reporting progress of
				// 4096, 8192 and 10000.
				int len = Math.min(CHUNK_SIZE, body.length - written);
				out.write(body, written, len);
				written += len;
				if (uploadFileCallback != null) {
					uploadFileCallback.onProgress(written);
				}
			}
			out.flush();
		} finally {
			out.close();
		}
		if (uploadFileCallback != null) {
			// Fires once the body is written and the stream closed, before the reply has been
			// read.
			uploadFileCallback.onFinish();
		}
	}

	private String readText(InputStream in) throws IOException {
		StringWriter out = new StringWriter();
		IoUtil.ioAndClose(new InputStreamReader(in, CHARSET), out);
		return out.toString();
	}
}
