/*
 * Builds each row of the saved-location list from SaveEntry items, showing a display name, a
 * delete icon and a divider line. Tapping the name opens LocationSaveViewActivity with extras
 * chosen by the entry's kind. Touching the delete icon goes through DeleteTouchListener, which
 * captures this adapter and the row position. The entries list is kept as a field so those
 * listeners can read the same objects the adapter displays.
 */
package com.vellario.android.gper.global;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

class SaveFileAdapter extends ArrayAdapter<SaveEntry> {

    Context context;
    /**
     * The list handed to the ArrayAdapter constructor; the click and delete listeners index into
     * it by position.
     */
    ArrayList<SaveEntry> entries;
    int layoutId;

    public SaveFileAdapter(Context context, int layoutResourceId, ArrayList<SaveEntry> entries) {
        super(context, layoutResourceId, entries);
        this.context = context;
        this.entries = entries;
        this.layoutId = layoutResourceId;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view = convertView;

        // Only a missing row is inflated; a recycled row is reused, and its divider visibility,
        // text and listeners are all set again below so nothing from its previous position
        // survives.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(layoutId, null);
        }

        ImageView delete_image = (ImageView)view.findViewById(R.id.image_delete);
        TextView file_name_text = (TextView)view.findViewById(R.id.text_file_name);
        TextView date_text = (TextView)view.findViewById(R.id.text_view);
        TextView txt_line = (TextView)view.findViewById(R.id.txt_line);

        // The last row hides its divider; with five entries, only position 4 has no line.
        if (position == entries.size() - 1) {
            txt_line.setVisibility(View.GONE);
        } else {
            txt_line.setVisibility(View.VISIBLE);
        }

        // Entries with saveSn zero show the bare file name; the others append an underscore and
        // the saved time as formatted by AppUtil.
        String file_name = entries.get(position).saveSn == 0 ? entries.get(position).fileName : entries.get(position).fileName + "_" + AppUtil.setDateToDisp(context, entries.get(position).savedTime);
        file_name_text.setText(file_name);
        file_name_text.setClickable(true);
        file_name_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent fileViewIntent;

                // The gpx check comes first, so a name ending in gpx opens as GPX with both a
                // Downloads path and its saveSn, whatever that saveSn is.
                if (entries.get(position).fileName.endsWith("gpx")) {
                    String DATA_PATH = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS) + "/" + entries.get(position).fileName;
                    fileViewIntent = new Intent(context, LocationSaveViewActivity.class);
                    fileViewIntent.putExtra("FILE_TYPE", "GPX");
                    fileViewIntent.putExtra("DATA_PATH", DATA_PATH);
                    fileViewIntent.putExtra("SAVE_SN", entries.get(position).saveSn);
                    fileViewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(fileViewIntent);
                } else if (entries.get(position).saveSn == 0) {
                    String DATA_PATH = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS) + "/" + entries.get(position).fileName;
                    fileViewIntent = new Intent(context, LocationSaveViewActivity.class);
                    fileViewIntent.putExtra("DATA_PATH", DATA_PATH);
                    fileViewIntent.putExtra("FILE_TYPE", "GPER");
                    fileViewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(fileViewIntent);
                } else {
                    fileViewIntent = new Intent(context, LocationSaveViewActivity.class);
                    fileViewIntent.putExtra("SAVE_SN", entries.get(position).saveSn);
                    fileViewIntent.putExtra("FILE_TYPE", "GPER");
                    fileViewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(fileViewIntent);
                }
            }
        });

        // A new touch listener on each bind keeps the captured position matching the row this view
        // now shows.
        delete_image.setOnTouchListener(new DeleteTouchListener(this, position));

        return view;

    }
}
