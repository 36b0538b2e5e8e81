/*
 * A plain ScrollView with only the constructor that layout inflation uses; all of its scrolling
 * comes from the platform class.
 */
package com.quaralix.linkshop.activities.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView of the following screen (force_my_layout). The grids inside it are NotMoveGridViews,
 * which take their full height, so this view does all the scrolling.
 */
public class MyScrollView extends ScrollView {

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
