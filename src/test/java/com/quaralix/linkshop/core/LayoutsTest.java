/*
 * Inflates every layout listed in the generated R.layout class with one Activity's inflater. It
 * also checks that Face resolves a drawable for every face name.
 */
package com.quaralix.linkshop.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;

import com.quaralix.linkshop.R;
import com.quaralix.linkshop.activities.common.Face;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The resources aapt built: every layout inflates with an Activity context, every face resolves. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

	@Test
	public void everyLayoutInflates() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LayoutInflater inflater = LayoutInflater.from(activity);
		List<String> failed = new ArrayList<String>();
		// The layouts are found by reflection, so a layout added later is tested with no change
		// here.
		Field[] layouts = R.layout.class.getFields();
		for (Field layout : layouts) {
			try {
				inflater.inflate(layout.getInt(null), null);
			} catch (Exception e) {
				// Failures are collected rather than thrown, so one run names every broken layout
				// with its exception.
				failed.add(layout.getName() + ": " + e);
			}
		}
		// Guards against an empty or wrong R class passing with nothing inflated.
		assertTrue(layouts.length > 50);
		assertEquals(new ArrayList<String>(), failed);
		// the faces are looked up by name in R.drawable
		assertEquals(Face.faceNames.length, Face.getfaces(activity).size());
	}
}
