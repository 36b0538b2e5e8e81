/*
 * Shows the thread publishing screen; the back button closes it, and the publish button only shows
 * an alert.
 */
package com.quaralix.linkshop.activities;

import android.os.Bundle;
import android.view.View;

import com.quaralix.linkshop.R;
import com.quaralix.linkshop.activities.common.BaseActivity;

public class PublishThreadActivity extends BaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish_thread);
	}
	
	public void handleBack(View v){
		finish();
	}
	
	@Override
	public void handlePublish(View v){
		alert("发表帖子");
	}
}
