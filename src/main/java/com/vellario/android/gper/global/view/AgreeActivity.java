/*
 * Shows the terms-of-use agreement screens and decides whether the user can move on to sign-up or
 * login. onCreate picks a Korean or a global flow from the stored language code, loads the
 * matching agreement pages from the API server into WebViews, and wires up the buttons. The agree
 * button moves the step field through the screens and ends at JoinActivity. The start button
 * checks the agreement flags before it opens LoginActivity. The check images toggle agreed1 to
 * agreed3, and setButtonColor keeps agreedAll and its image in line with them. A separate path in
 * onActivityResult runs RejoinTask in the background and opens MapActivity when the server call
 * succeeds.
 */
package com.vellario.android.gper.global.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellario.android.gper.global.AppUtil;
import com.vellario.android.gper.global.JoinActivity;
import com.vellario.android.gper.global.LoginActivity;
import com.vellario.android.gper.global.MapActivity;
import com.vellario.android.gper.global.NoticeViewActivity;
import com.vellario.android.gper.global.R;
import com.vellario.android.gper.global.GeofenceRepository;
import com.vellario.android.gper.global.SessionState;
import com.vellario.android.gper.global.model.ResponseResult;
import com.vellario.android.gper.global.config.AppConstants;

@SuppressLint("ClickableViewAccessibility")
public class AgreeActivity extends Activity {

	/**
	 * True when the language code does not start with "ko". It is set once in onCreate, and every
	 * button handler reads it to choose between the Korean and the global flow.
	 */
	boolean isGlobal = false;
	
	ImageView checkAgreement1, checkAgreement2, checkAgreement3, checkAgreementAll;
	/**
	 * agreed1 to agreed3 follow the three separate checks. agreedAll is true only while all three
	 * are true, and both setButtonColor and the all-check handler keep it that way.
	 */
	boolean agreed1 = false, agreed2 = false, agreed3 = false, agreedAll = false;
	
	TextView cancelButton, agreeButton;
	LinearLayout korea0Layout, korea1Layout, korea2Layout, korea3Layout, globalLayout;

	ProgressDialog progressDialog;

	/**
	 * url1 to url3 are filled only in the Korean flow and globalUrl only in the global flow, so
	 * the set for the other flow stays as the empty string.
	 */
	String url1 = "", url2 = "", url3 = "", globalUrl = "";

	/**
	 * Member id that RejoinTask passes to setRejoinMember.
	 */
	int memberId = 0;

