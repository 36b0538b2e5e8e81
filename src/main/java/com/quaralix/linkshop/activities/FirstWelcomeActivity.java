/*
 * Builds a swipeable welcome pager of four full-screen images followed by an entry page, and
 * routes clicks from that entry page to navigation, login or registration. setup() inflates every
 * page once into the data list. MyPagerAdapter then attaches and detaches those same View objects
 * as the user swipes. handleClick is wired from the layouts by id.
 */
package com.quaralix.linkshop.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quaralix.linkshop.R;
import com.quaralix.linkshop.activities.common.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class FirstWelcomeActivity extends BaseActivity {
	private ViewPager pager;
	private LayoutInflater inflater;
	private List<View> data;
	/**
	 * The drawables in this order become pages 0 to 3. The inflated enter_layout is appended after
	 * them as page 4, so there are five pages in total.
	 */
	private int[] imgData = { R.drawable.app01, R.drawable.app02, R.drawable.app03, R.drawable.app04 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setup();
	}

	private void setup() {
		setContentView(R.layout.first_welcome_layout);
		inflater = LayoutInflater.from(this);
		pager = (ViewPager) findViewById(R.id.my_welcome);
		data = new ArrayList<View>();
		for (int i = 0; i < imgData.length; i++) {
			// Inflated with a null parent so each view has no parent yet, which lets
			// instantiateItem add it to the pager later.
			ImageView imgView = (ImageView) inflater.inflate(R.layout.pager_item, null);
			imgView.setImageResource(imgData[i]);
			data.add(imgView);
		}
		View v = inflater.inflate(R.layout.enter_layout, null);
		data.add(v);
		pager.setAdapter(new MyPagerAdapter());
	}

	/**
	 * The iv1 and btn1 ids open NavigationActivity and finish this screen. The btn2 and btn3 ids
	 * open login or registration and keep this screen on the back stack for returning.
	 */
	public void handleClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.iv1:
		case R.id.btn1:
			intent.setClass(this, NavigationActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.btn2:
			intent.setClass(this, LoginActivity.class);
			startActivity(intent);
			break;
		case R.id.btn3:
			intent.setClass(this, RegisterActivity.class);
			startActivity(intent);
			break;
		}
		// Build.VERSION.SDK is a string and is parsed to an int. The slide animation runs after
		// every click, including clicks whose id matched no case.
		if (Integer.parseInt(Build.VERSION.SDK) >= 5) {
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
	}

	class MyPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key, so a plain identity check
			// matches page and key.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Each view is created only once and reused. It must be removed here before
			// instantiateItem adds it again, because a View can have only one parent.
			container.removeView(data.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(data.get(position), 0);
			return data.get(position);
		}
	}
}
