/*
 * Tracks members from GeofenceRepository on a map. A horizontal member list picks one member, a
 * second list holds that member's stays for a chosen day, and the map shows them as markers, a
 * path, geofence zones and check-in or check-out markers. Selection runs selectMember, then
 * loadLocationList, then drawLocationMarkers and selectLocation. These draw through the static
 * MapSystem helpers on whichever engine the static mapSystem names: the Daum MapView or the Google
 * MapFragment. LocationFetchTask pulls newer fixes and reloads; a 60-second Timer starts it once
 * LAST_ACTION_TIME, written by most touches and map callbacks, is over a minute old.
 */
package com.vellario.android.gper.global;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.kakao.sdk.navi.NaviClient;
import com.kakao.sdk.navi.model.CoordType;
import com.kakao.sdk.navi.model.NaviOption;
import com.kakao.sdk.navi.model.RpOption;
import com.kakao.sdk.navi.model.VehicleType;
import com.vellario.android.gper.global.config.AppConstants;
import com.vellario.android.gper.global.model.ResponseResult;
import com.vellario.android.gper.global.view.ActivityChooseDevice;
import com.vellario.android.gper.global.view.RoadView;
import com.vellario.android.gper.global.view.ScreenPagerAdapter;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import net.daum.mf.map.api.MapPOIItem;
import net.daum.mf.map.api.MapPoint;
import net.daum.mf.map.api.MapView;

import org.json.JSONObject;

/**
 * One instance receives events from both map engines: the Daum MapView and POI listener
 * interfaces, and OnMapReadyCallback for the Google map. The visible engine is recorded in the
 * static mapSystem string, "DAUM" or "GOOGLE", and every MapSystem call gets that string together
 * with mapHolder.
 */
