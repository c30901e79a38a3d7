/*
 * Shows the signed-in user's profile screen (name, PIN, profile image, app version) and turns
 * touches on its rows into navigation to the profile editor, message box and purchase list.
 * onCreate binds the views, sets the listeners and calls refreshProfile, which picks the image
 * source. A registered broadcast receiver calls refreshProfile again when a matching message
 * arrives. The update button appears only when the stored news offset is newer than the installed
 * version code. Tapping it confirms, then hands the download to ApkDownloadTask, which saves the
 * APK in the app's files directory and opens the system installer on it.
 */
package com.vellario.android.gper.global;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.vellario.android.gper.global.config.AppConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

public class ProfileActivity extends Activity {
	
	LinearLayout profileLayout;
	LinearLayout messageLayout;
	LinearLayout buyLogLayout;
	ImageView recommendButton;
	TextView versionButton;
	
	/**
	 * Static so that ApkDownloadTask can reach it: the version-button click shows it, and
	 * doInBackground dismisses it at its end.
	 */
	static ProgressDialog progressDialog;
	
	/**
	 * Downloads the URL given as the first execute argument into an APK file, then starts an
	 * install intent for it. setContext must be called before execute, because doInBackground
	 * reads the context for the files directory, the FileProvider URI and startActivity.
	 */
	class ApkDownloadTask extends AsyncTask<String, Void, Void> {
		private Context context;
		@Override
		protected Void doInBackground(String... u) {
			try {
				URL url = new URL(u[0]);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("GET");
				connection.setDoOutput(false);
				connection.connect();
				
				File file;
				// Kept in the app's own files, where no other app can replace it before the install.
				file = new File(context.getFilesDir(), "Download");
				file.mkdirs();
				file = new File(file, AppConstants.SERVER_SETTINGS.APK_NAME);
				// Any APK left from an earlier run is removed, so the file holds only the bytes of
				// this download.
				if (file.exists())
					file.delete();
				
				FileOutputStream outStream = new FileOutputStream(file);
				InputStream inputStream = null;
				try {
					inputStream = connection.getInputStream();
					
					byte[] buffer = new byte[1024];
					int read;
					
					while((read = inputStream.read(buffer)) != -1)
						outStream.write(buffer, 0, read);
				} finally {
					outStream.close();
					if (inputStream != null)
						inputStream.close();
				}
				
				// 다운로드한 apk 파일 설치
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// FileProvider.getUriForFile only works when the authority matches a provider
				// declared for the app whose paths cover the files-directory "Download" folder;
				// otherwise it throws, and the catch below only logs it.
				intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file), "application/vnd.android.package-archive");
				// NEW_TASK is needed because the task is given the application context, not an
				// Activity. The read-grant flag lets the installer open the content URI.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				context.startActivity(intent);
			} catch (Exception e) {
				// Any failure, whether network, I/O or URI, is only logged, and no installer is
				// started.
				AppUtil.setLog("Update error! " + e.getMessage());
			}
			
