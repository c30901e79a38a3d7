/*
 * Runs a Kakao, Google or Facebook sign-in, and every provider that succeeds goes through the same
 * steps. It builds a provider-prefixed join id and writes it, with email, nickname, thumbnail and
 * LOGIN=true, into the "mypref" preferences. It passes the id to SessionState.setToken and asks
 * GeofenceRepository.getMemberInfo whether the member exists. A known member gets USN stored and
 * the session refreshed before IntroActivity; anyone else goes to SMSCertifyActivity on a KR
 * country code, otherwise AgreeActivity, and the activity finishes. Google results arrive through
 * onActivityResult, Facebook results through callbackManager, and Kakao results through
 * onKakaoLogin.
 */
package com.vellario.android.gper.global;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.SignInButton;
import com.kakao.sdk.auth.model.OAuthToken;
import com.kakao.sdk.user.UserApiClient;
import com.vellario.android.gper.global.model.ResponseResult;
import com.vellario.android.gper.global.view.AgreeActivity;

import java.util.Arrays;

import org.json.JSONObject;

import kotlin.Unit;

public class LoginActivity extends Activity 
{
    /**
     * Assigned in onCreate and read by handleSignInResult, so a Google result depends on onCreate
     * having run first; being static, it is shared by every instance of this activity.
     */
    static SharedPreferences preferences = null;
    
	/**
	 * Routes Facebook login results; onActivityResult hands it every result it receives.
	 */
	CallbackManager callbackManager;
	/**
	 * Built once in onCreate; both Google buttons ask it for the sign-in intent.
	 */
	private GoogleSignInClient googleSignInClient;
	
	/**
	 * Layout buttons; facebookButton forwards its clicks to mFacebookLoginButton, while
	 * kakaoButton and googleButton start their sign-ins directly.
	 */
	LinearLayout facebookButton;
	LinearLayout kakaoButton;
	LinearLayout googleButton;
	
	LoginButton mFacebookLoginButton;
	SignInButton mGoogleLoginButton;
	
	/**
	 * Tests whether the hard-coded server client id, after trim removes surrounding whitespace,
	 * ends with the Google user-content suffix.
	 */
	private void checkServerClientId() 
	{
		String serverClientId = "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com".trim();
		String suffix = ".apps.googleusercontent.com";
		
	    if (!serverClientId.endsWith(suffix)) 
	    {
	      String message = "Invalid server client ID in strings.xml, must end with " + suffix;
	    }
	}
	
