/*
 * Supplies the gallery's item views from a list of drawables the caller owns. It reuses a recycled
 * ImageView when there is one and stretches each picture to the view's size.
 */
package com.quaralix.linkshop.activities.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.quaralix.linkshop.R;

import java.util.ArrayList;

/**
 * Pictures of the AutoPlayGallery: one ImageView per drawable, in list order, each filling the
 * gallery. A null list gives no item; a null slot (a picture that never arrived) shows default2.
 */
public class ImageAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Drawable> drawables;

	public ImageAdapter(Context context, ArrayList<Drawable> drawables) {
		this.context = context;
		this.drawables = drawables;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, which is how AutoPlayGallery.clear gets a gallery with no
		// items.
		return drawables == null ? 0 : drawables.size();
	}

	@Override
	public Object getItem(int position) {
		return drawables.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		if (convertView instanceof ImageView) {
			imageView = (ImageView) convertView;
		} else {
			imageView = new ImageView(context);
			// FIT_XY stretches without keeping the aspect ratio, so every picture fills the whole
			// cell.
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		Drawable drawable = drawables.get(position);
		if (drawable != null) {
			imageView.setImageDrawable(drawable);
		} else {
			// The image is set on every call, so a recycled view never keeps an old picture for an
			// empty slot.
			imageView.setImageResource(R.drawable.default2);
		}
		return imageView;
	}
}
