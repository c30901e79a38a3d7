/*
 * Renders geofence rows for a list view and wires up each row's buttons. getView first hides every
 * optional part of the row, then shows the name for entries with a positive sn; on the last row it
 * shows the add button or the limit notice, depending on GeofenceList.geofenceEnabled and
 * memberGeofenceCount. Modify and add open GeofenceSettingActivity with the row's identifiers, and
 * delete passes the adapter and position to GeofenceDeleteClickListener, which starts the
 * confirm-and-remove chain.
 */
package com.vellario.android.gper.global;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

@SuppressLint("InlinedApi")
class GeofenceAdapter extends ArrayAdapter<Geofence> {

    /**
     * The delete task looks up entries here by position, so it removes whatever entry sits at that
     * position when the task runs.
     */
    ArrayList<Geofence> items;
    Context context;
    int layoutResId;


    public GeofenceAdapter(Context context, int layoutResourceId, ArrayList<Geofence> items) {
        super(context, layoutResourceId, items);

        this.context = context;
        this.items = items;
        this.layoutResId = layoutResourceId;

    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // A recycled row may still show another entry's state, which is why every optional view is
        // reset to GONE below before this row's state is applied.
        View v = convertView;
        LayoutInflater vi;

        if (v == null) {
            vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(layoutResId, null);
        }

        TextView geofenceName = (TextView) v.findViewById(R.id.geofence_name);
        TextView geofenceEndAlert = (TextView) v.findViewById(R.id.geofence_end_alert);

        LinearLayout deviderTop = (LinearLayout) v.findViewById(R.id.layout_devider_top);
        LinearLayout deviderBottom = (LinearLayout) v.findViewById(R.id.layout_devider_bottom);

        LinearLayout geofenceInfo = (LinearLayout) v.findViewById(R.id.layout_geofence_info);
        LinearLayout geofenceLimit = (LinearLayout) v.findViewById(R.id.layout_geofence_limit);

        LinearLayout modifyButton = (LinearLayout) v.findViewById(R.id.btn_modify);
        LinearLayout deleteButton = (LinearLayout) v.findViewById(R.id.btn_delete);
        LinearLayout addButton = (LinearLayout) v.findViewById(R.id.btn_geofence_add);
        LinearLayout buyButton = (LinearLayout) v.findViewById(R.id.btn_geofence_item_buy);

        geofenceEndAlert.setVisibility(View.GONE);

        deviderTop.setVisibility(View.GONE);
        deviderBottom.setVisibility(View.GONE);
        geofenceInfo.setVisibility(View.GONE);

        geofenceLimit.setVisibility(View.GONE);

        modifyButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        addButton.setVisibility(View.GONE);
        buyButton.setVisibility(View.GONE);


        // Entries with sn 0 or below show no name block or top divider; on the last row they can
        // still show the add or limit controls.
        if (items.get(position).sn > 0) {
            deviderTop.setVisibility(View.VISIBLE);
            geofenceInfo.setVisibility(View.VISIBLE);

            geofenceName.setText(items.get(position).name);
        }

        if (position == (items.size() - 1)) {

            if (items.get(position).sn > 0) {
                deviderBottom.setVisibility(View.VISIBLE);
            }

            // With geofences enabled, a count of 5 or more shows the limit notice and 4 still
            // shows add; with them disabled, add appears only while the count is below 1.
            if (GeofenceList.geofenceEnabled) {
                if (GeofenceList.memberGeofenceCount >= 5) {
                    geofenceLimit.setVisibility(View.VISIBLE);
                } else {
                    addButton.setVisibility(View.VISIBLE);
                }
            } else {
                if (GeofenceList.memberGeofenceCount < 1) {
                    addButton.setVisibility(View.VISIBLE);
                }
            }

        }

        // Row 0 always shows modify and delete; other rows show them only when geofences are
        // enabled, and otherwise show the end notice.
        if (GeofenceList.geofenceEnabled || position == 0) {
            modifyButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            geofenceEndAlert.setVisibility(View.VISIBLE);
        }

        modifyButton.setClickable(true);
        // A new listener is attached on each bind so the click uses this row's position and not
        // the one a recycled view had before.
        modifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent memberRegist = new Intent(context, GeofenceSettingActivity.class);
                memberRegist.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                memberRegist.putExtra("GEOFENCE_SN", items.get(position).sn);
                memberRegist.putExtra("USN", items.get(position).usn);
                memberRegist.putExtra("GROUP_USN", items.get(position).usn);
                memberRegist.putExtra("GROUP_SN", items.get(position).groupSn);
                context.startActivity(memberRegist);
            }
        });

        deleteButton.setClickable(true);
        // Nothing is removed here; the listener first asks for confirmation in a dialog.
        deleteButton.setOnClickListener(new GeofenceDeleteClickListener(this, position));

        addButton.setClickable(true);
        // Sends the owner and group identifiers but no GEOFENCE_SN, unlike the modify intent.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent memberRegist = new Intent(context, GeofenceSettingActivity.class);
                memberRegist.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                memberRegist.putExtra("USN", items.get(position).usn);
                memberRegist.putExtra("GROUP_USN", items.get(position).usn);
                memberRegist.putExtra("GROUP_SN", items.get(position).groupSn);
                context.startActivity(memberRegist);
            }
        });

        buyButton.setClickable(true);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

		return v;

	}

}
