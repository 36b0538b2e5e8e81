/*
 * Persists one user to a private file as five fields joined by a separator, and reads that user
 * back. saveUser overwrites the file with the text built by userDO2Str. getUser reads the file and
 * str2UserDO parses it, returning null when the file is missing or empty or does not split into
 * exactly five parts.
 */
package com.quaralix.linkshop.common;

import android.content.Context;
import android.util.Log;

import com.quaralix.linkshop.biz.UserDO;
import com.quaralix.linkshop.util.IoUtil;
import com.quaralix.linkshop.util.StringUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;

public class UserDOHolder {
	private static final String ATTRIBUTE_SPLIT = "&&&&&&&&&";

	public static void saveUser(Context context, UserDO userDO) {
		OutputStream writer = null;

		if (userDO != null) {
			try {
				// MODE_PRIVATE replaces the earlier file, so only the last saved user is kept.
				writer = context.openFileOutput("bind_user_file",
						Context.MODE_PRIVATE);
				IoUtil.ioAndClose(new StringReader(userDO2Str(userDO)),
						new OutputStreamWriter(writer));

			} catch (FileNotFoundException e) {
				Log.e("UserDOHolder", "file not found error", e);
			} catch (IOException e) {
				Log.e("UserDOHolder", "io error", e);
			}
		}
	}

	public static UserDO getUser(Context context) {
		String content = getContent(context);
		return str2UserDO(content);
	}

	public static void clear(Context context) {
		context.deleteFile("bind_user_file");
	}

	private static String getContent(Context context) {
		InputStream reader = null;

		try {
			reader = context.openFileInput("bind_user_file");
			StringWriter swReader = new StringWriter();
			IoUtil.ioAndClose(new InputStreamReader(reader), swReader);
			return swReader.toString();
		} catch (FileNotFoundException e) {
			Log.e("UserDOHolder", "file not found error", e);
		} catch (IOException e) {
			Log.e("UserDOHolder", "io error", e);
		}
		return null;
	}

	private static String userDO2Str(UserDO userDO) {
		StringBuilder sb = new StringBuilder();
		// Field order here must match the indexes read in str2UserDO; a null account, nick or
		// password is appended as the text "null" and is read back as that string.
		sb.append(userDO.getAccount()).append(ATTRIBUTE_SPLIT);
		sb.append(userDO.getNick()).append(ATTRIBUTE_SPLIT);
		sb.append(userDO.getPassword()).append(ATTRIBUTE_SPLIT);
		
		
		// An empty image URL or sign is replaced with fixed text so the last fields are never
		// empty; otherwise split would drop trailing empty parts and the record would have fewer
		// than five fields and be rejected.
		if (userDO.getImgurl() == null || userDO.getImgurl().equals("")) {
			sb.append("noimg");
		} else {
			sb.append(userDO.getImgurl());
		}
		sb.append(ATTRIBUTE_SPLIT);
		if (userDO.getSign() == null || userDO.getSign().equals("")) {
			sb.append("他什么都没留下");
		} else {
			sb.append(userDO.getSign());
		}
		return sb.toString();
	}

	private static UserDO str2UserDO(String content) {
		UserDO userDO = null;
		if (!StringUtil.isEmpty(content)) {
			String[] attributes = content.split(ATTRIBUTE_SPLIT);
			// Any other count, such as one caused by a field containing the separator, leaves the
			// result null.
			if (attributes.length == 5) {
				userDO = new UserDO();
				userDO.setAccount(attributes[0]);
				userDO.setNick(attributes[1]);
				userDO.setPassword(attributes[2]);
				userDO.setImgurl(attributes[3]);
				userDO.setSign(attributes[4]);
			}
		}
		return userDO;
	}
}
