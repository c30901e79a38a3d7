package com.vellario.android.gper.global.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.vellario.android.gper.global.AppUtil;
import com.vellario.android.gper.global.R;

/**
 * Age check that IntroActivity opens for a user without an account. Confirming the minimum age
 * leads on to the terms (AgreeActivity); a younger user is told that signing up is not possible
 * and the screen closes.
 */
public class AgeRequirementActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppUtil.setStrictMode();

		// requestFeature must run before setContentView, or the framework throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_age_requirement);

		TextView overButton = (TextView) findViewById(R.id.btn_age_over);
		TextView underButton = (TextView) findViewById(R.id.btn_age_under);

		overButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(AgeRequirementActivity.this, AgreeActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				overridePendingTransition(R.anim.fade, R.anim.hold);

				finish();
			}
		});

		underButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(AgeRequirementActivity.this)
					.setCancelable(false)
					.setTitle(getString(R.string.Common_Alert))
					.setMessage(getString(R.string.AgeRequirementActivity_2))
					.setPositiveButton(getString(R.string.Common_OK), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})
					.show();
			}
		});
	}
}