	/**
	 * Acts only when the result reports success, so a failed or cancelled sign-in changes nothing.
	 * Any exception along the way is logged and LOGIN is committed as false, even if other keys
	 * were already written.
	 */
	private void handleSignInResult(GoogleSignInResult result) 
	{
        try 
        {
    		if(result.isSuccess()) 
    		{
    			// Signed in successfully.
    			GoogleSignInAccount acct = result.getSignInAccount();

    			// The prefix keeps ids from different providers apart in the member lookup;
    			// account id 123 becomes "google-gper-123".
    			String join_id  = "google-gper-" + acct.getId();
    			String e_mail   = acct.getEmail();;
    			String nickname = acct.getDisplayName();
    			// A missing photo URL is stored as an empty string rather than null.
    			String thumbnail = acct.getPhotoUrl() != null ? acct.getPhotoUrl().toString() : "";
    			
    			SharedPreferences.Editor editor = preferences.edit();
    			editor.putString("JOIN_ID", join_id);
    			editor.putBoolean("LOGIN", true);
    			editor.putString("E_MAIL", e_mail);					
    			editor.putString("NICKNAME", nickname);
    			editor.putString("THUMBNAIL", thumbnail);
    			// commit writes synchronously, so the stored profile is in place before
    			// SessionState and the member lookup run.
    			editor.commit();					
  		
    			SessionState.setToken(this, join_id);
    			
    			int versionCode = 0;
    			
    			try 
    			{
    				versionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;					
    			}
    			catch (PackageManager.NameNotFoundException e) 
    			{
    				e.printStackTrace();
    			}
    			
				// Configure sign-in to request the user's ID, email address, and basic profile. ID and basic profile are included in DEFAULT_SIGN_IN.
				GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com").requestEmail().build();
    			
				// This local client shadows the field; signing it out leaves the app's login state
				// only in the preferences written above.
				GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(this, gso);
				googleSignInClient.signOut();
				
				// IsOk decides the route: true means the server already knows this join id.
				ResponseResult result2 = GeofenceRepository.getMemberInfo(this, join_id);		
						
				Intent intent;
				if(result2.IsOk)
				{
					// Edits the same "mypref" file that preferences points to.
					SharedPreferences.Editor editor2 = this.getSharedPreferences("mypref", 0).edit();							
					editor2.putInt("USN", result2.Usn);					
					
					// RefreshSession runs before editor2.commit, so the USN is not yet committed
					// when it is called.
					SessionState.RefreshSession(this, "LOGIN");
					editor2.commit();	
					
					intent = new Intent(this, IntroActivity.class);
				}
				else
				{
					// New members from a KR country code go to SMS verification first; all others
					// go to the agreement screen.
					if(AppUtil.getCountryCode().equals("KR"))
						intent = new Intent(this, SMSCertifyActivity.class);
					else
						intent = new Intent(this, AgreeActivity.class);
				}
						
				startActivity(intent);
				// Finishing removes the login screen from the back stack.
				finish();
    		}
        }
        catch(Exception ex) 
        {
        	AppUtil.setLog("handleSignInResult error : " + ex.getMessage());
        	ex.printStackTrace();
        	preferences.edit().putBoolean("LOGIN", false).commit();
        }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    // Result returned from launching the Intent from GoogleSignInClient.getSignInIntent(...);
	    if (requestCode == 9002) 
	    {
	        // 9002 is the request code both Google buttons pass to startActivityForResult.
	        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
	        handleSignInResult(result);
	    }
	        
	    // Every result, including Google's, is also passed on, because this is how the Facebook
	    // LoginButton's result reaches its registered callback.
	    callbackManager.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		AppUtil.setStrictMode();
		// Runs before setContentView, which inflates the Facebook LoginButton from the layout.
		FacebookSdk.sdkInitialize(getApplicationContext());

		setContentView(R.layout.login_activity);
		
		// Sets the static preferences used later by handleSignInResult.
		preferences = getSharedPreferences("mypref", 0);
		preferences.edit();
		
		facebookButton = findViewById(R.id.facebook_button);
		kakaoButton = findViewById(R.id.kakao_button);
		googleButton = findViewById(R.id.google_button);
		
		// KAKAOTALK
		kakaoButton.setClickable(true);
		kakaoButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Uses the KakaoTalk app when it can log in, otherwise the Kakao account login;
				// both report to onKakaoLogin.
				if(UserApiClient.getInstance().isKakaoTalkLoginAvailable(LoginActivity.this))
				{
					UserApiClient.getInstance().loginWithKakaoTalk(LoginActivity.this, LoginActivity.this::onKakaoLogin);
				} 
				else 
				{
					UserApiClient.getInstance().loginWithKakaoAccount(LoginActivity.this, LoginActivity.this::onKakaoLogin);
				}
			}
		});		
		
		// GOOGLE
		checkServerClientId();
		
		// Configure sign-in to request the user's ID, email address, and basic profile. ID and basic profile are included in DEFAULT_SIGN_IN.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com").requestEmail().build();
		// Stored in the field so the click listeners below reuse the same options.
		googleSignInClient = GoogleSignIn.getClient(this, gso);
		
		mGoogleLoginButton = (SignInButton) findViewById(R.id.google_login_button);
		// Gives the button the same scopes that the client requests.
		mGoogleLoginButton.setScopes(gso.getScopeArray());
		mGoogleLoginButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{		
				Intent signInIntent = googleSignInClient.getSignInIntent();
			    startActivityForResult(signInIntent, 9002);
			}
		});
		
		googleButton.setClickable(true);
		googleButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Intent signInIntent = googleSignInClient.getSignInIntent();
			    startActivityForResult(signInIntent, 9002);
			}
		});
		
		// FACEBOOK
		facebookButton.setClickable(true);
		facebookButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Delegates to the SDK button so that its registered callback handles the outcome.
				mFacebookLoginButton.performClick();
			}
		});
		
		// Created before registerCallback; clicks can only arrive after onCreate returns, so the
		// order holds.
		callbackManager = CallbackManager.Factory.create();		
		mFacebookLoginButton = (LoginButton) findViewById(R.id.facebook_login_button);
		// The email permission is requested, but the user may refuse it, which is handled below.
		mFacebookLoginButton.setReadPermissions(Arrays.asList("public_profile","email"));  // Callback registration
        mFacebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() 
		{            
        	@Override
            public void onSuccess(LoginResult loginResult) 
            {
                // Fetches the signed-in user's profile with the new access token; every success
                // step happens in onCompleted.
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),new GraphRequest.GraphJSONObjectCallback()
                {                    
                	@Override
	                public void onCompleted(JSONObject object, GraphResponse response) 
		            { 		            	
	                	if (response.getError() != null) 
	                	{
						} 
	                	else 
	                	{ 			
	                		// optString returns an empty string for a missing key; id 555 becomes
	                		// "facebook-gper-555".
	                		String join_id = "facebook-gper-" + object.optString("id");
	                		String e_mail = object.optString("email");
	                		String nickname = object.optString("name");
	                		// The thumbnail is a picture URL built from the user id, not a value
	                		// from the response.
	                		String thumbnail = "https://graph.facebook.com/"+object.optString("id")+"/picture?type=large";	
		    					
							String up_e_mail = e_mail;
	                		// Without an email, for example when the permission is refused, E_MAIL
	                		// holds the join id instead.
	                		if(e_mail.equals(""))
	                			up_e_mail = join_id;
	                	
	                		SharedPreferences.Editor editor = LoginActivity.this.getSharedPreferences("mypref", 0).edit();
	                		editor.putString("JOIN_ID", join_id);
	                		editor.putBoolean("LOGIN", true);
	                		editor.putString("E_MAIL", up_e_mail);					
	                		editor.putString("NICKNAME", nickname);
	                		editor.putString("THUMBNAIL", thumbnail);
	                		editor.commit();					
				    							    		
	                		AppUtil.setLog("facebook : " + join_id);	                		
	                		SessionState.setToken(LoginActivity.this, join_id);
		    					
	                		int versionCode = 0;		    					
	                		try 
	                		{
	                			versionCode = (LoginActivity.this).getPackageManager().getPackageInfo((LoginActivity.this).getPackageName(), 0).versionCode;					
	                		}
	                		catch (PackageManager.NameNotFoundException e) 
	                		{
	                			e.printStackTrace();
	                		}
			    					
	                		ResponseResult result = GeofenceRepository.getMemberInfo((LoginActivity.this), join_id);						
	                		Intent intent;
	                		if(result.IsOk)
	                		{
	                			SharedPreferences.Editor editor2 = LoginActivity.this.getSharedPreferences("mypref", 0).edit();							
	                			editor2.putInt("USN", result.Usn);				
	                			SessionState.RefreshSession((LoginActivity.this), "LOGIN");
	                			editor2.commit();	
	                			intent = new Intent((LoginActivity.this), IntroActivity.class);
	                		}
	                		else
	                		{
	                			if(AppUtil.getCountryCode().equals("KR"))
	                				intent = new Intent((LoginActivity.this), SMSCertifyActivity.class);
	                			else
	                				intent = new Intent((LoginActivity.this), AgreeActivity.class);
	                		}
						
	                		(LoginActivity.this).startActivity(intent);
	                		(LoginActivity.this).finish();
	                	}	                		
		        	}
                });
                
                Bundle parameters = new Bundle();
                // Limits the response to the three fields that onCompleted reads.
                parameters.putString("fields", "id, email, name");
	            request.setParameters(parameters);
	            // Asynchronous, so onSuccess returns before the profile arrives.
	            request.executeAsync();
            }
          
			@Override
			public void onCancel() 
			{
				// Only logged; the user stays on the login screen.
				AppUtil.setLog("mFacebookLoginButton onCancel");
			}
  
			@Override
			public void onError(FacebookException error) 
		    {				
				// Only logged; no preferences are written.
				AppUtil.setLog("mFacebookLoginButton onError : " + error.getMessage());
		    }
        });
	}
	
	// Both Kakao sign-ins (KakaoTalk, or the Kakao account on a phone without it) go on alike.
	private Unit onKakaoLogin(OAuthToken oAuthToken, Throwable error)
	{
		              // The Kotlin callback type needs a Unit result, so null is returned on both
		              // paths; with an error nothing else happens.
		              if (error != null) 
		              {
		              } 
		              else 
		              {
		            	  // new Handler() binds to the looper of the thread running this callback,
		            	  // and the profile request is posted to run on it.
		            	  new Handler().post(new Runnable()
		            	  {
		            		  @Override
		            		  public void run() 
		            		  {
		            			  // Requests the Kakao user profile; the lambda also returns null
		            			  // to satisfy the Kotlin Unit type.
		            			  UserApiClient.getInstance().me((user, meError) ->
				            	  {		            		  
				            		  
			            			  // Kakao user id 42 becomes "kakaotalk-and-42".
			            			  String join_id = "kakaotalk-and-" +  user.getId();
			    		              String e_mail  = user.getKakaoAccount().getEmail();
			    		              String nickname = user.getKakaoAccount().getProfile().getNickname();
			    		              String thumbnail = user.getKakaoAccount().getProfile().getThumbnailImageUrl();
			    		              				    					
			    					  SharedPreferences.Editor editor = LoginActivity.this.getSharedPreferences("mypref", 0).edit();
			    					  editor.putString("JOIN_ID", join_id);
			    					  editor.putBoolean("LOGIN", true);
			    					  editor.putString("E_MAIL", e_mail);					
			    					  editor.putString("NICKNAME", nickname);
			    					  editor.putString("THUMBNAIL", thumbnail);
			    					  editor.commit();					
				    		
			    					  SessionState.setToken(LoginActivity.this, join_id);
			    					
			    					  int versionCode = 0;
			    					
			    					  try 
			    					  {
			    						  versionCode = (LoginActivity.this).getPackageManager().getPackageInfo((LoginActivity.this).getPackageName(), 0).versionCode;					
			    					  }
			    					  catch (PackageManager.NameNotFoundException e) 
			    					  {
			    						  e.printStackTrace();
			    					  }
			    					
			    					  // Same lookup and routing as the Google and Facebook paths.
			    					  ResponseResult result = GeofenceRepository.getMemberInfo((LoginActivity.this), join_id);
							
			    					  Intent intent;
			    					  if(result.IsOk)
			    					  {
			    						  SharedPreferences.Editor editor2 = LoginActivity.this.getSharedPreferences("mypref", 0).edit();							
			    						  editor2.putInt("USN", result.Usn);				
			    						  SessionState.RefreshSession((LoginActivity.this), "LOGIN");
			    						  editor2.commit();	
			    						  intent = new Intent((LoginActivity.this), IntroActivity.class);
			    					  }
			    					  else
			    					  {
			    						  if(AppUtil.getCountryCode().equals("KR"))
			    							  intent = new Intent((LoginActivity.this), SMSCertifyActivity.class);
			    						  else
			    							  intent = new Intent((LoginActivity.this), AgreeActivity.class);
			    					  }
						
			    					  (LoginActivity.this).startActivity(intent);
			    					  (LoginActivity.this).finish();
			    					
				            		  return null;
				            	  });
		            		  }
		            	  });		              						
		              }
		              return null;
	}
}
