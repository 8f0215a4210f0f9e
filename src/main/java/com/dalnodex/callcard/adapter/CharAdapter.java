/*
 * Feeds a ListView with the given strings, one TextView row per string, and reuses a row whenever
 * the list hands one back.
 */
package com.dalnodex.callcard.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalnodex.callcard.R;

import java.util.ArrayList;

/**
 * The letter index beside the contact list: one row for each letter.
 */
public class CharAdapter extends BaseAdapter {
	private Activity activity;
	/**
	 * Held by reference and not copied, so changes to the caller's list show after
	 * notifyDataSetChanged.
	 */
	private ArrayList<String> alphas;

	public CharAdapter(Activity activity, ArrayList<String> alphas) {
		this.activity = activity;
		this.alphas = alphas;
	}

	public int getCount() {
		return alphas.size();
	}

	public Object getItem(int position) {
		return alphas.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id, so an id stays stable only while the list keeps its
		// order.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated only when no reusable row is given; the cast below needs the root of
			// simple_list_item to be a TextView.
			convertView = activity.getLayoutInflater().inflate(R.layout.simple_list_item, parent, false);
		}
		((TextView) convertView).setText(alphas.get(position));
		return convertView;
	}
}
