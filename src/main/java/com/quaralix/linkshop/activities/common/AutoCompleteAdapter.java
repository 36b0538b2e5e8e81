/*
 * Adapter and filter for the search-box suggestions. getFilter always hands out the same
 * HistoryFilter. Its performFiltering builds a new match list from a copy of the shared history,
 * and publishResults swaps that list into values, which getCount, getItem and getView read.
 */
package com.quaralix.linkshop.activities.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.quaralix.linkshop.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggestions of the search box, taken from the search history list the screen owns. The screen
 * fills and extends that list after building the adapter, so the filter reads it each time it
 * runs. A suggestion is a history entry containing the typed text (all entries for empty text),
 * without blanks or repeats, at most maxMatch of them, in the list's order.
 */
public class AutoCompleteAdapter extends BaseAdapter implements Filterable {

	private Context context;
	private List<String> originalValues;
	private int maxMatch;
	private List<String> values = new ArrayList<String>();
	private Filter filter;

	public AutoCompleteAdapter(Context context, List<String> originalValues, int maxMatch) {
		this.context = context;
		this.originalValues = originalValues;
		this.maxMatch = maxMatch;
	}

	@Override
	public int getCount() {
		return values.size();
	}

	@Override
	public Object getItem(int position) {
		return values.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.simple_list_item_for_autocomplete,
					parent, false);
		}
		TextView textView = (TextView) view.findViewById(R.id.simple_item_0);
		textView.setText(values.get(position));
		return view;
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new HistoryFilter();
		}
		return filter;
	}

	private class HistoryFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// Only the typed text is trimmed and lower-cased, and despite the name it may match
			// anywhere in an entry: "ab " becomes "ab", which matches "xAbc".
			String prefix = constraint == null ? "" : constraint.toString().trim().toLowerCase();
			// Copied because performFiltering runs on the Filter's worker thread while the screen
			// may still be changing the list.
			List<String> history = new ArrayList<String>(originalValues);
			List<String> matches = new ArrayList<String>();
			for (String item : history) {
				// With maxMatch of 0 or less nothing is ever added. Otherwise the loop stops as
				// soon as maxMatch entries have been found.
				if (matches.size() >= maxMatch) {
					break;
				}
				// Repeats are compared exactly, so "Shoe" and "shoe" are both kept.
				if (item == null || item.trim().length() == 0 || matches.contains(item)) {
					continue;
				}
				if (item.toLowerCase().contains(prefix)) {
					matches.add(item);
				}
			}
			FilterResults results = new FilterResults();
			results.values = matches;
			results.count = matches.size();
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Replaced as a whole on the UI thread. An empty result invalidates the data rather
			// than just reporting a change.
			values = (List<String>) results.values;
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
	}
}
