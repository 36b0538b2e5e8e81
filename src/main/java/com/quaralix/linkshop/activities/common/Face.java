/*
 * Maps each emoticon token such as "[em05]" to a drawable resource id. getfaces builds the map
 * once and keeps it in a static field. For each index it asks getFaceName for the resource field
 * name, then reads that field's value by reflection on R.drawable.
 */
package com.quaralix.linkshop.activities.common;

import android.content.Context;

import com.quaralix.linkshop.R;

import java.lang.reflect.Field;
import java.util.HashMap;

public class Face {
	private static HashMap<String, Integer> faces = null;

	/**
	 * 得到所有表情的名称
	 */
	public static String[] faceNames = new String[] { "[em00]", "[em01]",
			"[em02]", "[em03]", "[em04]", "[em05]", "[em06]", "[em07]",
			"[em08]", "[em09]", "[em10]", "[em11]", "[em12]", "[em13]",
			"[em14]", "[em15]", "[em16]", "[em17]", "[em18]", "[em19]",
			"[em20]", "[em21]", "[em22]", "[em23]", "[em24]", "[em25]",
			"[em26]", "[em27]", "[em28]", "[em29]", "[em30]", "[em31]",
			"[em32]" };

	public static HashMap<String, Integer> getfaces(Context context) {
		// Built only on the first call; later calls return the cached map whatever context is
		// passed.
		if (faces == null) {
			faces = new HashMap<String, Integer>();
			for (int i = 0; i < faceNames.length; i++) {
				String res_string = getFaceName(i);
				try {
					Field field = R.drawable.class
							.getDeclaredField(res_string);
					// R.drawable fields are static, so the context argument is ignored by getInt;
					// a missing drawable lands in the catches and its token is simply left out.
					int resId = field.getInt(context);
					faces.put(faceNames[i], resId);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				}
			}
		}
		return faces;
	}

	private static String getFaceName(int i) {
		String res = "";
		// Pads to two digits so names match the tokens: 7 gives "em07", 12 gives "em12".
		if (i < 10)
			res = "em0" + i;
		else
			res = "em" + i;
		return res;
	}
}
