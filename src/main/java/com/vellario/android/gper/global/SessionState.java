/*
 * Keeps the signed-in user's session in static fields shared by the whole process: identity,
 * profile, inventory, premium flag and the session key sent with requests. LoginProcess and
 * RefreshSession each load device info once, rebuild the session key, fetch the member through
 * GeofenceRepository and copy it into these fields, then pass the geofence and lost status to
 * AppUtil. The token from setToken goes into the key and into the login call, so it must be set
 * before either runs.
 */
package com.vellario.android.gper.global;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class SessionState {

	private static int usn;
	private static int partnerSn;
	private static boolean verified = false;
	private static boolean deviceInfoLoaded = false;
	private static String platform = "GPER_AND";
	private static String languageCode = "";
	private static String countryCode = "";
	private static int versionCode = 0;
	private static String name = "";
	private static String imgName;
	private static String status = "";
	private static String pinCode = "";
	private static String appInfo = "DEFAULT";
	private static Group myInfo;
	private static String sessionKey;
	private static String  token = "";
	private static ArrayList<InventoryInfo> inventory;
	private static SharedPreferences preferences;
	private static int balance;
	private static boolean isLive;
	private static boolean premium = true;

	/**
	 * Every exception is swallowed. A failure part-way leaves the fields set before it in place,
	 * and verified is not set on that run.
	 */
	public static void LoginProcess(Context context, boolean checkUrlEnc){

		try{

			setDeviceInfo(context);
			sessionKey = getCertKey(context);
			GperDataSet results = GeofenceRepository.LoginProcess(context, checkUrlEnc, token);

			// preferences is non-null here because setDeviceInfo assigns it the first time it
			// runs.
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("E_MAIL", results.MyInfo.PhoneGlobal);
			editor.commit();

			myInfo = results.MyInfo;
			usn = results.MyInfo.Usn;
			partnerSn = results.MyInfo.PartnerSn;
			// A usn of 0 clears the profile fields and item info. A positive usn loads the
			// profile, inventory, balance and family groups. A negative usn skips both branches
			// and the preference save.
			if(usn >= 0){ 
				if(usn == 0){
					name = "";
					imgName = "";
					status = "";
					GeofenceRepository.setMyItemInfo(null);
				}else{
					name = results.MyInfo.Name;
					imgName = results.MyInfo.ImgName;
					status = results.MyInfo.Status;
					pinCode = results.MyInfo.PinCode;					
					inventory = results.ItemHaveList;
					ArrayList<InventoryInfo> inventory_function = results.ItemFunctionList;
					GeofenceRepository.setMyItemInfo(inventory);
					GeofenceRepository.resetMemberBalance(context, usn);
					GeofenceRepository.isChargedMember(inventory);
					GeofenceRepository.setMyFamilyGroup(context, results.GroupList, results.FamilyList);

					// Premium holds when PremiumRemain is above 0, or when any family-group member
					// has a Type other than "NORMAL". Example: groups [NORMAL, NORMAL] and
					// [NORMAL, GUARD] give premium true at the second member of the second group.
					if(myInfo.PremiumRemain > 0)
						premium = true;
					else{
						premium = false;
						
						// Any non-normal member in a family group grants premium.
						if(GeofenceRepository.getFamilyGroup(context) != null)
							for(int i = 0; i < GeofenceRepository.getFamilyGroup(context).size(); i++){

								// The break only leaves the member loop; this guard makes the
								// outer loop skip the remaining groups once premium is found.
								if(premium != true)
									if(((FamilyGroup) GeofenceRepository.getFamilyGroup(context).get(i)).members != null)
										for(int j = 0; j < ((FamilyGroup) GeofenceRepository.getFamilyGroup(context).get(i)).members.size(); j++){
											if(!((FamilyGroup) GeofenceRepository.getFamilyGroup(context).get(i)).members.get(j).Type.equals("NORMAL")){
												premium = true;
												break;
											}
										}
							}
					}

					ArrayList<Group> gpers = results.LostDeviceList;
				}

				// Only a member with status "C" is written to preferences. An empty AppInfo is
				// replaced with "DEFAULT" in both myInfo and appInfo before it is saved.
				if(myInfo.Status.equals("C")){
					if(myInfo.AppInfo.isEmpty()){
						myInfo.AppInfo = "DEFAULT";						
					}
					appInfo = myInfo.AppInfo;

					preferences = context.getSharedPreferences( "mypref", 0);
					editor = preferences.edit();
					editor.putInt("MEMBER_USN", usn);
					editor.putInt("PARTNER_SN", partnerSn);
					editor.putString("SETTING_APP_INFO", myInfo.AppInfo);		
					editor.commit();
				}
			}
			if(usn == 10000001) ;
			else if(usn == 10000008) ;
			else if(usn == 10000010) ;
			// Reached only when every step above succeeded.
			verified = true;
			AppUtil.setLocationGeofence(context, myInfo.Geofence);
			AppUtil.setDeviceLostStatus(context, myInfo.LostStatus);
		}catch(Exception e){
		}			
	}

	/**
	 * Unlike LoginProcess, this method has no try block, so exceptions reach the caller. It loads
	 * the item lists per call instead of taking them from a login result, does not reload the
	 * family groups, and does not touch verified or appInfo.
	 */
	public static void RefreshSession(Context context, String itemSn){

		setDeviceInfo(context);
		sessionKey = getCertKey(context);
		Group results = GeofenceRepository.getMemberVerify(context, token, countryCode, itemSn);	
		myInfo = results;
		usn = results.Usn;
		partnerSn = results.PartnerSn;
		if(usn >= 0){

			if(usn == 0){
				name = "";
				imgName = "";
				status = "";
				GeofenceRepository.setMyItemInfo(null);
			}else{

				name = results.Name;
				imgName = results.ImgName;
				status = results.Status;
				pinCode = results.PinCode;
				inventory = GeofenceRepository.getMyItemList(context, "HAVE", usn, 0);
				ArrayList<InventoryInfo> inventory_function = GeofenceRepository.getMyItemList(context, "FUNCTION", usn, 0);		
				GeofenceRepository.setMyItemInfo(inventory);
				GeofenceRepository.resetMemberBalance(context, usn);

				GeofenceRepository.isChargedMember(inventory);
				if(myInfo.PremiumRemain > 0)
					premium = true;
				else{
					premium = false;
					// Any non-normal member in a family group grants premium.
					if(GeofenceRepository.getFamilyGroup(context) != null && GeofenceRepository.getFamilyGroup(context).size() > 0)
						for(int i = 0; i < GeofenceRepository.getFamilyGroup(context).size(); i++){

							// Here a group with a null member list throws, and the outer loop
							// breaks as soon as premium is found.
							for(int j = 0; j < ((FamilyGroup) GeofenceRepository.getFamilyGroup(context).get(i)).members.size(); j++){
								if(!((FamilyGroup) GeofenceRepository.getFamilyGroup(context).get(i)).members.get(j).Type.equals("NORMAL")){
									premium = true;
									break;
								}
							}
							
							if(premium == true)
								break;
						}
				}
			}
			// Status is null-checked here, and only the usn and partner number are saved.
			if(myInfo.Status != null && myInfo.Status.equals("C")){
				preferences = context.getSharedPreferences("mypref", 0);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt("MEMBER_USN", usn);
				editor.putInt("PARTNER_SN", partnerSn);
				editor.commit();
			}
		}
		AppUtil.setLocationGeofence(context, myInfo.Geofence);
		AppUtil.setDeviceLostStatus(context, myInfo.LostStatus);
	}


	public static Group getMyInfo(Context context){
		return myInfo;
	}
	// Builds the session key: client info, timestamp and token, signed with a SHA-1 hash.
	public static String getCertKey(Context context){

		Date date = new Date();
		long t = date.getTime();
		Long longSum = Long.valueOf(t);
		String strSum = longSum.toString();
		String strToken = token;
		String sha1 = strSum+ "|" + strToken + "|CERT_SALT_PLACEHOLDER|EKSAPDKDJEJHFHSALEJDJ";
		return platform + "|" +countryCode + "|" + languageCode + "|" + versionCode + "|" + strSum + "|" + strToken + "|EKSAPDKDJEJHFHSALEJDJ|" + AppUtil.getHashSHA1(sha1.getBytes());
	}



	/**
	 * Runs once per process, so locale or version changes after the first call are not picked up.
	 */
	public static void setDeviceInfo(Context context){

		if(deviceInfoLoaded) return;

		preferences = context.getSharedPreferences( "mypref", 0);
		appInfo = preferences.getString("SETTING_APP_INFO", "DEFAULT");

		languageCode = AppUtil.getLocaleTag();	
		if(languageCode == null)
			languageCode = "";
		countryCode = Locale.getDefault().getCountry();
		if(countryCode == null || countryCode.equals(""))
			countryCode = "";

		versionCode = 0;
		try {
			// The version code stays 0 when the package lookup fails.
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		deviceInfoLoaded = true;
	}

	public static void setIsLive() {

		isLive = true;
	}
	public static void setIsLiveFalse() {

		isLive = false;
	}

	public static boolean getIsVerify(Context context){
		return verified;
	}

	/**
	 * Loaded lazily with the current usn; after a usn-0 login the inventory stays null, so this
	 * fetches it again.
	 */
	public static ArrayList<InventoryInfo> getInventoryInfo(Context context){

		if(inventory == null)
			inventory = GeofenceRepository.getMyItemList(context, "HAVE", usn, 0);
		return inventory;
	}
	public static void setBalance(Context context, int balanced){
		balance = balanced;
	}
	public static int getBalance(Context context){
		return balance;
	}
	public static String getCountryCode(Context context){
		return countryCode;
	}
	public static String getImgName(Context context){
		return imgName;
	}
	public static boolean getIsLive(){
		return isLive;
	}
	public static String getLanguageCode(Context context){
		return languageCode;
	}
	public static String getName(Context context){
		return name;
	}	
	public static String getPlatform(Context context){
		return platform;
	}
	public static String getStatus(Context context){
		return status;
	}
	public static String getAppInfo(Context context){

		// The stored preference is read again on every call and overwrites the field, so the value
		// saved by LoginProcess wins.
		preferences = context.getSharedPreferences("mypref", 0);
		appInfo = preferences.getString( "SETTING_APP_INFO", "DEFAULT" );		
		return appInfo;
	}

	public static String getPinCode(){

		// A pin code is returned only when it is exactly 9 characters long; any other length, or
		// null, gives "".
		if(pinCode != null && pinCode.length() == 9)
			return pinCode;
		else return "";
	}

	public static int getUsn(Context context){
		return usn;
	}
	public static void setToken(Context context, String code){
		token = code;
	}
	public static String getToken(Context context){
		return token;
	}
	/**
	 * Built only when missing, so the key from the last login or refresh is reused, with its old
	 * timestamp, until the next one.
	 */
	public static String getSessionKey(Context context){
		if(sessionKey == null)
			sessionKey = getCertKey(context);
		return sessionKey;
	}
}
