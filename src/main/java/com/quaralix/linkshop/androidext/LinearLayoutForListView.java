/*
 * Stacks every adapter row vertically in a single pass, with no recycling, so all rows exist at
 * once.
 */
package com.quaralix.linkshop.androidext;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that shows every row of an adapter, one under the other (for lists inside a
 * ScrollView).
 */
public class LinearLayoutForListView extends LinearLayout {

	public LinearLayoutForListView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public LinearLayoutForListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	/**
	 * Only appends, with a fresh row per index and a null convertView; a second call adds all rows
	 * again, because existing children stay.
	 */
	public void setAdapter(AdapterForLinearLayout adapter) {
		for (int i = 0; i < adapter.getCount(); i++) {
			addView(adapter.getView(i, null, this));
		}
	}

}
