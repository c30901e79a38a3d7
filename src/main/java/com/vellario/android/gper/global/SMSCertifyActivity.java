/*
 * Verifies a phone number by SMS code and then routes the user to an existing account or to
 * sign-up. onCreate starts Play services' SMS Retriever; the send button registers smsReceiver and
 * asks GeofenceRepository to send a code, keeping the returned value in sentCode. When the
 * matching SMS arrives, the receiver parses the code into the input field. The OK button checks
 * the typed code against sentCode. It then looks up an account by phone, then by the stored
 * e-mail, and shows the found account or opens AgreeActivity with the phone number.
 */
package com.vellario.android.gper.global;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.vellario.android.gper.global.model.ResponseResult;
import com.vellario.android.gper.global.view.AgreeActivity;

public class SMSCertifyActivity extends Activity {

	Button smsButton;
	Button okButton;
	
	EditText smsEdit;
	EditText phoneEdit;
	
	/**
	 * certCode is written only by smsReceiver. The OK check compares the input field with
	 * sentCode, so a parsed code counts only through the text it puts in smsEdit.
	 */
	String certCode = "";
	String sentCode = "";
	
	static SharedPreferences prefs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_smscertify);
		
		prefs = getSharedPreferences("mypref", MODE_PRIVATE);
		
		// Tells Play services to wait for one matching SMS and deliver it as an
		// SMS_RETRIEVED_ACTION broadcast to smsReceiver, once registered. The success and failure
		// callbacks take no action.
		com.google.android.gms.tasks.Task<Void> task = SmsRetriever.getClient(this).startSmsRetriever();
		
		task.addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Void>() {
			@Override 
			public void onSuccess(Void result) {
			}
		});

		task.addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
           @Override 
           public void onFailure(Exception e) {
           }
        });
		
		smsButton = (Button)findViewById(R.id.btn_sms);
		okButton = (Button)findViewById(R.id.btn_ok);
		smsEdit = (EditText)findViewById(R.id.text_sms);
		phoneEdit = (EditText)findViewById(R.id.text_phone);
		
		smsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {			
					// Any earlier registration is dropped before registering again; when there is
					// none, the exception is only logged.
					unregisterReceiver(smsReceiver);
				} catch (Exception e) {
					AppUtil.setLog("e.getMessage : " + e.getMessage());
				}

				IntentFilter intentFilter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
				// Play services sends this broadcast from outside the app, and from API 34 a
				// receiver must say so.
				registerReceiver(smsReceiver, intentFilter, Context.RECEIVER_EXPORTED);
		   		
				// The code comes back from the send request. If it stays empty, the OK check below
				// can never pass.
				sentCode = GeofenceRepository.certificationSMS(SMSCertifyActivity.this, phoneEdit.getText().toString());
		   		GperPopupDialogs.displaySendSMS(SMSCertifyActivity.this, phoneEdit.getText().toString());
			}
		});
		
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// All three must hold: trimmed input equals trimmed sentCode, sentCode is
				// non-empty, and the input is non-empty. Example: sentCode "1234" and typed " 1234
				// " passes.
				if(smsEdit.getText().toString().trim().equals(sentCode.trim()) && !sentCode.equals("") && !smsEdit.getText().toString().trim().equals("")) {
			   		 // Looks up by phone first, then by the e-mail saved in prefs (empty if none
			   		 // stored).
			   		 ResponseResult result = GeofenceRepository.getLastAccount(SMSCertifyActivity.this, phoneEdit.getText().toString(), "PHONE");
			   		 
				   	  if(!result.IsOk) {
				   		 String email = prefs.getString("E_MAIL", "");   	
				   		 result = GeofenceRepository.getLastAccount(SMSCertifyActivity.this, email, "EMAIL"); 
				   		 
				   		 if(!result.IsOk) {
						   	 // Neither lookup found an account: the phone is saved for later
						   	 // screens and the sign-up flow starts.
						   	 SharedPreferences.Editor editor = prefs.edit();
						   	 editor.putString("PHONE", phoneEdit.getText().toString());
						   	 editor.commit();
					   	 
						   	 // 계정 생성
						   	 finish();
						   	 // finish only marks this activity to close, so the method continues
						   	 // and still starts AgreeActivity.
						   	 Intent join = new Intent(SMSCertifyActivity.this, AgreeActivity.class);
						   	 join.putExtra("PHONE", phoneEdit.getText().toString());
						   	 startActivity(join);
				   		 
				   			 return;
				   		 }
				   	  }					   	 
				   	  
				   	  // Reached when either lookup returned IsOk; result holds whichever lookup
				   	  // ran last.
				   	  GperPopupDialogs.displayPopupLastAccount(SMSCertifyActivity.this, phoneEdit.getText().toString(), result.Message, result.Phone, result.Usn, result.ExtMessage);
				} else {
					// Shown on a code mismatch, an empty input, or before any code was sent.
					Toast.makeText(SMSCertifyActivity.this, getString(R.string.famy_string_0571), Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	private BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);

                // Non-success statuses, such as a timeout, leave the input untouched and keep the
                // receiver registered.
                if (status.getStatusCode() == CommonStatusCodes.SUCCESS) {
                        // Get SMS message contents
                        String sms = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                        // Extract the certification code from the message
                        
                        certCode = sms.split("인증번호는 ")[1].split("입니다")[0];
                        // Filling the field does not submit it. The user still taps OK, which
                        // checks this text against sentCode.
                        smsEdit.setText(certCode);
                        
                        // Unregistering after the first success means later retriever broadcasts
                        // are ignored until the send button registers again.
                        try {
        					unregisterReceiver(smsReceiver);
        				} catch (Exception e) {
        					AppUtil.setLog("e.getMessage : " + e.getMessage());
        				}
                }
            }
        }
    };
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The receiver may already be unregistered by the send button or after a successful SMS,
		// so any exception here is ignored.
		try {
			if(smsReceiver != null)
				unregisterReceiver(smsReceiver);
		} catch (Exception e) {
		}
	}
}
