package com.vellario.android.gper.global;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.vellario.android.gper.global.cache.CachePrefs;
import com.vellario.android.gper.global.config.AppConstants;
import com.vellario.android.gper.global.model.BeaconDevice;
import com.vellario.android.gper.global.model.ResponseResult;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for the GPER server API: plain text fetch, login data parsing,
 * firmware lookup and device settings.
 */
public class GeofenceRepository {

    private static SharedPreferences preferences;

    private static ArrayList<FamilyGroup> groupCache;
    private static ArrayList<FamilyGroup> familyGroups;
    private static ArrayList<Group> memberList;
    private static ArrayList<ShopItem> goodsList;
    private static ArrayList<Geofence> geofences;
    private static ArrayList<BeaconDevice> beaconList;
    private static ArrayList<NoticeItem> noticeList;
    private static ArrayList<PendingRecord> pendingRecords;
    private static ArrayList<MemberSetting> memberSettings;

    private static int selectedIndex = -1;
    private static long prevDate = 0;

    private static PagingState newsInfo = new PagingState();

    /**
     * Returns the body with every line ending in "\n". It returns "" on a non-200 status, a null
     * connection or any exception, so callers cannot tell an empty body from a failure.
     */
    public static String GetTextFromURL( Context context, String strURL )
    {
        String resultData = "";
        StringBuilder builder = new StringBuilder();
        String line = "";

        try {
            URL url = new URL(strURL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            if( conn != null ) {
                conn.setConnectTimeout(5000);	// 서버로부터 연결되기까지의 타임아웃 시간 설정. 5초
                conn.setUseCaches(false);		// 캐시 사용 하지 않음.

                // This call sends the request. Any status other than 200 leaves builder empty.
                int responseCode = conn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    while(true){
                        line = br.readLine();
                        if(line == null)
                            break;

                        // readLine strips line terminators, so "\n" is put back: "a\r\nb" comes
                        // out as "a\nb\n".
                        builder.append(line + "\n");
                    }

                    br.close();	// 스트림 해제
                }

                conn.disconnect();	// 연결 끊기

                resultData = builder.toString();	// 문자열로 변환
            }
        }
        catch( Exception e ) {
        }

        return resultData;
    }
    
