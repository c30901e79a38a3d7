/*
 * Lists purchases as rows, reusing recycled row views. Each row shows buy date, item name,
 * valid-until date and a price prefixed with "KRW". For five subscription and geofence item
 * serials it also shows the target's BleSn in brackets. It then looks up that target's name in the
 * device list from GeofenceRepository. Only the last row shows the bottom spacer.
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

class PurchaseAdapter extends ArrayAdapter<InventoryInfo>
{
	Context context;
	int layoutResId;
	ArrayList<InventoryInfo> items;

	public PurchaseAdapter( Context context, int layoutResourceId, ArrayList<InventoryInfo> data )
	{
		super( context, layoutResourceId, data );

		this.context = context;
		items = data;
		layoutResId = layoutResourceId;
	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent )
	{
		View row = convertView;

		if( row == null )
		{
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			row = inflater.inflate( layoutResId, null );
		}

		TextView txtBuyDate = (TextView) row.findViewById( R.id.txt_buy_date );
		TextView txtItemName = (TextView) row.findViewById( R.id.txt_item_name );
		TextView txtValidDate = (TextView) row.findViewById( R.id.txt_valid_date );
		TextView txtPrice = (TextView) row.findViewById( R.id.txt_price );

		TextView txtTargetName = (TextView) row.findViewById( R.id.txt_target_name );
		TextView txtTarget = (TextView) row.findViewById( R.id.txt_target );

		TextView txtBottom = (TextView) row.findViewById( R.id.bottom_space );

		txtBuyDate.setText( AppUtil.setDateToDisp( context, items.get( position ).buyDate, 8 ) );

		txtItemName.setText( items.get( position ).itemName );
		txtValidDate.setText( AppUtil.setDateToDisp( context, items.get( position ).validDate, 8 ) );
		txtPrice.setText( "KRW " + AppUtil.ConvertNumberComma( items.get( position ).price ) );

		// For these item serials, memberBleSn is compared as text with each Group's BleSn. The
		// name is set only on a match, and the last match in the list wins.
		if( items.get( position ).itemSn == AppConstants.SERVER_SETTINGS.SHOP_GEOFENCE_30 || items.get( position ).itemSn == AppConstants.SERVER_SETTINGS.SHOP_GEOFENCE_365 || items.get( position ).itemSn == AppConstants.SERVER_SETTINGS.SHOP_GPER_SUBSCRIPTION_3G ||  items.get( position ).itemSn == AppConstants.SERVER_SETTINGS.SHOP_GPER_SUBSCRIPTION || items.get( position ).itemSn == AppConstants.SERVER_SETTINGS.SHOP_RETAIN_SUBSCRIPTION )
		{
			txtTarget.setText( "(" + items.get( position ).memberBleSn + ")" );

			for( int i = 0; i < GeofenceRepository.getMyGperList( context ).size(); i++ )
				if( items.get( position ).memberBleSn.equals( ( (Group) GeofenceRepository.getMyGperList( context ).get( i ) ).BleSn + "" ) )
					txtTargetName.setText( ( (Group) GeofenceRepository.getMyGperList( context ).get( i ) ).Name );
		}
		else
			txtTarget.setVisibility( View.INVISIBLE );

		// With 3 items, only position 2 shows the spacer, which leaves room below the final row.
		if( position == items.size() - 1 )
			txtBottom.setVisibility( View.VISIBLE );
		else
			txtBottom.setVisibility( View.GONE );

		return row;
	}
}
