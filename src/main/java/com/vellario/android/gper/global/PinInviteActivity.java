/*
 * Lets the user type a PIN to join a family group. onCreate resolves the group from the GROUP_SN
 * extra into static fields, records a launch time, opens the keyboard after a delay and wires the
 * buttons. Confirm shows a dialog: an empty PIN only gets a warning, otherwise accepting hands the
 * PIN to PinConfirmListener, whose FamilyAddTask reads groupInfo from this class.
 */
package com.vellario.android.gper.global;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Date;

public class PinInviteActivity extends Activity
 {
   SharedPreferences    prefs;
   /**
    * Static so FamilyAddTask can read them without a reference to the activity; a null groupInfo
    * makes the task report failure without sending a request.
    */
   static int groupSn = 0;
   static FamilyGroup groupInfo = null;

   @Override
   @SuppressLint("SimpleDateFormat")
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      AppUtil.setStrictMode();
      setContentView(R.layout.activity_pin_invite);
      Intent intent = getIntent();
      // A missing extra gives 0, which is still passed to the lookup.
      groupSn   = intent.getIntExtra("GROUP_SN", 0);
      groupInfo = GeofenceRepository.getGroupInfo(groupSn);

      prefs = this.getSharedPreferences("mypref", Activity.MODE_PRIVATE);
      SharedPreferences.Editor edit = prefs.edit();
      // Stored in the private "mypref" file as epoch milliseconds; commit writes synchronously
      // before the views are wired.
      edit.putLong("LAST_MAIN_LAUNCH", new Date().getTime());
      edit.commit();

      TextView confirmButton = findViewById(R.id.btn_confirm);
      TextView cancelButton = findViewById(R.id.btn_cancel);

      // Keypad delayed display
      Handler handler = new Handler();
      handler.postDelayed(new Runnable( ) {
          public void run( ) {
              // The field is looked up when the runnable fires, 500 ms later, not when it is
              // posted.
              EditText edit = findViewById(R.id.edit_pincode);
              InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
              imm.showSoftInput(edit, 0); }
      }, 500);

      confirmButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              showPinConfirmDialog();
          }
      });

      cancelButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              finish();
          }
      });
   }

   @Override
   protected void onResume() {
      super.onResume();
      AppUtil.ApplicationRestart(this);
   }

   private void showPinConfirmDialog()  {
       String pincode = ((EditText)findViewById(R.id.edit_pincode)).getText().toString();
       AlertDialog.Builder alert;
       // Only the exact empty string counts as empty, so a PIN of spaces reaches the confirmation
       // dialog. The empty-case OK button and the Cancel button do nothing beyond the dialog's own
       // dismissal.
       if (pincode.equals(""))
       {
           alert = new AlertDialog.Builder(this)
                   .setTitle(getString(R.string.Common_Alert))
                   .setMessage(getString(R.string.PinInviteActivity_0))
                   .setNegativeButton(getString(R.string.Common_OK), new DialogInterface.OnClickListener()
                   {
                     public void onClick(DialogInterface dialog, int whichButton)
                     {
                     }
                   });
       }
       else
       {
           alert = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                   .setTitle(getString(R.string.Common_Alert))
                   .setMessage(getString(R.string.pin_invite_6))
                   .setPositiveButton(getString(R.string.AddFamilyMemberActivity_3), new PinConfirmListener(this, pincode))
                   .setNegativeButton(getString(R.string.Common_Cancel), new DialogInterface.OnClickListener()
                   {
                      public void onClick(DialogInterface dialog, int whichButton) {
                      }
                   });
       }
       alert.show();
   }
 }
