/*
 * Displays the activity_kakao_signup layout and nothing else; no listeners or state are set up
 * here.
 */
package com.vellario.android.gper.global;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class KakaoSignupActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kakao_signup);
    }
}
