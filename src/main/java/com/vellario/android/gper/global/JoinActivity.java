/*
 * Collects a display name and an optional profile picture and registers the member with the
 * server. Tapping the picture leads through setImageSelect to the gallery or the camera, and
 * onActivityResult loads the result into imageManager, whose attachment files are later uploaded.
 * The confirm button cleans the name and starts JoinMemberThread, which posts the form off the
 * main thread, writes USN and LOGIN to preferences and posts OnCompleteUpload back to the main
 * thread. OnCompleteUpload resets the local database and moves on to IntroActivity, so this screen
 * ends after each attempt. The back key asks before ending the app.
 */
package com.vellario.android.gper.global;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.vellario.android.gper.global.config.AppConstants;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

@SuppressLint({"SimpleDateFormat", "ClickableViewAccessibility", "NewApi"})
public class JoinActivity extends Activity {

    // Request codes that route results in onActivityResult: the gallery picker and the camera
    // capture each come back with their own code, and REQUEST_INTERNAL_STORAGE tags the storage
    // permission request made in setImageSelect.
    private static final int SELECT_GALLERY_REQUEST = 1001;
    private static final int TAKE_CAMERA_REQUEST = 1002;
    private static final int REQUEST_INTERNAL_STORAGE = 100003;

    // Static, so the values are shared by every instance of this activity; phone is set from the
    // launching intent's "PHONE" extra, and nickName holds the cleaned name that is sent on join.
    static String nickName, phone;
    EditText nameInput;
	// Holds the chosen profile picture: setImageResource fills its thumbnail bitmap for display
	// and its thumb and origin files, which JoinMemberThread uploads.
	ImageResizer imageManager;
    static SQLiteDatabase database;
    ImageView profileView;
    // Static preferences handle for "mypref"; the join worker writes USN and LOGIN through it
    // after the request finishes.
    private static SharedPreferences prefs;
    ProgressDialog progressDialog;
    // File name of the pending camera shot, set when the camera is launched and read when its
    // result arrives.
    String captureName;
    // Blocks a second submit while a join is in flight; it is set on submit and, because
    // OnCompleteUpload finishes the activity, is not cleared afterwards.
    boolean joining;
    
    @SuppressLint("SimpleDateFormat")
    public class JoinMemberThread extends Thread {
        String token, name, email, image, birth, sex, serverUrl, phoneNumber;
        File thumbFile;
        File originFile;

        public JoinMemberThread(String accessToken, File file1, File file2, String n, String e, String img, String b, String s, String p) {
            token = accessToken;
            serverUrl = AppConstants.API_SERVER_ADDR + "/main.php";
            thumbFile = file1;
            originFile = file2;
            name = n;
            email = e;
            image = img;
            birth = b;
            sex = s;
            phoneNumber = p;

            // Logs the static phone taken from the launch intent, which can differ from
            // phoneNumber, the value from preferences that is actually sent.
            AppUtil.setLog("phone : " + phone);

            SimpleDateFormat sdfNow = new SimpleDateFormat("yyyyMMddHHmmss");
            String curTime = sdfNow.format(new Date());
        }

