/*
 * Wraps the app's server API and its local SQLite tables in static methods that turn JSON replies
 * into model objects and keep static caches. Most requests go through commApiServer, which sets
 * "api" and hands the map to postHttpWithSession. That method adds the session fields, posts a
 * URL-encoded form and returns the body, or an empty string. Callers treat null, empty and "ERROR"
 * as no reply and mostly turn server seconds into milliseconds. Getters fill the caches lazily;
 * setMyFamilyGroup, setGperList and the reset methods rebuild them, and many writes call
 * setMyFamilyGroup after a server OK. No shared state is synchronized.
 */
package com.vellario.android.gper.global;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Build;

import com.vellario.android.gper.global.cache.CachePrefs;
import com.vellario.android.gper.global.config.AppConstants;
import com.vellario.android.gper.global.model.AppConfig;
import com.vellario.android.gper.global.model.BeaconConfig;
import com.vellario.android.gper.global.model.BeaconDevice;
import com.vellario.android.gper.global.model.ResponseResult;
import com.vellario.android.gper.global.model.ServerStatus;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for the GPER server API: plain text fetch, login data parsing,
 * firmware lookup and device settings.
 */
public class GeofenceRepository {

    /**
     * Shared handle to the "mypref" store. LoginProcess, setGperList, requestLocationADay,
     * setNewsInfo, setNotifyLocation and updateMemberProtectionLocation each reassign it just
     * before reading it, so its value is whatever the last of them loaded; no method here reads it
     * without loading it first.
     */
    private static SharedPreferences preferences;

    /**
     * Groups whose imgStatus is "R", split off by setMyFamilyGroup and given members the same way
     * as familyGroups; only setMyFamilyGroup assigns it.
     */
    private static ArrayList<FamilyGroup> groupCache;
    /**
     * The main family group cache, null until setMyFamilyGroup first runs. getFamilyGroup,
     * getGroupInfo(Context, int) and the offline getMemberInfo load it on demand. getGroupIndex,
     * getGroupInfo(int) and getGroupSn only read what is already there and treat null as no
     * groups.
     */
    private static ArrayList<FamilyGroup> familyGroups;
    /**
     * Device members from gper_get_gper_list; null means not loaded yet. setGperList assigns it,
     * and getDeviceInfo(Context, ArrayList) also assigns its argument here, so both change what
     * getMyGperList returns. An empty list counts as loaded.
     */
    private static ArrayList<Group> memberList;
    /**
     * Shop catalogue built by getGoodsList on first use and reused while it is non-empty; no other
     * method here resets it.
     */
    private static ArrayList<ShopItem> goodsList;
    /**
     * Geofence cache, replaced by setGeofenceList, which resetGeofenceList calls after every
     * fetch, including failed ones.
     */
    private static ArrayList<Geofence> geofences;
    /**
     * One BeaconDevice per device member, in the order getMyGperList had when getBeaconList built
     * it; rebuilt on refresh or when empty.
     */
    private static ArrayList<BeaconDevice> beaconList;
    /**
     * Cached SHOP_EVENT notices; getNoticeList serves them without a request while the list is
     * non-empty.
     */
    private static ArrayList<NoticeItem> shopEventNotices;
    /**
     * Member settings cache; resetMemberSettings replaces it after every fetch, and
     * getMemberSettings loads it when null or when forced.
     */
    private static ArrayList<MemberSetting> memberSettings;
    /**
     * Per-beacon lists of sharing members, built by getSharedBeaconList.
     */
    private static ArrayList<SharedBeaconGroup> sharedBeaconList;

    /**
     * In-memory copy of LOGIN_COUNT from mypref; -1 means the preference has not been read yet in
     * this process.
     */
    private static int selectedIndex = -1;
    /**
     * Millisecond date of the last chat row that getChattingData compared; 0 means unset. It
     * survives between calls and is exposed through getPrevDate and setPrevDate.
     */
    private static long prevDate = 0;

    /**
     * Server counts from get_news_info, replaced wholesale by setNewsInfo; see there for which
     * field holds which count.
     */
    private static PagingState newsInfo = new PagingState();

    /**
     * Fetches strURL with a plain GET and returns the body text. Any non-200 status, a malformed
     * URL or a network error gives an empty string, and the swallowed exception means callers
     * cannot tell a failure from an empty page.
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

                // getResponseCode sends the request and waits for the status line; only a 200
                // reply is read, any other status leaves the builder empty.
                int responseCode = conn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    while(true){
                        line = br.readLine();
                        if(line == null)
                            break;

                        // readLine strips line terminators, so one "\n" is added back after every
                        // line, including the last; a one-line body "OK" returns "OK\n".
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
     * Builds the signed-in user's GperDataSet either from the server (isSub false) or from the
     * JSON that an earlier online login cached (isSub true). The online path posts
     * gper_login_process and writes my_info, group_info and family_info into CachePrefs, so the
     * offline path replays what the last online login stored. Parsing runs in three stages with
     * separate catches: the login request, the user's own record, then groups, family, items and
     * lost devices. A failure in a later stage keeps what the earlier stages filled in.
     */
    public static GperDataSet LoginProcess( Context context, boolean isSub, String reg_id )
    {
		GperDataSet data = new GperDataSet();
		JSONObject response = new JSONObject();
		String jsonData = "";
		
		// Loaded first because the stored "USN" goes out with the login; when none has been saved,
		// -1 is sent.
		preferences = context.getSharedPreferences( "mypref", Context.MODE_PRIVATE );
		
		if( isSub == false ) {
			try {
				HashMap<String, String> map = new HashMap<String, String>();
		
				map.put( "usn", preferences.getInt("USN", -1) + "" );
		
				// The certificate text joins reg_id and the current time in whole seconds, e.g.
				// reg_id "abc" at 5000 ms gives "abc||5"; the text is encrypted before it goes
				// into the map.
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
	
				// commApiServer adds "api" to this map, and postHttpWithSession adds session,
				// platform and app_info before posting.
				String result = commApiServer( context, "gper_login_process", map );
	
				// A reply that is not JSON throws here and the catch below sets Usn -1; response
				// then stays the empty JSONObject, so the next stage finds no my_info and returns
				// early with that Usn. An empty or "ERROR" reply skips parsing and ends the same
				// way, but with Usn at its default.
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
                data.MyInfo.Usn = -1;
                data.MyInfo.GlobalNumber = "";
			}
		}
		
		try
		{
			JSONObject json;
			
			// Offline mode reads the my_info object saved by the last successful online login;
			// text that is not a JSON object throws, and the JSONException catch returns data
			// still empty.
			if( isSub == true ) {
				jsonData = CachePrefs.getInfoData( context, "CACHE_MY_INFO" );
				json = new JSONObject( jsonData );
			}
			else {
				// On the online path response is the parsed reply, or an empty JSONObject when the
				// request failed, in which case getJSONObject throws and the catch returns data.
				// The record is cached only when the server said OK, so a rejected login keeps the
				// older cache.
				json = response.getJSONObject("my_info");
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
			
			// Every field below is required: getString, getInt and getLong throw on a missing key,
			// and the JSONException catch then returns data with only the fields set so far and no
			// groups.
			data.MyInfo.Platform = json.getString("platform");
			data.MyInfo.PartnerSn = json.getInt("partner_sn");
			data.MyInfo.PartnerType = json.getString("partner_type");
			data.MyInfo.ObjectStatus = json.getInt("object_status");
			data.MyInfo.AppInfo = json.getString("app_info");
			data.MyInfo.Usn = json.getInt("usn");
			data.MyInfo.RegId = json.getString("reg_id");
			// Server times come in seconds; multiplying by 1000 gives milliseconds, the unit
			// Date.getTime() uses, e.g. 1500 becomes 1500000.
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
			// The user's own location window is fixed rather than read: no live days and the
			// maximum history days from SERVER_SETTINGS, which resetServerSettings fills.
			data.MyInfo.LocationDays = 0;
			data.MyInfo.LocationHistoryDays = AppConstants.SERVER_SETTINGS.LOCATION_DAYS_MAX;
			
			data.MyInfo.DeviceSettings = json.getString("device_settings");
			
			// Flags arrive as text and only an exact "Y" gives true; "y", "1" or an empty string
			// all read as false.
			if( json.getString("device_status").equals("Y") )
            {
				data.MyInfo.DeviceStatus = true;
            }
			else
            {
				data.MyInfo.DeviceStatus = false;
            }
			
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
				// The marker is the local file name ImageFileCache derives from the full
				// attachment URL built from the server address, the record's path and its image
				// name; an empty image name gives an empty marker instead.
				String imgURI = AppConstants.ATTACH_SERVER_ADDR + "/" + data.MyInfo.Path + "/" + data.MyInfo.ImgName;
				ImageFileCache iFileCache = new ImageFileCache( context, imgURI );
				data.MyInfo.ImgMarker = iFileCache.convertUrlToFileName(imgURI);
				
				AppUtil.setLog( "img_url :: " + imgURI );
				AppUtil.setLog( "img_path :: " + data.MyInfo.ImgMarker );
			}
			else {
				data.MyInfo.ImgMarker = "";
			}
			
			// A USN of 0 or below is treated as no account, so groups, family, items and lost
			// devices are not loaded.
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
			
			// Offline mode reads the cached copy again. Online mode caches group_info as soon as
			// it is read, even when the login result was not OK, unlike my_info above.
			if( isSub == true ) {
				jsonData = CachePrefs.getInfoData( context, "CACHE_GROUP_INFO" );
				jarray = new JSONArray( jsonData );
			}
			else {
				// getJSONArray throws when group_info is missing, which ends this whole stage
				// before family_info is read.
				jarray = response.getJSONArray("group_info");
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
						// Each member_item entry must carry usn, buy_sn and valid_date or the
						// stage stops; a null member_item is skipped by the isNull check.
						JSONArray jarray_1 = obj.getJSONArray( "member_item" );
						
						for( int j = 0; j < jarray_1.length(); j++ ) {
							JSONObject memberItem = jarray_1.getJSONObject( j );
							
							IndexTime it = new IndexTime();
							memberItem.getInt("usn");
							it.index = memberItem.getInt("buy_sn");
							it.time = memberItem.getLong("valid_date") * 1000;

							menu_limit_list.add( it );
						}
					}

					FamilyGroup gi = new FamilyGroup();
		
					// FamilyGroup.usn holds the group's serial (group_sn), not a user number;
					// getGroupInfo, getGroupSn and setMyFamilyGroup all match groups on this
					// field.
					gi.usn = obj.getInt("group_sn"); 
					gi.name = obj.getString("group_name");
					// These keys are read and dropped, so a reply missing any of them is rejected
					// the same way as one missing a stored field.
					obj.getInt("mode");
                    gi.imgStatus = obj.getString("status");
                    obj.getInt("invite_usn");
                    obj.getInt("master_usn");
                    obj.getString("master_phone");
                    obj.getString("master_name");
                    obj.getString("master_image");
                    obj.getInt("max_member");
					// These groups come back with empty member lists; setMyFamilyGroup is the
					// method that attaches members to groups.
					gi.members = new ArrayList<>();
		
					data.GroupList.add( gi );
				}
	        }
	        
			// Family members follow the same cache-or-server rule as the groups, and online mode
			// caches them whatever the login result.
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
		
					// The last location is decrypted before the Group is built and copied only for
					// members whose type is not "NORMAL"; a non-numeric field makes parseLocation
					// throw and ends this stage.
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
					mi.Geofence = obj.getInt("geofence");
					mi.Battery = obj.getInt("battery");
					mi.DeviceSettings = obj.getString("device_settings");
		            // ValidDate is kept as sent here, while the user's own record, setGperList and
		            // getMemberInfo multiply valid_date by 1000, so its unit depends on which
		            // method built the Group.
		            mi.ValidDate = obj.getLong("valid_date");
		            
		            // Location, premium and interval fields are read only for non-NORMAL members,
		            // so NORMAL members keep Group's defaults and their records need not carry
		            // those keys.
		            if( !mi.Type.equals("NORMAL") ) {
			            mi.LastLatitude = location_info.latitude;
			            mi.LastLongitude = location_info.longitude;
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
				// Rebuilds the static beacon list after login. This can trigger gper_get_gper_list
				// and one get_ble_device_info request per device, and any failure is dropped so
				// the login result is still returned.
				getBeaconList( context, true );
			}
			catch( Exception e ) {
				e.getStackTrace();
			}
			
			// The item, subscription and lost-device sections exist only on the online path;
			// offline, response is an empty JSONObject, isNull is true and all three are skipped.
			if( response.isNull("item_info_have") == false ) {
				jarray = response.getJSONArray("item_info_have");
				
				for( int i = 0; i < jarray.length(); i++ ) {
					JSONObject obj = jarray.getJSONObject( i );
					
					// Serial, group, price, name, type, dates and extras are copied; the other
					// keys are only read, so each must be present along with rebuy, auto_rebuy and
					// expire, or the stage stops.
					InventoryInfo ii = new InventoryInfo();
					ii.bsn = obj.getInt("bsn");
					ii.groupSn = obj.getInt("group_sn");
					obj.getString("group_name");
					ii.groupUsn = obj.getInt("group_usn");
                    ii.goodsSn = obj.getInt("goods_sn");
                    ii.price = obj.getInt("price");
                    obj.getInt("valid_day");
                    obj.getInt("item_sn");
                    ii.itemName = obj.getString("item_name");
                    obj.getString("item_desc");
                    ii.itemType = obj.getString("item_type");
                    ii.buyType = obj.getString("buy_type");  // 구매형태
                    // buy_date and valid_date go from seconds to milliseconds; prices and serials
                    // keep the server's values.
                    ii.buyDate = obj.getLong("buy_date") * 1000;
                    ii.validDate = obj.getLong("valid_date") * 1000;
                    ii.extraVar1 = obj.getString("extra_var_1");
                    ii.extraVar2 = obj.getString("extra_var_2");
                    ii.extraVar3 = obj.getString("extra_var_3");
                    ii.extraVar4 = obj.getString("extra_var_4");
                    ii.extraVar5 = obj.getString("extra_var_5");
                    ii.extraVar6 = obj.getString("extra_var_6");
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
			
			// Same parsing as item_info_have, filling ItemFunctionList instead.
			if( response.isNull("item_info_function") == false ) {
				jarray = response.getJSONArray("item_info_function");
				
				for( int i = 0; i < jarray.length(); i++ ) {
					JSONObject obj = jarray.getJSONObject( i );
					
					InventoryInfo ii = new InventoryInfo();
					ii.bsn = obj.getInt("bsn");
					ii.groupSn = obj.getInt("group_sn");
					obj.getString("group_name");
					ii.groupUsn = obj.getInt("group_usn");
                    ii.goodsSn = obj.getInt("goods_sn");
                    ii.price = obj.getInt("price");
                    obj.getInt("valid_day");
                    obj.getInt("item_sn");
                    ii.itemName = obj.getString("item_name");
                    obj.getString("item_desc");
                    ii.itemType = obj.getString("item_type");
                    ii.buyType = obj.getString("buy_type");  // 구매형태
                    ii.buyDate = obj.getLong("buy_date") * 1000;
                    ii.validDate = obj.getLong("valid_date") * 1000;
                    ii.extraVar1 = obj.getString("extra_var_1");
                    ii.extraVar2 = obj.getString("extra_var_2");
                    ii.extraVar3 = obj.getString("extra_var_3");
                    ii.extraVar4 = obj.getString("extra_var_4");
                    ii.extraVar5 = obj.getString("extra_var_5");
                    ii.extraVar6 = obj.getString("extra_var_6");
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
			
			// Lost-device entries carry only identity, group, mode, version, lost status, buy
			// serial and two flags; every other field of the Group keeps its default.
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
		
		// Errors in the last stage are dropped, so data can come back with groups filled but
		// family, item or lost-device lists cut short.
		return data;
    }
    
	/**
	 * Asks the server which firmware a BLE device should run and returns its version text, a
	 * packed versionCode, the download URL and the downgrade flag. It calls postHttp directly with
	 * only the session key added by hand, so platform and app_info are not sent. Any failure
	 * returns FirmwareInfo with its constructed values, since every field is assigned only after
	 * the version parses.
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

			// 20000 ms is the connect timeout.
			String p_result = postHttp( reqURL, 20000, map );

			AppUtil.setLog( "get_firmware_info2 data :: " + p_result );
	
			// postHttp never returns null; an empty string means a network error or a non-200
			// status.
			if( p_result == null || p_result.equals("") || p_result.equals("ERROR") )
			{
				return data;
			}
			else {
				json = new JSONObject( p_result );
					String setString = json.getString( "version" );
					
					String setVersion = setString;
					// The version needs at least three dot-separated numeric parts; fewer parts or
					// a non-number throw, and the catch logs the message before any field of data
					// is set.
					String[] setVersionList = setVersion.split( "\\." ); 
					int[] ver = new int[3];
					ver[0] = Integer.parseInt( setVersionList[0] );
					ver[1] = Integer.parseInt( setVersionList[1] );
					ver[2] = Integer.parseInt( setVersionList[2] );
					// Packs major.minor.patch into one int with 8 bits for minor and patch, e.g.
					// "1.2.3" gives 1*65536 + 2*256 + 3 = 66051, so versions compare as plain
					// integers while minor and patch stay below 256.
					int setIndex = ver[0]*256*256 + ver[1]*256 + ver[2]; 
					
					data.version = setString;
					data.versionCode = setIndex;
					data.url = json.getString( "firmware_url" );
					// forceUpdate is set only for "Y". Otherwise it keeps its default.
					if( json.getString( "allow_downgrade" ).equals("Y") == true ) {
						data.forceUpdate = true;
					}
			}
		}
		catch( Exception e ) {
			AppUtil.setLog( "get_firmware_info2 e :: " + e.getMessage() );
		}
		
		return data;
    }

	/**
	 * Links a device ID to a BLE serial through api.php and returns the server's result, code and
	 * message. Any exception, including a missing code or message key after the result was read,
	 * turns the result into IsOk false with Code "FAIL" and the exception text as Message.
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
     * label is "X", start is 12 and end is 34.
     */
    static LocationSummary parseCryptoLocation(Context context, String les ) {
		String get_str = "";
		
		LocationSummary locationSummary = new LocationSummary();
		
		try {
			// A failed decrypt leaves get_str empty, which splits into one empty field and so
			// takes the short-input branch below.
			get_str = CryptoUtil.decrypt( "YOUR_API_SECRET_KEY", les );
		}
		catch( Exception e ) {
			
		}
		
		// Parsing
        String[] temp_str = get_str.split("\\/");
        
        if( temp_str == null || temp_str.length < 4 ) {
	        locationSummary.label = "";
	        locationSummary.start = 0;
	        locationSummary.end = 0;
        	
        	return locationSummary;
        }
        
        locationSummary.label = temp_str[0];
        
        // split never yields null elements, so these fields always reach parseInt; a field that is
        // not a whole number throws NumberFormatException out of this method, and so does a fourth
        // field that is not a whole number.
        if( temp_str[1] == null ) {
	        locationSummary.start = 0;
        }
        else {
	        locationSummary.start = Integer.parseInt( temp_str[1] );
        }
        
        if( temp_str[2] == null ) {
	        locationSummary.end = 0;
        }
        else {
	        locationSummary.end = Integer.parseInt( temp_str[2] );
        }
        
        if( temp_str[3] == null ) {
	        long tmpLong = Long.parseLong("0");
        }
        else {
        	long tmpLong = Long.parseLong(temp_str[3]);
        }
        
        return locationSummary;
    }

    /**
     * Posts get_device_info for one BLE device to api.php and reads the device keys from the
     * reply; a missing key or a failed request is only logged. The returned EmptyPlaceholder2 is
     * the one created on the first line.
     */
    static EmptyPlaceholder2 getDeviceInfo2(Context context, int bleSn, String bleType) {
        EmptyPlaceholder2 empty = new EmptyPlaceholder2();
        try {
            String url = AppConstants.API_SERVER_ADDR + "/api.php";
            HashMap<String, String> req = new HashMap<>();
            req.put("session", SessionState.getSessionKey(context));
            req.put("api", "get_device_info");
            req.put("ble_sn", "" + bleSn);
            req.put("ble_type", bleType);
            String ret = postHttp(url, 20 * 1000, req);

            if (ret != null && !ret.equals("") && !ret.equals("ERROR")) {
                JSONObject json = new JSONObject(ret);
                json.getInt("device_sn");
                json.getString("device_type");
                json.getString("app_eui");
                json.getString("device_id");
                json.getString("app_key");
                json.getInt("ble_sn");
                json.getString("ble_type");
                json.getString("status");
                json.getLong("reg_date");
            }
        } catch (Exception ignored) {
            AppUtil.setLog("getDeviceInfo Error : " + ignored.getMessage());
        }

        return empty;
    }

    /**
     * Posts data as URL-encoded form text to addr and returns the body, each line followed by
     * "\n". It first writes session, platform and app_info into the caller's map, replacing values
     * already there, and the body always opens with the fixed api_system field. A non-200 status
     * gives an empty string, and any exception is swallowed, returning whatever text was read
     * before it.
     */
    static String postHttpWithSession(Context context, String addr, int timeout, HashMap<String, String> data) {
        HttpURLConnection conn = null;
        StringBuilder log = new StringBuilder();
        AppUtil.setStrictMode();
        try {
            // data must not be null: put runs before the null check below, and a null map throws
            // into the catch, which returns an empty string.
            data.put("session", SessionState.getSessionKey(context));
            data.put("platform", SessionState.getPlatform(context));
            data.put("app_info", SessionState.getAppInfo(context));
            URL url = new URL(addr);
            conn = (HttpURLConnection) url.openConnection();
            if (conn == null) {
                return "";
            }

            StringBuilder params = new StringBuilder();
            // Keys and values are encoded as UTF-8; a null value makes URLEncoder throw and ends
            // the request with an empty result. HashMap iteration order is unspecified, so fields
            // after api_system can come in any order.
            params.append(URLEncoder.encode("api_system", "UTF-8")).append("=").append(URLEncoder.encode("CATCHLOCSDK", "UTF-8"));
            if (data != null && data.size() > 0) {
                for (String key : data.keySet()) {
                    String value = data.get(key);
                    params.append("&").append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(value, "UTF-8"));
                }
            }

            // Only the connect timeout is set, in milliseconds; commApiServer passes 20 * 1000 =
            // 20000.
            conn.setConnectTimeout(timeout);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // Writing the body sends the request; writer and stream are closed before
            // getResponseCode reads the status.
            OutputStream os = conn.getOutputStream();
            BufferedWriter buf = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            buf.write(params.toString());
            buf.flush();
            buf.close();
            os.close();

            int responseCode = conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                String line;
                // The reply is read as UTF-8, unlike postHttp, which uses the platform's default
                // charset.
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                while ((line = br.readLine()) != null) {
                    log.append(line + "\n");
                }
                br.close();
            }
        } catch (Exception e) {
        } finally {
            // disconnect sits in finally, so the connection is released after both success and
            // exceptions.
            if (conn != null) {
                conn.disconnect();
            }
        }

        return log.toString();
    }

    /**
     * Sends data and files as multipart/form-data with the fixed boundary "*****" and returns the
     * reply text, or an empty string on a non-200 status or any exception. Like
     * postHttpWithSession it adds session, platform and app_info to the caller's map. The
     * api_system part goes first, then every data entry, then every file, then the closing
     * delimiter. files maps a form field name to a local path, which is read from disk and also
     * sent as the filename.
     */
    static String postMultipart(Context context, String addr, int timeout, HashMap<String, String> data, HashMap<String, String> files) {
        String boundary = "*****";
        HttpURLConnection conn = null;
        try {
            data.put("session", SessionState.getSessionKey(context));
            data.put("platform", SessionState.getPlatform(context));
            data.put("app_info", SessionState.getAppInfo(context));
            URL url = new URL(addr);

            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");

            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("ENCTYPE", "multipart/form-data");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            int bufferSize = 1024;
            byte[] buffer;
            int size;
            int length;

            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            // Each part is "--boundary", a Content-Disposition line, a blank line, the value and
            // CRLF. Values go out as UTF-8 bytes, but header lines use writeBytes, which keeps
            // only the low byte of each char, so keys and file paths should be ASCII.
            dos.writeBytes("--" + boundary + "\r\n");
            dos.writeBytes("Content-Disposition: form-data; name=\"api_system\"" + "\r\n");
            dos.writeBytes("\r\n");
            dos.writeBytes("CATCHLOCSDK");
            dos.writeBytes("\r\n");

            if (data != null && data.size() > 0) {
                Iterator<Entry<String, String>> i = data.entrySet().iterator();
                while (i.hasNext()) {
                    Entry<String, String> entry = i.next();

                    dos.writeBytes("--" + boundary + "\r\n");
                    dos.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + "\r\n");
                    dos.writeBytes("\r\n");
                    dos.write(entry.getValue().getBytes("UTF-8"));
                    dos.writeBytes("\r\n");
                }
            }

            if (files != null && files.size() > 0) {
                Iterator<Entry<String, String>> i = files.entrySet().iterator();
                while (i.hasNext()) {
                    Entry<String, String> entry = i.next();

                    dos.writeBytes("--" + boundary + "\r\n");
                    dos.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\";filename=\"" + entry.getValue() + "\"" + "\r\n");
                    dos.writeBytes("\r\n");

                    // The file is copied in chunks of at most 1024 bytes sized by available(), and
                    // the loop stops when read returns 0 or -1.
                    FileInputStream fin = new FileInputStream(entry.getValue());
                    size = Math.min(fin.available(), bufferSize);
                    buffer = new byte[size];
                    length = fin.read(buffer, 0, size);
                    while (length > 0) {
                        dos.write(buffer, 0, size);
                        size = Math.min(fin.available(), bufferSize);
                        length = fin.read(buffer, 0, size);
                    }
                    dos.writeBytes("\r\n");
                    fin.close();
                }
            }
            // The delimiter with a trailing "--" marks the end of the form, as multipart framing
            // requires.
            dos.writeBytes("--" + boundary + "--" + "\r\n");

            dos.flush();
            dos.close();

            int responseCode = conn.getResponseCode();

            StringBuilder log = new StringBuilder();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                while ((line = br.readLine()) != null) {
                    log.append(line + "\n");
                }
                br.close();

                return log.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return "";
    }

