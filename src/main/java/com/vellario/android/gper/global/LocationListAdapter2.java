/*
 * Binds each LocationInfo2 to a recycled list row, using nine-mode date formatting from AppUtil.
 * getView first fills the dates and number and hides the end date for spans under 15 minutes. It
 * then chooses a paging row or a data row from type, and then styles the row by selection, status,
 * timestamp gap and battery. SOS, ON and OFF rows return early with their own label and date.
 * Every other row falls through to the shared clickable-and-return at the end. Because a row view
 * can come back holding an earlier item's state, each styling branch sets the icon, label
 * visibility and text colours that it depends on.
 */
package com.vellario.android.gper.global;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Renders LocationInfo2 rows, including page-prev and page-next marker rows. Icons and colours
 * depend on status, battery, timing and whether the row is selected.
 */
public class LocationListAdapter2 extends ArrayAdapter<LocationInfo2> {
	/**
	 * Row layout resource inflated when the list has no recycled view to hand back.
	 */
	int layoutId;
	Context appContext;
	ArrayList<LocationInfo2> items;
	/**
	 * -1 means no row is selected; the row at this index gets the selected icon set, and outside
	 * code must assign it to change the selection.
	 */
	int selectedPosition = -1;

	public LocationListAdapter2(Context context, int resource,
			ArrayList<LocationInfo2> objects) {
		super(context, resource, objects);

		this.appContext = context;
		this.items = objects;
		this.layoutId = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A passed-in convertView still shows whatever item it last displayed; everything that can
		// differ between rows has to be assigned below.
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(layoutId, null);
		}
		
		LinearLayout itemLayout = (LinearLayout) convertView.findViewById(R.id.btn_location_list);
		ImageView btnPagePrev = (ImageView) convertView.findViewById(R.id.btn_page_prev);
		ImageView btnPageNext = (ImageView) convertView.findViewById(R.id.btn_page_next);
		LinearLayout dateLayout = (LinearLayout) convertView.findViewById(R.id.location_date);
		TextView startText = (TextView) convertView.findViewById(R.id.location_in_date);
		TextView endText = (TextView) convertView.findViewById(R.id.location_out_date);
		TextView dateSeperator = (TextView) convertView.findViewById(R.id.location_date_seperator);
		TextView idText = (TextView) convertView.findViewById(R.id.location_number);
		TextView typeText = (TextView) convertView.findViewById(R.id.location_type);

		// SOS, ON and OFF rows later replace this start text with logDate.
		startText.setText(AppUtil.setDateToDisp(this.appContext, items.get(position).inDate, 9));
		// The end date and the number are reset on every call, so stale values from a recycled
		// view never stay visible.
		endText.setText(AppUtil.setDateToDisp(this.appContext, items.get(position).outDate, 9));
		idText.setText(items.get(position).number + "");

		// 900000 ms is 15 minutes. For example, inDate 10:00:00 and outDate 10:14:59 differ by
		// 899000, so only the start time is shown; at 10:15:00 the difference reaches 900000 and
		// the range appears. abs makes the order of the two dates irrelevant.
		if (java.lang.Math.abs(items.get(position).outDate - items.get(position).inDate) < 900000){
			endText.setVisibility(View.GONE);
			dateSeperator.setVisibility(View.GONE);
		}else{
			endText.setVisibility(View.VISIBLE);
			dateSeperator.setVisibility(View.VISIBLE);
		}

		// type and status are compared with equals called on the field, so both must be non-null
		// for every item. Paging rows show only their arrow, and data rows show the number and
		// dates.
		if (items.get(position).type.equals("PAGE_PREV")){
			idText.setVisibility(View.GONE);
			dateLayout.setVisibility(View.GONE);
			btnPageNext.setVisibility(View.GONE);
			btnPagePrev.setVisibility(View.VISIBLE);	
		}else if (items.get(position).type.equals("PAGE_NEXT")){
			idText.setVisibility(View.GONE);
			dateLayout.setVisibility(View.GONE);
			btnPagePrev.setVisibility(View.GONE);
			btnPageNext.setVisibility(View.VISIBLE);
		}else{
			idText.setVisibility(View.VISIBLE);
			btnPagePrev.setVisibility(View.GONE);
			btnPageNext.setVisibility(View.GONE);
			dateLayout.setVisibility(View.VISIBLE);
		}


