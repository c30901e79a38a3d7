/*
 * Binds each InventoryInfo to a recycled purchase row showing buy date, valid-until date and item
 * name, plus a buy button that opens the matching purchase popup from GperPopupDialogs. The button
 * picks the popup by goodsSn, subscription, location save or geofence goods, each called with mode
 * "ADD".
 */
package com.vellario.android.gper.global;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.vellario.android.gper.global.config.AppConstants;

import java.util.ArrayList;

class PurchaseListAdapter extends ArrayAdapter<InventoryInfo>{

	Context context;
	ArrayList<InventoryInfo> items= null;
	int layoutResId;

	public PurchaseListAdapter(Context context, int layoutResourceId,
			ArrayList<InventoryInfo> items) {
		super(context, layoutResourceId, items);
		this.context = context;
		this.items = items;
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

		TextView mBuyDateStr = (TextView) row.findViewById(R.id.txt_buy_date);
		TextView mValidDateStr = (TextView) row.findViewById(R.id.txt_valid_date);
		TextView mItemName = (TextView) row.findViewById(R.id.txt_item_name);
		TextView mBottomSpace = (TextView) row.findViewById(R.id.bottom_space);
		TextView mBuyButton = (TextView) row.findViewById(R.id.btn_buy);

		// Both dates use format code 8 of AppUtil.setDateToDisp.
		mBuyDateStr.setText(AppUtil.setDateToDisp(context, items.get(position).buyDate, 8));
		mValidDateStr.setText(AppUtil.setDateToDisp(context, items.get(position).validDate, 8));
		// PACKAGE items get the famy_string_0052 text in front of their name.
		mItemName.setText(items.get(position).itemType.equals("PACKAGE") ? context.getString(R.string.famy_string_0052)+items.get(position).itemName : items.get(position).itemName);

		mBuyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// item starts as the subscription id, but each branch replaces it with the item's
				// own goodsSn; a goodsSn matching none of the six constants makes the tap do
				// nothing. Only the subscription popup receives the item's groupUsn.
				int item = AppConstants.SERVER_SETTINGS.SHOP_GPER_SUBSCRIPTION;
				if (items.get(position).goodsSn == AppConstants.SERVER_SETTINGS.SHOP_GPER_SUBSCRIPTION ||
					items.get(position).goodsSn == AppConstants.SERVER_SETTINGS.SHOP_RETAIN_SUBSCRIPTION) {

					item = items.get(position).goodsSn;
					GperPopupDialogs.displayPopupBuyGperTicket(context, item, "ADD", 0, 0, 0, items.get(position).groupUsn);

				} else if (items.get(position).goodsSn == AppConstants.SERVER_SETTINGS.SHOP_LOCATION_SAVE_30 ||
						   items.get(position).goodsSn == AppConstants.SERVER_SETTINGS.SHOP_LOCATION_SAVE ) {

					item = items.get(position).goodsSn;
					GperPopupDialogs.displayPopupBuyLocationSaveItem(context, item, "ADD", 0);

				} else if (items.get(position).goodsSn == AppConstants.SERVER_SETTINGS.SHOP_GEOFENCE_30 ||
						items.get(position).goodsSn == AppConstants.SERVER_SETTINGS.SHOP_GEOFENCE_365) {

					item = items.get(position).goodsSn;
					GperPopupDialogs.displayPopupBuyGeofenceItem(context, item, "ADD", 0, 0, 0, 0);
				}
			}
		});

		// Only the last row shows the bottom spacer; recycled rows reset it on every bind.
		if (position == items.size() - 1) {
			mBottomSpace.setVisibility(View.VISIBLE);
		} else {
			mBottomSpace.setVisibility(View.GONE);
		}

		return row;
	}
}