    /**
     * With isSub false, this logs in against the server and refreshes the caches. With isSub true,
     * it rebuilds only my_info, groups and family from the caches.
     */
    public static GperDataSet LoginProcess( Context context, boolean isSub, String reg_id )
    {
		GperDataSet data = new GperDataSet();
		JSONObject response = new JSONObject();
		String jsonData = "";
		
		// Kept in the static field so other helpers reuse the same "mypref" file.
		preferences = context.getSharedPreferences( "mypref", Context.MODE_PRIVATE );
		
		if( isSub == false ) {
			try {
				HashMap<String, String> map = new HashMap<String, String>();
		
				// If no USN is stored yet, "-1" is sent.
				map.put( "usn", preferences.getInt("USN", -1) + "" );
		
				// The certificate text is reg_id and the Unix time in seconds joined by "||". A
				// clock of 1700000000123 ms gives "…||1700000000".
				String cert_text = reg_id + "||" + ((new Date().getTime()) / 1000);	// 초 단위
				String cert_key = CryptoUtil.encrypt( "YOUR_API_SECRET_KEY", cert_text );
				
				map.put( "cert_key", cert_key );
				map.put( "type", "" );
				map.put( "platform", "GPER_AND" );
				
				String clientEnv = "";
				try {
					clientEnv = Build.VERSION.RELEASE + "/" + Build.MODEL + "/WEB_STORE/";
				}
				catch( Exception e ) {}
				
				AppUtil.setLog( "" );
				map.put( "client_env", clientEnv );
	
				String result = commApiServer( context, "gper_login_process", map );
	
				// An empty reply or "ERROR" leaves response empty. getJSONObject("my_info") below
				// then throws and the method returns with IsSuccess false.
				if( result != null && !result.equals("") && !result.equals("ERROR") ) {
					response = new JSONObject( result );
					jsonData = response.getString( "result" );
					if( jsonData.equals( "OK" ) )
                    {
				  		data.IsSuccess = true;
                    }
					else
                    {
						data.IsSuccess = false;
                    }
				}
			}
			catch( Exception e ) {
                // Marks the user as unknown so callers can tell the login call itself failed.
                data.MyInfo.Usn = -1;
                data.MyInfo.GlobalNumber = "";
			}
		}
		
		try
		{
			JSONObject json;
			
			if( isSub == true ) {
				// Sub mode makes no network call. If the cached text is not valid JSON, the parse
				// throws and the empty data set is returned.
				jsonData = CachePrefs.getInfoData( context, "CACHE_MY_INFO" );
				json = new JSONObject( jsonData );
			}
			else {
				json = response.getJSONObject("my_info");
				// my_info is cached only on an OK result, so sub mode replays the last successful
				// login.
				if( data.IsSuccess == true )
                {
					CachePrefs.setInfoData( context, "CACHE_MY_INFO", json.toString() );
                }
			}
			
			
			String last_location_crypto = json.getString("last_location_crypto");
	
			if( last_location_crypto == "" )
            {
				GeoPoint location_info = new GeoPoint();
            }
			else
            {
				GeoPoint location_info = parseLocation( context, json.getString("last_location_crypto") );
            }
			
			data.MyInfo.Platform = json.getString("platform");
			data.MyInfo.PartnerSn = json.getInt("partner_sn");
			data.MyInfo.PartnerType = json.getString("partner_type");
			data.MyInfo.ObjectStatus = json.getInt("object_status");
			data.MyInfo.AppInfo = json.getString("app_info");
			data.MyInfo.Usn = json.getInt("usn");
			data.MyInfo.RegId = json.getString("reg_id");
			// The server sends seconds and the model keeps milliseconds: 1700000000 becomes
			// 1700000000000.
			data.MyInfo.ValidDate = json.getLong("valid_date") * 1000;

            data.MyInfo.Phone = json.getString("phone");
            data.MyInfo.PhoneGlobal = json.getString("phone_global");
            data.MyInfo.UserID = json.getString("user_id");
            data.MyInfo.GlobalNumber = json.getString("global_number");

			data.MyInfo.Name = json.getString("name");
			data.MyInfo.Profile = json.getString("profile");
			data.MyInfo.Sex = json.getString("sex");
			data.MyInfo.Birth = json.getInt("birth");
			data.MyInfo.Status = json.getString("status");
			data.MyInfo.ImgName = json.getString("image_name");
			data.MyInfo.Path = json.getString("path");
			data.MyInfo.RegDate = json.getLong("reg_date") * 1000;
			data.MyInfo.LastLogin = json.getLong("last_login") * 1000;
			data.MyInfo.LastAccuracy = (float)json.getDouble("last_accuracy");
			data.MyInfo.Password = json.getString("password");
			data.MyInfo.VersionCode = json.getInt("version_code");
			data.MyInfo.Version = json.getString("version");
			data.MyInfo.Geofence = json.getInt("geofence");
			data.MyInfo.PinCode = json.getString("pin_code");
			data.MyInfo.LostStatus = json.getInt("lost_status");
			data.MyInfo.SosPhone = json.getString("sos_phone");
			// These two are not taken from the server. LocationDays is always 0 and the history
			// limit comes from app constants.
			data.MyInfo.LocationDays = 0;
			data.MyInfo.LocationHistoryDays = AppConstants.SERVER_SETTINGS.LOCATION_DAYS_MAX;
			
			data.MyInfo.DeviceSettings = json.getString("device_settings");
			
			if( json.getString("device_status").equals("Y") )
            {
				data.MyInfo.DeviceStatus = true;
            }
			else
            {
				data.MyInfo.DeviceStatus = false;
            }
			data.MyInfo.DeviceStatus = false;
			
			if( json.getString("location_status").equals("Y") )
            {
				data.MyInfo.LocationStatus = true;
            }
			else
            {
				data.MyInfo.LocationStatus = false;
            }
			
			if( json.getString("time_status").equals("Y") )
            {
				data.MyInfo.TimeStatus = true;
            }
			else
            {
				data.MyInfo.TimeStatus = false;
            }
			
			if( json.getString("location_realtime").equals("Y") )
            {
				data.MyInfo.LocationRealtime = true;
            }
			else
            {
				data.MyInfo.LocationRealtime = false;
            }
			
			if( json.getString("location_enable").equals("Y") )
            {
				data.MyInfo.LocationEnable = true;
            }
			else
            {
				data.MyInfo.LocationEnable = false;
            }
	
			// 프로필 이미지 Path
			if( data.MyInfo.ImgName.length() > 0 ) {
				String imgURI = AppConstants.ATTACH_SERVER_ADDR + "/" + data.MyInfo.Path + "/" + data.MyInfo.ImgName;
				ImageFileCache iFileCache = new ImageFileCache( context, imgURI );
				data.MyInfo.ImgMarker = iFileCache.convertUrlToFileName(imgURI);
				
				AppUtil.setLog( "img_url :: " + imgURI );
				AppUtil.setLog( "img_path :: " + data.MyInfo.ImgMarker );
			}
			else {
				data.MyInfo.ImgMarker = "";
			}
			
			// With no valid usn, group, family and item parsing is skipped and the lists stay
			// empty.
			if( data.MyInfo.Usn <= 0 )
            {
				return data;
            }
		}
		catch( JSONException e )
		{
			e.printStackTrace();
	        AppUtil.setLog("LoginProcess Exception : " + e.getMessage());
			return data;
		}
		
		try
		{
			JSONArray jarray = null;
			
			if( isSub == true ) {
				jsonData = CachePrefs.getInfoData( context, "CACHE_GROUP_INFO" );
				jarray = new JSONArray( jsonData );
			}
			else {
				jarray = response.getJSONArray("group_info");
				// group_info is cached whenever it is present, even when result was not OK. A
				// missing key throws and ends this block, leaving the old cache in place.
				if( jarray != null )
                {
					CachePrefs.setInfoData( context, "CACHE_GROUP_INFO", jarray.toString() );
                }
			}
			
	        if( jarray != null ) {
				for( int i = 0; i < jarray.length(); i++ ) {
					JSONObject obj = jarray.getJSONObject( i );
					
					ArrayList<IndexTime> menu_limit_list = new ArrayList<IndexTime>();
					// menu_limit_list에 저장할 데이터
					if( !obj.isNull("member_item") ) {
						JSONArray jarray_1 = obj.getJSONArray( "member_item" );
						
						for( int j = 0; j < jarray_1.length(); j++ ) {
							JSONObject obj_1 = jarray_1.getJSONObject( j );
							
							IndexTime it = new IndexTime();
							// Values read here and then dropped still make their keys required. A
							// missing key throws and abandons the rest of parsing, including
							// family, items and lost devices.
							obj_1.getInt("usn");
							it.a = obj_1.getInt("buy_sn");
							it.b = obj_1.getLong("valid_date") * 1000;

							menu_limit_list.add( it );
						}
					}

					FamilyGroup gi = new FamilyGroup();
		
					gi.a = obj.getInt("group_sn"); 
					gi.b = obj.getString("group_name");
					obj.getInt("mode");
                    gi.c = obj.getString("status");
                    obj.getInt("invite_usn");
                    obj.getInt("master_usn");
                    obj.getString("master_phone");
                    obj.getString("master_name");
                    obj.getString("master_image");
                    obj.getInt("max_member");
					gi.f = new ArrayList<>();
		
					// Nothing in this method clears the list first, so each call appends the
					// groups again.
					com.vellario.android.gper.global.GroupList.add( gi );
				}
	        }
	        
			if( isSub == true ) {
				jsonData = CachePrefs.getInfoData( context, "CACHE_FAMILY_INFO" );
				jarray = new JSONArray( jsonData );
			}
			else {
				jarray = response.getJSONArray("family_info");
				if( jarray != null )
                {
					CachePrefs.setInfoData( context, "CACHE_FAMILY_INFO", jarray.toString() );
                }
			}
			
			if( jarray != null ) {
				for( int i = 0; i < jarray.length(); i++ ) {
					JSONObject obj = jarray.getJSONObject( i );
		
					// Decoded for every member, but used only for the non-NORMAL branch below.
					GeoPoint location_info = parseLocation( context, obj.getString("last_location_crypto") );
					Group mi = new Group();
		
					mi.Platform = obj.getString("platform");
					mi.PartnerSn = obj.getInt("partner_sn");
					mi.Type = obj.getString("type");
					mi.Usn = obj.getInt("usn");
					mi.GroupSn = obj.getInt("group_sn");
					mi.Phone = obj.getString("phone");
					mi.PhoneGlobal = obj.getString("phone_global");
					mi.UserID = obj.getString("user_id");
					mi.Name = obj.getString("name");
					mi.Profile = obj.getString("profile");
					mi.Password = obj.getString("password");
					mi.InviteUsn = obj.getInt("invite_usn");
					mi.Mode = obj.getInt("mode");
					mi.BleSn = obj.getInt("ble_sn");
					mi.BleType = obj.getString("ble_type");
					mi.Status = obj.getString("status");
					mi.ImgName = obj.getString("image_name");
					mi.Path = obj.getString("path");
					mi.RegDate = obj.getLong("reg_date") * 1000;
					mi.LastLogin = obj.getLong("last_login") * 1000;
		            mi.LostStatus = obj.getInt("lost_status");
		            mi.Version = obj.getString("version");
		            mi.VersionCode = obj.getInt("version_code");
					com.vellario.android.gper.global.Geofence = obj.getInt("geofence");
					mi.Battery = obj.getInt("battery");
					mi.DeviceSettings = obj.getString("device_settings");
		            // Unlike MyInfo.ValidDate, this one is stored as the server sent it, in
		            // seconds.
		            mi.ValidDate = obj.getLong("valid_date");
		            
		            // Only members whose type is not NORMAL get location, premium and interval
		            // fields. NORMAL members keep the model defaults.
		            if( !mi.Type.equals("NORMAL") ) {
			            mi.LastLatitude = location_info.a;
			            mi.LastLongitude = location_info.b;
			            mi.PremiumRemain = obj.getInt("premium_remain");
			            mi.LastAccuracy = (float)obj.getDouble("last_accuracy");
			            mi.LastLocationInDate = obj.getLong("last_location_in_date") * 1000;
			            mi.LastLocationOutDate = obj.getLong("last_location_out_date") * 1000;
		                mi.LocationCheckDate = obj.getLong("location_check_date") * 1000;
		                mi.LocationInterval = obj.getInt("location_interval");
		            }
					
					if( obj.getString("device_status").equals("Y") )
		            {
						mi.DeviceStatus = true;
		            }
					else
		            {
	                    mi.DeviceStatus = false;
		            }
					
					if( obj.getString("location_status").equals("Y") )
		            {
	                    mi.LocationStatus = true;
		            }
					else
		            {
	                    mi.LocationStatus = false;
		            }
					
					if( obj.getString("time_status").equals("Y") )
		            {
	                    mi.TimeStatus = true;
		            }
					else
		            {
	                    mi.TimeStatus = false;
		            }
					
					if( obj.getString("location_realtime").equals("Y") )
		            {
	                    mi.LocationRealtime = true;
		            }
					else
		            {
	                    mi.LocationRealtime = false;
		            }
					
					// 프로필 이미지 Path
					if( mi.ImgName.length() > 0 ) {
						String imgURI = AppConstants.ATTACH_SERVER_ADDR + "/" + mi.Path + "/" + mi.ImgName;
						ImageFileCache iFileCache = new ImageFileCache( context, imgURI );
						mi.ImgMarker = iFileCache.convertUrlToFileName(imgURI);
						
						AppUtil.setLog( "img_url :: " + imgURI );
						AppUtil.setLog( "img_path :: " + mi.ImgMarker );
					}
					else {
						mi.ImgMarker = "";
					}
		
					data.FamilyList.add( mi );
				}
			}
			
			// 비콘 리스트 데이터 얻어오기.
			try {
				getBeaconList( context, true );
			}
			catch( Exception e ) {
				e.getStackTrace();
			}
			
			// In sub mode the response is still an empty JSONObject, so every isNull check here is
			// true and the item and lost device sections stay empty. Only a live login fills them.
			if( response.isNull("item_info_have") == false ) {
				jarray = response.getJSONArray("item_info_have");
				
				for( int i = 0; i < jarray.length(); i++ ) {
					JSONObject obj = jarray.getJSONObject( i );
					
					InventoryInfo ii = new InventoryInfo();
					ii.b = obj.getInt("bsn");
					ii.d = obj.getInt("group_sn");
					obj.getString("group_name");
					// ItemHaveList and ItemFunctionList are parsed the same way. Change both loops
					// together.
					ii.e = obj.getInt("group_usn");
                    ii.c = obj.getInt("goods_sn");
                    ii.g = obj.getInt("price");
                    obj.getInt("valid_day");
                    obj.getInt("item_sn");
                    ii.h = obj.getString("item_name");
                    obj.getString("item_desc");
                    ii.i = obj.getString("item_type");
                    ii.j = obj.getString("buy_type");  // 구매형태
                    ii.k = obj.getLong("buy_date") * 1000;
                    ii.l = obj.getLong("valid_date") * 1000;
                    ii.m = obj.getString("extra_var_1");
                    ii.n = obj.getString("extra_var_2");
                    ii.o = obj.getString("extra_var_3");
                    ii.p = obj.getString("extra_var_4");
                    ii.q = obj.getString("extra_var_5");
                    ii.r = obj.getString("extra_var_6");
                    boolean b = false;

                    if( obj.getString("rebuy").equals("Y") == true )
                    b = true;
                    boolean c = false;

                    if( obj.getString("auto_rebuy").equals("Y") == true )
                    c = true;
                    boolean d = false;

                    if( obj.getString("expire").equals("Y") == true )
                    d = true;

					data.ItemHaveList.add( ii );
				}
			}
			
			if( response.isNull("item_info_function") == false ) {
				jarray = response.getJSONArray("item_info_function");
				
				for( int i = 0; i < jarray.length(); i++ ) {
					JSONObject obj = jarray.getJSONObject( i );
					
					InventoryInfo ii = new InventoryInfo();
					ii.b = obj.getInt("bsn");
					ii.d = obj.getInt("group_sn");
					obj.getString("group_name");
					ii.e = obj.getInt("group_usn");
                    ii.c = obj.getInt("goods_sn");
                    ii.g = obj.getInt("price");
                    obj.getInt("valid_day");
                    obj.getInt("item_sn");
                    ii.h = obj.getString("item_name");
                    obj.getString("item_desc");
                    ii.i = obj.getString("item_type");
                    ii.j = obj.getString("buy_type");  // 구매형태
                    ii.k = obj.getLong("buy_date") * 1000;
                    ii.l = obj.getLong("valid_date") * 1000;
                    ii.m = obj.getString("extra_var_1");
                    ii.n = obj.getString("extra_var_2");
                    ii.o = obj.getString("extra_var_3");
                    ii.p = obj.getString("extra_var_4");
                    ii.q = obj.getString("extra_var_5");
                    ii.r = obj.getString("extra_var_6");
                    boolean b = false;

                    if( obj.getString("rebuy").equals("Y") == true )
                    b = true;
                    boolean c = false;

                    if( obj.getString("auto_rebuy").equals("Y") == true )
                    c = true;
                    boolean d = false;

                    if( obj.getString("expire").equals("Y") == true )
                    d = true;
                    
					data.ItemFunctionList.add( ii );
				}
			}
			
			if( response.isNull("item_info_subscription") == false ) {
				jarray = response.getJSONArray("item_info_subscription");
				
				// subscription items are read but not parsed
				for( int i = 0; i < jarray.length(); i++ ) {
				}
			}
			
			if( response.isNull("lost_device_info") == false ) {
				jarray = response.getJSONArray("lost_device_info");
				
				for( int i = 0; i < jarray.length(); i++ ) {
					JSONObject obj = jarray.getJSONObject( i );
					
					Group mi = new Group();
					mi.Usn = obj.getInt("usn");
					mi.Name = obj.getString("name");
					mi.GroupSn = obj.getInt("group_sn");
					mi.GroupName = obj.getString("group_name");
					mi.Mode = obj.getInt("mode");
					mi.VersionCode = obj.getInt("version_code");
					mi.LostStatus = obj.getInt("lost_status");
					
					mi.ItemBuySn = obj.getInt("buy_sn");
					
					if( obj.getString("device_status").equals("Y") )
					{
						mi.DeviceStatus = true;
					}
					else
					{
						mi.DeviceStatus = false;
					}
					
					if( obj.getString("location_status").equals("Y") )
					{
						mi.LocationStatus = true;
					}
					else
					{
						mi.LocationStatus = false;
					}
					
					data.LostDeviceList.add( mi );
				}
			}
			
		}
		catch( Exception e )
		{
		}
		
		return data;
    }
    
