/*
 * Feeds a list of file-browser choices from two parallel string arrays. The labels come from
 * dfu_app_file_browser, and the item for the same position comes from dfu_app_file_browser_action.
 * For that reason both arrays must keep the same order, and the action array must be at least as
 * long.
 */
package com.vellario.android.gper.dfu;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellario.android.gper.global.R;

public class FileBrowserAdapter extends BaseAdapter {
	private final LayoutInflater mInflater;
	private final Resources mResources;

	public FileBrowserAdapter(final Context context) {
		mInflater = LayoutInflater.from(context);
		mResources = context.getResources();
	}

	@Override
	public int getCount() {
		// The row count comes from the label array alone, and getItem indexes the action array
		// with the same position.
		return mResources.getStringArray(R.array.dfu_app_file_browser).length;
	}

	@Override
	public Object getItem(final int position) {
		return mResources.getStringArray(R.array.dfu_app_file_browser_action)[position];
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, final ViewGroup parent) {
		if (view == null) {
			// A recycled row is reused as is; only a new one is inflated, without being attached
			// to the parent yet.
			view = mInflater.inflate(R.layout.app_file_browser_item, parent, false);
		}
		final TextView textView = (TextView) view;
		textView.setText(mResources.getStringArray(R.array.dfu_app_file_browser)[position]);
		// The item layout must have a start compound drawable, because its level is set to the row
		// position so that each row can draw a different icon.
		final Drawable drawable = textView.getCompoundDrawablesRelative()[0];
		drawable.setLevel(position);
		return view;
	}
}
