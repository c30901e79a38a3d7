/*
 * Binds shop entries to list rows and picks a look for each item. Plain entries show a price line.
 * Entries with an image file show the cached picture and use the description as the price line.
 * Device entries switch to a layout with a separate price and an arrow that opens an external
 * link. Each getView first resets a recycled row to a default state, and each branch then shows or
 * hides what it needs. Touching the row or its buy button opens the purchase popup for ticket-type
 * products, passing buyMode, or the link for device products.
 */
package com.vellario.android.gper.global;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import com.vellario.android.gper.global.config.AppConstants;

/**
 * 상점 아이템 목록 아답타 클래스
 */
class ShopItemAdapter extends ArrayAdapter<ShopItem> {

    Context context;
    ArrayList<ShopItem> items;
    int layoutRes;

    /**
     * Passed unchanged to every purchase popup this adapter opens. The listeners read it when
     * pressed, not when bound, so changing it affects rows already on screen.
     */
    int buyMode = 0;

    public ShopItemAdapter(Context applicationContext, int resourceId, ArrayList<ShopItem> arrayList) {
        super(applicationContext, resourceId, arrayList);

        this.context = applicationContext;
        this.items = arrayList;
        this.layoutRes = resourceId;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Inflating without a parent ignores the root's layout params; recycled views skip this
        // step and are reset below.
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(layoutRes, null);
        }

        final LinearLayout layout_shop = (LinearLayout) convertView.findViewById(R.id.layout_shop);
        TextView txt_top_bar = (TextView) convertView.findViewById(R.id.txt_top_bar);

        final TextView btn_info = (TextView) convertView.findViewById(R.id.btn_info);

        final LinearLayout ll_btn_buy = (LinearLayout) convertView.findViewById(R.id.btn_buy);
        LinearLayout ll_btn = (LinearLayout) convertView.findViewById(R.id.layout_btn);
        LinearLayout ll_bottom_bar = (LinearLayout) convertView.findViewById(R.id.layout_bottom_bar);

        TextView txt_title = (TextView) convertView.findViewById(R.id.txt_title);
        TextView txt_desc = (TextView) convertView.findViewById(R.id.txt_desc);
        TextView txt_price = (TextView) convertView.findViewById(R.id.txt_price);
        TextView txt_gper_price = (TextView) convertView.findViewById(R.id.txt_gper_price);
        ImageView icon_goods = (ImageView) convertView.findViewById(R.id.icon_goods);
        final ImageView icon_arrow = (ImageView) convertView.findViewById(R.id.icon_arrow);
        final LinearLayout line_btn_devider = (LinearLayout) convertView.findViewById(R.id.line_btn_devider);
        LinearLayout layout_space = (LinearLayout) convertView.findViewById(R.id.layout_space);

        // 초기화
        line_btn_devider.setVisibility(View.VISIBLE);
        // Every bind restores these defaults first, because a recycled row may have been altered
        // by a device or image entry.
        ll_btn_buy.setVisibility(View.VISIBLE);
        txt_top_bar.setVisibility(View.VISIBLE);
        ll_bottom_bar.setVisibility(View.VISIBLE);
        txt_gper_price.setVisibility(View.GONE);
        icon_arrow.setVisibility(View.GONE);
        ll_btn.setVisibility(View.VISIBLE);

        // 설명글
        txt_desc.setText(items.get(position).description);
        txt_desc.setVisibility(View.VISIBLE);
        txt_price.setVisibility(View.VISIBLE);
        layout_space.setVisibility(View.VISIBLE);

        // 기간 문자열 (결과는 사용하지 않음)
        if(items.get(position).days >= 365){
            context.getString(R.string.famy_string_0203, 1);
        }else if(items.get(position).days != 0){
            context.getString(R.string.item_shop_65, items.get(position).days);
        }

        // Package items show the bare price with "+", so a price of 30 shows "30+". Other items
        // show the currency, a space, and the price formatted by AppUtil.ConvertNumberComma.
        if(items.get(position).itemType.equals("PACKAGE_ITEM")){
            txt_price.setText(items.get(position).price + "+");
        }else{
            txt_price.setText(items.get(position).currency + " " + AppUtil.ConvertNumberComma(items.get(position).price));
        }

