/*
 * Binds each LocationInfo2 to a recycled list row showing its number and in and out dates, or a
 * page view when the item's type is PAGE_PREV or PAGE_NEXT. Colors depend on whether the row's
 * position equals selectedIndex and whether regDate lies within 15 minutes of logDate.
 * selectedIndex is read on every getView call, so a change to it shows once rows are bound again.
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

class LocationListAdapter extends ArrayAdapter<LocationInfo2> {

	Context context;
	ArrayList<LocationInfo2> items= null;
	int layoutResId;
	/**
	 * -1 matches no position, so by default every row uses the unselected colors.
	 */
	int selectedIndex = -1;
	
	public LocationListAdapter(Context context, int layoutResourceId,
			ArrayList<LocationInfo2> locationItems) {
		super(context, layoutResourceId, locationItems);
		this.context = context;
		this.items = locationItems;
		this.layoutResId = layoutResourceId; 
	}


	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View row = convertView;

		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(layoutResId, null);
		}
		
		LinearLayout mLocationButton= (LinearLayout) row.findViewById(R.id.btn_location_list);
		ImageView mPageNextButton 	= (ImageView) row.findViewById(R.id.btn_page_prev);		// 목록 다음 페이지 버튼
		ImageView mPagePrevButton 	= (ImageView) row.findViewById(R.id.btn_page_next);		// 목록 이전 페이지 버튼
		LinearLayout mLocationDate 	= (LinearLayout) row.findViewById(R.id.location_date);	// 좌표 표시 날짜 레이아웃 
		TextView mLocationInDate	= (TextView)row.findViewById(R.id.location_in_date);	// 좌표 표시 시작 날짜
		TextView mLocationOutDate	= (TextView)row.findViewById(R.id.location_out_date);	// 좌표 표시 끝 날짜
		TextView mLocationNumber 	= (TextView)row.findViewById(R.id.location_number);		// 좌표 번호

		// Both dates use format code 9 of AppUtil.setDateToDisp.
		mLocationInDate.setText(AppUtil.setDateToDisp(context, items.get(position).inDate, 9));
		mLocationOutDate.setText(AppUtil.setDateToDisp(context, items.get(position).outDate, 9));
		mLocationNumber.setText(items.get(position).number +"");

		// From the second row on, an out date less than 900000 ms from the in date is hidden so
		// only one date shows. Example: in 10:00 and out 10:10 differ by 600000 ms, so only the in
		// date shows. Position 0 always shows both.
		if ((position > 0) && (Math.abs(items.get(position).outDate - items.get(position).inDate) < 900000L)) {
			// 좌표 날짜 차이가 15분 미만이면 날짜를 하나만 표시한다. OUT DATE를 숨긴다.
			mLocationOutDate.setVisibility(View.GONE);
		} else {
			mLocationOutDate.setVisibility(View.VISIBLE);
		}
		
		// Page items hide the number and date block and show one page view; type must be non-null.
		// As wired, PAGE_PREV shows the view with id btn_page_prev and PAGE_NEXT the one with id
		// btn_page_next.
		if (items.get(position).type.equals("PAGE_PREV")) {
			// 이 경우 '다음 페이지' 버튼
			mLocationNumber.setVisibility(View.GONE);
			mLocationDate.setVisibility(View.GONE);
			mPageNextButton.setVisibility(View.VISIBLE);
			mPagePrevButton.setVisibility(View.GONE);
		} else if (items.get(position).type.equals("PAGE_NEXT")) {
			// 이 경우 '이전 페이지' 버튼
			mLocationNumber.setVisibility(View.GONE);
			mLocationDate.setVisibility(View.GONE);
			mPageNextButton.setVisibility(View.GONE);
			mPagePrevButton.setVisibility(View.VISIBLE);
		} else {
			mLocationNumber.setVisibility(View.VISIBLE);
			mPageNextButton.setVisibility(View.GONE);
			mPagePrevButton.setVisibility(View.GONE);
			mLocationDate.setVisibility(View.VISIBLE);
		}

		int locationInDateColor;
		int locationOutDateColor;
		int locationColor;
		// A location is treated as on time when regDate is 0 or less, or within 900000 ms (15
		// min) of logDate. Otherwise the inaccurate icons and red tones are used. Example: a
		// receive 20 min late differs by 1200000 ms, so it is marked inaccurate.
		if (selectedIndex == position) {
			if ((items.get(position).regDate <= 0) || 
				(Math.abs(items.get(position).regDate - items.get(position).logDate) <= 900000L)) {
				// Selected on-time rows use the route bar icon with white number text; unselected
				// on-time rows use the route off icon with grey text.
				locationColor = Color.parseColor("#ffffff");
				mLocationNumber.setBackgroundResource(R.drawable.ico_location_bar);
				mLocationNumber.setTextColor(locationColor);
				locationInDateColor = Color.parseColor("#787878");
				mLocationInDate.setTextColor(locationInDateColor);
				locationOutDateColor = Color.parseColor("#787878");
			} else {
				mLocationNumber.setBackgroundResource(R.drawable.ico_inaccurate_on);
				mLocationNumber.setTextColor(Color.parseColor("#ffffff"));
				mLocationInDate.setTextColor(Color.parseColor("#e9573e"));
				locationOutDateColor = Color.parseColor("#e9573e");
			}
		} else {
			if ((items.get(position).regDate <= 0) || 
				(Math.abs(items.get(position).regDate - items.get(position).logDate) <= 900000L)) {
				mLocationNumber.setBackgroundResource(R.drawable.ico_route_off);
				locationColor = Color.parseColor("#787878");
				mLocationNumber.setTextColor(locationColor);
				locationInDateColor = Color.parseColor("#787878");
				mLocationInDate.setTextColor(locationInDateColor);
				locationOutDateColor = Color.parseColor("#787878");
			} else {
				mLocationNumber.setBackgroundResource(R.drawable.ico_inaccurate_off);
				mLocationNumber.setTextColor(Color.parseColor("#787878"));
				mLocationInDate.setTextColor(Color.parseColor("#dc998e"));
				locationOutDateColor = Color.parseColor("#dc998e");
			}
		}
		// Every branch sets locationOutDateColor, so the out date gets its color here once,
		// whether or not it is visible.
		mLocationOutDate.setTextColor(locationOutDateColor);

		mLocationButton.setClickable(true);
		
		return row;
	}
}
