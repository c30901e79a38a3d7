/*
 * Shows a road view for one location in a WebView with JavaScript enabled. The coordinates come
 * from the LATITUDE and LONGITUDE intent extras and are sent as query parameters to a page on the
 * API server. A close button finishes the activity, and a second button hides the text overlay
 * layout.
 */
package com.vellario.android.gper.global.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.vellario.android.gper.global.AppUtil;
import com.vellario.android.gper.global.R;
import com.vellario.android.gper.global.config.AppConstants;

public class RoadView extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		AppUtil.setStrictMode();

		super.onCreate(savedInstanceState);

		setContentView(R.layout.road_view);

		Intent intent = getIntent();
		// Missing extras default to 0.0. The doubles are concatenated through their string form,
		// so 37.5 and 127.0 give "latitude=37.5&longitude=127.0".
		double latitude = intent.getDoubleExtra("LATITUDE", 0);
		double longitude = intent.getDoubleExtra("LONGITUDE", 0);

		WebView web_road_view = (WebView)findViewById(R.id.web_road_view);
		web_road_view.getSettings().setJavaScriptEnabled(true);
		String url = "https://api.service.example/daum_roadview.php?" + "latitude=" + latitude + "&" + "longitude=" + longitude;
		url = AppConstants.API_SERVER_ADDR + "/daum_roadview.php?" + "latitude=" + latitude + "&" + "longitude=" + longitude;
		web_road_view.loadUrl(url);

		LinearLayout btnClose = (LinearLayout) findViewById(R.id.btn_close);
		btnClose.setClickable(true);
		btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		ImageButton btn_road_view = (ImageButton) findViewById(R.id.btn_road_view);
		btn_road_view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RelativeLayout layout_text_road_view = (RelativeLayout) findViewById(R.id.layout_text_road_view);
				layout_text_road_view.setVisibility(View.GONE);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This call runs every time the activity returns to the foreground, not only on first
		// start.
		AppUtil.ApplicationRestart(this);
	}
}
