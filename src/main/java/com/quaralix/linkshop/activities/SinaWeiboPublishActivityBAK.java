/*
 * Shows the weibo layout and does nothing else: no views, listeners or requests are set up.
 */
package com.quaralix.linkshop.activities;

import android.os.Bundle;

import com.quaralix.linkshop.R;
import com.quaralix.linkshop.activities.common.BaseActivity;

public class SinaWeiboPublishActivityBAK extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weibo);
	}
}
