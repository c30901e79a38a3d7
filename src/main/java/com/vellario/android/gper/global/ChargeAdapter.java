/*
 * Renders each ChargeItem as a selectable list row and, when a row is tapped, opens a confirmation
 * dialog with the total count and the formatted price. The selected row is tracked in the static
 * ShopActivity.unusedIndex. A tap writes its position there and asks
 * ShopActivity.chargeProductAdapter to redraw, so each row's check mark is recomputed on the next
 * getView pass. Price text depends on the session country code: Korea gets a locally formatted won
 * amount, and every other country gets the stored priceText.
 */
package com.vellario.android.gper.global;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Row adapter over the caller's list; items keeps that list, and getView reads each row's data
 * from it by position.
 */
class ChargeAdapter extends ArrayAdapter<ChargeItem>
{
    Context context;
    int layoutResId;
    ArrayList<ChargeItem> items;

    public ChargeAdapter(Context context, int layoutResourceId, ArrayList<ChargeItem> objects)
    {
        super(context, layoutResourceId, objects);
        this.context = context;
        this.items = objects;
        layoutResId = layoutResourceId;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // The list passes back a recycled row when it has one, so a new row is inflated only when
        // convertView is null. Every view below is set again on each call so a reused row never
        // keeps an earlier item's values.
        View row = convertView;

        if (row == null)
        {
            LayoutInflater inflater = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            row = inflater.inflate(layoutResId, null);
        }

        AppUtil.setLog("ChargeDoAdapter");
        ImageView selected = (ImageView)row.findViewById(R.id.menu_selected);
        LinearLayout selectList = (LinearLayout) row.findViewById(R.id.select_list);
        TextView amount = (TextView)row.findViewById(R.id.txt_amount);
        TextView price = (TextView)row.findViewById(R.id.txt_price);
        TextView discoutRate = (TextView)row.findViewById(R.id.txt_discount_rate);

        // The check mark follows the shared index, so only the row whose position equals
        // ShopActivity.unusedIndex shows as selected; if the index matches no position, no row is
        // checked.
        if(ShopActivity.unusedIndex == position)
            selected.setImageResource(R.drawable.btn_select_check);
        else
            selected.setImageResource(R.drawable.btn_select);

        // With no bonus this is just amount passed through item_shop_82. With a bonus, e.g. amount
        // 10 and bonus 2, it reads "10+" followed by item_shop_82 applied to 2.
        amount.setText(items.get(position).bonusAmount == 0 ? context.getString(R.string.item_shop_82, items.get(position).amount) : items.get(position).amount + "+" + context.getString(R.string.item_shop_82, items.get(position).bonusAmount));

        // Grouping pattern for the won price, e.g. priceKrw 12000 formats as "12,000" and is shown
        // as "₩12,000".
        DecimalFormat df = new DecimalFormat("###,###");
        // Only Korea (country code KR) shows the won sign with priceKrw; every other country shows
        // priceText as given.
        price.setText(SessionState.getCountryCode(context).equalsIgnoreCase("kr") ? "₩" + df.format(items.get(position).priceKrw) : items.get(position).priceText + "");
        discoutRate.setText(items.get(position).discountRate + "%");

        // Resets the background because a recycled row may still carry the colour set by an
        // earlier click.
        selectList.setBackgroundColor(Color.parseColor("#ffffff"));
        selectList.setClickable(true);
        selectList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                LinearLayout temp = (LinearLayout) v;
                temp.setBackgroundColor(Color.parseColor("#e1e1e1"));

                // Publishing the position and notifying the adapter makes the check marks move to
                // this row on redraw.
                ShopActivity.unusedIndex = position;
                ShopActivity.chargeProductAdapter.notifyDataSetChanged();

                DecimalFormat df = new DecimalFormat("###,###");
                // Total pieces bought, e.g. amount 10 with bonus 2 gives 12; with bonus 0 it is
                // amount alone.
                final int buyCount = items.get(position).bonusAmount == 0 ? items.get(position).amount : items.get(position).amount + items.get(position).bonusAmount;
                // Same country rule as the row's price text, so the dialog shows the price the row
                // showed.
                final String buyPrice = SessionState.getCountryCode(context).equalsIgnoreCase("kr") ? "₩" + df.format(items.get(position).priceKrw) : items.get(position).priceText;

                // Outside touches do not close this dialog; it is dismissed from its buttons.
                final Dialog dialog = new Dialog(context, R.style.FullDialog);
                dialog.setContentView(R.layout.popup_buy_heart);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();

                TextView message = (TextView)dialog.findViewById(R.id.message);
                // item_shop_70 is filled with the total count first and the price string second.
                message.setText(context.getString(R.string.item_shop_70, buyCount, buyPrice));

                TextView menu_cancel = (TextView)dialog.findViewById(R.id.menu_cancel);
                menu_cancel.setClickable(true);
                menu_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                TextView menu_buy = (TextView)dialog.findViewById(R.id.menu_buy);
                menu_buy.setClickable(true);
                menu_buy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            }
        });
        return row;
    }
}
