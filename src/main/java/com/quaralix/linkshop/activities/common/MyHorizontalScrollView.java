/*
 * Adds nothing to HorizontalScrollView beyond the constructor that layouts use. It only declares
 * the SizeCallback interface that the slide-out menu code implements.
 */
package com.quaralix.linkshop.activities.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView for NavigationActivity's slide-out menu. The app declares the view type and
 * implements SizeCallback (SizeCallbackForMenu: getViewSize gets a child index with a width and
 * height and writes the size to use into dims), but never creates this view.
 */
public class MyHorizontalScrollView extends HorizontalScrollView {

	public interface SizeCallback {
		void onGlobalLayout();

		void getViewSize(int idx, int w, int h, int[] dims);
	}

	/**
	 * This two-argument constructor is the one layout inflation calls.
	 */
	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