	/**
	 * Screen position in the agree-button flow: 0 is the first screen, 1 is the second, 2 is the
	 * third (Korean flow only). Pressing agree at the last screen moves on to JoinActivity.
	 */
	int step = 0;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 4002 is handled. With RESULT_OK a cancelable progress dialog is shown
		// first, and RejoinTask dismisses it in onPostExecute.
		switch (requestCode) {
			case 4002:
				if (resultCode == RESULT_OK) {
					progressDialog = ProgressDialog.show(AgreeActivity.this, getString(R.string.Common_Alert), getString(R.string.famy_string_0004));
					progressDialog.setCancelable(true);
					new RejoinTask().execute();
				}
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppUtil.setStrictMode();
		
		// The no-title feature must be requested before setContentView, because Android throws if
		// a window feature is requested after the content is set.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_agree);

		// Only the first two characters decide the flow, so "ko" and "ko-KR" both give the Korean
		// flow. A code shorter than two characters, including an empty one, gives the global flow.
		if ((SessionState.getLanguageCode(AgreeActivity.this).length() >= 2) && (SessionState.getLanguageCode(AgreeActivity.this).substring(0,2).equals("ko"))) {
			isGlobal = false;
		}
		else {
			isGlobal = true;
		}
		
		WebView web_agreement_1 = (WebView)findViewById(R.id.web_agreement_1);
		WebView web_agreement_2 = (WebView)findViewById(R.id.web_agreement_2);
		WebView web_agreement_3 = (WebView)findViewById(R.id.web_agreement_3);
		WebView web_agreement_global = (WebView)findViewById(R.id.web_agreement_global);

		korea0Layout = (LinearLayout) findViewById(R.id.agreement_korea_0);
		korea1Layout = (LinearLayout) findViewById(R.id.agreement_korea_1);
		korea2Layout = (LinearLayout) findViewById(R.id.agreement_korea_2);
		korea3Layout = (LinearLayout) findViewById(R.id.agreement_korea_3);

		globalLayout = (LinearLayout) findViewById(R.id.agreement_global);
		
		cancelButton = (TextView) findViewById(R.id.btn_cancel);
		agreeButton = (TextView) findViewById(R.id.btn_agree);

		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// Each press moves one screen forward. The global flow goes from korea0Layout to
		// globalLayout to JoinActivity, and the Korean flow goes from agreement 1 to 2 to 3 to
		// JoinActivity. CLEAR_TOP with SINGLE_TOP reuses a JoinActivity already in the task
		// instead of stacking a new one, and finish removes this screen from the back stack.
		agreeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isGlobal) {
					if (step == 0) {
						korea0Layout.setVisibility(View.GONE);
						globalLayout.setVisibility(View.VISIBLE);
						step = 1;
					}
					else if (step == 1) {
						Intent intent = new Intent(AgreeActivity.this, JoinActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
						overridePendingTransition(R.anim.fade, R.anim.hold);

						finish();
					}
				}
				else {
					if (step == 0) {
						korea0Layout.setVisibility(View.GONE);
						
						korea1Layout.setVisibility(View.GONE);
						korea2Layout.setVisibility(View.VISIBLE);
						korea3Layout.setVisibility(View.GONE);

						step = 1;
					}
					else if (step == 1) {
						korea0Layout.setVisibility(View.GONE);
						
						korea1Layout.setVisibility(View.GONE);
						korea2Layout.setVisibility(View.GONE);
						korea3Layout.setVisibility(View.VISIBLE);

						step = 2;
					}
					else if (step == 2) {
						Intent intent = new Intent(AgreeActivity.this, JoinActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
						overridePendingTransition(R.anim.fade, R.anim.hold);

						finish();
					}
				}
			}
		});

		// The global flow starts on korea0Layout and waits for agree to reveal globalLayout. The
		// Korean flow starts straight on korea1Layout.
		if (isGlobal) {
			korea0Layout.setVisibility(View.VISIBLE);
			
			globalLayout.setVisibility(View.GONE);
			
			korea1Layout.setVisibility(View.GONE);
			korea2Layout.setVisibility(View.GONE);
			korea3Layout.setVisibility(View.GONE);

			// The exact codes zh-CN and es-AR keep their region in the file name. Any other
			// non-empty code uses its first two letters, so "fr-FR" loads /agreement_fr.html, and
			// an empty code falls back to /agreement_en.html.
			if (SessionState.getLanguageCode(AgreeActivity.this).equals("zh-CN")) {
				globalUrl = AppConstants.API_SERVER_ADDR + "" + "/agreement_zh-CN.html";
			}
			else if (SessionState.getLanguageCode(AgreeActivity.this).equals("es-AR")) {
				globalUrl = AppConstants.API_SERVER_ADDR + "" + "/agreement_es-AR.html";
			}
			else if (SessionState.getLanguageCode(AgreeActivity.this).length() > 0) {
				globalUrl = AppConstants.API_SERVER_ADDR + "" + "/agreement_" + SessionState.getLanguageCode(AgreeActivity.this).substring(0,2) + ".html";
			}
			else {
				globalUrl = AppConstants.API_SERVER_ADDR + "" + "/agreement_en.html";
			}

			web_agreement_global.loadUrl(globalUrl);
		}
		else {
			korea0Layout.setVisibility(View.GONE);
			
			globalLayout.setVisibility(View.GONE);
			
			korea1Layout.setVisibility(View.VISIBLE);
			korea2Layout.setVisibility(View.GONE);
			korea3Layout.setVisibility(View.GONE);
			
			// All three pages are loaded here at once, even though only korea1Layout is visible at
			// first.
			url1 = AppConstants.API_SERVER_ADDR + "/agreement1.html";
			url2 = AppConstants.API_SERVER_ADDR + "/agreement2.html";
			url3 = AppConstants.API_SERVER_ADDR + "/agreement3.html";
	
			web_agreement_1.loadUrl(url1);
			web_agreement_2.loadUrl(url2);
			web_agreement_3.loadUrl(url3);
		}

		checkAgreement1 = (ImageView) findViewById(R.id.check_agreement_1);
		checkAgreement2 = (ImageView) findViewById(R.id.check_agreement_2);
		checkAgreement3 = (ImageView) findViewById(R.id.check_agreement_3);
		checkAgreementAll = (ImageView) findViewById(R.id.check_agreement_all);

		// On ACTION_DOWN a translucent dark filter marks the press. Returning true there claims
		// the gesture, so ACTION_UP reaches this listener, which clears the filter and toggles
		// agreed1. Other actions change nothing.
		checkAgreement1.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					ImageView view_ = (ImageView) view;
					view_.setColorFilter(Color.parseColor("#30000000"));
					return true;
				}
				else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					ImageView view_ = (ImageView) view;
					view_.setColorFilter(Color.parseColor("#00000000"));
					
					if (agreed1) {
						checkAgreement1.setImageResource(R.drawable.btn_check_off);
						agreed1 = false;
					}
					else {
						checkAgreement1.setImageResource(R.drawable.btn_check_on);
						agreed1 = true;
					}

					// Recomputes agreedAll. For example, if agreed2 and agreed3 are already true
					// and this tap sets agreed1 to true, the all-check turns on.
					setButtonColor();
				}
				return true;
			}
		});

		// Same press feedback and toggle as the first check, applied to agreed2.
		checkAgreement2.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					ImageView view_ = (ImageView) view;
					view_.setColorFilter(Color.parseColor("#30000000"));
					return true;
				}
				else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					ImageView view_ = (ImageView) view;
					view_.setColorFilter(Color.parseColor("#00000000"));
					
					if (agreed2) {
						checkAgreement2.setImageResource(R.drawable.btn_check_off);
						agreed2 = false;
					}
					else {
						checkAgreement2.setImageResource(R.drawable.btn_check_on);
						agreed2 = true;
					}
					
					setButtonColor();
				}
				return true;
			}
		});

		// Same press feedback and toggle as the first check, applied to agreed3.
		checkAgreement3.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					ImageView view_ = (ImageView) view;
					view_.setColorFilter(Color.parseColor("#30000000"));
					return true;
				}
				else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					ImageView view_ = (ImageView) view;
					view_.setColorFilter(Color.parseColor("#00000000"));
					
					if (agreed3) {
						checkAgreement3.setImageResource(R.drawable.btn_check_off);
						agreed3 = false;
					}
					else {
						checkAgreement3.setImageResource(R.drawable.btn_check_on);
						agreed3 = true;
					}
					
					setButtonColor();
				}
				return true;
			}
		});

		// Sets all four flags and images together to the opposite of agreedAll, so one tap checks
		// or clears everything. The setButtonColor call that follows finds them consistent and
		// leaves them unchanged.
		checkAgreementAll.setOnTouchListener(new ImageView.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					ImageView view_ = (ImageView) view;
					view_.setColorFilter(Color.parseColor("#30000000"));
					return true;
				}
				else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					ImageView view_ = (ImageView) view;
					view_.setColorFilter(Color.parseColor("#00000000"));
					
					if (agreedAll) {
						checkAgreementAll.setImageResource(R.drawable.btn_check_off);
						checkAgreement1.setImageResource(R.drawable.btn_check_off);
						checkAgreement2.setImageResource(R.drawable.btn_check_off);
						checkAgreement3.setImageResource(R.drawable.btn_check_off);

						agreedAll = false;

						agreed1 = false;
						agreed2 = false;
						agreed3 = false;
					}
					else {
						checkAgreementAll.setImageResource(R.drawable.btn_check_on);
						checkAgreement1.setImageResource(R.drawable.btn_check_on);
						checkAgreement2.setImageResource(R.drawable.btn_check_on);
						checkAgreement3.setImageResource(R.drawable.btn_check_on);

						agreedAll = true;

						agreed1 = true;
						agreed2 = true;
						agreed3 = true;
					}
					
					setButtonColor();
				}
				return true;
			}
		});

		TextView btn_start = (TextView) findViewById(R.id.btn_start);
		btn_start.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The Korean flow needs each of the three checks and reports the first missing
				// one, in order. The global flow needs only agreedAll. Once every required check
				// is set, the handler opens LoginActivity and closes this screen.
				if (!isGlobal && !agreed1) {
					new AlertDialog.Builder(AgreeActivity.this)
						.setTitle(getString(R.string.Common_Alert))
						.setMessage(getString(R.string.AgreeActivity_1))
						.setPositiveButton(getString(R.string.Common_OK), new DialogInterface.OnClickListener() {
							// Empty handler, so OK only dismisses the dialog.
							public void onClick(DialogInterface dialog, int which) {

							}
						})
						.show();
				}
				else if (!isGlobal && !agreed2) {
					new AlertDialog.Builder(AgreeActivity.this)
						.setTitle(getString(R.string.Common_Alert))
						.setMessage(getString(R.string.AgreeActivity_2))
						.setPositiveButton(getString(R.string.Common_OK), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

							}
						})
						.show();
				}
				else if (!isGlobal && !agreed3) {
					new AlertDialog.Builder(AgreeActivity.this)
						.setTitle(getString(R.string.Common_Alert))
						.setMessage(getString(R.string.AgreeActivity_3))
						.setPositiveButton(getString(R.string.Common_OK), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

							}
						})
						.show();
				}
				else if (isGlobal && !agreedAll) {
					new AlertDialog.Builder(AgreeActivity.this)
					.setTitle(getString(R.string.Common_Alert))
					.setMessage(getString(R.string.AgreeActivity_3))
					.setPositiveButton(getString(R.string.Common_OK), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					})
					.show();
				}
				else {
					Intent intent = new Intent(AgreeActivity.this, LoginActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);

					overridePendingTransition(R.anim.fade, R.anim.hold);

					finish();
				}
			}
		});

		// Each menu link opens NoticeViewActivity with the title and page address in the TITLE and
		// URL extras. The URL field is read at tap time, after onCreate has set it.
		TextView menuAgreementKorea1 = (TextView) findViewById(R.id.menu_agreement_korea_1);
		menuAgreementKorea1.setClickable(true);
		menuAgreementKorea1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(AgreeActivity.this, NoticeViewActivity.class);
				intent.putExtra("TITLE", getString(R.string.famy_string_0188));
				intent.putExtra("URL", url1);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
		});

		TextView menuAgreementKorea2 = (TextView) findViewById(R.id.menu_agreement_korea_2);
		menuAgreementKorea2.setClickable(true);
		menuAgreementKorea2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(AgreeActivity.this, NoticeViewActivity.class);
				intent.putExtra("TITLE", getString(R.string.famy_string_0189));
				intent.putExtra("URL", url2);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
		});

		TextView menuAgreementKorea3 = (TextView) findViewById(R.id.menu_agreement_korea_3);
		menuAgreementKorea3.setClickable(true);
		menuAgreementKorea3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(AgreeActivity.this, NoticeViewActivity.class);
				intent.putExtra("TITLE", getString(R.string.famy_string_0190));
				intent.putExtra("URL", url3);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
		});

		TextView menuAgreementGlobal = (TextView) findViewById(R.id.menu_agreement_global);
		menuAgreementGlobal.setClickable(true);
		menuAgreementGlobal.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(AgreeActivity.this, NoticeViewActivity.class);
				intent.putExtra("TITLE", getString(R.string.famy_string_0187));
				intent.putExtra("URL", globalUrl);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Sets agreedAll and its image from the three separate flags. It runs after every single-check
	 * toggle, so the all-check always matches them.
	 */
	public void setButtonColor() {
		if (agreed1 && agreed2 && agreed3) {
			checkAgreementAll.setImageResource(R.drawable.btn_check_on);
			agreedAll = true;
		}
		else {
			checkAgreementAll.setImageResource(R.drawable.btn_check_off);
			agreedAll = false;
		}
	}

	/**
	 * Sends the rejoin request off the main thread and stores the response in the result field,
	 * because doInBackground returns null. onPostExecute runs on the main thread and reads that
	 * field.
	 */
	private class RejoinTask extends AsyncTask<Void, Void, String[]> {

		ResponseResult result;

		@Override
		protected String[] doInBackground(Void... arg) {
			this.result = GeofenceRepository.setRejoinMember(AgreeActivity.this, memberId, SessionState.getToken(AgreeActivity.this));

			if (this.result.IsOk) {
				// The session refresh runs here on the background thread, before onPostExecute
				// navigates, and only when the server reports success.
				SessionState.RefreshSession(AgreeActivity.this, "LOGIN");
			}

			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			// this.result names the field, because the parameter result hides it and is always
			// null here.
			if (this.result.IsOk) {
				// On success this opens MapActivity, shows a toast and closes this screen. On
				// failure the else branch shows an error toast and the screen stays open.
				Intent intent = new Intent(AgreeActivity.this, MapActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);

				overridePendingTransition(R.anim.fade, R.anim.hold);

				AppUtil.setToastMessage(AgreeActivity.this, getString(R.string.famy_string_0012));

				finish();
			}
			else {
				AppUtil.setToastMessage(AgreeActivity.this, getString(R.string.Common_Error_1));
			}

			super.onPostExecute(result);
		}
	}
}