	/**
	 * Returns a default FirmwareInfo when the reply is empty or "ERROR", or when parsing fails.
	 */
	static FirmwareInfo getFirmwareInfo( Context context, int bleSn, String bleType, String version )
    {
		FirmwareInfo data = new FirmwareInfo();
		JSONObject json = new JSONObject();
		
		try
		{
			String reqURL = AppConstants.API_SERVER_ADDR + "/main.php";
			
			HashMap<String,String> map = new HashMap<String,String>();
			map.put( "session", SessionState.getSessionKey(context) );
			map.put( "api", "get_firmware_info2" );
			map.put( "type", "GPER" );
			map.put( "ble_sn", bleSn + "" );
			map.put( "ble_type", bleType );
			map.put( "version", version );

			String p_result = postHttp( reqURL, 20000, map );

			AppUtil.setLog( "get_firmware_info2 data :: " + p_result );
	
			if( p_result == null || p_result.equals("") || p_result.equals("ERROR") )
			{
				return data;
			}
			else {
				json = new JSONObject( p_result );
					String setString = json.getString( "version" );
					
					String setVersion = setString;
					String[] setVersionList = setVersion.split( "\\." ); 
					int[] ver = new int[3];
					// Fewer than three parts or a non-numeric part throws inside the try, so the
					// caller gets the default FirmwareInfo.
					ver[0] = Integer.parseInt( setVersionList[0] );
					ver[1] = Integer.parseInt( setVersionList[1] );
					ver[2] = Integer.parseInt( setVersionList[2] );
					// Packs "major.minor.patch" into one comparable int: "1.2.3" gives 65536 + 512
					// + 3 = 66051. Each part must stay within 0–255, or it spills into the next
					// field, so "1.256.0" equals "2.0.0". Parts past the third are ignored.
					int setIndex = ver[0]*256*256 + ver[1]*256 + ver[2]; 
					
					data.a = setString;
					data.b = setIndex;
					data.c = json.getString( "firmware_url" );
					// d is set only for "Y". Otherwise it keeps its default.
					if( json.getString( "allow_downgrade" ).equals("Y") == true ) {
						data.d = true;
					}
			}
		}
		catch( Exception e ) {
			AppUtil.setLog( "get_firmware_info2 e :: " + e.getMessage() );
		}
		
		return data;
    }

