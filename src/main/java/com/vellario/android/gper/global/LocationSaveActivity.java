/*
 * Shows the activity_location_save layout with a single close control; tapping btn_close finishes
 * the activity and returns to the previous screen.
 */
package com.vellario.android.gper.global;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

public class LocationSaveActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_location_save);

        // 닫기버튼
        LinearLayout close = (LinearLayout) this.findViewById(R.id.btn_close);
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
	}
}