        @Override
        public void run() {
            // result stays empty and userSn stays 0 unless the server replies with result "OK".
            String result = "", resultMessage = "";
            int userSn = 0;
            try {
                String requestURL = serverUrl;
                HashMap<String, String> postDataParams = new HashMap<>();
                // Keys are the multipart field names and values are absolute file paths; a file
                // that was never picked is left out of the request.
                HashMap<String, String> attachFiles = new HashMap<>();
                // 첨부 파일
                if (thumbFile != null)
                    attachFiles.put("attach_thumb", thumbFile.getAbsolutePath());
                if (originFile != null)
                    attachFiles.put("attach_origin", originFile.getAbsolutePath());

                postDataParams.put("api", "gper_join_member");
                postDataParams.put("token", token);
                // Phone and email are encrypted with CryptoUtil before sending, while the name is
                // URL-encoded as UTF-8 so non-ASCII names survive the form post.
                postDataParams.put("phone", CryptoUtil.encrypt("ENCRYPTION_KEY_PLACEHOLDER", phoneNumber));
                postDataParams.put("email", CryptoUtil.encrypt("ENCRYPTION_KEY_PLACEHOLDER", email));
                postDataParams.put("name", URLEncoder.encode(name, "UTF-8"));
                postDataParams.put("image", image);
                postDataParams.put("birth", birth);
                postDataParams.put("sex", sex);
                postDataParams.put("group_sn", "");

                // The installed app's versionCode is sent so the server sees which build is
                // joining.
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                int version = pInfo.versionCode;

                postDataParams.put("version_code", "" + version);
                
                AppUtil.setLog(phoneNumber);
                
                // Blocking multipart POST with 20000 passed as the timeout; it can run here
                // because this is the worker thread.
                String response = GeofenceRepository.postMultipart(JoinActivity.this, requestURL, 20000, postDataParams, attachFiles);
                AppUtil.setLog("gper_join_member : " + response);
                
                // A null, empty or "ERROR" response leaves both result and resultMessage empty,
                // and the flow still falls through to finally.
                if (null == response || response.equals("") || response.equals("ERROR")) {
                } else {
                    JSONObject json = new JSONObject(response);
                    result = json.getString("result");
                    // On "OK" the new user serial number is read, the session is refreshed for
                    // "JOIN", the family group is set up and a message is sent to the phone
                    // number; any other result takes the server's message text.
                    if (result.equals("OK")) {
                        userSn = json.getInt("usn");

                        SessionState.RefreshSession(JoinActivity.this, "JOIN");
                        GeofenceRepository.setMyFamilyGroup(JoinActivity.this, null, null);

                        resultMessage = getString(R.string.JoinActivity_8);
                        AppUtil.setLog("!!!!!!!!!!!!!!! phone : "+phoneNumber);
                        GeofenceRepository.sendKakaoMessage(JoinActivity.this, phoneNumber, "JOIN");
                    } else
                        resultMessage = json.getString("message");
                }
            } catch (Exception e) {
                // Any failure, from the network call to JSON parsing, ends here with a toast and a
                // fallback message, and finally still runs.
                AppUtil.setLog("Join Exception : " + e.getMessage());
                AppUtil.setToastMessage(JoinActivity.this, getString(R.string.Common_Error_1));
                resultMessage = getString(R.string.JoinActivity_10);
            } finally {
                // Runs on every path: USN gets userSn (0 when the server did not answer OK) and
                // LOGIN is set true; commit() writes synchronously, so the values are stored
                // before the UI callback is posted.
                SharedPreferences.Editor e = prefs.edit();
                e.putInt("USN", userSn);
                e.putBoolean("LOGIN", true);
                e.commit();

    
                final String fResultCode = result;
                final String fResultMessage = resultMessage;
                // The request runs on this worker thread, so the views are handed back to the
                // main thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        JoinActivity.this.OnCompleteUpload(fResultCode,fResultMessage);
                    }
                });
            }
        }
    }



    // Final step of every join attempt, called on the main thread whatever the outcome: it
    // dismisses the progress dialog, clears the picked attachment files, drops and recreates the
    // local database, then opens IntroActivity and closes this screen.
    public void OnCompleteUpload(String result,String msg){
    	if(progressDialog != null)
    		progressDialog.dismiss();
 
    	// Clearing the attachments stops the same files from being sent again by a later join.
    	imageManager.mAttachOrigin = null;
    	imageManager.mAttachThumb = null;
    	
        // Dropping and recreating the tables leaves an empty local database for the new account.
        database = DatabaseHelper.getInstance(this).getWritableDatabase();
        DatabaseHelper.dropDB(database);
        DatabaseHelper.createDB(database);

        startActivity(new Intent(JoinActivity.this, IntroActivity.class));
        finish();
    }



    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Only the ACTION_DOWN of the back key opens the exit prompt; returning true consumes it
        // so the default back handling does not close the screen.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            new AlertDialog.Builder(this,R.style.AppCompatAlertDialogStyle)
                    .setTitle(getString(R.string.MainActivity_53))
                    .setMessage(getString(R.string.MainActivity_54))
                    .setPositiveButton(getString(R.string.Common_Yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Confirming ends the whole app process rather than just this
                            // activity.
                            android.os.Process.killProcess(android.os.Process.myPid());
                            finish();
                        }
                    })
                    .setNegativeButton(getString(R.string.Common_No), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .show();

            return true;
        }

        // All other keys keep their normal handling.
        return super.dispatchKeyEvent(event);
    }

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		Cursor c;
		
		if (requestCode == SELECT_GALLERY_REQUEST) {
			if (resultCode == Activity.RESULT_OK ) {
				Uri originalUri = data.getData();
                int currentapiVersion = android.os.Build.VERSION.SDK_INT;
                try {
                    if (currentapiVersion >= Build.VERSION_CODES.KITKAT) {
                        // "%3A" is an encoded ':'. A media provider Uri containing it is treated as a
                        // document Uri whose id has the form type:id. Other Uris are queried directly.
                        if (originalUri.toString().split("%3A").length > 1 && AppUtil.isMediaDocument(originalUri)) {
                            // For example, a document id "image:42" splits into "image" and "42",
                            // and the second part is the MediaStore _ID to look up.
                            String wholeID = DocumentsContract.getDocumentId(originalUri);

                            String id = wholeID.split(":")[1];

                            String[] column = {MediaStore.Images.Media.DATA};
                            String sel = MediaStore.Images.Media._ID + "=?";

                            Cursor cursor = getContentResolver().query(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    column, sel, new String[]{id}, null);
                            int columnIndex = cursor.getColumnIndex(column[0]);

                            // If no row matches the id, nothing is loaded and the previous picture
                            // stays.
                            if (cursor.moveToFirst()) {
                                String path1 = cursor.getString(columnIndex);
                                String path = path1;
                                imageManager.setImageResource(path, SessionState.getUsn(this), "PROFILE");
                                profileView.setImageBitmap(imageManager.mBitmapThumb);
                            }
                            c = cursor;
                        } else {
                            // A plain content Uri is queried directly; moveToNext moves the fresh
                            // cursor onto its first row before the DATA column is read.
                            c = getContentResolver().query(originalUri, null, null, null, null);
                            c.moveToNext();
                            String absolutePath = c.getString(c.getColumnIndex(MediaStore.MediaColumns.DATA));
                            imageManager.setImageResource(absolutePath, SessionState.getUsn(this), "PROFILE");
                            profileView.setImageBitmap(imageManager.mBitmapThumb);
                        }
                    } else {
                        c = getContentResolver().query(originalUri, null, null, null, null);
                        c.moveToNext();
                        String absolutePath = c.getString(c.getColumnIndex(MediaStore.MediaColumns.DATA));
                        imageManager.setImageResource(absolutePath, SessionState.getUsn(this), "PROFILE");
                        profileView.setImageBitmap(imageManager.mBitmapThumb);
                    }
                    // Both branches leave their cursor in c, so one close covers them.
                    c.close();
                }catch(Exception e){
                    // A null Uri, an empty cursor or a missing DATA column all end here and show
                    // an error toast instead of crashing.
                    e.printStackTrace();
                    AppUtil.setToastMessage(JoinActivity.this,getString(R.string.ProfileUpdate_6));
                }
			}
		} else if (requestCode == TAKE_CAMERA_REQUEST) {
			if (resultCode == Activity.RESULT_OK ) {
				// Rebuilds the same file location that setImageSelect passed as EXTRA_OUTPUT, so
				// captureName must still be the name used when the camera was launched.
				Uri originalUri = Uri.fromFile(new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/famy", captureName));
				
				if (originalUri == null) {
					AppUtil.setToastMessage(this, getString(R.string.JoinActivity_11));
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        			intent.setType("image/*");
        			startActivityForResult(intent, SELECT_GALLERY_REQUEST);
				}
				else
				{
						String path = originalUri.getPath();
						imageManager.setImageResource(path, SessionState.getUsn(this), "PROFILE");
						profileView.setImageBitmap(imageManager.mBitmapThumb);
				}
			}
		}
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		AppUtil.setStrictMode();
        setContentView(R.layout.activity_join);

        prefs = getSharedPreferences("mypref", Context.MODE_PRIVATE);
        phone = getIntent().getStringExtra("PHONE");
        // The name field is prefilled with a nickname stored in preferences, or left empty if none
        // is stored.
        nickName = prefs.getString("NICKNAME", "");
        imageManager = new ImageResizer(this);
        joining = false;
        if (savedInstanceState != null) {
            captureName = savedInstanceState.getString("capture_name");
        }

        nameInput = (EditText)this.findViewById(R.id.name);
        profileView = (ImageView) this.findViewById(R.id.profile_image);

        nameInput.setHint(getString(R.string.JoinActivity_0));
        nameInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        nameInput.setText(nickName);

        // The thumbnail is downloaded off the main thread. A failed download leaves the default
        // image.
        if(!prefs.getString("THUMBNAIL", "").equals("")) {
            AppUtil.setImageFromUrl(prefs.getString("THUMBNAIL", ""), profileView);
        }

        TextView btn = (TextView) this.findViewById(R.id.join_confirm);
        btn.setClickable(true);
       
        btn.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
        		// Ignores taps while a join is already running.
        		if(joining)
        			return;

				nickName = nameInput.getText().toString();
				// All spaces are removed and apostrophes become the prime character, so "Jo
				// O'Neil" is sent as "JoO′Neil".
				nickName = nickName.replace(" ","");
				nickName = nickName.replace("\'", "\u2032");	//"\u2032" 프라임 문자
									          
				// A name that is empty after cleaning, including one made only of spaces, gets an
				// alert and no request.
				if (nickName.equals("")) {
						new AlertDialog.Builder(JoinActivity.this, R.style.AppCompatAlertDialogStyle)
								.setTitle(getString(R.string.Common_Alert))
								.setMessage(getString(R.string.ProfileUpdate_2))
								.setPositiveButton(getString(R.string.Common_OK), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
									}
								})
								.show();
				}
				else {		
					joining = true;
					progressDialog = ProgressDialog.show(JoinActivity.this, getString(R.string.Common_Alert), getString(R.string.famy_string_0004));
					// The token comes from JOIN_ID, and the phone and email from stored
					// preferences, each empty if absent; image, birth and sex are sent as the
					// fixed values "", "0" and "N".
					String token = prefs.getString("JOIN_ID", "");

                    String phoneParam = prefs.getString("PHONE", "");
                    String emailParam = prefs.getString("E_MAIL", "");

                    // start() runs the request off the main thread, so the handler returns at once
                    // and the progress dialog shows until OnCompleteUpload dismisses it.
                    new JoinMemberThread(token, imageManager.mAttachThumb,imageManager.mAttachOrigin,nickName,emailParam,"","0","N",phoneParam).start();
				}
        	}
        });
        
        // Tapping the picture dims it while pressed and opens the image source chooser on release;
        // consuming ACTION_DOWN is what lets this listener receive the matching ACTION_UP.
        profileView.setOnTouchListener(new View.OnTouchListener() {
        	public boolean onTouch(View v, MotionEvent event) {
		        if(event.getAction() == MotionEvent.ACTION_DOWN) {
		        	ImageView view = (ImageView) v;
		            // "#30000000" is black at low alpha, a light press overlay; "#00000000" is
		            // fully transparent and removes it.
		            view.setColorFilter(Color.parseColor("#30000000")); 
		            return true;
		    	} else if(event.getAction() == MotionEvent.ACTION_UP) { 
		    		ImageView view = (ImageView) v;
		            view.setColorFilter(Color.parseColor("#00000000"));
		            setImageSelect();
		        }
		        return true;
	        }
	    });

    }

    // Shows a dialog to pick the profile picture from the gallery or the camera; on API 23 and
    // later it first needs the storage write permission.
    public void setImageSelect()
    {
	    if(Build.VERSION.SDK_INT >= 23)
	    {
	    	if(androidx.core.content.ContextCompat.checkSelfPermission(JoinActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
	    	{
	    		 // When the permission is missing, the request is made and the method returns
	    		 // without the dialog, so the chooser opens only on a later tap once the
	    		 // permission is granted.
	    		 requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_INTERNAL_STORAGE);
	    		 return;
	    	}
	    }
	 	
		final Dialog dialog = new Dialog(JoinActivity.this, R.style.FullDialog);
		dialog.setContentView(R.layout.select_image_upload);
		dialog.setCanceledOnTouchOutside(false);

		ImageView btn_write_album = (ImageView) dialog.findViewById(R.id.pop_btn_write_album);
		ImageView btn_write_camera = (ImageView) dialog.findViewById(R.id.pop_btn_write_camera);
			
		btn_write_album.setOnTouchListener(new View.OnTouchListener() {
	        public boolean onTouch(View v, MotionEvent event) {
			        if(event.getAction() == MotionEvent.ACTION_DOWN) {
			        	ImageView view = (ImageView) v;
			            view.setColorFilter(Color.parseColor("#30000000")); 
			            return true;
			    	} else if(event.getAction() == MotionEvent.ACTION_UP) { 
			    		ImageView view = (ImageView) v;
			            view.setColorFilter(Color.parseColor("#00000000"));
			            dialog.dismiss();
			            
			            // Any image type is accepted, and the result comes back as
			            // SELECT_GALLERY_REQUEST.
			            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
	        			intent.setType("image/*");
	        			startActivityForResult(intent, SELECT_GALLERY_REQUEST);
			        }
			        return true;
		        }
		    });
			
			btn_write_camera.setOnTouchListener(new View.OnTouchListener() {
		        public boolean onTouch(View v, MotionEvent event) {
				        if(event.getAction() == MotionEvent.ACTION_DOWN) {
				        	ImageView view = (ImageView) v;
				            view.setColorFilter(Color.parseColor("#30000000")); 
				            return true;
				    	} else if(event.getAction() == MotionEvent.ACTION_UP) { 
				    		ImageView view = (ImageView) v;
				            view.setColorFilter(Color.parseColor("#00000000"));
				            dialog.dismiss();
				            
				    		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						    @SuppressLint("SimpleDateFormat") SimpleDateFormat sdfNow = new SimpleDateFormat("yyyyMMddHHmmss");
						    intent.putExtra("return-data", true);
				            // The name is "famy_" plus a 14-digit yyyyMMddHHmmss timestamp and
				            // ".jpg", so shots taken in different seconds get different files.
				            captureName = "famy_"+sdfNow.format(new Date()) +".jpg";

							// The famy folder under the app's Pictures directory is created before
							// the camera is told to write there.
							AppUtil.makeDirectory(getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/famy");
							
							// EXTRA_OUTPUT makes the camera write the full image into this file,
							// and onActivityResult reads it back from the same path.
							intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile( new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/famy", captureName )));
				    		startActivityForResult(intent, TAKE_CAMERA_REQUEST);
				        }
				        return true;
			        }
			    });

                dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
                dialog.show();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);

    	outState.putString("nick_name",nameInput.getText().toString());
    	// Keeps the pending camera file name across recreation, so a camera result that arrives
    	// after the activity was rebuilt can still locate the shot.
    	outState.putString("capture_name",captureName);
	}

	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
