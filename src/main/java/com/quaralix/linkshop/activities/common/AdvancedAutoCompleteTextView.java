/*
 * Wraps an inner AutoCompleteTextView subclass in a horizontal row and passes the threshold and
 * the adapter on to it. setThreshold records whether the threshold is zero or less. When it is,
 * the inner view treats any text as enough to filter, and on focus or on a tap it runs the filter
 * on the current text, so the suggestion list can drop down before anything is typed.
 */
package com.quaralix.linkshop.activities.common;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * The search box of the news and thread search screens: a row holding an AutoCompleteTextView
 * made here, which the screens reach through getAutoCompleteTextView().
 *
 * setThreshold(0) means the suggestions show before anything is typed: as soon as the input gets
 * the focus or is tapped, and again when it is emptied. A plain AutoCompleteTextView turns a
 * threshold of 0 into 1, so the input here counts any text, even empty, as enough to filter.
 */
public class AdvancedAutoCompleteTextView extends LinearLayout {

	private InputView autoCompleteTextView;

	public AdvancedAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		// A width of 0 with weight 1 gives the input all the width of the row that other children
		// leave free.
		autoCompleteTextView = new InputView(context);
		addView(autoCompleteTextView, new LinearLayout.LayoutParams(0,
				LayoutParams.MATCH_PARENT, 1.0f));
	}

	public AutoCompleteTextView getAutoCompleteTextView() {
		return autoCompleteTextView;
	}

	public void setThreshold(int threshold) {
		// Set before the call below. Any value of 0 or less turns the zero-threshold behaviour on,
		// so -1 acts the same as 0.
		autoCompleteTextView.zeroThreshold = threshold <= 0;
		autoCompleteTextView.setThreshold(threshold);
	}

	public <T extends ListAdapter & Filterable> void setAdapter(T adapter) {
		autoCompleteTextView.setAdapter(adapter);
	}

	private static class InputView extends AutoCompleteTextView {

		private boolean zeroThreshold;

		InputView(Context context) {
			super(context);
			setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showAll();
				}
			});
		}

		@Override
		public boolean enoughToFilter() {
			return zeroThreshold || super.enoughToFilter();
		}

		@Override
		protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
			if (focused) {
				showAll();
			}
		}

		/** Filters with the current text; the list drops down when the filter has results. */
		private void showAll() {
			// Without an adapter there is no filter to run. With a positive threshold, the
			// platform's own rules decide when suggestions show.
			if (zeroThreshold && getAdapter() != null) {
				// The second argument is the key code; the text, even when empty, goes straight to
				// the adapter's filter.
				performFiltering(getText(), 0);
			}
		}
	}
}
