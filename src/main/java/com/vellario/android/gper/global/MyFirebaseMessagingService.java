/*
 * Handles incoming Firebase data messages. It takes the "msg" payload, parses it into a
 * BroadcastMessage, and tries to build localized text from a string resource key plus arguments.
 * It then refreshes the session for some message types, broadcasts the raw message in the app, and
 * drops messages that arrive within one second of the last one, using LAST_MESSAGE_TIME in the
 * "mypref" SharedPreferences. A switch on MessageType updates counters and flags, writes location
 * rows, and posts type-specific notifications. After that, one shared notification with id 0
 * replaces them, the last message is saved to preferences, and an optional popup activity opens.
 */
package com.vellario.android.gper.global;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.vellario.android.gper.global.config.AppConstants;

import java.util.Calendar;
import java.util.Date;

/**
 * Inherits from MyFirebaseInstanceIDService. getPackageName and getString are called on this
 * service itself, while every other Android call goes through the context handed to
 * processMessage, which onMessageReceived sets to this.
 */
public class MyFirebaseMessagingService extends MyFirebaseInstanceIDService {

	/**
	 * Runs the whole pipeline for one raw message string; a null or empty message does nothing at
	 * all. Early returns for type 60005, the one-second throttle, type 60004 and a repeated SOS
	 * each stop it before the LAST_MESSAGE preferences are written.
	 */
	private void processMessage(Context context, String message) {
		AppUtil.setStrictMode();
		
		// Stays empty unless a string resource is resolved below, so a message without a resource
		// key gets its text from MessageNotify instead.
		String gperMessage = "";
		
		String msg_id = "";
		
		if (message != null && !message.equals("")) {
			
			AppUtil.setLog("message : " + message);
			BroadcastMessage chatMessage = GeofenceRepository.getMessageInfo(context, message);
			
			msg_id = chatMessage.MessageId;
			// MessageId holds a resource name and up to four format arguments joined by "||". For
			// example "key||A||B" gives ["key","A","B"], which the code below turns into
			// getString(id, "A", "B"). An empty MessageId gives a one-element array holding "".
			String arr_msg[] = msg_id.split("\\|\\|");
			
			if (!msg_id.equals("") && arr_msg != null) {
				for (int i = 0; i < arr_msg.length; i++) {
					AppUtil.setLog("arr message[" + i + "] : " + arr_msg[i]);	
				}				
			}
			
			// -1 stays as the marker for "no resource" when the lookup throws; the later checks
			// test for exactly this value.
			int gperMessageId = -1;
			
			try {
				// Looks up a "string" resource whose name is the first segment, in this app's own
				// package.
				gperMessageId = AppUtil.getResourceId(context, arr_msg[0], "string", getPackageName());
			} catch(Exception ex2) {
				
			}
			
			try {
				// Picks the getString overload by segment count: one to five segments use zero to
				// four format arguments. With six or more segments no branch matches and
				// gperMessage stays "". Any exception, for example arguments that don't fit the
				// format, falls back to chatMessage.Message.
				if (gperMessageId != -1 && !msg_id.equals("")) {
					gperMessage = "";
					if (arr_msg.length == 1) {
						gperMessage = getString(gperMessageId);
					} else if (arr_msg.length == 2) {
						gperMessage = getString(gperMessageId, arr_msg[1]);
					} else if (arr_msg.length == 3) {
						gperMessage = getString(gperMessageId, arr_msg[1], arr_msg[2]);
					} else if (arr_msg.length == 4) {
						gperMessage = getString(gperMessageId, arr_msg[1], arr_msg[2], arr_msg[3]);
					} else if (arr_msg.length == 5) {
						gperMessage = getString(gperMessageId, arr_msg[1], arr_msg[2], arr_msg[3], arr_msg[4]);
					}
					
					AppUtil.setLog("new_message : " + gperMessage);
				}
			} catch(Exception ex) {
				gperMessage = chatMessage.Message;
			}
			
			// For types 11001, 12001 and 17001 the session is refreshed and the family group
			// cleared only when the action was done by another user (ActionUsn differs from this
			// session's usn). These types still go on to be broadcast and notified.
			if (chatMessage.MessageType == 11001 || chatMessage.MessageType == 12001 || chatMessage.MessageType == 17001) {
				if (SessionState.getUsn(context) != chatMessage.ActionUsn) {

					SessionState.RefreshSession(context, "UPDATE");
					GeofenceRepository.setMyFamilyGroup(context, null, null);
				}
			} else if (chatMessage.MessageType == 60005) {
				
				// Type 60005 only refreshes the session. Returning here skips the broadcast, the
				// database, the notifications and the stored last message.
				SessionState.RefreshSession(context, "UPDATE");
				return;
			}
			
			// The in-app broadcast comes before the throttle below, so receivers inside the app
			// get messages that are then dropped for notification.
			AppUtil.sendBroadcastMessage(context, message);		
			
			DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			
			SharedPreferences pref = context.getSharedPreferences("mypref", 0);
			SharedPreferences.Editor editor = pref.edit();
					
			// The notification timestamp is the server's RegDate when it is non-zero, otherwise
			// the time of receipt.
			long registDate = System.currentTimeMillis();
			
			if (chatMessage.RegDate != 0) {
				registDate = chatMessage.RegDate;
			}
			
			String SETTING_CURRENT_MENU = pref.getString("SETTING_CURRENT_MENU", "MAIN");
			int SETTING_CURRENT_GROUP_SN = pref.getInt("SETTING_CURRENT_GROUP_SN", 0);
			int SETTING_CURRENT_USN = pref.getInt("SETTING_CURRENT_USN", 0);
			int NEW_FAMILY = pref.getInt("NEW_FAMILY", 0);
			int NEW_REQUEST_LOCATION = pref.getInt("NEW_REQUEST_LOCATION", 0);
			
			boolean pref_notify_push = pref.getBoolean("SETTING_NOTIFY_PUSH", true);
			boolean pref_notify_sound = pref.getBoolean("SETTING_NOTIFY_SOUND", true);
			boolean pref_notify_vibrate = pref.getBoolean("SETTING_NOTIFY_VIBRATE", true);
			boolean pref_notify_popup = pref.getBoolean("SETTING_NOTIFY_POPUP", false);				
					
			Date today = new Date();
			long nowTime = today.getTime();
			long sosTime = 0;

			long lastMessageSendTime = pref.getLong("LAST_MESSAGE_TIME", 0);
			
			// Drops any message within 1000 ms of the last accepted one. Example: stored 10000 and
			// now 10800 gives 11000 > 10800, so it returns; at now 11000 the test is false, the
			// time is stored, and processing goes on. commit() writes synchronously, so the next
			// message sees the new time.
			if (lastMessageSendTime + 1000 > nowTime) {
				return;
			} else {
				SharedPreferences.Editor temp_editor = pref.edit();
				temp_editor.putLong("LAST_MESSAGE_TIME", nowTime);
				temp_editor.commit();
			}
			
			String message_notify = gperMessage;
			
			AppUtil.setLog("message_notify : ");
			AppUtil.setLog("info.MessageNotify : " + chatMessage.MessageNotify);
			
			// Falls back to the server-supplied MessageNotify text when no resource key was
			// resolved or MessageId is empty.
			if (gperMessageId == -1 || chatMessage.MessageId.equals("")) {
				message_notify = chatMessage.MessageNotify;
			}
			
			AppUtil.setLog("message_notify : " + message_notify);
			AppUtil.setLog("info.MessageNotify : " + chatMessage.MessageNotify);
			
			AppUtil.setLog("info.MessageType : " + chatMessage.MessageType);
			// Types that return inside the switch (60004, and throttled 18002) skip the shared
			// notification after it. Every other type reaches that notification, which uses id 0
			// and replaces any notification posted inside the switch, but for 30001-30007 with a
			// link it is not posted.
			switch (chatMessage.MessageType) {
			// Types 30001 to 30007 count as message type 10001 for the group and sender, set
			// NEW_MESSAGE, and may write a location row. They post their own notification, which
			// can open a link.
			case 30001:
			case 30002:
			case 30003:
			case 30004:
			case 30005:
			case 30006:
			case 30007:
				GeofenceRepository.setNewMessageCount(context, 10001, chatMessage.GroupSn, chatMessage.Usn);
				SharedPreferences.Editor messageEditor = pref.edit();
				messageEditor.putBoolean("NEW_MESSAGE", true);
				messageEditor.commit();
				
				try {
					// Without LocationCrypto, the freshly constructed GeoPoint's coordinates are
					// what get stored.
					GeoPoint point = new GeoPoint();
					if (chatMessage.LocationCrypto != null && !chatMessage.LocationCrypto.equals("")) {
						point = GeofenceRepository.parseLocation(context, chatMessage.LocationCrypto);
					}
					
					chatMessage.Latitude = point.latitude;
					chatMessage.Longitude = point.longitude;
					
					// Only ReserveMessageType 30005 and 30006 write a location row. It has
					// group_sn 0, provider and poi_info set to 'ON' or 'OFF', and in, out and reg
					// dates all set to the current time.
					if (chatMessage.ReserveMessageType == 30005) {
						AppUtil.setLog("MSG_POWER_ON");
						db.execSQL("INSERT INTO location (_id, group_sn, usn, latitude, longitude, in_date, out_date, reg_date, accuracy, provider, speed, poi_info, battery) " +
								"VALUES (null, 0, " + chatMessage.Usn + ", " + chatMessage.Latitude + ", " + chatMessage.Longitude + ", " + Calendar.getInstance().getTimeInMillis() + ", " + Calendar.getInstance().getTimeInMillis() + ", " + Calendar.getInstance().getTimeInMillis() + ", " + chatMessage.Accuracy + ", 'ON', 0, 'ON', 0);");
					} else if (chatMessage.ReserveMessageType == 30006) {
						AppUtil.setLog("MSG_POWER_OFF");
						db.execSQL("INSERT INTO location (_id, group_sn, usn, latitude, longitude, in_date, out_date, reg_date, accuracy, provider, speed, poi_info, battery) " +
								"VALUES (null, 0, " + chatMessage.Usn + ", " + chatMessage.Latitude + ", " + chatMessage.Longitude + ", " + Calendar.getInstance().getTimeInMillis() + ", " + Calendar.getInstance().getTimeInMillis() + ", " + Calendar.getInstance().getTimeInMillis() + ", " + chatMessage.Accuracy + ", 'OFF', 0, 'OFF', 0);");
					}
				} catch (Exception e) {
					// Any parse or insert failure is only logged, so the notification below is
					// still posted.
					AppUtil.setLog("Exception e  : " + e.getMessage());
				}
				
				if (pref_notify_push) {
					
					String ns = context.getString(R.string.app_name);
					int icon = R.drawable.icon_gper;
					long when = registDate;
					CharSequence contentTitle = ns;
					Intent notificationIntent = new Intent(context, IntroActivity.class);
					notificationIntent.putExtra("CLASS", "NOTIFY");
					// With a non-empty Link, the intent is replaced by an ACTION_VIEW on that URI,
					// which drops the CLASS extra set just above.
					if (!chatMessage.Link.equals("")) {
						String link = chatMessage.Link;
						if (link != null) {
							Uri uri = Uri.parse(link);
							notificationIntent = new Intent(Intent.ACTION_VIEW);
							notificationIntent.setData(uri);
						}
					}
					notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					
					// Text from "http" on is cut off the notification
					if (message_notify.contains("http")) {
						messageEditor.putBoolean("TO_NOTIFY", true);
						messageEditor.commit();
						message_notify = message_notify.split("http")[0];
					}
					
					// Request code 0 with FLAG_UPDATE_CURRENT means a later PendingIntent that
					// matches this intent (same component, action and data) replaces its extras,
					// including for notifications already showing.
					PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);		
					
					Notification notification = null;
					// API 26 and above need a channel. The "NOTIFY_LOCATION" channel is created
					// after building but before notify(). Re-creating an existing channel id does
					// not change its lights or vibration, so the first setup on a device decides
					// them.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						String NOTIFICATION_CHANNEL_ID =  "NOTIFY_LOCATION";
						
					    NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, ns, NotificationManager.IMPORTANCE_DEFAULT);
					    notificationChannel.enableLights(true);
					    notificationChannel.enableVibration(true);
					    notificationChannel.setVibrationPattern(new long[]{ 500, 500 });
					    
					    notification = new Notification.Builder(context)
							.setContentTitle(contentTitle)
							.setContentText(message_notify)
							.setSmallIcon(icon)
							.setWhen(when)
							.setShowWhen(true)
							.setChannelId(NOTIFICATION_CHANNEL_ID)
							.setContentIntent(contentIntent)
							.setStyle(new Notification.BigTextStyle())
							.setCategory(Notification.CATEGORY_MESSAGE)
							.setVisibility(Notification.VISIBILITY_PUBLIC)
							.build();
					    
						notificationManager.createNotificationChannel(notificationChannel);
					} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						notification = new Notification.Builder(context)
							.setContentTitle(contentTitle)
							.setContentText(message_notify)
							.setSmallIcon(icon)
							.setWhen(when)
							.setShowWhen(true)
							.setStyle(new Notification.BigTextStyle())
							.setContentIntent(contentIntent)
							.setCategory(Notification.CATEGORY_MESSAGE)
							.setPriority(Notification.PRIORITY_HIGH)
							.setVisibility(Notification.VISIBILITY_PUBLIC)
							.build();
					} else {
						notification = new Notification.Builder(context)
							.setContentTitle(contentTitle)
							.setContentText(message_notify)
							.setSmallIcon(icon)
							.setWhen(when)
							.setShowWhen(true)
							.setContentIntent(contentIntent)
							.setPriority(Notification.PRIORITY_HIGH)
							.build();
					}
					