		// Both halves test in the same order: SOS, ON, OFF, then the timestamp gap, then battery.
		// Selected rows draw from the alternate icon resources.
		if (selectedPosition == position){
			// Event rows replace the start text with logDate, show a coloured label in typeText
			// and hide the end date and separator. They return early, so none of the gap or
			// battery styling below applies to them.
			if (items.get(position).status.equals("SOS")){
				idText.setBackgroundResource(R.drawable.sos_1);
				idText.setText("");

				typeText.setVisibility(View.VISIBLE);
				typeText.setTextColor(Color.parseColor("#ff0000"));
				typeText.setText("SOS");

				startText.setTextColor(Color.parseColor("#ff0000"));
				startText.setText(AppUtil.setDateToDisp(this.appContext, items.get(position).logDate, 9));				
				endText.setVisibility(View.GONE);
				dateSeperator.setVisibility(View.GONE);

				itemLayout.setClickable(true);

				return convertView;
				
			}else if (items.get(position).status.equals("ON")){
				idText.setBackgroundResource(R.drawable.on_1);
				idText.setText("");

				typeText.setVisibility(View.VISIBLE);
				typeText.setTextColor(Color.parseColor("#34cdcf"));
				typeText.setText("ON");

				startText.setTextColor(Color.parseColor("#34cdcf"));
				startText.setText(AppUtil.setDateToDisp(this.appContext, items.get(position).logDate, 9));				
				endText.setVisibility(View.GONE);
				dateSeperator.setVisibility(View.GONE);

				itemLayout.setClickable(true);

				return convertView;
			}else if (items.get(position).status.equals("OFF")){
				idText.setBackgroundResource(R.drawable.off_1);
				idText.setText("");

				typeText.setVisibility(View.VISIBLE);
				typeText.setTextColor(Color.parseColor("#ff0000"));
				typeText.setText("OFF");

				startText.setTextColor(Color.parseColor("#ff0000"));
				startText.setText(AppUtil.setDateToDisp(this.appContext, items.get(position).logDate, 9));				
				endText.setVisibility(View.GONE);
				dateSeperator.setVisibility(View.GONE);

				itemLayout.setClickable(true);

				return convertView;
			}else if (items.get(position).regDate > 0 && java.lang.Math.abs(items.get(position).regDate - items.get(position).logDate) > 15*60*1000){
				typeText.setVisibility(View.GONE);
				idText.setBackgroundResource(R.drawable.ico_inaccurate_on);
				idText.setTextColor(Color.parseColor("#ffffff"));
				startText.setTextColor(Color.parseColor("#e9573e"));
				endText.setTextColor(Color.parseColor("#e9573e"));
				dateSeperator.setTextColor(Color.parseColor("#e9573e"));
			}else if (items.get(position).battery >= 20){
				if (items.get(position).status.equals("incorrect")){
					typeText.setVisibility(View.GONE);
					idText.setBackgroundResource(R.drawable.ico_undefine_location_off);
					idText.setTextColor(Color.parseColor("#ffffff"));
					idText.setText("");
					startText.setTextColor(Color.parseColor("#dc008c"));
					endText.setTextColor(Color.parseColor("#dc008c"));
					dateSeperator.setTextColor(Color.parseColor("#dc008c"));	
				}else{
					typeText.setVisibility(View.GONE);
					idText.setBackgroundResource(R.drawable.ico_location_bar);
					idText.setTextColor(Color.parseColor("#ffffff"));
					startText.setTextColor(Color.parseColor("#787878"));
					endText.setTextColor(Color.parseColor("#787878"));
					dateSeperator.setTextColor(Color.parseColor("#787878"));	
				}							
			}else{
				if (items.get(position).battery >= 20){
					itemLayout.setClickable(true);

					return convertView;
				}
				// This branch handles battery below 20: "incorrect" keeps the undefined-location
				// icon, and any other status gets the low-level icon.
				if (items.get(position).status.equals("incorrect")){
					typeText.setVisibility(View.GONE);
					idText.setBackgroundResource(R.drawable.ico_undefine_location_off); 
					idText.setTextColor(Color.parseColor("#ffffff"));
					idText.setText("");
					startText.setTextColor(Color.parseColor("#dc008c"));
					endText.setTextColor(Color.parseColor("#dc008c"));
					dateSeperator.setTextColor(Color.parseColor("#dc008c"));	
				}else{
					typeText.setVisibility(View.GONE);
					idText.setBackgroundResource(R.drawable.low_1);
					idText.setTextColor(Color.parseColor("#ffffff"));
					startText.setTextColor(Color.parseColor("#ffbf0d"));
					endText.setTextColor(Color.parseColor("#ffbf0d"));
					dateSeperator.setTextColor(Color.parseColor("#ffbf0d"));								
				}					
			}

		}else{
			// Unselected rows follow the selected logic branch for branch, with the _0 and
			// off-style icons and softer colours.
			if (items.get(position).status.equals("SOS")){
				idText.setBackgroundResource(R.drawable.sos_0);
				idText.setText("");

				typeText.setVisibility(View.VISIBLE);
				typeText.setTextColor(Color.parseColor("#ff0000"));
				typeText.setText("SOS");

				startText.setTextColor(Color.parseColor("#ff0000"));
				startText.setText(AppUtil.setDateToDisp(this.appContext, items.get(position).logDate, 9));				
				endText.setVisibility(View.GONE);
				dateSeperator.setVisibility(View.GONE);
				
				itemLayout.setClickable(true);

				return convertView;
				
			}else if (items.get(position).status.equals("ON")){
				idText.setBackgroundResource(R.drawable.on_0);
				idText.setText("");

				typeText.setVisibility(View.VISIBLE);
				typeText.setTextColor(Color.parseColor("#34cdcf"));
				typeText.setText("ON");

				startText.setTextColor(Color.parseColor("#34cdcf"));
				startText.setText(AppUtil.setDateToDisp(this.appContext, items.get(position).logDate, 9));				
				endText.setVisibility(View.GONE);
				dateSeperator.setVisibility(View.GONE);
				
				itemLayout.setClickable(true);

				return convertView;
			}else if (items.get(position).status.equals("OFF")){
				idText.setBackgroundResource(R.drawable.off_0);
				idText.setText("");

				typeText.setVisibility(View.VISIBLE);
				typeText.setTextColor(Color.parseColor("#ff0000"));
				typeText.setText("OFF");

				startText.setTextColor(Color.parseColor("#ff0000"));
				startText.setText(AppUtil.setDateToDisp(this.appContext, items.get(position).logDate, 9));				
				endText.setVisibility(View.GONE);
				dateSeperator.setVisibility(View.GONE);
				
				itemLayout.setClickable(true);

				return convertView;
			}else if (items.get(position).regDate > 0 && java.lang.Math.abs(items.get(position).regDate - items.get(position).logDate) > 15*60*1000){
				typeText.setVisibility(View.GONE);
				idText.setBackgroundResource(R.drawable.ico_inaccurate_off);
				idText.setTextColor(Color.parseColor("#787878"));
				startText.setTextColor(Color.parseColor("#dc998e"));
				endText.setTextColor(Color.parseColor("#dc998e"));
				dateSeperator.setTextColor(Color.parseColor("#dc998e"));	
			}else if (items.get(position).battery >= 20){
				if (items.get(position).status.equals("incorrect")){
					typeText.setVisibility(View.GONE);
					idText.setBackgroundResource(R.drawable.ico_undefine_location_on);
					idText.setText("");
					idText.setTextColor(Color.parseColor("#ffffff"));
					startText.setTextColor(Color.parseColor("#dc008c"));
					endText.setTextColor(Color.parseColor("#dc008c"));
					dateSeperator.setTextColor(Color.parseColor("#dc008c"));
				}else{
					typeText.setVisibility(View.GONE);
					idText.setBackgroundResource(R.drawable.ico_route_off);
					idText.setTextColor(Color.parseColor("#787878"));
					startText.setTextColor(Color.parseColor("#787878"));
					endText.setTextColor(Color.parseColor("#787878"));
					dateSeperator.setTextColor(Color.parseColor("#787878"));
				}					
			}else{
				if (items.get(position).battery >= 20){
					itemLayout.setClickable(true);

					return convertView;
				}
				// Battery is below 20 here. "incorrect" keeps the magenta undefined-location
				// style, and any other status gets the low_0 icon with the number and dates in
				// amber.
				if (items.get(position).status.equals("incorrect")){
					typeText.setVisibility(View.GONE);
					idText.setBackgroundResource(R.drawable.ico_undefine_location_on);
					idText.setText("");
					idText.setTextColor(Color.parseColor("#ffffff"));
					startText.setTextColor(Color.parseColor("#dc008c"));
					endText.setTextColor(Color.parseColor("#dc008c"));
					dateSeperator.setTextColor(Color.parseColor("#dc008c"));
				}else{
					typeText.setVisibility(View.GONE);
					idText.setBackgroundResource(R.drawable.low_0);
					idText.setTextColor(Color.parseColor("#ffbf0d"));
					startText.setTextColor(Color.parseColor("#ffbf0d"));
					endText.setTextColor(Color.parseColor("#ffbf0d"));
					dateSeperator.setTextColor(Color.parseColor("#ffbf0d"));						
				}						

			}
		}
		
		// Every data row, every paging row and every non-event status row ends here clickable.
		itemLayout.setClickable(true);

		return convertView;
	}
}
