/*
 * Renders BeaconDevice rows with a check icon, a signal bar and the serial with a lowercase SOS
 * state, for a single-choice list. The selected index lives in the static
 * InviteActivity.selectedIndex. A tap stores that index and refreshes InviteActivity.deviceAdapter
 * so each row redraws its icon.
 */
package com.vellario.android.gper.global;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vellario.android.gper.global.model.BeaconDevice;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
class InviteBeaconAdapter extends ArrayAdapter<BeaconDevice> {


    /* ------------------------------------------------------------------------------------------
	 * 변수 정의
	 * ------------------------------------------------------------------------------------------ 
	 */
	ArrayList<BeaconDevice> mItems;
	/**
	 * Row layout inflated whenever no recycled view is supplied.
	 */
	int layoutId;
	
	
	/* ------------------------------------------------------------------------------------------
	 * 목록 - 생성자
	 * ------------------------------------------------------------------------------------------ 
	 */
	public InviteBeaconAdapter(Context context, int textViewResourceId, ArrayList<BeaconDevice> objects){
		super(context, textViewResourceId, objects);
		mItems = objects;
		layoutId = textViewResourceId;
	}


    /* ------------------------------------------------------------------------------------------
     * 목록 - 데이터 셋팅
     * ------------------------------------------------------------------------------------------
     */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A non-null convertView is a recycled row and is reused as is.
		if (view == null) {
			LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = li.inflate(layoutId, null);
		}
		
		final ImageView selectedIcon = (ImageView) view.findViewById(R.id.menu_selected);
		LinearLayout SelectMenuList   = (LinearLayout) view.findViewById(R.id.select_list);
		TextView selectedMenuLabel   = (TextView) view.findViewById(R.id.txt_beacon_sn);
		final ProgressBar progressBar = (ProgressBar)  view.findViewById(R.id.progressBar);
        
		// The icon is set on every bind because a recycled row keeps its last icon.
		if(InviteActivity.selectedIndex==position) {
			selectedIcon.setImageResource(R.drawable.check_btn_on);
		} else {
			selectedIcon.setImageResource(R.drawable.check_btn_off);
		}

        // Signal bar progress comes from the device's Accuracy, with 100 passed as the range
        // argument.
        int Percent = BeaconScanner.getBleGagePerRange(mItems.get(position).Accuracy, 100);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(Percent);

        String state = "off";
        // Only an IsSOS of 1 reads as "on"; any other value shows "off".
        if(mItems.get(position).IsSOS==1) {
        	state = "on";
        }
        selectedMenuLabel.setText(mItems.get(position).BeaconSn+" (SOS:"+state+")");
		
		SelectMenuList.setClickable(true);
        SelectMenuList.setOnClickListener(new View.OnClickListener() {

            // The index is written and the refresh requested before the tapped row gets
            // btn_select_check; on the next bind getView shows check_btn_on for it instead. An
            // exception, such as a null deviceAdapter, is dropped after selectedIndex is already
            // set.
            public void onClick(View v) {
				try {
					InviteActivity.selectedIndex=position;
					InviteActivity.deviceAdapter.notifyDataSetChanged();

					selectedIcon.setImageResource(R.drawable.btn_select_check);
				} catch (Exception e) {
				}
            }
        });
		
		return view;
	}
}
