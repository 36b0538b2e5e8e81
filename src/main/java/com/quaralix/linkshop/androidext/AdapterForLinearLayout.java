/*
 * Binds a list of maps to freshly inflated rows, one row per map, which LinearLayoutForListView
 * stacks. For each index i, getView looks up from[i] in the row's map and sends the value to the
 * view with id to[i]. Strings become text, and a TextviewLoadHtml gets its TextView and is handed
 * to the application's worker pool to load. The from and to arrays are read as parallel pairs.
 */
package com.quaralix.linkshop.androidext;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quaralix.linkshop.R;
import com.quaralix.linkshop.activities.common.AsLoadTextView;
import com.quaralix.linkshop.biz.TextviewLoadHtml;

import java.util.List;
import java.util.Map;

/**
 * Rows for LinearLayoutForListView: each map's values under from[i] go to the view to[i]. Text
 * goes to TextViews; a TextviewLoadHtml is shown with its pictures by an AsLoadTextView.
 */
public class AdapterForLinearLayout extends BaseAdapter {

	private final Context context;
	/**
	 * Kept as given, not copied, so getCount and getView always read the caller's current list.
	 */
	private final List<? extends Map<String, ?>> data;
	private final int resource;
	private final String[] from;
	/**
	 * Must be at least as long as from, because getView indexes it with from's indices.
	 */
	private final int[] to;

	public AdapterForLinearLayout(Context context, List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to) {
		this.context = context;
		this.data = data;
		this.resource = resource;
		this.from = from;
		this.to = to;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// inflated with the activity, so android:onClick in the row finds the activity's method
		View row = LayoutInflater.from(context).inflate(resource, parent, false);
		Map<String, ?> map = data.get(position);
		for (int i = 0; i < from.length; i++) {
			View v = row.findViewById(to[i]);
			Object value = map.get(from[i]);
			// A missing view or a null value skips only that pair, so a map may carry extra keys
			// and a layout may omit views.
			if (v == null || value == null) {
				continue;
			}
			// The loader must hold its TextView before the task starts on a worker thread, so
			// to[i] must name a TextView here or the cast throws.
			if (value instanceof TextviewLoadHtml) {
				TextviewLoadHtml textviewLoadHtml = (TextviewLoadHtml) value;
				textviewLoadHtml.setTv((TextView) v);
				textviewLoadHtml.getLinkshopApplication().asyCall(new AsLoadTextView(textviewLoadHtml));
			} else if (value instanceof String && v instanceof TextView) {
				((TextView) v).setText((String) value);
			}
		}
		// 回复: the reply button carries the commenter's nick
		View reply = row.findViewById(R.id.thread_comments_comment);
		if (reply != null) {
			// Set on every row that has this view; the tag is null when the map has no "nick"
			// entry.
			reply.setTag(map.get("nick"));
		}
		return row;
	}

}
