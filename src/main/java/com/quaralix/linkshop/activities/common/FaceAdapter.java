/*
 * Adapter for the face grid. The count and the items are the given names, and each cell is an
 * ImageView whose picture is looked up by name in the map that Face.getfaces builds once in the
 * constructor.
 */
package com.quaralix.linkshop.activities.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.quaralix.linkshop.common.GlobalUtil;

import java.util.HashMap;

/**
 * Cells of the face grid on the publish screens: cell i shows the picture of faceNames[i] (the
 * emNN drawable that Face.getfaces maps the name to). The screens' click handlers insert
 * faceNames[position], so the cells keep the order of the names.
 */
public class FaceAdapter extends BaseAdapter {

	private Context context;
	private String[] faceNames;
	private HashMap<String, Integer> faces;

	public FaceAdapter(Context context, String[] faceNames) {
		this.context = context;
		this.faceNames = faceNames;
		this.faces = Face.getfaces(context);
	}

	@Override
	public int getCount() {
		return faceNames.length;
	}

	@Override
	public Object getItem(int position) {
		return faceNames[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		// Only a recycled ImageView is reused. Anything else gets a new cell 40 dp tall with 5 dp
		// padding, its picture centred inside.
		if (convertView instanceof ImageView) {
			imageView = (ImageView) convertView;
		} else {
			imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					GlobalUtil.dipToPixel(40)));
			int padding = GlobalUtil.dipToPixel(5);
			imageView.setPadding(padding, padding, padding, padding);
		}
		Integer resId = faces.get(faceNames[position]);
		if (resId != null) {
			imageView.setImageResource(resId);
		} else {
			// A name with no picture clears the image, so a recycled cell does not keep the
			// previous face.
			imageView.setImageDrawable(null);
		}
		return imageView;
	}
}