@SuppressLint({"ClickableViewAccessibility", "InlinedApi"})
public class MapActivity extends AppCompatActivity
        implements MapView.MapViewEventListener, MapView.POIItemEventListener, OnMapReadyCallback {
    // Request codes that onRequestPermissionsResult branches on. PERMISSIONS_REQUEST_CODE carries
    // coarse location, plus storage when asked from selectMember.
    // PERMISSIONS_REQUEST_CODE_EXTERNAL carries storage, PERMISSIONS_REQUEST_CODE_LOCATION the
    // fine-location prompt from setStartGcmRegister, and STORAGE_PERMISSIONS_REQUEST_CODE the SMS
    // prompt that follows a storage grant.
    private static final int PERMISSIONS_REQUEST_CODE = 100002;
    private static final int PERMISSIONS_REQUEST_CODE_EXTERNAL = 100003;
    private static final int PERMISSIONS_REQUEST_CODE_LOCATION = 100006;
    private static final int STORAGE_PERMISSIONS_REQUEST_CODE = 100005;
    // Holds the token-registration task built in setStartGcmRegister. Its onPostExecute sets the
    // field back to null, so a non-null value means a registration is still in flight.
    AsyncTask<Void, Void, Void> mRegisterTask;
    LinearLayout layoutSetting;
    RelativeLayout layoutNotice;
    TextView textBattery;
    ImageView imgBattery;
    LinearLayout layoutLogo;
    HorizontalListView locationListView;
    HorizontalListView memberListView;
    ImageView menuRefresh;
    ImageView menuSatellite;
    ImageView menuMyLocation;
    ImageView menuFullPath;
    ImageView menuShop;
    ImageView menuNavi;
    ImageView iconRoadView;
    ImageView imgNoticeAlarm;
    TextView textName;
    TextView textLocationAddress;
    Spinner daySpinner;
    ProgressBar progressIcon;
    // Set true in onResume and false only in onDestroy, so it stays true while the activity is
    // paused or stopped.
    static boolean isRunning;
    // Engine currently on screen, "DAUM" or "GOOGLE". Because it is static, it keeps its value
    // when the activity is recreated in the same process. setMapSystem rewrites it whenever it
    // switches the visible view, and onMapReady first loads it from SETTING_MAP_SYSTEM.
    static String mapSystem = "DAUM";
    // Holds the DAUM_MAP view and the GOOGLE_MAP object. onCreate replaces it with a fresh holder
    // before initDaumMap, so each creation builds a new Daum view and waits for a new onMapReady.
    static MapHolder mapHolder;
    // Gate for setMapSystem, which does nothing while this is false; onCreate sets it true.
    static boolean mapSystemEnabled;
    // Map style passed to MapSystem.setMapType. The satellite button flips it between 1 and 2, and
    // 2 goes with the ico_satellite_on icon. setMapSystem reapplies it after each engine switch.
    static int mapType = 1;
    static MemberListAdapter memberListAdapter;
    // selectMember sets these two together from the member adapter. LocationFetchTask may fill
    // selectedMember alone with the first adapter row when it is null, leaving selectedUsn at its
    // earlier value.
    static Group selectedMember;
    static int selectedUsn;
    // Bound as the first value of the message row that LocationFetchTask inserts for a member in
    // mode 2.
    static int messageGroupSn;
    // Writable database opened from DatabaseHelper by LocationFetchTask on its background thread.
    static SQLiteDatabase database;
    static LocationListAdapter2 locationListAdapter;
    // The "mypref" file, opened in onCreate. editor is one shared Editor; most handlers put a
    // value into it and commit at once. selectLocation and drawLocationMarkers replace it with a
    // fresh edit(), which the other handlers then keep using.
    static SharedPreferences preferences;
    static SharedPreferences.Editor editor;
    // refreshTimer runs refreshTask every 60 s, and each run adds one to refreshTickCount.
    // watchdogTask compares that count with lastTickCount, the value it saw on its previous run,
    // to tell whether the refresh task has gone quiet.
    Timer refreshTimer;
    TimerTask refreshTask;
    int refreshTickCount = 0;
    int lastTickCount = 0;
    // When false, setMapSystem shows Google even where Daum is requested. It starts true, and
    // onMapViewInitialized sets it true again.
    boolean daumMapReady = true;
    // One-shot request to fit the camera around a set of points, set by the full-path button.
    // drawLocationMarkers, and the full-path branch of selectLocation that has a phone fix, use it
    // and clear it. The path-mode branch clears it without fitting.
    boolean autoScale = false;
    // Member adapter position last chosen by selectMember after clamping; it is also saved as
    // SELECTED_INDEX. MemberRefreshTask reselects this position after reloading.
    int selectedIndex = 0;
    // Set by the refresh button. The next LocationFetchTask.onPostExecute moves the day spinner
    // back to position 9, today, and clears the flag.
    boolean resetDaySelection = false;
    // The invite popup is kept in a field so onResume and the settings button can test isShowing
    // and avoid opening a second copy.
    Dialog inviteDialog = null;
    // Address of the last shown location. GeocodeTask.onPostExecute writes it, and it is put back
    // into the address text when the phone's own location is hidden.
    private String currentAddress = "";
    // Target of navigateToDestination. GeocodeTask writes both on its background thread, so they
    // follow the last point passed to updateLocationInfo; they stay 0.0 until the first geocode
    // runs.
    private double naviLongitude = 0.0d;
    private double naviLatitude = 0.0d;
    // Registered in onCreate for the DISPLAY_MESSAGE action and unregistered in onDestroy. It
    // resolves the "message" extra through GeofenceRepository.getMessageInfo and branches on the
    // resulting MessageType. Most branches reload the stored member list and rebuild the member
    // adapter, a few also change the selection, and one finishes the activity.
    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String msg = intent.getExtras().getString("message");
            if (msg != null) {
                final BroadcastMessage dbm = GeofenceRepository.getMessageInfo(MapActivity.this, msg);
                // A message that getMessageInfo cannot resolve comes back null and is dropped.
                if (dbm == null) {
                    return;
                }
                int messageType = dbm.MessageType;
                // Reloads the members through getMyGperList with true, refreshes device info and
                // the views, then parses dbm.Message as JSON to choose an alert. Any exception on
                // the way reaches the catch below, which shows the famy_string_0587 alert instead;
                // that includes a JSONException for a missing key.
                if (messageType == 52002) {
                    try {
                        GeofenceRepository.getMyGperList(MapActivity.this, true);
                        GeofenceRepository.getDeviceInfo(MapActivity.this, MapActivity.this.memberList);
                        GeofenceRepository.setGperList(MapActivity.this);
                        MapActivity.this.updateValidDateView();
                        MapActivity.this.loadMemberList();
                        JSONObject jsonObject = new JSONObject(dbm.Message);

                        AlertDialog.Builder alert = null;

                        // MessageNotify "00" selects the first group of alerts. A payType of
                        // "VBank" adds a second button that hands the raw message to
                        // AppUtil.sendAccountInfoMessage.
                        if (dbm.MessageNotify.equals("00")) {
                            if (jsonObject.getString("payType").equals("VBank")) {
                                alert = (new AlertDialog.Builder(MapActivity.this))
                                        .setTitle(MapActivity.this.getString(R.string.Common_Alert))
                                        .setMessage(MapActivity.this.getString(R.string.famy_string_0586))
                                        .setPositiveButton(MapActivity.this.getString(R.string.Common_OK), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                        .setNegativeButton(MapActivity.this.getString(R.string.famy_string_0592), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                AppUtil.sendAccountInfoMessage(MapActivity.this, dbm.Message);
                                            }
                                        });
                            } else {
                                alert = (new AlertDialog.Builder(MapActivity.this))
                                        .setTitle(MapActivity.this.getString(R.string.Common_Alert))
                                        .setMessage(MapActivity.this.getString(R.string.famy_string_0585))
                                        .setPositiveButton(MapActivity.this.getString(R.string.Common_OK), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                            }
                        } else {
                            // sub_reqMsg is tested before sub_actMsg, and a value starting with
                            // "[" is appended below famy_string_0588. getString throws when a key
                            // is absent, so a message without sub_reqMsg goes to the catch before
                            // sub_actMsg is looked at.
                            if (jsonObject.getString("sub_reqMsg").startsWith("[")) {
                                alert = (new AlertDialog.Builder(MapActivity.this))
                                        .setTitle(MapActivity.this.getString(R.string.Common_Alert))
                                        .setMessage(MapActivity.this.getString(R.string.famy_string_0588) + "\n" + jsonObject.getString("sub_reqMsg"))
                                        .setPositiveButton(MapActivity.this.getString(R.string.Common_OK), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                            } else if (jsonObject.getString("sub_actMsg").startsWith("[")) {
                                alert = (new AlertDialog.Builder(MapActivity.this))
                                        .setTitle(MapActivity.this.getString(R.string.Common_Alert))
                                        .setMessage(MapActivity.this.getString(R.string.famy_string_0588) + "\n" + jsonObject.getString("sub_actMsg"))
                                        .setPositiveButton(MapActivity.this.getString(R.string.Common_OK), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                            } else {
                                alert = (new AlertDialog.Builder(MapActivity.this))
                                        .setTitle(MapActivity.this.getString(R.string.Common_Alert))
                                        .setMessage(MapActivity.this.getString(R.string.famy_string_0587))
                                        .setPositiveButton(MapActivity.this.getString(R.string.Common_OK), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                            }
                        }

                        // Every branch above assigns alert, so it is not null here.
                        alert.show();
                    } catch (Exception ex) {
                        AlertDialog.Builder alert = (new AlertDialog.Builder(MapActivity.this))
                                .setTitle(MapActivity.this.getString(R.string.Common_Alert))
                                .setMessage(MapActivity.this.getString(R.string.famy_string_0587))
                                .setPositiveButton(MapActivity.this.getString(R.string.Common_OK), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });

                        alert.show();
                    }
                } else if (messageType == 50016) {
                } else if (messageType == 14001 || messageType == 17001 || messageType == 50017) {
                    // These types only refresh the stored member list and rebuild the member
                    // adapter; the selection and the map are left as they are.
                    GeofenceRepository.setGperList(MapActivity.this);
                    MapActivity.this.loadMemberList();
                } else if (messageType == 60001) {
                    GeofenceRepository.setGperList(MapActivity.this);
                    MapActivity.this.loadMemberList();
                } else if (messageType == 30001 || messageType == 40001 || messageType == 30011 || messageType == 13001 || messageType == 10001 || messageType == 15001) {
                    // ignored
                } else if (messageType == 50019) {
                    // Uses its own Editor to reset SETTING_CUR_MENU and SETTING_CUR_USN to 0 and
                    // to save MapSystem's last position. It commits before finish() closes the
                    // activity.
                    SharedPreferences.Editor localEditor = preferences.edit();
                    localEditor.putInt("SETTING_CUR_MENU", 0);
                    localEditor.putInt("SETTING_CUR_USN", 0);
                    localEditor.putFloat("LAST_LOCATION_LATITUDE", (float) MapSystem.lastLatitude);
                    localEditor.putFloat("LAST_LOCATION_LONGITUDE", (float) MapSystem.lastLongitude);
                    localEditor.commit();
                    MapActivity.this.finish();
                } else if (messageType == 50004) {
                    GeofenceRepository.setGperList(MapActivity.this);
                    MapActivity.this.loadMemberList();
                    // After the reload, temp stays true only when no stored entry has the selected
                    // member's Usn; in that case the first member is selected instead.
                    boolean temp = true;

                    for (int i = 0; i < GeofenceRepository.getMyGperList(MapActivity.this).size(); i++) {
                        if (GeofenceRepository.getMyGperList(MapActivity.this).get(i).Usn == selectedMember.Usn) {
                            temp = false;
                        }
                    }

                    if (temp) {
                        MapActivity.this.selectMember(0);
                    }

                } else if (messageType == 50015) {
                    GeofenceRepository.setGperList(MapActivity.this);
                    MapActivity.this.loadMemberList();

                    // A new device selects the last stored entry. selectMember clamps to the
                    // adapter, so with duplicates removed the result is still the last adapter
                    // row: 3 stored entries with one repeated Usn give index 2, clamped to 1 for a
                    // 2-row adapter.
                    if (dbm.Message.equals("NEW_DEVICE")) {
                        MapActivity.this.selectMember(GeofenceRepository.getMyGperList(MapActivity.this).size() - 1);
                    }
                } else if (messageType == 11001) {
                } else if (messageType == 12001) {
                    GeofenceRepository.setGperList(MapActivity.this);
                    MapActivity.this.loadMemberList();

                    // When the message concerns the selected member, the selection moves to the
                    // first member, and any exception from that is swallowed.
                    if (dbm.Usn == selectedUsn) {
                        try {
                            MapActivity.this.selectMember(0);
                        } catch (Exception ex) {
                        }
                    }
                } else if (messageType == 60006) {
                    // The progress text is updated only while a fetch's progressDialog exists. It
                    // is not updated when the selected member's ProvisionStatus is one of the six
                    // listed states.
                    AppUtil.setLog("progress dialog show 3");
                    if (progressDialog != null) {
                        AppUtil.setLog("progress dialog show 4");
                        if (
                                selectedMember.ProvisionStatus.equals("STOP1") ||
                                        selectedMember.ProvisionStatus.equals("STOP2") ||
                                        selectedMember.ProvisionStatus.equals("CANCEL_REQUEST_OVER_COUNT") ||
                                        selectedMember.ProvisionStatus.equals("CANCEL_REQUEST_OVER_DURATION") ||
                                        selectedMember.ProvisionStatus.equals("STOP_CANCEL_REQUEST") ||
                                        selectedMember.ProvisionStatus.equals("CANCEL")) {

                        } else {
                            progressDialog.setMessage(getString(R.string.MainActivity_21) + "\n\n" + dbm.Message);
                        }
                    }
                }
            }
        }
    };
    // Shown from LocationFetchTask once its request returns, and dismissed and set to null in its
    // onPostExecute. selectMember reads it as a busy marker: a fetch starts there only while it is
    // null.
    ProgressDialog progressDialog;
    // A new task is made per updateLocationInfo call and earlier ones are not cancelled, so the
    // one that finishes last decides the address text.
    private GeocodeTask geocodeTask;
    // Day for the location list, as epoch milliseconds. onCreate sets it to now. The day spinner
    // sets it to 23:59:59 of the chosen day, except position 0, which keeps the current time of
    // day nine days back.
    long selectedDate;
    // Point the map is focused on: the selected stay, or the scaled centre of the path after
    // drawLocationMarkers. Road view, the my-location distance check and removeMyLocation all read
    // it.
    LatLng selectedLatLng;
    public ViewPager mGuideViewPager;
    // Latest fetch task; each trigger creates a new instance and stores it here.
    private LocationFetchTask locationFetchTask;
    // Loaded in onCreate through getMyGperList(this, true). MemberRefreshTask writes status and
    // validity fields into these Group objects, and the message receiver hands the list to
    // getDeviceInfo.
    ArrayList<Group> memberList;
    Timer watchdogTimer;
    TimerTask watchdogTask;
    // One-shot flag: the next selectLocation that reaches its end zooms to level 13 on
    // selectedLatLng and clears it. selectMember and switching the full path off set it.
    boolean zoomToSelection = false;
    // Mode 2 is folded into 3 by selectMember and selectLocation; only the full-path button moves
    // between 3 and 4.
    private int viewMode = 3; // 3: 경로, 4: 전체경로

    static {
        Date k = new Date();
    }

    // Toggled by the my-location button. While it is true, selectLocation reads the phone's fix on
    // each selection and adds it to the map.
    boolean showMyLocation = false;

    // Chooses between the member info panel and the device alert banner from selectedMember's
    // ProvisionStatus and dates, so selectedMember must not be null. When the subscription ends
    // within five days, it also calls the repository's subscription and auto-rebuy methods
    // directly on the calling thread.
    private void updateProvisionAlert() {
        LinearLayout layout_device_alert = (LinearLayout) MapActivity.this.findViewById(R.id.layout_device_alert);
        LinearLayout layout_member_info = (LinearLayout) findViewById(R.id.layout_member_info);
        TextView txt_device_alert = (TextView) findViewById(R.id.txt_device_alert);
        LinearLayout layout_alert_shop = (LinearLayout) findViewById(R.id.layout_alert_shop);
        TextView btn_provision = (TextView) findViewById(R.id.btn_provision);
        TextView btn_ticket = (TextView) findViewById(R.id.btn_ticket);

        // Cancelled states show the cancel popup and the famy_string_0556 banner, without the shop
        // section.
        if (selectedMember.ProvisionStatus.equals("CANCEL") || selectedMember.ProvisionStatus.equals("CANCEL_REQUEST_OVER_DURATION") || selectedMember.ProvisionStatus.equals("CANCEL_REQUEST_OVER_COUNT")) {
            GperPopupDialogs.displayGperCancelAlert(MapActivity.this);
            layout_device_alert.setVisibility(View.VISIBLE);
            layout_member_info.setVisibility(View.GONE);
            txt_device_alert.setText(R.string.famy_string_0556);
            layout_alert_shop.setVisibility(View.GONE);

        } else if (selectedMember.ProvisionStatus.equals("STOP1") || selectedMember.ProvisionStatus.equals("STOP1_REQUEST") || selectedMember.ProvisionStatus.equals("STOP2") || selectedMember.ProvisionStatus.equals("STOP2_REQUEST") || selectedMember.ValidDate < (new Date()).getTime()) {
            layout_device_alert.setVisibility(View.VISIBLE);
            layout_member_info.setVisibility(View.GONE);
            txt_device_alert.setText(R.string.famy_string_0555);
            layout_alert_shop.setVisibility(View.VISIBLE);
            btn_provision.setVisibility(View.GONE);
            btn_ticket.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    GperPopupDialogs.displayPopupRequestExetension(MapActivity.this, selectedMember);
                }
            });

        } else {
            layout_device_alert.setVisibility(View.GONE);
            layout_member_info.setVisibility(View.VISIBLE);
            layout_alert_shop.setVisibility(View.GONE);

            // An empty ProvisionValidDate means ValidDate, in epoch ms, is the expiry. Otherwise
            // ProvisionValidDate must hold epoch milliseconds as decimal text, or Long.parseLong
            // throws.
            if (selectedMember.ProvisionValidDate.equals("")) {
                Date valid_date = new Date(selectedMember.ValidDate);

                // True when expiry is in the future but less than 432,000,000 ms (five days) away:
                // with now at T, T+3 days qualifies, T+6 days and T-1 day do not. Unless the
                // subscription check answers "C", an auto rebuy is requested. On success the
                // balance is refreshed, and response.Message must parse as an int.
                if (valid_date.getTime() < ((new Date()).getTime() + 5 * 24 * 60 * 60 * 1000) && valid_date.getTime() > (new Date()).getTime()) {
                    if (!GeofenceRepository.getIsSubscription(MapActivity.this, selectedMember.BleSn, AppConstants.SERVER_SETTINGS.SHOP_RETAIN_SUBSCRIPTION).Message.equals("C")) {
                        ResponseResult response = GeofenceRepository.getAutoRebuy(MapActivity.this, selectedMember.BleSn);
                        if (response.IsOk) {
                            if (response.IsOk) {
                                SessionState.getBalance(MapActivity.this);
                                Integer.parseInt(response.Message);
                            }
                        }
                    }
                }
            } else {
                Date valid_date = new Date(Long.parseLong(selectedMember.ProvisionValidDate));

                if (valid_date.getTime() < ((new Date()).getTime() + 5 * 24 * 60 * 60 * 1000) && valid_date.getTime() > (new Date()).getTime()) {
                    if (!GeofenceRepository.getIsSubscription(MapActivity.this, selectedMember.BleSn, AppConstants.SERVER_SETTINGS.SHOP_RETAIN_SUBSCRIPTION).Message.equals("C")) {
                        ResponseResult response = GeofenceRepository.getAutoRebuy(MapActivity.this, selectedMember.BleSn);
                        if (response.IsOk) {
                            if (response.IsOk) {
                                SessionState.getBalance(MapActivity.this);
                                Integer.parseInt(response.Message);
                            }
                        }
                    }
                }

                // After the rebuy check, an expired ProvisionValidDate switches to the same banner
                // as the stopped states.
                if (valid_date.getTime() < (new Date()).getTime()) {
                    layout_device_alert.setVisibility(View.VISIBLE);
                    layout_member_info.setVisibility(View.GONE);
                    txt_device_alert.setText(R.string.famy_string_0555);
                    layout_alert_shop.setVisibility(View.VISIBLE);
                    btn_provision.setVisibility(View.GONE);
                    btn_ticket.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            GperPopupDialogs.displayPopupRequestExetension(MapActivity.this, selectedMember);
                        }
                    });
                }
            }
        }
    }

    // Reads the battery level of the location row at index; a missing adapter or an out-of-range
    // index leaves it at 0. Levels map to icons in steps of 25: 0 to battery_0, 1-25 to
    // battery_25, 60 to battery_75, 100 to battery_100. Values below 0 or above 100 leave the
    // previous icon in place.
    private void updateBatteryIcon(int index) {
        if (GeofenceRepository.getMyGperList(MapActivity.this).size() == 0) {
            return;
        }

        int battery = 0;

        try {
            battery = locationListAdapter.getItem(index).battery;
        } catch (Exception ex) {
        }

        // The markup colours the number and the percent sign separately, so 60 shows as a blue 60
        // followed by a grey %.
        String battery_string = "<font color='#1678b9'>" + battery + "</font><font color='#BDBDBD'>%</font>";
        textBattery.setText(Html.fromHtml(battery_string));

        if (battery == 0) {
            imgBattery.setImageResource(R.drawable.battery_0);
        } else if (battery > 0 && battery <= 25) {
            imgBattery.setImageResource(R.drawable.battery_25);
        } else if (25 < battery && battery <= 50) {
            imgBattery.setImageResource(R.drawable.battery_50);
        } else if (50 < battery && battery <= 75) {
            imgBattery.setImageResource(R.drawable.battery_75);
        } else if (75 < battery && battery <= 100) {
            imgBattery.setImageResource(R.drawable.battery_100);
        }
    }

    // Fills the address, accuracy and road view row for one point. A zero usn, or a zero latitude
    // or longitude, counts as no location and shows famy_string_0425. Otherwise the address is
    // cleared and filled later by a GeocodeTask, which also stores the point for navigation.
    private void updateLocationInfo(int usn, double latitude, double longitude, float accuracy, int battery) {
        TextView location_address = (TextView) findViewById(R.id.text_location_address);
        TextView location_accucary = (TextView) findViewById(R.id.text_location_accuracy);
        ImageView icon_roadview = (ImageView) findViewById(R.id.icon_roadview);
        LinearLayout layout_location_number = (LinearLayout) findViewById(R.id.layout_location_number);
        LayoutInflater inflater = (LayoutInflater) this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View infoView = inflater.inflate(R.layout.info_window_home, null);
        TextView text_battery = (TextView) infoView.findViewById(R.id.text_battery);

        String battery_string = "<font color='#1678b9'>" + battery + "</font><font color='#BDBDBD'>%</font>";
        textBattery.setText(Html.fromHtml(battery_string));
        text_battery.invalidate();

        if (usn == 0 || latitude == 0 || longitude == 0) {
            if (mapHolder == null) {
                MapSystem.setMapClear(this, mapSystem, mapHolder);
            }
            icon_roadview.setVisibility(View.GONE);
            layout_location_number.setVisibility(View.GONE);
            location_address.setText(getString(R.string.famy_string_0425));
            location_accucary.setText("");
        } else {
            if (mapSystem.equals("DAUM")) {
                icon_roadview.setVisibility(View.VISIBLE);
            }

            layout_location_number.setVisibility(View.VISIBLE);
            location_address.setText("");
            // Accuracy above LOCATION_MIN_ACCURACY is shown in metres, for example ": 35.0m".
            // Anything at or below it gets the MainActivity_31 text.
            if (accuracy > AppConstants.SERVER_SETTINGS.LOCATION_MIN_ACCURACY) {
                location_accucary.setText(getString(R.string.MainActivity_30) + " : " + accuracy + "m");
            } else {
                location_accucary.setText(getString(R.string.MainActivity_31));
            }

            LatLng home_position = new LatLng(latitude, longitude);
            geocodeTask = new GeocodeTask();
            geocodeTask.execute(home_position);

            // This replaces the road view listener set in onCreate on the same view, so after the
            // first located point the icon no longer records LAST_ACTION_TIME. ACTION_DOWN must
            // return true for the matching ACTION_UP to arrive, and the UP opens RoadView at
            // selectedLatLng on the Daum map.
            icon_roadview.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        ((ImageView) v).setColorFilter(Color.parseColor("#30000000"));
                        return true;

                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        ((ImageView) v).setColorFilter(Color.parseColor("#00000000"));

                        if (GeofenceRepository.getMyGperList(MapActivity.this).size() == 0) {
                            return false;
                        }

                        if (mapSystem.equals("DAUM")) {
                            Intent intent = new Intent(MapActivity.this, RoadView.class);
                            intent.putExtra("LATITUDE", selectedLatLng.latitude);
                            intent.putExtra("LONGITUDE", selectedLatLng.longitude);
                            startActivity(intent);
                        }
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    // Replaces the location adapter with a new one for usn and day date, so any row highlight is
    // lost; date 0 means now. The repository gets page_count * page_type as its last argument: 0
    // for the first page, 8640 for page_type 1. PAGE_PREV goes first when page_type > 0, and
    // PAGE_NEXT goes last when a full page came back.
    private void loadLocationList(int usn, long date, int page_type) {
        if (null != locationListAdapter) {
            locationListAdapter.clear();
        }

        ArrayList<LocationInfo2> location_array = new ArrayList<LocationInfo2>();

        locationListAdapter = new LocationListAdapter2(this, R.layout.location_bar_list, location_array);
        locationListView.setAdapter(locationListAdapter);

        if (date == 0) {
            date = (new Date()).getTime();
        }

        int page_count = 8640;
        location_array = GeofenceRepository.getLocationInfo(this, usn, date, page_count * page_type);

        if (page_type > 0) {
            LocationInfo2 locationInfo2 = new LocationInfo2("PAGE_PREV", 0, 0, 0.0d, 0.0d, 0.0f, "", 0, 0, 0, 0, "", 0);
            locationListAdapter.add(locationInfo2);
        }

        for (int i = 0; i < location_array.size(); i++) {
            // An outDate of 0 is replaced with now, so a stay still in progress ends at the
            // current time for display and gap calculations.
            if (location_array.get(i).outDate == 0) {
                location_array.get(i).outDate = (new Date()).getTime();
            }

            locationListAdapter.add(location_array.get(i));
        }

        // A result of exactly 8640 rows also gets PAGE_NEXT.
        if (location_array.size() >= page_count) {
            LocationInfo2 locationInfo2 = new LocationInfo2("PAGE_NEXT", 99999999, 0, 0.0d, 0.0d, 0.0f, "", 0, 0, 0, 0, "", 0);
            locationListAdapter.add(locationInfo2);
        }

        Date layout_date = new Date(date);
    }

    // Shows the location row at index, a location adapter position; move_de decides whether the
    // camera moves to it. It updates the battery icon, marks geofence crossings, and draws markers
    // for the current viewMode. It then saves the point as the last location and refreshes the
    // info row.
    private void selectLocation(int index, boolean move_de) {
        if (viewMode == 2) {
            viewMode = 3;
        }

        updateBatteryIcon(index);

        // Index -1 comes from LocationFetchTask when no LOCATION row exists. It and an empty
        // adapter only clear the info row.
        if (index < 0 || locationListAdapter.isEmpty()) {
            updateLocationInfo(0, 0, 0, 0, 0);
        } else {
            // Page markers skip all drawing, but the zoom at the end still applies to the previous
            // selectedLatLng.
            if (!locationListAdapter.getItem(index).type.equals("PAGE_PREV") && !locationListAdapter.getItem(index).type.equals("PAGE_NEXT")) {
                // Geofences of the session user, narrowed to those whose usn matches the selected
                // member.
                ArrayList<Geofence> list = GeofenceRepository.getGeofenceList(MapActivity.this, SessionState.getUsn(MapActivity.this), true);
                ArrayList<Geofence> current_geofence = new ArrayList<Geofence>();

                for (int i = 0; i < list.size(); i++) {
                    if (selectedMember.Usn == list.get(i).usn) {
                        current_geofence.add(list.get(i));
                    }
                }

                // Compares each consecutive pair of rows, i and i+1, against every geofence.
                // Inside at i and outside at i+1 marks row i CHECK_IN; outside at i and inside at
                // i+1 marks it CHECK_OUT. For example, one geofence around row 0 only makes pair
                // (0,1) inside then outside, so row 0 becomes CHECK_IN. The status is written on
                // the adapter's own item, and with several geofences the last crossing found wins.
                ArrayList<LocationInfo2> entry_list = new ArrayList<>();
                if (locationListAdapter.getCount() > 1) {
                    for (int i = 0; i < locationListAdapter.getCount() - 1; i++) {
                        for (int k = 0; k < current_geofence.size(); k++) {
                            boolean mIsInside = false;
                            mIsInside = AppUtil.getGeofenceEvent(MapActivity.this, current_geofence.get(k).radius, new LatLng(current_geofence.get(k).latitude, current_geofence.get(k).longitude),
                                    new LatLng(locationListAdapter.getItem(i).latitude, locationListAdapter.getItem(i).longitude));

                            boolean isInside = AppUtil.getGeofenceEvent(MapActivity.this, current_geofence.get(k).radius, new LatLng(current_geofence.get(k).latitude, current_geofence.get(k).longitude),
                                    new LatLng(locationListAdapter.getItem(i + 1).latitude, locationListAdapter.getItem(i + 1).longitude));
                            if (isInside != mIsInside) {
                                if (isInside == false && mIsInside == true) {
                                    locationListAdapter.getItem(i).status = "CHECK_IN";
                                    LocationInfo2 o_entry = null;
                                    o_entry = locationListAdapter.getItem(i);
                                    o_entry.status = "CHECK_IN";
                                    o_entry.sn = locationListAdapter.getItem(i).sn;

                                    entry_list.add(o_entry);
                                } else if (isInside == true && mIsInside == false) {
                                    locationListAdapter.getItem(i).status = "CHECK_OUT";
                                    LocationInfo2 o_entry = null;
                                    o_entry = locationListAdapter.getItem(i);
                                    o_entry.status = "CHECK_OUT";
                                    o_entry.sn = locationListAdapter.getItem(i).sn;
                                    entry_list.add(o_entry);
                                }
                            }
                        }
                    }
                }

                if (entry_list.size() > 0) {
                    MapSystem.addGeofenceMarker(this, mapSystem, mapHolder, entry_list);
                }

                // Highlights the chosen row; notifyDataSetChanged redraws the list with it.
                locationListAdapter.selectedPosition = index;

                locationListAdapter.notifyDataSetChanged();

                selectedLatLng = new LatLng(locationListAdapter.getItem(index).latitude, locationListAdapter.getItem(index).longitude);

                // A zero coordinate returns here, before the last location is saved, the info row
                // updated or the zoom applied.
                if (selectedLatLng.latitude == 0 || selectedLatLng.longitude == 0) {
                    return;
                }

                int battery = locationListAdapter.getItem(index).battery;
                // The phone's own fix, read once when its position is shown. Without a fix the
                // phone's position is left out, as in toggleMyLocation.
                Location location_me = showMyLocation ? LocationHelper.getCurrentLocation(MapActivity.this) : null;
                // Full-path mode with a phone fix draws both the stay marker and the phone's
                // position. A pending autoScale fits the camera to those two points.
                if (viewMode == 4 && location_me != null) {
                    MapSystem.setMapCurrentLocationClear(this, mapSystem, mapHolder);
                    if (move_de) {
                        MapSystem.animateCamera(mapSystem, mapHolder, selectedLatLng, 0);
                    }

                    String IW = MapSystem.getInfoWindowSnippet(this, 3,
                            locationListAdapter.getItem(index).inDate,
                            locationListAdapter.getItem(index).outDate, "", null, true, true, true, null,
                            locationListAdapter.getItem(index).accuracy, locationListAdapter.getItem(index).latitude,
                            locationListAdapter.getItem(index).longitude, locationListAdapter.getItem(index).status, battery);

                    if (selectedLatLng == null) {
                        selectedLatLng = new LatLng(location_me.getLatitude(), location_me.getLongitude());
                    }

                    MapSystem.setMyLocation(MapActivity.this, mapSystem, mapHolder, location_me.getLatitude(), location_me.getLongitude());

                    MapSystem.addMarkerPath(MapActivity.this, mapSystem, mapHolder, locationListAdapter.getItem(index).latitude,
                            locationListAdapter.getItem(index).longitude, locationListAdapter.getItem(index).number, selectedMember.Name, IW,
                            true, false, false, selectedMember.MarkerIndex);

                    ArrayList<LatLng> path_array = new ArrayList<LatLng>();

                    LatLng FROM_LL = new LatLng(selectedLatLng.latitude, selectedLatLng.longitude);
                    LatLng TO_LL = new LatLng(location_me.getLatitude(), location_me.getLongitude());

                    path_array.add(FROM_LL);
                    path_array.add(TO_LL);

                    if (autoScale) {
                        MapSystem.setMapAutoScale(this, mapSystem, mapHolder, path_array, null);
                    }
                    autoScale = false;
                } else if (viewMode == 4) {
                    MapSystem.setMapCurrentLocationClear(this, mapSystem, mapHolder);
                    if (move_de) {
                        MapSystem.animateCamera(mapSystem, mapHolder, selectedLatLng, 0);
                    }

                    String IW = MapSystem.getInfoWindowSnippet(this, 3,
                            locationListAdapter.getItem(index).inDate,
                            locationListAdapter.getItem(index).outDate, "", null, true, true, true, null,
                            locationListAdapter.getItem(index).accuracy, locationListAdapter.getItem(index).latitude,
                            locationListAdapter.getItem(index).longitude, locationListAdapter.getItem(index).status, battery);
                    if (location_me != null) {
                        if (selectedLatLng == null) {
                            selectedLatLng = new LatLng(location_me.getLatitude(), location_me.getLongitude());
                        }

                        MapSystem.setMyLocation(MapActivity.this, mapSystem, mapHolder, location_me.getLatitude(), location_me.getLongitude());
                    }

                    MapSystem.addMarkerPath(MapActivity.this, mapSystem, mapHolder, locationListAdapter.getItem(index).latitude,
                            locationListAdapter.getItem(index).longitude, locationListAdapter.getItem(index).number, selectedMember.Name, IW,
                            true, false, false, selectedMember.MarkerIndex);
                } else {
                    if (move_de) {
                        setMapSystem("DAUM", selectedLatLng);

                        MapSystem.setMapCurrentLocationClear(this, mapSystem, mapHolder);
                        MapSystem.animateCamera(mapSystem, mapHolder, selectedLatLng, 0);

                        autoScale = false;

                        String IW = MapSystem.getInfoWindowSnippet(this, 3,
                                locationListAdapter.getItem(index).inDate,
                                locationListAdapter.getItem(index).outDate, "", null, true, true, true, null,
                                locationListAdapter.getItem(index).accuracy, locationListAdapter.getItem(index).latitude,
                                locationListAdapter.getItem(index).longitude, locationListAdapter.getItem(index).status, battery);
                        if (location_me != null) {
                            MapSystem.setMyLocation(MapActivity.this, mapSystem, mapHolder, location_me.getLatitude(), location_me.getLongitude());
                        }

                        MapSystem.addMarkerPath(MapActivity.this, mapSystem, mapHolder,
                                locationListAdapter.getItem(index).latitude,
                                locationListAdapter.getItem(index).longitude,
                                locationListAdapter.getItem(index).number, selectedMember.Name, IW, true, false, false, selectedMember.MarkerIndex);
                    }
                }

                // Saved as float, so at latitudes between 32 and 64 the stored value moves in
                // steps of about 0.000004 degrees.
                MapSystem.setLastLocation(selectedLatLng.latitude, selectedLatLng.longitude);

                editor = preferences.edit();
                editor.putFloat("LAST_LOCATION_LATITUDE", (float) MapSystem.lastLatitude);
                editor.putFloat("LAST_LOCATION_LONGITUDE", (float) MapSystem.lastLongitude);
                editor.commit();

                // The row's sn fills the usn parameter, so a row with sn 0 is shown as having no
                // location.
                updateLocationInfo(locationListAdapter.getItem(index).sn,
                        locationListAdapter.getItem(index).latitude,
                        locationListAdapter.getItem(index).longitude,
                        locationListAdapter.getItem(index).accuracy,
                        locationListAdapter.getItem(index).battery);
            }

            // Runs once per setting of the flag: zoom level 13 on the selection, then the flag is
            // cleared.
            if (zoomToSelection) {
                MapSystem.animateCamera(mapSystem, mapHolder, selectedLatLng, 13);
                zoomToSelection = false;
            }
        }
    }

    // Picks and shows a map engine. With a non-zero point and a "DAUM" request, it falls back to
    // "GOOGLE" when MapSystem.isDaumMapEnable rejects the point or daumMapReady is false. Without
    // a point, or for any other request, MapSystem.getMapSystem decides. It then swaps the Google
    // fragment and Daum container, stores the choice in mapSystem and reapplies mapType.
    // Exceptions are swallowed and leave the screen as it was.
    private void setMapSystem(String szMapSystem, LatLng latlng) {
        try {
            if (mapSystemEnabled) {
                if (latlng != null && latlng.latitude != 0 && latlng.longitude != 0 && szMapSystem.equals("DAUM")) {
                    if (!MapSystem.isDaumMapEnable(this, latlng.latitude, latlng.longitude)) {
                        szMapSystem = "GOOGLE";
                    }

                    if (!daumMapReady) {
                        szMapSystem = "GOOGLE";
                    }
                } else {
                    szMapSystem = MapSystem.getMapSystem(this);
                }

                // The Google fragment is shown at once even while its map is still loading.
                // initGoogleMap requests it, and onMapReady fills mapHolder.GOOGLE_MAP later.
                if (szMapSystem.equals("GOOGLE") && mapHolder.GOOGLE_MAP == null) {
                    initGoogleMap();
                }

                Fragment obj = getFragmentManager().findFragmentById(R.id.map_google);
                LinearLayout layout_map_space_google = (LinearLayout) MapActivity.this.findViewById(R.id.map_space_google);
                FragmentTransaction tx = getFragmentManager().beginTransaction();
                RelativeLayout vg_daum = (RelativeLayout) MapActivity.this.findViewById(R.id.map_daum);

                if (szMapSystem.equals("GOOGLE")) {
                    vg_daum.setVisibility(View.GONE);
                    mapSystem = "GOOGLE";
                    tx.show(obj);
                    tx.commit();
                    layout_map_space_google.setVisibility(View.VISIBLE);
                } else if (szMapSystem.equals("DAUM")) {
                    vg_daum.setVisibility(View.VISIBLE);
                    mapSystem = "DAUM";
                    tx.hide(obj);
                    tx.commit();
                    layout_map_space_google.setVisibility(View.GONE);
                }

                MapSystem.setMapType(this, szMapSystem, mapHolder, mapType);
            }
        } catch (Exception ex) {
        }
    }

    // Turns the phone's own position on or off. When on, GPS being off only brings up the
    // location-settings offer, and a missing fix returns with the icon unchanged. Otherwise it
    // shows the phone's address, marker and accuracy circle and fits the camera. When off, it
    // restores the icon and the stored address, removes the marker and circle, and reselects row 0
    // in full-path mode. The caller flips showMyLocation first, so the flag changes even when
    // nothing is drawn.
    private void toggleMyLocation(boolean showMyLocation) {
        if (showMyLocation) {
            final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                        .setTitle(getString(R.string.Common_Alert))
                        .setMessage(getString(R.string.gper_string_0074))
                        .setPositiveButton(getString(R.string.Common_OK), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                startActivity(intent);
                            }
                        })
                        .setCancelable(false).show();
            } else {
                Location location_me = LocationHelper.getCurrentLocation(MapActivity.this);
                if (location_me == null) {
                    return;
                }
                String current_location_name = MapSystem.getGeoCodeAddressAndroid(MapActivity.this, location_me.getLatitude(), location_me.getLongitude());

                textLocationAddress.setText(current_location_name);

                // With nothing selected yet, the phone's own point becomes the selection, so the
                // distance below is 0 and the fit runs.
                if (selectedLatLng == null) {
                    selectedLatLng = new LatLng(location_me.getLatitude(), location_me.getLongitude());
                }
                MapSystem.setMyLocation(MapActivity.this, mapSystem, mapHolder, location_me.getLatitude(), location_me.getLongitude());
                menuMyLocation.setImageResource(R.drawable.ico_mylocation_on);
                MapSystem.addMyLocationCircle(mapSystem, mapHolder, new LatLng(location_me.getLatitude(), location_me.getLongitude()), location_me.getAccuracy());
                float[] arr = new float[1];

                Location.distanceBetween(location_me.getLatitude(), location_me.getLongitude(), selectedLatLng.latitude, selectedLatLng.longitude, arr);

                ArrayList<LatLng> path_array = new ArrayList<LatLng>();
                path_array.add(new LatLng(location_me.getLatitude(), location_me.getLongitude()));

                // Full-path mode fits every located LOCATION row plus the phone; path mode fits
                // just the phone and the selection.
                if (viewMode == 4) {
                    for (int i = 0; i < locationListAdapter.getCount(); i++) {
                        if (locationListAdapter.getItem(i).type.equals("LOCATION") && locationListAdapter.getItem(i).longitude != 0 && locationListAdapter.getItem(i).latitude != 0) {
                            path_array.add(new LatLng(locationListAdapter.getItem(i).latitude, locationListAdapter.getItem(i).longitude));
                        }
                    }
                } else {
                    path_array.add(new LatLng(selectedLatLng.latitude, selectedLatLng.longitude));
                }

                // arr[0] is the distance in metres, and the fit is skipped at 1,000 km or more. A
                // phone 1,200 km from the selection leaves the camera where it is.
                if (arr[0] < 1000000) {
                    MapSystem.setMapAutoScale(this, mapSystem, mapHolder, path_array, null);
                }

                menuNavi.setVisibility(View.VISIBLE);
            }
        } else {
            menuMyLocation.setImageResource(R.drawable.ico_mylocation);

            // Without a selection it returns before removing anything, so only the icon changes.
            if (selectedLatLng == null) {
                return;
            }
            MapSystem.removeMyLocation(this, mapSystem, mapHolder, selectedLatLng.latitude, selectedLatLng.longitude);
            MapSystem.removeMyLocationCircle(mapSystem, mapHolder);
            textLocationAddress.setText(currentAddress);

            if (viewMode == 4) {
                selectLocation(0, true);
            }
        }
    }

    // Creates the Daum view only when mapHolder has none, attaches this activity as its map and
    // POI listener, and puts the view in the map_daum container. The Google map is requested right
    // after, so both engines load at startup and either can be shown.
    private void initDaumMap() {
        ViewGroup MapViewContainer = (ViewGroup) MapActivity.this.findViewById(R.id.map_daum);
        if (mapHolder.DAUM_MAP == null) {
            mapHolder.DAUM_MAP = new MapView(this);
        }

        MapSystem.initMap(MapActivity.this, "DAUM", mapHolder, 1);
        mapHolder.DAUM_MAP.setMapViewEventListener(this);
        mapHolder.DAUM_MAP.setPOIItemEventListener(this);
        MapViewContainer.addView(mapHolder.DAUM_MAP);

        initGoogleMap();
    }

    // Draws the full path of the current location adapter: a marker per located LOCATION row, the
    // polyline, and a camera fit when autoScale is pending. The engine is picked from a centre
    // that MapSystem.setScaledLocation derives from the path and its first point; that centre
    // becomes selectedLatLng and the saved last location. length is passed on unchanged to
    // MapSystem.addMarkerArray. Nothing happens when no row has both coordinates non-zero.
    private void drawLocationMarkers(int length) {
        if (locationListAdapter == null) {
            return;
        }

        if (locationListAdapter.getCount() > 0) {
            ArrayList<LatLng> path_array = new ArrayList<LatLng>();
            ArrayList<MapMarkerData> data_array = new ArrayList<MapMarkerData>();

            int loc_count = 0;
            for (int i = 0; i < locationListAdapter.getCount(); i++) {
                if (locationListAdapter.getItem(i).type.equals("LOCATION") && locationListAdapter.getItem(i).longitude != 0 && locationListAdapter.getItem(i).latitude != 0) {

                    String IW = MapSystem.getInfoWindowSnippet(this, 4, locationListAdapter.getItem(i).inDate,
                            locationListAdapter.getItem(i).outDate, null, null, true, true, true, null, locationListAdapter.getItem(i).accuracy,
                            locationListAdapter.getItem(i).latitude, locationListAdapter.getItem(i).longitude, locationListAdapter.getItem(i).status, locationListAdapter.getItem(i).battery);

                    MapMarkerData data = new MapMarkerData();
                    data.latitude = locationListAdapter.getItem(i).latitude;
                    data.longitude = locationListAdapter.getItem(i).longitude;
                    data.title = selectedMember.Name;
                    data.snippet = IW;
                    data.imageUrl = "";
                    data.type = locationListAdapter.getItem(i).number;
                    data.icon = null;
                    data.zIndex = locationListAdapter.getItem(i).number;

                    if (locationListAdapter.getItem(i).status.equals("incorrect")) {

                    } else {

                    }

                    data_array.add(data);

                    path_array.add(new LatLng(locationListAdapter.getItem(i).latitude, locationListAdapter.getItem(i).longitude));

                    loc_count++;
                }
            }

            if (loc_count > 0) {
                LatLng center_latlng = new LatLng(path_array.get(0).latitude, path_array.get(0).longitude);
                CoordinateRecord scaled_coordinate = MapSystem.setScaledLocation(path_array, center_latlng);
                LatLng temp_center = new LatLng(scaled_coordinate.latitude, scaled_coordinate.longitude);
                setMapSystem("DAUM", temp_center);

                MapSystem.setMapPathClear(MapActivity.this, mapSystem, mapHolder);

                // Covers every adapter position, page markers and unlocated rows included, so its
                // indexes follow the adapter rather than data_array.
                long date_array[] = new long[locationListAdapter.getCount()];
                for (int i = 0; i < locationListAdapter.getCount(); i++) {
                    date_array[i] = locationListAdapter.getItem(i).inDate;
                }

                MapSystem.setDate(date_array);

                MapSystem.addMarkerArray(MapActivity.this, mapSystem, mapHolder, data_array, length);

                ArrayList<LocationInfo2> temp_array = new ArrayList<LocationInfo2>();

                for (int i = 0; i < locationListAdapter.items.size(); i++) {
                    if (locationListAdapter.getItem(i).type.equals("LOCATION")) {
                        if (locationListAdapter.getItem(i).latitude != 0 && locationListAdapter.getItem(i).longitude != 0) {
                            temp_array.add(locationListAdapter.getItem(i));
                        }
                    }
                }

                MapSystem.addPolylineIncorrect(mapSystem, mapHolder, temp_array);

                if (autoScale) {
                    MapSystem.setMapAutoScale(this, mapSystem, mapHolder, path_array, center_latlng);
                }

                autoScale = false;

                selectedLatLng = temp_center;
                MapSystem.setLastLocation(selectedLatLng.latitude, selectedLatLng.longitude);

                editor = preferences.edit();
                editor.putFloat("LAST_LOCATION_LATITUDE", (float) MapSystem.lastLatitude);
                editor.putFloat("LAST_LOCATION_LONGITUDE", (float) MapSystem.lastLongitude);
                editor.commit();

                // -1 clears the row highlight, since the whole path rather than one stay is on
                // show.
                locationListAdapter.selectedPosition = -1;
                locationListAdapter.notifyDataSetChanged();
            }
        }
    }

    // Each call requests another onMapReady callback, and onMapReady reloads the member selection
    // every time it runs.
    private void initGoogleMap() {
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map_google);
        mapFragment.getMapAsync(this);
    }

    // Makes the member at adapter position index the selection. On API 23 and later it first needs
    // coarse location; without it the permissions are requested and nothing is selected. It then
    // clamps and saves the index and moves the day spinner to today. Next it clears the map,
    // updates name, alerts, battery and highlight, loads today's locations and draws the member's
    // geofence zones. A fetch starts either from the spinner change or, when the spinner already
    // sits at today, at the end here.
    private void selectMember(int index) {
        AppUtil.setLog("setMemberSelect : " + index);

        boolean time_refresh = false;

        zoomToSelection = true;

        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSIONS_REQUEST_CODE);

                return;
            }
        }

        if (viewMode == 2) {
            viewMode = 3;
        }

        // Clamped to the adapter: with 3 rows, 5 becomes 2 and -1 becomes 0. With 0 rows, 0
        // becomes -1, and that is stored as SELECTED_INDEX.
        if (index > (memberListAdapter.getCount() - 1)) {
            index = memberListAdapter.getCount() - 1;
        } else if (index < 0) {
            index = 0;
        }

        selectedIndex = index;

        editor.putInt("SELECTED_INDEX", index);
        editor.commit();

        // Changing the spinner fires its listener, which starts a fetch. When it already sits on
        // position 9 nothing fires, so time_refresh makes this method start the fetch itself.
        if (daySpinner.getSelectedItemPosition() != 9) {
            daySpinner.setSelection(9);
        } else {
            time_refresh = true;
        }

        // With no rows nothing is selected, but the fetch decision below still runs.
        if (memberListAdapter.getCount() == 0 || memberListAdapter.getItem(index) == null) {

        } else {
            // Any exception in this block is swallowed, and the method carries on with whatever
            // state had been reached.
            try {
                MapSystem.setMapClear(this, mapSystem, mapHolder);

                // The name comes from GeofenceRepository's list, but the selection comes from the adapter.
                // The two match position for position only while that list has no repeated Usn,
                // because loadMemberList drops repeats.
                textName.setText(GeofenceRepository.getMyGperList(this).get(index).Name + "(" + GeofenceRepository.getMyGperList(this).get(index).BleSn + ")");

                selectedUsn = memberListAdapter.getItem(index).Usn;
                selectedMember = memberListAdapter.getItem(index);

                updateProvisionAlert();

                updateBatteryIcon(index);

                for (int i = 0; i < memberListAdapter.getCount(); i++) {
                    memberListAdapter.getItem(i).IsSelect = false;
                }

                if (memberListAdapter.getCount() > 0) {
                    memberListAdapter.getItem(index).IsSelect = true;
                    // Selecting a member resets its NewMessage count to 0.
                    memberListAdapter.getItem(index).NewMessage = 0;
                    memberListAdapter.notifyDataSetChanged();
                }

                loadLocationList(selectedMember.Usn, selectedDate, 0);
            } catch (Exception ex) {
            }

            ArrayList<MapMarkerData> data_array = new ArrayList<>();
            ArrayList<LatLng> path_array = new ArrayList<LatLng>();

            for (int i = 0; i < locationListAdapter.getCount(); i++) {
                if (locationListAdapter.getItem(i).type.equals("LOCATION") && locationListAdapter.getItem(i).longitude != 0 && locationListAdapter.getItem(i).latitude != 0) {
                    String IW = MapSystem.getInfoWindowSnippet(this, 4,
                            locationListAdapter.getItem(i).inDate,
                            locationListAdapter.getItem(i).outDate, null, null, true, true, true, null,
                            locationListAdapter.getItem(i).accuracy, locationListAdapter.getItem(i).latitude,
                            locationListAdapter.getItem(i).longitude, locationListAdapter.getItem(i).status, locationListAdapter.getItem(i).battery);

                    MapMarkerData data = new MapMarkerData();
                    data.latitude = locationListAdapter.getItem(i).latitude;
                    data.longitude = locationListAdapter.getItem(i).longitude;
                    data.title = selectedMember.Name;
                    data.snippet = IW;
                    data.imageUrl = "";
                    data.type = locationListAdapter.getItem(i).number;
                    data.icon = null;
                    data.zIndex = locationListAdapter.getItem(i).number;

                    data_array.add(data);

                    path_array.add(new LatLng(locationListAdapter.getItem(i).latitude, locationListAdapter.getItem(i).longitude));

                }
            }

            ArrayList<Geofence> list = GeofenceRepository.getGeofenceList(MapActivity.this, SessionState.getUsn(MapActivity.this), true);
            ArrayList<Geofence> current_geofence = new ArrayList<Geofence>();
            for (int i = 0; i < list.size(); i++) {
                if (selectedMember.Usn == list.get(i).usn) {
                    current_geofence.add(list.get(i));
                }
            }
            // Zones are cleared and redrawn for the selected member only.
            MapSystem.setMapGeofenceClear(MapActivity.this, mapSystem, mapHolder);
            MapSystem.addGeofenceZone(this, mapSystem, mapHolder, current_geofence);
        }

        // A fetch starts only when no progress dialog is held. Otherwise any open dialog is
        // dismissed, though the field keeps its reference.
        if (progressDialog == null && time_refresh) {
            locationFetchTask = new LocationFetchTask();
            locationFetchTask.execute();
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

    }

    // Runs once from onCreate. It shows the guide pager the first time there are members,
    // schedules the location job, and shows the event popup inside its time window. It also counts
    // the login and, under some session states, refreshes the session in the background. An
    // exception from the login steps opens IntroActivity without finishing this activity.
    private void setupStartup() {
        if (GeofenceRepository.getMyGperList(MapActivity.this).size() > 0 && preferences.getBoolean("GUIDE", true) == true) {
            mGuideViewPager.setVisibility(View.VISIBLE);
            mGuideViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float offset, int offsetPixels) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }

                @Override
                public void onPageSelected(int position) {
                    // The pager hides itself on position 4, its fifth page.
                    if (position == 4) {
                        mGuideViewPager.setVisibility(View.GONE);
                    }
                }
            });

            // GUIDE is cleared as soon as the guide is shown, so it appears once even if it is not
            // paged through.
            editor.putBoolean("GUIDE", false);
            editor.commit();
        } else {
            mGuideViewPager.setVisibility(View.GONE);
        }

        // Job id 10, runnable on any network. JobScheduler replaces a scheduled job that has the
        // same id, so calling this on each creation keeps a single job.
        JobInfo jobInfo = new JobInfo.Builder(10, new ComponentName(this, NotifyLocationService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build();
        JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);

        jobScheduler.schedule(jobInfo);

        long now_date = (new Date()).getTime();

        long last_holiday_date = preferences.getLong("SETTING_LAST_HOLIDAY_POPUP_DATE", 0);

        // The event window strings use yyyyMMddHHmm. If the start fails to parse, before_date
        // keeps a time taken after now_date, so the window test below fails and no popup shows.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
        Date before_date = new Date();
        Date after_date = new Date();
        try {
            before_date = format.parse(AppConstants.SERVER_SETTINGS.ADMIN_EVENT_POPUP_START);
            after_date = format.parse(AppConstants.SERVER_SETTINGS.ADMIN_EVENT_POPUP_END);
        } catch (Exception ex) {
        }

        // All four must hold: inside the window, at least ADMIN_EVENT_POPUP_MIN_TIME since the
        // popup last showed, and a session country code equal to KR ignoring case. The show time
        // is saved so the gap can be measured next time.
        if (now_date > before_date.getTime() && now_date < after_date.getTime()
                && last_holiday_date < (now_date - AppConstants.SERVER_SETTINGS.ADMIN_EVENT_POPUP_MIN_TIME)
                && SessionState.getCountryCode(this).toUpperCase().equals("KR")) {
            GperPopupDialogs.displayPopupHoliday(this);

            editor.putLong("SETTING_LAST_HOLIDAY_POPUP_DATE", now_date);
            editor.commit();
        }

        try {
            // A login count of 0 marks first use, so INSTALL_TIME is recorded before setLoginCount
            // moves the count on.
            if (GeofenceRepository.getLoginCount(this) == 0) {
                editor.putLong("INSTALL_TIME", (new Date()).getTime());
                editor.commit();
            }

            GeofenceRepository.setLoginCount(this);

            if (!GperApplication.initialized && SessionState.getMyInfo(this).DeviceStatus == false || SessionState.getMyInfo(this).LocationStatus == false) {
                // Refreshes the session and the stored member list off the main thread. It has no
                // onPostExecute, so the screen is not redrawn from here.
                class LoginRefreshTask extends AsyncTask<Void, Void, String[]> {
                    @Override
                    protected String[] doInBackground(Void... dumy) {
                        SessionState.RefreshSession(MapActivity.this, "LOGIN");
                        GeofenceRepository.setGperList(MapActivity.this);
                        return null;
                    }
                }

                LoginRefreshTask step_1 = new LoginRefreshTask();
                step_1.execute();
            }

            GeofenceRepository.setNewsInfo(this);
        } catch (Exception ex) {
            startActivity(new Intent(this, IntroActivity.class));
        }
    }

    // Handles an invite link saved as INVITE_URI. getQueryParameter decodes '+' as a space, so
    // spaces are turned back into '+' before parseCryptoLocation reads the value. A label of
    // share, kakao, google, line or sms marks an invite, with start and end giving target_sn and
    // my_sn. The add request is sent unless my_sn is the session user. The saved URI is then
    // removed.
    private void handleInviteUri() {
        if (preferences.getString("INVITE_URI", "").equals("") == false) {
            Uri InvideData = Uri.parse(preferences.getString("INVITE_URI", ""));
            String crypto = InvideData.getQueryParameter("invite_crypto");
            int target_sn = 0;
            int my_sn = 0;
            boolean is_invaite = false;

            if (crypto != null) {
                LocationSummary location_result = GeofenceRepository.parseCryptoLocation(MapActivity.this, crypto.replace(" ", "+"));
                if (location_result.label.equals("share") || location_result.label.equals("kakao") || location_result.label.equals("google") || location_result.label.equals("line") || location_result.label.equals("sms")) {
                    is_invaite = true;
                    target_sn = location_result.start;
                    my_sn = location_result.end;
                }
            }

            if (is_invaite && my_sn != SessionState.getUsn(MapActivity.this)) {
                GeofenceRepository.requsetFamilyAddSns(MapActivity.this, target_sn, my_sn);
            }

            SharedPreferences.Editor invite_editor = preferences.edit();
            invite_editor.remove("INVITE_URI");
            invite_editor.commit();
        }
    }

    // Starts turn-by-turn navigation to naviLatitude and naviLongitude. On the Daum map it builds
    // a Kakao Navi intent in WGS84 with a fast route, named by currentAddress, and falls back to
    // Kakao's web URL if the intent cannot be built or started. On Google it opens a
    // google.navigation URI in Google Maps, or the store page when that app is missing. An
    // IOException from the Geocoder lookup ends the method before any navigation starts.
    private void navigateToDestination() {
        if (mapSystem.equals("DAUM")) {
            if (currentAddress.isEmpty()) {
                currentAddress = " ";
            }
            if (currentAddress.equals("")) {
                currentAddress = " ";
            }
            NaviOption navi_option = new NaviOption(CoordType.WGS84, VehicleType.FIRST, RpOption.FAST);

            try {
                // Longitude is passed before latitude, both as strings.
                Intent i = NaviClient.getInstance().navigateIntent(new com.kakao.sdk.navi.model.Location(currentAddress, "" + naviLongitude, "" + naviLatitude), navi_option);
                startActivity(i);
            } catch (Exception ex) {
                Uri uri = NaviClient.getInstance().navigateWebUrl(new com.kakao.sdk.navi.model.Location(currentAddress, "" + naviLongitude, "" + naviLatitude), navi_option);
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        } else {
            try {
                Geocoder geocoder = new Geocoder(this);
                geocoder.getFromLocation(naviLatitude, naviLongitude, 10);

                Uri navigation_uri = Uri.parse("google.navigation:q=" + naviLatitude + ", " + naviLongitude);
                Intent intent = new Intent(Intent.ACTION_VIEW, navigation_uri);
                intent.setPackage("com.google.android.apps.maps");
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.google.android.apps.maps"));
                startActivity(intent);
            } catch (IOException ex) {
            }
        }
    }

    // A Back press is handled on ACTION_DOWN: it asks for confirmation and returns true, so the
    // down event goes no further. Answering Yes kills the whole process.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // The message view can only be found once show() has built the dialog, which is why
            // the text size is set on the returned dialog.
            androidx.appcompat.app.AlertDialog exitDialog = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                    .setTitle(getString(R.string.MainActivity_53))
                    .setMessage(getString(R.string.MainActivity_54))
                    .setPositiveButton(R.string.Common_Yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            android.os.Process.killProcess(android.os.Process.myPid());
                            System.exit(1);
                        }
                    })
                    .setNegativeButton(getString(R.string.Common_No), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();

            ((TextView) exitDialog.findViewById(android.R.id.message)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            exitDialog.show();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    // Setup order matters. Preferences and editor come first, since the listeners and helpers use
    // them; views and listeners come next. A fresh mapHolder is made before initDaumMap, and
    // loadMemberList runs before any selection, which happens in onMapReady. The receiver is
    // registered near the end, and storage permission is requested on API 23 and later.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtil.setStrictMode();
        // Window features must be requested before setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.map_activity);

        // Mode 0 is MODE_PRIVATE.
        preferences = getSharedPreferences("mypref", 0);
        editor = preferences.edit();

        editor.putLong("LAST_MAIN_LAUNCH", (new Date()).getTime());
        editor.commit();

        int selected_index = preferences.getInt("SELECTED_INDEX", 0);

        layoutSetting = (LinearLayout) findViewById(R.id.layout_setting);
        layoutNotice = (RelativeLayout) MapActivity.this.findViewById(R.id.layout_notice);
        textBattery = (TextView) findViewById(R.id.text_battery);
        RelativeLayout layout_battery = (RelativeLayout) MapActivity.this.findViewById(R.id.layout_battery);
        imgBattery = (ImageView) findViewById(R.id.img_battery);
        layoutLogo = (LinearLayout) findViewById(R.id.layout_logo);

        RelativeLayout layout_member_name = (RelativeLayout) findViewById(R.id.layout_member_name);
        LinearLayout layout_member_info = (LinearLayout) findViewById(R.id.layout_member_info);
        LinearLayout layout_member_list = (LinearLayout) findViewById(R.id.layout_member_list);
        RelativeLayout map_layout = (RelativeLayout) findViewById(R.id.layout_map);

        memberListView = (HorizontalListView) MapActivity.this.findViewById(R.id.list_member);
        locationListView = (HorizontalListView) MapActivity.this.findViewById(R.id.list_location);
        textLocationAddress = (TextView) findViewById(R.id.text_location_address);
        progressIcon = (ProgressBar) findViewById(R.id.icon_progress);
        daySpinner = (Spinner) findViewById(R.id.spinner_location_day);
        textName = (TextView) findViewById(R.id.text_name);

        mGuideViewPager = (ViewPager) findViewById(R.id.guide_view_pager);
        ScreenPagerAdapter adapter = new ScreenPagerAdapter(getSupportFragmentManager());
        mGuideViewPager.setAdapter(adapter);

        menuRefresh = (ImageView) findViewById(R.id.menu_refresh);
        menuSatellite = (ImageView) findViewById(R.id.menu_satelite);
        menuMyLocation = (ImageView) findViewById(R.id.menu_mylocation);
        menuFullPath = (ImageView) findViewById(R.id.menu_fullpath);
        menuShop = (ImageView) findViewById(R.id.menu_shop);
        menuNavi = (ImageView) findViewById(R.id.menu_navi);
        iconRoadView = (ImageView) findViewById(R.id.icon_roadview);
        imgNoticeAlarm = (ImageView) MapActivity.this.findViewById(R.id.img_notice_alram);

        // The list starts on today; the day spinner replaces this when an item is chosen.
        selectedDate = new Date().getTime();
        menuShop.setVisibility(View.GONE);

        // Each touch on the logo records activity. Returning true for ACTION_DOWN lets the view
        // receive the matching ACTION_UP, which acts as the click and opens SettingActivity. The
        // buttons below follow the same down-then-up pattern.
        layoutLogo.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                editor.putLong("LAST_ACTION_TIME", (new Date()).getTime());
                editor.commit();

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    layoutLogo.setBackgroundColor(Color.parseColor("#30000000"));
                    return true;

                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    layoutLogo.setBackgroundColor(Color.parseColor("#00000000"));

                    Intent intent = new Intent(MapActivity.this, SettingActivity.class);
                    MapActivity.this.startActivity(intent);
                }
                return true;
            }
        });

        mapSystemEnabled = true;
        memberList = GeofenceRepository.getMyGperList(this, true);

        locationListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                editor.putLong("LAST_ACTION_TIME", (new Date()).getTime());
                editor.commit();

                // Row taps act only in path and full-path modes.
                if (viewMode == 3 || viewMode == 4) {
                    selectLocation(position, true);
                }
            }
        });

        editor.putLong("LAST_ACTION_TIME", (new Date()).getTime());
        editor.commit();

        // Labels for the last ten days, oldest first: index 9 is today and index 9-i is i days
        // back, so index 7 is two days ago. 9 x 86,400,000 ms still fits in an int.
        final String date_array[] = new String[10];

        long current_time = (new Date()).getTime();

        for (int i = 0; i < 10; i++) {
            date_array[9 - i] = AppUtil.setDateToDisp(this, current_time - i * 24 * 60 * 60 * 1000, 20);
        }

        final DaySpinnerAdapter adapter2 = new DaySpinnerAdapter(this, R.layout.spinner_home_location_day, date_array);
        daySpinner.setAdapter(adapter2);
        daySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                editor.putLong("LAST_ACTION_TIME", (new Date()).getTime());
                editor.commit();

                adapter2.selectedPosition = i;
                // Position i means 9-i days back. Position 0 keeps the current time of day, and
                // the others snap to 23:59:59, so position 7 gives two days ago at 23:59:59. Each
                // selection the spinner reports starts a fetch.
                Long date = (new Date()).getTime() - (9 - i) * 24 * 60 * 60 * 1000;
                if (i == 0) {
                    selectedDate = date;
                } else {
                    Date select_date = new Date(date);
                    select_date.setHours(23);
                    select_date.setMinutes(59);
                    select_date.setSeconds(59);

                    date = select_date.getTime();

                    selectedDate = date;
                }

                locationFetchTask = new LocationFetchTask();
                locationFetchTask.execute();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        menuRefresh.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                editor.putLong("LAST_ACTION_TIME", (new Date()).getTime());
                editor.commit();

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) v).setColorFilter(Color.parseColor("#30000000"));
                    return true;

                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView) v).setColorFilter(Color.parseColor("#00000000"));

                    if (GeofenceRepository.getMyGperList(MapActivity.this).size() == 0) {
                        return false;
                    }

                    // FINDER members get their filter reset before the refresh.
                    if (selectedMember.GperType.equals("FINDER")) {
                        GeofenceRepository.resetGperFilter(MapActivity.this, selectedUsn);
                    }

                    // MemberRefreshTask reloads every member's status and reselects selectedIndex.
                    // resetDaySelection makes the next fetch put the spinner back on today.
                    MemberRefreshTask task1 = new MemberRefreshTask();
                    task1.execute();

                    resetDaySelection = true;
                }

                return false;
            }
        });

        menuSatellite.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                editor.putLong("LAST_ACTION_TIME", (new Date()).getTime());
                editor.commit();

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) v).setColorFilter(Color.parseColor("#30000000"));
                    return true;

                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView) v).setColorFilter(Color.parseColor("#00000000"));

                    // Flips between style 1 and 2 on the current engine and swaps the icon to
                    // match.
                    if (mapType == 1) {
                        mapType = 2;
                        MapSystem.setMapType(MapActivity.this, mapSystem, mapHolder, mapType);
                        menuSatellite.setImageResource(R.drawable.ico_satellite_on);
                    } else {
                        mapType = 1;
                        MapSystem.setMapType(MapActivity.this, mapSystem, mapHolder, mapType);
                        menuSatellite.setImageResource(R.drawable.ico_satellite);
                    }
                }

                // Reached for every event except ACTION_DOWN, which returns above, so
                // GeofenceRepository.restore runs on ACTION_UP and also on moves and cancels.
                GeofenceRepository.restore(MapActivity.this);

                return false;
            }
        });

        menuMyLocation.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                editor.putLong("LAST_ACTION_TIME", (new Date()).getTime());
                editor.commit();

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) v).setColorFilter(Color.parseColor("#30000000"));
                    return true;

                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView) v).setColorFilter(Color.parseColor("#00000000"));

                    // Without coarse location the permission is requested and showMyLocation keeps
                    // its value, so the user has to tap again after granting.
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (ContextCompat.checkSelfPermission(MapActivity.this,
                                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(
                                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                    PERMISSIONS_REQUEST_CODE);
                            return false;
                        } else {
                            if (showMyLocation == false) {
                                showMyLocation = true;
                                toggleMyLocation(showMyLocation);
                            } else {
                                showMyLocation = false;
                                toggleMyLocation(showMyLocation);
                            }
                        }
                    } else {
                        if (showMyLocation == false) {
                            showMyLocation = true;
                            toggleMyLocation(showMyLocation);
                        } else {
                            showMyLocation = false;
                            toggleMyLocation(showMyLocation);
                        }
                    }
                }

                return false;
            }
        });

        menuFullPath.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                editor.putLong("LAST_ACTION_TIME", (new Date()).getTime());
                editor.commit();

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) v).setColorFilter(Color.parseColor("#30000000"));
                    return true;

                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView) v).setColorFilter(Color.parseColor("#00000000"));
                    // Switches between path (3) and full path (4) and requests a camera fit. min
                    // is the first row with both coordinates non-zero, or 0 if there is none: rows
                    // PAGE_PREV, A, B give 1. Leaving full path zooms to that row. Entering it
                    // draws the whole path, then selects the row without moving the camera.
                    autoScale = true;
                    int min = 0;

                    if (viewMode == 4) {
                        viewMode = 3;
                        menuFullPath.setImageResource(R.drawable.ico_allroute);
                        zoomToSelection = true;

                        for (int i = 0; i < locationListAdapter.getCount(); i++) {
                            if (locationListAdapter.getItem(i).longitude != 0 && locationListAdapter.getItem(i).latitude != 0) {
                                min = i;
                                break;
                            }
                        }
                        selectLocation(min, true);
                    } else {
                        viewMode = 4;
                        menuFullPath.setImageResource(R.drawable.ico_allroute_on);

                        min = 0;

                        for (int i = 0; i < locationListAdapter.getCount(); i++) {
                            if (locationListAdapter.getItem(i).longitude != 0 && locationListAdapter.getItem(i).latitude != 0) {
                                min = i;
                                break;
                            }
                        }

                        drawLocationMarkers(min);
                        selectLocation(min, false);
                    }
                }

                return false;
            }
        });

        menuShop.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                editor.putLong("LAST_ACTION_TIME", (new Date()).getTime());
                editor.commit();

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) v).setColorFilter(Color.parseColor("#30000000"));
                    return true;

                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView) v).setColorFilter(Color.parseColor("#00000000"));

                    // With no selected member, the USN extra is skipped through the caught
                    // exception and the shop opens without it.
                    Intent intent = new Intent(MapActivity.this, ShopActivity.class);

                    try {
                        intent.putExtra("USN", selectedMember.Usn);
                    } catch (Exception ex) {
                    }

                    startActivity(intent);

                }

                return false;
            }
        });

        menuNavi.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                editor.putLong("LAST_ACTION_TIME", (new Date()).getTime());
                editor.commit();

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) v).setColorFilter(Color.parseColor("#30000000"));
                    return true;

                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView) v).setColorFilter(Color.parseColor("#00000000"));

                    // Navigates to the point last passed through GeocodeTask, which is the last
                    // location shown in the info row.
                    navigateToDestination();

                }

                return false;
            }
        });

        // updateLocationInfo replaces this listener once a located point is shown.
        iconRoadView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                editor.putLong("LAST_ACTION_TIME", (new Date()).getTime());
                editor.commit();

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) v).setColorFilter(Color.parseColor("#30000000"));
                    return true;

                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView) v).setColorFilter(Color.parseColor("#00000000"));

                    if (GeofenceRepository.getMyGperList(MapActivity.this).size() == 0) {
                        return false;
                    }

                    if (mapSystem.equals("DAUM")) {
                        Intent intent = new Intent(MapActivity.this, RoadView.class);
                        intent.putExtra("LATITUDE", selectedLatLng.latitude);
                        intent.putExtra("LONGITUDE", selectedLatLng.longitude);
                        startActivity(intent);
                    }
                }

                return false;
            }
        });

        memberListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                editor.putLong("LAST_ACTION_TIME", (new Date()).getTime());
                editor.commit();

                // position indexes the member adapter, which has repeated Usn values removed.
                selectMember(position);
            }
        });

        memberListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MapActivity.this, DeviceManage.class);
                // Indexes GeofenceRepository's list by adapter position, which matches only while that list
                // has no repeated Usn.
                intent.putExtra("USN", GeofenceRepository.getMyGperList(MapActivity.this).get(position).Usn);
                intent.putExtra("GROUP_SN", GeofenceRepository.getMyGperList(MapActivity.this).get(position).GroupSn);
                startActivity(intent);
                return false;
            }
        });

        // Unlike the other handlers, this one does not record LAST_ACTION_TIME. It opens the
        // notice screen for the session user.
        layoutNotice.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    layoutNotice.setBackgroundColor(Color.parseColor("#30000000"));
                    return true;

                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    layoutNotice.setBackgroundColor(Color.parseColor("#00000000"));

                    Intent intent = new Intent(MapActivity.this, Notify.class);
                    intent.putExtra("USN", SessionState.getUsn(MapActivity.this));

                    startActivity(intent);

                }
                return true;
            }
        });

        layoutSetting.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                editor.putLong("LAST_ACTION_TIME", (new Date()).getTime());
                editor.commit();

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    layoutSetting.setBackgroundColor(Color.parseColor("#30000000"));
                    return true;

                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    layoutSetting.setBackgroundColor(Color.parseColor("#00000000"));

                    // With a selected member the button opens its device settings. Without one it
                    // offers the invite popup, unless that popup is already showing.
                    if (selectedMember != null) {
                        Intent intent = new Intent(MapActivity.this, DeviceManage.class);
                        intent.putExtra("USN", selectedMember.Usn);
                        intent.putExtra("GROUP_SN", selectedMember.GroupSn);
                        startActivity(intent);
                    } else if (inviteDialog == null || !inviteDialog.isShowing()) {
                        inviteDialog = new Dialog(MapActivity.this, R.style.FullDialog);
                        inviteDialog.setContentView(R.layout.popup_invite);
                        inviteDialog.setCanceledOnTouchOutside(false);

                        // 종료 버튼 클릭
                        ((TextView) inviteDialog.findViewById(R.id.btn_close)).setOnClickListener(
                                new OnClickListener() {
                                    public void onClick(View v) {
                                        inviteDialog.dismiss();
                                    }
                                });

                        // 초대장 신청하기 버튼 클릭.
                        ((TextView) inviteDialog.findViewById(R.id.btn_invite)).setOnClickListener(
                                new OnClickListener() {
                                    public void onClick(View v) {
                                        Intent intent_choose_device = new Intent(MapActivity.this, ActivityChooseDevice.class);
                                        startActivity(intent_choose_device);

                                        inviteDialog.dismiss();
                                    }
                                });

                        inviteDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
                        inviteDialog.show();
                    }
                }
                return true;
            }
        });

        // RESTART is cleared on creation; onResume recreates the activity when it finds the flag
        // set again.
        editor.putBoolean("RESTART", false);
        editor.commit();

        // mapHolder must exist before initDaumMap and the Google map callback. setupStartup runs
        // first, loadMemberList fills the adapter that onMapReady later selects from, and
        // setStartGcmRegister registers the push token.
        mapHolder = new MapHolder();

        setupStartup();
        initDaumMap();
        loadMemberList();
        setStartGcmRegister();

        AppUtil.registerMessageReceiver(this, messageReceiver, new IntentFilter("com.vellario.android.gper.global.DISPLAY_MESSAGE"));
        progressIcon.setVisibility(View.GONE);

        // PERMISSIONS_REQUEST_CODE_EXTERNAL 권한체크
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(MapActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                //사용자가 해당권한을 가지고 있지 않을경우 권한획득을 요구하는 다이얼로그 표시
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_CODE_EXTERNAL);
            }
        }
    }

    // An IllegalArgumentException means the receiver was not registered, and it is ignored.
    @Override
    protected void onDestroy() {
        super.onDestroy();

        isRunning = false;
        if (messageReceiver != null) {
            try {
                unregisterReceiver(messageReceiver);
            } catch (IllegalArgumentException ex) {
            }
        }
    }

    // Older callout callback; it only records activity so the refresh timer waits.
    @Override
    @Deprecated
    public void onCalloutBalloonOfPOIItemTouched(MapView arg0, MapPOIItem poiItem) {
        editor.putLong("LAST_ACTION_TIME", (new Date()).getTime());
        editor.commit();
    }

    // Opens RoadView at the tapped POI's coordinates. CLEAR_TOP with SINGLE_TOP brings back an
    // existing RoadView in the task instead of stacking another.
    @Override
    public void onCalloutBalloonOfPOIItemTouched(MapView arg0, MapPOIItem poiItem, MapPOIItem.CalloutBalloonButtonType buttonType) {
        editor.putLong("LAST_ACTION_TIME", (new Date()).getTime());
        editor.commit();

        Intent intent = new Intent(MapActivity.this, RoadView.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        intent.putExtra("LATITUDE", poiItem.getMapPoint().getMapPointGeoCoord().latitude);
        intent.putExtra("LONGITUDE", poiItem.getMapPoint().getMapPointGeoCoord().longitude);

        MapActivity.this.startActivity(intent);
    }

    // This and the other Daum gesture callbacks only record LAST_ACTION_TIME, which holds off the
    // 60-second refresh while the user handles the map.
    @Override
    public void onDraggablePOIItemMoved(MapView arg0, MapPOIItem arg1, MapPoint arg2) {
        editor.putLong("LAST_ACTION_TIME", (new Date()).getTime());
        editor.commit();
    }

    // Runs once per getMapAsync request. It stores the map and installs listeners when
    // MapSystem.initMap accepts it. If there are members, it selects the saved SELECTED_INDEX when
    // that lies from 1 to size-1, and member 0 otherwise: saved 2 with 3 members selects 2, saved
    // 3 selects 0. Finally the engine is applied again.
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mapHolder.GOOGLE_MAP = googleMap;
        boolean isMapValid = MapSystem.initMap(this, "GOOGLE", mapHolder, 1);
        if (isMapValid) {
            setGoogleMapListener();
        }

        AppUtil.setLog("ApiComm.getMyGperList(MapActivity.this).size() : " + GeofenceRepository.getMyGperList(MapActivity.this).size());
        if (GeofenceRepository.getMyGperList(MapActivity.this).size() != 0) {
            // Loads the list for selectedUsn before selecting; selectedUsn is 0 until a member has
            // been selected in this process.
            loadLocationList(selectedUsn, 0, 0);

            int selected_index = preferences.getInt("SELECTED_INDEX", 0);
            if (selected_index > 0 && selected_index < GeofenceRepository.getMyGperList(MapActivity.this).size()) {
                selectMember(preferences.getInt("SELECTED_INDEX", 0));
                textName.setText(GeofenceRepository.getMyGperList(MapActivity.this).get(selected_index).Name + "(" + GeofenceRepository.getMyGperList(MapActivity.this).get(selected_index).BleSn + ")");
                updateBatteryIcon(selected_index);
            } else {
                selectMember(0);
                textName.setText(GeofenceRepository.getMyGperList(MapActivity.this).get(0).Name + "(" + GeofenceRepository.getMyGperList(MapActivity.this).get(0).BleSn + ")");
                updateBatteryIcon(0);
            }
        } else {
            updateBatteryIcon(0);
        }

        mapSystem = preferences.getString("SETTING_MAP_SYSTEM", "DAUM");
        // With a null point, setMapSystem ignores the requested name and takes
        // MapSystem.getMapSystem's choice.
        setMapSystem(mapSystem, null);
    }

    @Override
    public void onMapViewCenterPointMoved(MapView arg0, MapPoint arg1) {
        editor.putLong("LAST_ACTION_TIME", (new Date()).getTime());
        editor.commit();
    }

    @Override
    public void onMapViewDoubleTapped(MapView arg0, MapPoint arg1) {
        editor.putLong("LAST_ACTION_TIME", (new Date()).getTime());
        editor.commit();
    }

    @Override
    public void onMapViewDragEnded(MapView arg0, MapPoint arg1) {
        editor.putLong("LAST_ACTION_TIME", (new Date()).getTime());
        editor.commit();
    }

    @Override
    public void onMapViewDragStarted(MapView arg0, MapPoint arg1) {
        editor.putLong("LAST_ACTION_TIME", (new Date()).getTime());
        editor.commit();
    }

    // Marks Daum as usable, so setMapSystem stops falling back to Google for that reason.
    @Override
    public void onMapViewInitialized(MapView aMapView) {
        daumMapReady = true;
    }

    @Override
    public void onMapViewLongPressed(MapView arg0, MapPoint arg1) {
        editor.putLong("LAST_ACTION_TIME", (new Date()).getTime());
        editor.commit();
    }

    @Override
    public void onMapViewMoveFinished(MapView arg0, MapPoint arg1) {
        editor.putLong("LAST_ACTION_TIME", (new Date()).getTime());
        editor.commit();
    }

    @Override
    public void onMapViewSingleTapped(MapView arg0, MapPoint arg1) {
        editor.putLong("LAST_ACTION_TIME", (new Date()).getTime());
        editor.commit();
    }

    @Override
    public void onMapViewZoomLevelChanged(MapView arg0, int arg1) {
        editor.putLong("LAST_ACTION_TIME", (new Date()).getTime());
        editor.commit();
    }

    // Tags below 1000 identify location markers. Tag n above 0 selects row n-1 and tag 0 selects
    // row 0, so tags 0 and 1 both pick the first row; other tags are ignored here.
    @Override
    public void onPOIItemSelected(MapView arg0, MapPOIItem poiItem) {
        editor.putLong("LAST_ACTION_TIME", (new Date()).getTime());
        editor.commit();

        if (poiItem.getTag() < 1000) {
            int index = poiItem.getTag();
            if (index > 0) {
                index = index - 1;
            }
            selectLocation(index, true);
            final int selected = index;
            // After 200 ms the location list scrolls to the selection's offset. Each earlier row
            // counts 88 dp when its stay lasted under 15 minutes and 156 dp otherwise, and 40 dp
            // is then taken off. At density 2 with earlier stays of 5, 20 and 10 minutes: 176 +
            // 312 + 176 - 80 = 584 px.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    final float scale = MapActivity.this.getResources().getDisplayMetrics().density;
                    float pixels_medium = 88 * scale;
                    float pixels_long = 156 * scale;
                    int position = 0;
                    for (int i = 0; i < selected; i++) {
                        long date_gap = Math.abs(locationListAdapter.getItem(i).outDate - locationListAdapter.getItem(i).inDate);

                        if (date_gap < 15 * 60 * 1000) {
                            position = (int) (position + pixels_medium);
                        } else {
                            position = (int) (position + pixels_long);
                        }
                    }
                    position = (int) (position - 40 * scale);

                    // The ten calls run back to back and end at 10 x (position / 10) after integer
                    // division, so 584 ends at 580.
                    for (int i = 0; i < 10; i++) {
                        locationListView.scrollTo((position / 10) * (i + 1));
                    }
                }
            }, 200);
        }
    }

    // Drives a chain of prompts. A location grant is followed by a storage request if storage is
    // missing. A storage grant is followed by an SMS request, while a storage denial offers to
    // close the activity. After the location codes it asks again for coarse location, then
    // storage, whichever is still missing. Empty grantResults, as when the prompt is cancelled,
    // and unknown codes do nothing.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }

        if (grantResults.length > 0) {
            switch (requestCode) {
                case PERMISSIONS_REQUEST_CODE: {
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (ContextCompat.checkSelfPermission(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    PERMISSIONS_REQUEST_CODE_EXTERNAL);
                            return;
                        }
                    }
                }
                break;
                case PERMISSIONS_REQUEST_CODE_EXTERNAL: {
                    // Only the first result is checked; the storage request asks for a single
                    // permission.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        if (ContextCompat.checkSelfPermission(this,
                                Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(
                                    new String[]{Manifest.permission.READ_SMS},
                                    STORAGE_PERMISSIONS_REQUEST_CODE);
                        }
                    } else {
                        new androidx.appcompat.app.AlertDialog.Builder(MapActivity.this, R.style.AppCompatAlertDialogStyle)
                                .setTitle(getString(R.string.Common_Alert))
                                .setMessage(getString(R.string.famy_string_0472))
                                .setPositiveButton(getString(R.string.Common_Yes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        MapActivity.this.finish();
                                    }
                                })
                                .show();
                    }
                    return;
                }
                case PERMISSIONS_REQUEST_CODE_LOCATION:
                    break;
                default:
                    return;
            }

            if (Build.VERSION.SDK_INT >= 23) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    //사용자가 해당권한을 가지고 있지 않을경우 권한획득을 요구하는 다이얼로그 표시
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSIONS_REQUEST_CODE);

                    return;
                } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_CODE_EXTERNAL);
                }
            }
        }
    }

    // On each resume it recreates the activity when RESTART is set and updates the notice dot. It
    // rebuilds the day spinner after midnight, reapplies the map engine, handles a pending invite,
    // and offers help when there are no members. It restarts the refresh and watchdog timers,
    // fetches at once after a minute idle, and caches each member's BleSn and Name. Exceptions in
    // the middle block open IntroActivity.
    @Override
    protected void onResume() {
        super.onResume();
        isRunning = true;

        if (preferences.getBoolean("RESTART", false)) {
            editor.putBoolean("RESTART", false);
            editor.commit();
            // recreate() sets up a new instance, but the rest of this method still runs on the
            // current one.
            recreate();
        }

        if (preferences.getBoolean("NEW_MESSAGE", false)) {
            imgNoticeAlarm.setVisibility(View.VISIBLE);
        } else {
            imgNoticeAlarm.setVisibility(View.GONE);
        }

        Date today = new Date();
        final String today_string = "" + AppUtil.setDateToDisp(this, (today).getTime(), 20);

        // Position 9 should read today. If the activity lived past midnight, its label is
        // yesterday's, so the ten labels and the listener are rebuilt and today is selected.
        if (((String) daySpinner.getItemAtPosition(9)).equals(today_string) == false) {
            final String date_array[] = new String[10];

            long current_time = (new Date()).getTime();

            for (int i = 0; i < 10; i++) {
                date_array[9 - i] = AppUtil.setDateToDisp(this, current_time - i * 24 * 60 * 60 * 1000, 20);
            }

            final DaySpinnerAdapter adapter2 = new DaySpinnerAdapter(this, R.layout.spinner_home_location_day, date_array);
            daySpinner.setAdapter(adapter2);
            daySpinner.setSelection(9);
            // Same day mapping as the listener in onCreate, but it also clears the
            // current-location and path overlays before fetching.
            daySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    editor.putLong("LAST_ACTION_TIME", (new Date()).getTime());
                    editor.commit();

                    adapter2.selectedPosition = i;
                    Long date = (new Date()).getTime() - (9 - i) * 24 * 60 * 60 * 1000;
                    if (i == 0) {
                        selectedDate = date;
                    } else {
                        Date select_date = new Date(date);
                        select_date.setHours(23);
                        select_date.setMinutes(59);
                        select_date.setSeconds(59);

                        date = select_date.getTime();

                        selectedDate = date;
                    }

                    MapSystem.setMapCurrentLocationClear(MapActivity.this, mapSystem, mapHolder);
                    MapSystem.setMapPathClear(MapActivity.this, mapSystem, mapHolder);

                    locationFetchTask = new LocationFetchTask();
                    locationFetchTask.execute();
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {

                }
            });
        }

        try {
            setMapSystem(mapSystem, null);

            if (mapSystem.equals("GOOGLE")) {
                iconRoadView.setVisibility(View.GONE);
            } else {
                iconRoadView.setVisibility(View.VISIBLE);
            }

            handleInviteUri();

            try {
                if (viewMode == 3) {
                    Group gper_info = selectedMember;
                }
            } catch (Exception ex) {
            }

            if (selectedLatLng == null || (selectedLatLng.longitude == 0 || selectedLatLng.latitude == 0) || mapSystem.equals("DAUM")) {
                iconRoadView.setVisibility(View.GONE);
            }

            // With no members the user gets either the network error dialog or the invite popup.
            if (GeofenceRepository.getMyGperList(this, true).size() == 0) {
                if (GeofenceRepository.getNetworkStatus(this) == false) {
                    new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                            .setTitle(getString(R.string.Common_Alert))
                            .setMessage(getString(R.string.Common_Error_0))
                            .setPositiveButton(getString(R.string.Common_OK), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();
                } else {

                    if (inviteDialog == null || !inviteDialog.isShowing()) {
                        inviteDialog = new Dialog(MapActivity.this, R.style.FullDialog);
                        inviteDialog.setContentView(R.layout.popup_invite);
                        inviteDialog.setCanceledOnTouchOutside(false);

                        // 종료 버튼 클릭
                        ((TextView) inviteDialog.findViewById(R.id.btn_close)).setOnClickListener(
                                new OnClickListener() {
                                    public void onClick(View v) {
                                        inviteDialog.dismiss();
                                    }
                                });

                        // 초대장 신청하기 버튼 클릭.
                        ((TextView) inviteDialog.findViewById(R.id.btn_invite)).setOnClickListener(
                                new OnClickListener() {
                                    public void onClick(View v) {
                                        Intent intent = new Intent(MapActivity.this, ActivityChooseDevice.class);
                                        MapActivity.this.startActivity(intent);

                                        inviteDialog.dismiss();
                                    }
                                });

                        inviteDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
                        inviteDialog.show();
                    }
                }
            }
        } catch (Exception ex) {
            startActivity(new Intent(this, IntroActivity.class));
        }

        memberListView.invalidate();

        try {
            // Runs on the Timer's thread. Each run counts a tick for the watchdog, and fetches
            // only when no action was recorded in the last 60 s. With the last action at 10:00:00,
            // a run at 10:00:30 skips and one at 10:01:01 fetches.
            refreshTask = new TimerTask() {
                @Override
                public void run() {

                    refreshTickCount++;
                    // A missing LAST_ACTION_TIME defaults to now and so counts as recent activity.
                    long last_action_time = preferences.getLong("LAST_ACTION_TIME", (new Date()).getTime());

                    if ((new Date()).getTime() > (last_action_time + 60 * 1000)) {
                        try {
                            locationFetchTask = new LocationFetchTask();
                            locationFetchTask.execute();
                        } catch (Exception ex) {
                        }
                    }
                }
            };

            refreshTimer = new Timer();
            // The first run happens immediately, then one every 60 s on the Timer's own thread.
            // onPause cancels this timer, and each onResume builds a new one.
            refreshTimer.schedule(refreshTask, 0, 60 * 1000);
        } catch (Exception ex) {
        }

        // restarts the refresh timer when it has stopped ticking
        watchdogTask = new TimerTask() {
            @Override
            public void run() {
                // A count no higher than at the previous check means no refresh tick ran in
                // between, so the refresh timer is cancelled and scheduled again on a new Timer.
                // With ticks every 60 s and checks every 3 min, a running refresh timer adds about
                // three per check.
                if (lastTickCount >= refreshTickCount) {
                    try {
                        refreshTimer.cancel();
                        refreshTask.cancel();
                    } catch (Exception ex) {
                    }

                    try {
                        refreshTimer = new Timer();
                        refreshTimer.schedule(refreshTask, 0, 60 * 1000);
                    } catch (Exception ex) {
                    }
                }

                lastTickCount = refreshTickCount;
            }
        };

        watchdogTimer = new Timer();
        // First check after 2 min, then every 3 min; onPause cancels it, and onResume builds a new
        // one.
        watchdogTimer.schedule(watchdogTask, 2 * 60 * 1000, 3 * 60 * 1000);

        // Coming back after more than a minute idle fetches immediately. The action time is then
        // set to now, so later timer runs wait another minute.
        long last_action_time = preferences.getLong("LAST_ACTION_TIME", (new Date()).getTime());
        if ((new Date()).getTime() > (last_action_time + 60 * 1000)) {
            locationFetchTask = new LocationFetchTask();
            locationFetchTask.execute();
        }

        editor.putLong("LAST_ACTION_TIME", (new Date()).getTime());
        editor.commit();

        if (preferences.getBoolean("TO_NOTIFY", false) == true) {
            Intent intent = new Intent(this, Notify.class);
            intent.putExtra("USN", SessionState.getUsn(MapActivity.this));
        }

        ArrayList<Group> temp_array = GeofenceRepository.getMyGperList(this);

        // Caches BleSn and Name per Usn, as keys BSN_42 and NAME_42 for Usn 42, written in one
        // commit after the loop.
        for (int i = 0; i < temp_array.size(); i++) {
            editor.putInt("BSN_" + temp_array.get(i).Usn, temp_array.get(i).BleSn);
            editor.putString("NAME_" + temp_array.get(i).Usn, temp_array.get(i).Name);
        }

        editor.commit();
    }

    // Cancelling here stops the periodic fetches while the activity is not in front; exceptions
    // from cancelling are ignored.
    @Override
    protected void onPause() {
        try {
            refreshTimer.cancel();
            refreshTask.cancel();
        } catch (Exception ex) {
        }

        try {
            watchdogTimer.cancel();
            watchdogTask.cancel();
        } catch (Exception ex) {
        }

        super.onPause();
    }

    // Installs the Google map listeners; the camera-change and map-click ones do nothing. For one
    // specific session Usn, or an app info of "PREMIUM", a long press offers to save the pressed
    // point as VIRTUAL_LOCATION_LATITUDE and VIRTUAL_LOCATION_LONGITUDE strings, or to remove
    // them.
    public void setGoogleMapListener() {
        if (mapHolder.GOOGLE_MAP != null) {
            mapHolder.GOOGLE_MAP.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition arg0) {
                }
            });

            mapHolder.GOOGLE_MAP.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng arg0) {
                }
            });

            mapHolder.GOOGLE_MAP.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                @Override
                public void onMapLongClick(final LatLng latLng) {
                    if (SessionState.getUsn(MapActivity.this) == 10000001 ||
                            SessionState.getAppInfo(MapActivity.this).equals("PREMIUM")
                    ) {
                        new androidx.appcompat.app.AlertDialog.Builder(MapActivity.this, R.style.AppCompatAlertDialogStyle)
                                .setTitle(getString(R.string.Common_Alert))
                                .setMessage("가상위치설정 안내")
                                .setPositiveButton("가상위치설정", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        editor.putString("VIRTUAL_LOCATION_LATITUDE", "" + latLng.latitude);
                                        editor.putString("VIRTUAL_LOCATION_LONGITUDE", "" + latLng.longitude);
                                        editor.commit();
                                        AppUtil.setToastMessage(MapActivity.this, "가상위치를 설정하였습니다.");
                                    }
                                })
                                .setNeutralButton("가상위치해제", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        editor.remove("VIRTUAL_LOCATION_LATITUDE");
                                        editor.remove("VIRTUAL_LOCATION_LONGITUDE");
                                        editor.commit();
                                        AppUtil.setToastMessage(MapActivity.this, "가상위치설정을 해제하였습니다.");
                                    }
                                })
                                .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    }
                }
            });

            mapHolder.GOOGLE_MAP.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    // Integer tags from 0 to 999 are location markers and map to rows as in
                    // onPOIItemSelected: n above 0 becomes n-1, and 0 stays 0. Returning true
                    // consumes the click, so the Google map's own info window and camera move do
                    // not happen.
                    if (marker.getTag() != null && marker.getTag() instanceof Integer) {
                        if ((Integer) marker.getTag() < 1000 && (Integer) marker.getTag() >= 0) {
                            int index = (Integer) marker.getTag();
                            if (index > 0) {
                                index = index - 1;
                            }
                            selectLocation(index, true);

                            final int selected = index;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    final float scale = getResources().getDisplayMetrics().density;
                                    float pixels_medium = 88 * scale;
                                    float pixels_long = 156 * scale;
                                    int position = 0;
                                    for (int i = 0; i < selected; i++) {
                                        long date_gap = Math.abs(locationListAdapter.getItem(i).outDate - locationListAdapter.getItem(i).inDate);

                                        if (date_gap < 15 * 60 * 1000) {
                                            position = (int) (position + pixels_medium);
                                        } else {
                                            position = (int) (position + pixels_long);
                                        }
                                    }
                                    position = (int) (position - 40 * scale);

                                    for (int i = 0; i < 10; i++) {
                                        locationListView.scrollTo((position / 10) * (i + 1));
                                    }
                                }
                            }, 200);
                        }
                    }

                    editor.putLong("LAST_ACTION_TIME", (new Date()).getTime());
                    editor.commit();

                    return true;
                }
            });
        }
    }

    // When the token from getFcmToken is non-empty and session info exists, registers it for the
    // session user in the background. It then asks for fine location on API 23 and later.
    public void setStartGcmRegister() {
        final String token = new MyFirebaseInstanceIDService().getFcmToken();

        if (token.equals("") == false && SessionState.getMyInfo(this) != null) {
            final MapActivity activity = this;
            mRegisterTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... param) {

                    GeofenceRepository.setMemberDevice((Context) activity, token, SessionState.getUsn(MapActivity.this));

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    mRegisterTask = null;
                }
            };
            mRegisterTask.execute(null, null, null);
        }

        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        PERMISSIONS_REQUEST_CODE_LOCATION);
            }
        }
    }

    // Refreshes each member's status fields through GeofenceRepository.getMemberInfo off the main
    // thread. Then, on the main thread, it reloads the stored list, redraws the alerts and
    // reselects selectedIndex.
    private class MemberRefreshTask extends AsyncTask<Void, Void, String[]> {

        @Override
        protected void onPostExecute(String[] result) {
            GeofenceRepository.setGperList(MapActivity.this);
            loadMemberList();

            updateProvisionAlert();
            updateValidDateView();

            try {
                selectMember(selectedIndex);
            } catch (Exception ex) {
            }
        }

        @Override
        protected String[] doInBackground(Void... Void) {
            for (int i = 0; i < memberList.size(); i++) {
                // Only status and validity fields are copied into the existing Group; the name,
                // Usn and other fields are kept.
                Group member = GeofenceRepository.getMemberInfo(MapActivity.this, 0, memberList.get(i).Usn);
                memberList.get(i).DeviceStatus = member.DeviceStatus;
                memberList.get(i).ProvisionStatus = member.ProvisionStatus;
                memberList.get(i).ProvisionValidDate = member.ProvisionValidDate;
                memberList.get(i).ValidDate = member.ValidDate;
                memberList.get(i).ServiceStop = member.ServiceStop;
                memberList.get(i).ServiceStop2 = member.ServiceStop2;
                memberList.get(i).ServiceStop2Cancel = member.ServiceStop2Cancel;
                memberList.get(i).ServiceStopCancel = member.ServiceStopCancel;
                memberList.get(i).ServiceCancel = member.ServiceCancel;
            }

            return null;
        }

    }


    // Rebuilds the member adapter from GeofenceRepository's list. Selection flags are not kept across this
    // rebuild.
    private void loadMemberList() {
        ArrayList<Group> new_list = new ArrayList<Group>();
        memberListAdapter = new MemberListAdapter(this, R.layout.family_bar_list, new_list);
        memberListView.setAdapter(memberListAdapter);

        ArrayList<Group> my_gper_list = GeofenceRepository.getMyGperList(this);

        // Stored Usns 5, 7, 5, 9 give adapter rows 5, 7, 9, so the stored entry at position 3
        // appears at adapter position 2.
        for (int i = 0; i < my_gper_list.size(); i++) {
            boolean is_exist = false;

            // Keeps only the first entry for each Usn. Any later duplicate is skipped, so adapter
            // positions can shift relative to GeofenceRepository's list.
            for (int k = 0; k < new_list.size(); k++) {
                if (my_gper_list.get(i).Usn == new_list.get(k).Usn) {
                    is_exist = true;
                }
            }

            if (is_exist == false) {
                new_list.add(my_gper_list.get(i));
            }
        }

        memberListAdapter.notifyDataSetChanged();
    }

    // Shows or hides the validity notice for selectedMember, and does nothing when there is none.
    // A non-GPERG member with ProvisionStatus STOP_CANCEL_REQUEST gets a plain notice. Stopped
    // states get a tappable notice that opens the extension request. Otherwise the expiry decides:
    // an empty ProvisionValidDate leaves the notice hidden, while a ProvisionValidDate in the past
    // shows the tappable notice.
    private void updateValidDateView() {
        if (selectedMember == null) return;

        TextView text_alert_gper_valid_date = (TextView) findViewById(R.id.text_alert_gper_valid_date);
        Group gper_info = selectedMember;

        // Hidden first, so each branch only has to show it.
        text_alert_gper_valid_date.setVisibility(View.GONE);

        if (!gper_info.GperType.equals("GPERG") && gper_info.ProvisionStatus.equals("STOP_CANCEL_REQUEST")) {
            text_alert_gper_valid_date.setVisibility(View.VISIBLE);
            text_alert_gper_valid_date.setText(R.string.gper_string_0159);
            text_alert_gper_valid_date.setClickable(false);
        } else if (gper_info.ProvisionStatus.equals("STOP1") || gper_info.ProvisionStatus.equals("STOP1_REQUEST") ||
                gper_info.ProvisionStatus.equals("STOP2") || gper_info.ProvisionStatus.equals("STOP2_REQUEST")) {
            text_alert_gper_valid_date.setVisibility(View.VISIBLE);
            text_alert_gper_valid_date.setText(getString(R.string.famy_string_0410));
            text_alert_gper_valid_date.setClickable(true);
            text_alert_gper_valid_date.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    GperPopupDialogs.displayPopupRequestExetension(MapActivity.this, selectedMember);
                }
            });
        } else if (gper_info.ProvisionStatus.equals("STOP1") && gper_info.ProvisionStatus.equals("STOP1_REQUEST") &&
                gper_info.ProvisionStatus.equals("STOP2") && gper_info.ProvisionStatus.equals("STOP2_REQUEST") &&
                gper_info.ProvisionStatus.equals("STOP1")) {
            text_alert_gper_valid_date.setVisibility(View.VISIBLE);
            text_alert_gper_valid_date.setText(getString(R.string.famy_string_0410));
            text_alert_gper_valid_date.setClickable(true);
            text_alert_gper_valid_date.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    GperPopupDialogs.displayPopupRequestExetension(MapActivity.this, selectedMember);
                }
            });

        } else if (gper_info.ProvisionValidDate.equals("")) {
            Date valid_date = new Date(gper_info.ValidDate);
            String month = (valid_date.getMonth() + 1) + "";
            String date = valid_date.getDate() + "";

            if (valid_date.getTime() < ((new Date()).getTime() + 5 * 24 * 60 * 60 * 1000) && valid_date.getTime() > (new Date()).getTime()) {
                GeofenceRepository.getIsSubscription(MapActivity.this, selectedMember.BleSn, AppConstants.SERVER_SETTINGS.SHOP_RETAIN_SUBSCRIPTION).Message.equals("C");
            }

            return;
        } else {
            Date valid_date = new Date(Long.parseLong(gper_info.ProvisionValidDate));
            String month = (valid_date.getMonth() + 1) + "";
            String date = valid_date.getDate() + "";

            // Same five-day rebuy window and steps as in updateProvisionAlert.
            if (valid_date.getTime() < ((new Date()).getTime() + 5 * 24 * 60 * 60 * 1000) && valid_date.getTime() > (new Date()).getTime()) {
                if (!GeofenceRepository.getIsSubscription(MapActivity.this, selectedMember.BleSn, AppConstants.SERVER_SETTINGS.SHOP_RETAIN_SUBSCRIPTION).Message.equals("C")) {
                    ResponseResult response = GeofenceRepository.getAutoRebuy(MapActivity.this, selectedMember.BleSn);
                    if (response.IsOk) {
                        if (response.IsOk) {
                            SessionState.getBalance(MapActivity.this);
                            Integer.parseInt(response.Message);
                        }
                    }
                }
            }

            // A date still in the future returns with the notice hidden.
            if (valid_date.getTime() >= (new Date()).getTime()) {
                return;
            }

            text_alert_gper_valid_date.setVisibility(View.VISIBLE);
            text_alert_gper_valid_date.setText(getString(R.string.famy_string_0410));
            text_alert_gper_valid_date.setClickable(true);
            text_alert_gper_valid_date.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    GperPopupDialogs.displayPopupRequestExetension(MapActivity.this, selectedMember);
                }
            });
        }

        text_alert_gper_valid_date.invalidate();
    }

    // Reverse-geocodes one point off the main thread and also stores it as the navigation target.
    // onPostExecute then writes the address to the address text and to currentAddress on the main
    // thread. Only the first argument is used.
    private class GeocodeTask extends AsyncTask<LatLng, Void, String[]> {
        String address;

        @Override
        protected void onPostExecute(String[] result) {
            TextView location_address = (TextView) findViewById(R.id.text_location_address);
            location_address.setText(address);

            currentAddress = address;
            super.onPostExecute(result);
        }

        @Override
        protected String[] doInBackground(LatLng... latlng) {
            address = MapSystem.getGeoCodeAddress(MapActivity.this, latlng[0].latitude, latlng[0].longitude, false);

            naviLatitude = latlng[0].latitude;
            naviLongitude = latlng[0].longitude;

            return null;
        }

    }

    // Requests the selected member's fixes since the last one known through
    // GeofenceRepository.requestLocationADay, stores them, then reloads and redraws the day on the
    // main thread. A null result gives the MainActivity_66 text instead of MainActivity_64; it
    // comes from having no member or from a null answer.
    private class LocationFetchTask extends AsyncTask<Void, Void, String[]> {
        LocationResult result;

        @Override
        protected void onPostExecute(String[] params) {
            AppUtil.setLog("onPostExecute");

            // Puts the spinner back on today after a fetch started by the refresh button.
            if (resetDaySelection) {
                daySpinner.setSelection(9);
                resetDaySelection = false;
            }

            String message = "";
            // The request time per member goes into LAST_REQUEST_LOCATION_TIME_<usn>, such as
            // LAST_REQUEST_LOCATION_TIME_42.
            if (result != null) {
                message = getString(R.string.MainActivity_64, selectedMember.Name);
                if (result.success) {
                    if (result.latitude != 0.0d && result.longitude != 0.0d) {
                        loadLocationList(selectedUsn, selectedDate, 0);
                    }
                }

                editor.putLong("LAST_REQUEST_LOCATION_TIME_" + selectedUsn, (new Date()).getTime());
                editor.commit();
            } else {
                message = getString(R.string.MainActivity_66);
            }

            if (selectedMember != null) {
                // The result toast appears only for members in mode 2.
                if (selectedMember.Mode == 2) {
                    Toast.makeText(MapActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            }

            updateValidDateView();

            // Closing and clearing the dialog lets selectMember start fetches again.
            if (progressDialog != null) {
                AppUtil.setLog("mProgressDialog is not null");
                AppUtil.setLog("progress dialog dismiss 1");
                progressDialog.dismiss();
                progressDialog = null;
            } else {
                AppUtil.setLog("mProgressDialog is null");
            }

            // The prev and next labels sit one day either side: a selectedDate of two days ago at
            // 23:59:59 labels three days ago and yesterday.
            Long set_date = selectedDate;
            Long before_set_date = set_date - 86400000;
            Long after_set_date = set_date + 86400000;

            loadLocationList(selectedUsn, set_date, 0);

            TextView before_day = (TextView) findViewById(R.id.text_location_day_prev);
            TextView after_day = (TextView) findViewById(R.id.text_location_day_next);

            before_day.setText(AppUtil.setDateToDisp(MapActivity.this, before_set_date, 20));
            after_day.setText(AppUtil.setDateToDisp(MapActivity.this, after_set_date, 20));

            before_day.setVisibility(View.VISIBLE);
            after_day.setVisibility(View.VISIBLE);

            if (new Date(selectedDate).getDay() + 9 == (new Date()).getDay()) {
                before_day.setVisibility(View.GONE);

            } else if (new Date(selectedDate).getDay() == (new Date()).getDay()) {
                after_day.setVisibility(View.GONE);
            }

            // min is the first LOCATION row, or -1; with -1, selectLocation only clears the info
            // row.
            int min = -1;

            if (locationListAdapter.getCount() > 0) {
                if (locationListAdapter.getCount() > 0) {
                    for (int i = 0; i < locationListAdapter.getCount(); i++) {
                        if (locationListAdapter.getItem(i).type.equals("LOCATION")) {
                            min = i;
                            break;
                        }
                    }
                }
            }

            // Old overlays are cleared before the path is redrawn.
            MapSystem.setMapCurrentLocationClear(MapActivity.this, mapSystem, mapHolder);
            MapSystem.setMapPathClear(MapActivity.this, mapSystem, mapHolder);

            drawLocationMarkers(min);
            selectLocation(min, true);

            super.onPostExecute(params);
        }

        @Override
        protected String[] doInBackground(Void... arg0) {
            AppUtil.setLog("doInBackground");

            // With no selection yet, the first adapter row is used. Without members the task ends,
            // and onPostExecute sees a null result.
            if (selectedMember == null) {
                if (memberListAdapter.items.size() > 0) {
                    selectedMember = memberListAdapter.getItem(0);
                } else {
                    return null;
                }
            }

            long last_check_date = AppUtil.getLastLocationtDate(MapActivity.this, selectedMember);
            AppUtil.setLog("LAST DATE : " + AppUtil.setDateToDisp(MapActivity.this, last_check_date, 15));
            // Spinner position -1, nothing selected, counts as 9, today.
            int select_index = daySpinner.getSelectedItemPosition();

            if (daySpinner.getSelectedItemPosition() < 0) {
                select_index = 9;
            }

            Date select_date = new Date();
            select_date.setHours(23);
            select_date.setMinutes(59);
            select_date.setSeconds(59);

            // End of the selected day: today at 23:59:59 moved back (9 - position) days, so
            // position 7 gives two days ago at 23:59:59.
            long h_temp = select_date.getTime() - ((9 - select_index) * 86400000);

            AppUtil.setLog("SELECT DATE : " + AppUtil.setDateToDisp(MapActivity.this, h_temp, 15));

            ArrayList<LocationInfo2> location_array = GeofenceRepository.getLocationInfo(MapActivity.this, selectedUsn, h_temp, 0);
            AppUtil.setLog("LOCATION ARRAY : " + location_array.size());

            long last_start_date = 0;
            if (location_array == null) {
                last_start_date = h_temp - 24 * 60 * 60 * 1000;
                AppUtil.setLog("location_array == null");
            } else if (location_array.size() > 0) {
                AppUtil.setLog("location_array.size() > 0");
                last_start_date = h_temp - 24 * 60 * 60 * 1000;
                // The start comes from the first entry whose status is not ON, OFF or SOS, so
                // statuses ON, SOS, then a stay at time t give t. If every entry has one of those
                // statuses, the start stays one day before h_temp.
                for (int i = 0; i < location_array.size(); i++) {
                    if (location_array.get(i).status.equals("ON") || location_array.get(i).status.equals("OFF") || location_array.get(i).status.equals("SOS")) {

                    } else {
                        last_start_date = location_array.get(i).inDate;
                        break;

                    }
                }
            } else {
                AppUtil.setLog("location_array.size() == 0");
                last_start_date = h_temp - 24 * 60 * 60 * 1000;
            }

            // The later of the two is used, so fixes already held are not asked for again.
            if (last_start_date > last_check_date) {
                last_check_date = last_start_date;
            }

            int usn = selectedUsn;

            // Requests the span from last_check_date to selectedDate for the member's Usn.
            result = GeofenceRepository.requestLocationADay(MapActivity.this, usn, last_check_date, selectedDate);
            if (result != null) {
                // ProgressDialog has to be created on the main thread, so it is posted there;
                // onPostExecute dismisses it.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        AppUtil.setLog("progress dialog show 2");

                        progressDialog = ProgressDialog.show(MapActivity.this, getString(R.string.Common_Alert),
                                getString(R.string.MainActivity_21));
                        progressDialog.setCancelable(true);
                    }
                });

                long now_time = (new Date()).getTime();
                database = DatabaseHelper.getInstance(MapActivity.this).getWritableDatabase();

                if (selectedMember.Mode == 2) {
                    String message = getString(R.string.MainActivity_65);
                    // Values are bound through ? placeholders, while the literals in between are
                    // the same for every row.
                    database.execSQL("INSERT INTO message VALUES (null, ?, ?, ?, 13001, 20001, '', '', ?, ? , 0, 0 )",
                            new Object[]{messageGroupSn, SessionState.getUsn(MapActivity.this), usn, message, now_time});
                }

                // Fixes are stored only when the result reports success, together with the range
                // it covered.
                if (result.success) {
                    GeofenceRepository.updateMemberProtectionLocation(MapActivity.this, usn, result.fromDate, result.toDate, result.locations);
                }
            }

            return null;
        }
    }
}
