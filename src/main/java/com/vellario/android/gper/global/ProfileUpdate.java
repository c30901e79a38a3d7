package com.vellario.android.gper.global;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.vellario.android.gper.global.config.AppConstants;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ProfileUpdate extends Activity {
	/**
	 * Read directly as ProfileUpdate.prefs by ReissuePinClick, ReissuePinTask and WithdrawTask. It
	 * is assigned in onCreate, so those classes work only after this activity has been created.
	 * Being static, it also outlives the activity instance.
	 */
	static SharedPreferences prefs;

	/**
	 * Views are kept in static fields that each onCreate rebinds. loadProfile and the listeners
	 * read them, so a newer instance replaces the views of an older one.
	 */
	static ImageView profileImage;
	static EditText nameInput;
	static CustomAutoCompleteTextView ageDropdown;
	static EditText ageInput;
	static TextView ageText;
	static TextView birthText;
	static RadioGroup sexGroup;

	static Button pinCopyButton;
	static Button pinReissueButton;

	static ImageView openIdIcon;
	static TextView openIdInfo;
	static TextView logoutButton;
	static TextView withdrawButton;

	static TextView saveButton;

	/**
	 * Set only by WithdrawTask, which opens the writable database and truncates it after a
	 * successful withdrawal.
	 */
	static SQLiteDatabase database = null;

	/**
	 * Name of the file the camera app is told to write into. It is set just before each capture
	 * launch, saved in onSaveInstanceState and restored in onCreate, so result 1002 can rebuild
	 * the photo path even after the activity was recreated.
	 */
	String cameraFileName;

	/**
	 * One slot shared by the save, PIN reissue and withdrawal flows. Whichever flow started last
	 * owns it, and each task's onPostExecute dismisses whatever dialog is stored here when it
	 * ends.
	 */
	ProgressDialog progressDialog = null;

	/**
	 * After setImageResource, its mBitmapThumb is shown on screen. Its mAttachThumb and
	 * mAttachOrigin are the files ProfileUploadThread attaches, each one only when it is not null.
	 * It is created in onCreate, before any picture can be picked.
	 */
	ImageResizer imageHelper;

	/**
	 * Fills the form from SessionState.getMyInfo and prefs. It needs prefs and every static view
	 * already bound, so onCreate calls it only after both are set.
	 */
	private void loadProfile() {

		Group myInfo = SessionState.getMyInfo(this);

		nameInput.setText(myInfo.Name);
		// The dropdown and birthText both show the stored birth year. The save handler later reads
		// the year back from the dropdown's text.
		ageDropdown.setText("" + myInfo.Birth);
		birthText.setText("" + myInfo.Birth);

		// Any Sex value other than F, including an empty string, selects male.
		if (myInfo.Sex.equals("F")) {
			sexGroup.check(R.id.select_female);
		} else {
			sexGroup.check(R.id.select_male);
		}

		openIdInfo.setText(myInfo.PhoneGlobal);
		// PhoneGlobal is shown when it is not empty. Otherwise the JOIN_ID kept in prefs replaces
		// it, and an absent key shows an empty string.
		String myJoinInfo = myInfo.PhoneGlobal;
		if (!"".equals(myJoinInfo)) {
			openIdInfo.setText(myJoinInfo);
		} else {
			myJoinInfo = prefs.getString("JOIN_ID", "");
			openIdInfo.setText(myJoinInfo);
		}

		// Age is the current year minus Birth. If the current year is Y and Birth is Y-30, both
		// age views show 30. A Birth of 0 or less leaves the age views and the unit label as laid
		// out.
		if (myInfo.Birth > 0) {
			birthText.setText("" + myInfo.Birth);

			TextView mTxtAgeUnit = (TextView) findViewById(R.id.txt_age_unit);
			mTxtAgeUnit.setText(ProfileUpdate.this.getString(R.string.famy_string_0247));
			ageText.setText(""+((new Date().getYear()+1900)-myInfo.Birth));
			ageInput.setText(""+((new Date().getYear()+1900)-myInfo.Birth));
		}


		// JOIN_ID is read as a prefix, a '-', and the rest. The text before the first '-' picks
		// the login icon. Any prefix not listed, or a JOIN_ID with no '-' whose whole text matches
		// none, leaves the icon as laid out.
		String socialIdPre = prefs.getString("JOIN_ID", "").split("-")[0];
		if (socialIdPre != "") {
			switch (socialIdPre) {
				case "facebook":
					openIdIcon.setImageResource(R.drawable.facebook);
					break;
				case "kakaotalk":
					openIdIcon.setImageResource(R.drawable.kakao);
					break;
				case "google":
					openIdIcon.setImageResource(R.drawable.google);
					break;
			}
		}


		// A local ImgMarker path takes priority over the downloaded thumbnail. When it is present
		// the file is shown directly and the THUMBNAIL pref is removed with a synchronous commit.
		String imageUri = myInfo.ImgMarker;
		if (imageUri != null && imageUri.length() > 0) {

			Uri uri = Uri.fromFile(new File(myInfo.ImgMarker));

			profileImage.setImageURI(uri);

			SharedPreferences.Editor editor = prefs.edit();
			editor.remove("THUMBNAIL");
			editor.commit();


		} else {
			// With no local image, the THUMBNAIL URL is downloaded off the main thread. A download
			// that fails or holds no picture leaves the picture unchanged.
			if (!prefs.getString("THUMBNAIL", "").equals("")) {
				AppUtil.setImageFromUrl(prefs.getString("THUMBNAIL", ""), profileImage);
			} else {
				// With neither a local path nor a thumbnail URL, a bundled default chosen from
				// MarkerIndex and Type is shown.
				profileImage.setImageResource(AppUtil.getMemberDefaultImage(myInfo.MarkerIndex, myInfo.Type));
			}
		}
	}




	/**
	 * Shows a five-row birth-year picker centred on the year implied by an age, or hides it when
	 * given an empty string. Non-empty input must be digits, since parseInt throws otherwise. With
	 * age 30 in year Y, Year is Y-30 and the rows read Y-32 to Y-28 through famy_string_0203.
	 * Every listener in this class reaches the picker through this method.
	 */
	protected void showBirthOptions(String ageStringVal){
        LinearLayout mLayoutBirth 		= (LinearLayout) findViewById(R.id.layout_birth);
        LinearLayout mLayoutBirth4        = (LinearLayout) findViewById(R.id.layout_birth_4);
        LinearLayout mLayoutBirth5        = (LinearLayout) findViewById(R.id.layout_birth_5);

        TextView mTxtAgeUnit		= (TextView) findViewById(R.id.txt_age_unit);

        TextView mTxtBirth1           = (TextView) findViewById(R.id.txt_birth_1);
        TextView mTxtBirth2           = (TextView) findViewById(R.id.txt_birth_2);
        TextView mTxtBirth3           = (TextView) findViewById(R.id.txt_birth_3);
        TextView mTxtBirth4           = (TextView) findViewById(R.id.txt_birth_4);
        TextView mTxtBirth5           = (TextView) findViewById(R.id.txt_birth_5);

        ImageView mChecked1           = (ImageView) findViewById(R.id.checked_birth_1);
        ImageView mChecked2           = (ImageView) findViewById(R.id.checked_birth_2);
        ImageView mChecked3           = (ImageView) findViewById(R.id.checked_birth_3);
        ImageView mChecked4           = (ImageView) findViewById(R.id.checked_birth_4);
        ImageView mChecked5           = (ImageView) findViewById(R.id.checked_birth_5);

        // The middle row is checked again on every rebuild, whatever row was chosen before.
        mChecked1.setImageResource(R.drawable.check_btn_off);
        mChecked2.setImageResource(R.drawable.check_btn_off);
        mChecked3.setImageResource(R.drawable.check_btn_on);
        mChecked4.setImageResource(R.drawable.check_btn_off);
        mChecked5.setImageResource(R.drawable.check_btn_off);

        if ( ! ageStringVal.equals("") &&  ageStringVal != null ) {

			mTxtAgeUnit.setText(ProfileUpdate.this.getString(R.string.famy_string_0247));

			mLayoutBirth.setVisibility(View.VISIBLE);
			String strBirth = ageStringVal;
			int bitYear = Integer.parseInt(strBirth);

			Date toDay = new Date();
			int Year = toDay.getYear() + 1900;
			Year -= bitYear;
			mTxtBirth1.setText(ProfileUpdate.this.getString(R.string.famy_string_0203,(Year-2)));
			mTxtBirth2.setText(ProfileUpdate.this.getString(R.string.famy_string_0203,(Year-1)));
			mTxtBirth3.setText(ProfileUpdate.this.getString(R.string.famy_string_0203,(Year)));
			mTxtBirth4.setText(ProfileUpdate.this.getString(R.string.famy_string_0203,(Year+1)));
			mTxtBirth5.setText(ProfileUpdate.this.getString(R.string.famy_string_0203,(Year+2)));

			// Rows after the current year are hidden. With age 0, Year equals the current year, so
			// rows 4 and 5 are hidden. With age 1, only row 5 is hidden. With age 2 or more, all
			// five show.
			if ((Year+1) > (toDay.getYear() + 1900)) {
				mLayoutBirth4.setVisibility(View.INVISIBLE);
			} else {
				mLayoutBirth4.setVisibility(View.VISIBLE);
			}

			if ((Year+2) > (toDay.getYear() + 1900)) {
				mLayoutBirth5.setVisibility(View.INVISIBLE);
			} else {
				mLayoutBirth5.setVisibility(View.VISIBLE);
			}

        } else {

        	// Empty input clears the unit label and removes the picker from the layout.
        	mTxtAgeUnit.setText("");
            mLayoutBirth.setVisibility(View.GONE);

        }
	}	

	/**
	 * While the birth picker is visible, a Back key-down closes it and is consumed, so the
	 * activity does not finish. The Back key-up, other keys, and every key while the picker is
	 * hidden go to the default handling.
	 */
	@Override
    public boolean dispatchKeyEvent(KeyEvent event) {

		LinearLayout mLayoutBirth         = (LinearLayout) findViewById(R.id.layout_birth);

		if (mLayoutBirth.getVisibility() == View.VISIBLE) {

	        final int keyCode = event.getKeyCode();

	        switch (keyCode) {
	        
	            case KeyEvent.KEYCODE_BACK:
	                if (event.getAction() == KeyEvent.ACTION_DOWN) {

	        			AppUtil.setLog("dispatchKeyEvent");

	        			showBirthOptions("");

	                    return true;
	                }
	        }


		}

        return super.dispatchKeyEvent(event);
		
	}


	/** Activity Result */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// 앨범에서 이미지 선택
		if ( requestCode == 1001 ) {

			// Request 1001 is the image pick started by the album button in setImageSelect. The
			// chosen file's path is given to imageHelper.setImageResource, its mBitmapThumb is
			// shown, and its attach files are what the next save uploads.
			if ( resultCode == RESULT_OK ) {

					String imagePath = null;
					Uri uri = data.getData();
					Cursor cursor= null;
					int columnIndex = 0;
					int sdkVersion = Build.VERSION.SDK_INT;
					try {
						// DocumentsContract exists only from SDK 19, so the document-id lookup is
						// limited to those versions. Below 19, and for other URIs, the returned
						// URI is queried directly for its _data column.
						if ( sdkVersion >= 19 ) {
							String docId = null;
							String[] columns = {MediaStore.Images.Media.DATA};

							// A media provider document URI carries an encoded ":" ("%3A"). Its id has the form
							// type:number, and the part after ":" is looked up as a MediaStore _ID
							// to get the file path. Other URIs are queried directly for their
							// "_data" column.
							if ( uri.toString().split("%3A").length > 1 && AppUtil.isMediaDocument(uri) ) {
								docId = DocumentsContract.getDocumentId(uri);
								docId = docId.split(":")[1];
								cursor = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, MediaStore.Images.Media._ID + "=?", new String[]{docId}, null);
								columnIndex = cursor.getColumnIndex( MediaStore.Images.Media.DATA );

								// No matching MediaStore row leaves imagePath null and the picture
								// unchanged.
								if ( cursor.moveToFirst() ) {
									imagePath = cursor.getString(columnIndex);
									imageHelper.setImageResource(imagePath, SessionState.getUsn(this),"PROFILE");
									profileImage.setImageBitmap(imageHelper.mBitmapThumb);
								}
							} else {
								cursor = this.getContentResolver().query(uri, null, null, null, null);
								// Only the first row is used; for a single-item pick that is the
								// chosen image.
								cursor.moveToNext();
								imagePath = cursor.getString(cursor.getColumnIndex("_data"));
								imageHelper.setImageResource(imagePath, SessionState.getUsn(this),"PROFILE");
								profileImage.setImageBitmap(imageHelper.mBitmapThumb);
							}
							cursor.close();

						} else {
							cursor = this.getContentResolver().query(uri, null, null, null, null);
							cursor.moveToNext();
							imagePath = cursor.getString(cursor.getColumnIndex("_data"));
							imageHelper.setImageResource(imagePath, SessionState.getUsn(this),"PROFILE");
							profileImage.setImageBitmap(imageHelper.mBitmapThumb);
							cursor.close();
						}
					} catch (Exception e) {
						// Any failure in the lookup or the resize ends here with the
						// ProfileUpdate_6 toast. The stack trace is only printed.
						e.printStackTrace();
						AppUtil.setToastMessage(this, ProfileUpdate.this.getString(R.string.ProfileUpdate_6));
					}

				}
			}


		// 카메라로 이미지 가져옴
		if ( requestCode == 1002 ) {
			// Request 1002 is the camera capture. The photo was written to the file named by
			// cameraFileName in the app's pictures/famy folder, so the path is rebuilt from that
			// name and the returned Intent is not read.
			if ( resultCode == RESULT_OK ) {
				String filePath = getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/famy";

				Uri uri = Uri.fromFile(new File(filePath, cameraFileName));

				if (uri == null) {
					AppUtil.setToastMessage(this, ProfileUpdate.this.getString(R.string.ProfileUpdate_6));
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					startActivityForResult(intent, 1001);

				} else {
					// From here the path goes through the same resize and display as an album
					// pick.
					String imagePath = uri.getPath();
					imageHelper.setImageResource(imagePath, SessionState.getUsn(this),"PROFILE");
					profileImage.setImageBitmap(imageHelper.mBitmapThumb);
				}
			}
		}



	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// cameraFileName must survive recreation while the camera app is in front. Without it the
		// name would be lost, and result 1002 could not find the photo.
		outState.putString("cameraFileName", cameraFileName);
	}

	/**
	 * Steps run in this order: restore cameraFileName, inflate, bind the static views, create
	 * imageHelper, open prefs, wire the age entry, then loadProfile, which needs prefs and the
	 * bound views. The remaining listeners are attached after that.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			cameraFileName = savedInstanceState.getString("cameraFileName");
		}

		/* 레이아웃 설정 및 세팅 */
		setContentView(R.layout.activity_profile_update);
		profileImage     = (ImageView) findViewById(R.id.img_profile);
		nameInput        = (EditText) findViewById(R.id.name);

		ageText          = (TextView) findViewById(R.id.age);

		ageInput		 = (EditText) findViewById(R.id.edit_age_input);

		TextView mTxtAgeUnit = (TextView) findViewById(R.id.txt_age_unit);
		
		birthText        = (TextView) findViewById(R.id.txt_birth);

		sexGroup         = (RadioGroup) findViewById(R.id.select_sex);

		TextView pinCodeText = (TextView) findViewById(R.id.text_pin_code);

		pinCopyButton    = (Button) findViewById(R.id.btn_pin_copy);
		
		pinReissueButton = (Button) findViewById(R.id.btn_pin_reissue);

		openIdIcon = (ImageView) findViewById(R.id.open_id_icon);
		openIdInfo = (TextView) findViewById(R.id.open_id_info);


		logoutButton     = (TextView) findViewById(R.id.button_logout);

		withdrawButton   = (TextView) findViewById(R.id.btn_out);

		saveButton       = (TextView) findViewById(R.id.btn_save);

		imageHelper      = new ImageResizer(this);

		logoutButton.setPaintFlags(logoutButton.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG); //밑줄 생성

		// MODE_PRIVATE keeps mypref to this app. The same instance is reached by the other classes
		// through the static field, and loadProfile below reads JOIN_ID and THUMBNAIL from it.
		prefs = this.getSharedPreferences("mypref", MODE_PRIVATE);


		/**
		 * 나이선택
		 */
		ageDropdown = (CustomAutoCompleteTextView) findViewById(R.id.text_age);
		ageDropdown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});


		ageInput.bringToFront();
		ageInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				try {
					int iCurrentYear = Calendar.getInstance().get(Calendar.YEAR);
					ageDropdown.clearListSelection();

					if (!ageInput.getText().toString().equals("") && ageInput.getText().toString().length() > 1 && ageInput.getText().toString().length() < 4) {

						String[] aString;
						int iAge = Integer.parseInt(ageInput.getText().toString().replaceAll("[^0-9]", ""));

						aString = new String[]{ProfileUpdate.this.getString(R.string.famy_string_0203,(iCurrentYear-iAge-2)),ProfileUpdate.this.getString(R.string.famy_string_0203,(iCurrentYear-iAge-1)),ProfileUpdate.this.getString(R.string.famy_string_0203,(iCurrentYear-iAge)),ProfileUpdate.this.getString(R.string.famy_string_0203,(iCurrentYear-iAge+1)),ProfileUpdate.this.getString(R.string.famy_string_0203,(iCurrentYear-iAge+2))};
						final String[] ageChange = aString;

						ArrayList<String> ageList = new ArrayList<String>();
						for (int i = 0; i < ageChange.length; i++) {
							ageList.add(ageChange[i]);
						}

						// A new adapter replaces the old list on every qualifying edit. A chosen
						// entry becomes the dropdown's text, which save strips to digits for the
						// birth field.
						RadioSpinnerAdapter adapter = new RadioSpinnerAdapter(ProfileUpdate.this, R.layout.spinner_radio_button, ageList);
						ageDropdown.setAdapter(adapter);
						ageDropdown.showDropDown();
					} else {
						ageDropdown.dismissDropDown();
					}
				} catch(Exception e){}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		/* 데이터 로딩 */
		loadProfile();


		// Logout clears the LOGIN flag and JOIN_ID with a synchronous commit. Every activity in
		// the task is finished and the process exits, so the cleared values are written before the
		// exit.
		logoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("LOGIN", false);
				editor.remove("JOIN_ID");
				editor.commit();

				ProfileUpdate.this.finishAffinity();
				System.exit(0);
			}
		});



		/** 핀 복사버튼 클릭 이벤트 */
		pinCopyButton.setOnClickListener(new View.OnClickListener() {
			
			// The PIN is read fresh from SessionState on every click. Below SDK 11 the text-only
			// android.text.ClipboardManager is used, and from SDK 11 a plain-text ClipData is set.
			// Either way the pin_invite_9 toast follows.
			public void onClick(View v) {

				if ( Build.VERSION.SDK_INT < 11 ) {
					android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(SessionState.getMyInfo(ProfileUpdate.this).PinCode);

				} else {
					android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("text label", SessionState.getMyInfo(ProfileUpdate.this).PinCode);
					clipboard.setPrimaryClip(clip);
				}

				AppUtil.setToastMessage(ProfileUpdate.this, ProfileUpdate.this.getString(R.string.pin_invite_9));
				
			}
			
		});


		/** 핀번호 재발급 */
		pinReissueButton.setOnClickListener(new ReissuePinClick(this));


        try {
            // loadProfile has already run when this watcher is added, so filling the age at
            // startup does not open the picker. After each later edit, values above 120 become 120
            // and values below 0 become 0, with the cursor at the end, e.g. 150 becomes 120 and -4
            // becomes 0. The picker is rebuilt from the result. The setText inside
            // afterTextChanged re-enters this watcher once with the in-range value, which takes
            // the else branch.
            ageText.addTextChangedListener(
					new TextWatcher() {
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
						}

						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				        AppUtil.setLog("beforeTextChanged");
						}

						@Override
						public void afterTextChanged(Editable s) {
							EditText mTextInputAge = (EditText) findViewById(R.id.age);
				        if ( !mTextInputAge.getText().toString().equals("") && Integer.parseInt(mTextInputAge.getText().toString()) > 120) {
				        	mTextInputAge.setText("120");
				            mTextInputAge.setSelection(3);

				        	showBirthOptions("120");
				        } else if ( !mTextInputAge.getText().toString().equals("") && Integer.parseInt(mTextInputAge.getText().toString()) < 0) {
				        	mTextInputAge.setText("0");
				            mTextInputAge.setSelection(1);

				        	showBirthOptions("0");
				        } else {
				        	AppUtil.setLog("else");
				        	showBirthOptions(mTextInputAge.getText().toString());
				        }
						}
					}
				);
        }catch (Exception e)
        {
            Log.e("",e.getMessage(),e);
        }


        // Focus on the age view opens the picker for its current text, and losing focus hides the
        // picker.
        ageText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
            	 if (hasFocus) {
                     AppUtil.setLog("hasFocus");
                     showBirthOptions(ageText.getText().toString());
                 }else{
                     AppUtil.setLog("!hasFocus");
                     showBirthOptions("");
                 }
             }
         });




        // Tapping the birth year reopens the picker from the age view's text, so an empty age
        // hides the picker instead.
        birthText.setClickable(true);
        birthText.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {

				EditText mTextInputAge = (EditText) findViewById(R.id.age);

				AppUtil.setLog("mTxtBirth");
				showBirthOptions(mTextInputAge.getText().toString());
					
			}
		});
		
		
		/** 프로필사진 클릭 이벤트 **/
		profileImage.setOnTouchListener(new View.OnTouchListener() {
			 String idleColor = "#d0c6af"; 
			 String activeColor = "#e89e0f"; 
			 
			 // Down tints the picture's background. Up restores it and opens the album or camera
			 // chooser. Any other action, including a move, only restores it. Returning true keeps
			 // the rest of the gesture coming to this listener.
			 public boolean onTouch(View view, MotionEvent motionEvent) {
				 if(motionEvent.getAction()==MotionEvent.ACTION_DOWN){
					 view.setBackgroundColor(Color.parseColor(activeColor));
				 }else if(motionEvent.getAction()==MotionEvent.ACTION_UP){
					 view.setBackgroundColor(Color.parseColor(idleColor));
					 
					 setImageSelect();
		
				 }else{
					 view.setBackgroundColor(Color.parseColor(idleColor));
				 }
			 return true;
			 }
		});



		LinearLayout mLayoutBirth1        = (LinearLayout) findViewById(R.id.layout_birth_1);

		// Each of the five rows has the same handler. Down highlights the row and moves the check
		// mark to it. Up copies the row's year text into birthText and hides the picker. Only
		// birthText changes here, while the save handler reads ageDropdown.
		mLayoutBirth1.setOnTouchListener(new View.OnTouchListener(){

	        String idleColor        = "#ffffff";
	        String activeColor      = "#f5f5f5";

			public boolean onTouch(View v, MotionEvent event) {

		        LinearLayout mLayoutBirth         = (LinearLayout) findViewById(R.id.layout_birth);
		        LinearLayout mLayoutBirth1        = (LinearLayout) findViewById(R.id.layout_birth_1);

		        TextView mTxtBirth          = (TextView) findViewById(R.id.txt_birth);

		        TextView mTxtBirth1           = (TextView) findViewById(R.id.txt_birth_1);

		        ImageView mChecked1           = (ImageView) findViewById(R.id.checked_birth_1);
		        ImageView mChecked2           = (ImageView) findViewById(R.id.checked_birth_2);
		        ImageView mChecked3           = (ImageView) findViewById(R.id.checked_birth_3);
		        ImageView mChecked4           = (ImageView) findViewById(R.id.checked_birth_4);
		        ImageView mChecked5           = (ImageView) findViewById(R.id.checked_birth_5);

		        if (event.getAction()==MotionEvent.ACTION_DOWN) {
	        		mLayoutBirth1.setBackgroundColor(Color.parseColor(activeColor));
			        mChecked1.setImageResource(R.drawable.check_btn_on);
			        mChecked2.setImageResource(R.drawable.check_btn_off);
			        mChecked3.setImageResource(R.drawable.check_btn_off);
			        mChecked4.setImageResource(R.drawable.check_btn_off);
			        mChecked5.setImageResource(R.drawable.check_btn_off);
	            } else if (event.getAction()==MotionEvent.ACTION_UP) {
	        		mLayoutBirth1.setBackgroundColor(Color.parseColor(idleColor));
	        		mTxtBirth.setText(mTxtBirth1.getText());
	        		mLayoutBirth.setVisibility(View.GONE);
	            }
	        return true;
			}			
		});


		// Row 2 handler, the same as row 1 apart from which check mark turns on and which text is
		// copied.
		LinearLayout mLayoutBirth2        = (LinearLayout) findViewById(R.id.layout_birth_2);

		mLayoutBirth2.setOnTouchListener(new View.OnTouchListener(){

	        String idleColor        = "#ffffff";
	        String activeColor      = "#f5f5f5";

			public boolean onTouch(View v, MotionEvent event) {

		        LinearLayout mLayoutBirth         = (LinearLayout) findViewById(R.id.layout_birth);
		        LinearLayout mLayoutBirth2        = (LinearLayout) findViewById(R.id.layout_birth_2);

		        TextView mTxtBirth          = (TextView) findViewById(R.id.txt_birth);

		        TextView mTxtBirth2           = (TextView) findViewById(R.id.txt_birth_2);

		        ImageView mChecked1           = (ImageView) findViewById(R.id.checked_birth_1);
		        ImageView mChecked2           = (ImageView) findViewById(R.id.checked_birth_2);
		        ImageView mChecked3           = (ImageView) findViewById(R.id.checked_birth_3);
		        ImageView mChecked4           = (ImageView) findViewById(R.id.checked_birth_4);
		        ImageView mChecked5           = (ImageView) findViewById(R.id.checked_birth_5);

		        if (event.getAction()==MotionEvent.ACTION_DOWN) {

	        		mLayoutBirth2.setBackgroundColor(Color.parseColor(activeColor));
			        mChecked1.setImageResource(R.drawable.check_btn_off);
			        mChecked2.setImageResource(R.drawable.check_btn_on);
			        mChecked3.setImageResource(R.drawable.check_btn_off);
			        mChecked4.setImageResource(R.drawable.check_btn_off);
			        mChecked5.setImageResource(R.drawable.check_btn_off);

	            } else if (event.getAction()==MotionEvent.ACTION_UP) {

	        		mLayoutBirth2.setBackgroundColor(Color.parseColor(idleColor));
	        		mTxtBirth.setText(mTxtBirth2.getText());
	        		mLayoutBirth.setVisibility(View.GONE);

	            }
	        return true;
			}			
		});


		// Row 3 handler, the middle row, whose check mark showBirthOptions already turns on.
		LinearLayout mLayoutBirth3        = (LinearLayout) findViewById(R.id.layout_birth_3);

		mLayoutBirth3.setOnTouchListener(new View.OnTouchListener(){

	        String idleColor        = "#ffffff";
	        String activeColor      = "#f5f5f5";

			public boolean onTouch(View v, MotionEvent event) {

		        LinearLayout mLayoutBirth         = (LinearLayout) findViewById(R.id.layout_birth);
		        LinearLayout mLayoutBirth3        = (LinearLayout) findViewById(R.id.layout_birth_3);

		        TextView mTxtBirth          = (TextView) findViewById(R.id.txt_birth);

		        TextView mTxtBirth3           = (TextView) findViewById(R.id.txt_birth_3);

		        ImageView mChecked1           = (ImageView) findViewById(R.id.checked_birth_1);
		        ImageView mChecked2           = (ImageView) findViewById(R.id.checked_birth_2);
		        ImageView mChecked3           = (ImageView) findViewById(R.id.checked_birth_3);
		        ImageView mChecked4           = (ImageView) findViewById(R.id.checked_birth_4);
		        ImageView mChecked5           = (ImageView) findViewById(R.id.checked_birth_5);

		        if (event.getAction()==MotionEvent.ACTION_DOWN) {

	        		mLayoutBirth3.setBackgroundColor(Color.parseColor(activeColor));
			        mChecked1.setImageResource(R.drawable.check_btn_off);
			        mChecked2.setImageResource(R.drawable.check_btn_off);
			        mChecked3.setImageResource(R.drawable.check_btn_on);
			        mChecked4.setImageResource(R.drawable.check_btn_off);
			        mChecked5.setImageResource(R.drawable.check_btn_off);

	            } else if (event.getAction()==MotionEvent.ACTION_UP) {

	        		mLayoutBirth3.setBackgroundColor(Color.parseColor(idleColor));
	        		mTxtBirth.setText(mTxtBirth3.getText());
	        		mLayoutBirth.setVisibility(View.GONE);

	            }
	        return true;
			}			
		});


		// Row 4 handler. Rows 4 and 5 are invisible when their year is past the current year, and
		// an invisible view receives no touches, so neither can be chosen then.
		LinearLayout mLayoutBirth4        = (LinearLayout) findViewById(R.id.layout_birth_4);

		mLayoutBirth4.setOnTouchListener(new View.OnTouchListener(){

	        String idleColor        = "#ffffff";
	        String activeColor      = "#f5f5f5";

			public boolean onTouch(View v, MotionEvent event) {

		        LinearLayout mLayoutBirth         = (LinearLayout) findViewById(R.id.layout_birth);
		        LinearLayout mLayoutBirth4        = (LinearLayout) findViewById(R.id.layout_birth_4);

		        TextView mTxtBirth          = (TextView) findViewById(R.id.txt_birth);

		        TextView mTxtBirth4           = (TextView) findViewById(R.id.txt_birth_4);


		        ImageView mChecked1           = (ImageView) findViewById(R.id.checked_birth_1);
		        ImageView mChecked2           = (ImageView) findViewById(R.id.checked_birth_2);
		        ImageView mChecked3           = (ImageView) findViewById(R.id.checked_birth_3);
		        ImageView mChecked4           = (ImageView) findViewById(R.id.checked_birth_4);
		        ImageView mChecked5           = (ImageView) findViewById(R.id.checked_birth_5);

		        if (event.getAction()==MotionEvent.ACTION_DOWN) {

	        		mLayoutBirth4.setBackgroundColor(Color.parseColor(activeColor));
			        mChecked1.setImageResource(R.drawable.check_btn_off);
			        mChecked2.setImageResource(R.drawable.check_btn_off);
			        mChecked3.setImageResource(R.drawable.check_btn_off);
			        mChecked4.setImageResource(R.drawable.check_btn_on);
			        mChecked5.setImageResource(R.drawable.check_btn_off);

	            } else if (event.getAction()==MotionEvent.ACTION_UP) {

	        		mLayoutBirth4.setBackgroundColor(Color.parseColor(idleColor));
	        		mTxtBirth.setText(mTxtBirth4.getText());
	        		mLayoutBirth.setVisibility(View.GONE);

	            }
	        return true;
			}
			
		});


		// Row 5 handler, the same as row 4 for the last year.
		LinearLayout mLayoutBirth5        = (LinearLayout) findViewById(R.id.layout_birth_5);

		mLayoutBirth5.setOnTouchListener(new View.OnTouchListener(){

	        String idleColor        = "#ffffff";
	        String activeColor      = "#f5f5f5";

			public boolean onTouch(View v, MotionEvent event) {

		        LinearLayout mLayoutBirth         = (LinearLayout) findViewById(R.id.layout_birth);
		        LinearLayout mLayoutBirth5        = (LinearLayout) findViewById(R.id.layout_birth_5);

		        TextView mTxtBirth          = (TextView) findViewById(R.id.txt_birth);

		        TextView mTxtBirth5           = (TextView) findViewById(R.id.txt_birth_5);

		        ImageView mChecked1           = (ImageView) findViewById(R.id.checked_birth_1);
		        ImageView mChecked2           = (ImageView) findViewById(R.id.checked_birth_2);
		        ImageView mChecked3           = (ImageView) findViewById(R.id.checked_birth_3);
		        ImageView mChecked4           = (ImageView) findViewById(R.id.checked_birth_4);
		        ImageView mChecked5           = (ImageView) findViewById(R.id.checked_birth_5);

		        if (event.getAction()==MotionEvent.ACTION_DOWN) {

	        		mLayoutBirth5.setBackgroundColor(Color.parseColor(activeColor));
			        mChecked1.setImageResource(R.drawable.check_btn_off);
			        mChecked2.setImageResource(R.drawable.check_btn_off);
			        mChecked3.setImageResource(R.drawable.check_btn_off);
			        mChecked4.setImageResource(R.drawable.check_btn_off);
			        mChecked5.setImageResource(R.drawable.check_btn_on);

	            } else if (event.getAction()==MotionEvent.ACTION_UP) {

	        		mLayoutBirth5.setBackgroundColor(Color.parseColor(idleColor));
	        		mTxtBirth.setText(mTxtBirth5.getText());
	        		mLayoutBirth.setVisibility(View.GONE);

	            }
	        return true;
			}
			
		});


		/** 탈퇴요청 클릭 이벤트 **/
		withdrawButton.setOnClickListener(new WithdrawClick(this));


		/** 저장하기 클릭 이벤트 **/
		saveButton.setOnClickListener(new View.OnClickListener() {
			
			// Validation runs in order: name, then the age dropdown text, then sex. The first
			// empty field shows its own alert and stops. Only when all three pass is the
			// ProfileUpdate_0 confirmation shown, and the upload starts from its ProfileUpdate_1
			// button.
			public void onClick(View v) {
				
				final RadioButton checkMale = (RadioButton) findViewById(R.id.select_male);
				final RadioButton checkFemale = (RadioButton) findViewById(R.id.select_female);

				AlertDialog.Builder builder;

				if ( nameInput.getText().toString().equals("") ) {
					builder = new AlertDialog.Builder(ProfileUpdate.this, R.style.AppCompatAlertDialogStyle);
	        		builder.setTitle(ProfileUpdate.this.getString(R.string.Common_Alert)).setMessage(ProfileUpdate.this.getString(R.string.ProfileUpdate_2))
		               	.setPositiveButton(ProfileUpdate.this.getString(R.string.Common_OK), new DialogInterface.OnClickListener() {
		               		
		                	public void onClick(DialogInterface dialog, int which) {

		                	}
	                    
	                }).show();

				} else if ( ageDropdown.getText().toString().equals("") ) {
					builder = new AlertDialog.Builder(ProfileUpdate.this, R.style.AppCompatAlertDialogStyle);
	        		builder.setTitle(ProfileUpdate.this.getString(R.string.Common_Alert)).setMessage(ProfileUpdate.this.getString(R.string.famy_string_0244))
		               	.setPositiveButton(ProfileUpdate.this.getString(R.string.Common_OK), new DialogInterface.OnClickListener() {

		                	public void onClick(DialogInterface dialog, int which) {

		                	}

	                }).show();

				} else if ( ! checkMale.isChecked() && ! checkFemale.isChecked() ) {
					builder = new AlertDialog.Builder(ProfileUpdate.this, R.style.AppCompatAlertDialogStyle);
	        		builder.setTitle(ProfileUpdate.this.getString(R.string.Common_Alert)).setMessage(ProfileUpdate.this.getString(R.string.famy_string_0245))
		               	.setPositiveButton(ProfileUpdate.this.getString(R.string.Common_OK), new DialogInterface.OnClickListener() {

		                	public void onClick(DialogInterface dialog, int which) {

		                	}

	                }).show();

				} else {

					builder = new AlertDialog.Builder(ProfileUpdate.this, R.style.AppCompatAlertDialogStyle);
	        		builder.setTitle(ProfileUpdate.this.getString(R.string.Common_Alert)).setMessage(ProfileUpdate.this.getString(R.string.ProfileUpdate_0))
		               	.setPositiveButton(ProfileUpdate.this.getString(R.string.ProfileUpdate_1), new DialogInterface.OnClickListener() {
		               		
		                	public void onClick(DialogInterface dialog, int which) {
		                		// The progress dialog is cancelable, so the user can close it
		                		// while the upload goes on. onPostExecute dismisses whatever is
		                		// stored in progressDialog at that time.
		                		progressDialog = ProgressDialog.show(ProfileUpdate.this, ProfileUpdate.this.getString(R.string.Common_Alert), ProfileUpdate.this.getString(R.string.Common_Wait));
		            			progressDialog.setCancelable(true);

		            			// Birth is sent as digits only, so any text that famy_string_0203
		            			// adds around the year is dropped. The sex letter is taken from
		            			// whichever radio button is checked.
		            			final String birthData = ageDropdown.getText().toString().replaceAll("[^0-9]", "");
		            			final String sexData = checkMale.isChecked() ? "M" : checkFemale.isChecked() ? "F" : "N";

		            			AsyncTask<Void, Void, String[]> task = new AsyncTask<Void, Void, String[]>() {
		        					ProfileUploadThread upload;

		        					@Override
		        					protected String[] doInBackground(Void... params) {
		        						// run() is called directly, so no new thread starts: the
		        						// upload runs on this AsyncTask's worker thread. Because
		        						// of that, onPostExecute can read upload.messageNotify as
		        						// soon as doInBackground returns.
		        						upload = new ProfileUploadThread(imageHelper.mAttachThumb, imageHelper.mAttachOrigin, SessionState.getUsn(ProfileUpdate.this), nameInput.getText().toString(), "", birthData, sexData);
		        						upload.run();
		        						return null;
		        					}
		        					
		        					@Override
		        					protected void onPostExecute(String[] result) {
		        						super.onPostExecute(result);
		        						
		        						if ( progressDialog != null ) {
											progressDialog.dismiss();
										}

		        						// Message type 50015 is broadcast after every upload
		        						// attempt, whether it succeeded or not.
		        						BroadcastMessage chatMessage = new BroadcastMessage();
		        						chatMessage.MessageType = 50015;
		        						AppUtil.sendBroadcastMessage(ProfileUpdate.this, chatMessage);

		        						// The upload's outcome: the saved message, the server's
		        						// refusal, or Common_Error_1 when no answer came.
		        						AppUtil.setToastMessage(ProfileUpdate.this, upload.messageNotify.equals("") ? ProfileUpdate.this.getString(R.string.Common_Error_1) : upload.messageNotify);
		        						
		        					}
		        				};
		        				
		        				// executeOnExecutor exists only from SDK 11. There
		        				// THREAD_POOL_EXECUTOR lets this task run alongside other
		        				// AsyncTasks.
		        				if ( Build.VERSION.SDK_INT >= 11 ) {
		        					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		        				} else {
		        					task.execute();
		        				}

		                	}
		                	
	                }).setNegativeButton(ProfileUpdate.this.getString(R.string.Common_Cancel), new DialogInterface.OnClickListener() {
	                	
	                	public void onClick(DialogInterface dialog, int which) {
	                		
	                	}
	                	
	                }).show();					
					
				}
				
			}

		});
	}
	
	/**
	 * Request code 1 comes from the camera button's permission prompt. When CAMERA is granted, the
	 * same capture launch as in setImageSelect runs. A denial, or any other request code, does
	 * nothing.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         switch (requestCode) {
             case 1:
                 for (int i = 0; i < permissions.length; i++) {
                     String permission = permissions[i];
                     int grantResult = grantResults[i];
 
                     if (permission.equals(Manifest.permission.CAMERA)) {
                         if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        	 Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                        	 SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

     	    				intent.putExtra("return-data", true);

     	    				// The file is named famy_ plus a yyyyMMddHHmmss timestamp, so the name
     	    				// changes with each second.
     	    				cameraFileName = "famy_" + dateFormat.format(new Date()) + ".jpg";
     	    				AppUtil.makeDirectory(getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/famy");
     	    				// EXTRA_OUTPUT tells the camera app where to write. Result 1002
     	    				// rebuilds this same path from cameraFileName.
     	    				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/famy", cameraFileName)));
     	    				startActivityForResult(intent, 1002);
                         }
                     }
                 }
                 break;
         }
	 }	 
	
	/**
	 * Shows a chooser dialog with an album button and a camera button, each acting on touch-up.
	 * The album button starts an image GET_CONTENT pick with request 1001. The camera button first
	 * checks the CAMERA permission. When it is denied, the button asks through an alert whose Yes
	 * calls requestPermissions with code 1, handled in onRequestPermissionsResult.
	 */
	@SuppressLint("NewApi")
	public void setImageSelect(){
		final Dialog dialog = new Dialog(this, R.style.FullDialog);
		dialog.setContentView(R.layout.select_image_upload);
		// Touching outside does not close the chooser; the dialog itself stays cancelable by Back.
		dialog.setCanceledOnTouchOutside(false);
		ImageView album = (ImageView) dialog.findViewById(R.id.pop_btn_write_album);
		ImageView camera = (ImageView) dialog.findViewById(R.id.pop_btn_write_camera);

		album.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
					((ImageView) v).setColorFilter(Color.parseColor("#30000000"));
				} else if ( event.getAction() == MotionEvent.ACTION_UP ) {
					((ImageView) v).setColorFilter(Color.parseColor("#00000000"));
					// The chooser is dismissed on touch-up before the picker starts, and request
					// 1001 returns to onActivityResult.
					dialog.dismiss();

					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					startActivityForResult(intent, 1001);

				}
				return true;
			}
		});

		camera.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
					((ImageView) v).setColorFilter(Color.parseColor("#30000000"));
				} else if ( event.getAction() == MotionEvent.ACTION_UP ) {

					// On a denied permission nothing is launched now. The chooser closes, and
					// capture starts only later, if the permission result grants CAMERA.
					if( ContextCompat.checkSelfPermission(ProfileUpdate.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED ) {
						AlertDialog.Builder builder = new AlertDialog.Builder(ProfileUpdate.this, R.style.AppCompatAlertDialogStyle);

						builder.setTitle(ProfileUpdate.this.getString(R.string.Common_Alert)).setMessage("CAMERA - " + ProfileUpdate.this.getString(R.string.famy_string_0472))
							.setPositiveButton(ProfileUpdate.this.getString(R.string.Common_Yes), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {

									requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);

								}
							}).setNegativeButton(ProfileUpdate.this.getString(R.string.Common_No), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

							}
						}).show();

						((ImageView) v).setColorFilter(Color.parseColor("#00000000"));
						dialog.dismiss();

					} else {
						((ImageView) v).setColorFilter(Color.parseColor("#00000000"));
						dialog.dismiss();

						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

						intent.putExtra("return-data", true);

						cameraFileName = "famy_" + dateFormat.format(new Date()) + ".jpg";
						AppUtil.makeDirectory(getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/famy");
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/famy", cameraFileName)));

						startActivityForResult(intent, 1002);

					}

				}
				return true;
			}
		});
		
		// The dialog window is centred vertically before it is shown.
		Window window = dialog.getWindow();
		window.setGravity(Gravity.CENTER_VERTICAL);
		dialog.show();
    }
	
	
	
	/**
	 * Builds and posts the profile_update2 request and leaves the outcome in messageNotify. The
	 * save task calls run() synchronously and reads messageNotify afterwards.
	 */
	@SuppressLint("SimpleDateFormat")
	public class ProfileUploadThread extends Thread {
		
		String serverUrl = AppConstants.API_SERVER_ADDR + "/main.php";
		File thumbFile;
		File originFile;
		int usn;
		String name;
		String profile;
		String birth;
		String sex;
		
		/**
		 * Captured once in the constructor as yyyyMMddHHmmss and sent as reg_date.
		 */
		String regDate;
		/**
		 * Starts empty; the save task reads an empty value as no answer and shows Common_Error_1.
		 */
		String messageNotify = "";
		
		public ProfileUploadThread(File thumbFile, File originFile, int usn, String name, String profile, String birth, String sex) {
			
			this.thumbFile = thumbFile;
			this.originFile = originFile;
			this.usn = usn;
			this.name = name;
			this.profile = profile;
			this.birth = birth;
			this.sex = sex;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			this.regDate = sdf.format(new Date());
		}
		
		@Override
		public void run() {
			
			try {
				
				String url = serverUrl;
				HashMap<String,String> params = new HashMap<String,String>();
				HashMap<String,String> attaches = new HashMap<String,String>();
				
				// Each file is put in the multipart attachments only when it is present; a null
				// file adds no key.
				if ( thumbFile != null ) {
					attaches.put("attach_thumb", thumbFile.getAbsolutePath());
				}
				
				if ( originFile != null ) {
					attaches.put("attach_origin", originFile.getAbsolutePath());
				}
				
				ArrayList<FamilyGroup> groupList;
				groupList = GeofenceRepository.getFamilyGroup(ProfileUpdate.this);
				String groupString = "";
				
				// group_sn joins the usn of every family group with '/', built in reverse order.
				// Usns 11, 22 and 33 in list order give 33/22/11, and an empty list sends an empty
				// string.
				for ( int i = 0; i < groupList.size(); i++ ) {
					if ( i == 0 ) {
						groupString = groupList.get(i).usn + "";
					} else {
						groupString = groupList.get(i).usn + "/" + groupString;
					}
				}
				

				params.put("api", "profile_update2");
				params.put("usn", usn+"");
				// Name and profile are URL-encoded as UTF-8, while birth and sex go as they are.
				// The only constructor call shown passes an empty profile.
				params.put("name", URLEncoder.encode(name, "UTF-8"));
				params.put("profile", URLEncoder.encode(profile, "UTF-8"));
				params.put("birth", birth);
				params.put("sex", sex);
				params.put("group_sn", groupString+"");
				params.put("reg_date", regDate);
				
				
				// 20000 is passed as postMultipart's timeout argument, along with the params and
				// the attachment paths.
				String response = GeofenceRepository.postMultipart(ProfileUpdate.this, url, 20000, params, attaches);
				// A null, empty or "ERROR" response skips parsing. messageNotify stays "" and the
				// broadcast is still sent; the screen then shows Common_Error_1.
				if ( response != null && ! response.equals("") && ! response.equals("ERROR") ) {
					JSONObject jsonResult = new JSONObject(response);
					
					String resultString = jsonResult.getString("result");
					
					if ( resultString.equals("OK") ) {
						// The session is refreshed only when the edited usn is the signed-in
						// user's own. On any OK result the family group data is reset through
						// setMyFamilyGroup with nulls.
						if ( SessionState.getUsn(ProfileUpdate.this) == usn ) {
							SessionState.RefreshSession(ProfileUpdate.this, "UPDATE");
						}
						GeofenceRepository.setMyFamilyGroup(ProfileUpdate.this, null, null);
						
						messageNotify = ProfileUpdate.this.getString(R.string.ProfileUpdate_7);
					} else {
						// A non-OK result shows the server's message text as it is.
						messageNotify = jsonResult.getString("message");
					}
				}


				BroadcastMessage chatMessage = new BroadcastMessage();
				chatMessage.MessageType = 17001;
				chatMessage.MessageNotify = messageNotify;
				AppUtil.sendBroadcastMessage(ProfileUpdate.this, chatMessage);

			} catch(Exception e) {
				
				// Any exception, including a missing JSON key, leaves Common_Error_1 for the screen
				// to show and skips the 17001 broadcast.
				messageNotify = ProfileUpdate.this.getString(R.string.Common_Error_1);
				
			}
			
			
		}
		
		
	}

}
