/*
 * Renders group rows with name, group name and registration date, keeping one radio button checked
 * across the list. selectedPosition holds the chosen row: a tap checks that row's button, stores
 * its position and unchecks the buttons of the other visible children, while each bind checks only
 * the row at selectedPosition.
 */
package com.vellario.android.gper.global;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

class GroupAdapter extends ArrayAdapter<Group> {

    ArrayList<Group> items;
    Context context;
    int layoutResId;

    /**
     * Starts at 0, so the first row appears selected before any tap.
     */
    int selectedPosition = 0;


    public GroupAdapter(Context context, int layoutResourceId,
                        ArrayList<Group> items) {
        super(context, layoutResourceId, items);
        this.context = context;
        this.items = items;
        this.layoutResId = layoutResourceId;

    }

    @Override
    public View getView(final int position, View convertView,
                        final ViewGroup parent) {
        View v = convertView;
        LayoutInflater vi;
        // Stays the current time when RegDate cannot be parsed, because the exception below is
        // swallowed.
        Date regDate = new Date();

        if (v == null) {
            vi = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(layoutResId, null);
        }

        final RadioButton radioButton = (RadioButton) v
                .findViewById(R.id.menu_selected);

        LinearLayout linList =  (LinearLayout) v
                .findViewById(R.id.select_list);

        final TextView textName = (TextView) v.findViewById(R.id.txt_name);
        TextView textGroupName = (TextView) v.findViewById(R.id.txt_group_name);
        final TextView textRegDate = (TextView) v.findViewById(R.id.txt_reg_date);

        try {
            // RegDate is turned into text and parsed as 14 digits of year, month, day, hour,
            // minute and second; any other shape throws and keeps the current time.
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            regDate = format.parse(""+items.get(position).RegDate);
        } catch (Exception e) {

        }

        textName.setText(items.get(position).Name);
        textGroupName.setText(items.get(position).GroupName);
        textRegDate.setText(""+ AppUtil.setDateToDisp(context, regDate.getTime(), 8));

        linList.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                radioButton.setChecked(true);
                selectedPosition = position;

                // Only visible children are unchecked here; rows off screen take their state from
                // the check at the end of getView when they are bound again.
                for (int i = 0; i < parent.getChildCount(); i++) {

                    // Skips the tapped row's own button so it stays checked.
                    if (parent.getChildAt(i).findViewById(R.id.menu_selected) == radioButton) {
                        continue;
                    }

                    RadioButton radioButton = (RadioButton) parent
                            .getChildAt(i).findViewById(R.id.menu_selected);
                    radioButton.setChecked(false);

                }
            }
        });

        // Only the row at selectedPosition is checked on binding; recycled rows are unchecked.
        radioButton.setChecked(position == selectedPosition);

        return v;

	}
}
