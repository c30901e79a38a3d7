/*
 * Supplies a custom window for map markers. One view is inflated once in the constructor, and each
 * getInfoWindow call refills it. The marker title fills the title line. The snippet is parsed as
 * JSON with a Profile string and a Battery integer, which drive the profile text and a battery
 * icon chosen by percentage band. Because every marker shares the same view, whatever one call
 * leaves unset stays from the previous marker.
 */
package com.vellario.android.gper.global;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 마커 정보 창 아답타 클래스
 */
@SuppressLint("InflateParams")
public class MarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    /**
     * The single view returned for every marker; its children are looked up once in the
     * constructor and kept in the fields below.
     */
    LayoutInflater inflater;
    View v;

    ImageView icon_battery;
    TextView txt_title;
    TextView txt_snippet;
    TextView txt_battery;

    public MarkerInfoWindowAdapter(Context context) {
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        v = inflater.inflate(R.layout.info_window_home, null);
        icon_battery = (ImageView) v.findViewById(R.id.image_battery);
        txt_title = (TextView) v.findViewById(R.id.text_title);
        txt_snippet = (TextView) v.findViewById(R.id.text_profile);
        txt_battery = (TextView) v.findViewById(R.id.text_battery);
    }

    @Override
    public View getInfoContents(Marker marker) {
        // 기본 정보 창은 사용하지 않도록 함
        return null;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // 텍스트 뷰가 아닌 뷰 객체의 클릭 이벤트를 처리하기 위해서는 false를 줘야한다.
        v.setEnabled(false);

        // An empty title hides the title line; the text is set either way.
        if(marker.getTitle().equals("")) {
            txt_title.setVisibility(View.GONE);
        }else {
            txt_title.setVisibility(View.VISIBLE);
        }
        txt_title.setText(marker.getTitle());

        // JSON 파싱처리
        JSONObject jsonObject = null;
        try {
            // A snippet that isn't JSON, or lacks either key, throws JSONException; the catch only
            // logs it, so the profile and battery views keep whatever the previous marker set.
            jsonObject = new JSONObject(marker.getSnippet());

            String profile = jsonObject.getString("Profile");
            int battery = jsonObject.getInt("Battery");

            profile.replaceAll("\\D","");

            // Profile is rendered as HTML, and an empty Profile hides the line.
            if(!profile.equals("")) {
                txt_snippet.setVisibility(View.VISIBLE);
                txt_snippet.setText(Html.fromHtml(profile));
            }else{
                txt_snippet.setVisibility(View.GONE);
            }

            // A battery value of 0 or less hides both battery views. Otherwise the icon follows
            // 20-point bands: 85 gives battery_100, 65 gives battery_75, 45 gives battery_50, 25
            // gives battery_25 and 10 gives battery_0.
            if(battery > 0){
                txt_battery.setVisibility(View.VISIBLE);
                icon_battery.setVisibility(View.VISIBLE);

                txt_battery.setText(battery + "%");
                if(battery >= 80){
                    icon_battery.setImageResource(R.drawable.battery_100);
                }else if(battery >= 60) {
                    icon_battery.setImageResource(R.drawable.battery_75);
                }else if(battery >= 40) {
                    icon_battery.setImageResource(R.drawable.battery_50);
                }else if(battery >= 20) {
                    icon_battery.setImageResource(R.drawable.battery_25);
                }else{
                    icon_battery.setImageResource(R.drawable.battery_0);
                }
            }else{
                txt_battery.setVisibility(View.GONE);
                icon_battery.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return v;
    }
}
