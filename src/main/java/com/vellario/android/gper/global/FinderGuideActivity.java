/*
 * Shows a guide screen whose button text opens the finder registration activity.
 */
package com.vellario.android.gper.global;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.vellario.android.gper.global.view.ActivityRegistFinder;

public class FinderGuideActivity extends Activity {
    TextView buttonText;

    @SuppressLint("SimpleDateFormat")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finder_guide);
        buttonText = findViewById(R.id.button_text);
        buttonText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FinderGuideActivity.this, ActivityRegistFinder.class);
                startActivity(intent);
                // Finishing after the start removes the guide from the back stack, so Back from
                // registration does not return here.
                finish();
            }
        });
    }
}