	/**
	 * An empty or "ERROR" reply returns the default result without touching IsOk, Code or Message.
	 */
	static ResponseResult setDeviceBleSn( Context context, String deviceID, int bleSn )
    {
		ResponseResult data = new ResponseResult();
		JSONObject json = new JSONObject();
		String jsonData = "";
		
		try
		{
			String reqURL = AppConstants.API_SERVER_ADDR + "/api.php";
			
			HashMap<String,String> map = new HashMap<String,String>();
			map.put( "session", SessionState.getSessionKey(context) );
			map.put( "api", "set_device_ble_sn" );
			map.put( "device_id", deviceID );
			map.put( "ble_sn", bleSn + "" );

			String p_result = postHttp( reqURL, 20000, map );
			
			if( p_result != null && !p_result.equals("") && !p_result.equals("ERROR") )
			{
				json = new JSONObject( p_result );
				jsonData = json.getString( "result" );
				if( jsonData.equals( "OK" ) )
                {
			  		data.IsOk = true;
                }
				else
                {
					data.IsOk = false;
                }
				// code and message are required even when result is OK. If either is missing, the
				// catch runs and IsOk ends false, with Code "FAIL".
				data.Code = json.getString("code");
				data.Message = json.getString("message");
			}
		}
		catch( Exception e ) {
			data.IsOk = false;
			data.Code = "FAIL";
			data.Message = e.getMessage();
		}
		
		return data;
    }