    /**
     * Same URL-encoded POST as postHttpWithSession but without adding session fields, so the
     * caller puts whatever the endpoint needs into data, and a null data map is allowed. The reply
     * is read with the platform default charset, every line gets "\n", and errors are logged and
     * turn into an empty string.
     */
    static String postHttp(String addr, int timeout, HashMap<String, String> data) {
        HttpURLConnection conn = null;
        StringBuilder log = new StringBuilder();

        try {
            URL url = new URL(addr);
            conn = (HttpURLConnection) url.openConnection();
            if (conn == null) {
                return "";
            }

            StringBuilder params = new StringBuilder();
            params.append(URLEncoder.encode("api_system", "UTF-8")).append("=").append(URLEncoder.encode("CATCHLOCSDK", "UTF-8"));
            if (data != null && data.size() > 0) {
                for (String key : data.keySet()) {
                    String value = data.get(key);
                    params.append("&").append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(value, "UTF-8"));
                }
            }

            conn.setConnectTimeout(timeout);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            OutputStream os = conn.getOutputStream();
            BufferedWriter buf = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            buf.write(params.toString());
            buf.flush();
            buf.close();
            os.close();

            int responseCode = conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                while ((line = br.readLine()) != null) {
                    log.append(line + "\n");
                }
                br.close();
            }
        } catch (Exception e) {
            AppUtil.setLog("postHttp Error : " + e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return log.toString();
    }

    /**
     * Decrypts a location string into a GeoPoint; null or empty input returns a fresh GeoPoint
     * without trying to decrypt.
     */
    static GeoPoint parseLocation(Context context, String sv) {
        GeoPoint point = new GeoPoint();
        if (sv == null || sv.equals("")) {
            return point;
        }

        String desString = "";
        try {
            desString = CryptoUtil.decrypt("DECRYPT_KEY_PLACEHOLDER", sv);
        } catch (Exception ignored) {
        }

        // Decrypted format: latitude/longitude/timestamp
        String[] str = desString.split("\\/");
        // Fewer than three fields, which includes a failed decrypt leaving desString empty, set
        // all three values to 0. With "12.5/127.25/1500" the point gets latitude 12.5, longitude
        // 127.25 and timestamp 1500; a field that is not a number throws out of this method.
        if (str == null || str.length < 3) {
            point.latitude = 0;
            point.longitude = 0;
            point.timestamp = 0;
        } else {
            point.latitude = Double.parseDouble(str[0]);
            point.longitude = Double.parseDouble(str[1]);
            point.timestamp = Long.parseLong(str[2]);
        }

        return point;
    }

    /**
     * Asks the server to cancel the subscription on a BLE device; IsOk is true only when result is
     * "OK". An empty or "ERROR" reply leaves the ResponseResult defaults, and only an exception
     * fills Code and Message.
     */
    public static ResponseResult cancelSubscription(Context context, int usn, int bleSn, String action) {
        ResponseResult response = new ResponseResult();

        try {
            HashMap<String, String> args = new HashMap<>();

            args.put("usn", "" + usn);
            args.put("ble_sn", "" + bleSn);
            args.put("action", "" + action);

            // The same command is sent by setSubscriptionCancelBleSn, there without usn and
            // action.
            String result = commApiServer(context, "set_subscription_cancel_ble_sn", args);

            if ((result != null) && (!result.equals("")) && (!result.equals("ERROR")))
                response.IsOk = new JSONObject(result).getString("result").equals("OK");
        }
        catch(Exception e) {
            response.IsOk = false;
            response.Code = "FAIL";
            response.Message = e.getMessage();
        }

        return response;
    }

    /**
     * Requests SMS certification for a phone number and returns the server's result text as the
     * token; every failure, including a non-JSON reply, returns an empty string.
     */
    public static String certificationSMS(Context context, String phone) {

        String token = "";
        try {
            HashMap<String, String> post = new HashMap<>();
            post.put("phone", "" + phone);
            // This value does not reach the server: postHttpWithSession puts
            // SessionState.getPlatform under the same key before sending.
            post.put("platform", "ANDROID");

            String result = GeofenceRepository.commApiServer(context, "certification_sms_gper2", post);

            if (result != null && !result.equals("") && !result.equals("ERROR")) {
                JSONObject json = new JSONObject(result);

                String result1 = json.getString("result");

                token = result1;
            }

        } catch (Exception ignored) {
        }

        return token;
    }

    // 회원 비밀번호 변경
    public static ResponseResult changeMemberPassword(Context context, int usn, String type, String passwordPrev, String passwordNew) {
        // Sends the old and new passwords for an account through change_password. Code gets the
        // raw result text, and Usn and Message come from the reply; a missing key after result
        // throws, and the catch then sets IsOk false even after an OK.
        ResponseResult res = new ResponseResult();
        try {
            HashMap<String, String> post = new HashMap<>();
            post.put("usn", "" + usn);
            post.put("type", "" + type);
            post.put("user_pwd_prev", "" + passwordPrev);
            post.put("user_pwd_new", "" + passwordNew);

            String result = commApiServer(context, "change_password", post);

            if (result != null && !result.equals("") && !result.equals("ERROR")) {
                JSONObject json = new JSONObject(result);

                if (json.getString("result").equals("OK")) {
                    res.IsOk = true;
                } else {
                    res.IsOk = false;
                }

                res.Usn = json.getInt("usn");
                res.Code = json.getString("result");
                res.Message = json.getString("message");
            }
        } catch (Exception e) {
            res.IsOk = false;
            res.Code = "FAIL";
            res.Message = e.getMessage();
        }

        return res;
    }

    // 중복 ID 확인
    public static boolean checkJoinedId(Context context, String token) {
        // True only when the server reports a count above zero for the token; an error, an empty
        // reply or a non-JSON reply all read as not joined.
        boolean joined = false;
        try {
            HashMap<String, String> post = new HashMap<>();
            post.put("token", "" + token);

            String result = commApiServer(context, "check_joined_id", post);

            if (result != null && !result.equals("") && !result.equals("ERROR")) {
                JSONObject json = new JSONObject(result);

                int count = json.getInt("count");

                if (count > 0) {
                    joined = true;
                }
            }

        } catch (Exception ignored) {
        }

        return joined;
    }
    /**
     * Checks whether a device serial is registered. The server marks a hit with the text "true",
     * and only then is group_sn copied; failures are logged and IsOk keeps its default.
     */
    public static ResponseResult checkRegistGper(Context context, int gperSn) {
        ResponseResult res = new ResponseResult();
        try {
            HashMap<String, String> post = new HashMap<>();
            post.put("ble_sn", "" + gperSn);

            String result = commApiServer(context, "gper_check_regist_gper_app", post);

            if (result != null && !result.equals("") && !result.equals("ERROR")) {
                JSONObject json = new JSONObject(result);

                if (json.getString("result").equals("true")) {
                    res.IsOk = true;
                    res.GroupSn = json.getInt("group_sn");
                } else {
                    res.IsOk = false;
                }

            }
        } catch (Exception e) {
            AppUtil.setLog("EXCEPTION : " + e.getMessage());
        }

        return res;
    }

    // 서버 상태 체크
    public static ServerStatus checkServerStatus(Context context) {
        // Decides whether the service can be used, with four outcomes. No network gives OFFLINE
        // with a fixed message and no request; an empty reply gives EMERGENCY; the text
        // SERVER_FAIL, which commApiServer returns when its request throws, gives OFFLINE; and a
        // reply starting with "SERVER_STOP::" carries a JSON stop notice. Any other reply leaves
        // ServerStatus with its constructed values.
        ServerStatus status = new ServerStatus();

        // AppUtil.getNetworkStatus returning 0 is taken as no connection at all.
        boolean networkType = AppUtil.getNetworkStatus(context) == 0;
        if (networkType) {
            status.Status = false;
            status.Type = "OFFLINE";
            status.FromDate = 0;
            status.ToDate = 0;
            status.Message = "\ub124\ud2b8\uc6cc\ud06c\uc5d0 \uc5f0\uacb0\ub418\uc9c0 \uc54a\uc544\uc11c \uc624\ud504\ub77c\uc778\uc73c\ub85c \uc9c0\ud37c\ub97c \uc0ac\uc6a9\ud569\ub2c8\ub2e4. \ubcf4\uc720 \uc544\uc774\ud15c\uc740 \ub124\ud2b8\uc6cc\ud06c\uc5d0 \uc5f0\uacb0\ub420 \ub54c\uae4c\uc9c0 \ub3d9\uc791\ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.";
        } else {
            HashMap<String, String> post = new HashMap<>();
            // The reply is handled as raw text first, not parsed as JSON.
            String code = commApiServer(context, "check_server_status", post);

            if (code == null || code.equals("")) {
                status.Status = false;
                status.Type = "EMERGENCY";
                status.FromDate = 0;
                status.ToDate = 0;
                status.Message = context.getString(R.string.server_status_emergency);
            } else {
                if (code.equals("SERVER_FAIL")) {
                    status.Status = false;
                    status.Type = "OFFLINE";
                    status.FromDate = 0;
                    status.ToDate = 0;
                    status.Message = context.getString(R.string.famy_string_0362);
                } else {
                    // The first 13 characters are the marker, so "SERVER_STOP::{...}" yields the
                    // JSON after it; status "STOP" blocks use, while any other status sets Status
                    // true.
                    if (code.length() >= 13 && code.substring(0, 13).equals("SERVER_STOP::")) {
                        try {
                            String json = code.substring(13);
                            JSONObject stopInfo = new JSONObject(json);
                            if (stopInfo.getString("status").equals("STOP")) {
                                status.Status = false;
                            } else {
                                status.Status = true;
                            }
                            status.Type = stopInfo.getString("type");
                            // from and to arrive in seconds and become milliseconds for the date
                            // formatting below.
                            status.FromDate = stopInfo.getLong("from") * 1000L;
                            status.ToDate = stopInfo.getLong("to") * 1000L;

                            long now = new Date().getTime();
                            long total = status.ToDate - status.FromDate;
                            long used = now - status.FromDate;
                            long spare = status.ToDate - now;

                            long totalMin = total / (60 * 1000);
                            long usedMin = used / (60 * 1000);
                            long spareMin = spare / (60 * 1000);

                            // Only a REGULAR stop gets a formatted message with weekday, start and
                            // end; every other type uses the emergency text.
                            if (status.Type.equals("REGULAR")) {
                                status.Message = context.getString(R.string.server_status_regular,
                                        "" + AppUtil.getDateWeekday(context, status.FromDate, 0),
                                        AppUtil.setDateToDisp(context, status.FromDate, 2),
                                        AppUtil.setDateToDisp(context, status.ToDate, 2));
                            } else {
                                status.Message = context.getString(R.string.server_status_emergency);
                            }

                            if (status.FromDate > 0 && status.ToDate > 0) {
                                status.Message = "" + status.Message;
                            }

                        } catch (JSONException e) {
                            // A malformed notice keeps whatever fields were set before the error.
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        return status;
    }

    // ios 영수증 테스트
    public static void check_ios_receipt(Context context) {

        // Sends the a_test command and ignores both the reply and any error.
        try {
            HashMap<String, String> post = new HashMap<>();

            commApiServer(context, "a_test", post);
        } catch (Exception ignored) {
        }
    }

    /**
     * FamilyGroup 리스트 복제
     */
    public static ArrayList<FamilyGroup> cloneFamilyGroup(Context context) {
        // Takes whatever getFamilyGroup returns, which may first trigger a full setMyFamilyGroup
        // load.
        ArrayList<FamilyGroup> o = GeofenceRepository.getFamilyGroup(context);
        ArrayList<FamilyGroup> clone = new ArrayList<>();
        if (o != null && o.size() > 0) {
            // ArrayList.clone copies only the list, so each FamilyGroup here is the object
            // familyGroups holds; giving each its own copy of members, and then rebuilding the
            // cache below, leaves the returned list unshared, though the Group objects inside are
            // the same instances.
            clone = (ArrayList<FamilyGroup>) o.clone();
            for (int i = 0; i < o.size(); i++) {
                FamilyGroup group = clone.get(i);
                group.members = (ArrayList<Group>) o.get(i).members.clone();
            }

            // The rebuild gives familyGroups fresh objects from the server, so the caller's copy
            // keeps the state from before this call.
            GeofenceRepository.setMyFamilyGroup(context, null, null);
        }

        return clone;
    }

    // 서버 명령어 실행.
    public static String commApiServer(Context context, String cmd, HashMap<String, String> req) {
        // Sends one command to main.php with a 20-second connect timeout and returns the reply
        // text. req is changed in place: "api" is set to cmd here and the session fields are added
        // further down. postHttpWithSession already turns network errors into an empty string, so
        // "SERVER_FAIL" comes back only when something throws before or around that call, such as
        // a null req.
        String ret;

        try {
            String url = AppConstants.API_SERVER_ADDR + "/main.php";
            // Overwrites any "api" the caller put in the map, such as the one getDeviceType sets
            // itself.
            req.put("api", cmd);
            ret = postHttpWithSession(context, url, 20 * 1000, req);

            AppUtil.setLog("commApiServer : " + cmd);

            if (ret != null && !ret.equals("")) {
                ret.equals("ERROR");
            }
        } catch (Exception e) {
            ret = "SERVER_FAIL";
            AppUtil.setLog("commApiServer Exception[" + cmd + "] : " + e.getMessage());
        }

        return ret;
    }

    /**
     * Reads a device's auto-rebuy setting. With result "SUCCESS" and auto_rebuy "Y", IsOk is true
     * and Message holds the price text; "SUCCESS" with any other flag gives IsOk false and Message
     * "0"; any other result only sets IsOk false. Code stays "OK" in every case because nothing
     * assigns it later.
     */
    public static ResponseResult getAutoRebuy(Context context, int gperSn) {
        ResponseResult result = new ResponseResult();
        result.Code = "OK";
        result.Message = "";

        try {
            HashMap<String, String> post = new HashMap<>();
            post.put("ble_sn", "" + gperSn);

            String response = GeofenceRepository.commApiServer(context, "get_auto_rebuy", post);

            if (response != null && !response.equals("") && !response.equals("ERROR")) {
                JSONObject json = new JSONObject(response);

                if (json.getString("result").equals("SUCCESS")) {
                    if (json.getString("auto_rebuy").equals("Y")) {
                        result.IsOk = true;
                        result.Message = json.getString("price");
                    } else {
                        result.IsOk = false;
                        result.Message = "0";
                    }
                } else {
                    result.IsOk = false;
                }
            }

        } catch (Exception ignored) {
        }

        return result;
    }

    /**
     * The list is rebuilt on refresh or when it is empty, so an empty result is fetched again on
     * every call. Each entry costs one server call, keyed by the Usn of each Group.
     */
    public static ArrayList<BeaconDevice> getBeaconList(Context context, boolean isNeedRefresh) {
        if (isNeedRefresh) {
            beaconList = null;
        }

        if (beaconList == null || beaconList.size() == 0) {

            beaconList = new ArrayList<>();
            for (int j = 0; j < GeofenceRepository.getMyGperList(context).size(); j++) {
                // A failed lookup still adds a BeaconDevice with only its constructed values, so
                // the list length always matches the Group list.
                BeaconDevice beaconDevice = GeofenceRepository.getBleDeviceInfo(context, GeofenceRepository.getMyGperList(context).get(j).Usn);
                beaconList.add(beaconDevice);
            }
        }

        return beaconList;
    }

    /**
     * Looks up the beacon bound to a member USN. On success Usn is the number asked for, not a
     * value from the reply; any failure returns BeaconDevice with its constructed values.
     */
    public static BeaconDevice getBleDeviceInfo(Context context, int usn) {
        BeaconDevice beaconDevice = new BeaconDevice();

        try {

            HashMap<String, String> post = new HashMap<>();
            post.put("usn", "" + usn);

            String result = commApiServer(context, "get_ble_device_info", post);

            if (result != null && !result.equals("") && !result.equals("ERROR")) {
                JSONObject json = new JSONObject(result);

                beaconDevice.BeaconSn = json.getInt("bsn");
                beaconDevice.BeaconName = json.getString("name");
                beaconDevice.Usn = usn;
                beaconDevice.Type = json.getString("type");
                beaconDevice.OwnUsn = json.getInt("own_usn");

            }
        } catch (Exception ignored) {
        }

        return beaconDevice;
    }

    /**
     * Looks up a beacon by serial and MAC address, with the address sent under "type". Usn is set
     * to the returned bsn here, and password and group count are copied as well, which the USN
     * lookup leaves alone.
     */
    public static BeaconDevice getBleDeviceInfo(Context context, int bsn, String macAddress) {
        BeaconDevice beaconDevice = new BeaconDevice();

        try {

            HashMap<String, String> post = new HashMap<>();
            post.put("bsn", "" + bsn);
            post.put("type", "" + macAddress);

            String result = commApiServer(context, "get_ble_device_info", post);

            if (result != null && !result.equals("") && !result.equals("ERROR")) {
                JSONObject json = new JSONObject(result);

                beaconDevice.BeaconSn = json.getInt("bsn");
                beaconDevice.BeaconName = json.getString("name");
                beaconDevice.Usn = json.getInt("bsn");
                beaconDevice.Type = json.getString("type");
                beaconDevice.Password = json.getString("password");
                beaconDevice.GroupCount = json.getInt("group_count");
                beaconDevice.OwnUsn = json.getInt("own_usn");

            }
        } catch (Exception ignored) {
        }

        return beaconDevice;
    }

    // 서버에서 지갑 정보 구하기.
    public static ArrayList<ChargeItem> getChargeList(Context context, String search_id, int more_idx) {

        // Fetches one page of the user's wallet history filtered by charge type; more_idx goes out
        // as "limit" with a page size of 31. Each entry keeps amount, payment text and the
        // registration time in milliseconds, and a parse error returns the entries read so far.
        ArrayList<ChargeItem> ret_values = new ArrayList<>();

        try {

            HashMap<String, String> post = new HashMap<>();
            post.put("usn", "" + SessionState.getUsn(context));
            post.put("charge_type", "" + search_id);
            post.put("limit", "" + more_idx);
            post.put("page_size", "" + 31);

            String result = commApiServer(context, "get_member_charge", post);

            if (result != null && !result.equals("") && !result.equals("ERROR")) {

                if (result != null && result.length() > 0) {
                    JSONArray gper_list = new JSONArray(result);

                    for (int i = 0; i < gper_list.length(); i++) {
                        JSONObject gper_data = gper_list.getJSONObject(i);

                        ChargeItem item = new ChargeItem();
                        item.amount = gper_data.getInt("amount");
                        item.priceText = gper_data.getString("payment");
                        gper_data.getInt("balance");
                        // balance is read only to require the key; reg_date goes from seconds to
                        // milliseconds.
                        item.buyDate = gper_data.getLong("reg_date") * 1000L;

                        ret_values.add(item);
                    }
                }
            }
        } catch (Exception ignored) {
        }

        return ret_values;
    }

    /**
     * Lists purchasable charge products for a platform: billing_id becomes itemName, bonus becomes
     * bonusAmount and price goes into priceKrw. A bad entry stops the loop and returns what was
     * parsed before it.
     */
    public static ArrayList<ChargeItem> getChargeProductList(Context context, String platform) {
        ArrayList<ChargeItem> items = new ArrayList<ChargeItem>();
        try {
            HashMap<String, String> send;
            send = new HashMap<String, String>();

            send.put("usn", "" + SessionState.getUsn(context));
            send.put("platform", "" + platform);

            String jsonString = commApiServer(context, "get_charge_product", send);

            if (jsonString != null && !jsonString.equals("") && !jsonString.equals("ERROR")) {
                if (jsonString != null && jsonString.length() > 0) {
                    JSONArray ja = new JSONArray(jsonString);

                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject jo = ja.getJSONObject(i);

                        ChargeItem item = new ChargeItem();
                        item.itemName = jo.getString("billing_id");
                        item.amount = jo.getInt("amount");
                        item.bonusAmount = jo.getInt("bonus");
                        item.priceKrw = jo.getInt("price");
                        item.discountRate = jo.getInt("discount_rate");

                        items.add(item);
                    }
                }
            }
        } catch (Exception e) {

        }
        return items;
    }

    /**
     * Builds chat bubbles from every row of the local message table, newest first, choosing side,
     * colors, day header and sender details per row and folding repeats from one sender. It shares
     * prevDate with getPrevDate and setPrevDate, so the day-header state carries over between
     * calls unless a caller resets it.
     */
    public static ArrayList<ChatMessage2> getChattingData(Context context, int groupSn, int deviceSn, int messageSn) {
        ArrayList<ChatMessage2> messages = new ArrayList<>();
        SQLiteDatabase myDB = DatabaseHelper.getInstance(context).getWritableDatabase();
        String sql = "SELECT DISTINCT * FROM message ORDER BY reg_date DESC";

        Cursor c = myDB.rawQuery(sql, null);

        int iUsn = c.getColumnIndex("usn");
        int iTusn = c.getColumnIndex("tusn");
        int iType = c.getColumnIndex("type");
        int iAction = c.getColumnIndex("action");
        int iAttach = c.getColumnIndex("attach_name");
        int iMessage = c.getColumnIndex("message");
        int iRegDate = c.getColumnIndex("reg_date");
        int iLatitude = c.getColumnIndex("latitude");
        int iLongitude = c.getColumnIndex("longitude");

        ChatMessage2 item;

        // prevDate 0 means no earlier row; starting from now makes the first row compare against
        // today.
        if(prevDate == 0) {
            prevDate = new Date().getTime();
        }

        String dateStr = null;
        int bgColor = 0;
        String align;
        String color;
        while (c.moveToNext()) {
            // Action 20001 marks the user's own message, which is placed on the right.
            if (c.getInt(iAction) == 20001) {
                align = "right";
            } else {
                align = "left";
            }

            // 본인 메시지(20001)는 이전 배경을 그대로 사용
            if (c.getInt(iType) == 13001 || c.getInt(iType) == 14001 ||
                    c.getInt(iType) == 19001) {
                if (c.getInt(iAction) != 20001) {
                    bgColor = R.drawable.bg_chat_base;
                }
                color = "#313131";
            } else if (c.getInt(iType) == 15001 ||
                    c.getInt(iType) == 16001) {
                if (c.getInt(iAction) != 20001) {
                    bgColor = R.drawable.bg_chat_base;
                }
                color = "#313131";
            } else if (c.getInt(iType) == 18002) {
                if (c.getInt(iAction) != 20001) {
                    bgColor = R.drawable.bg_chat_warning;
                }
                color = "#ffffff";
            } else {
                if (c.getInt(iAction) != 20001) {
                    bgColor = R.drawable.bg_chat_base;
                }
                color = "#313131";
            }

            // Rows with reg_date 0 neither produce a header nor move prevDate, so they keep the
            // dateStr of the row before.
            if(c.getLong(iRegDate) > 0) {
                // The first eight characters of the display string stand for the day. When they
                // differ, the header shows prevDate, the day of the row handled just before, which
                // is the later day because rows run newest first.
                if (AppUtil.setDateToDisp(context, c.getLong(iRegDate)).substring(0, 8)
                        .equals(AppUtil.setDateToDisp(context, prevDate).substring(0, 8))) {
                    dateStr = null;
                } else {
                    dateStr = AppUtil.setDateToDisp(context, prevDate, 1);
                }

                // prevDate moves to this row, so the next, older row is compared with it.
                prevDate = c.getLong(iRegDate);
            }

            String msg = "";
            String status = "C";
            String mapImg = "";
            long locationDate = 0;
            double msgLat = 0;
            double msgLng = 0;
            float msgAcc = 0;
            String name = "";
            String photoName = "";
            String title = "";

            // Own messages take name and photo from the session and put the profile Path in
            // mapImg; type 50002 keeps a JSON location notice in the message column; every other
            // row uses the raw columns.
            if (c.getInt(iAction) == 20001) {
                name = SessionState.getMyInfo(context).Name;
                photoName = SessionState.getMyInfo(context).ImgName;
                mapImg = SessionState.getMyInfo(context).Path;
                msg = c.getString(iMessage);
                msgLat = c.getDouble(iLatitude);
                msgLng = c.getDouble(iLongitude);
                msgAcc = 0f;

            } else if (c.getInt(iType) == 50002) {
                try {
                    JSONObject jsonObject = new JSONObject(c.getString(iMessage));
                    name = jsonObject.getString("name");
                    photoName = jsonObject.getString("img_name");
                    msg = jsonObject.getString("message");
                    msgAcc = (float) jsonObject.getDouble("accuracy");
                    msgLat = jsonObject.getDouble("latitude");
                    msgLng = jsonObject.getDouble("longitude");
                    mapImg = jsonObject.getString("path");
                    status = jsonObject.getString("status");
                    title = jsonObject.getString("address");
                    locationDate = jsonObject.getLong("location_date");

                } catch (JSONException e) {
                    // A malformed notice keeps the fields read before the error and is still added
                    // below.
                    e.printStackTrace();
                }
            } else {
                msg = c.getString(iMessage);
                msgLat = c.getDouble(iLatitude);
                msgLng = c.getDouble(iLongitude);
            }

            item = new ChatMessage2(
                    c.getInt(iType),
                    align,
                    "NORMAL",
                    "#e7e7e7",
                    "#8c8c8c",
                    color,
                    bgColor,
                    dateStr,
                    0,
                    c.getInt(iUsn),
                    c.getInt(iTusn),
                    name,
                    photoName,
                    c.getString(iAttach),
                    mapImg,
                    msg,
                    c.getLong(iRegDate),
                    false,
                    msgAcc,
                    msgLat,
                    msgLng,
                    title,
                    locationDate,
                    status);

            // A message from the same sender as the last kept one is added only when that entry's
            // locationDate is at least 10000 ms later; e.g. previous 50000 and this 45000 gives
            // 40000 >= 45000, so it is dropped, while 30000 would be kept.
            if (messages.size() <= 0) {
                messages.add(item);
            } else {
                if (messages.get(messages.size() - 1).userSn != item.userSn) {
                    messages.add(item);
                } else {
                    // 10초 이내의 같은 사용자 메시지는 한 번만 노출
                    if (messages.get(messages.size() - 1).locationDate - 10000 >= item.locationDate) {
                        messages.add(item);
                    }
                }
            }
        }
        c.close();

        return messages;
    }

    // 기기정보
    public static Group getDeviceInfo(Context context, Group group) {
        // Fills one member's device management fields (protocol, provision state and service stop
        // flags) from get_device_info2 and returns the same Group, changed in place. On failure
        // the group comes back unchanged or partly filled.
        try {
            String jsonString;
            HashMap<String, String> send;
            send = new HashMap<String, String>();

            send.put("ble_sn", "" + group.BleSn);

            jsonString = commApiServer(context, "get_device_info2", send);

            if (jsonString != null && !jsonString.equals("") && !jsonString.equals("ERROR")) {
                if (jsonString != null && jsonString.length() > 0) {
                    JSONArray ja = new JSONArray(jsonString);
                    // Only the first element of the reply is used; an empty array throws, which
                    // the catch turns into an unchanged group.
                    JSONObject jo = ja.getJSONObject(0);

                    group.GperType = jo.getString("device_mgmt_protocol");
                    group.ProvisionStatus = jo.getString("provision_status");
                    group.ProvisionValidDate = jo.getString("provision_valid_date");
                    group.ServiceStop = jo.getString("service_stop");
                    group.ServiceStopCancel = jo.getString("service_stop_cancel");
                    group.ServiceStop2 = jo.getString("service_stop2");
                    group.ServiceStop2Cancel = jo.getString("service_stop2_cancel");
                    group.ServiceCancel = jo.getString("service_cancel");
                }
            }
        } catch (Exception e) {
        }
        return group;
    }



    /**
     * Fetches device management fields for a whole list in one request and copies them onto each
     * Group whose BleSn matches an entry's ble_sn. Serials are joined with "/", e.g. 10, 20 and 30
     * give "10/20/30", and an empty list still sends an empty string.
     */
    public static void getDeviceInfo(Context context, ArrayList<Group> groupList) {
        String bleSn = "";
        if (groupList.size() > 0) {
            bleSn = "" + groupList.get(0).BleSn;
        }
        for (int i = 1; i < groupList.size(); i++) {
            bleSn += ("/" + groupList.get(i).BleSn);
        }

        try {
            String jsonString;

            HashMap<String, String> send;
            send = new HashMap<String, String>();

            send.put("ble_sn", bleSn);

            jsonString = commApiServer(context, "get_device_info2", send);

            if (jsonString != null && !jsonString.equals("") && !jsonString.equals("ERROR")) {
                if (jsonString != null && jsonString.length() > 0) {
                    JSONArray ja = new JSONArray(jsonString);

                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject jo = ja.getJSONObject(i);

                        for(int j = 0; j < groupList.size(); j++) {
                            // Matching is by serial, so entries for unknown serials are ignored
                            // and several Groups sharing a BleSn all get the same values.
                            if (groupList.get(j).BleSn == jo.getInt("ble_sn")) {
                                groupList.get(j).GperType = jo.getString("device_mgmt_protocol");
                                groupList.get(j).ProvisionStatus = jo.getString
                                        ("provision_status");
                                groupList.get(j).ProvisionValidDate = jo.getString
                                        ("provision_valid_date");
                                groupList.get(j).ServiceStop = jo.getString("service_stop");
                                groupList.get(j).ServiceStopCancel = jo.getString("service_stop_cancel");
                                groupList.get(j).ServiceStop2 = jo.getString("service_stop2");
                                groupList.get(j).ServiceStop2Cancel = jo.getString("service_stop2_cancel");
                                groupList.get(j).ServiceCancel = jo.getString("service_cancel");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        // The static memberList becomes the list passed in, whether or not the request worked, so
        // calling this with any list also changes what getMyGperList returns.
        memberList = groupList;
    }

    /**
     * Lists a group's lost-device entries. Each Group gets only identity, group, mode, version,
     * lost status, buy serial and two flags; the rest keep their defaults.
     */
    public static ArrayList<Group> getDeviceLostInfo(Context context, String groupSn) {
        ArrayList<Group> mGroupList = new ArrayList<Group>();
        try {
            String jsonString;
            HashMap<String, String> send;
            send = new HashMap<String, String>();

            send.put("group", "" + groupSn);

            jsonString = commApiServer(context, "get_device_lost_list", send);

            if (jsonString != null && !jsonString.equals("") && !jsonString.equals("ERROR")) {
                if (jsonString != null && jsonString.length() > 0) {
                    JSONArray ja = new JSONArray(jsonString);

                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject jo = ja.getJSONObject(i);

                        Group group = new Group();

                        group.Usn = jo.getInt("usn");
                        group.Name = jo.getString("name");
                        group.GroupSn = jo.getInt("group_sn");
                        group.GroupName = jo.getString("group_name");
                        group.Mode = jo.getInt("mode");
                        group.VersionCode = jo.getInt("version_code");
                        group.LostStatus = jo.getInt("lost_status");
                        group.ItemBuySn = jo.getInt("buy_sn");

                        if (jo.getString("device_status").equals("Y")) {
                            group.DeviceStatus = true;
                        } else {
                            group.DeviceStatus = false;
                        }

                        if (jo.getString("location_status").equals("Y")) {
                            group.LocationStatus = true;
                        } else {
                            group.LocationStatus = false;
                        }

                        mGroupList.add(group);
                    }
                }
            }
        } catch (Exception e) {
        }
        return mGroupList;
    }


    /**
     * Returns the device_type of a BLE device or an empty string. The session and api entries put
     * here are written again by commApiServer and postHttpWithSession before sending.
     */
    public static String getDeviceType(Context context, int bleSn) {
        String deviceType = "";
        try {
            String jsonString;
            HashMap<String, String> send;
            send = new HashMap<String, String>();

            send.put("session", SessionState.getSessionKey(context));
            send.put("api", "get_device_info");
            send.put("ble_sn", "" + bleSn);

            jsonString = commApiServer(context, "get_device_info", send);

            if (jsonString != null && !jsonString.equals("") && !jsonString.equals("ERROR")) {
                JSONObject jsonObject = new JSONObject(jsonString);
                deviceType = jsonObject.getString("device_type");
            }
        }
        catch (Exception e) {
            AppUtil.setLog("getDeviceInfo Error : " + e.getMessage());
            return "";
        }

        return deviceType;
    }

    /**
     * Has the server encrypt a value and returns its result text, or an empty string on any
     * failure.
     */
    public static String getEncryptData(Context context, String data) {
        String ret = "";
        try {
            HashMap<String, String> send = new HashMap<String, String>();
            send.put("data", data);

            String jsonString = commApiServer(context, "get_encrypt_data", send);

            if (jsonString != null && !jsonString.equals("") && !jsonString.equals("ERROR")) {
                JSONObject jsonObject = new JSONObject(jsonString);
                ret = jsonObject.getString("result");
            }
        } catch (Exception e) {
        }
        return ret;
    }


    /**
     * Returns the cached family groups, loading them through setMyFamilyGroup on first use; an
     * empty list counts as loaded, so only null triggers the server.
     */
    public static ArrayList<FamilyGroup> getFamilyGroup(Context context) {
        if (familyGroups == null) {
            setMyFamilyGroup(context, null, null);
        }

        return familyGroups;
    }

    // 패밀리원정보
    public static ArrayList<Group> getFamilyInfo(Context context, String groupSn) {
        // Fetches member records for the groups named in groupSn, which setMyFamilyGroup passes as
        // serials joined by "/", e.g. "3/8". The raw reply replaces the CACHE_FAMILY_INFO entry
        // before parsing, which is the entry the offline login path reads.
        ArrayList<Group> mGroupList = new ArrayList<Group>();
        try {
            String jsonString;
            HashMap<String, String> send;
            send = new HashMap<String, String>();

            send.put("group", groupSn);

            jsonString = commApiServer(context, "get_family_list", send);

            if (jsonString != null && !jsonString.equals("") && !jsonString.equals("ERROR")) {
                if (jsonString != null && jsonString.length() > 0) {
                    JSONArray ja = new JSONArray(jsonString);

                    CachePrefs.setInfoData(context, "CACHE_FAMILY_INFO", jsonString);

                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject jo = ja.getJSONObject(i);

                        GeoPoint geo = parseLocation(context, jo.getString
                                ("last_location_crypto"));

                        Group group = new Group();

                        group.Platform = jo.getString("platform");            // 플랫폼
                        group.PartnerSn = jo.getInt("partner_sn");            // 제휴사
                        group.Type = jo.getString("type");
                        group.Usn = jo.getInt("usn");                        // 유저아이디
                        group.GroupSn = jo.getInt("group_sn");                // 그룹아이디
                        group.Phone = jo.getString("phone");                // 전화번호
                        group.PhoneGlobal = jo.getString("phone_global");    // 국가별전화번호
                        group.UserID = jo.getString("user_id");                // 아이디
                        group.Name = jo.getString("name");                    // 이름
                        group.Profile = jo.getString("profile");            // 프로필정보
                        group.Password = jo.getString("password");
                        group.Mode = jo.getInt("mode");
                        group.BleSn = jo.getInt("ble_sn");
                        group.BleType = jo.getString("ble_type");
                        group.Status = jo.getString("status");                // 상태
                        group.ImgName = jo.getString("image_name");            // 사진이름
                        group.Path = jo.getString("path");                    // 경로
                        group.RegDate = jo.getLong("reg_date") * 1000;        // 초대시간
                        group.InviteUsn = jo.getInt("invite_usn");            // 초대한사람
                        group.LastLogin = jo.getLong("last_login") * 1000;    // 시간
                        group.LostStatus = jo.getInt("lost_status");
                        group.Version = jo.getString("version");            // 버전
                        group.VersionCode = jo.getInt("version_code");        // 버전코드
                        group.Geofence = jo.getInt("geofence");                // 지오펜스 개수
                        group.Battery = jo.getInt("battery");                // 배터리 잔량
                        group.DeviceSettings = jo.getString("device_settings");
                        group.ValidDate = jo.getLong("valid_date");            // 유효기간

                        if (!group.Type.equals("NORMAL")) {
                            group.LastLatitude = geo.latitude;        // 위도
                            group.LastLongitude = geo.longitude;    // 경도
                            group.PremiumRemain = jo.getInt("premium_remain");        // 프리미엄잔여시간
                            group.LastAccuracy = (float) jo.getDouble("last_accuracy");        // 위치표시 반경m
                            group.LastLocationInDate = jo.getLong("last_location_in_date") * 1000;
                            group.LastLocationOutDate = jo.getLong("last_location_out_date") * 1000;
                            group.LocationCheckDate = jo.getLong("location_check_date") * 1000;

                            group.LocationInterval = jo.getInt("location_interval");
                        }
                        if (jo.getString("device_status").equals("Y")) {
                            group.DeviceStatus = true;
                        } else {
                            group.DeviceStatus = false;
                        }

                        if (jo.getString("location_status").equals("Y")) {
                            group.LocationStatus = true;
                        } else {
                            group.LocationStatus = false;
                        }
                        if (jo.getString("time_status").equals("Y")) {
                            group.TimeStatus = true;
                        } else {
                            group.TimeStatus = false;
                        }
                        if (jo.getString("location_realtime").equals("Y")) {
                            group.LocationRealtime = true;
                        } else {
                            group.LocationRealtime = false;
                        }
                        // Marker file names are derived from the attachment URL the same way as in
                        // LoginProcess.
                        if (group.ImgName.length() > 0) {
                            ImageFileCache img = new ImageFileCache(context, AppConstants
                                    .ATTACH_SERVER_ADDR + "/" + group.Path + "/" + group.ImgName);
                            group.ImgMarker = img.convertUrlToFileName(AppConstants
                                    .ATTACH_SERVER_ADDR + "/" + group.Path + "/" + group.ImgName);
                        } else {
                            group.ImgMarker = "";
                        }
                        mGroupList.add(group);
                    }
                }
            }
        } catch (Exception e) {
        }

        return mGroupList;
    }

    /**
     * Sends an address to the server's geocoding command and turns each entry of its documents
     * array into a PlaceItem. y is the latitude and x the longitude, both strings that are trimmed
     * and parsed; a non-numeric value stops the loop, is logged, and leaves the places read so
     * far.
     */
    public static ArrayList<PlaceItem> getGeocodeFromKakao(Context context, String locationParam) {
        ArrayList mGroupList = new ArrayList();
        try {
            String jsonString;
            HashMap<String, String> send;
            send = new HashMap<String, String>();

            send.put("address", locationParam);

            jsonString = commApiServer(context, "get_geocode_address2", send);

            if (jsonString != null && !jsonString.equals("") && !jsonString.equals("ERROR")) {
                if (jsonString != null && jsonString.length() > 0) {
                    JSONObject jo = new JSONObject(jsonString);

                    JSONArray ja = new JSONArray(jo.getString("documents"));

                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject jObject = ja.getJSONObject(i);

                        PlaceItem item = new PlaceItem();
                        jObject.getString("address_name");
                        item.latitude = Double.parseDouble(jObject.getString("y").trim());
                        item.longitude = Double.parseDouble(jObject.getString("x").trim());

                        mGroupList.add(item);
                    }
                }
            }

        } catch (Exception e) {
            AppUtil.setLog("E : " + e.getMessage());
        }
        return mGroupList;
    }

    // 지오펜스정보
    public static ArrayList<GeofenceRule> getGeofenceList(Context context, int groupSn) {
        // Reads locally stored geofence rules whose policy_sn equals the given number,
        // concatenated into the SQL as an integer. Column indexes are looked up once before the
        // loop and reused for every row.
        ArrayList<GeofenceRule> items = new ArrayList<GeofenceRule>();

        SQLiteDatabase myDB = DatabaseHelper.getInstance(context).getWritableDatabase();
        String sql = "SELECT * FROM geofence WHERE policy_sn = " + groupSn;

        Cursor c = myDB.rawQuery(sql, null);

        int iGroupSn = c.getColumnIndex("group_sn");
        int iUsn = c.getColumnIndex("usn");
        int iPolicySn = c.getColumnIndex("policy_sn");
        int iBleSn = c.getColumnIndex("bsn");
        int iType = c.getColumnIndex("type");
        int iStep = c.getColumnIndex("step");
        int iBleName = c.getColumnIndex("device_name");
        int iGroupName = c.getColumnIndex("member_name");
        int iCheckIn = c.getColumnIndex("check_in");
        int iCheckOut = c.getColumnIndex("check_out");
        int iAlert = c.getColumnIndex("alert_volume");
        int iEndDate = c.getColumnIndex("end_date");

        while (c.moveToNext()) {
            GeofenceRule item = new GeofenceRule();
            item.groupSn = c.getInt(iGroupSn);
            item.usn = c.getInt(iUsn);
            int policySn = c.getInt(iPolicySn);
            int bleSn = c.getInt(iBleSn);
            String type = c.getString(iType);
            int step = c.getInt(iStep);
            item.deviceName = c.getString(iBleName);
            item.memberName = c.getString(iGroupName);
            int alertVolume = c.getInt(iStep);
            long endDate = c.getLong(iEndDate);

            // Any non-zero column value counts as true. checkIn is check_in, checkOut is check_out and
            // alertVolume is alert_volume.
            if (c.getInt(iCheckIn) == 0) {
                item.checkIn = false;
            } else {
                item.checkIn = true;
            }

            if (c.getInt(iCheckOut) == 0) {
                item.checkOut = false;
            } else {
                item.checkOut = true;
            }

            if (c.getInt(iAlert) == 0) {
                item.alertVolume = false;
            } else {
                item.alertVolume = true;
            }

            items.add(item);
        }
        c.close();

        return items;
    }

    //지오펜스 리스트를 반환한다
    public static ArrayList<Geofence> getGeofenceList(Context context, int usn, boolean isReset) {
        // Returns the cached geofence list, refetching when asked or when nothing is cached; an
        // empty cached list is returned as it is.
        if (isReset || geofences == null) {
            resetGeofenceList(context, usn);
        }
        return geofences;
    }

    //장비, 부가기능 리스트를 반환한다
    public static ArrayList<ShopItem> getGoodsList(Context context, int goods_sn, String goods_type) {
        // Loads the whole shop catalogue once and filters it per call by serial and type. The
        // request always asks for goods_sn 0 and type SHOP_GPER with the app's version code,
        // whatever the arguments, and the list is only refetched while the cache is empty.
        if (goodsList == null || goodsList.size() == 0) {
            goodsList = new ArrayList<ShopItem>();
            try {
                int currentVersionCode = 0;
                PackageInfo pInfo = null;
                try {
                    // versionCode stays 0 if the package lookup fails.
                    pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    currentVersionCode = pInfo.versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("version", "" + currentVersionCode);
                params.put("goods_sn", "" + 0);
                params.put("goods_type", "SHOP_GPER");
                String jsonData = commApiServer(context, "get_goods_list", params);
                if (jsonData != null && !jsonData.equals("") && !jsonData.equals("ERROR") && jsonData != null && jsonData.length() > 0) {

                    JSONArray jArray = new JSONArray(jsonData);
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject obj = jArray.getJSONObject(i);
                        ShopItem item = new ShopItem();
                        item.productType = obj.getInt("goods_sn");
                        item.code = obj.getString("goods_type");
                        String title = obj.getString("remarks");
                        item.price = obj.getInt("price");
                        item.currency = obj.getString("unit");
                        int itemSn = obj.getInt("item_sn");
                        item.title = obj.getString("item_name");
                        item.description = obj.getString("item_desc");
                        item.itemType = obj.getString("item_type");
                        item.imageFile = obj.getString("image");
                        item.noticeUrl = obj.getString("info_link");
                        item.linkUrl = obj.getString("buy_link");
                        item.days = obj.getInt("valid_day");
                        String packageInfo = obj.getString("package_info");
                        // 등록된 장비가 없으면 장비 상품만 보여줌
                        if(getMyGperList(context).size() == 0){
                            // The device check runs while the cache is built, so the cached
                            // catalogue reflects how many devices the user had at that moment.
                            if(item.productType == AppConstants.SERVER_SETTINGS.SHOP_GPER_DEVICE ){
                                goodsList.add(item);
                            }
                        } else {
                            goodsList.add(item);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        ArrayList<ShopItem> list = new ArrayList<ShopItem>();
        for (int i = 0; i < goodsList.size(); i++) {
            ShopItem item = goodsList.get(i);
            // With goods_sn above 0 both serial and type must match; with 0 or less only the type
            // is compared, e.g. 0 and "SHOP_GPER" return every cached item of that type.
            if (goods_sn > 0) {
                if (item.productType == goods_sn && goodsList.get(i).code.equals(goods_type)) {
                    list.add(goodsList.get(i));
                }
            } else {
                if (item.code.equals(goods_type)) {
                    list.add(goodsList.get(i));
                }
            }
        }

        return list;
    }

    //그룹Sn으로 인덱스 얻음
    public static int getGroupIndex(int group_sn) {
        // Returns the position of the group with this serial in familyGroups, the last one if
        // several match. 0 comes back both for the first group and when nothing matches or nothing
        // is cached.
        int group_index = 0;
        if(familyGroups != null) {
            for (int j = 0; j < familyGroups.size(); j++) {
                if (familyGroups.get(j).usn == group_sn) {
                    group_index = j;
                }
            }
        }
        return group_index;
    }

    //그룹 정보를 얻음
    public static FamilyGroup getGroupInfo(int group_sn) {
        // Reads only what is cached and returns null when nothing matches or familyGroups is null;
        // the Context overload loads the cache first.
        FamilyGroup group = null;
        if(familyGroups != null) {
            for (int j = 0; j < familyGroups.size(); j++) {
                if (familyGroups.get(j).usn == group_sn) {
                    group = familyGroups.get(j);
                }
            }
        }
        return group;
    }

    //그룹 정보를 얻음
    public static FamilyGroup getGroupInfo(Context context, int group_sn) {
        // Loads familyGroups when it is null, then returns the last group with this serial, or
        // null.
        FamilyGroup group = null;
        if(familyGroups == null) {
            setMyFamilyGroup(context, null, null);
        }
        for (int j = 0; j < familyGroups.size(); j++) {
            if (familyGroups.get(j).usn == group_sn) {
                group = familyGroups.get(j);
            }
        }
        return group;
    }

    //그룹 리스트를 반환함
    public static ArrayList<FamilyGroup> getGroupList(Context context, int group_usn) {
        // Fetches a user's group records and returns them with empty member lists. When group_usn
        // is the session user, the raw reply is cached under CACHE_FAMILY_INFO, the key
        // getFamilyInfo and getMemberVerify also write, so whichever ran last owns that entry.
        ArrayList<FamilyGroup> groupList = new ArrayList<FamilyGroup>();
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("usn", "" + group_usn);
            String jsonData = commApiServer(context, "gper_get_group_list", params);
            if (jsonData != null && !jsonData.equals("") && !jsonData.equals("ERROR") && jsonData.length() > 0) {
                JSONArray jArray = new JSONArray(jsonData);
                if(group_usn == SessionState.getUsn(context)) {
                    CachePrefs.setInfoData(context, "CACHE_FAMILY_INFO", jsonData);
                }
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject obj = jArray.getJSONObject(i);
                    ArrayList<IndexTime> times = new ArrayList<IndexTime>();
                    if(!obj.isNull("member_item")) {
                        JSONArray item_jArray = obj.getJSONArray("member_item");
                        for (int j = 0; j < item_jArray.length(); j++) {
                            JSONObject item_obj = item_jArray.getJSONObject(j);
                            IndexTime indexTime = new IndexTime();
                            int usn = item_obj.getInt("usn");
                            indexTime.index = item_obj.getInt("buy_sn");
                            indexTime.time = item_obj.getLong("valid_date") * 1000;
                            times.add(indexTime);
                        }
                    }
                    FamilyGroup group = new FamilyGroup();
                    group.usn = obj.getInt("group_sn");
                    group.name = obj.getString("group_name");
                    int mode = obj.getInt("mode");
                    group.imgStatus = obj.getString("status");
                    obj.getInt("invite_usn");
                    obj.getInt("master_usn");
                    obj.getString("master_phone");
                    obj.getString("master_name");
                    obj.getString("master_image");
                    int maxMember = obj.getInt("max_member");
                    group.members = new ArrayList<Group>();
                    groupList.add(group);
                }
            }
        } catch (Exception e) {
        }
        return groupList;
    }

    //요청한 멤버의 정보 반환
    public static Group getGroupMemberInfo(Context context, int groupSn, int n, boolean extra) {
        // Returns the n-th member of a cached group, counting from 0. With extra true every member
        // counts; with extra false the session user is skipped before counting. E.g. members
        // [self, B, C] and n 1 give C without extra and B with it. The group must be in
        // familyGroups, and an index past the end returns an empty Group.
        FamilyGroup groupData = getGroupInfo( groupSn );
        Group member = new Group();
        int cnt = 0;
        for (int j = 0; j < groupData.members.size(); j++) {
            if(extra) {
                if(cnt == n){
                    member = groupData.members.get(j);
                }
            } else {
                if(groupData.members.get(j).Usn == SessionState.getUsn(context)){
                    continue;
                } else {
                    if(cnt == n){
                        member = groupData.members.get(j);
                    }
                }
            }
            cnt ++;
        }
        return member;
    }

    //인덱스에 해당하는 그룹Sn를 얻음
    public static int getGroupSn(int index) {
        // Returns the serial of the group at this position, or 0 when the index is too large or
        // nothing is cached; a negative index throws from get.
        int group_sn = 0;
        if (familyGroups != null && familyGroups.size() > index) {
            group_sn = familyGroups.get(index).usn;
        }
        return group_sn;
    }

    //구독 상품 정보를 반환함
    public static InventoryInfo getInventoryInfo(Context context, int productType, int deviceUsn, int bleSn) {
        // Finds the session inventory entry with this product type, device USN and BLE serial; the
        // last match wins and null means none.
        ArrayList<InventoryInfo> invList = SessionState.getInventoryInfo(context);
        InventoryInfo inventoryInfo = null;
        for (int i = 0; i < invList.size(); i++) {
            if (invList.get(i).productType == productType && invList.get(i).deviceUsn == deviceUsn && invList.get(i).bleSn == bleSn ) {
                inventoryInfo = invList.get(i);
            }
        }
        return inventoryInfo;
    }

    //구독 상품 정보를 반환함
    public static InventoryInfo getInventoryInfo(Context context, String itemName, int deviceUsn, int bleSn) {
        // Matches by item name, with deviceUsn compared against groupSn and bleSn against
        // groupUsn; the last match wins and null means none.
        ArrayList<InventoryInfo> invList = SessionState.getInventoryInfo(context);
        InventoryInfo inventoryInfo = null;
        for (int i = 0; i < invList.size(); i++) {
            if (invList.get(i).itemName.equals(itemName) && invList.get(i).groupSn == deviceUsn && invList.get(i).groupUsn == bleSn) {
                inventoryInfo = invList.get(i);
            }
        }
        return inventoryInfo;
    }

    //구독 상품 리스트
    public static ArrayList<InventoryInfo> getInventoryInfoFromMember(Context context, int groupUsn) {
        // groupUsn is passed as getMyItemList's page argument, which that method sends as "usn",
        // with limit 0 and type FUNCTION.
        return getMyItemList(context, "FUNCTION", groupUsn, 0);
    }

    //가능 여부 반환
    public static ResponseResult getIsSubscription(Context context, int buySn, int goodsSn) {
        // Asks whether a subscription is allowed for a device and product. Code and Message start
        // as "OK" and "" and are replaced only by a parsed reply, so errors and empty replies keep
        // those starting values.
        ResponseResult isResult = new ResponseResult();
        isResult.Code = "OK";
        isResult.Message = "";
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("ble_sn", "" + buySn);
            params.put("goods_sn", "" + goodsSn);
            String jsonData = commApiServer(context, "get_is_subscription_from_catchloc", params);
            if (jsonData != null && !jsonData.equals("") && !jsonData.equals("ERROR")) {
                JSONObject gpsInfo = new JSONObject(jsonData);
                isResult.IsOk = gpsInfo.getString("result").equals("OK");
                isResult.Code = gpsInfo.getString("result");
                isResult.Message = gpsInfo.getString("message");
            }
        } catch (Exception e) {
        }
        return isResult;
    }

    //가능 여부 반환
    public static ResponseResult getIsSubscription(Context context, int buySn, String type) {
        // Same as the goods_sn overload, but keyed by a type string and sent as
        // get_is_subscription.
        ResponseResult isResult = new ResponseResult();
        isResult.Code = "OK";
        isResult.Message = "";
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("ble_sn", "" + buySn);
            params.put("type", "" + type);
            String jsonData = commApiServer(context, "get_is_subscription", params);
            if (jsonData != null && !jsonData.equals("") && !jsonData.equals("ERROR")) {
                JSONObject gpsInfo = new JSONObject(jsonData);
                isResult.IsOk = gpsInfo.getString("result").equals("OK");
                isResult.Code = gpsInfo.getString("result");
                isResult.Message = gpsInfo.getString("message");
            }
        } catch (Exception e) {
        }
        return isResult;
    }

    //가능 여부 반환
    public static ResponseResult getIsSubscriptionBuySn(Context context, int buySn, int goodsSn) {
        // Like getIsSubscription, plus ext_message and the buy serial in CodeSn; ExtMessage and
        // CodeSn start as "" and 0.
        ResponseResult isResult = new ResponseResult();
        isResult.Code = "OK";
        isResult.Message = "";
        isResult.ExtMessage = "";
        isResult.CodeSn = 0;
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("ble_sn", "" + buySn);
            params.put("goods_sn", "" + goodsSn);
            String jsonData = commApiServer(context, "get_is_subscription_from_catchloc2", params);
            if (jsonData != null && !jsonData.equals("") && !jsonData.equals("ERROR")) {
                JSONObject gpsInfo = new JSONObject(jsonData);
                isResult.IsOk = gpsInfo.getString("result").equals("OK");
                isResult.Code = gpsInfo.getString("result");
                isResult.Message = gpsInfo.getString("message");
                isResult.ExtMessage = gpsInfo.getString("ext_message");
                isResult.CodeSn = gpsInfo.getInt("buy_sn");
            }
        } catch (Exception e) {
        }
        return isResult;
    }

    //최근 접속한 USN 얻기
    public static ResponseResult getLastAccount(Context context, String value, String type) {
        // Looks up the last account tied to a value and type. Fields are reused: Message holds
        // device, Phone holds email and ExtMessage holds platform. A parse error gives IsOk false,
        // Code "FAIL" and Usn 0.
        ResponseResult isResult = new ResponseResult();
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("value", "" + value);
            params.put("type", "" + type);
            String jsonData = commApiServer(context, "get_last_account", params);
            if (jsonData != null && !jsonData.equals("") && !jsonData.equals("ERROR")) {
                JSONObject gpsInfo = new JSONObject(jsonData);
                isResult.IsOk = gpsInfo.getString("result").equals("OK");
                isResult.Code = gpsInfo.getString("result");
                isResult.Message = gpsInfo.getString("device");
                isResult.Phone = gpsInfo.getString("email");
                isResult.Usn = gpsInfo.getInt("usn");
                isResult.ExtMessage = gpsInfo.getString("platform");
            }
        } catch (Exception e) {
            isResult.IsOk = false;
            isResult.Code = "FAIL";
            isResult.Message = e.getMessage();
            isResult.Usn = 0;
        }
        return isResult;
    }

    //로케이션 요청을 한날짜 이후로 오래된 정보인지 조회하여 반환함
    public static long getLastLocationRequest(Context context, int usn, long date) {
        // Returns the out_date of the location row with the newest reg_date whose in_date is
        // before date; without such a row, or for usn 0 or below, it returns local midnight of
        // date's day.
        DatabaseHelper conn = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = conn.getWritableDatabase();
        AppUtil.setLog("getLastLocationRequest select location");
        Cursor cursor = null;
        Date time = new Date(date);
        // These deprecated setters use the default time zone and leave milliseconds alone, so
        // 10:20:30.250 becomes 00:00:00.250 of the same day.
        time.setHours(0);
        time.setMinutes(0);
        time.setSeconds(0);
        long default_time = time.getTime();
        if(usn > 0) {
            // in_date < date is strict, so a row starting exactly at date is not considered.
            cursor = db.rawQuery("SELECT out_date FROM location WHERE in_date < " + date + " AND usn = " + usn + " ORDER BY reg_date DESC LIMIT 1", null);
            int idxScheIn = cursor.getColumnIndex("out_date");
            if (cursor.moveToNext()) {
                default_time = cursor.getLong(idxScheIn);
            }
            cursor.close();
        }
        return default_time;
    }

    //날짜 기준 로케이션 정보를 반환함
    public static ArrayList<LocationInfo2> getLocationInfo(Context context, int usn, long dateTime, int page_no) {
        // Returns one local day of a member's location rows, newest in_date first, starting at row
        // offset page_no and taking at most 8640 rows. dateTime 0 means today. Each item's index
        // counts on from the offset, so paging keeps numbering continuous, e.g. offset 8640 starts
        // at 8641.
        ArrayList<LocationInfo2> list = new ArrayList<LocationInfo2>();
        AppUtil.setLog("getLocationInfo select location");
        DatabaseHelper conn = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = conn.getWritableDatabase();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");

        if(dateTime == 0){
            dateTime = new Date().getTime();
        }
        // The first eight digits of yyyyMMddHHmmss are the day. The window runs from 000000 to
        // 235959 of it, so a row starting within the last second after 23:59:59.000, like
        // 23:59:59.500, falls outside the in_date bound.
        String date = formatter.format(new Date(dateTime)).substring(0, 8);
        long startTime = 0;
        long endTime = 0;
        try {
            // parse builds instants in the default time zone, so the day window follows the
            // device's local day.
            endTime = formatter.parse(date + "235959").getTime();
            startTime = formatter.parse(date + "000000").getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A row counts when it started by the end of the day and ended after its start or has an
        // empty out_date, so stays spanning midnight appear on both days.
        Cursor cursor = db.rawQuery("SELECT * FROM location WHERE usn = " + usn + " AND in_date <= '" + endTime + "' AND (out_date >= '" + startTime + "' OR out_date = '') ORDER BY in_date DESC, _id DESC limit " + page_no + ", 8640", null);

        int col_id = cursor.getColumnIndex("_id");
        int col_latitude = cursor.getColumnIndex("latitude");
        int col_longitude = cursor.getColumnIndex("longitude");
        int col_accuracy = cursor.getColumnIndex("accuracy");
        int col_provider = cursor.getColumnIndex("provider");
        int col_inDate = cursor.getColumnIndex("in_date");
        int col_outDate = cursor.getColumnIndex("out_date");
        int col_regDate = cursor.getColumnIndex("reg_date");
        int col_logDate = cursor.getColumnIndex("log_date");
        int col_poiInfo = cursor.getColumnIndex("poi_info");
        int col_battery = cursor.getColumnIndex("battery");
        int index = 1 + page_no;
        while (cursor.moveToNext()) {
            double latitude = cursor.getDouble(col_latitude);
            double longitude = cursor.getDouble(col_longitude);
            LocationInfo2 latlng = new LocationInfo2("LOCATION",
                    cursor.getInt(col_id),
                    index,
                    latitude,
                    longitude,
                    cursor.getFloat(col_accuracy),
                    cursor.getString(col_provider),
                    cursor.getLong(col_inDate),
                    cursor.getLong(col_outDate),
                    cursor.getLong(col_regDate),
                    cursor.getLong(col_logDate),
                    cursor.getString(col_poiInfo),
                    cursor.getInt(col_battery)
            );
            // poiInfo ON, OFF and SOS are copied into status; other values leave status as
            // LocationInfo2 set it.
            if (latlng.poiInfo.equals("ON")) {
                latlng.status = "ON";
            } else if (latlng.poiInfo.equals("OFF")) {
                latlng.status = "OFF";
            } else if (latlng.poiInfo.equals("SOS")) {
                latlng.status = "SOS";
            }
            list.add(latlng);
            index++;
        }
        cursor.close();

        return list;
    }

    //위치 데이터를 반환(시간대 순서 역순)
    public static ArrayList<LocationInfo2> getLocationList(Context context, int usn, long startTime, long endTime) {
        // Like getLocationInfo but for any millisecond range and without a row limit; index starts
        // at 1.
        ArrayList<LocationInfo2> list = new ArrayList<LocationInfo2>();
        AppUtil.setLog("getLocationList select location");
        DatabaseHelper conn = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = conn.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM location WHERE usn = " + usn + " AND in_date <= '" + endTime + "' AND (out_date >= '" + startTime + "' OR out_date = '') ORDER BY in_date DESC, _id DESC", null);

        int col_id = cursor.getColumnIndex("_id");
        int col_latitude = cursor.getColumnIndex("latitude");
        int col_longitude = cursor.getColumnIndex("longitude");
        int col_accuracy = cursor.getColumnIndex("accuracy");
        int col_provider = cursor.getColumnIndex("provider");
        int col_inDate = cursor.getColumnIndex("in_date");
        int col_outDate = cursor.getColumnIndex("out_date");
        int col_regDate = cursor.getColumnIndex("reg_date");
        int col_logDate = cursor.getColumnIndex("log_date");
        int col_poiInfo = cursor.getColumnIndex("poi_info");
        int col_battery = cursor.getColumnIndex("battery");
        int index = 1;
        while (cursor.moveToNext()) {
            double latitude = cursor.getDouble(col_latitude);
            double longitude = cursor.getDouble(col_longitude);
            LocationInfo2 latlng = new LocationInfo2("LOCATION",
                    cursor.getInt(col_id),
                    index,
                    latitude,
                    longitude,
                    cursor.getFloat(col_accuracy),
                    cursor.getString(col_provider),
                    cursor.getLong(col_inDate),
                    cursor.getLong(col_outDate),
                    cursor.getLong(col_regDate),
                    cursor.getLong(col_logDate),
                    cursor.getString(col_poiInfo),
                    cursor.getInt(col_battery)
            );
            list.add(latlng);
            index++;
        }
        cursor.close();

        return list;
    }

    //로케이션 로그 정보를 반환함
    public static String getLocationLog(Context context, long time) {
        // Exports location_log rows registered at or after time as a JSON array string, oldest
        // in_date first. Latitude, longitude and the millisecond in_date are encrypted into
        // LocationCrypto, and only then are the four dates divided into seconds, so in_date
        // 1500000 appears as 1500 in InDate but as 1500000 inside the encrypted text.
        DatabaseHelper conn = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = conn.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM location_log WHERE reg_date >= '" + time + "' ORDER BY in_date ASC", null);

        int col_latitude = cursor.getColumnIndex("latitude");
        int col_longitude = cursor.getColumnIndex("longitude");
        int col_accuracy = cursor.getColumnIndex("accuracy");
        int col_inDate = cursor.getColumnIndex("in_date");
        int col_outDate = cursor.getColumnIndex("out_date");
        int col_regDate = cursor.getColumnIndex("reg_date");
        int col_logDate = cursor.getColumnIndex("log_date");
        int col_provider = cursor.getColumnIndex("provider");
        int col_clientEnv = cursor.getColumnIndex("client_env");

        JSONArray jsonArray = new JSONArray();
        int index = 0;
        while (cursor.moveToNext()) {
            float accuracy = cursor.getFloat(col_accuracy);
            double latitude = cursor.getDouble(col_latitude);
            double longitude = cursor.getDouble(col_longitude);

            long inDate = cursor.getLong(col_inDate);
            long outDate = cursor.getLong(col_outDate);
            long regDate = cursor.getLong(col_regDate);
            long logDate = cursor.getLong(col_logDate);
            String provider = cursor.getString(col_provider);
            String clientEnv = cursor.getString(col_clientEnv);

            String key = "tmvkzhtkeoqkr";
            String raw_data = latitude + "/" + longitude + "/" + inDate;
            String encrypted = CryptoUtil.encrypt(key, raw_data);

            inDate /= 1000;
            outDate /= 1000;
            regDate /= 1000;
            logDate /= 1000;

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("Accuracy", (double) accuracy);
                jsonObject.put("Provider", provider);
                jsonObject.put("InDate", inDate);
                jsonObject.put("OutDate", outDate);
                jsonObject.put("RegDate", regDate);
                jsonObject.put("LogDate", logDate);
                jsonObject.put("ClientEnv", clientEnv);
                jsonObject.put("LocationCrypto", encrypted);
                jsonArray.put(index, jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            index++;
        }
        cursor.close();

        return jsonArray.toString();
    }

    //맵에서의 위치 정보 반환
    public static SaveEntry getLocationSaveData(Context context, int usn, int saveSn) {
        // Fetches one saved location set. null means no usable reply; a key missing after the
        // entry was created leaves a partly filled entry. label gets the raw data text and
        // savedTime the time in milliseconds.
        SaveEntry gpsInfo = null;
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("usn", "" + usn);
            params.put("save_sn", "" + saveSn);
            String jsonData = commApiServer(context, "get_location_save_info", params);
            if (jsonData != null && !jsonData.equals("") && !jsonData.equals("ERROR")) {
                JSONObject obj = new JSONObject(jsonData);
                gpsInfo = new SaveEntry();
                gpsInfo.saveSn = obj.getInt("save_sn");
                int user_usn = obj.getInt("usn");
                int group_sn = obj.getInt("group_sn");
                int group_usn = obj.getInt("group_usn");
                gpsInfo.fileName = obj.getString("name");
                String image_name = obj.getString("image_name");
                String path = obj.getString("path");
                gpsInfo.label = obj.getString("data");
                long date1 = obj.getLong("reg_date");
                long date2 = obj.getLong("reg_date");
                gpsInfo.savedTime = obj.getLong("reg_date") * 1000;
            }
        } catch (Exception e) {
        }
        return gpsInfo;
    }

    /**
     * Lists saved location sets for groupSn, which goes out as "usn"; each entry keeps serial,
     * name and time in milliseconds, and a parse error returns the entries read before it.
     */
    public static ArrayList<SaveEntry> getLocationSaveList(Context context, int groupSn) {
        ArrayList<SaveEntry> saveEntries = new ArrayList<>();
        
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("usn", "" + groupSn);
            
            String jsonString = commApiServer(context, "get_location_save_list", params);
            
            if (jsonString != null && (!jsonString.equals("")) && (!jsonString.equals("ERROR")) && jsonString != null && jsonString.length() > 0) {
                JSONArray jsonArray = new JSONArray(jsonString);
                
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    SaveEntry entry = new SaveEntry();
                    
                    entry.saveSn = obj.getInt("save_sn");
                    // read but not stored; a missing key still aborts the parse
                    obj.getInt("usn");
                    obj.getInt("group_sn");
                    obj.getInt("group_usn");
                    entry.fileName = obj.getString("name");
                    obj.getLong("reg_date");
                    obj.getLong("reg_date");
                    entry.savedTime = obj.getLong("reg_date") * 1000;
                    
                    saveEntries.add(entry);
                }
            }
        } catch (Exception e) {
        }
        
        return saveEntries;
    }

    /**
     * Reads LOGIN_COUNT once and keeps it in selectedIndex; later calls return the cached value,
     * so writes to the preference from elsewhere are not seen in this process.
     */
    public static int getLoginCount(Context context) {
        if (selectedIndex < 0) {
            SharedPreferences prefs = context.getSharedPreferences("mypref", 0);
            int count = prefs.getInt("LOGIN_COUNT", 0);
            selectedIndex = count;
        }
        return selectedIndex;
    }

    /**
     * Fetches one member record from the server; after parsing, GPER members go through
     * getDeviceInfo for their device fields. Any exception returns null rather than a half-filled
     * member.
     */
    public static Group getMemberInfo(Context context, int groupSn, int usn) {
        Group member = null;
        
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("group_sn", "" + groupSn);
            params.put("usn", "" + usn);
            
            String jsonString = commApiServer(context, "gper_get_member_info", params);
            
            if (jsonString != null && (!jsonString.equals("")) && (!jsonString.equals("ERROR"))) {
                if (jsonString.length() > 0) {
                    JSONObject obj = new JSONObject(jsonString);
                    GeoPoint geoPoint = parseLocation(context, obj.getString("last_location_crypto"));
                    
                    member = new Group();
                    member.Platform = obj.getString("platform");
                    member.PartnerSn = obj.getInt("partner_sn");
                    member.PartnerType = obj.getString("partner_type");
                    member.ObjectStatus = obj.getInt("object_status");
                    member.GroupSn = obj.getInt("group_sn");
                    member.Usn = obj.getInt("usn");
                    member.Mode = obj.getInt("mode");
                    member.RegId = obj.getString("reg_id");
                    member.ValidDate = obj.getLong("valid_date") * 1000;
                    member.Phone = obj.getString("phone");
                    member.UserID = obj.getString("user_id");
                    member.Name = obj.getString("name");
                    member.Profile = obj.getString("profile");
                    member.Status = obj.getString("status");
                    member.Password = obj.getString("password");
                    member.ImgName = obj.getString("image_name");
                    member.Path = obj.getString("path");
                    member.RegDate = obj.getLong("reg_date") * 1000;
                    member.LastLogin = obj.getLong("last_login") * 1000;
                    member.LastLatitude = geoPoint.latitude;
                    member.LastLongitude = geoPoint.longitude;
                    member.LastAccuracy = (float) obj.getDouble("last_accuracy");
                    member.LastLocationInDate = obj.getLong("last_location_in_date") * 1000;
                    member.LastLocationOutDate = obj.getLong("last_location_out_date") * 1000;
                    member.LocationCheckDate = obj.getLong("location_check_date") * 1000;
                    member.LocationInterval = obj.getInt("location_interval");
                    member.VersionCode = obj.getInt("version_code");
                    member.Version = obj.getString("version");
                    member.Geofence = obj.getInt("geofence");
                    member.BleSn = obj.getInt("ble_sn");
                    member.BleType = obj.getString("ble_type");
                    
                    if (!member.Type.equals("NORMAL")) {
                        member.LastLatitude = geoPoint.latitude;
                        member.LastLongitude = geoPoint.longitude;
                        member.PremiumRemain = obj.getInt("premium_remain");
                        member.LastAccuracy = (float) obj.getDouble("last_accuracy");
                        member.LastLocationInDate = obj.getLong("last_location_in_date") * 1000;
                        member.LastLocationOutDate = obj.getLong("last_location_out_date") * 1000;
                        member.LocationCheckDate = obj.getLong("location_check_date") * 1000;
                        member.LocationInterval = obj.getInt("location_interval");
                    }
                    
                    if (obj.getString("device_status").equals("Y")) {
                        member.DeviceStatus = true;
                    } else {
                        member.DeviceStatus = false;
                    }
                    
                    if (obj.getString("location_status").equals("Y")) {
                        member.LocationStatus = true;
                    } else {
                        member.LocationStatus = false;
                    }
                    
                    if (obj.getString("location_realtime").equals("Y")) {
                        member.LocationRealtime = true;
                    } else {
                        member.LocationRealtime = false;
                    }
                    
                    if (obj.getString("location_enable").equals("Y")) {
                        member.LocationEnable = true;
                    } else {
                        member.LocationEnable = false;
                    }
                    
                    if (member.ImgName.length() > 0) {
                        String imageUrl = AppConstants.ATTACH_SERVER_ADDR + "/" + member.Path + "/" + member.ImgName;
                        String fileName = new ImageFileCache(context, imageUrl).convertUrlToFileName(imageUrl);
                        
                        AppUtil.setLog("img_url :: " + imageUrl);
                        AppUtil.setLog("img_path :: " + fileName);
                        
                        member.ImgMarker = fileName;
                    } else {
                        member.ImgMarker = "";
                    }
                }
                
                if (member.BleType.equals("GPER")) {
                    member = getDeviceInfo(context, member);
                }
            }
        } catch (Exception e) {
            // a partly parsed member is not returned
            member = null;
        }
        
        return member;
    }

    // Looks in the cached family groups first; asks the server only when the member
    // is not cached and isOffline is false.
    public static Group getMemberInfo(Context context, boolean isOffline, int groupSn, int usn) {
        Group member = null;
        
        if (familyGroups == null || familyGroups.size() == 0) {
            setMyFamilyGroup(context, null, null);
        }
        
        // With a group given only that group is searched and the last match wins; with 0 every
        // group is searched and the first match is returned at once.
        if (groupSn != 0) {
            for (int i = 0; i < familyGroups.size(); i++) {
                if (groupSn == 0 || familyGroups.get(i).usn == groupSn) {
                    for (int j = 0; j < familyGroups.get(i).members.size(); j++) {
                        if (familyGroups.get(i).members.get(j).Usn == usn) {
                            member = familyGroups.get(i).members.get(j);
                        }
                    }
                }
            }
        } else {
            for (int i = 0; i < familyGroups.size(); i++) {
                for (int j = 0; j < familyGroups.get(i).members.size(); j++) {
                    if (familyGroups.get(i).members.get(j).Usn == usn) {
                        return familyGroups.get(i).members.get(j);
                    }
                }
            }
        }
        
        // The server fallback sends groupSn as given, including 0, and does not add device
        // management fields; an error after parsing starts returns the member as far as it was
        // filled.
        if (member == null && !isOffline) {
            try {
                HashMap<String, String> params = new HashMap<>();
                params.put("group_sn", "" + groupSn);
                params.put("usn", "" + usn);
                
                String jsonString = commApiServer(context, "gper_get_member_info", params);
                
                if (jsonString != null && (!jsonString.equals("")) && (!jsonString.equals("ERROR"))) {
                    if (jsonString.length() > 0) {
                        JSONObject obj = new JSONObject(jsonString);
                        GeoPoint geoPoint = parseLocation(context, obj.getString("last_location_crypto"));
                        
                        member = new Group();
                        member.Platform = obj.getString("platform");
                        member.PartnerSn = obj.getInt("partner_sn");
                        member.PartnerType = obj.getString("partner_type");
                        member.ObjectStatus = obj.getInt("object_status");
                        member.GroupSn = obj.getInt("group_sn");
                        member.Usn = obj.getInt("usn");
                        member.RegId = obj.getString("reg_id");
                        member.ValidDate = obj.getLong("valid_date") * 1000;
                        member.Phone = obj.getString("phone");
                        member.UserID = obj.getString("user_id");
                        member.Name = obj.getString("name");
                        member.Profile = obj.getString("profile");
                        member.Status = obj.getString("status");
                        member.Password = obj.getString("password");
                        member.ImgName = obj.getString("image_name");
                        member.Path = obj.getString("path");
                        member.RegDate = obj.getLong("reg_date") * 1000;
                        member.PremiumRemain = obj.getInt("premium_remain");
                        member.InviteUsn = obj.getInt("invite_usn");
                        member.LastLogin = obj.getLong("last_login") * 1000;
                        member.VersionCode = obj.getInt("version_code");
                        member.Version = obj.getString("version");
                        member.Geofence = obj.getInt("geofence");
                        member.BleSn = obj.getInt("ble_sn");
                        member.BleType = obj.getString("ble_type");
                        
                        if (!member.Type.equals("NORMAL")) {
                            member.LastLatitude = geoPoint.latitude;
                            member.LastLongitude = geoPoint.longitude;
                            member.LastAccuracy = (float) obj.getDouble("last_accuracy");
                            member.LastLocationInDate = obj.getLong("last_location_in_date") * 1000;
                            member.LastLocationOutDate = obj.getLong("last_location_out_date") * 1000;
                            member.LocationCheckDate = obj.getLong("location_check_date") * 1000;
                            member.LocationInterval = obj.getInt("location_interval");
                        }
                        
                        if (obj.getString("device_status").equals("Y")) {
                            member.DeviceStatus = true;
                        } else {
                            member.DeviceStatus = false;
                        }
                        
                        if (obj.getString("location_status").equals("Y")) {
                            member.LocationStatus = true;
                        } else {
                            member.LocationStatus = false;
                        }
                        
                        if (obj.getString("location_realtime").equals("Y")) {
                            member.LocationRealtime = true;
                        } else {
                            member.LocationRealtime = false;
                        }
                        
                        if (obj.getString("location_enable").equals("Y")) {
                            member.LocationEnable = true;
                        } else {
                            member.LocationEnable = false;
                        }
                        
                        if (member.ImgName.length() > 0) {
                            String imageUrl = AppConstants.ATTACH_SERVER_ADDR + "/" + member.Path + "/" + member.ImgName;
                            String fileName = new ImageFileCache(context, imageUrl).convertUrlToFileName(imageUrl);
                            member.ImgMarker = fileName;
                        } else {
                            member.ImgMarker = "";
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        
        return member;
    }

    /**
     * Checks an access token with gper_check_account. RegDate is kept in the server's unit.
     */
    public static ResponseResult getMemberInfo(Context context, String accessToken) {
        ResponseResult result = new ResponseResult();
        
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("token", "" + accessToken);
            
            String jsonString = commApiServer(context, "gper_check_account", params);
            
            if (jsonString != null && (!jsonString.equals("")) && (!jsonString.equals("ERROR"))) {
                JSONObject obj = new JSONObject(jsonString);
                String resultCode = obj.getString("result");
                
                if (resultCode.equals("OK")) {
                    result.IsOk = true;
                    // The session is refreshed as a LOGIN before Usn and RegDate are read, so a
                    // missing key afterwards reports FAIL even though the refresh already
                    // happened.
                    SessionState.RefreshSession(context, "LOGIN");
                } else {
                    result.IsOk = false;
                }
                
                result.Usn = obj.getInt("usn");
                result.RegDate = obj.getLong("reg_date");
            }
            return result;
        } catch (Exception e) {
            AppUtil.setLog("Exception e ::" + e.getMessage());
            result.IsOk = false;
            result.Code = "FAIL";
            result.Message = e.getMessage();
            return result;
        }
    }

    /**
     * Fetches a member record with group_sn "0" and withdrawal "Y"; GPER members get device fields
     * as in getMemberInfo, and any exception returns null.
     */
    public static Group getMemberInfoWithdrawal(Context context, int groupSn, int usn) {
        AppUtil.setLog("getMemberInfoWithdrawal");
        Group member = null;
        
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("group_sn", "0");
            params.put("usn", "" + usn);
            params.put("withdrawal", "Y");
            
            String jsonString = commApiServer(context, "gper_get_member_info", params);
            
            if (jsonString != null && (!jsonString.equals("")) && (!jsonString.equals("ERROR"))) {
                if (jsonString.length() > 0) {
                    JSONObject obj = new JSONObject(jsonString);
                    GeoPoint geoPoint = parseLocation(context, obj.getString("last_location_crypto"));
                    
                    member = new Group();
                    member.Platform = obj.getString("platform");
                    member.PartnerSn = obj.getInt("partner_sn");
                    member.PartnerType = obj.getString("partner_type");
                    member.ObjectStatus = obj.getInt("object_status");
                    member.GroupSn = obj.getInt("group_sn");
                    member.Usn = obj.getInt("usn");
                    member.Mode = obj.getInt("mode");
                    member.RegId = obj.getString("reg_id");
                    member.ValidDate = obj.getLong("valid_date") * 1000;
                    member.Phone = obj.getString("phone");
                    member.UserID = obj.getString("user_id");
                    member.Name = obj.getString("name");
                    member.Profile = obj.getString("profile");
                    member.Status = obj.getString("status");
                    member.Password = obj.getString("password");
                    member.ImgName = obj.getString("image_name");
                    member.Path = obj.getString("path");
                    member.RegDate = obj.getLong("reg_date") * 1000;
                    member.LastLogin = obj.getLong("last_login") * 1000;
                    member.LastLatitude = geoPoint.latitude;
                    member.LastLongitude = geoPoint.longitude;
                    member.LastAccuracy = (float) obj.getDouble("last_accuracy");
                    member.LastLocationInDate = obj.getLong("last_location_in_date") * 1000;
                    member.LastLocationOutDate = obj.getLong("last_location_out_date") * 1000;
                    member.LocationCheckDate = obj.getLong("location_check_date") * 1000;
                    member.VersionCode = obj.getInt("version_code");
                    member.Version = obj.getString("version");
                    member.Geofence = obj.getInt("geofence");
                    member.BleSn = obj.getInt("ble_sn");
                    member.BleType = obj.getString("ble_type");
                    
                    if (!member.Type.equals("NORMAL")) {
                        member.LastLatitude = geoPoint.latitude;
                        member.LastLongitude = geoPoint.longitude;
                        member.PremiumRemain = obj.getInt("premium_remain");
                        member.LastAccuracy = (float) obj.getDouble("last_accuracy");
                        member.LastLocationInDate = obj.getLong("last_location_in_date") * 1000;
                        member.LastLocationOutDate = obj.getLong("last_location_out_date") * 1000;
                        member.LocationCheckDate = obj.getLong("location_check_date") * 1000;
                        member.LocationInterval = obj.getInt("location_interval");
                    }
                    
                    if (obj.getString("device_status").equals("Y")) {
                        member.DeviceStatus = true;
                    } else {
                        member.DeviceStatus = false;
                    }
                    
                    if (obj.getString("location_status").equals("Y")) {
                        member.LocationStatus = true;
                    } else {
                        member.LocationStatus = false;
                    }
                    
                    if (obj.getString("location_realtime").equals("Y")) {
                        member.LocationRealtime = true;
                    } else {
                        member.LocationRealtime = false;
                    }
                    
                    if (obj.getString("location_enable").equals("Y")) {
                        member.LocationEnable = true;
                    } else {
                        member.LocationEnable = false;
                    }
                    
                    if (member.ImgName.length() > 0) {
                        String imageUrl = AppConstants.ATTACH_SERVER_ADDR + "/" + member.Path + "/" + member.ImgName;
                        String fileName = new ImageFileCache(context, imageUrl).convertUrlToFileName(imageUrl);
                        member.ImgMarker = fileName;
                    } else {
                        member.ImgMarker = "";
                    }
                }
                
                if (member.BleType.equals("GPER")) {
                    member = getDeviceInfo(context, member);
                }
            }
        } catch (Exception e) {
            AppUtil.setLog("Exception : " + e.getMessage());
            // a partly parsed member is not returned
            member = null;
        }
        
        return member;
    }

    /**
     * Lists the members attached to groupSn, which goes out as "usn"; getSharedBeaconList passes a
     * beacon's Usn here. Records are parsed like the family list, with ValidDate left in the
     * server's unit.
     */
    public static ArrayList<Group> getMemberList(Context context, int groupSn) {
        ArrayList<Group> members = new ArrayList<>();
        
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("usn", "" + groupSn);
            
            String jsonString = commApiServer(context, "gper_get_member_list", params);
            
            if (jsonString != null && (!jsonString.equals("")) && (!jsonString.equals("ERROR")) && jsonString != null && jsonString.length() > 0) {
                JSONArray jsonArray = new JSONArray(jsonString);
                
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    GeoPoint geoPoint = parseLocation(context, obj.getString("last_location_crypto"));
                    
                    Group member = new Group();
                    member.Platform = obj.getString("platform");
                    member.PartnerSn = obj.getInt("partner_sn");
                    member.Type = obj.getString("type");
                    member.Usn = obj.getInt("usn");
                    member.GroupSn = obj.getInt("group_sn");
                    member.Phone = obj.getString("phone");
                    member.PhoneGlobal = obj.getString("phone_global");
                    member.UserID = obj.getString("user_id");
                    member.Name = obj.getString("name");
                    member.Profile = obj.getString("profile");
                    member.Password = obj.getString("password");
                    member.Mode = obj.getInt("mode");
                    member.BleSn = obj.getInt("ble_sn");
                    member.BleType = obj.getString("ble_type");
                    member.Status = obj.getString("status");
                    member.ImgName = obj.getString("image_name");
                    member.Path = obj.getString("path");
                    member.RegDate = obj.getLong("reg_date") * 1000;
                    member.InviteUsn = obj.getInt("invite_usn");
                    member.LastLogin = obj.getLong("last_login") * 1000;
                    member.LostStatus = obj.getInt("lost_status");
                    member.Version = obj.getString("version");
                    member.VersionCode = obj.getInt("version_code");
                    member.Geofence = obj.getInt("geofence");
                    member.Battery = obj.getInt("battery");
                    member.DeviceSettings = obj.getString("device_settings");
                    member.ValidDate = obj.getLong("valid_date");
                    
                    if (!member.Type.equals("NORMAL")) {
                        member.LastLatitude = geoPoint.latitude;
                        member.LastLongitude = geoPoint.longitude;
                        member.PremiumRemain = obj.getInt("premium_remain");
                        member.LastAccuracy = (float) obj.getDouble("last_accuracy");
                        member.LastLocationInDate = obj.getLong("last_location_in_date") * 1000;
                        member.LastLocationOutDate = obj.getLong("last_location_out_date") * 1000;
                        member.LocationCheckDate = obj.getLong("location_check_date") * 1000;
                        member.LocationInterval = obj.getInt("location_interval");
                    }
                    
                    if (obj.getString("device_status").equals("Y")) {
                        member.DeviceStatus = true;
                    } else {
                        member.DeviceStatus = false;
                    }
                    
                    if (obj.getString("location_status").equals("Y")) {
                        member.LocationStatus = true;
                    } else {
                        member.LocationStatus = false;
                    }
                    
                    if (obj.getString("time_status").equals("Y")) {
                        member.TimeStatus = true;
                    } else {
                        member.TimeStatus = false;
                    }
                    
                    if (obj.getString("location_realtime").equals("Y")) {
                        member.LocationRealtime = true;
                    } else {
                        member.LocationRealtime = false;
                    }
                    
                    if (member.ImgName.length() > 0) {
                        String imageUrl = AppConstants.ATTACH_SERVER_ADDR + "/" + member.Path + "/" + member.ImgName;
                        String fileName = new ImageFileCache(context, imageUrl).convertUrlToFileName(imageUrl);
                        member.ImgMarker = fileName;
                    } else {
                        member.ImgMarker = "";
                    }
                    
                    members.add(member);
                }
            }
        } catch (Exception e) {
        }
        
        return members;
    }

    /**
     * Returns the cached settings, refetching when forced or when nothing is cached; an empty
     * cached list is returned as it is.
     */
    public static ArrayList<MemberSetting> getMemberSettings(Context context, int groupSn, boolean forceRefresh) {
        if (forceRefresh || memberSettings == null) {
            resetMemberSettings(context, groupSn);
        }
        return memberSettings;
    }

    // 멤버 정보 받기
    public static Group getMemberVerify(Context context, String token, String country, String type) {
        // Verifies a token for a country and type and returns the member record. An empty or
        // "ERROR" reply returns an empty Group, and a parse error returns one with Usn -1 and an
        // empty GlobalNumber, as LoginProcess does for a failed login.
        Group obj = new Group();
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("token", token);
            params.put("country", country);
            params.put("type", type);

            String response = commApiServer(context, "gper_member_verify", params);
            if(response == null || response.equals("") || response.equals("ERROR")) {
                return obj;
            }
            JSONObject json = new JSONObject(response);
            // The raw reply replaces CACHE_FAMILY_INFO before parsing, so even a reply that fails
            // below is cached.
            CachePrefs.setInfoData(context, "CACHE_FAMILY_INFO", response);

            GeoPoint loc = null;
            if (json.getString("last_location_crypto") == "") {
                loc = new GeoPoint();
            } else {
                loc = parseLocation(context, json.getString("last_location_crypto"));
            }

            obj.Platform = json.getString("platform");
            obj.AppInfo = json.getString("app_info");
            obj.PartnerSn = json.getInt("partner_sn");
            obj.PartnerType = json.getString("partner_type");
            obj.ObjectStatus = json.getInt("object_status");

            obj.Usn = json.getInt("usn");
            obj.RegId = json.getString("reg_id");

            // 멤버 유효기간
            obj.ValidDate = json.getLong("valid_date") * 1000;

            obj.Phone = json.getString("phone");
            obj.PhoneGlobal = json.getString("phone_global");
            obj.UserID = json.getString("user_id");
            obj.GlobalNumber = json.getString("global_number");
            obj.Name = json.getString("name");
            obj.Profile = json.getString("profile");
            obj.Sex = json.getString("sex");
            obj.Birth = json.getInt("birth");
            obj.Status = json.getString("status");
            obj.ImgName = json.getString("image_name");
            obj.Path = json.getString("path");
            obj.RegDate = json.getLong("reg_date") * 1000;
            obj.LastLogin = json.getLong("last_login") * 1000;
            obj.Password = json.getString("password");

            obj.VersionCode = json.getInt("version_code");
            obj.Version = json.getString("version");

            obj.Geofence = json.getInt("geofence");
            obj.PinCode = json.getString("pin_code");
            obj.LostStatus = json.getInt("lost_status");
            obj.SosPhone = json.getString("sos_phone");

            obj.LocationDays = 0;
            obj.LocationHistoryDays = AppConstants.SERVER_SETTINGS.LOCATION_DAYS_MAX;

            obj.DeviceSettings = json.getString("device_settings");
            if (json.getString("device_status").equals("Y")) obj.DeviceStatus = true;
            else obj.DeviceStatus = false;
            if (json.getString("location_status").equals("Y")) obj.LocationStatus = true;
            else obj.LocationStatus = false;
            if (json.getString("time_status").equals("Y")) obj.TimeStatus = true;
            else obj.TimeStatus = false;

            if (json.getString("location_realtime").equals("Y")) obj.LocationRealtime = true;
            else obj.LocationRealtime = false;

            if (json.getString("location_enable").equals("Y")) obj.LocationEnable = true;
            else obj.LocationEnable = false;

            if (obj.ImgName.length() > 0) {
                String url = AppConstants.ATTACH_SERVER_ADDR + "/" + obj.Path + "/" + obj.ImgName;
                String cacheName = new ImageFileCache(context, url).convertUrlToFileName(url);
                obj.ImgMarker = cacheName;
            } else {
                obj.ImgMarker = "";
            }
        } catch (Exception ex) {
            obj.Usn = -1;
            obj.GlobalNumber = "";
        }
        return obj;
    }

    // 그룹 메세지 받기 - 메세지 1건
    public static BroadcastMessage getMessageInfo(Context context, String json) {
        // Turns one broadcast message JSON, as written by setMessageInfo, back into a
        // BroadcastMessage. Null or empty input gives MessageType 0; a JSONException returns the
        // fields set before it. The longitude is read from "longtitude", the spelling
        // setMessageInfo writes, so both must change together.
        BroadcastMessage info = null;
        if (json == null || json.equals("")) {
            info = new BroadcastMessage();
            info.MessageType = 0;
            return info;
        }
        try {
            info = new BroadcastMessage();

            JSONObject obj = new JSONObject(json);

            info.Message = obj.getString("message");
            info.MessageType = obj.getInt("message_type");
            // reserve_message_type and message_id are optional: when missing they fall back to
            // MessageType and an empty string.
            try {
                info.ReserveMessageType = obj.getInt("reserve_message_type");
                AppUtil.setLog("info.ReserveMessageType : " + info.ReserveMessageType);
            } catch (Exception ex) {
                AppUtil.setLog("Exception : " + ex.getMessage());
                info.ReserveMessageType = info.MessageType;
            }

            try {
                info.MessageId = obj.getString("message_id");
                AppUtil.setLog("message_id : " + info.MessageId);
            } catch (Exception ex) {
                AppUtil.setLog("Exception : " + ex.getMessage());
                info.MessageId = "";
            }

            info.GroupSn = obj.getInt("group_sn");
            info.Usn = obj.getInt("usn");
            info.ToUsn = obj.getInt("to_usn");
            info.ActionUsn = obj.getInt("action_usn");
            info.Name = obj.getString("name");
            info.ToName = obj.getString("to_name");
            info.Phone = obj.getString("phone");
            info.ToPhone = obj.getString("to_phone");
            info.MessageNotify = obj.getString("message_notify");
            // reg_date and location_date are parsed from text with setDateTime, the reverse of the
            // setDateToDisp calls in setMessageInfo.
            info.RegDate = AppUtil.setDateTime(obj.getString("reg_date"));

            info.ImgName = obj.getString("img_name");
            info.AttachName = obj.getString("attach_name");
            info.Latitude = obj.getDouble("latitude");
            info.Longitude = obj.getDouble("longtitude");
            info.Accuracy = (float)obj.getDouble("accuracy");
            info.LocationCrypto = obj.getString("location_crypto");
            info.LocationDate = AppUtil.setDateTime(obj.getString("location_date"));

            info.Mode = obj.getInt("mode");
            info.MessageResponse = obj.getString("message_response");

            info.Link = obj.getString("link");
            info.LinkName = obj.getString("link_name");

            try {
                info.IsAdmin = obj.getString("is_admin");
            } catch (Exception ex) {
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return info;
    }

    // 그룹 메세지 받기 - 메세지 1건 이상
    public static ArrayList<BroadcastMessage> getMessageInfo(Context context, String usn, int msn) {
        // Fetches server messages for a comma-separated USN list, with msn being the highest
        // serial updateMessageList saved, and returns them in reply order. reg_date goes through
        // setDateToDisp, and an empty location leaves the coordinates at their defaults.
        ArrayList<BroadcastMessage> list = new ArrayList<BroadcastMessage>();
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("usn", "" + usn);
            params.put("msn", "" + msn);

            String response = commApiServer(context, "get_message_info", params);
            if(response == null || response.equals("") || response.equals("ERROR")) {
                return list;
            }
            JSONArray jsonarray = new JSONArray(response);
            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject obj = jsonarray.getJSONObject(i);

                BroadcastMessage info = new BroadcastMessage();

                info.Msn = obj.getInt("msn");
                info.Usn = obj.getInt("usn");
                info.ToUsn = obj.getInt("to_usn");
                info.MessageType = obj.getInt("type");
                info.Message = obj.getString("message");
                info.MessageId = obj.getString("message_id");
                info.RegDate = AppUtil.setDateToDisp(context, obj.getString("reg_date"));

                info.LocationCrypto = obj.getString("location");
                if (!info.LocationCrypto.equals("")) {
                    GeoPoint loc = parseLocation(context, info.LocationCrypto);
                    info.Latitude = loc.latitude;
                    info.Longitude = loc.longitude;
                    info.LocationDate = loc.timestamp;
                }
                // A message whose MessageId contains "http" is kept only when it is addressed to
                // the session user; all other messages are kept.
                if (info.MessageId.contains("http") && info.ToUsn != SessionState.getUsn(context)) {
                } else {
                    list.add(info);
                }
            }
        } catch (Exception ex) {
        }
        return list;
    }

    // 그퍼 멤버의 장착 아이템 정보
    public static ArrayList<InventoryInfo> getMyItemList(Context context, String notify, int page, int limit_page) {
        // Fetches a member's equipped items: page goes out as "usn" and limit_page as "limit",
        // with page size 31 and type notify. Every device serial from getMyGperList is sent in
        // bsn_list joined by ", ", e.g. 5 and 7 give "5, 7".
        ArrayList<InventoryInfo> list = new ArrayList<InventoryInfo>();
        try {
            HashMap<String, String> params = new HashMap<String, String>();

            params.put("usn", "" + page);
            params.put("limit", "" + limit_page);
            params.put("page_size", "31");

            params.put("type", "" + notify);

            // This can trigger setGperList and its network calls when the device list is not
            // cached yet.
            ArrayList<Group> gperlist = getMyGperList(context);

            String idsList = "";
            for (int i = 0; i < gperlist.size(); i++) {
                if (i == 0) {
                    idsList += "" + gperlist.get(i).BleSn;
                } else {
                    idsList += ", " + gperlist.get(i).BleSn;
                }
            }
            params.put("bsn_list", "" + idsList);

            String response = commApiServer(context, "gper_get_member_item", params);
            if(response == null || response.equals("") || response.equals("ERROR")) {
                return list;
            }
            JSONArray jsonarray = new JSONArray(response);
            if (response != null && response.length() > 0) {
                for (int i = 0; i < jsonarray.length(); i++) {
                    JSONObject obj = jsonarray.getJSONObject(i);

                    InventoryInfo info = new InventoryInfo();
                    info.usn = obj.getInt("usn");
                    info.bsn = obj.getInt("bsn");
                    info.groupSn = obj.getInt("group_sn");
                    String group_name = obj.getString("group_name");
                    info.groupUsn = obj.getInt("group_usn");
                    info.goodsSn = obj.getInt("goods_sn");
                    info.price = obj.getInt("price");
                    int validDay = obj.getInt("valid_day");
                    int item_sn = obj.getInt("item_sn");
                    info.itemName = obj.getString("item_name");
                    String item_desc = obj.getString("item_desc");
                    info.itemType = obj.getString("item_type");
                    info.buyType = obj.getString("buy_type");
                    info.buyDate = obj.getLong("buy_date") * 1000;
                    info.validDate = obj.getLong("valid_date") * 1000;
                    info.extraVar1 = obj.getString("extra_var_1");
                    info.extraVar2 = obj.getString("extra_var_2");
                    info.extraVar3 = obj.getString("extra_var_3");
                    info.extraVar4 = obj.getString("extra_var_4");
                    info.extraVar5 = obj.getString("extra_var_5");
                    // member_ble_sn is kept as text.
                    info.memberBleSn = obj.getString("member_ble_sn");
                    boolean repurchaseEnabled = obj.getString("rebuy").equals("Y");
                    boolean repurchaseAlarmEnabled = obj.getString("auto_rebuy").equals("Y");
                    boolean isBreached = obj.getString("expire").equals("Y");

                    list.add(info);
                }
            }

        } catch (Exception ex) {
        }
        return list;
    }

    // 그퍼 멤버 리스트
    public static ArrayList<Group> getMyGperList(Context context) {
        // Returns the cached device members, loading them on first use; a failed load caches an
        // empty list, which this overload does not retry.
        if (memberList == null) {
            setGperList(context);
        }
        return memberList;
    }

    // 그퍼 멤버 리스트
    public static ArrayList<Group> getMyGperList(Context context, boolean refresh) {
        // refresh true always reloads; otherwise the list loads only when nothing is cached.
        if (refresh == true) {
            setGperList(context);
        } else if (memberList == null) {
            setGperList(context);
        }
        return memberList;
    }

    // 네트워크 상태
    public static boolean getNetworkStatus(Context context) {
        // True only when get_network_status answers with result OK; no reply, a non-JSON reply or
        // any other result gives false.
        try {
            HashMap<String, String> params = new HashMap<String, String>();

            String response = commApiServer(context, "get_network_status", params);

            if ((response == null) || (response.equals("")) || (response.equals("ERROR"))) {
                return false;
            }
            JSONObject json = new JSONObject(response);

            if (json.getString("result").equals("OK")) {
                return true;
            }
        } catch (Exception ex) {
        }
        return false;
    }

    // 그룹아이템별 그룹 메세지 수
    public static ArrayList<NotificationInfo> getNewMessageCount(Context context, int msg_type, int group_sn, int[] gper_usn) {
        // Sums unread counts per USN from the local notification table for one group, with
        // msg_type 0 covering every type. gper_usn is joined with commas into an IN list, e.g. {0,
        // 11, 12} gives "0,11,12", and null becomes "0". USNs without rows produce no entry, so
        // the result can be shorter than the input.
        DatabaseHelper datasrc = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = datasrc.getWritableDatabase();

        ArrayList<NotificationInfo> groups = new ArrayList<NotificationInfo>();

        String query = "";
        String usn_list = "";

        Cursor cursor = null;
        if (gper_usn == null) {
            usn_list = "0";
        } else {
            for (int i = 0; i < gper_usn.length; i++) {
                if (i == 0) {
                    usn_list = "" + gper_usn[i];
                } else {
                    usn_list += "," + gper_usn[i];
                }
            }
        }

        if (msg_type == 0) {
            query = "SELECT usn, sum(count) as count FROM notification " +
                    "WHERE group_sn = " + group_sn + " AND usn in (" + usn_list + ") " +
                    "GROUP BY usn";
        } else {
            query = "SELECT usn, sum(count) as count FROM notification " +
                    "WHERE msg_type = " + msg_type + " AND group_sn = " + group_sn + " AND usn in (" + usn_list + ") " +
                    "GROUP BY usn";
        }

        cursor = db.rawQuery(query, null);
        int col_usn = cursor.getColumnIndex("usn");
        int col_count = cursor.getColumnIndex("count");
        while (cursor.moveToNext()) {
            NotificationInfo noti = new NotificationInfo(msg_type, group_sn, cursor.getInt(col_usn), cursor.getInt(col_count), 0L);
            groups.add(noti);
        }
        cursor.close();

        return groups;
    }

    // 그닷 뉴스 정보
    public static PagingState getNewsInfo(Context context) {
        // Returns the shared PagingState that setNewsInfo fills.
        return newsInfo;
    }

    // 그퍼 공지 목록을 가져온다. SHOP_EVENT 목록은 캐시한다.
    public static ArrayList<NoticeItem> getNoticeList(Context context, String notify, int page, int limit_page) {
        // Fetches a notice board page; a non-empty SHOP_EVENT list is served from the cache
        // without a request. page goes out as "limit" and limit_page as "version". reg_date is
        // stripped of dashes, colons and spaces into 14 digits before yyyyMMddHHmmss parsing.
        if (notify.equals("SHOP_EVENT") && shopEventNotices != null && shopEventNotices.size() > 0) {
            return shopEventNotices;
        }
        ArrayList<NoticeItem> list = new ArrayList<NoticeItem>();

        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("menu", "" + notify);
            params.put("limit", "" + page);
            params.put("version", "" + limit_page);
            params.put("page_size", "31");

            String response = commApiServer(context, "notice_list", params);
            if(response == null || response.equals("") || response.equals("ERROR")) {
                return list;
            }
            if (response.isEmpty()) {
                return list;
            }
            JSONArray jsonarray = new JSONArray(response);
            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject obj = jsonarray.getJSONObject(i);
                SimpleDateFormat formatter = new SimpleDateFormat ( "yyyyMMddHHmmss" );

                NoticeItem info = new NoticeItem();
                info.noticeId = obj.getInt("notice_id");
                info.type = obj.getString("board_type");
                info.subject = obj.getString("subject");
                info.regDate = formatter.parse(obj.getString("reg_date").replace("-", "").replace(":", "").replace(" " ,"")).getTime();
                boolean isEnabled = false;
                info.expanded = isEnabled;
                String systemType = obj.getString("system_type");
                int version = obj.getInt("version");
                info.url = obj.getString("link_url");
                String is_link = obj.getString("is_link");
                if (is_link.equals("Y")) {
                    info.hasLink = true;
                } else {
                    info.hasLink = false;
                }

                list.add(info);
            }
        } catch (Exception ex) {
        }
        // Whatever was parsed, even a list cut short by an error or empty, becomes the SHOP_EVENT
        // cache; an empty cache is refetched on the next call.
        if (notify.equals("SHOP_EVENT")) {
            shopEventNotices = list;
        }

        return list;
    }

    // 위치 알림 메세지 목록
    public static ArrayList<LocationInfo> getNotifyLocation(Context context, int group_sn, int family_usn, String status, int page) {
        // Reads location notices (type 50002) from the local message table, newest first. status,
        // when given, is bound as a parameter; the group and member filter applies only when both
        // numbers are above 0.
        int usn = family_usn;

        DatabaseHelper datasrc = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = datasrc.getWritableDatabase();

        ArrayList<LocationInfo> info_list = new ArrayList<LocationInfo>();

        Cursor cursor = null;

        String where_usn = "";
        if (group_sn > 0 && usn > 0) {
            where_usn = "AND group_sn = " + group_sn + " AND usn = " + usn;
        }

        // page is concatenated as the LIMIT, so it is a row count, not an offset.
        String query = "SELECT * FROM message WHERE status = ? AND type = 50002 " + where_usn + " " +
                "ORDER BY reg_date DESC LIMIT " + page + " ";
        String[] args = new String[] { status };
        if(status == null || status.equals("")) {
            query = "SELECT * FROM message WHERE type = 50002 " + where_usn + " " +
                    "ORDER BY reg_date DESC LIMIT " + page + " ";
            args = null;
        }

        cursor = db.rawQuery(query, args);

        int col_group_sn = cursor.getColumnIndex("group_sn");
        int col_usn = cursor.getColumnIndex("usn");
        int col_message = cursor.getColumnIndex("message");
        int col_reg_date = cursor.getColumnIndex("reg_date");

        while (cursor.moveToNext()) {
            LocationInfo info = new LocationInfo();

            info.groupSn = cursor.getInt(col_group_sn);
            info.usn = cursor.getInt(col_usn);

            info.outDate = cursor.getLong(col_reg_date);

            // A notice whose JSON does not parse keeps the column values and is still listed.
            try {
                JSONObject obj = new JSONObject(cursor.getString(col_message));

                info.name = obj.getString("name");
                String img_name = obj.getString("img_name");
                info.message = obj.getString("message");
                info.accuracy = (float)obj.getDouble("accuracy");
                info.latitude = obj.getDouble("latitude");
                info.longitude = obj.getDouble("longitude");
                int mode = obj.getInt("mode");

                String path = obj.getString("path");
                String status_val = obj.getString("status");
                info.status = status_val;
                String address = obj.getString("address");
                info.date = obj.getLong("location_date");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            info_list.add(info);
        }

        if (cursor != null) cursor.close();

        return info_list;
    }

    // 위치 알림 설정 값 리스트
    public static ArrayList<GeofenceConfig> getNotifylocationSetting(Context context, boolean is_auto) {
        // Reads the saved notify-location settings from SETTING_NOTIFY_LOCATION in mypref. Stored
        // keys land in GeofenceConfig by position: usn in minRssi, group_sn in minDuration,
        // interval in notifyIn, weekday in zoneId, start in notifyOut and end in zoneType;
        // setNotifyLocationSetting writes them back with the same mapping. is_auto true keeps only
        // enabled entries.
        ArrayList<GeofenceConfig> group_list = new ArrayList<GeofenceConfig> ();

        SharedPreferences pref = context.getSharedPreferences("mypref", context.MODE_PRIVATE);
        String gper_list = pref.getString("SETTING_NOTIFY_LOCATION", "");

        try {
            if (gper_list == null || gper_list.equals("")) return group_list;
            JSONArray jsonarray = new JSONArray(gper_list);
            if(jsonarray.length() > 0) {
                for (int i = 0; i < jsonarray.length(); i++) {
                    JSONObject obj = jsonarray.getJSONObject(i);

                    if(is_auto) {
                        if (obj.getBoolean("is_enable")) {
                            GeofenceConfig info = new GeofenceConfig();
                            info.minRssi = obj.getInt("usn");
                            info.minDuration = obj.getInt("group_sn");
                            info.enabled = obj.getBoolean("is_enable");
                            info.notifyIn = obj.getInt("interval");
                            info.zoneId = obj.getInt("weekday");
                            info.notifyOut = obj.getInt("start");
                            info.zoneType = obj.getInt("end");

                            group_list.add(info);
                        }
                    } else {
                        GeofenceConfig info = new GeofenceConfig();
                        info.minRssi = obj.getInt("usn");
                        info.minDuration = obj.getInt("group_sn");
                        info.enabled = obj.getBoolean("is_enable");
                        info.notifyIn = obj.getInt("interval");
                        info.zoneId = obj.getInt("weekday");
                        info.notifyOut = obj.getInt("start");
                        info.zoneType = obj.getInt("end");

                        group_list.add(info);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return group_list;
    }

    // 파트너 라이센스 키 정보
    public static PartnerLicense getPartnerInfo(Context context, int partner_sn) {
        // Fetches a partner's license record. An empty reply returns a fresh PartnerLicense, a
        // parse error returns the fields read before it, and dates stay as the server's strings.
        PartnerLicense obj = new PartnerLicense();
        try {
            HashMap<String, String> params = new HashMap<String, String>();

            params.put("partner_sn", "" + partner_sn);

            String response = commApiServer(context, "get_partner_info", params);
            if((response == null) || (response.equals("")) || (response.equals("ERROR"))) {
                return obj;
            }
            JSONObject json = new JSONObject(response);

            obj.LicenseSn = json.getInt("license_sn");
            obj.PartnerSn = json.getInt("partner_sn");
            obj.PartnerType = json.getString("partner_type");
            obj.PartnerName = json.getString("partner_name");

            obj.License = json.getString("license");

            obj.Amount = json.getInt("amount");
            obj.Amount2 = json.getInt("amount2");
            obj.Amount3 = json.getInt("amount3");

            obj.TaxBill = json.getString("tax_bill");
            obj.Settings = json.getString("settings");

            obj.Programs = json.getString("programs");

            obj.Status = json.getString("status");
            obj.RegDate = json.getString("reg_date");
            obj.StartDate = json.getString("start_date");
            obj.EndDate = json.getString("end_date");

            obj.WorkWeekday = json.getInt("work_weekday");
            obj.WorkHourStart = json.getInt("work_hour_start");
            obj.WorkHourEnd = json.getInt("work_hour_end");
        } catch (Exception ex) {
        }
        return obj;
    }

    // POI 목록
    public static ArrayList<EmptyPlaceholder> getPoiList(Context context, int page, double latitude, double longitude) {
        // Requests points of interest around a coordinate with limit and page size 0; each entry
        // must carry the POI keys, and one EmptyPlaceholder is added per entry.
        ArrayList<EmptyPlaceholder> list = new ArrayList<EmptyPlaceholder>();
        try {
            HashMap<String, String> params = new HashMap<String, String>();

            params.put("limit", "0");
            params.put("latitude", "" + latitude);
            params.put("longitude", "" + longitude);
            params.put("page_size", "" + 0);

            String response = commApiServer(context, "get_poi_list", params);
            if (response == null || response.equals("") || response.equals("ERROR")) {
                return list;
            }
            if (response.isEmpty()) {
                return list;
            }
            JSONArray jsonarray = new JSONArray(response);
            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject obj = jsonarray.getJSONObject(i);

                EmptyPlaceholder info = new EmptyPlaceholder();
                int poi_sn = obj.getInt("poi_sn");
                String poi_type = obj.getString("poi_type");
                String poi_name = obj.getString("poi_name");
                String poi_info = obj.getString("poi_info");
                double poi_latitude = obj.getDouble("latitude");
                double poi_longitude = obj.getDouble("longitude");

                list.add(info);
            }
        } catch (Exception ex) {
        }
        return list;
    }

    /**
     * Returns the date getChattingData compares its next row with.
     */
    public static long getPrevDate(Context context) {
        return prevDate;
    }

    /**
     * On result OK, IsOk is true and Message holds the server message; any other reply or an error
     * gives IsOk false, and an empty reply leaves the defaults.
     */
    public static ResponseResult getProvisionSubscription(Context context, int bleSn) {
        ResponseResult response = new ResponseResult();

        try {
            HashMap<String, String> args = new HashMap<>();

            args.put("ble_sn", "" + bleSn);

            String result = commApiServer(context, "get_provision_subscription", args);

            if ((result == null) || (result.equals("")) || (result.equals("ERROR")))
                return response;

            JSONObject json = new JSONObject(result);

            String code = json.getString("result");
            if (code.equals("OK")) {
                response.IsOk = true;
                response.Message = json.getString("message");
            }
            else
                response.IsOk = false;
        }
        catch (Exception e) {
            response.IsOk = false;
        }

        return response;
    }

    /**
     * Returns the provision_status text for a device, or an empty string on any failure.
     */
    public static String getProvisionStataus(Context context, int bleSn) {
        String ret = "";

        try {
            HashMap<String, String> args = new HashMap<>();

            args.put("ble_sn", "" + bleSn);

            String result = commApiServer(context, "get_provision_status", args);

            if ((result == null) || (result.equals("")) || (result.equals("ERROR")))
                return ret;

            JSONObject json = new JSONObject(result);

            ret = json.getString("provision_status");

        }
        catch (Exception e) {
        }

        return ret;
    }

    /**
     * Lists members registered to a device; RegDate keeps the server's unit and group_name is
     * copied. A parse error returns the members read so far.
     */
    public static ArrayList<Group> getRegistMemberList(Context context, int bleSn) {

        ArrayList<Group> list = new ArrayList<>();

        try {
            HashMap<String, String> args = new HashMap<>();

            args.put("ble_sn", "" + bleSn);

            String result = commApiServer(context, "get_regist_member_list", args);

            AppUtil.setLog("get_regist_member_list :: " + result);

            if ((result == null) || (result.equals("")) || (result.equals("ERROR")))
                return list;

            JSONArray jsonArray = new JSONArray(result);
            for (int i=0; i<jsonArray.length(); i++) {
                JSONObject json = jsonArray.getJSONObject(i);
                Group member = new Group();

                member.Usn = json.getInt("usn");
                member.Name = json.getString("name");
                member.RegDate = json.getLong("reg_date");
                member.GroupName = json.getString("group_name");

                list.add(member);
            }

        }
        catch (Exception e) {

        }

        return list;
    }

    /**
     * Sends phoneNo under "message" to get_server_hash and returns result, code and message; a
     * parse error gives FAIL with the exception text.
     */
    public static ResponseResult getServerHash(Context context, String phoneNo) {
        ResponseResult response = new ResponseResult();

        try {
            HashMap<String, String> args = new HashMap<>();

            args.put("message", "" + phoneNo);

            String result = commApiServer(context, "get_server_hash", args);

            if ((result == null) || (result.equals("")) || (result.equals("ERROR")))
                return response;

            JSONObject json = new JSONObject(result);

            String code = json.getString("result");
            if (code.equals("OK"))
                response.IsOk = true;
            else
                response.IsOk = false;

            response.Code = json.getString("code");
            response.Message = json.getString("message");
        }
        catch (Exception e) {
            response.IsOk = false;
            response.Code = "FAIL";
            response.Message = e.getMessage();
        }

        return response;
    }

    /**
     * Builds, per beacon, the list of members sharing it by calling getMemberList with the
     * beacon's Usn. The cache is rebuilt when null, when reload is true, or when its first group
     * has no members, so a first beacon without sharers causes a rebuild on every call.
     */
    public static ArrayList<SharedBeaconGroup> getSharedBeaconList(Context context, boolean reload) {
        if ((sharedBeaconList == null) ||
                (sharedBeaconList.size() > 0 && sharedBeaconList.get(0).items.size() == 0) ||
                (reload)) {

            sharedBeaconList = new ArrayList<>();
            SharedBeaconGroup group;
            // getBeaconList(false) returns the cached list after its first load, so the repeated
            // calls in this loop do not refetch.
            for (int i=0; i<getBeaconList(context, false).size(); i++) {
                group = new SharedBeaconGroup();
                group.usn = getBeaconList(context, false).get(i).Usn;

                int bsn = getBeaconList(context, false).get(i).BeaconSn;

                // 해당 Beacon Device에 공유자 리스트
                group.items = getMemberList(context, group.usn);

                sharedBeaconList.add(group);
            }
        }

        return sharedBeaconList;
    }

    /**
     * Reads the subscription date from the message key into RegDate as a number in the server's
     * unit.
     */
    public static ResponseResult getSubscriptionDate(Context context, int bleSn, String regType) {
        ResponseResult response = new ResponseResult();

        try {
            HashMap<String, String> args = new HashMap<>();

            args.put("ble_sn", "" + bleSn);
            args.put("type", "" + regType);

            String result = commApiServer(context, "get_subscription_date", args);

            if ((result == null) || (result.equals("")) || (result.equals("ERROR")))
                return response;

            JSONObject json = new JSONObject(result);

            String code = json.getString("result");
            if (code.equals("OK"))
                response.IsOk = true;
            else
                response.IsOk = false;

            response.RegDate = json.getLong("message");
        }
        catch (Exception e) {
        }

        return response;
    }

    /**
     * Code and Message start as "OK" and ""; a parsed reply replaces both.
     */
    public static ResponseResult getSubscriptionList(Context context, int userSn, int shopSn) {
        ResponseResult response = new ResponseResult();
        response.Code = "OK";
        response.Message = "";

        try {
            HashMap<String, String> args = new HashMap<>();

            args.put("usn", "" + userSn);
            args.put("goods_sn", "" + shopSn);

            String result = commApiServer(context, "get_subscription_list", args);

            if ((result == null) || (result.equals("")) || (result.equals("ERROR")))
                return response;

            JSONObject json = new JSONObject(result);

            String code = json.getString("result");
            if (code.equals("OK"))
                response.IsOk = true;
            else
                response.IsOk = false;

            response.Code = json.getString("result");
            response.Message = json.getString("message");
        }
        catch (Exception e) {
        }

        return response;
    }

    public static ResponseResult getSubscriptionType(Context context, int bSn) {
        ResponseResult response = new ResponseResult();

        try {
            HashMap<String, String> args = new HashMap<>();

            args.put("bsn", "" + bSn);

            String result = commApiServer(context, "gper_get_subscription_type", args);

            // Only null and empty replies return early; "ERROR" reaches JSONObject, which throws,
            // and the empty catch leaves the defaults as well.
            if ((result == null) || (result.equals("")))
                return response;

            JSONObject json = new JSONObject(result);

            String code = json.getString("result");
            if (code.equals("OK")) {
                response.IsOk = true;
                response.Message = json.getString("type");
            }
            else
                response.IsOk = false;
        }
        catch (Exception e) {
        }

        return response;
    }

    /**
     * Returns the reply text with double quotes removed, e.g. "\"42\"" becomes "42"; an empty
     * reply gives an empty string.
     */
    public static String getUsn(Context context, String token) {
        String usn = "";

        if (token == "")
            return usn;

        try {
            HashMap<String, String> args = new HashMap<>();

            args.put("token", token);

            String result = commApiServer(context, "get_usn", args);

            if ((result != null) && (!result.equals(""))) {
                usn = result.replace("\"", "");
            }
        }
        catch (Exception e) {

        }

        return usn;
    }

    /**
     * Sends gper_push_test and returns a ResponseResult with its defaults.
     */
    public static ResponseResult gper_push_test(Context context) {
        ResponseResult response = new ResponseResult();

        try {
            HashMap<String, String> args = new HashMap<>();

            commApiServer(context, "gper_push_test", args);
        }
        catch (Exception e) {
        }

        return response;

    }

    /**
     * True only when some item's itemType equals "SHOP_NORMAL_GPER"; a null or empty list gives
     * false.
     */
    public static boolean isChargedMember(ArrayList<InventoryInfo> items) {

        new ServerConfigHolder();

        if ((items != null) && (items.size() > 0)) {
            int defaultFamilySize = AppConstants.SERVER_SETTINGS.DEFAULT_FAMILY_SIZE;
            int defaultFamilyMemberSize = AppConstants.SERVER_SETTINGS.DEFAULT_FAMILY_MEMBER_SIZE;

            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).itemType.equals("SHOP_NORMAL_GPER"))
                    return true;
            }
        }

        return false;
    }

    /**
     * Sends gper_join_member; on OK the session is refreshed as a LOGIN. Usn, RegDate and Message
     * are read after the result check, so a missing key throws and the catch reports FAIL even
     * after the refresh.
     */
    public static ResponseResult joinMember(Context mContext, String token, String natNo, String email, String name
            , String photo, String gender, String birthday, String birthType, String uid) {
        ResponseResult response = new ResponseResult();

        try	{
            HashMap<String, String> args = new HashMap<>();

            args.put("token", "");
            args.put("phone", "");
            args.put("email", "");
            args.put("name", "");
            args.put("image", "");
            args.put("birth", "");
            args.put("sex", "");
            args.put("group_sn", "");
            args.put("version_code", "0");

            String result = commApiServer(mContext, "gper_join_member", args);

            if ((result == null) || (result.equals("")) || (result.equals("ERROR")))
                return response;

            JSONObject json = new JSONObject(result);

            if (json.getString("result").equals("OK")) {
                SessionState.RefreshSession(mContext, "LOGIN");
                response.IsOk = true;
            }
            else
                response.IsOk = false;

            response.Usn = json.getInt("usn");
            response.RegDate = json.getLong("reg_date");
            response.Message = json.getString("message");
        }
        catch(Exception e) {
            response.IsOk = false;
            response.Code = "FAIL";
            response.Message = e.getMessage();
        }

        return response;
    }

    /**
     * Sends group serial, name, new password and action through the change_password command; IsOk
     * is true only for result OK.
     */
    public static ResponseResult modifyGroupName(Context context, int groupSn, String name, String password, String action) {
        ResponseResult response = new ResponseResult();

        try {
            HashMap<String, String> args = new HashMap<>();

            args.put("group_sn", "" + groupSn);
            args.put("name", "" + name);
            args.put("user_pwd_new", "" + password);
            args.put("action", "" + action);

            String result = commApiServer(context, "change_password", args);

            if ((result != null) && (!result.equals("")) && (!result.equals("ERROR")))
                response.IsOk = new JSONObject(result).getString("result").equals("OK");
        }
        catch(Exception e) {
            response.IsOk = false;
            response.Code = "FAIL";
            response.Message = e.getMessage();
        }

        return response;
    }

    /**
     * Withdraws a member through out_member; Code gets the result text and Message the server
     * message.
     */
    public static ResponseResult outService(Context context, int usn) {
        ResponseResult response = new ResponseResult();

        try	{
            HashMap<String, String> args = new HashMap<>();

            args.put("usn", "" + usn);

            String result = commApiServer(context, "out_member", args);

            if ((result == null) || (result.equals("")) || (result.equals("ERROR")))
                return response;

            JSONObject json = new JSONObject(result);

            if (json.getString("result").equals("OK"))
                response.IsOk = true;
            else
                response.IsOk = false;

            response.Code = json.getString("result");
            response.Message = json.getString("message");
        }
        catch(Exception e) {
            response.IsOk = false;
            response.Code = "FAIL";
            response.Message = e.getMessage();
        }

        return response;
    }

    /**
     * Deletes local geofence rows matching policy, beacon and alert type; the values are bound as
     * arguments, so no quoting is involved.
     */
    public static void removeGeofenceInfo(Context context, int policySn, int bsn, String alertType) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        db.execSQL("DELETE FROM geofence "
            + "WHERE policy_sn = ? "
            + "AND bsn = ? "
            + "AND type = ?", new Object[] { policySn, bsn, alertType });
    }

    /**
     * Deletes a geofence on the server for the session user; code and message are copied from the
     * reply.
     */
    public static ResponseResult removeGeofenceSetting(Context context, int geofenceSn) {
        ResponseResult response = new ResponseResult();

        try	{
            HashMap<String, String> args = new HashMap<>();

            args.put("usn", "" + SessionState.getUsn(context));
            args.put("geofence_sn", "" + geofenceSn);

            String result = commApiServer(context, "remove_geofence_setting", args);

            if ((result == null) || (result.equals("")) || (result.equals("ERROR")))
                return response;

            JSONObject json = new JSONObject(result);

            if (json.getString("result").equals("OK"))
                response.IsOk = true;
            else
                response.IsOk = false;

            response.Code = json.getString("code");
            response.Message = json.getString("message");
        }
        catch(Exception e) {
            response.IsOk = false;
            response.Code = "FAIL";
            response.Message = e.getMessage();
        }

        return response;
    }

    /**
     * Deletes a saved location set on the server; code and message are copied from the reply.
     */
    public static ResponseResult removeLocationSaveData(Context context, int usn, int locationSave) {
        ResponseResult response = new ResponseResult();

        try	{
            HashMap<String, String> args = new HashMap<>();

            args.put("usn", "" + usn);
            args.put("save_sn", "" + locationSave);

            String result = commApiServer(context, "remove_location_save", args);

            if ((result == null) || (result.equals("")) || (result.equals("ERROR")))
                return response;

            JSONObject json = new JSONObject(result);

            if (json.getString("result").equals("OK"))
                response.IsOk = true;
            else
                response.IsOk = false;

            response.Code = json.getString("code");
            response.Message = json.getString("message");
        }
        catch(Exception e) {
            response.IsOk = false;
            response.Code = "FAIL";
            response.Message = e.getMessage();
        }

        return response;
    }

    /**
     * Blocks a member through gper_set_block with block "Y", the command setBlock also uses.
     */
    public static ResponseResult removeMember(Context context, int usn, int groupUsn, int bleSn) {
        ResponseResult response = new ResponseResult();

        try {
            HashMap<String, String> args = new HashMap<>();

            args.put("usn", "" + usn);
            args.put("group_usn", "" + groupUsn);
            args.put("ble_sn", "" + bleSn);
            args.put("block", "Y");

            String result = commApiServer(context, "gper_set_block", args);

            if ((result != null) && (!result.equals("")) && (!result.equals("ERROR")))
                response.IsOk = new JSONObject(result).getString("result").equals("OK");
        }
        catch(Exception e) {
            response.IsOk = false;
            response.Code = "FAIL";
            response.Message = e.getMessage();
        }

        return response;
    }

    /**
     * Asks to join a group as the session user. On OK the session is refreshed and the family
     * cache rebuilt before IsOk and CodeSn are set; a missing code key afterwards is swallowed,
     * leaving IsOk true with no Code.
     */
    public static ResponseResult requestFamilyAdd(Context context, int groupSn) {
        ResponseResult response = new ResponseResult();

        try {
            HashMap<String, String> args = new HashMap<>();

            args.put("group_sn", "" + groupSn);
            args.put("usn", "" + SessionState.getUsn(context));

            String result = commApiServer(context, "gper_request_family_add", args);

            if ((result == null) || (result.equals("")) || (result.equals("ERROR")))
                return response;

            JSONObject json = new JSONObject(result);

            if (json.getString("result").equals("OK")) {
                // 서버 내용과 동기화를 위해 강제 업데이트
                SessionState.RefreshSession(context, "UPDATE");
                setMyFamilyGroup(context, null, null);

                response.IsOk = true;
                response.CodeSn = json.getInt("usn");
            }
            else
                response.IsOk = false;

            response.Code = json.getString("code");
        }
        catch (Exception e) {
        }

        return response;
    }

    /**
     * Invites someone by pin code into a group with the session user as actor and is_sms fixed to
     * N. On OK the session and family cache are refreshed and a 12001 broadcast goes out; status,
     * usn, phone, message and sms_message are then copied.
     */
    public static ResponseResult requestFamilyAdd(Context context, String phoneNo, int groupSn, String groupName, int actionSn, String actionName, String imageThumb) {
        ResponseResult response = new ResponseResult();

        try {
            HashMap<String, String> args = new HashMap<>();

            args.put("to_pincode", "" + phoneNo);
            args.put("group_sn", "" + groupSn);
            args.put("group_name", "" + groupName);
            args.put("usn", "" + actionSn);
            args.put("action_usn", "" + SessionState.getUsn(context));
            args.put("name", "" + actionName);
            args.put("img_name", "" + imageThumb);
            args.put("is_sms", "N");

            String result = commApiServer(context, "gper_set_family_add", args);

            if ((result == null) || (result.equals("")) || (result.equals("ERROR")))
                return response;

            JSONObject json = new JSONObject(result);

            if (json.getString("result").equals("OK")) {
                // 서버 내용과 동기화를 위해 강제 업데이트
                SessionState.RefreshSession(context, "UPDATE");
                setMyFamilyGroup(context, null, null);

                response.IsOk = true;

                BroadcastMessage msg = new BroadcastMessage();
                msg.MessageType = 12001;

                // The broadcast is sent after the rebuild has finished.
                AppUtil.sendBroadcastMessage(context, msg);
            }
            else
                response.IsOk = false;

            response.Code = json.getString("status");
            response.Usn = json.getInt("usn");
            response.Phone = json.getString("phone");
            response.Message = json.getString("message");
            response.ExtMessage = json.getString("sms_message");
        }
        catch (Exception e) {
            response.IsOk = false;
            response.Code = "FAIL";
            response.Usn = 0;
            response.Phone = "";
            response.Message = e.getMessage();
        }

        return response;
    }


    /**
     * Adds a beacon to a group through a multipart post that can also upload a thumbnail and an
     * original image. It bypasses commApiServer, so api goes into params here while postMultipart
     * adds the session fields. On OK it refreshes the session and family cache and sends broadcast
     * 11001.
     */
    public static ResponseResult requestFamilyAddBle(Context context, int inviteType, int sortKey, int groupSn, String groupName, int actionSn, String actionName,
                                                  String targetType, int targetSn,  String targetName, String devicePin,
                                                  File attachThumb, File attachOrigin) {

        ResponseResult response = new ResponseResult();

        try {
            String postUrl = AppConstants.API_SERVER_ADDR + "/main.php";

            HashMap<String, String> params = new HashMap<String, String>();
            HashMap<String,String> fileMaps = new HashMap<>();

            // Files are sent only when given; postMultipart reads each path from disk.
            if  (attachThumb != null){  //첨부파일이 있는 경우
                fileMaps.put("attach_thumb", attachThumb.getAbsolutePath());
            }


            if  (attachOrigin != null){  //첨부파일이 있는 경우
                fileMaps.put("attach_origin", attachOrigin.getAbsolutePath());
            }

            params.put("api", "set_family_add_ble");
            params.put("invite_type", "" + inviteType);
            params.put("sort_key", "" + sortKey);
            params.put("group_sn", "" + groupSn);
            params.put("group_name", "" + groupName);
            params.put("usn", "" + actionSn);
            params.put("name", "" + actionName);
            params.put("beacon_type", "" + targetType);
            params.put("beacon_sn", "" + targetSn);
            params.put("beacon_name", "" + targetName);
            params.put("password", "" + devicePin);

            params.put("action_usn", "" + SessionState.getUsn(context));

            String result = postMultipart(context, postUrl, 20*1000, params, fileMaps);

            if ((result == null) || (result.equals("")) || (result.equals("ERROR")))
                return response;

            JSONObject json = new JSONObject(result);

            if (json.getString("result").equals("OK")) {
                // 서버 내용과 동기화를 위해 강제 업데이트
                SessionState.RefreshSession(context, "UPDATE");
                setMyFamilyGroup(context, null, null);

                response.IsOk = true;

                BroadcastMessage msg = new BroadcastMessage();
                msg.MessageType = 11001;

                AppUtil.sendBroadcastMessage(context, msg);
            }
            else
                response.IsOk = false;

            response.Code = json.getString("code");
        }
        catch (Exception e) {
            response.IsOk = false;
            response.Code = "FAIL";
        }

        return response;
    }

    /**
     * Removes a member from a group; on OK the session and family cache are refreshed and a 12001
     * broadcast carries sendUsn as its Usn.
     */
    public static ResponseResult requestFamilyOut(Context context, int groupSn, String groupName, int userSn, String userName
            , String status, String userId, int sendUsn) {
        ResponseResult response = new ResponseResult();

        try {
            HashMap<String, String> args = new HashMap<>();

            args.put("group_sn", "" + groupSn);
            args.put("group_name", "" + groupName);
            args.put("usn", "" + userSn);
            args.put("action_usn", "" + SessionState.getUsn(context));
            args.put("name", "" + userName);
            args.put("status", "" + status);
            args.put("user_id", "" + userId);


            String result = commApiServer(context, "gper_request_family_out", args);

            if ((result == null) || (result.equals("")) || (result.equals("ERROR")))
                return response;

            JSONObject json = new JSONObject(result);

            if (json.getString("result").equals("OK")) {
                // 서버 내용과 동기화를 위해 강제 업데이트
                SessionState.RefreshSession(context, "UPDATE");
                setMyFamilyGroup(context, null, null);

                response.IsOk = true;

                BroadcastMessage msg = new BroadcastMessage();
                msg.MessageType = 12001;
                msg.Usn = sendUsn;
                AppUtil.sendBroadcastMessage(context, msg);
            }
            else
                response.IsOk = false;

            response.Code = json.getString("result");
            response.Message = json.getString("message");
        }
        catch (Exception e) {
            response.IsOk = false;
            response.Code = "FAIL";
            response.Message = e.getMessage();
        }

        return response;
    }

    /**
     * Fetches a member's locations since lastRequest, covering getDays days, plus the last known
     * point. Returns null for no reply or any parse error, never a partial result.
     */
    public static LocationResult requestLocation(Context context, int userSn, long lastRequest, int getDays) {
        LocationResult response = null;
        try {
            // milliseconds to seconds
            lastRequest = lastRequest / 1000;

            HashMap<String, String> args = new HashMap<>();
            args.put("usn", "" + userSn);
            args.put("days", "" + getDays);
            args.put("last_request", "" + lastRequest);

            String result = commApiServer(context, "gper_get_member_location", args);

            if ((result == null) || (result.equals("")) || (result.equals("ERROR")))
                return response;

            JSONObject mainResult = new JSONObject(result);
            boolean isOk = mainResult.getString("result").equals("OK");

            ArrayList<LocationInfo2> list = new ArrayList<>();

            JSONArray locationArray = mainResult.getJSONArray("location_list");
            for (int i=0; i<locationArray.length(); i++) {
                JSONObject json = locationArray.getJSONObject(i);

                GeoPoint geoPoint = parseLocation(context, json.getString("crypto"));

                // Each entry is decrypted with parseLocation and gets its list position as index,
                // an empty provider and dates in milliseconds.
                list.add(new LocationInfo2("LOCATION"
                        , 0
                        , i
                        , geoPoint.latitude, geoPoint.longitude, (float)json.getDouble("accuracy")
                        , "", json.getLong("in_date") * 1000L
                        , json.getLong("out_date") * 1000L
                        , json.getLong("reg_date") * 1000L
                        , json.getLong("log_date") * 1000L
                        , json.getString("poi_info"), json.getInt("battery")
                ));
            }

            GeoPoint lastLocation = parseLocation(context, mainResult.getString("last_location_crypto"));
            // The summary's range, accuracy and date come from top-level keys, and
            // last_location_crypto gives the last point.
            response = new LocationResult(isOk
                    , mainResult.getString("message")
                    , mainResult.getLong("from_date") * 1000L
                    , mainResult.getLong("to_date") * 1000L
                    , lastLocation.latitude
                    , lastLocation.longitude
                    , (float)mainResult.getDouble("accuracy")
                    , mainResult.getLong("location_date") * 1000L
                    , list);

        }
        catch (Exception e) {
        }

        return response;
    }

    /**
     * Same as requestLocation but through gper_get_member_location_day3, and each entry also keeps
     * the provider sent by the server; any failure returns null.
     */
    public static LocationResult requestLocationADay(Context context, int to_usn, long request_date, long days) {
        try {
            long requestSeconds = request_date / 1000L;
            HashMap hashMap = new HashMap<>();
            hashMap.put("usn", "" + to_usn);
            hashMap.put("last_request", "" + requestSeconds);
            hashMap.put("days", "" + days);
            String response = commApiServer(context, "gper_get_member_location_day3", hashMap);
            int idx = 0;
            (preferences = context.getSharedPreferences("mypref", 0)).edit().commit();
            LocationResult result;
            if (response != null && !response.equals("") && !response.equals("ERROR")) {
                JSONObject jSONObject = new JSONObject(response);
                boolean isOk = jSONObject.getString("result").equals("OK");
                ArrayList<LocationInfo2> location_list = new ArrayList<>();
                JSONArray array = jSONObject.getJSONArray("location_list");
                for (; idx < array.length(); idx++) {
                    JSONObject item = array.getJSONObject(idx);
                    GeoPoint geo = parseLocation(context, item.getString("crypto"));
                    location_list.add(new LocationInfo2("LOCATION", 0, idx, geo.latitude, geo.longitude,
                            (float) item.getDouble("accuracy"),
                            item.getString("provider"), item.getLong("in_date") * 1000L,
                            item.getLong("out_date") * 1000L, item.getLong("reg_date") * 1000L,
                            item.getLong("log_date") * 1000L, item.getString("poi_info"),
                            item.getInt("battery")));
                }
                GeoPoint lastGeo = parseLocation(context, jSONObject.getString("last_location_crypto"));
                result = new LocationResult(isOk, jSONObject.getString("message"),
                        jSONObject.getLong("from_date") * 1000L,
                        jSONObject.getLong("to_date") * 1000L, lastGeo.latitude, lastGeo.longitude,
                        (float) jSONObject.getDouble("accuracy"),
                        jSONObject.getLong("location_date") * 1000L, location_list);
            } else {
                result = null;
            }
            return result;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Sends gper_set_family_add_sns with the session user as to_usn. On OK the session and family
     * cache are refreshed and 12001 is broadcast; status, usn, phone and both messages are then
     * copied, and a missing key gives FAIL.
     */
    public static ResponseResult requsetFamilyAddSns(Context context, int group_sn, int from_usn) {
        ResponseResult responseResult = new ResponseResult();
        try {
            HashMap hashMap = new HashMap<>();
            hashMap.put("group_sn", "" + group_sn);
            hashMap.put("to_usn", "" + SessionState.getUsn(context));
            hashMap.put("from_usn", "" + from_usn);
            String response = commApiServer(context, "gper_set_family_add_sns", hashMap);
            if (response != null && !response.equals("") && !response.equals("ERROR")) {
                JSONObject jSONObject = new JSONObject(response);
                if (jSONObject.getString("result").equals("OK")) {
                    SessionState.RefreshSession(context, "UPDATE");
                    setMyFamilyGroup(context, null, null);
                    responseResult.IsOk = true;

                    // ask listeners to reload the member list
                    BroadcastMessage message = new BroadcastMessage();
                    message.MessageType = 12001;
                    AppUtil.sendBroadcastMessage(context, message);

                } else {
                    responseResult.IsOk = false;
                }
                responseResult.Code = jSONObject.getString("status");
                responseResult.Usn = jSONObject.getInt("usn");
                responseResult.Phone = jSONObject.getString("phone");
                responseResult.Message = jSONObject.getString("message");
                responseResult.ExtMessage = jSONObject.getString("sms_message");
            }
            return responseResult;
        } catch (Exception e) {
            responseResult.IsOk = false;
            responseResult.Code = "FAIL";
            responseResult.Usn = 0;
            responseResult.Phone = "";
            responseResult.Message = e.getMessage();
            return responseResult;
        }
    }

    /**
     * Fetches a member's geofences and stores the result as the cache whatever happened, so a
     * failed request replaces the cache with an empty or partial list.
     */
    public static ArrayList<Geofence> resetGeofenceList(Context context, int usn) {
        ArrayList<Geofence> arrayList = new ArrayList<>();
        try {
            HashMap hashMap = new HashMap<>();
            hashMap.put("usn", "" + usn);
            String response = commApiServer(context, "get_geofence_list", hashMap);
            if (response != null && !response.equals("") && !response.equals("ERROR") && response.length() > 0) {
                JSONArray jSONArray = new JSONArray(response);
                for (int idx = 0; idx < jSONArray.length(); idx++) {
                    JSONObject jSONObject = jSONArray.getJSONObject(idx);
                    Geofence geofence = new Geofence();
                    geofence.sn = jSONObject.getInt("geofence_sn");
                    geofence.name = jSONObject.getString("name");
                    geofence.groupSn = jSONObject.getInt("group_sn");
                    geofence.usn = jSONObject.getInt("group_usn");
                    geofence.latitude = jSONObject.getDouble("latitude");
                    geofence.longitude = jSONObject.getDouble("longitude");
                    geofence.radius = jSONObject.getInt("radius");
                    // check_in "Y" sets enabled and check_out "Y" sets alarmOn.
                    if (jSONObject.getString("check_in").equals("Y")) {
                        geofence.enabled = true;
                    } else {
                        geofence.enabled = false;
                    }
                    if (jSONObject.getString("check_out").equals("Y")) {
                        geofence.alarmOn = true;
                    } else {
                        geofence.alarmOn = false;
                    }
                    arrayList.add(geofence);
                }
            }
        } catch (Exception e) {
        }
        setGeofenceList(context, arrayList);
        return arrayList;
    }

    /**
     * Asks the server to reset a member's filter; result, code and message are copied, and a parse
     * error gives FAIL.
     */
    public static ResponseResult resetGperFilter(Context context, int usn) {
        ResponseResult responseResult = new ResponseResult();
        try {
            HashMap hashMap = new HashMap<>();
            hashMap.put("usn", "" + usn);
            String response = commApiServer(context, "gper_set_gper_filter_reset", hashMap);
            if (response != null && !response.equals("") && !response.equals("ERROR")) {
                JSONObject jSONObject = new JSONObject(response);
                if (jSONObject.getString("result").equals("OK")) {
                    responseResult.IsOk = true;
                } else {
                    responseResult.IsOk = false;
                }
                responseResult.Code = jSONObject.getString("code");
                responseResult.Message = jSONObject.getString("message");
            }
            return responseResult;
        } catch (Exception e) {
            responseResult.IsOk = false;
            responseResult.Code = "FAIL";
            responseResult.Message = e.getMessage();
            return responseResult;
        }
    }

    /**
     * Returns the balance and stores it in the session only when result is OK; every other case
     * returns 0 and leaves the session balance as it was.
     */
    public static int resetMemberBalance(Context context, int usn) {
        int balance = 0;
        try {
            HashMap hashMap = new HashMap<>();
            hashMap.put("usn", "" + usn);
            String response = commApiServer(context, "get_member_balance", hashMap);
            if (response != null && !response.equals("") && !response.equals("ERROR")) {
                JSONObject jSONObject = new JSONObject(response);
                if (jSONObject.getString("result").equals("OK")) {
                    balance = jSONObject.getInt("balance");
                    SessionState.setBalance(context, balance);
                }
            }
        } catch (Exception e) {
        }
        return balance;
    }

    /**
     * Fetches member settings, keeping group_usn, setting_type and valid_date in milliseconds; the
     * other keys must be present. The cache is replaced whether or not the request worked.
     */
    public static ArrayList<MemberSetting> resetMemberSettings(Context context, int usn) {
        ArrayList<MemberSetting> arrayList = new ArrayList<>();
        try {
            HashMap hashMap = new HashMap<>();
            hashMap.put("usn", "" + usn);
            String response = commApiServer(context, "get_member_settings", hashMap);
            if (response != null && !response.equals("") && !response.equals("ERROR") && response.length() > 0) {
                JSONArray jSONArray = new JSONArray(response);
                for (int idx = 0; idx < jSONArray.length(); idx++) {
                    JSONObject jSONObject = jSONArray.getJSONObject(idx);
                    MemberSetting memberSetting = new MemberSetting();
                    jSONObject.getInt("group_sn");
                    memberSetting.groupUsn = jSONObject.getInt("group_usn");
                    memberSetting.settingType = jSONObject.getString("setting_type");
                    memberSetting.validDate = jSONObject.getLong("valid_date") * 1000L;
                    jSONObject.getLong("reg_date");
                    jSONObject.getString("value_1");
                    jSONObject.getString("value_2");
                    jSONObject.getString("value_3");
                    jSONObject.getString("value_4");
                    jSONObject.getString("value_5");
                    arrayList.add(memberSetting);
                }
            }
        } catch (Exception e) {
        }
        setMemberSettings(context, arrayList);
        return arrayList;
    }

    /**
     * Marks every type 50002 notice with status R as C.
     */
    public static void resetNotifyLocation(Context context) {
        DatabaseHelper.getInstance(context).getWritableDatabase()
                .execSQL("UPDATE message SET status = 'C' WHERE status = 'R' AND type = 50002;");
    }

    /**
     * Loads server settings until one load succeeds: then SERVER_SETTINGS.IS_RESET is true and
     * later calls return at once. Every key is required, and the server addresses in AppConstants
     * are replaced from the same reply. IS_RESET is set midway, so a failure before it swaps in a
     * fresh AppConfig, while a failure after it leaves SERVER_SETTINGS as it was, possibly with
     * the addresses already changed.
     */
    public static void resetServerSettings(Context context) {
        if (AppConstants.SERVER_SETTINGS.IS_RESET) {
            return;
        }
        AppConfig appConfig = new AppConfig();
        try {
            HashMap hashMap = new HashMap<>();
            hashMap.put("usn", "" + SessionState.getUsn(context));
            String response = commApiServer(context, "get_server_settings2", hashMap);
            if (response != null && !response.equals("") && !response.equals("ERROR")) {
                JSONObject jSONObject = new JSONObject(response);
                appConfig.LOCATION_ENGINE_1ST = jSONObject.getString("location_engine_1st");
                appConfig.LOCATION_ENGINE_2ND = jSONObject.getString("location_engine_2nd");
                appConfig.LOCATION_UPDATE_TIME = jSONObject.getLong("location_update_time");
                appConfig.BLE_SCAN_TIME = jSONObject.getLong("ble_scan_time");
                appConfig.GPS_FIND_TIME = jSONObject.getLong("gps_find_time");
                appConfig.LOCATION_MIN_DISTANCE = (float) jSONObject.getDouble("location_min_distance");
                appConfig.LOCATION_MIN_DISTANCE_REALTIME = (float) jSONObject.getDouble("location_min_distance_realtime");
                appConfig.LOCATION_MIN_DISTANCE_DEVICE = (float) jSONObject.getDouble("location_min_distance_device");
                appConfig.LOCATION_RETRY_DISTANCE = (float) jSONObject.getDouble("location_retry_distance");
                appConfig.LOCATION_MAX_SPEED = (float) jSONObject.getDouble("location_max_speed");
                appConfig.LOCATION_MIN_ACCURACY = (float) jSONObject.getDouble("location_min_accuracy");
                appConfig.LOCATION_MIN_TIME = jSONObject.getLong("location_min_time");
                appConfig.LOCATION_MIN_REALTIME = jSONObject.getLong("location_min_realtime");
                appConfig.LOCATION_MIN_DISTANCE_CELLTOWER = (float) jSONObject.getDouble("location_min_distance_celltower");
                appConfig.STATUS_MIN_TIME = jSONObject.getLong("status_min_time");
                appConfig.LOCATION_UPDATE_ALERT_MIN_TIME = jSONObject.getLong("location_update_alert_min_time");
                appConfig.LOCATION_UPDATE_ERROR_MIN_TIME = jSONObject.getLong("location_update_error_min_time");
                appConfig.LOCATION_FAMLIY_REQUEST_MIN_TIME = jSONObject.getLong("location_family_reqeust_min_time");
                appConfig.ITEM_REBUY_ALERT_TIME = jSONObject.getLong("item_rebuy_alert_time");
                appConfig.DEFAULT_FAMILY_SIZE = jSONObject.getInt("default_family_size");
                appConfig.DEFAULT_FAMILY_MEMBER_SIZE = jSONObject.getInt("default_family_member_size");
                appConfig.DEFAULT_SELECTED_CHARGE = jSONObject.getInt("default_selected_charge");
                appConfig.MAX_FAMILY_SIZE = jSONObject.getInt("max_family_size");
                appConfig.MAX_FAMILY_MEMBER_SIZE = jSONObject.getInt("max_family_member_size");
                appConfig.LOCATION_DAYS_DEFAULT = jSONObject.getInt("location_days_default");
                appConfig.LOCATION_DAYS_MIN = jSONObject.getInt("location_days_min");
                appConfig.LOCATION_DAYS_MAX = jSONObject.getInt("location_days_max");
                appConfig.SHOP_FAMY_ADD_ITEM = jSONObject.getInt("shop_famy_add_item");
                appConfig.SHOP_NOTIFY_LOCATION_ITEM = jSONObject.getInt("shop_notify_location_item");
                appConfig.SHOP_PACKAGE_ITEM = jSONObject.getInt("shop_package_item");
                appConfig.SHOP_BLE_DEVICE = jSONObject.getInt("shop_ble_device");
                appConfig.MINIMAL_VERSION = jSONObject.getInt("minimal_version");
                appConfig.MEMBER_INFO_REFRESH_MIN_TIME = jSONObject.getLong("member_info_refresh_min_time");
                appConfig.MAIN_EVENT_POPUP = jSONObject.getString("main_event_popup");
                appConfig.MAIN_EVENT_POPUP_LINK = jSONObject.getString("main_event_popup_link");
                appConfig.MAIN_EVENT_POPUP_MIN_TIME = jSONObject.getLong("main_event_popup_min_time");
                appConfig.GEOCODE_ADDRESS = jSONObject.getString("geocode_address");
                appConfig.IS_RESET = true;
                appConfig.AD_RATE_CAULY = jSONObject.getInt("ad_rate_cauly");
                appConfig.SETTING_BLUETOOTH_DEFAULT = jSONObject.getInt("setting_bluetooth_default");
                appConfig.ADMIN_EVENT_POPUP = jSONObject.getString("admin_event_popup");
                appConfig.ADMIN_EVENT_POPUP_LINK = jSONObject.getString("admin_event_popup_link");
                appConfig.ADMIN_EVENT_POPUP_START = jSONObject.getString("admin_event_popup_start");
                appConfig.ADMIN_EVENT_POPUP_END = jSONObject.getString("admin_event_popup_end");
                appConfig.ADMIN_EVENT_POPUP_MIN_TIME = jSONObject.getLong("admin_event_popup_min_time");
                appConfig.WEB_PAYMENT_EVENT_POPUP = jSONObject.getString("web_payment_event_popup");
                appConfig.WEB_PAYMENT_EVENT_POPUP_LINK = jSONObject.getString("web_payment_event_popup_link");
                appConfig.WEB_PAYMENT_EVENT_POPUP_START = jSONObject.getString("web_payment_event_popup_start");
                appConfig.WEB_PAYMENT_EVENT_POPUP_END = jSONObject.getString("web_payment_event_popup_end");
                appConfig.WEB_PAYMENT_EVENT_POPUP_MIN_TIME = jSONObject.getLong("web_payment_event_popup_min_time");
                appConfig.APK_DOWNLOAD_LINK = jSONObject.getString("apk_download_link");
                appConfig.APK_NAME = jSONObject.getString("apk_name");
                // From here the reply also decides where later requests go: commApiServer builds
                // its URL from API_SERVER_ADDR on every call.
                AppConstants.API_SERVER_ADDR = jSONObject.getString("api_server_addr");
                AppConstants.HOME_URL = jSONObject.getString("home_url");
                AppConstants.LOCATION_SERVER_ADDR = jSONObject.getString("location_server_addr");
                AppConstants.ATTACH_SERVER_ADDR = jSONObject.getString("attach_server_addr");
                if (jSONObject.getString("is_app_info").equals("Y")) {
                    appConfig.IS_APP_INFO = true;
                } else {
                    appConfig.IS_APP_INFO = false;
                }
                if (jSONObject.getString("daum_map_enable").equals("Y")) {
                    appConfig.DAUM_MAP_ENABLE = true;
                } else {
                    appConfig.DAUM_MAP_ENABLE = false;
                }
                if (jSONObject.getString("location_min_accuracy_cut").equals("Y")) {
                    appConfig.LOCATION_MIN_ACCURACY_CUT = true;
                } else {
                    appConfig.LOCATION_MIN_ACCURACY_CUT = false;
                }
                if (jSONObject.getString("show_poi_info").equals("Y")) {
                    appConfig.IS_SHOW_POI_INFO = true;
                } else {
                    appConfig.IS_SHOW_POI_INFO = false;
                }
                // These arrays must exist but may be empty; an empty one leaves AppConfig's
                // default for that setting.
                JSONArray jSONArray = jSONObject.getJSONArray("fake_location_app_info");
                if (jSONArray.length() > 0) {
                    String[] strArr = new String[jSONArray.length()];
                    for (int idx = 0; idx < jSONArray.length(); idx++) {
                        strArr[idx] = jSONArray.get(idx).toString();
                    }
                    appConfig.FAKE_LOCATION_APP_INFO = strArr;
                }
                JSONArray backgroundRecoverModes = jSONObject.getJSONArray("background_recover_mode");
                if (backgroundRecoverModes.length() > 0) {
                    String[] strArr = new String[backgroundRecoverModes.length()];
                    for (int idx = 0; idx < backgroundRecoverModes.length(); idx++) {
                        strArr[idx] = backgroundRecoverModes.get(idx).toString();
                    }
                    appConfig.BACKGROUND_RECOVER_MODE = strArr;
                }
                JSONArray beaconUuids = jSONObject.getJSONArray("famy_beacon_uuid");
                if (beaconUuids.length() > 0) {
                    ArrayList<BeaconConfig> beaconList = new ArrayList<>();
                    for (int idx = 0; idx < beaconUuids.length(); idx++) {
                        // Each beacon entry is parsed again from its string form and must carry
                        // UUID, TYPE and URL.
                        JSONObject beaconObject = new JSONObject(beaconUuids.get(idx).toString());
                        BeaconConfig beaconConfig = new BeaconConfig();
                        beaconConfig.UUID = beaconObject.getString("UUID");
                        beaconConfig.Type = beaconObject.getString("TYPE");
                        beaconConfig.Url = beaconObject.getString("URL");
                        beaconList.add(beaconConfig);
                    }
                    appConfig.BEACON_UUID = beaconList;
                }
                JSONArray geofenceRadii = jSONObject.getJSONArray("geofence_radius");
                if (geofenceRadii.length() > 0) {
                    int[] radii = new int[geofenceRadii.length()];
                    for (int idx = 0; idx < geofenceRadii.length(); idx++) {
                        // Radii must be integers; a decimal such as "50.5" throws and stops the
                        // load.
                        radii[idx] = Integer.parseInt(geofenceRadii.get(idx).toString());
                    }
                    appConfig.GEOFENCE_RADIUS = radii;
                }
                String lastVersion = jSONObject.getString("last_version_gper");
                // The version packs like firmware versions, e.g. "2.10.4" gives 2*65536 + 10*256 +
                // 4 = 133636.
                String[] split = lastVersion.split("\\.");
                int[] versionParts = {Integer.parseInt(split[0]), Integer.parseInt(split[1]), Integer.parseInt(split[2])};
                // "major.minor.patch" packed into one comparable number
                int versionCode = versionParts[0] * 256 * 256 + versionParts[1] * 256 + versionParts[2];
                appConfig.LAST_GPER_VERSION = lastVersion;
                appConfig.LAST_GPER_VERSION_CODE = versionCode;
                AppConstants.SERVER_SETTINGS = appConfig;
            }
        } catch (Exception e) {
        }
        if (!appConfig.IS_RESET) {
            AppConstants.SERVER_SETTINGS = new AppConfig();
        }
    }

    /**
     * Accepts a family invite; invite_date goes out in seconds, e.g. 1500000 ms as 1500. On OK the
     * session and family cache are refreshed and a 12001 broadcast is sent.
     */
    public static ResponseResult responseFamilyAccept(Context context, int group_sn, int confirm_usn, String member_name, long invite_date, int invite_usn) {
        ResponseResult responseResult = new ResponseResult();
        long invite_date2 = invite_date / 1000L;
        try {
            HashMap hashMap = new HashMap<>();
            hashMap.put("group_sn", "" + group_sn);
            hashMap.put("usn", "" + confirm_usn);
            hashMap.put("name", "" + member_name);
            hashMap.put("invite_date", "" + invite_date2);
            hashMap.put("invite_usn", "" + invite_usn);
            hashMap.put("action_usn", "" + SessionState.getUsn(context));
            String response = commApiServer(context, "gper_set_family_accept", hashMap);
            if (response != null && !response.equals("") && !response.equals("ERROR")) {
                JSONObject jSONObject = new JSONObject(response);
                if (jSONObject.getString("result").equals("OK")) {
                    SessionState.RefreshSession(context, "UPDATE");
                    setMyFamilyGroup(context, null, null);

                    responseResult.IsOk = true;

                    // ask listeners to reload the member list
                    BroadcastMessage message = new BroadcastMessage();
                    message.MessageType = 12001;
                    AppUtil.sendBroadcastMessage(context, message);

                } else {
                    responseResult.IsOk = false;
                }
                responseResult.Code = jSONObject.getString("result");
                responseResult.Message = jSONObject.getString("message");
            }
            return responseResult;
        } catch (Exception e) {
            responseResult.IsOk = false;
            responseResult.Code = "FAIL";
            responseResult.Message = e.getMessage();
            return responseResult;
        }
    }

    /**
     * Sends purchase_restore_ios and only logs the reply.
     */
    public static void restore(Context context) {
        try {
            String response = commApiServer(context, "purchase_restore_ios", new HashMap<>());
            AppUtil.setLog("restore : " + response);
            if (response != null && !response.equals("")) {
                response.equals("ERROR");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sends a customer report; Code comes from the reply and a parse error gives FAIL.
     */
    public static ResponseResult sendCustomerReport(Context context, int usn, String category, String subject, String content) {
        ResponseResult responseResult = new ResponseResult();
        try {
            HashMap hashMap = new HashMap<>();
            hashMap.put("usn", "" + usn);
            hashMap.put("category", "" + category);
            hashMap.put("subject", "" + subject);
            hashMap.put("content", "" + content);
            String response = commApiServer(context, "send_customer_report", hashMap);
            if (response != null && !response.equals("") && !response.equals("ERROR")) {
                JSONObject jSONObject = new JSONObject(response);
                if (jSONObject.getString("result").equals("OK")) {
                    responseResult.IsOk = true;
                } else {
                    responseResult.IsOk = false;
                }
                responseResult.Code = jSONObject.getString("code");
            }
            return responseResult;
        } catch (Exception e) {
            responseResult.IsOk = false;
            responseResult.Code = "FAIL";
            return responseResult;
        }
    }

    /**
     * Posts a message request for a list of phones to api.php through postHttp with the session
     * key added by hand; the reply is only logged.
     */
    public static void sendKakaoMessage(Context context, String phone_list, String type) {
        new ResponseResult();
        try {
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("session", SessionState.getSessionKey(context));
            hashMap.put("api", "send_kakao_message");
            hashMap.put("phone", phone_list);
            hashMap.put("type", type);
            AppUtil.setLog("phone : " + phone_list);
            AppUtil.setLog("type : " + type);
            String response = postHttp(AppConstants.API_SERVER_ADDR + "/api.php", 20000, hashMap);
            AppUtil.setLog("sendKakaoMessage : " + response);
            if (response != null && !response.equals("")) {
                response.equals("ERROR");
            }
        } catch (Exception e) {
            AppUtil.setLog("Error : " + e.getMessage());
        }
    }

    /**
     * Sends gper_send_message and ignores the reply and any error.
     */
    public static void sendMessage(Context context) {
        try {
            String response = commApiServer(context, "gper_send_message", new HashMap<>());
            if (response != null && !response.equals("")) {
                response.equals("ERROR");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stores the given list itself as the cache, without copying it.
     */
    public static void setGeofenceList(Context context, ArrayList<Geofence> arrGeofences) {
        geofences = arrGeofences;
    }

    /**
     * Usn and name come from the stored session, not from the arguments. ShopItem priceText and
     * outRequest must be non-null, or the call reports FAIL.
     */
    public static ResponseResult setBuyGperProvisionSubscriptionItem(Context context, String productId, String orderId, String purchaseToken, ChargeItem shopItem, FamilyOutRequest outRequest, String chargeType, String chargeStatus) {
        ResponseResult result = new ResponseResult();
        try {
            HashMap<String, String> itemList = new HashMap<String, String>();
            itemList.put("usn", "" + SessionState.getUsn(context));
            itemList.put("product_id", "" + productId);
            itemList.put("name", "" + SessionState.getName(context));
            itemList.put("order_id", "" + orderId);
            itemList.put("purchase_token", "" + purchaseToken);
            itemList.put("billing_id", "" + shopItem.itemName);
            itemList.put("goods_sn", "" + outRequest.goodsSn);
            itemList.put("group_sn", "" + outRequest.groupSn);
            itemList.put("group_usn", "" + outRequest.groupUsn);
            // Every non-digit is removed from the price text, separators and decimal point
            // included, e.g. "1,200.50" becomes "120050".
            itemList.put("payment", "" + shopItem.priceText.replaceAll("\\D", ""));
            itemList.put("charge_type", "" + chargeType);
            itemList.put("charge_status", "" + chargeStatus);

            String jsonString = commApiServer(context, "gper_set_buy_provision_subscription_item2", itemList);
            if (jsonString != null && !jsonString.equals("") && !jsonString.equals("ERROR")) {
                JSONObject jsonObject = new JSONObject(jsonString);
                String apiResult = jsonObject.getString("result");
                if(apiResult.equals("OK")){
                    SessionState.RefreshSession(context, "UPDATE");
                    setMyFamilyGroup(context, null, null);
                    result.IsOk = true;
                } else {
                    result.IsOk = false;
                }

                result.Code = jsonObject.getString("code");
                result.Message = jsonObject.getString("message");
            }
        } catch (Exception e) {
            result.IsOk = false;
            result.Code = "FAIL";
            result.Message = e.getMessage();
        }


        return result;
    }
    /**
     * Same request shape as setBuyGperProvisionSubscriptionItem, sent as
     * gper_set_buy_gper_subscription_item2: usn and name come from the session, shopItem.priceText
     * and outRequest must be non-null, and an OK refreshes session and family cache.
     */
    public static ResponseResult setBuyGperSubscriptionItem(Context context, int sessionUsn, String productId, String orderId, String purchaseToken, ChargeItem shopItem, FamilyOutRequest outRequest, String chargeType, String chargeStatus) {
        ResponseResult result = new ResponseResult();
        try {
            HashMap<String, String> itemList = new HashMap<String, String>();
            itemList.put("usn", "" + SessionState.getUsn(context));
            itemList.put("name", "" + SessionState.getName(context));
            itemList.put("product_id", "" + productId);
            itemList.put("order_id", "" + orderId);
            itemList.put("purchase_token", "" + purchaseToken);
            itemList.put("billing_id", "" + shopItem.itemName);
            itemList.put("goods_sn", "" + outRequest.goodsSn);
            itemList.put("group_sn", "" + outRequest.groupSn);
            itemList.put("group_usn", "" + outRequest.groupUsn);
            itemList.put("payment", "" + shopItem.priceText.replaceAll("\\D", ""));
            itemList.put("charge_type", "" + chargeType);
            itemList.put("charge_status", "" + chargeStatus);

            String jsonString = commApiServer(context, "gper_set_buy_gper_subscription_item2", itemList);
            if (jsonString != null && !jsonString.equals("") && !jsonString.equals("ERROR")) {
                JSONObject jsonObject = new JSONObject(jsonString);
                String apiResult = jsonObject.getString("result");
                if(apiResult.equals("OK")){
                    SessionState.RefreshSession(context, "UPDATE");
                    setMyFamilyGroup(context, null, null);
                    result.IsOk = true;
                } else {
                    result.IsOk = false;
                }

                result.Code = jsonObject.getString("code");
                result.Message = jsonObject.getString("message");
            }
        } catch (Exception e) {
            result.IsOk = false;
            result.Code = "FAIL";
            result.Message = e.getMessage();
        }

        return result;
    }

    /**
     * Same as setBuyGperSubscriptionItem, sent as gper_set_buy_gper_global_subscription_item.
     */
    public static ResponseResult setBuyGperGlobalSubscriptionItem(Context context, int sessionUsn, String productId, String orderId, String purchaseToken, ChargeItem shopItem, FamilyOutRequest outRequest, String chargeType, String chargeStatus) {
        ResponseResult result = new ResponseResult();
        try {
            HashMap<String, String> itemList = new HashMap<String, String>();
            itemList.put("usn", "" + SessionState.getUsn(context));
            itemList.put("name", "" + SessionState.getName(context));
            itemList.put("product_id", "" + productId);
            itemList.put("order_id", "" + orderId);
            itemList.put("purchase_token", "" + purchaseToken);
            itemList.put("billing_id", "" + shopItem.itemName);
            itemList.put("goods_sn", "" + outRequest.goodsSn);
            itemList.put("group_sn", "" + outRequest.groupSn);
            itemList.put("group_usn", "" + outRequest.groupUsn);
            itemList.put("payment", "" + shopItem.priceText.replaceAll("\\D", ""));
            itemList.put("charge_type", "" + chargeType);
            itemList.put("charge_status", "" + chargeStatus);

            String jsonString = commApiServer(context, "gper_set_buy_gper_global_subscription_item", itemList);
            if (jsonString != null && !jsonString.equals("") && !jsonString.equals("ERROR")) {
                JSONObject jsonObject = new JSONObject(jsonString);
                String apiResult = jsonObject.getString("result");
                if(apiResult.equals("OK")){
                    SessionState.RefreshSession(context, "UPDATE");
                    setMyFamilyGroup(context, null, null);
                    result.IsOk = true;
                } else {
                    result.IsOk = false;
                }

                result.Code = jsonObject.getString("code");
                result.Message = jsonObject.getString("message");
            }
        } catch (Exception e) {
            result.IsOk = false;
            result.Code = "FAIL";
            result.Message = e.getMessage();
        }

        return result;
    }

    /**
     * Buys or changes a geofence item; on OK the session and family cache are refreshed before
     * code and message are copied.
     */
    public static ResponseResult setBuyGeofenceItem(Context context, int goodsSn, String action, int buySn, int buyCount, String autoRebuy, int groupSn, int groupUsn, String message) {
        ResponseResult result = new ResponseResult();
        try {
            HashMap<String, String> itemList = new HashMap<String, String>();
            itemList.put("usn", "" + SessionState.getUsn(context));
            itemList.put("goods_sn", "" + goodsSn);
            itemList.put("buy_sn", "" + buySn);
            itemList.put("buy_count", "" + buyCount);
            itemList.put("action", "" + action);
            itemList.put("auto_rebuy", "" + autoRebuy);
            itemList.put("group_sn", "" + groupSn);
            itemList.put("group_usn", "" + groupUsn);
            itemList.put("message", "" + message);

            String jsonString = commApiServer(context, "gper_set_buy_geofence_item", itemList);
            if (jsonString != null && !jsonString.equals("") && !jsonString.equals("ERROR")) {
                JSONObject jsonObject = new JSONObject(jsonString);
                String apiResult = jsonObject.getString("result");
                if (apiResult.equals("OK")) {
                    SessionState.RefreshSession(context, "UPDATE");
                    setMyFamilyGroup(context, null, null);
                    result.IsOk = true;
                } else {
                    result.IsOk = false;
                }

                result.Code = jsonObject.getString("code");
                result.Message = jsonObject.getString("message");
            }
        } catch (Exception e) {
            result.IsOk = false;
            result.Code = "FAIL";
            result.Message = e.getMessage();
        }

        return result;
    }

    /**
     * Like setBuyGeofenceItem for gper_set_buy_gper_ticket_item, except that an OK does not
     * refresh the session or the family cache.
     */
    public static ResponseResult setBuyGperTicketItem(Context context, int goodsSn, String action, int buySn, int buyCount, String autoRebuy, int groupSn, int groupUsn, String message) {
        ResponseResult result = new ResponseResult();
        try {
            HashMap<String, String> itemList = new HashMap<String, String>();
            itemList.put("usn", "" + SessionState.getUsn(context));
            itemList.put("goods_sn", "" + goodsSn);
            itemList.put("buy_sn", "" + buySn);
            itemList.put("buy_count", "" + buyCount);
            itemList.put("action", "" + action);
            itemList.put("auto_rebuy", "" + autoRebuy);
            itemList.put("group_sn", "" + groupSn);
            itemList.put("group_usn", "" + groupUsn);
            itemList.put("message", "" + message);

            String jsonString = commApiServer(context, "gper_set_buy_gper_ticket_item", itemList);
            if (jsonString != null && !jsonString.equals("") && !jsonString.equals("ERROR")) {
                JSONObject jsonObject = new JSONObject(jsonString);
                String apiResult = jsonObject.getString("result");
                if (apiResult.equals("OK")) {
                    result.IsOk = true;
                } else {
                    result.IsOk = false;
                }

                result.Code = jsonObject.getString("code");
                result.Message = jsonObject.getString("message");
            }
        } catch (Exception e) {
            result.IsOk = false;
            result.Code = "FAIL";
            result.Message = e.getMessage();
        }

        return result;
    }

    /**
     * Buys or changes a location-save item; on OK the session and family cache are refreshed.
     */
    public static ResponseResult setBuyLocationSaveItem(Context context, int goodsSn, String action, int buySn, int buyCount, String autoRebuy) {
        ResponseResult result = new ResponseResult();
        try {
            HashMap<String, String> itemList = new HashMap<String, String>();
            itemList.put("usn", "" + SessionState.getUsn(context));
            itemList.put("goods_sn", "" + goodsSn);
            itemList.put("buy_sn", "" + buySn);
            itemList.put("buy_count", "" + buyCount);
            itemList.put("action", "" + action);
            itemList.put("auto_rebuy", "" + autoRebuy);

            String jsonString = commApiServer(context, "gper_set_buy_location_save_item", itemList);
            if (jsonString != null && !jsonString.equals("") && !jsonString.equals("ERROR")) {
                JSONObject jsonObject = new JSONObject(jsonString);
                String apiResult = jsonObject.getString("result");
                if (apiResult.equals("OK")) {
                    SessionState.RefreshSession(context, "UPDATE");
                    setMyFamilyGroup(context, null, null);
                    result.IsOk = true;
                } else {
                    result.IsOk = false;
                }

                result.Code = jsonObject.getString("code");
                result.Message = jsonObject.getString("message");
            }
        } catch (Exception e) {
            result.IsOk = false;
            result.Code = "FAIL";
            result.Message = e.getMessage();
        }

        return result;
    }

    /**
     * Registers a device member with name, beacon data, password and current location. The request
     * goes through commApiServer, where the session fields are written again over the ones set
     * here. On OK the session and family cache are refreshed and CodeSn gets the usn from the
     * reply.
     */
    public static ResponseResult setFamilyAddGper(Context context, int partnerSn, int sortKey, int usn, String name, String beaconType, int beaconSn, String beaconName, File attachThumb, File attachOrigin, double latitude, double longitude, float accuracy, String locationProvider, String password) {
        ResponseResult result = new ResponseResult();
        try {
            String apiServer = AppConstants.API_SERVER_ADDR + "/api.php";
            HashMap<String, String> itemList = new HashMap<String, String>();
            HashMap<String, String> fileList = new HashMap<String, String>();

            if (attachThumb != null) {
                fileList.put("attach_thumb", attachThumb.getAbsolutePath());
            }
            if (attachOrigin != null) {
                fileList.put("attach_origin", attachOrigin.getAbsolutePath());
            }

            // Location is sent encrypted as "latitude/longitude/timestamp" when known
            String security_location = "";
            // A point with exactly 0 latitude or 0 longitude is treated as unknown and sends an
            // empty location_crypto.
            if (latitude != 0 && longitude != 0) {
                security_location = CryptoUtil.encrypt("ENCRYPTION_KEY", latitude + "/" + longitude + "/" + new Date().getTime());
            }

            itemList.put("session", SessionState.getSessionKey(context));
            itemList.put("platform", SessionState.getPlatform(context));
            itemList.put("app_info", SessionState.getAppInfo(context));
            itemList.put("sort_key", "" + sortKey);
            itemList.put("partner_sn", "" + partnerSn);
            itemList.put("usn", "" + usn);
            itemList.put("name", URLEncoder.encode(name, "UTF-8"));
            itemList.put("beacon_type", beaconType);
            itemList.put("beacon_sn", "" + beaconSn);
            itemList.put("beacon_name", URLEncoder.encode(beaconName, "UTF-8"));
            itemList.put("location_accuracy", "" + accuracy);
            itemList.put("location_provider", locationProvider);
            itemList.put("location_crypto", security_location);
            itemList.put("password", password);

            String jsonString = commApiServer(context, "gper_set_family_add_gper", itemList);
            if (jsonString != null && !jsonString.equals("") && !jsonString.equals("ERROR")) {
                JSONObject jsonObject = new JSONObject(jsonString);
                String apiResult = jsonObject.getString("result");
                if (apiResult.equals("OK")) {
                    SessionState.RefreshSession(context, "UPDATE");
                    setMyFamilyGroup(context, null, null);
                    result.IsOk = true;
                    result.CodeSn = jsonObject.getInt("usn");

                } else {
                    result.IsOk = false;
                }

                result.Code = jsonObject.getString("code");
            }
        } catch (Exception e) {
            result.IsOk = false;
            result.Code = "FAIL";
        }

        return result;
    }

    /**
     * Records a member's agreement for a partner; on OK the session is refreshed with an empty
     * mode and the pending request stored through AppUtil is cleared.
     */
    public static ResponseResult setCatchLocMemberAgree(Context context, int sn, int memberSn, String type) {
        ResponseResult result = new ResponseResult();
        try {
            HashMap<String, String> itemList = new HashMap<String, String>();
            itemList.put("partner_sn", "" + sn);
            itemList.put("usn", "" + memberSn);
            itemList.put("action", "" + type);

            String jsonString = commApiServer(context, "set_catchloc_member_agree", itemList);
            if (jsonString != null && !jsonString.equals("") && !jsonString.equals("ERROR")) {
                JSONObject jsonObject = new JSONObject(jsonString);
                String apiResult = jsonObject.getString("result");
                if (apiResult.equals("OK")) {
                    result.IsOk = true;
                    SessionState.RefreshSession(context, "");
                    AppUtil.setCatchLocMemberRequest(context, "");

                } else {
                    result.IsOk = false;
                }

                result.Code = jsonObject.getString("code");
                result.Message = jsonObject.getString("message");
            }
        } catch (Exception e) {
            result.IsOk = false;
            result.Code = "FAIL";
            result.Message = e.getMessage();
        }

        return result;
    }

    /**
     * Buys or changes a lost-device protection item; an OK does not refresh the session or family
     * cache.
     */
    public static ResponseResult setBuyProtectDeviceLostItem(Context context, String action, int buySn, int buyCount, String autoRebuy, int groupSn, int groupUsn, String message) {
        ResponseResult result = new ResponseResult();
        try {
            HashMap<String, String> itemList = new HashMap<String, String>();
            itemList.put("usn", "" + SessionState.getUsn(context));
            itemList.put("buy_sn", "" + buySn);
            itemList.put("buy_count", "" + buyCount);
            itemList.put("action", "" + action);
            itemList.put("auto_rebuy", "" + autoRebuy);
            itemList.put("group_sn", "" + groupSn);
            itemList.put("group_usn", "" + groupUsn);
            itemList.put("message", "" + message);

            String jsonString = commApiServer(context, "set_buy_protect_device_lost_item", itemList);
            if (jsonString != null && !jsonString.equals("") && !jsonString.equals("ERROR")) {
                JSONObject jsonObject = new JSONObject(jsonString);
                String apiResult = jsonObject.getString("result");
                if (apiResult.equals("OK")) {
                    result.IsOk = true;
                } else {
                    result.IsOk = false;
                }

                result.Code = jsonObject.getString("code");
                result.Message = jsonObject.getString("message");
            }
        } catch (Exception e) {
            result.IsOk = false;
            result.Code = "FAIL";
            result.Message = e.getMessage();
        }

        return result;
    }

    /**
     * Keeps only SHOP_NORMAL_GPER items and gives each family-add item the group after the default
     * ones: the n-th such item, counting from 0, takes the group at index DEFAULT_FAMILY_SIZE + n,
     * e.g. with a default of 2 the first goes to index 2 and the second to 3. Items are changed in
     * place, so the input list sees the new group fields too.
     */
    public static ArrayList<InventoryInfo> setAddDescItemInfo(Context context, ArrayList<InventoryInfo> list) {
        String currentUuid;
        InventoryInfo newItem;
        InventoryInfo currentItem;
        ArrayList<InventoryInfo> newList = new ArrayList<>();

        int memberCount = 0;

        if (list != null) {
            if (list.size() > 0) {
                for (int d = 0; d < list.size(); d++) {
                    currentUuid = list.get(d).itemType;
                    if (currentUuid.equals("SHOP_NORMAL_GPER")) {
                        newItem = new InventoryInfo();
                        currentItem = list.get(d);
                        int orderSn = list.get(d).itemSn;
                        if (orderSn == AppConstants.SERVER_SETTINGS.SHOP_FAMY_ADD_ITEM) {
                            // Extra family slots follow the default family size
                            int memberSn = AppConstants.SERVER_SETTINGS.DEFAULT_FAMILY_SIZE + memberCount;
                            int memberGroupSn = getGroupSn(memberSn);
                            // getGroupSn returns 0 past the end of familyGroups, so surplus items
                            // keep their old group fields.
                            if (memberGroupSn > 0) {
                                FamilyGroup familyItem = getGroupInfo(memberGroupSn);

                                int groupSn = familyItem.usn;
                                String name = familyItem.name;

                                currentItem.groupSn = groupSn;
                                currentItem.groupName = name;
                            }
                            memberCount++;
                        }

                        newList.add(currentItem);
                    }
                }
            }
        }

        return newList;
    }

    /**
     * Sets or clears a block. Only null and empty replies are skipped, so "ERROR" throws in
     * JSONObject and the empty catch leaves IsOk at its default.
     */
    public static ResponseResult setBlock(Context context, int sn, int groupSn, boolean isBlock) {
        ResponseResult result = new ResponseResult();
        try {
            String strBlock = "N";
            if (isBlock) {
                strBlock = "Y";
            }

            HashMap<String, String> itemList = new HashMap<String, String>();
            itemList.put("usn", "" + sn);
            itemList.put("group_sn", "" + groupSn);
            itemList.put("block", "" + strBlock);

            String jsonString = commApiServer(context, "gper_set_block", itemList);
            if (jsonString != null && !jsonString.equals("")) {
                JSONObject jsonObject = new JSONObject(jsonString);
                result.IsOk = jsonObject.getString("result").equals("OK");
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Creates or updates a geofence for the session user; the two booleans go out as "Y" or "N".
     */
    public static ResponseResult setGeofenceSetting(Context context, int geofenceSn, int groupSn, int groupUsn, String geofenceName, int radius, boolean checkIn, boolean checkOut, double latitude, double longitude) {
        ResponseResult result = new ResponseResult();

        String checkInStr = checkIn ? "Y" : "N";
        String checkOutStr = checkOut ? "Y" : "N";

        try {
            HashMap<String, String> itemList = new HashMap<String, String>();
            itemList.put("usn", "" + SessionState.getUsn(context));
            itemList.put("geofence_sn", "" + geofenceSn);
            itemList.put("group_sn", "" + groupSn);
            itemList.put("group_usn", "" + groupUsn);
            itemList.put("geofence_name", "" + geofenceName);
            itemList.put("geofence_radius", "" + radius);
            itemList.put("geofence_check_in", "" + checkInStr);
            itemList.put("geofence_check_out", "" + checkOutStr);
            itemList.put("geofence_latitude", "" + latitude);
            itemList.put("geofence_longitude", "" + longitude);

            String jsonString = commApiServer(context, "set_geofence_setting", itemList);
            if (jsonString != null && !jsonString.equals("") && !jsonString.equals("ERROR")) {
                JSONObject jsonObject = new JSONObject(jsonString);
                String apiResult = jsonObject.getString("result");
                if (apiResult.equals("OK")) {
                    result.IsOk = true;
                } else {
                    result.IsOk = false;
                }

                result.Code = jsonObject.getString("code");
                result.Message = jsonObject.getString("message");
            }
        } catch (Exception e) {
            result.IsOk = false;
            result.Code = "FAIL";
            result.Message = e.getMessage();
        }

        return result;
    }

    /**
     * Reports a charge purchase with amount fixed at "0" and payment as given; on OK the session
     * and family cache are refreshed.
     */
    public static ResponseResult setChargeItem(Context context, String billingId, String productId, String orderId, String payment, String chargeType, String chargeStatus, String purchaseToken) {
        ResponseResult result = new ResponseResult();
        try {
            HashMap<String, String> itemList = new HashMap<String, String>();
            itemList.put("usn", "" + SessionState.getUsn(context));
            itemList.put("billing_id", "" + billingId);
            itemList.put("product_id", "" + productId);
            itemList.put("order_id", "" + orderId);
            itemList.put("purchase_token", "" + purchaseToken);
            itemList.put("amount", "0");
            itemList.put("payment", "" + payment);
            itemList.put("charge_type", "" + chargeType);
            itemList.put("charge_status", "" + chargeStatus);

            String jsonString = commApiServer(context, "gper_set_charge_item", itemList);
            if (jsonString != null && !jsonString.equals("") && !jsonString.equals("ERROR")) {
                JSONObject jsonObject = new JSONObject(jsonString);
                String apiResult = jsonObject.getString("result");
                if(apiResult.equals("OK")){
                    SessionState.RefreshSession(context, "UPDATE");
                    setMyFamilyGroup(context, null, null);
                    result.IsOk = true;
                } else {
                    result.IsOk = false;
                }

                result.Code = jsonObject.getString("code");
                result.Message = jsonObject.getString("message");
            }
        } catch (Exception e) {
            result.IsOk = false;
            result.Code = "FAIL";
            result.Message = e.getMessage();
        }

        return result;
    }

    /**
     * Reports a device's firmware version; the reply is not examined and the returned
     * ResponseResult keeps its defaults.
     */
    public static ResponseResult setFirmwareInfo(Context context, int bsn, String type, String version) {
        ResponseResult result = new ResponseResult();

        try {
            HashMap<String, String> itemList = new HashMap<String, String>();
            itemList.put("bsn", "" + bsn);
            itemList.put("type", "" + type);
            itemList.put("version", "" + version);

            String jsonString = commApiServer(context, "set_firmware_version_info", itemList);
            if (jsonString != null && !jsonString.equals("") && !jsonString.equals("ERROR")) {
                JSONObject jsonObject = new JSONObject(jsonString);
            }

        } catch (Exception e) {

        }

        return result;
    }

    /**
     * Sends send_direct_purchase_subscription and walks the reply array without keeping anything.
     */
    public static void send_direct_purchase_subscription(Context context) {
        new ArrayList<>();

        try {
            HashMap<String, String> itemList = new HashMap<String, String>();

            String jsonString = commApiServer(context, "send_direct_purchase_subscription", itemList);
            if (jsonString != null && !jsonString.equals("") && !jsonString.equals("ERROR")) {
                JSONArray jsonArray = new JSONArray(jsonString);
                for (int i=0; i< jsonArray.length(); i++) {
                    jsonArray.getJSONObject(i);
                }
            }

        } catch (Exception e) {

        }

    }

    /**
     * Sends an extension request push for a device; the reply is not examined and errors are only
     * logged.
     */
    public static ResponseResult sendRequestExtensionPush(Context context, int usn, int bsn, String bleName, String type) {
        ResponseResult result = new ResponseResult();
        try {
            HashMap<String, String> itemList = new HashMap<String, String>();
            itemList.put("usn", "" + usn);
            itemList.put("bsn", "" + bsn);
            itemList.put("ble_name", "" + bleName);
            itemList.put("type", "" + type);

            String jsonString = commApiServer(context, "send_requset_extension_push", itemList);
            if (jsonString != null && !jsonString.equals("")) {
                if (!jsonString.equals("ERROR")) {

                }
            }

        } catch (Exception e) {
            AppUtil.setLog("e : " + e.getMessage());
        }

        return result;
    }

    /**
     * Rebuilds memberList from gper_get_gper_list for the session user. Records with a USN already
     * seen are dropped, keeping the first. The list then passes through getDeviceInfo, which also
     * assigns it to memberList, and is stored again; a failed request stores an empty list.
     */
    public static void setGperList(Context context) {
        ArrayList<Group> groups = new ArrayList<>();

        try {
            HashMap postParams = new HashMap();
            int ownerUsn = SessionState.getUsn(context);
            // With no session USN the saved "USN" from mypref is used, or -1 when none was saved.
            if (ownerUsn == 0) {
                preferences = context.getSharedPreferences("mypref", 0);
                ownerUsn = preferences.getInt("USN", -1);
            }

            postParams.put("usn", "" + ownerUsn);
            String responseText = commApiServer(context, "gper_get_gper_list", postParams);
            if (responseText != null && !responseText.equals("") && !responseText.equals("ERROR") && responseText != null && responseText.length() > 0) {
                JSONArray itemArray = new JSONArray(responseText);

                for(int i = 0; i < itemArray.length(); ++i) {
                    JSONObject json = itemArray.getJSONObject(i);
                    GeoPoint decrypted = parseLocation(context, json.getString("last_location_crypto"));
                    Group group = new Group();
                    group.Platform = json.getString("platform");
                    group.PartnerSn = json.getInt("partner_sn");
                    group.Type = json.getString("type");
                    group.Usn = json.getInt("usn");
                    group.GroupSn = json.getInt("group_sn");
                    group.Phone = json.getString("phone");
                    group.PhoneGlobal = json.getString("phone_global");
                    group.UserID = json.getString("user_id");
                    group.Name = json.getString("name");
                    group.Profile = json.getString("profile");
                    group.Password = json.getString("password");
                    group.Mode = json.getInt("mode");
                    group.BleSn = json.getInt("ble_sn");
                    group.BleType = json.getString("ble_type");
                    group.Status = json.getString("status");
                    group.ImgName = json.getString("image_name");
                    group.Path = json.getString("path");
                    // The server sends seconds and these fields hold milliseconds, for example
                    // 1500 becomes 1500000.
                    group.RegDate = json.getLong("reg_date") * 1000L;
                    group.InviteUsn = json.getInt("invite_usn");
                    group.LastLogin = json.getLong("last_login") * 1000L;
                    group.LostStatus = json.getInt("lost_status");
                    group.Version = json.getString("version");
                    group.VersionCode = json.getInt("version_code");
                    group.Geofence = json.getInt("geofence");
                    group.Battery = json.getInt("battery");
                    group.DeviceSettings = json.getString("device_settings");
                    group.ValidDate = json.getLong("valid_date") * 1000L;
                    if (!group.Type.equals("NORMAL")) {
                        group.LastLatitude = decrypted.latitude;
                        group.LastLongitude = decrypted.longitude;
                        group.PremiumRemain = json.getInt("premium_remain");
                        group.LastAccuracy = (float)json.getDouble("last_accuracy");
                        group.LastLocationInDate = json.getLong("last_location_in_date") * 1000L;
                        group.LastLocationOutDate = json.getLong("last_location_out_date") * 1000L;
                        group.LocationCheckDate = json.getLong("location_check_date") * 1000L;
                        group.LocationInterval = json.getInt("location_interval");
                    }

                    if (json.getString("device_status").equals("Y")) {
                        group.DeviceStatus = true;
                    } else {
                        group.DeviceStatus = false;
                    }

                    if (json.getString("location_status").equals("Y")) {
                        group.LocationStatus = true;
                    } else {
                        group.LocationStatus = false;
                    }

                    if (json.getString("time_status").equals("Y")) {
                        group.TimeStatus = true;
                    } else {
                        group.TimeStatus = false;
                    }

                    if (json.getString("location_realtime").equals("Y")) {
                        group.LocationRealtime = true;
                    } else {
                        group.LocationRealtime = false;
                    }

                    if (group.ImgName.length() > 0) {
                        String imgUrl = AppConstants.ATTACH_SERVER_ADDR + "/" + group.Path + "/" + group.ImgName;
                        ImageFileCache imgFile = new ImageFileCache(context, imgUrl);
                        group.ImgMarker = imgFile.convertUrlToFileName(imgUrl);
                    } else {
                        group.ImgMarker = "";
                    }

                    boolean isNewItem = true;

                    // Each record is compared with every kept one, e.g. USNs 4, 9, 4 keep only the
                    // first two.
                    for(int v = 0; v < groups.size(); ++v) {
                        if (groups.get(v).Usn == group.Usn) {
                            isNewItem = false;
                        }
                    }

                    if (isNewItem) {
                        groups.add(group);
                    }
                }
            }
        } catch (Exception exception) {
            AppUtil.setLog("Exception ; " + exception.getMessage());
        }

        // Runs even when the request failed, so getDeviceInfo may send an empty serial list.
        getDeviceInfo(context, groups);
        memberList = groups;
    }

    /**
     * Sets a member's location interval; on OK the session is refreshed only when the member is
     * the session user, and the family cache is always rebuilt.
     */
    public static ResponseResult setLocationInterval(Context context, int usn, int interval) {
        ResponseResult result = new ResponseResult();

        try {
            HashMap postParams = new HashMap();
            postParams.put("usn", "" + usn);
            postParams.put("interval", "" + interval);
            String responseText = commApiServer(context, "set_location_interval3", postParams);
            if (responseText != null && !responseText.equals("") && !responseText.equals("ERROR")) {
                JSONObject json = new JSONObject(responseText);
                if (json.getString("result").equals("OK")) {
                    result.IsOk = true;
                    if (usn == SessionState.getUsn(context)) {
                        SessionState.RefreshSession(context, "UPDATE");
                    }

                    setMyFamilyGroup(context, null, null);
                } else {
                    result.IsOk = false;
                }

                result.Code = json.getString("result");
                result.Message = json.getString("message");
            }
        } catch (Exception exception) {
            result.IsOk = false;
            result.Code = "FAIL";
            result.Message = exception.getMessage();
        }

        return result;
    }

    /**
     * Sends the same set_location_interval3 request as setLocationInterval and handles the reply
     * the same way.
     */
    public static ResponseResult setLocationIntervalGlobal(Context context, int usn, int interval) {
        ResponseResult result = new ResponseResult();

        try {
            HashMap postParams = new HashMap();
            postParams.put("usn", "" + usn);
            postParams.put("interval", "" + interval);
            String responseText = commApiServer(context, "set_location_interval3", postParams);
            if (responseText != null && !responseText.equals("") && !responseText.equals("ERROR")) {
                JSONObject json = new JSONObject(responseText);
                if (json.getString("result").equals("OK")) {
                    result.IsOk = true;
                    if (usn == SessionState.getUsn(context)) {
                        SessionState.RefreshSession(context, "UPDATE");
                    }

                    setMyFamilyGroup(context, null, null);
                } else {
                    result.IsOk = false;
                }

                result.Code = json.getString("result");
                result.Message = json.getString("message");
            }
        } catch (Exception exception) {
            result.IsOk = false;
            result.Code = "FAIL";
            result.Message = exception.getMessage();
        }

        return result;
    }

    /**
     * Saves a location range on the server; the three dates go out in seconds, e.g. 90000 ms as
     * 90.
     */
    public static ResponseResult setLocationSaveData(Context context, int usn, int groupSn, int groupUsn, long fromDate, long toDate, long regDate, String data) {
        ResponseResult result = new ResponseResult();

        try {
            long fromDateSec = fromDate / 1000L;
            long toDateSec = toDate / 1000L;
            HashMap postParams = new HashMap();
            postParams.put("usn", "" + usn);
            postParams.put("group_sn", "" + groupSn);
            postParams.put("group_usn", "" + groupUsn);
            postParams.put("from_date", "" + fromDateSec);
            postParams.put("to_date", "" + toDateSec);
            postParams.put("reg_date", "" + regDate / 1000L);
            postParams.put("data", "" + data);
            String responseText = commApiServer(context, "add_location_save", postParams);
            if (responseText != null && !responseText.equals("") && !responseText.equals("ERROR")) {
                JSONObject json = new JSONObject(responseText);
                if (json.getString("result").equals("OK")) {
                    result.IsOk = true;
                } else {
                    result.IsOk = false;
                }

                result.Code = json.getString("code");
                result.Message = json.getString("message");
            }
        } catch (Exception exception) {
            result.IsOk = false;
            result.Code = "FAIL";
            result.Message = exception.getMessage();
        }

        return result;
    }

    /**
     * Sends a device log to an email address; Code holds the result text.
     */
    public static ResponseResult setLogEmail(Context context, int usn, int bsn, String log, String email) {
        ResponseResult result = new ResponseResult();

        try {
            HashMap postParams = new HashMap();
            postParams.put("usn", "" + usn);
            postParams.put("email", "" + email);
            postParams.put("bsn", "" + bsn);
            postParams.put("log", "" + log);
            String responseText = commApiServer(context, "send_log", postParams);
            if (responseText != null && !responseText.equals("") && !responseText.equals("ERROR")) {
                JSONObject json = new JSONObject(responseText);
                if (json.getString("result").equals("OK")) {
                    result.IsOk = true;
                } else {
                    result.IsOk = false;
                }

                result.Code = json.getString("result");
            }
        } catch (Exception exception) {
            result.IsOk = false;
            result.Code = "FAIL";
            result.Message = exception.getMessage();
            result.Usn = 0;
        }

        return result;
    }

    /**
     * Adds one to the count from getLoginCount and writes it to LOGIN_COUNT at once with commit.
     */
    public static void setLoginCount(Context context) {
        int logincount = getLoginCount(context);
        selectedIndex = logincount + 1;
        SharedPreferences pref = context.getSharedPreferences("mypref", 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("LOGIN_COUNT", selectedIndex);
        editor.commit();
    }

    /**
     * Stores a device token for a member; the reply and any error are ignored.
     */
    public static void setMemberDevice(Context context, String token, int usn) {
        try {
            HashMap postParams = new HashMap();
            postParams.put("device", "" + token);
            postParams.put("usn", "" + usn);
            commApiServer(context, "set_member_device", postParams);
        } catch (Exception exception) {
        }
    }

    /**
     * Stores the given list itself as the settings cache.
     */
    public static void setMemberSettings(Context context, ArrayList<MemberSetting> data) {
        memberSettings = data;
    }

    /**
     * Serializes a BroadcastMessage into the JSON that getMessageInfo(Context, String) reads.
     * Dates go out through setDateToDisp and come back through setDateTime, and the longitude key
     * is spelled "longtitude". A JSONException returns an empty string.
     */
    public static String setMessageInfo(Context context, BroadcastMessage message) {
        JSONObject j = new JSONObject();
        String messageJson;

        try {
            j.put("message", message.Message);
            j.put("message_type", message.MessageType);
            j.put("group_sn", message.GroupSn);
            j.put("usn", message.Usn);
            j.put("to_usn", message.ToUsn);
            j.put("action_usn", message.ActionUsn);
            j.put("name", message.Name);
            j.put("to_name", message.ToName);
            j.put("phone", message.Phone);
            j.put("to_phone", message.ToPhone);
            j.put("message_notify", message.MessageNotify);
            j.put("reg_date", AppUtil.setDateToDisp(context, message.RegDate));
            j.put("img_name", message.ImgName);
            j.put("attach_name", message.AttachName);
            j.put("attach_path", message.AttachPath);
            j.put("latitude", message.Latitude);
            j.put("longtitude", message.Longitude);
            j.put("accuracy", message.Accuracy);
            j.put("location_crypto", message.LocationCrypto);
            j.put("location_date", AppUtil.setDateToDisp(context, message.LocationDate));
            j.put("mode", message.Mode);
            j.put("message_response", message.MessageResponse);
            j.put("link", message.Link);
            j.put("link_name", message.LinkName);
            messageJson = j.toString();
        } catch (JSONException ex) {
            ex.printStackTrace();
            messageJson = "";
        }

        return messageJson;
    }

    /**
     * Migrates an account; success is signalled by result "SUCCESS", not "OK", and only then is
     * usn copied.
     */
    public static ResponseResult setMigrationAccount(Context context, int usn, String token, int type) {
        ResponseResult result = new ResponseResult();

        try {
            HashMap postParams = new HashMap();
            postParams.put("my_usn", "" + SessionState.getUsn(context));
            postParams.put("usn", "" + usn);
            postParams.put("token", "" + token);
            postParams.put("version", "" + type);
            String responseText = commApiServer(context, "set_migration_gper_account", postParams);
            if (responseText != null && !responseText.equals("") && !responseText.equals("ERROR") && responseText != null && responseText.length() > 0) {
                JSONObject json = new JSONObject(responseText);
                if (json.getString("result").equals("SUCCESS")) {
                    result.IsOk = true;
                    result.Usn = json.getInt("usn");
                } else {
                    result.IsOk = false;
                }
            }
        } catch (Exception exception) {
            result.IsOk = false;
        }

        return result;
    }

    /**
     * Changes a notify-location item on the server and, on OK, refreshes state and saves the same
     * values locally through setNotifyLocationSetting in MODIFY mode. interval, weekday,
     * time_start and time_end must be integer strings: a non-number throws after the server
     * accepted the change, so the result says FAIL and the local copy stays old.
     */
    public static ResponseResult setModifyLocationNotifyItem(Context context, int buy_sn, String auto_rebuy, int group_sn, int group_usn, String is_enable, String time_start, String time_end, String interval, String weekday) {
        ResponseResult result = new ResponseResult();

        try {
            HashMap postParams = new HashMap();
            postParams.put("usn", "" + SessionState.getUsn(context));
            postParams.put("buy_sn", "" + buy_sn);
            postParams.put("auto_rebuy", "" + auto_rebuy);
            postParams.put("group_sn", "" + group_sn);
            postParams.put("group_usn", "" + group_usn);
            postParams.put("time_start", "" + time_start);
            postParams.put("time_end", "" + time_end);
            postParams.put("interval", "" + interval);
            postParams.put("weekday", "" + weekday);
            postParams.put("is_enable", "" + is_enable);
            String responseText = commApiServer(context, "set_modify_location_notify_item", postParams);
            if (responseText != null && !responseText.equals("") && !responseText.equals("ERROR")) {
                JSONObject json = new JSONObject(responseText);
                if (json.getString("result").equals("OK")) {
                    SessionState.RefreshSession(context, "UPDATE");
                    setMyFamilyGroup(context, null, null);
                    // Same field mapping as getNotifylocationSetting: group_usn in minRssi,
                    // group_sn in minDuration, interval in notifyIn, weekday in zoneId, start in
                    // notifyOut and end in zoneType.
                    GeofenceConfig config = new GeofenceConfig();
                    config.minRssi = group_usn;
                    config.minDuration = group_sn;
                    config.notifyIn = Integer.parseInt(interval);
                    config.zoneId = Integer.parseInt(weekday);
                    config.notifyOut = Integer.parseInt(time_start);
                    config.zoneType = Integer.parseInt(time_end);
                    if (is_enable.equals("Y")) {
                        config.enabled = true;
                    } else {
                        config.enabled = false;
                    }

                    setNotifyLocationSetting(context, config, "MODIFY");
                    result.IsOk = true;
                } else {
                    result.IsOk = false;
                }

                result.Code = json.getString("code");
                result.Message = json.getString("message");
            }
        } catch (Exception exception) {
            result.IsOk = false;
            result.Code = "FAIL";
            result.Message = exception.getMessage();
        }

        return result;
    }

    /**
     * Rebuilds the family cache: groups are fetched when none are given, split by imgStatus,
     * filled with members, given join times from purchased add items and annotated with unread
     * counts and marker numbers. members may be passed in to skip getFamilyInfo. Members are
     * appended, so groups passed in should start with empty member lists. familyGroups and
     * groupCache are replaced before filling starts, so other threads can see them partly built.
     */
    public static void setMyFamilyGroup(Context context, ArrayList<FamilyGroup> groups, ArrayList<Group> members) {
        if (groups == null || groups.size() == 0) {
            groups = getGroupList(context, SessionState.getUsn(context));
        }

        familyGroups = new ArrayList<>();
        groupCache = new ArrayList<>();
        String sGroupSn = "";

        int k;
        for(k = 0; k < groups.size(); ++k) {
            // Groups with imgStatus "R" go to groupCache and all others to familyGroups, but
            // sGroupSn lists both kinds, e.g. serials 3 and 8 give "3/8".
            if (groups.get(k).imgStatus.equals("R")) {
                groupCache.add(groups.get(k));
            } else {
                familyGroups.add(groups.get(k));
            }

            if (k == 0) {
                sGroupSn = "" + groups.get(k).usn;
            } else {
                sGroupSn = sGroupSn + "/" + groups.get(k).usn;
            }
        }

        // With no regular group the member fetch and all annotation are skipped, and groupCache
        // keeps empty member lists.
        if (familyGroups.size() > 0) {
            if (members == null) {
                members = getFamilyInfo(context, sGroupSn);
            }

            int levelIdx;
            for(k = 0; k < members.size(); ++k) {
                for(levelIdx = 0; levelIdx < familyGroups.size(); ++levelIdx) {
                    if (members.get(k).GroupSn == familyGroups.get(levelIdx).usn) {
                        Group group = new Group();
                        group = members.get(k);
                        int ownership = group.Mode;
                        familyGroups.get(levelIdx).members.add(group);
                    }
                }
            }

            for(k = 0; k < members.size(); ++k) {
                // The same member list is matched against groupCache, so members of "R" groups are
                // attached there.
                for(levelIdx = 0; levelIdx < groupCache.size(); ++levelIdx) {
                    if (members.get(k).GroupSn == groupCache.get(levelIdx).usn) {
                        Group group = new Group();
                        group = members.get(k);
                        groupCache.get(levelIdx).members.add(group);
                    }
                }
            }

            // purchased "FUNC_FAMY_ADD" items, newest first
            ArrayList<IndexTime> addItems = new ArrayList();
            ArrayList<InventoryInfo> invs = SessionState.getInventoryInfo(context);

            IndexTime itime;
            int q;
            for(q = invs.size() - 1; q >= 0; --q) {
                if (invs.get(q).itemType.equals("FUNC_FAMY_ADD")) {
                    itime = new IndexTime();
                    itime.index = invs.get(q).bsn;
                    itime.time = invs.get(q).validDate;
                    addItems.add(itime);
                }
            }

            // The first DEFAULT_FAMILY_SIZE groups get joinTime -1 and each later group takes the
            // next add item. E.g. default 2, four groups and add items X and Y: groups 0 and 1 get
            // -1, group 2 takes X and group 3 takes Y; with only X, group 3 keeps the values it
            // had.
            levelIdx = 0;

            for(q = 0; q < familyGroups.size(); ++q) {
                if (q < AppConstants.SERVER_SETTINGS.DEFAULT_FAMILY_SIZE) {
                    familyGroups.get(q).joinTime = -1L;
                } else {
                    if (addItems.size() > levelIdx) {
                        familyGroups.get(q).joinTime = addItems.get(levelIdx).time;
                        familyGroups.get(q).level = addItems.get(levelIdx).index;
                    }

                    ++levelIdx;
                }

                // index 0 requests the group-wide count
                int[] usnList = new int[familyGroups.get(q).members.size() + 1];
                usnList[0] = 0;

                for(int s = 1; s <= familyGroups.get(q).members.size(); ++s) {
                    usnList[s] = familyGroups.get(q).members.get(s - 1).Usn;
                }

                // Counts come from the local notification table; the entry for USN 0 is the
                // group-wide count and the others belong to members.
                ArrayList<NotificationInfo> requests = getNewMessageCount(context, 0, familyGroups.get(q).usn, usnList);
                int sequence = 1;

                for(int m = 0; m < familyGroups.get(q).members.size(); ++m) {
                    for(int t = 0; t < requests.size(); ++t) {
                        if (requests.get(t).Usn == 0) {
                            familyGroups.get(q).NewMessage = requests.get(t).Count;
                        } else if (familyGroups.get(q).members.get(m).Usn == requests.get(t).Usn) {
                            familyGroups.get(q).members.get(m).NewMessage = requests.get(t).Count;
                        }
                    }

                    // The session user gets marker 0 and the others 1, 2, 3 in member order; the
                    // session user also gets no live days and the maximum history, others the
                    // default and minimum from SERVER_SETTINGS.
                    if (familyGroups.get(q).members.get(m).Usn == SessionState.getUsn(context)) {
                        familyGroups.get(q).members.get(m).MarkerIndex = 0;
                    } else {
                        familyGroups.get(q).members.get(m).MarkerIndex = sequence;
                        ++sequence;
                    }

                    if (familyGroups.get(q).members.get(m).Usn == SessionState.getUsn(context)) {
                        familyGroups.get(q).members.get(m).LocationDays = 0;
                        familyGroups.get(q).members.get(m).LocationHistoryDays = AppConstants.SERVER_SETTINGS.LOCATION_DAYS_MAX;
                    } else {
                        familyGroups.get(q).members.get(m).LocationDays = AppConstants.SERVER_SETTINGS.LOCATION_DAYS_DEFAULT;
                        familyGroups.get(q).members.get(m).LocationHistoryDays = AppConstants.SERVER_SETTINGS.LOCATION_DAYS_MIN;
                    }
                }
            }
        }

        // The rebuild time is stored under LAST_REQUEST_MEMBER_INFO even when the fetch failed.
        SharedPreferences pref = context.getSharedPreferences("mypref", 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("LAST_REQUEST_MEMBER_INFO", (new Date()).getTime());
        editor.commit();
    }

    /**
     * Returns a fresh ServerConfigHolder whose counter is raised once per FUNC_PROTECT_DEVICE_LOST
     * item; null or empty input gives the holder as constructed.
     */
    public static ServerConfigHolder setMyItemInfo(ArrayList<InventoryInfo> invs) {
        ServerConfigHolder id = new ServerConfigHolder();
        if (invs != null && invs.size() > 0) {
            AppConfig settings = AppConstants.SERVER_SETTINGS;
            int familySize = settings.DEFAULT_FAMILY_SIZE;
            int memberSize = settings.DEFAULT_FAMILY_MEMBER_SIZE;
            for(int k = 0; k < invs.size(); ++k) {
                if (invs.get(k).itemType.equals("FUNC_PROTECT_DEVICE_LOST")) {
                    ++id.counter;
                }
            }
        } else {
            AppConfig settings = AppConstants.SERVER_SETTINGS;
            int familySize = settings.DEFAULT_FAMILY_SIZE;
            int memberSize = settings.DEFAULT_FAMILY_MEMBER_SIZE;
        }

        return id;
    }

    /**
     * Adds one to the unread count for a type, group and USN in the local notification table,
     * creating the row with count 1 and the current time when none exists. The numbers are
     * concatenated into the SQL.
     */
    public static void setNewMessageCount(Context context, int msgType, int groupSn, int usn) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        Cursor c = db.rawQuery("SELECT count, last_date FROM notification WHERE msg_type = " + msgType + " AND group_sn = " + groupSn + " AND usn = " + usn, null);
        long currentTime = (new Date()).getTime();
        if (c.moveToNext()) {
            db.execSQL("UPDATE notification SET count = count + 1, last_date = " + currentTime + " WHERE msg_type = " + msgType + " AND group_sn = " + groupSn + " AND usn = " + usn);
        } else {
            // Values are positional, so this insert depends on the notification table's column
            // order.
            db.execSQL("INSERT INTO notification VALUES (null, " + groupSn + ", " + usn + ", " + msgType + ", 1, " + currentTime + ")");
        }

        c.close();
    }

    /**
     * Replaces newsInfo with a fresh PagingState before asking the server, so a failed request
     * leaves its constructed values rather than the old counts. The last notice and social serials
     * saved in mypref go with the request.
     */
    public static void setNewsInfo(Context context){
        newsInfo = new PagingState();

        preferences = context.getSharedPreferences("mypref", Context.MODE_PRIVATE);
        int last_notice_seq = preferences.getInt("LAST_NOTICE_SEQ", 0);
        int last_social_sn = preferences.getInt("LAST_SOCIAL_SN", 0);

        try{
            HashMap<String,String> map = new HashMap<String,String>();
            map.put("last_notice_seq", last_notice_seq + "");
            map.put("last_social_sn", last_social_sn + "");

            String cal_json = commApiServer(context, "get_news_info", map);
            if(cal_json != null && !cal_json.equals("") && !cal_json.equals("ERROR")) {
                JSONObject cal_obj = new JSONObject(cal_json);

                // The server counts are kept in PagingState fields by position: notice_cnt in
                // page, help_cnt in pageSize, event_cnt in total, social_cnt in to and
                // login_popup_cnt in count. Readers of newsInfo must use the same mapping.
                newsInfo.page = cal_obj.getInt("notice_cnt");
                newsInfo.pageSize = cal_obj.getInt("help_cnt");
                newsInfo.total = cal_obj.getInt("event_cnt");
                newsInfo.to = cal_obj.getInt("social_cnt");
                newsInfo.count = cal_obj.getInt("login_popup_cnt");

                // The version numbers are stored in offset and from. A missing key throws, and the
                // catch then leaves the counts filled in so far.
                newsInfo.offset = cal_obj.getInt("last_version");
                newsInfo.from = cal_obj.getInt("minimal_version");
            }
        }catch (Exception e){

        }
    }

    /**
     * Stores the given PagingState itself as newsInfo.
     */
    public static void setNewsInfo(Context context, PagingState pagingState){
        newsInfo = pagingState;
    }

    /**
     * Writes a location notice about a member into the local message table and sets NEW_MESSAGE
     * and TO_NOTIFY in mypref. The member is fetched from the server; a null member, Usn 0 or
     * below, or Mode above 1 gives IsOk false and writes nothing. On success Message holds the
     * text and Code the member's name.
     */
    public static ResponseResult setNotifyLocation(Context context, int groupSn, int usn){
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();

        ResponseResult result = new ResponseResult();

        Group member = getMemberInfo(context, groupSn, usn);
        Date currentDate = new Date();

        if(member != null && member.Usn > 0 && member.Mode <= 1) {
            String address = MapSystem.getGeoCodeAddress(context, member.LastLatitude, member.LastLongitude, false);

            String message = "";
            String type = "";

            if(member.Mode > 1){
                message = context.getString(R.string.famy_string_0185, AppUtil.setDateToDisp(context, currentDate.getTime(), 5)) + "\n" + context.getString(R.string.item_shop_110);
                type = "X";  // 탈퇴회원
            }else if(member.LastLocationOutDate > (currentDate.getTime() - (60 * 1000 * 30)) && member.LocationStatus && member.DeviceStatus) {
                message = context.getString(R.string.famy_string_0185, AppUtil.setDateToDisp(context, currentDate.getTime(), 5)) + "\n" + context.getString(R.string.item_shop_109, address);
                type = "C";  // 현재위치 정보
            }else{
                message = context.getString(R.string.famy_string_0185, AppUtil.setDateToDisp(context, currentDate.getTime(), 5)) + "\n" + context.getString(R.string.item_shop_111, member.Name);
                type = "N";  // 위치정보 없음
            }

            JSONObject obj = new JSONObject();
            try {
                obj.put("group_sn", groupSn);
                obj.put("name", member.Name);
                obj.put("img_name", member.ImgName);
                obj.put("path", member.Path);
                obj.put("mode", member.Mode);
                obj.put("accuracy", member.LastAccuracy);
                obj.put("latitude", member.LastLatitude);
                obj.put("longitude", member.LastLongitude);
                obj.put("address", address);
                obj.put("message", message);
                obj.put("status", type);
                obj.put("location_date", currentDate.getTime());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Single quotes in the JSON become ′ because the text is concatenated into the SQL
            // between quotes; the values are positional and follow the message table's column
            // order.
            db.execSQL("INSERT INTO message VALUES (null, " + groupSn + ", " + usn + ", " + usn + ", 50002, 20002, 'R', '', '" + obj.toString().replace("'","′") + "', " + currentDate.getTime() + " , 0, 0 )" );

            preferences = context.getSharedPreferences("mypref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("NEW_MESSAGE", true);
            editor.putBoolean("TO_NOTIFY", true);
            editor.commit();

            result.IsOk = true;
            result.Message = message;
            result.Code = member.Name;
        }else{
            result.IsOk = false;
        }

        return result;
    }

    /**
     * Rewrites the whole SETTING_NOTIFY_LOCATION array. The entry matching both usn (minRssi) and
     * group_sn (minDuration) is replaced in MODIFY mode and dropped in any other mode, the rest
     * are kept, and when nothing matched the new entry is appended whatever the mode.
     */
    public static void setNotifyLocationSetting(Context context, GeofenceConfig notifyLocation, String mode){
        SharedPreferences.Editor editor = context.getSharedPreferences("mypref", Context.MODE_PRIVATE).edit();

        // The current list is read in full, disabled entries included, before rewriting.
        ArrayList<GeofenceConfig> notifyLocations = getNotifylocationSetting(context, false);

        JSONArray array = new JSONArray();
        try {
            int count = 0;
            for (int i = 0; i < notifyLocations.size(); i++) {
                JSONObject json = new JSONObject();
                if(notifyLocations.get(i).minRssi == notifyLocation.minRssi && notifyLocations.get(i).minDuration == notifyLocation.minDuration){
                    if(mode.equals("MODIFY")){
                        json.put("usn", notifyLocation.minRssi);
                        json.put("group_sn", notifyLocation.minDuration);
                        json.put("is_enable", notifyLocation.enabled);
                        json.put("interval", notifyLocation.notifyIn);
                        json.put("weekday", notifyLocation.zoneId);
                        json.put("start", notifyLocation.notifyOut);
                        json.put("end", notifyLocation.zoneType);

                        array.put(json);
                    }
                    count++;
                }else {
                    json.put("usn", notifyLocations.get(i).minRssi);
                    json.put("group_sn", notifyLocations.get(i).minDuration);
                    json.put("is_enable", notifyLocations.get(i).enabled);
                    json.put("interval", notifyLocations.get(i).notifyIn);
                    json.put("weekday", notifyLocations.get(i).zoneId);
                    json.put("start", notifyLocations.get(i).notifyOut);
                    json.put("end", notifyLocations.get(i).zoneType);

                    array.put(json);
                }
            }
            if(count == 0){
                JSONObject json = new JSONObject();
                json.put("usn", notifyLocation.minRssi);
                json.put("group_sn", notifyLocation.minDuration);
                json.put("is_enable", notifyLocation.enabled);
                json.put("interval", notifyLocation.notifyIn);
                json.put("weekday", notifyLocation.zoneId);
                json.put("start", notifyLocation.notifyOut);
                json.put("end", notifyLocation.zoneType);

                array.put(json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The new array replaces the previous string, and commit writes it synchronously.
        editor.putString("SETTING_NOTIFY_LOCATION", array.toString());
        editor.commit();
    }

    /**
     * Updates contact details: phone_no goes out as "phone", email as "device" and nov_strength as
     * "email". On OK the session is refreshed when the member is the session user and the family
     * cache is rebuilt.
     */
    public static ResponseResult setPersonalInfo(Context context, int usn, String phone_no, String email, String nov_strength) {
        ResponseResult result = new ResponseResult();
        try{
            HashMap<String,String> map = new HashMap<String,String>();
            map.put("usn", "" + usn);
            map.put("phone", "" + phone_no);
            map.put("device", "" + email);
            map.put("email", "" + nov_strength);

            String result_json = commApiServer(context, "set_personal_info", map);
            if(result_json != null && !result_json.equals("") && !result_json.equals("ERROR")) {
                JSONObject result_obj = new JSONObject(result_json);

                if(result_obj.getString("result").equals("OK")){
                    result.IsOk = true;

                    if(usn == SessionState.getUsn(context)){
                        SessionState.RefreshSession(context, "UPDATE");
                    }

                    setMyFamilyGroup(context, null, null);
                }else{
                    result.IsOk = false;
                }
            }

            return result;
        }catch (Exception e){
            result.IsOk = false;
            return result;
        }
    }

    /**
     * Sets the date getChattingData compares its next row with; 0 makes it start from now.
     */
    public static void setPrevDate(Context context, long date){
        prevDate = date;
    }

    /**
     * Reissues a member's pin code; message and code are copied from the reply, and a parse error
     * gives FAIL.
     */
    public static ResponseResult setReissuePinCode(Context context, int usn) {
        ResponseResult result = new ResponseResult();
        try{
            HashMap<String,String> map = new HashMap<String,String>();
            map.put("usn", "" + usn);

            String result_json = commApiServer(context, "set_reissue_pincode", map);
            if(result_json != null && !result_json.equals("") && !result_json.equals("ERROR")) {
                JSONObject result_obj = new JSONObject(result_json);

                if(result_obj.getString("result").equals("OK")){
                    result.IsOk = true;
                }else{
                    result.IsOk = false;
                }

                result.Message = result_obj.getString("message");
                result.Code = result_obj.getString("code");
            }

            return result;
        }catch (Exception e){
            result.IsOk = false;
            result.Code = "FAIL";
            result.Message = e.getMessage();
            return result;
        }
    }

    /**
     * Rejoins a member with a token through set_rejoin_member3; Code comes from the reply.
     */
    public static ResponseResult setRejoinMember(Context context, int usn, String token) {
        ResponseResult result = new ResponseResult();
        try{
            HashMap<String,String> map = new HashMap<String,String>();
            map.put("usn", "" + usn);
            map.put("token", token);

            String result_json = commApiServer(context, "set_rejoin_member3", map);
            if(result_json != null && !result_json.equals("") && !result_json.equals("ERROR")) {
                JSONObject result_obj = new JSONObject(result_json);

                if (result_obj.getString("result").equals("OK")) {
                    result.IsOk = true;
                } else {
                    result.IsOk = false;
                }

                result.Code = result_obj.getString("code");
            }

            return result;
        }catch (Exception e){
            result.IsOk = false;
            result.Code = "FAIL";
            return result;
        }
    }

    /**
     * Sends a report to the server; only IsOk is taken from the reply, and an error puts its text
     * in Message.
     */
    public static ResponseResult setReportServer(Context context, int usn, String type, String content) {
        ResponseResult result = new ResponseResult();
        try{
            HashMap<String,String> map = new HashMap<String,String>();
            map.put("usn", "" + usn);
            map.put("type", "" + type);
            map.put("content", "" + content);

            String cal_json = commApiServer(context, "set_report_server", map);
            if(cal_json != null && !cal_json.equals("") && !cal_json.equals("ERROR")) {
                JSONObject cal_obj = new JSONObject(cal_json);

                if(cal_obj.getString("result").equals("OK")){
                    result.IsOk = true;
                }else{
                    result.IsOk = false;
                }

            }

            return result;
        }catch (Exception e){
            result.IsOk = false;
            result.Message = e.getMessage();
            return result;
        }
    }

    /**
     * Sends the cancel request for a purchase serial and returns a default ResponseResult; the
     * reply is not examined.
     */
    public static ResponseResult setSubscriptionCancel(Context context, int buy_sn) {
        ResponseResult result = new ResponseResult();
        try {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("buy_sn", buy_sn + "");

            String cal_json = commApiServer(context, "set_subscription_cancel_from_catchloc", map);
            if (cal_json != null && !cal_json.equals("")) {
                cal_json.equals("ERROR");
            }
            return result;
        }catch (Exception e){
            AppUtil.setLog("e : " + e.getMessage());
            return result;
        }
    }

    /**
     * Sends the cancel request for a BLE serial and returns a default ResponseResult; the reply is
     * not examined.
     */
    public static ResponseResult setSubscriptionCancelBleSn(Context context, int ble_sn) {
        ResponseResult result = new ResponseResult();
        try {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("ble_sn", "" + ble_sn);

            String cal_json = commApiServer(context, "set_subscription_cancel_ble_sn", map);
            if (cal_json != null && !cal_json.equals("")) {
                cal_json.equals("ERROR");
            }
            return result;
        }catch (Exception e){
            AppUtil.setLog("e : " + e.getMessage());
            return result;
        }
    }

    /**
     * Sends the token and email encrypted and serial_no as usn; the reply is not examined.
     */
    public static ResponseResult updateDevice(Context context, String token, String email, String serial_no) {
        ResponseResult result = new ResponseResult();
        try {
            HashMap<String, String> map = new HashMap<String, String>();
            String token_enc = CryptoUtil.encrypt("ENCRYPTION_KEY_PLACEHOLDER", token);
            map.put("token", token_enc);

            String email_enc = CryptoUtil.encrypt("ENCRYPTION_KEY_PLACEHOLDER", email);
            map.put("email", email_enc);

            map.put("usn", serial_no);

            String cal_json = commApiServer(context, "update_member_device", map);
            if (cal_json != null && !cal_json.equals("")) {
                cal_json.equals("ERROR");
            }
            return result;
        }catch (Exception e){
            AppUtil.setLog("e : " + e.getMessage());
            return result;
        }
    }

    /**
     * Uploads a device's name and optional thumbnail and original images as multipart, with api in
     * the form because commApiServer is bypassed. On OK the session and family cache are
     * refreshed; Message comes from the reply.
     */
    public static ResponseResult updateDeviceProfile(Context context, int serial_no, File smallFile, File bigFile, String path, String name) {
        ResponseResult result = new ResponseResult();

        try {
            HashMap<String, String> map = new HashMap<String, String>();
            HashMap<String, String> fmap = new HashMap<String, String>();

            map.put("api", "gper_device_profile_update");
            map.put("usn", serial_no + "");
            map.put("name", name + "");

            if (smallFile != null) {
                fmap.put("attach_thumb", smallFile.getAbsolutePath());
            }
            if (bigFile != null) {
                fmap.put("attach_origin", bigFile.getAbsolutePath());
            }

            String cal_json = "";

            cal_json = postMultipart(context, AppConstants.API_SERVER_ADDR + "/main.php", 20000, map, fmap);

            if (cal_json != null && !cal_json.equals("") && !cal_json.equals("ERROR")) {
                JSONObject cal_obj = new JSONObject(cal_json);

                if(cal_obj.getString("result").equals("OK")){
                    SessionState.RefreshSession(context, "UPDATE");
                    setMyFamilyGroup(context, null, null);

                    result.IsOk = true;
                }else{
                    result.IsOk = false;
                }

                result.Message = cal_obj.getString("message");
            }

            return result;
        } catch (Exception e) {
            result.IsOk = false;
            result.Code = "FAIL";
            result.Message = e.getMessage();
            return result;
        }
    }

    /**
     * Closes an existing local location row: the row for the member with exactly this in_date gets
     * the new out_date and accuracy. Without such a row nothing is written.
     */
    public static void updateMemberLocation(Context context, float accuracy, int usn, double latitude, double longitude, long in_date, long out_date, long reg_date, String poi_info){
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();

        AppUtil.setLog("updateMemberLocation select location");
        Cursor cursor = db.rawQuery("SELECT * FROM location WHERE usn = " + usn + " AND in_date = " + in_date + " ORDER BY in_date DESC LIMIT 1 ", null);
        int idxId = cursor.getColumnIndex("_id");

        if(cursor.moveToNext()){
            db.execSQL("UPDATE location SET out_date = " + out_date + ", accuracy = " + accuracy + " WHERE _id = " + cursor.getInt(idxId) + ";");
        }
        cursor.close();
    }

    /**
     * Replaces a member's stored locations between first_in_date and last_in_date with the given
     * list. Points with a 0 latitude or longitude are skipped. After each insert the member's
     * LAST_REQUEST_PROTECT_LOCATION_TIME_ key gets that point's in_date and a 60006 broadcast
     * reports progress.
     */
    public static void updateMemberProtectionLocation(Context context, int usn, long first_in_date, long last_in_date, ArrayList<LocationInfo2> locations){
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();

        AppUtil.setLog("updateMemberProtectionLocation select location");
        if(usn > 0 && locations.size() > 0) {
            Boolean is_increment = false;
            Boolean is_decrement = false;

            preferences = context.getSharedPreferences("mypref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            // Rows marked ON, OFF or SOS in the range are kept, so the inserted points sit beside
            // them.
            db.execSQL("DELETE FROM location WHERE usn = " + usn + " AND in_date >= '" + first_in_date + "' AND in_date <= '" + last_in_date + "' AND poi_info != 'ON' AND poi_info != 'OFF' AND poi_info != 'SOS'");

            for (int i = 0; i < locations.size(); i++) {
                if (locations.get(i).longitude == 0 || locations.get(i).latitude == 0) {
                    continue;
                } else {
                    // is_increment and is_decrement track a wifi jump of more than 10 km: the
                    // jumping point is saved as "incorrect", and if the next point jumps back by
                    // more than 10 km that return is not flagged. E.g. A, then B 12 km away, then
                    // C 12 km from B: B is incorrect and C keeps its poi_info.
                    if (is_increment) {
                        is_increment = false;
                        is_decrement = true;
                    }

                    // Text values are bound as arguments; numeric values stay inline
                    String sql = "INSERT INTO location (_id, group_sn, usn, latitude, longitude, in_date, out_date, reg_date, accuracy, log_date, poi_info, battery, provider) VALUES (null, 0, " + usn + ", " + locations.get(i).latitude + ", " + locations.get(i).longitude + ", ?, ?, ?, " + locations.get(i).accuracy + ", ?, ?, ?, ?);";
                    String poiInfo = String.valueOf(locations.get(i).poiInfo);

                    // 이전 위치와 10Km 이상 차이가 날 경우 부정확한 위치정보로 간주하고 역카운트 체크
                    if (locations.get(i).provider.contains("wifi") && i > 0) {
                        float[] results = new float[1];
                        try {
                            // distanceBetween writes the distance in metres into results[0]; a
                            // failure counts as 0, so no flag is set.
                            Location.distanceBetween(locations.get(i).latitude, locations.get(i).longitude, locations.get(i - 1).latitude, locations.get(i - 1).longitude, results);
                        } catch (Exception e) {
                            results[0] = 0;
                        }

                        if (results[0] > 10000) {
                            if (is_decrement) {
                                is_increment = false;
                                is_decrement = false;
                            } else {
                                is_increment = true;

                                poiInfo = "incorrect";
                            }
                        }
                    }

                    if(is_decrement){
                        is_decrement = false;
                    }

                    db.execSQL(sql, new Object[]{
                            String.valueOf(locations.get(i).inDate),
                            String.valueOf(locations.get(i).outDate),
                            String.valueOf(locations.get(i).regDate),
                            String.valueOf(locations.get(i).logDate),
                            poiInfo,
                            String.valueOf(locations.get(i).battery),
                            String.valueOf(locations.get(i).provider)});
                    // The key advances with every inserted point, so after the loop it holds the
                    // in_date of the last non-zero point in list order.
                    editor.putLong("LAST_REQUEST_PROTECT_LOCATION_TIME_" + usn, locations.get(i).inDate);
                    editor.commit();

                    BroadcastMessage message = new BroadcastMessage();
                    message.MessageType = 60006;
                    // Progress is done / total plus an integer percent, e.g. the first of four
                    // points gives "1 / 4 (25%)".
                    message.Message = ((i + 1) + "") + " / " + locations.size() + " (" + (int)(((i + 1) * 100) / (locations.size())) + "%)";
                    AppUtil.sendBroadcastMessage(context, message);
                }
            }
        }
    }

    /**
     * Pulls new server messages for every device member and the user, turns resource-coded texts
     * into local strings, inserts them into the message table and saves the highest msn seen under
     * MSN. Device USNs are joined with ", " and the user's is appended, e.g. devices 3 and 5 and
     * user 9 give "3, 5, 9"; with no devices the list starts with ", ".
     */
    public static void updateMessageList(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("mypref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();

        ArrayList<Group> gpers = getMyGperList(context);

        String usn_list = "";
        for(int j = 0; j < gpers.size(); j++) {
            usn_list += ((j + 1) == gpers.size()) ? gpers.get(j).Usn + "" : gpers.get(j).Usn + ", ";
        }

        AppUtil.setLog("usn_list : " + usn_list);

        if(SessionState.getUsn(context) != 0){
            usn_list += ", " + SessionState.getUsn(context);
        }else{
            // Without a session USN the saved "USN" is used, or -1 when none was saved.
            usn_list += ", " + sharedPreferences.getInt("USN", -1);
        }

        int msn = sharedPreferences.getInt("MSN", 0);

        ArrayList<BroadcastMessage> data = getMessageInfo(context, usn_list, msn);

            int lastMsn = msn;

            for (int i = 0; i < data.size(); i++) {
                BroadcastMessage obj = data.get(i);

                String message = "";
                if(!obj.MessageId.equals("")){
                    // MessageId holds a string resource name and up to four format arguments
                    // separated by "||", e.g. "name||A||B" looks up name and formats it with A and
                    // B; more than four arguments leave message empty and the server text is kept.
                    String[] resources = obj.MessageId.split("\\|\\|");

                    int _idSingle = -1;
                    try{
                        // A lookup failure leaves -1, and the server text is then kept.
                        _idSingle = AppUtil.getResourceId(context, resources[0], "string", context.getPackageName());
                    }catch (Exception e){

                    }

                    if(_idSingle > 0 && !obj.MessageId.equals("")){
                        if(resources.length == 1){
                            message = context.getString(_idSingle);
                        }else if(resources.length == 2){
                            message = context.getString(_idSingle, resources[1]);
                        }else if(resources.length == 3){
                            message = context.getString(_idSingle, resources[1], resources[2]);
                        }else if(resources.length == 4){
                            message = context.getString(_idSingle, resources[1], resources[2], resources[3]);
                        } else if(resources.length == 5){
                            message = context.getString(_idSingle, resources[1], resources[2], resources[3], resources[4]);
                        }
                    }
                }

                AppUtil.setLog("new_message : " + message);

                if(!message.equals("")){
                    obj.Message = message;
                }

                SimpleDateFormat sdfRegDate = new SimpleDateFormat("yyyyMMddHHmmss");

                // Attach name and message are bound as arguments and the rest are numbers
                // concatenated into the SQL; the quote swap applies to the bound message as well.
                db.execSQL("INSERT INTO message VALUES (null, " + obj.GroupSn + ", " + obj.Usn + ", " + obj.Usn + ", " + obj.MessageType + ", 20002, '', ?, ?, " + obj.RegDate + " , " + obj.Latitude + ", " + obj.Longitude + ")",
                        new Object[]{String.valueOf(obj.AttachName), obj.Message.replace("'","′")});

                // MSN only moves forward, so the next call sends the highest serial inserted here.
                if (data.get(i).Msn > lastMsn) {
                    lastMsn = data.get(i).Msn;
                }
            }
            editor.putInt("MSN", lastMsn);
            editor.commit();
    }

}