			// This sits after the try/catch, so the wait dialog closes on success and on failure
			// alike.
			ProfileActivity.progressDialog.dismiss();
			return null;
		}
		
		public void setContext(Context context) {
			this.context = context;
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtil.setStrictMode();
        
        setContentView(R.layout.activity_profile);
        
        // prefs is static and is first assigned here. refreshProfile reads it, so this must run
        // before the call at the end of onCreate.
        prefs = getSharedPreferences("mypref", MODE_PRIVATE);
        
        SharedPreferences.Editor editor = prefs.edit();
        
        // 마지막 Main 실행 시간 저장
  		editor.putLong("LAST_MAIN_LAUNCH", new Date().getTime());
  		// commit writes synchronously, so the timestamp is stored before the rest of setup runs.
  		editor.commit();
  		
        SessionState.getMyInfo(this);
        
		 closeButton = (LinearLayout)findViewById(R.id.btn_close);
		 
		 profileLayout = (LinearLayout)findViewById(R.id.layout_profile);
		 messageLayout = (LinearLayout)findViewById(R.id.layout_message);
		 buyLogLayout = (LinearLayout)findViewById(R.id.layout_buy_log);
		 LinearLayout helpLayout = (LinearLayout)findViewById(R.id.layout_recommend);
		 LinearLayout versionLayout = (LinearLayout)findViewById(R.id.layout_version);
		 
		 ImageView messageButton = (ImageView)findViewById(R.id.btn_message);
		 ImageView buyLogButton = (ImageView)findViewById(R.id.btn_buy_log);
		 recommendButton = (ImageView)findViewById(R.id.btn_recommend);
		 versionButton = (TextView)findViewById(R.id.btn_version);
		 versionText = (TextView)findViewById(R.id.txt_version);
		 
		 nameText = (TextView)findViewById(R.id.txt_name);
		 pinText = (TextView)findViewById(R.id.txt_pin);
		 ImageView modifyButton = (ImageView)findViewById(R.id.txt_modify);
		 
		 profileImage = (ImageView)findViewById(R.id.img_profile);
		 
		 closeButton.setOnClickListener(new View.OnClickListener() {

		 		@Override
		 		public void onClick(View v) {
		 			finish();
		 		}
		 });
		 
		 nameText.setText(SessionState.getName(this));
		 pinText.setText("PIN : " + SessionState.getPinCode());
		 
		 recommendButton.setOnClickListener(new View.OnClickListener() {
		 		@Override
		 		public void onClick(View v) {

		 		}
			});
		 
		 // ACTION_DOWN darkens the row and returns true, so the view keeps getting the gesture's
		 // later events. ACTION_UP restores white and opens the target screen. The message and
		 // buy-log rows below use the same pattern.
		 profileLayout.setOnTouchListener(new View.OnTouchListener() {
             
             @Override
             public boolean onTouch(View v, MotionEvent event) {
                 
                 if(event.getAction()==MotionEvent.ACTION_DOWN){
                     profileLayout.setBackgroundColor(Color.parseColor("#30000000"));
                     
                     return true;
                 } else if(event.getAction()==MotionEvent.ACTION_UP){
                     profileLayout.setBackgroundColor(Color.parseColor("#ffffff"));
                     
                     Intent profileUpdate = new Intent(ProfileActivity.this, ProfileUpdate.class);
                     startActivity(profileUpdate);
                 }
                 
                 return false;
             }
         });
		 
		 messageLayout.setOnTouchListener(new View.OnTouchListener() {
             
             @Override
             public boolean onTouch(View v, MotionEvent event) {
                 
                 if(event.getAction()==MotionEvent.ACTION_DOWN){
                     messageLayout.setBackgroundColor(Color.parseColor("#30000000"));
                     
                     return true;
                 } else if(event.getAction()==MotionEvent.ACTION_UP){
                     messageLayout.setBackgroundColor(Color.parseColor("#ffffff"));
                     
                     // 메시지함으로
                     Intent profileUpdate = new Intent(ProfileActivity.this, Notify.class);
                     profileUpdate.putExtra("USN", SessionState.getUsn(ProfileActivity.this));
                     startActivity(profileUpdate);
                 }
                 
                 return false;
             }
         });
		 
		 // Stays 0 if the package lookup below fails, which sends the check into the below-1000
		 // branch.
		 int appVersion = 0;
		 
		 buyLogLayout.setOnTouchListener(new View.OnTouchListener() {
	             
	             @Override
	             public boolean onTouch(View v, MotionEvent event) {
	                 
	                 if(event.getAction()==MotionEvent.ACTION_DOWN){
	                	 buyLogLayout.setBackgroundColor(Color.parseColor("#30000000"));
	                     
	                     return true;
	                 } else if(event.getAction()==MotionEvent.ACTION_UP){
	                	 buyLogLayout.setBackgroundColor(Color.parseColor("#ffffff"));
	                     
	                     // 쇼핑카트로
	                     Intent shopActivity = new Intent(ProfileActivity.this, ShopActivity.class);
	                     shopActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
	         	       	         	   Intent.FLAG_ACTIVITY_SINGLE_TOP);
	                     shopActivity.putExtra("MENU", "BUY_LIST");
	                     startActivity(shopActivity);
	                 }
	                 
	                 return false;
	             }
	         });
		 
		 try {
			 appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
 			 versionText.setText("V" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		 } catch (PackageManager.NameNotFoundException e) {
			 e.printStackTrace();
		 }
		 
		 versionButton.setText(Html.fromHtml("<u><b><font color='red'>" + getString(R.string.famy_string_0463) + "</font></b></u>"));
		 // Hidden by default. Only the two offset checks below can show it.
		 versionButton.setVisibility(View.GONE);
		 
		 // Example: installed versionCode 1005 and news offset 1006 gives 1006 > 1005, so the
		 // button shows.
		 if(appVersion > 1000 && GeofenceRepository.getNewsInfo(this) != null) {
			 if(GeofenceRepository.getNewsInfo(this).offset > appVersion) {
				 versionButton.setVisibility(View.VISIBLE);
			 } 
		 } 
		 
		 // Example: versionCode 5 and offset 1006 gives 1006 - 1000 = 6 > 5, so the button shows;
		 // offset 1005 gives 5, so it stays hidden. A versionCode of exactly 1000 matches neither
		 // branch.
		 if(appVersion < 1000 && GeofenceRepository.getNewsInfo(this) != null) {
			 if(GeofenceRepository.getNewsInfo(this).offset - 1000 > appVersion) {
				 versionButton.setVisibility(View.VISIBLE);
			 } 
		 } 
		 
		 versionButton.setOnClickListener(new View.OnClickListener() {
			 		
			 		@Override
			 		public void onClick(View v) {
			 			new AlertDialog.Builder(ProfileActivity.this)
			            .setTitle(getString(R.string.Common_Alert))
			            .setMessage(getString(R.string.VersionActivity_1))
			            .setPositiveButton(getString(R.string.Common_OK), new DialogInterface.OnClickListener() {
			    	        public void onClick(DialogInterface dialog, int which) {
			    	        	// From API 23 on, a missing write-storage grant makes this tap
			    	        	// only request the permission and return; no download starts on
			    	        	// this tap.
			    	        	if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			    	         		if(ContextCompat.checkSelfPermission(ProfileActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			        					// 권한 요청
			    	         			ProfileActivity.this.requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100003);
			        	    			return;
			        				}
			               		}
			    	        	
			    	        	// The dialog is stored before the task starts, so the task's
			    	        	// dismiss has an instance to close.
			    	        	progressDialog = ProgressDialog.show(ProfileActivity.this, null, getString(R.string.Common_Wait));
			    	        	ProfileActivity.ApkDownloadTask downloadTask = new ApkDownloadTask();
			    	       		// The application context is the one ApkDownloadTask uses for
			    	       		// startActivity, which is why it adds NEW_TASK.
			    	       		downloadTask.setContext(getApplicationContext());
			    	       		
			    	       		downloadTask.execute(AppConstants.SERVER_SETTINGS.APK_DOWNLOAD_LINK);
			    	        }
			            }).setNegativeButton(getString(R.string.Common_Cancel), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {							                
			            }
			        }).show();
			 		}
		 });
		 
		 // Runs after every view is bound, because refreshProfile writes to nameText and
		 // profileImage.
		 refreshProfile();
		 
		 // 50015 메시지를 받으면 새로고침
		 AppUtil.registerMessageReceiver(this, messageReceiver, new IntentFilter("com.vellario.android.gper.global.DISPLAY_MESSAGE"));
    }
	
	TextView versionText;
	LinearLayout closeButton;
	
	TextView nameText;
	TextView pinText;
	
	ImageView profileImage;
	
	private static SharedPreferences prefs;
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// unregisterReceiver throws IllegalArgumentException for a receiver not registered on this
		// context; that case is silently ignored.
		if(messageReceiver != null)
			try {			
				unregisterReceiver(messageReceiver);
			} catch (IllegalArgumentException e) {
			}
	}

	/**
	 * Chooses the profile image in order: a non-empty local marker file path, then a stored
	 * THUMBNAIL link, then the default member image for the group's marker index and type.
	 */
	private void refreshProfile() {
	 	nameText.setText(SessionState.getName(this));
	 				
		Group group = SessionState.getMyInfo(this);
		
		AppUtil.setLog("my_info.ImgMarker : " + group.ImgMarker);
		
		if(group.ImgMarker != null && group.ImgMarker.length() > 0) {	
			Uri uri = Uri.fromFile(new File(group.ImgMarker));
	       	profileImage.setImageURI(uri);
	       	
	       	SharedPreferences.Editor editor = prefs.edit();
	       	// Once a local marker image exists, the stored thumbnail link is dropped, so later
	       	// refreshes without a marker path fall through to the default image.
	       	editor.remove("THUMBNAIL");
			editor.commit();
		} else if(!prefs.getString("THUMBNAIL", "").equals("")) {
			String imageLink = prefs.getString("THUMBNAIL", "");
			
			InputStream imageStream = null;
			try {
				 // The link is opened and decoded synchronously on whichever thread called
				 // refreshProfile.
				 imageStream = new URL(imageLink).openStream();
				 Bitmap bitmap = BitmapFactory.decodeStream(imageStream);
				 profileImage.setImageBitmap(bitmap);
			} catch (IOException e) {
				 // On a read failure the default member image is shown, the same as when no source
				 // exists.
				 profileImage.setImageResource(AppUtil.getMemberDefaultImage(group.MarkerIndex, group.Type));
			} finally {
				 AppUtil.closeQuietly(imageStream);
			}
		} else {
			profileImage.setImageResource(AppUtil.getMemberDefaultImage(group.MarkerIndex, group.Type));
		}	
	}
	
 	private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The "message" extra is a code looked up through GeofenceRepository. A missing code
            // or an unknown message ends the handler without refreshing.
            String code = intent.getExtras().getString("message");
            
            if(code == null) {
            	return;
            }
            
            BroadcastMessage message = GeofenceRepository.getMessageInfo(ProfileActivity.this, code);
            
            if(message == null) {
            	return;
            }
            
            if(message.MessageType == 50015) {
            	refreshProfile();
            }
        }
    };
    
    @Override
	protected void onResume() {
		super.onResume();
		
		final Activity activity = this;
		
		// Runs on every return to the foreground, not only on first launch.
		AppUtil.ApplicationRestart(activity);
	}
}
