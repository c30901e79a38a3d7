/*
 * Shows each string of the list in the text_message view of a row inflated from the given layout,
 * reusing a recycled row when one is passed in.
 */
package com.vellario.android.gper.global;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

class StringListAdapter extends ArrayAdapter<String> {

    ArrayList<String> items;
    int layoutId;

    public StringListAdapter(Context context, int layoutResourceId, ArrayList<String> items) {
        super(context, layoutResourceId, items);
        this.items = items;
        this.layoutId = layoutResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        // A recycled view is reused as is; its text is overwritten below, so no earlier message
        // remains.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(layoutId, null);
        }

        TextView message_text = (TextView)view.findViewById(R.id.text_message);
        message_text.setText(items.get(position));

        return view;

    }
}
