/*
 * Shows the logged-in user's nickname, signature and avatar, and opens other user pages from
 * clickable views. Every onResume reads the user from UserDOHolder. With no user it starts
 * LoginActivity under request code 197, and any result other than RESULT_OK switches the
 * navigation back to tab 0.
 */
package com.quaralix.linkshop.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaralix.linkshop.R;
import com.quaralix.linkshop.activities.common.BaseActivity;
import com.quaralix.linkshop.biz.UserDO;
import com.quaralix.linkshop.common.UserDOHolder;
import com.quaralix.linkshop.localcache.ImageCache;
import com.quaralix.linkshop.util.StringUtil;

public class UserCenterMainActivity extends BaseActivity {

	private ImageView head_img;

	private TextView nickname, motto;

	private UserDO userDO;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_center_main);
		init();
	}

	public void onResume() {
		super.onResume();
		System.out.println("onResume");
		userDO = UserDOHolder.getUser(this);
		if (userDO != null) {
			setViewContent();
		} else {
			Intent intent = new Intent(UserCenterMainActivity.this,
					LoginActivity.class);
			startActivityForResult(intent, 197);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A successful login does nothing here: onResume runs again after this and then finds the
		// user.
		if (requestCode == 197
				&& resultCode == RESULT_OK) {

		} else {
			// 未登录成功时切回首页
			((NavigationActivity) linkshopApplication
					.getActivity(NavigationActivity.class)).tabChange(0);
		}
	}

	private void init() {
		head_img = (ImageView) findViewById(R.id.user_head);
		nickname = (TextView) findViewById(R.id.main_nickname);
		motto = (TextView) findViewById(R.id.main_motto);
	}

	private void setViewContent() {
		if (userDO == null)
			userDO = UserDOHolder.getUser(this);
		nickname.setText(userDO.getNick());
		motto.setText(userDO.getSign());
		System.out.println(userDO.getImgurl());
		// The "noimg" value means no avatar, so the bundled default head is shown.
		if (!userDO.getImgurl().equals("noimg")) {
			addImgNews(head_img, userDO.getImgurl());
		} else {
			head_img.setImageResource(R.drawable.default_head);
		}
	}

	// 头像图片展现，缓存中没有时异步加载
	private void addImgNews(ImageView iv, String img_url) {
		if (img_url == null) {
			if (iv != null) {
				iv.setImageResource(R.drawable.default_head);
			}
			return;
		} else {
			// The default head shows until a cached or loaded bitmap replaces it; an empty file
			// name leaves it in place.
			iv.setImageResource(R.drawable.default_head);
			String fileName = getNameByUrl(img_url);
			if (StringUtil.isNotEmpty(fileName)) {
				// Cache lookups use the file name taken from the URL; on a miss the image is
				// loaded asynchronously into the same view.
				Bitmap bitMap = ImageCache.getBitmap(fileName);
				if (bitMap != null) {
					iv.setImageBitmap(bitMap);
				} else {
					asyLoadImages(iv, fileName, img_url);
				}
			}
		}
	}

	public void targetto(View v) {
		switch (v.getId()) {
		case R.id.main_force:
			startActivity(new Intent(this, ForceMyListActivity.class));
			break;
		case R.id.main_state:
			startActivity(new Intent(this, UserCenterActivity.class));
			break;
		case R.id.main_house:
			startActivity(new Intent(this, NewsHouseActivity.class));
			break;

		default:
			break;
		}
		// Runs after every click, including ids with no case, whenever a navigation is present.
		if (linkshopApplication.getNavigation() != null) {
			linkshopApplication.getNavigation().startAnimation();
		}
	}

}