					// Set RingtoneType
					if (pref_notify_sound)
						notification.defaults |= Notification.DEFAULT_SOUND;
						
					// Set Vibration
					if (pref_notify_vibrate)
						notification.defaults |= Notification.DEFAULT_VIBRATE;
					
					// Auto-cancel removes the notification when the user taps it.
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					
					notificationManager.notify(0, notification);
				}
				break;

    		case 60004:
	    		// Type 60004 refreshes the session and shows the text as a toast. Returning skips
	    		// every notification and the stored last message.
	    		SessionState.RefreshSession(context, "UPDATE");
				AppUtil.setToastMessage(context, chatMessage.Message);
    			return;

			case 10001:
	        		// Type 10001 only raises the new-message count; its notification comes from
	        		// the shared one after the switch.
	        		GeofenceRepository.setNewMessageCount(context, 10001, chatMessage.GroupSn, chatMessage.Usn);
					break;	
					
			case 11001:
				if (pref_notify_push) {
					
					String ns = context.getString(R.string.app_name);
					int icon = R.drawable.icon_gper;
					long when = registDate;
					CharSequence contentTitle = ns;
					Intent notificationIntent = new Intent(context, IntroActivity.class);
					// Opens IntroActivity with the raw message, MessageNotify, status "C" and type
					// "NOTIFICATION". Newlines in the text become spaces in every builder branch.
					notificationIntent.putExtra("MESSAGE", message);
					notificationIntent.putExtra("MESSAGE_NOTIFY", chatMessage.MessageNotify);
					notificationIntent.putExtra("MESSAGE_STATUS", "C");
					notificationIntent.putExtra("TYPE", "NOTIFICATION");
					notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);		
					
					Notification notification = null;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {			
						String NOTIFICATION_CHANNEL_ID =  "NOTIFY_LOCATION";
						
					    NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, ns, NotificationManager.IMPORTANCE_DEFAULT);
					    notificationChannel.enableLights(true);
					    notificationChannel.enableVibration(true);
					    notificationChannel.setVibrationPattern(new long[]{ 500, 500 });
					    
					    notification = new Notification.Builder(context)
							.setContentTitle(contentTitle)
							.setContentText(message_notify.replace("\n", " "))
							.setSmallIcon(icon)
							.setWhen(when)
							.setShowWhen(true)
							.setChannelId(NOTIFICATION_CHANNEL_ID)
							.setContentIntent(contentIntent)
							.setCategory(Notification.CATEGORY_MESSAGE)
							.setPriority(Notification.PRIORITY_HIGH)
							.setVisibility(Notification.VISIBILITY_PUBLIC)
							.build();
					    
						notificationManager.createNotificationChannel(notificationChannel);
					} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						notification = new Notification.Builder(context)
							.setContentTitle(contentTitle)
							.setContentText(message_notify.replace("\n", " "))
							.setSmallIcon(icon)
							.setWhen(when)
							.setShowWhen(true)
							.setContentIntent(contentIntent)
							.setCategory(Notification.CATEGORY_MESSAGE)
							.setPriority(Notification.PRIORITY_HIGH)
							.setVisibility(Notification.VISIBILITY_PUBLIC)
							.build();
					} else {
						notification = new Notification.Builder(context)
							.setContentTitle(contentTitle)
							.setContentText(message_notify.replace("\n", " "))
							.setSmallIcon(icon)
							.setWhen(when)
							.setShowWhen(true)
							.setContentIntent(contentIntent)
							.setPriority(Notification.PRIORITY_HIGH)
							.build();
					}						
					
					// Set RingtoneType
					if (pref_notify_sound)
						notification.defaults |= Notification.DEFAULT_SOUND;
						
					// Set Vibration
					if (pref_notify_vibrate)
						notification.defaults |= Notification.DEFAULT_VIBRATE;
					
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					 
					notificationManager.notify(0, notification); 
				}
				break;
					
			case 12001:
				if (pref_notify_push) {
					
					String ns = context.getString(R.string.app_name);
					int icon = R.drawable.icon_gper;
					long when = registDate;
					CharSequence contentTitle = ns;
					// Type 12001 opens IntroActivity with no extras. Because it shares request
					// code 0 and FLAG_UPDATE_CURRENT, any extras on a matching pending intent are
					// replaced.
					Intent notificationIntent = new Intent(context, IntroActivity.class);
					notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);		
					
					Notification notification = null;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						String NOTIFICATION_CHANNEL_ID =  "NOTIFY_LOCATION";
						
					    NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, ns, NotificationManager.IMPORTANCE_DEFAULT);
					    notificationChannel.enableLights(true);
					    notificationChannel.enableVibration(true);
					    notificationChannel.setVibrationPattern(new long[]{ 500, 500 });
					    
					    notification = new Notification.Builder(context)
							.setContentTitle(contentTitle)
							.setContentText(message_notify.replace("\n", " "))
							.setSmallIcon(icon)
							.setWhen(when)
							.setShowWhen(true)
							.setChannelId(NOTIFICATION_CHANNEL_ID)
							.setContentIntent(contentIntent)
							.setCategory(Notification.CATEGORY_MESSAGE)
							.setPriority(Notification.PRIORITY_HIGH)
							.setVisibility(Notification.VISIBILITY_PUBLIC)
							.build();
					    
						notificationManager.createNotificationChannel(notificationChannel);	
					} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {			
								
						notification = new Notification.Builder(context)
							.setContentTitle(contentTitle)
							.setContentText(message_notify.replace("\n", " "))
							.setSmallIcon(icon)
							.setWhen(when)
							.setShowWhen(true)
							.setContentIntent(contentIntent)
							.setCategory(Notification.CATEGORY_MESSAGE)
							.setPriority(Notification.PRIORITY_HIGH)
							.setVisibility(Notification.VISIBILITY_PUBLIC)
							.build();
					} else {
						notification = new Notification.Builder(context)
							.setContentTitle(contentTitle)
							.setContentText(message_notify.replace("\n", " "))
							.setSmallIcon(icon)
							.setWhen(when)
							.setShowWhen(true)
							.setContentIntent(contentIntent)
							.setPriority(Notification.PRIORITY_HIGH)
							.build();
					}					
					
					// Set RingtoneType
					if (pref_notify_sound)
						notification.defaults |= Notification.DEFAULT_SOUND;
						
					// Set Vibration
					if (pref_notify_vibrate)
						notification.defaults |= Notification.DEFAULT_VIBRATE;
					
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					 
					notificationManager.notify(0, notification);
				}
				break;

			case 18002: // SOS
		        	// NEW_MESSAGE is committed before the repeat check, so even a skipped SOS sets
		        	// the flag.
		        	SharedPreferences.Editor ep = pref.edit();
		        	ep.putBoolean("NEW_MESSAGE", true);
		        	ep.commit();
		        	
		        	// Mode 1 SOS messages are throttled per sender with the key
		        	// "LAST_SOS_MESSAGE_<Usn>". Example: if BLE_SOS_RECEIVE_SKIP were 60000, the
		        	// last time 100000 and now 130000, the gap of 30000 < 60000 makes it return.
		        	// Any other Mode is never throttled.
		        	if (chatMessage.Mode == 1) {	// skip repeated SOS from the same user
		            	today = new Date();
		            	sosTime = pref.getLong("LAST_SOS_MESSAGE_" + chatMessage.Usn, 0);
		            	long skip = AppConstants.SERVER_SETTINGS.BLE_SOS_RECEIVE_SKIP;
		            	if((today.getTime() - sosTime) < skip) return;
		            	editor.putLong("LAST_SOS_MESSAGE_" + chatMessage.Usn, today.getTime());
		            	editor.commit();
		        	}

		    		GeoPoint geopoint = new GeoPoint();
					if (chatMessage.LocationCrypto != null && !chatMessage.LocationCrypto.equals("")) {
						geopoint = GeofenceRepository.parseLocation(context, chatMessage.LocationCrypto);
						MapSystem.getGeoCodeAddress(context, geopoint.latitude, geopoint.longitude, false);
					}
					
					chatMessage.Latitude = geopoint.latitude;
					chatMessage.Longitude = geopoint.longitude;
		
			        // The SOS is counted as type 18001 for the group with usn 0. The location row
			        // keeps GroupSn and uses 'SOS' as provider and poi_info. This insert is not
			        // inside a try, so a failure leaves processMessage before any notification is
			        // posted.
			        GeofenceRepository.setNewMessageCount(context, 18001, chatMessage.GroupSn, 0);
					
					db.execSQL("INSERT INTO location (_id, group_sn, usn, latitude, longitude, in_date, out_date, reg_date, accuracy, provider, speed, poi_info, battery) " +
							"VALUES (null, " + chatMessage.GroupSn + ", " + chatMessage.Usn + ", " + chatMessage.Latitude + ", " + chatMessage.Longitude + ", " +  Calendar.getInstance().getTimeInMillis() + ", " +  Calendar.getInstance().getTimeInMillis() + ", " + Calendar.getInstance().getTimeInMillis() + ", " + chatMessage.Accuracy + ", 'SOS', 0, 'SOS', 0)");
    				
					if (pref_notify_push) {
						
						String ns = context.getString(R.string.app_name);
						int icon = R.drawable.icon_gper;
						long when = registDate;
						CharSequence contentTitle = ns;
						// The text is the gper_string_0129 resource followed by the sender's Name
						// in parentheses, not message_notify.
						CharSequence contentText = context.getString(R.string.gper_string_0129) + " (" + chatMessage.Name + ")"; 
						Intent notificationIntent = new Intent(context, IntroActivity.class);
						notificationIntent.putExtra("CLASS", "NOTIFY");
						notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);		
						
						Notification notification = null;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							String NOTIFICATION_CHANNEL_ID =  "NOTIFY_LOCATION";
							
						    NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, ns, NotificationManager.IMPORTANCE_DEFAULT);
						    notificationChannel.enableLights(true);
						    notificationChannel.enableVibration(true);
						    notificationChannel.setVibrationPattern(new long[]{ 500, 500 });
						    
							notification = new Notification.Builder(context)
								.setContentTitle(contentTitle)
								.setContentText(contentText)
								.setSmallIcon(icon)
								.setWhen(when)
								.setShowWhen(true)
								.setChannelId(NOTIFICATION_CHANNEL_ID)
								.setContentIntent(contentIntent)
								.setCategory(Notification.CATEGORY_MESSAGE)
								.setPriority(Notification.PRIORITY_HIGH)
								.setVisibility(Notification.VISIBILITY_PUBLIC)
								.build();
							
							notificationManager.createNotificationChannel(notificationChannel);
						} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {							
							notification = new Notification.Builder(context)
								.setContentTitle(contentTitle)
								.setContentText(contentText)
								.setSmallIcon(icon)
								.setWhen(when)
								.setShowWhen(true)
								.setContentIntent(contentIntent)
								.setCategory(Notification.CATEGORY_MESSAGE)
								.setPriority(Notification.PRIORITY_HIGH)
								.setVisibility(Notification.VISIBILITY_PUBLIC)
								.build();
						} else {
							notification = new Notification.Builder(context)
								.setContentTitle(contentTitle)
								.setContentText(contentText)
								.setSmallIcon(icon)
								.setWhen(when)
								.setShowWhen(true)
								.setContentIntent(contentIntent)
								.setPriority(Notification.PRIORITY_HIGH)
								.build();
						}
						
						// Set RingtoneType
						if (pref_notify_sound)
							notification.defaults |= Notification.DEFAULT_SOUND;
							
						// Set Vibration
						if (pref_notify_vibrate)
							notification.defaults |= Notification.DEFAULT_VIBRATE;
						 
						notification.flags |= Notification.FLAG_AUTO_CANCEL;
						 
						notificationManager.notify(0, notification);
					}						
					break;
						
			// Type 30010 does nothing here and goes on to the shared notification.
			case 30010:
					break;		
			}

			AppUtil.setLog("11111");
			
			String ns = context.getString(R.string.app_name);
			int icon = R.drawable.icon_gper;
			
			long when = registDate;
			CharSequence contentTitle = ns;
			// The shared notification opens Notify rather than IntroActivity, with the raw
			// message, MessageNotify, status "C" and type "NOTIFICATION". Posting it with id 0
			// replaces whatever the switch posted.
			Intent notificationIntent = new Intent(context, Notify.class);
			notificationIntent.putExtra("MESSAGE", message);
			notificationIntent.putExtra("MESSAGE_NOTIFY", chatMessage.MessageNotify);
			notificationIntent.putExtra("MESSAGE_STATUS", "C");
			notificationIntent.putExtra("TYPE", "NOTIFICATION");
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);			
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);				
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = null;
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {			
				String NOTIFICATION_CHANNEL_ID =  "NOTIFY_LOCATION";
				
			    // This channel setup calls setVibrationPattern without enableVibration. Because
			    // the id "NOTIFY_LOCATION" is shared with the switch cases, whichever setup first
			    // creates the channel on a device fixes its settings.
			    NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, ns, NotificationManager.IMPORTANCE_DEFAULT);
			    notificationChannel.enableLights(true);
			    notificationChannel.setVibrationPattern(new long[]{ 500, 500 });
			    
				notification = new Notification.Builder(context)
					.setContentTitle(contentTitle)
					.setContentText(message_notify.replace("\n", " "))
					.setSmallIcon(icon)
					.setWhen(when)
					.setShowWhen(true)
					.setChannelId(NOTIFICATION_CHANNEL_ID)
					.setContentIntent(contentIntent)
					.setCategory(Notification.CATEGORY_MESSAGE)
					.setPriority(Notification.PRIORITY_HIGH)
					.setVisibility(Notification.VISIBILITY_PUBLIC)
					.build();
			    
				notificationManager.createNotificationChannel(notificationChannel);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {						
				notification = new Notification.Builder(context)
					.setContentTitle(contentTitle)
					.setContentText(message_notify.replace("\n", " "))
					.setSmallIcon(icon)
					.setWhen(when)
					.setShowWhen(true)
					.setContentIntent(contentIntent)
					.setCategory(Notification.CATEGORY_MESSAGE)
					.setPriority(Notification.PRIORITY_HIGH)
					.setVisibility(Notification.VISIBILITY_PUBLIC)
					.build();
			} else {
				notification = new Notification.Builder(context)
					.setContentTitle(contentTitle)
					.setContentText(message_notify.replace("\n", " "))
					.setSmallIcon(icon)
					.setWhen(when)
					.setShowWhen(true)
					.setContentIntent(contentIntent)
					.setPriority(Notification.PRIORITY_HIGH)
					.build();
			}

			AppUtil.setLog("pref_notify_sound : " + pref_notify_sound);
			AppUtil.setLog("pref_notify_vibrate : " + pref_notify_vibrate);			

			// Clear this notification
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			// Id 0 replaces any notification posted earlier by this service, except the link
			// notification of 30001-30007, which stays so that a tap opens the link.
			if (pref_notify_push && (chatMessage.MessageType < 30001 || chatMessage.MessageType > 30007 || chatMessage.Link.equals(""))) {
				notificationManager.notify(0, notification);
			}

			// Saved only when processing gets this far. Throttled, 60004, 60005 and skipped SOS
			// messages leave the previous values in place. message_notify here may already be cut
			// at "http" by the 30001 to 30007 case.
			editor.putString("LAST_MESSAGE", message);
			editor.putString("LAST_MESSAGE_NOTIFY", message_notify);
			editor.putString("LAST_MESSAGE_STATUS", "C");
			editor.commit();

			// With the popup setting on, the same message opens MessagePopupActivity. NEW_TASK is
			// needed because this context is a service.
			if (pref_notify_popup) {
				Intent popupIntent = new Intent(context, MessagePopupActivity.class);
				popupIntent.putExtra("MESSAGE", message);
				popupIntent.putExtra("MESSAGE_NOTIFY", message_notify);
				popupIntent.putExtra("MESSAGE_STATUS", "C");
				// CLEAR_TOP together with SINGLE_TOP reuses an existing popup instance and closes
				// activities above it rather than stacking a new copy.
				popupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(popupIntent);
			}

		}				
	}
	
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		// Reads the "msg" key of the data payload. A missing key gives null, which processMessage
		// ignores.
		String message = remoteMessage.getData().get("msg");
		AppUtil.setLog("messagae :: " + message);
		
		processMessage(this, message);
	}	
}
