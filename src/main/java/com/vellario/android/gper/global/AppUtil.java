package com.vellario.android.gper.global;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.vellario.android.gper.global.config.AppConstants;
import com.vellario.android.gper.global.model.BeaconDevice;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shared helpers: logging, toasts, the in-app message bus, date formats, images, small stored
 * settings.
 */
public class AppUtil {

    // Default pictures of people; the member's marker index picks one.
    private static final int[] MEMBER_DEFAULT_IMAGES = {R.drawable.profile_default_0,
            R.drawable.profile_default_1, R.drawable.profile_default_2, R.drawable.profile_default_3};

    /**
     * True for a document Uri of the media provider, whose document id has the form type:id with
     * the MediaStore _ID after the colon.
     */
    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Closes c if it is not null; an exception from close is ignored.
     */
    public static void closeQuietly(Closeable c) {
        if (c == null)
            return;
        try {
            c.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Downloads the picture at url on an AsyncTask worker and shows it in imageView on the main
     * thread. A failed download, including a malformed URL, or a reply that is no picture leaves
     * the view as it was.
     */
    public static void setImageFromUrl(final String url, final ImageView imageView) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try (InputStream in = new URL(url).openStream()) {
                    return BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null)
                    imageView.setImageBitmap(bitmap);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void setLog(String message) {
        Log.d("GPER", message);
    }

    /**
     * Also called from worker threads (FCM), where no toast can be made, so those go through the
     * main thread.
     */
    public static void setToastMessage(final Context context, final String message) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Screens read the extra "message" back with GeofenceRepository.getMessageInfo, so the message
     * travels as the JSON GeofenceRepository.setMessageInfo writes.
     */
    public static void sendBroadcastMessage(Context context, BroadcastMessage message) {
        sendBroadcastMessage(context, GeofenceRepository.setMessageInfo(context, message));
    }

    // A push's JSON is passed on as it came.
    public static void sendBroadcastMessage(Context context, String message) {
        Intent intent = new Intent("com.vellario.android.gper.global.DISPLAY_MESSAGE");
        // Several screens register their receiver as not exported. Naming the app's own package
        // keeps the broadcast inside the app, where those receivers still get it.
        intent.setPackage(context.getPackageName());
        intent.putExtra("message", message);
        context.sendBroadcast(intent);
    }

    /**
     * Registers a screen's DISPLAY_MESSAGE receiver so that only this app's broadcasts reach it:
     * RECEIVER_NOT_EXPORTED from API 33, and below that the app's signature permission, which
     * only this app holds.
     */
    public static void registerMessageReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter, context.getPackageName() + ".permission.DISPLAY_MESSAGE", null);
        }
    }

    /**
     * Lets network calls run on the calling thread (GeofenceRepository.postHttpWithSession calls
     * this before connecting, GperApplication.onCreate asks the server on the main thread) and
     * lets file:// Uris go to other apps (camera output) on API 24+.
     */
    public static void setStrictMode() {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    }

    // Bluetooth LE scanning needs API 18.
    public static boolean checkDeviceApi18(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    // type is the member's Type or GperType: "GPER" and "FINDER" devices, anything else a person.
    public static int getMemberDefaultImage(int markerIndex, String type) {
        if ("GPER".equals(type)) {
            return R.drawable.pic_gper;
        } else if ("FINDER".equals(type)) {
            return R.drawable.pic_finder;
        }
        return MEMBER_DEFAULT_IMAGES[markerIndex % MEMBER_DEFAULT_IMAGES.length];
    }

    /**
     * Screens call this on every resume. Login state lives in static fields, so when the process
     * was recreated (no LoginProcess ran) the app starts over at IntroActivity.
     */
    public static void ApplicationRestart(Activity activity) {
        if (!SessionState.getIsVerify(activity)) {
            Intent intent = new Intent(activity, IntroActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            activity.finish();
        }
    }

    public static void makeDirectory(String path) {
        new File(path).mkdirs();
    }

    public static boolean isFile(String path) {
        return new File(path).isFile();
    }

    public static boolean isFile(File file) {
        return file.isFile();
    }

    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int roundPx) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        canvas.drawRoundRect(new RectF(rect), roundPx, roundPx, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    // 1234567 -> "1,234,567"
    public static String ConvertNumberComma(int number) {
        return NumberFormat.getNumberInstance(Locale.US).format(number);
    }

    // The phone's own position: a blue dot in a white ring, 24 dp across.
    public static Bitmap getLocationIcon(Context context) {
        int size = (int) (24 * context.getResources().getDisplayMetrics().density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setColor(Color.WHITE);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(Color.parseColor("#3d7cf2"));
        canvas.drawCircle(size / 2f, size / 2f, size * 0.35f, paint);
        return bitmap;
    }

    /**
     * A geofence's name as a map label: bold black text with a white outline, textSize in
     * pixels.
     */
    public static Bitmap createTextBitmap(Context context, String text, int textSize) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setFakeBoldText(true);
        paint.setColor(Color.BLACK);

        Paint outline = new Paint(paint);
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(textSize / 8f);
        outline.setColor(Color.WHITE);

        int pad = (int) Math.ceil(outline.getStrokeWidth());
        Paint.FontMetrics metrics = paint.getFontMetrics();
        int width = (int) Math.ceil(paint.measureText(text)) + pad * 2;
        int height = (int) Math.ceil(metrics.descent - metrics.ascent) + pad * 2;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawText(text, pad, pad - metrics.ascent, outline);
        canvas.drawText(text, pad, pad - metrics.ascent, paint);
        return bitmap;
    }

    public static String getCountryCode() {
        return Locale.getDefault().getCountry();
    }

    // e.g. "ko-KR"
    public static String getLocaleTag() {
        return Locale.getDefault().toLanguageTag();
    }

    // SHA-1 of data as 40 lower-case hex digits.
    public static String getHashSHA1(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(data);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Date for display. The two-argument form is "yyyyMMddHHmmss": callers take its first 8
     * characters as the day, use it in file names, and setDateTime reads it back.
     */
    public static String setDateToDisp(Context context, long time) {
        return setDateToDisp(context, time, 0);
    }

    public static String setDateToDisp(Context context, long time, int type) {
        String pattern;
        switch (type) {
            case 1:             // chat list day divider
                pattern = "yyyy.MM.dd EEEE";
                break;
            case 2:             // maintenance window, after the weekday
            case 9:             // in and out time of a location row
                pattern = "HH:mm";
                break;
            case 3:             // chat bubble time
                pattern = "a h:mm";
                break;
            case 4:             // day label of the location-save preview
            case 7:
            case 8:             // purchase, validity and registration dates
                pattern = "yyyy.MM.dd";
                break;
            case 5:
            case 13:
            case 21:
                pattern = "yyyy.MM.dd HH:mm";
                break;
            case 14:            // GperPopupDialogs parses it back with "yyyyMMdd"
                pattern = "yyyyMMdd";
                break;
            case 15:            // log lines
                pattern = "yyyy-MM-dd HH:mm:ss";
                break;
            case 17:            // map marker times
                pattern = "MM.dd HH:mm";
                break;
            case 20:            // ten-day picker labels
                pattern = "MM.dd (EEE)";
                break;
            case 22:            // LocationSaveSetting splits on a space, so none here
                pattern = "MM/dd";
                break;
            default:
                pattern = "yyyyMMddHHmmss";
                break;
        }
        return new SimpleDateFormat(pattern).format(new Date(time));
    }

    // A server date ("yyyy-MM-dd HH:mm:ss") in epoch milliseconds, 0 when it cannot be read.
    public static long setDateToDisp(Context context, String date) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Reads the "yyyyMMddHHmmss" form a bus message carries (setDateToDisp(context, time) via
     * GeofenceRepository.setMessageInfo). 0, "no time", when it cannot be read.
     */
    public static long setDateTime(String date) {
        try {
            return new SimpleDateFormat("yyyyMMddHHmmss").parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    // Weekday name of time: type 0 the full name ("Tuesday"), otherwise the short one ("Tue").
    public static String getDateWeekday(Context context, long time, int type) {
        return new SimpleDateFormat(type == 0 ? "EEEE" : "EEE").format(new Date(time));
    }

    /**
     * Milliseconds from local time to GMT (-9 hours in Korea). LocationSaveViewActivity parses a
     * GPX "...Z" time as local time and subtracts this to get the real instant.
     */
    public static long getGMToffset(Context context) {
        return -TimeZone.getDefault().getOffset(new Date().getTime());
    }

    // Whether point lies within radius metres of center.
    public static boolean getGeofenceEvent(Context context, int radius, LatLng center, LatLng point) {
        float[] distance = new float[1];
        Location.distanceBetween(center.latitude, center.longitude, point.latitude, point.longitude, distance);
        return distance[0] <= radius;
    }

    /**
     * inDate of the last point stored for the member, which
     * GeofenceRepository.updateMemberProtectionLocation records; 0 before any.
     */
    public static long getLastLocationtDate(Context context, Group member) {
        SharedPreferences pref = context.getSharedPreferences("mypref", Context.MODE_PRIVATE);
        return pref.getLong("LAST_REQUEST_PROTECT_LOCATION_TIME_" + member.Usn, 0);
    }

    /**
     * The notify-location schedule (GperPopupDialogs.displayPopupNotifyLocationItemModify): weekday
     * 0 every day, 1 Monday to Friday, 2 weekends; hours from startHour up to endHour (0-24), past
     * midnight when start is after end. time 0 means now.
     */
    public static boolean isWithinSchedule(long time, int weekday, int startHour, int endHour) {
        Calendar cal = Calendar.getInstance();
        if (time != 0) {
            cal.setTimeInMillis(time);
        }

        int day = cal.get(Calendar.DAY_OF_WEEK);
        boolean weekend = day == Calendar.SATURDAY || day == Calendar.SUNDAY;
        if ((weekday == 1 && weekend) || (weekday == 2 && !weekend)) {
            return false;
        }

        int hour = cal.get(Calendar.HOUR_OF_DAY);
        if (startHour <= endHour) {
            return hour >= startHour && hour < endHour;
        }
        return hour >= startHour || hour < endHour;
    }

    // 0 no connection, 1 Wi-Fi, 2 any other network.
    public static int getNetworkStatus(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }

    /**
     * Writes the points as "<fileName>.gpx" into Downloads, in the form LocationSaveViewActivity
     * reads back: a <number> right after each <trkpt>, "Accuracy:" in <desc>, UTC <time>. The list
     * comes newest first; the file runs oldest first.
     */
    public static void createLocationSaveFileMediaStore(Context context, String fileName, ArrayList<LocationInfo2> locationList) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        StringBuilder gpx = new StringBuilder();
        gpx.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        gpx.append("<gpx version=\"1.1\" creator=\"GPER\">\n<trk>\n<trkseg>\n");
        int number = 1;
        for (int i = locationList.size() - 1; i >= 0; i--) {
            LocationInfo2 location = locationList.get(i);
            gpx.append("<trkpt lat=\"").append(location.latitude).append("\" lon=\"").append(location.longitude).append("\">");
            gpx.append("<number>").append(number++).append("</number>");
            gpx.append("<time>").append(format.format(new Date(location.inDate))).append("</time>");
            gpx.append("<desc>Accuracy:").append(location.accuracy).append("</desc>");
            gpx.append("</trkpt>\n");
        }
        gpx.append("</trkseg>\n</trk>\n</gpx>\n");

        String name = fileName + ".gpx";
        Uri uri = null;
        try {
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "application/gpx+xml");
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                uri = context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                out = context.getContentResolver().openOutputStream(uri);
            } else {
                out = new FileOutputStream(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name));
            }
            try {
                out.write(gpx.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            if (uri != null) {
                context.getContentResolver().delete(uri, null, null);
            }
            setLog("createLocationSaveFileMediaStore : " + e.getMessage());
        }
    }

    // Appends content as a line to fileName in the app's external files folder.
    public static void appendLogFile(Context context, String fileName, String content) {
        try {
            FileWriter writer = new FileWriter(new File(context.getExternalFilesDir(null), fileName), true);
            try {
                writer.write(content + "\n");
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            setLog("appendLogFile : " + e.getMessage());
        }
    }

    /**
     * One scanned beacon as the bus message 50018 carries it (BeaconScanner), keyed by field name.
     * Accuracy goes last: it is not finite when the TX power is 0, put then throws, and the rest is
     * already written.
     */
    public static String beaconToJson(BeaconDevice beacon) {
        JSONObject json = new JSONObject();
        try {
            json.put("UUID", beacon.UUID);
            json.put("MacAddress", beacon.MacAddress);
            json.put("DeviceName", beacon.DeviceName);
            json.put("Type", beacon.Type);
            json.put("GroupSn", beacon.GroupSn);
            json.put("Usn", beacon.Usn);
            json.put("BeaconSn", beacon.BeaconSn);
            json.put("Battery", beacon.Battery);
            json.put("IsSOS", beacon.IsSOS);
            json.put("Action", beacon.Action);
            json.put("Rssi", beacon.Rssi);
            json.put("Power", beacon.Power);
            json.put("Distance", beacon.Distance);
            json.put("BinaryMap", beacon.BinaryMap);
            json.put("Accuracy", beacon.Accuracy);
        } catch (JSONException e) {
        }
        return json.toString();
    }

    /**
     * Receivers pass every bus message here, most of them no beacon data. Those give an empty
     * device (BeaconSn 0), which the receivers skip.
     */
    public static BeaconDevice parseBeaconInfo(String message) {
        BeaconDevice beacon = new BeaconDevice();
        try {
            JSONObject json = new JSONObject(message);
            beacon.UUID = json.getString("UUID");
            beacon.MacAddress = json.getString("MacAddress");
            beacon.DeviceName = json.getString("DeviceName");
            beacon.Type = json.getString("Type");
            beacon.GroupSn = json.getInt("GroupSn");
            beacon.Usn = json.getInt("Usn");
            beacon.BeaconSn = json.getInt("BeaconSn");
            beacon.Battery = json.getInt("Battery");
            beacon.IsSOS = json.getInt("IsSOS");
            beacon.Action = json.getInt("Action");
            beacon.Rssi = json.getInt("Rssi");
            beacon.Power = json.getInt("Power");
            beacon.Distance = json.getInt("Distance");
            beacon.BinaryMap = json.getString("BinaryMap");
            beacon.Accuracy = json.getDouble("Accuracy");
        } catch (JSONException e) {
        }
        return beacon;
    }

    // Bluetooth option the user keeps in "mypref", the server's default until then.
    public static int getSettingBluetoothOption(Context context) {
        SharedPreferences pref = context.getSharedPreferences("mypref", Context.MODE_PRIVATE);
        return pref.getInt("SETTING_BLUETOOTH_TIME", AppConstants.SERVER_SETTINGS.SETTING_BLUETOOTH_DEFAULT);
    }

    // The pending partner-agreement request (message 60003); "" once answered.
    public static void setCatchLocMemberRequest(Context context, String message) {
        SharedPreferences.Editor editor = context.getSharedPreferences("mypref", Context.MODE_PRIVATE).edit();
        editor.putString("CATCHLOC_MEMBER_REQUEST", message);
        editor.commit();
    }

    // The member's geofence value from the login reply (my_info.geofence).
    public static void setLocationGeofence(Context context, int geofence) {
        SharedPreferences.Editor editor = context.getSharedPreferences("mypref", Context.MODE_PRIVATE).edit();
        editor.putInt("LOCATION_GEOFENCE", geofence);
        editor.commit();
    }

    // The member's lost status from the login reply (my_info.lost_status).
    public static void setDeviceLostStatus(Context context, int lostStatus) {
        SharedPreferences.Editor editor = context.getSharedPreferences("mypref", Context.MODE_PRIVATE).edit();
        editor.putInt("DEVICE_LOST_STATUS", lostStatus);
        editor.commit();
    }

    // e.g. a server message id "famy_string_0118" to its string resource id, 0 when there is none.
    public static int getResourceId(Context context, String name, String type, String packageName) {
        return context.getResources().getIdentifier(name, type, packageName);
    }

    /**
     * Shares an invite link for the group. The link carries what MapActivity.handleInviteUri
     * accepts: "share/<group sn>/<inviter usn>/<time>", encrypted with the key parseCryptoLocation
     * decrypts with.
     */
    public static void sendShareInviteMessage(Context context, int groupSn, String name) {
        String crypto = CryptoUtil.encrypt("YOUR_API_SECRET_KEY",
                "share/" + groupSn + "/" + SessionState.getUsn(context) + "/" + new Date().getTime()).trim();
        String link = Uri.parse(AppConstants.HOME_URL).buildUpon()
                .appendQueryParameter("invite_crypto", crypto).build().toString();

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_invite_message, name, link));
        context.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * Offers a payment result's details (the virtual bank account of a VBank payment) to another
     * app, one "key : value" line per field.
     */
    public static void sendAccountInfoMessage(Context context, String message) {
        String text = message;
        try {
            JSONObject json = new JSONObject(message);
            StringBuilder lines = new StringBuilder();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                lines.append(key).append(" : ").append(json.getString(key)).append("\n");
            }
            text = lines.toString().trim();
        } catch (JSONException e) {
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, null));
    }
}