    /**
     * Expects the decrypted text to hold at least four "/"-separated fields. With "X/12/34/5678",
     * a is "X", b is 12 and c is 34.
     */
    static LocationSummary parseCryptoLocation(Context context, String les ) {
		String get_str = "";
		
		LocationSummary locationSummary = new LocationSummary();
		
		try {
			get_str = CryptoUtil.decrypt( "YOUR_API_SECRET_KEY", les );
		}
		catch( Exception e ) {
			
		}
		
		// Parsing
        String[] temp_str = get_str.split("\\/");
        
        if( temp_str == null || temp_str.length < 4 ) {
	        locationSummary.a = "";
	        locationSummary.b = 0;
	        locationSummary.c = 0;
        	
        	return locationSummary;
        }
        
        locationSummary.a = temp_str[0];
        
        if( temp_str[1] == null ) {
	        locationSummary.b = 0;
        }
        else {
	        // A non-integer field throws NumberFormatException out of this method, since only the
	        // decrypt is guarded.
	        locationSummary.b = Integer.parseInt( temp_str[1] );
        }
        
        if( temp_str[2] == null ) {
	        locationSummary.c = 0;
        }
        else {
	        locationSummary.c = Integer.parseInt( temp_str[2] );
        }
        
        if( temp_str[3] == null ) {
	        long tmpLong = Long.parseLong("0");
        }
        else {
        	// The fourth field must still parse as a long, or the call throws.
        	long tmpLong = Long.parseLong(temp_str[3]);
        }
        
        return locationSummary;
    }

}
