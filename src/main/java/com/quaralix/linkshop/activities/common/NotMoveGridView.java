/*
 * Replaces the parent's height limit with a huge at-most limit, so the grid measures the height of
 * all its rows.
 */
package com.quaralix.linkshop.activities.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView that measures to the full height of all its rows, so it never scrolls by itself and
 * can sit inside a ScrollView.
 */
public class NotMoveGridView extends GridView {

	public NotMoveGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Shifted right by 2 because the top two bits of a measure spec hold the mode, so the size
		// must fit in the remaining bits.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
