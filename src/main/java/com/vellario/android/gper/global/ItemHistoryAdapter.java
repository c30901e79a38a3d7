/*
 * Renders purchase-history rows from a list of InventoryInfo, filling in the dates, item name,
 * price, target tag and buyer of each row. The buyer comes from
 * GeofenceRepository.getMemberInfoWithdrawal, looked up by the item's usn. A cancel link, which
 * opens the subscription-cancel popup for the item's bsn, is shown only when that buyer is the
 * current SessionState user.
 */
package com.vellario.android.gper.global;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

class ItemHistoryAdapter extends ArrayAdapter<InventoryInfo> {

	Context context;  
	int layoutResId;  
	ArrayList<InventoryInfo> items;

	public ItemHistoryAdapter(Context context, int layoutResourceId, ArrayList<InventoryInfo> itemList) {

		super(context, layoutResourceId, itemList);        
		this.context = context;
		this.items = itemList;
		this.layoutResId = layoutResourceId;        
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;

		// Recycled rows are reused as they are, so every view below is set again on each call.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(layoutResId, null);
		}

		TextView txtBuytDate = (TextView) row.findViewById(R.id.txt_buy_date);
		TextView txtItemName = (TextView) row.findViewById(R.id.txt_item_name);
		TextView txtValidDate = (TextView) row.findViewById(R.id.txt_valid_date);
		TextView txtPrice = (TextView) row.findViewById(R.id.txt_price);
		TextView txtTagName = (TextView) row.findViewById(R.id.txt_target_name);
		TextView txtTarget = (TextView) row.findViewById(R.id.txt_target);
		TextView txtBuyer = (TextView) row.findViewById(R.id.txt_buyer);
		TextView BottomSpace = (TextView) row.findViewById(R.id.bottom_space);
		TextView txtCancel = (TextView) row.findViewById(R.id.txt_cancel);
		LinearLayout layoutCancel = (LinearLayout) row.findViewById(R.id.layout_cancel);

		txtCancel.setPaintFlags(txtCancel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);		
		txtCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) { 			
				// The position is captured when the row is bound, so the click cancels the item
				// that the row showed at that time.
				GperPopupDialogs.displayPopupSubscriptionCancel(context, items.get(position).bsn);
			}
		}); 

		txtTarget.setText("(" + items.get(position).memberBleSn + ")");
		// Cleared first, so a recycled row does not keep the previous item's tag name when no gper
		// matches.
		txtTagName.setText("");

		// The tag name comes from the last gper whose BleSn, as a string, equals memberBleSn.
		for(int i = 0; i < GeofenceRepository.getMyGperList(context).size(); i++)
			if(items.get(position).memberBleSn.equals("" + ((Group) GeofenceRepository.getMyGperList(context).get(i)).BleSn))
				txtTagName.setText(((Group) GeofenceRepository.getMyGperList(context).get(i)).Name);

		txtBuytDate.setText(AppUtil.setDateToDisp(context, items.get(position).buyDate, 8));
		txtItemName.setText(items.get(position).itemName);
		txtValidDate.setText(AppUtil.setDateToDisp(context, items.get(position).validDate, 8));
		// Example: a price of 12000 displays as "KRW " followed by whatever ConvertNumberComma
		// returns for 12000.
		txtPrice.setText("KRW " + AppUtil.ConvertNumberComma(items.get(position).price));

		Group member;

		member = GeofenceRepository.getMemberInfoWithdrawal(context, 0, items.get(position).usn);
		// A null member or a null Status throws inside this block, and the catch then hides both
		// the buyer and the cancel link.
		try{
			txtBuyer.setText(member.Name);
			txtBuyer.setVisibility(View.VISIBLE);

			// Any status other than "C" gets a strike-through. The flag is cleared explicitly in
			// the other case, because a recycled row may still carry it.
			if(!member.Status.equals("C"))
				txtBuyer.setPaintFlags(txtBuyer.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			else txtBuyer.setPaintFlags(txtBuyer.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

			if(member.Usn == SessionState.getUsn(context))
				layoutCancel.setVisibility(View.VISIBLE);
			else layoutCancel.setVisibility(View.GONE);
		}catch(Exception e){
			txtBuyer.setVisibility(View.GONE);
			layoutCancel.setVisibility(View.GONE);
		}

		// The bottom spacer shows only under the last row.
		if(position == items.size() -1)
			BottomSpace.setVisibility(View.VISIBLE);
		else BottomSpace.setVisibility(View.GONE);

		return row;
	}
}
