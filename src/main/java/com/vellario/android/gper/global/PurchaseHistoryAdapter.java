/*
 * Fills one purchase-history row per ChargeItem with its buy date formatted through AppUtil, its
 * amount and its priceText. Unlike ChargeAdapter it has no selection or click handling and ignores
 * bonusAmount and priceKrw, so every country sees priceText.
 */
package com.vellario.android.gper.global;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

class PurchaseHistoryAdapter extends ArrayAdapter<ChargeItem>
{
    Context context;
    int layoutResId;
    ArrayList<ChargeItem> items;

    public PurchaseHistoryAdapter(Context context, int layoutResourceId, ArrayList<ChargeItem> objects)
    {
        super(context, layoutResourceId, objects);
        this.context = context;
        this.items = objects;
        layoutResId = layoutResourceId;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // Recycled rows are reused as they are; all three text views are rewritten on each call,
        // so no earlier item's values remain.
        View row = convertView;

        if (row == null)
        {
            LayoutInflater inflater = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            row = inflater.inflate(layoutResId, null);
        }

        TextView buyDate = (TextView) row.findViewById(R.id.txt_buy_date);
        TextView amount = (TextView) row.findViewById(R.id.txt_amount);
        TextView price = (TextView) row.findViewById(R.id.txt_price);

        buyDate.setText(AppUtil.setDateToDisp(context, items.get(position).buyDate, 13));
        // Prefixing the empty string turns the int into text, so setText receives a string rather
        // than a resource id.
        amount.setText("" + items.get(position).amount);
        price.setText(items.get(position).priceText);

        return row;
    }
}
