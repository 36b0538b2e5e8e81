/*
 * The page behind the fifth tab: after BaseActivity has set up the shared state, onCreate only
 * inflates the more layout.
 */
package com.quaralix.linkshop.activities;

import android.os.Bundle;

import com.quaralix.linkshop.R;
import com.quaralix.linkshop.activities.common.BaseActivity;

/**
 * 更多 (the fifth tab)
 */
public class MoreActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);
	}

}