        // 이미지가 있는 아이템의 경우
        if(items.get(position).imageFile.length() > 0){
            // A non-empty imageFile selects the image layout; the picture URL is the attach server
            // address, then "/shop/", then the file name.
            icon_goods.setVisibility(View.VISIBLE);

            String URL = AppConstants.ATTACH_SERVER_ADDR + "/shop/" + items.get(position).imageFile;
            // The picture is shown from the local cache file of the URL, which ImageFileCache
            // fills. Clearing first makes a recycled view reload an equal URI.
            ImageFileCache fc = new ImageFileCache(context, URL);
            icon_goods.setImageURI(null);
            icon_goods.setImageURI(Uri.fromFile(new File(fc.convertUrlToFileName(URL))));

            // desc 영역을 사용하지 않는다.
            txt_desc.setText("");
            txt_desc.setVisibility(View.GONE);

            // In the image layout, the description takes the price line's place at 16sp, and the
            // price text set above is overwritten.
            txt_price.setText(items.get(position).description);
            txt_price.setTextColor(Color.parseColor("#1178c1"));
            txt_price.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        }else{
            // Color and size are set in both branches because a recycled row may carry the other
            // branch's values.
            txt_price.setTextColor(Color.parseColor("#1178c1"));
            txt_price.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

            icon_goods.setVisibility(View.GONE);
        }

        // The default title is the item title in black, three non-breaking spaces, then a gray
        // suffix string.
        txt_title.setText(Html.fromHtml(
                "<font color='#000000'>" + items.get(position).title + "</font>" +
                        "&nbsp&nbsp&nbsp" +
                        "<font color='#737373'>" + context.getString(R.string.famy_string_0573) + "</font>"));

        // Durations over 30 days and under 5 days past a multiple of 30 get a month-count suffix
        // instead. Example: 92 days gives 92 % 30 = 2 and 92 / 30 = 3, so "3" plus the unit
        // string; 45 leaves remainder 15 and keeps the default; exactly 30 fails days > 30.
        if(items.get(position).days > 30 && items.get(position).days % 30 < 5){
            txt_title.setText(Html.fromHtml(
                    "<font color='#000000'>" + items.get(position).title + "</font>" +
                            "&nbsp&nbsp&nbsp" +
                            "<font color='#737373'>" + (items.get(position).days / 30) + context.getString(R.string.famy_string_0609) + "</font>"));
        }

        // 기기 구매의 경우
        if(items.get(position).productType == AppConstants.SERVER_SETTINGS.SHOP_GPER_DEVICE){
            // 기기 아이템
            txt_title.setText(Html.fromHtml(
                    "<font color='#000000'>" + items.get(position).title + "</font>"));
            // Device entries override the settings above: the title has no suffix, the picture is
            // fixed, the price moves to txt_gper_price, and the button area and bottom bar are
            // hidden.
            layout_space.setVisibility(View.GONE);

            icon_goods.setVisibility(View.VISIBLE);
            txt_gper_price.setVisibility(View.VISIBLE);

            icon_arrow.setVisibility(View.VISIBLE);

            txt_price.setVisibility(View.GONE);

            ll_btn.setVisibility(View.GONE);
            ll_bottom_bar.setVisibility(View.GONE);

            txt_gper_price.setText(items.get(position).currency + " " + AppUtil.ConvertNumberComma(items.get(position).price));

            icon_goods.setImageResource(R.drawable.pic_gper);

            txt_desc.setVisibility(View.VISIBLE);
            txt_desc.setText(""+items.get(position).description);

            // The arrow gets a listener only on device rows; a recycled row keeps an old listener,
            // but the reset hides the arrow for other entries.
            icon_arrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty linkUrl does nothing; otherwise the URL is opened with ACTION_VIEW
                    // by whichever app handles it.
                    if(!items.get(position).linkUrl.equals("")) {
                        Uri uri = Uri.parse(items.get(position).linkUrl);

                        Intent i = new Intent(Intent.ACTION_VIEW, uri);
                        context.startActivity(i);
                    }
                }
            });
        }

        // 지퍼 구매 정보 보기의 경우
        if(items.get(position).noticeUrl.equals("")){
            // An empty noticeUrl hides the info button; otherwise the button opens
            // NoticeViewActivity with a fixed title and that URL.
            btn_info.setVisibility(View.GONE);
        }else{
            btn_info.setVisibility(View.VISIBLE);

            btn_info.setClickable(true);
            btn_info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Intent intent = new Intent(context, NoticeViewActivity.class);
                    intent.putExtra("TITLE", context.getString(R.string.famy_string_0202));
                    intent.putExtra("URL", items.get(position).noticeUrl);
                    // If a NoticeViewActivity is already in the task, activities above it are
                    // cleared and that instance receives this intent through onNewIntent instead
                    // of a new one being created.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(intent);
                }
            });
        }

        layout_shop.setClickable(true);
        // The whole row acts as a button. DOWN shades it and returns true so UP arrives here. UP
        // restores white and dispatches by product type. CANCEL restores white.
        layout_shop.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    layout_shop.setBackgroundColor(Color.parseColor("#30000000"));
                    return true;
                }else if(event.getAction() == MotionEvent.ACTION_UP) {
                    layout_shop.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    // From the row, only these three subscription types open the purchase popup;
                    // the 90- and 180-day types are handled only by the buy button below.
                    if(items.get(position).productType == AppConstants.SERVER_SETTINGS.SHOP_GPER_SUBSCRIPTION
                    || items.get(position).productType == AppConstants.SERVER_SETTINGS.SHOP_RETAIN_SUBSCRIPTION
                    || items.get(position).productType == AppConstants.SERVER_SETTINGS.SHOP_GPER_SUBSCRIPTION_3G) {
                        // The popup gets the product type, mode "ADD", three zero values and the
                        // current buyMode.
                        GperPopupDialogs.displayPopupBuyGperTicket(context, items.get(position).productType, "ADD", 0, 0, 0, buyMode);
                    }else if(items.get(position).productType == AppConstants.SERVER_SETTINGS.SHOP_GPER_DEVICE){
                        if(!items.get(position).linkUrl.equals("")) {
                            Uri uri = Uri.parse(items.get(position).linkUrl);

                            Intent i = new Intent(Intent.ACTION_VIEW, uri);
                            context.startActivity(i);
                        }
                    }
                    return true;
                }else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
                    layout_shop.setBackgroundColor(Color.parseColor("#FFFFFF"));
                }

                // CANCEL and any other action not handled above report the event as not consumed.
                return false;
            }
        });

        // The buy button opens the popup for nine ticket types and the link for device entries;
        // any other product type does nothing.
        ll_btn_buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(items.get(position).productType == AppConstants.SERVER_SETTINGS.SHOP_GPER_SUBSCRIPTION
                || items.get(position).productType == AppConstants.SERVER_SETTINGS.SHOP_RETAIN_SUBSCRIPTION
                || items.get(position).productType == AppConstants.SERVER_SETTINGS.SHOP_GPER_SUBSCRIPTION_3G
                || items.get(position).productType == AppConstants.SERVER_SETTINGS.SHOP_GPER_3G_90
                || items.get(position).productType == AppConstants.SERVER_SETTINGS.SHOP_GPER_3G_180
                || items.get(position).productType == AppConstants.SERVER_SETTINGS.SHOP_GPER_LORA_90
                || items.get(position).productType == AppConstants.SERVER_SETTINGS.SHOP_GPER_LORA_180
                || items.get(position).productType == AppConstants.SERVER_SETTINGS.SHOP_GPER_RETAIN_90
                || items.get(position).productType == AppConstants.SERVER_SETTINGS.SHOP_GPER_RETAIN_180){
                    GperPopupDialogs.displayPopupBuyGperTicket(context, items.get(position).productType, "ADD", 0, 0, 0, buyMode);
                }else if(items.get(position).productType == AppConstants.SERVER_SETTINGS.SHOP_GPER_DEVICE){
                    if(!items.get(position).linkUrl.equals("")) {
                        Uri uri = Uri.parse(items.get(position).linkUrl);

                        Intent i = new Intent(Intent.ACTION_VIEW, uri);
                        context.startActivity(i);
                    }
                }
            }
        });

        return convertView;
    }
}
