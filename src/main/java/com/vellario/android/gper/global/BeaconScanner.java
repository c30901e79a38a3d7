/*
 * Turns raw BLE advertisements into BeaconDevice records, files them into shared maps, and runs
 * timed checks that decide when a beacon has entered or left a geofence. The constructor sets up
 * the shared static state: it stores the application context, loads settings from the "mypref"
 * preferences, picks a scanner by SDK level and may start the static geofence timer.
 * setBleScanInfo handles each scan result; it calls parseBeacon to decode the iBeacon frame and
 * its packed bits, then updates BleService's maps and the geofence maps. Handler loops built by
 * setBleGeofenceThread and setBleStaticGeofenceThread drop beacons that have gone quiet and
 * trigger exit handling, with the first two checks on each tick counter used only as warm-up.
 */
package com.vellario.android.gper.global;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;

import com.vellario.android.gper.global.config.AppConstants;
import com.vellario.android.gper.global.model.BeaconDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

/**
 * All state is static, so every instance and every static caller share one set of maps, counters
 * and scanners, and a new instance overwrites the settings read by the previous one.
 */
@SuppressLint({ "NewApi", "DefaultLocale" })
public class BeaconScanner {
    // Set only by the constructor; the static start, stop, broadcast and geofence paths read it,
    // so they rely on an instance having been built.
    static Context appContext = null;

    // Keyed by MAC address; setBleScanInfo keeps the first BluetoothDevice seen for each address
    // and never replaces it.
    public static HashMap<String, BluetoothDevice> mBluetoothDeviceList = new HashMap<String, BluetoothDevice>();

    // Beacons counted as inside a LINK geofence, keyed by BeaconSn as a decimal string;
    // checkBleGeofenceOut removes them by the same key once they go quiet.
    static HashMap<String, BeaconDevice> geofenceBeacons = new HashMap<String, BeaconDevice>();
    // Same key scheme, for LINK beacons with a non-zero Action while partnerSn is positive.
    static HashMap<String, BeaconDevice> staticGeofenceBeacons = new HashMap<String, BeaconDevice>();
    // Lookup key is BeaconSn, an underscore, then Type, for example "67_LINK"; a missing rule
    // means no enter or exit handling for that beacon.
    static HashMap<String, GeofenceRule> geofenceRules = new HashMap<String, GeofenceRule>();

    // Read from preferences in the constructor; above zero, the static timer starts at
    // construction and LINK beacons with an Action are tracked in staticGeofenceBeacons.
    static int partnerSn = 0;

    // Counts calls to checkBleGeofenceOut; while it is 0 or 1 those calls only count and
    // checkBleGeofenceIn ignores new beacons, giving a two-tick warm-up.
    static int geofenceTicks = 0;
    // Same warm-up counter for checkBleStaticGeofenceOut; it also lets the static timer stop once
    // past warm-up with no beacons left.
    static int staticGeofenceTicks = 0;

    // If any of these three flags is set, setBleScanInfo broadcasts every beacon it handles
    // outside its LINK-with-Action branch.
    static boolean linkBroadcastEnabled = false;
    static boolean gperBroadcastEnabled = false;
    static boolean otherBroadcastEnabled = false;
    // Lets setBleGeofenceInit start the geofence loop only once, until the constructor clears it
    // again.
    static boolean geofenceInitialized = false;
    // True while a static geofence callback is pending; checkBleStaticIn restarts the loop when it
    // is false.
    static boolean staticGeofenceRunning = false;
    // Threshold for getBleGagePerRange(accuracy, 10), a 0 to 10 score; starts at sensitivity and
    // drops to 0 when too many readings report RSSI 127.
    static int minGagePercent = 0;
    static int sensitivity = 0;
    // Milliseconds; the constructor replaces this default with the stored seconds times 1000, so
    // the default 5 gives 5000. It is both the geofence loop period and the silence after which a
    // beacon counts as gone, in the plain and static checks alike.
    static int geofenceDurationMs = 10000;
    // Period of the static loop in milliseconds; the static timeout itself uses
    // geofenceDurationMs.
    static int staticGeofenceDelayMs = 20000;
    // scanCount counts accepted beacons since the last geofence tick and maxRssiCount those among
    // them reporting RSSI 127; the geofence loop resets both.
    static int scanCount = 0;
    static int maxRssiCount = 0;

    // Cached SDK level so every call picks the same scanner the constructor created.
    static int sdkVersion = 0;

    static BleScanner lollipopScanner;
    static LegacyBleScanner legacyScanner;

    static boolean scanReady;

    // Preferences are read once here; later changes have no effect until a new instance is built.
    public BeaconScanner(Context context) {
        appContext = context;
        SharedPreferences pref = context.getSharedPreferences("mypref", 0);
        sensitivity = pref.getInt("SETTING_BLE_GEOFENCE_SENSITIVITY", 0);
        geofenceDurationMs = pref.getInt("SETTING_BLE_GEOFENCE_DURATION", 5) * 1000;
        minGagePercent = sensitivity;
        geofenceInitialized = false;
        staticGeofenceRunning = false;
        partnerSn = pref.getInt("PARTNER_SN", 0);

        sdkVersion = Build.VERSION.SDK_INT;
        // SDK 21 and above get BleScanner, 18 to 20 get LegacyBleScanner, and below 18 neither, so
        // start calls return false.
        if (sdkVersion >= 21) {
            lollipopScanner = new BleScanner(appContext);
        } else if (sdkVersion >= 18) {
            legacyScanner = new LegacyBleScanner(appContext);
        }

        // Starts the static timer at once for a known partner; otherwise it first starts on a
        // static sighting in checkBleStaticIn.
        if (partnerSn > 0) {
            setBleStaticGeofenceThread(context);
        }
    }


    /**
     * 비콘 스캔을 시작한다.
     *
     * @return true : 성공 - false : 실패
     */
    public static boolean startBeacon(boolean rescan) {
        // Returns false without scanning when the device check fails or no scanner was created, as
        // on SDK below 18; otherwise returns the chosen scanner's result.
        if (!AppUtil.checkDeviceApi18(appContext)) return false;

        if (lollipopScanner != null && sdkVersion >= 21) {
            return lollipopScanner.startBleScan(rescan);
        } else if (legacyScanner != null && sdkVersion >= 18) {
            return legacyScanner.startBleScan(rescan);
        }

        return false;
    }


    /**
     * 비콘 스캔을 시작한다.
     *
     * @return true : 성공 - false : 실패
     */
    public static boolean startBeacon(Context context, boolean rescan) {
        // Same as the one-argument form, except the device check uses the caller's context instead
        // of the stored one.
        if (!AppUtil.checkDeviceApi18(context)) return false;

        if (lollipopScanner != null && sdkVersion >= 21) {
            return lollipopScanner.startBleScan(rescan);
        } else if (legacyScanner != null && sdkVersion >= 18) {
            return legacyScanner.startBleScan(rescan);
        }

        return false;
    }


    /**
     * 비콘 스캔을 중지한다.
     */
    public static void stopBeacon(boolean rescan) {
        // Does nothing when the device check fails or no scanner exists.
        if (!AppUtil.checkDeviceApi18(appContext)) return;

        if (lollipopScanner != null && sdkVersion >= 21) {
            lollipopScanner.stopBleScan(rescan);
        } else if (legacyScanner != null && sdkVersion >= 18) {
            legacyScanner.stopBleScan(rescan);
        }
    }


    /**
     * 스캔 재시작
     */
    public void restartBeacon(boolean forceRun) {
        // Instance method, but it acts on the same static scanners as the static start and stop
        // calls.
        if (!AppUtil.checkDeviceApi18(appContext)) return;

        if (lollipopScanner != null && sdkVersion >= 21) {
            lollipopScanner.restartBleScan(forceRun);
        } else if (legacyScanner != null && sdkVersion >= 18) {
            legacyScanner.restartBleScan(forceRun);
        }
    }



    /**
     * 마지막으로 스캔된 비콘 데이터 반환
     */
    static BluetoothDevice lastBleDevice = null;

    // Returns the last device passed to setBleScanInfo, recorded before any name or frame
    // filtering, or null before the first scan result.
    public static BluetoothDevice getBleDevice() {
        return lastBleDevice;
    }



    /**
     * BLE2 스캔 되면
     */
    static BeaconDevice parseBeacon(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Returns null unless checkBeaconUUID yields a type, so devName must be non-null. A device
        // named "GPER" qualifies even with no iBeacon frame; its bit arrays then stay zero, so
        // SOS, battery, action and BeaconSn all decode to 0.
        BeaconDevice dev = new BeaconDevice();
        boolean check = false;
        int startByte = 2;
        // Tries frame offsets 2 to 5 for the iBeacon type byte 0x02 and length byte 0x15, and
        // requires 25 bytes past the offset so the UUID, major, minor and TX power reads stay in
        // bounds. With no match startByte ends at 6 and check stays false.
        while (startByte <= 5) {
            if (startByte + 24 < scanRecord.length &&
                    (scanRecord[startByte + 2] & 0xff) == 2 && //Identifies an iBeacon
                    (scanRecord[startByte + 3] & 0xff) == 21) //Identifies iBeacon
            {
                check = true;
                break;
            } else {
                startByte++;
            }
        }

        String uuid = "";
        int major = 0;
        int major2 = 0;

        int[] majorBit = new int[16];
        int[] minorBits = new int[16];

        if (check) {
            byte[] proximityUuidBytes = new byte[16];
            // The UUID is the 16 bytes from offset+4, printed as uppercase hex grouped 8-4-4-4-12,
            // the form it must have in SERVER_SETTINGS.BEACON_UUID to match.
            System.arraycopy(scanRecord, startByte + 4, proximityUuidBytes, 0, 16);
            String hexString = toHex(proximityUuidBytes);

            StringBuilder sb = new StringBuilder();
            sb.append(hexString.substring(0, 8));
            sb.append("-");
            sb.append(hexString.substring(8, 12));
            sb.append("-");
            sb.append(hexString.substring(12, 16));
            sb.append("-");
            sb.append(hexString.substring(16, 20));
            sb.append("-");
            sb.append(hexString.substring(20, 32));
            uuid = sb.toString();
            // Big-endian 16-bit values: major from offset+20 and 21, the minor field (major2) from
            // offset+22 and 23; bytes 0x0C and 0x0B give 3083.
            major = ((scanRecord[startByte + 20] & 0xff) * 256) + (scanRecord[startByte + 21] & 0xff);
            major2 = ((scanRecord[startByte + 22] & 0xff) * 256) + (scanRecord[startByte + 23] & 0xff);
            // Each becomes 16 entries, most significant bit first.
            majorBit = toBitArray(major, 16);
            minorBits = toBitArray(major2, 16);
        }

        String devName = device.getName();
        String devType = checkBeaconUUID(uuid, devName);

        if (devType != null) {

            // bitarr is the 32-bit value major*65536 + minor with bit 0 first: indexes 0 to 15 are
            // minor bits, 16 to 31 major bits. Worked case: major 1 and minor 0x0C0B give SOS 1,
            // battery 1, action 1 and BeaconSn 64 + 3 = 67.
            int[] bitarr = concatBits(majorBit, minorBits);

            int isSos = parseSos(bitarr);
            int battery = parseBattery(bitarr);
            int beaconSn = parseBeaconSn(bitarr);
            int action = parseAction(bitarr);

            int minor = 0;

            dev.UUID = uuid;
            dev.MacAddress = device.getAddress();
            dev.DeviceName = devName;
            dev.Type = devType;
            // GroupSn and Usn are always 0 from a parse.
            dev.GroupSn = minor;
            dev.Usn = 0;
            dev.BeaconSn = beaconSn;
            dev.Battery = battery;
            dev.IsSOS = isSos;
            dev.Action = action;
            dev.Rssi = rssi;
            // TX power is a signed byte
            dev.Power = startByte + 24 < scanRecord.length ? scanRecord[startByte + 24] : 0;
            // Accuracy keeps the raw calcDistance estimate; Distance buckets the same estimate to
            // 3, 2 or 1.
            dev.Accuracy = calcDistance(dev.Power, rssi, 1);
            dev.Distance = getDataDistance(dev.Power, dev.Rssi, 1);
            dev.BinaryMap = Arrays.toString(bitarr);
        } else {
            dev = null;
        }

        return dev;
    }

    // Bit 0 of the minor field, so 0 or 1.
    private static int parseSos(int[] bitarr) {
        return bitarr[0];
    }

    // Minor bits 2 and 1 read as a two-bit number, 0 to 3.
    private static int parseBattery(int[] bitarr) {
        String bStr = "" + bitarr[2] + bitarr[1];
        int power = 0;

        try {
            power = Integer.parseInt(bStr, 2);
        } catch (NumberFormatException e) {
        }

        return power;
    }

    // Bits 31 down to 10 as 22 binary digits, which equals the combined value shifted right by 10:
    // the major field times 64 plus the top 6 minor bits.
    private static int parseBeaconSn(int[] bitarr) {
        String bStr = "";

        for (int i = bitarr.length - 1; i >= 10; i--) {
            bStr = bStr + bitarr[i];
        }

        int beaconSn = Integer.parseInt(bStr, 2);
        return beaconSn;
    }

    // Minor bits 5, 4 and 3 as a three-bit number, 0 to 7; setBleScanInfo routes non-zero values
    // separately and checkBleStaticIn pairs 2 with 3.
    private static int parseAction(int[] bitarr) {
        String bStr = "" + bitarr[5] + bitarr[4] + bitarr[3];
        int action = 0;

        try {
            action = Integer.parseInt(bStr, 2);
        } catch (NumberFormatException e) {
        }

        return action;
    }

    // Writes arr2 reversed and then arr1 reversed, so MSB-first inputs give an LSB-first result
    // with arr2 as the low half; parseBeacon passes the minor bits as arr2.
    private static int[] concatBits(int[] arr1, int[] arr2) {
        int[] arr3 = new int[arr1.length + arr2.length];

        int itmp = 0;
        for (int i = arr2.length - 1; i >= 0; i--) {
            arr3[itmp] = arr2[i];
            itmp++;
        }

        for (int i = arr1.length - 1; i >= 0; i--) {
            arr3[itmp] = arr1[i];
            itmp++;
        }

        return arr3;
    }

    // Left-pads the binary form with zeros to maxCount entries, MSB at index 0; 5 with 16 gives
    // thirteen 0s then 1, 0, 1. Inputs here come from two bytes, so they never exceed 16 bits.
    private static int[] toBitArray(int majorInt, int maxCount) {
        int[] bitarr = new int[maxCount];

        String bitstr = Integer.toBinaryString(majorInt);
        char[] charArr = bitstr.toCharArray();

        int plus = maxCount - charArr.length;

        for (int i = maxCount - 1; i >= 0; i--) {

            if (maxCount == charArr.length) {
                bitarr[i] = Integer.parseInt(String.valueOf(charArr[i]));
            } else {
                int loc = i - plus;

                if (loc >= 0) {
                    bitarr[i] = Integer.parseInt(String.valueOf(charArr[loc]));
                } else {
                    bitarr[i] = 0;
                }
            }
        }

        return bitarr;
    }

    // Two uppercase hex digits per byte, high nibble first; masking with 0xFF keeps negative bytes
    // from shifting to an index outside the table.
    private static String toHex(byte[] bytes) {
        char[] hexArray = "0123456789ABCDEF".toCharArray();

        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];

        }

        return new String(hexChars);
    }

    // Estimated distance from TX power and RSSI
    private static double calcDistance(int txPower, int rssi, int floor) {
        // Both values are integer-divided by floor first; callers pass 1, so that changes nothing.
        // When rssi over txPower is below 1 the result is that ratio to the 10th power; otherwise
        // a power curve using the fixed -59 in place of txPower. Example: txPower -59 and rssi -70
        // give ratio 1.19 and about 3.47; rssi -50 gives about 0.19.
        if (floor == 0) return 0;

        rssi = rssi / floor;
        txPower = txPower / floor;

        double ratio = rssi * 1.0 / txPower;
        if (ratio < 1.0) {
            return Math.pow(ratio, 10);
        } else {
            return 0.89976 * Math.pow(rssi * 1.0 / -59.0, 7.7095) + 0.111;
        }
    }



    private static void sendGeofenceNotification(Context context, String type, boolean notify, int minDuration, int isSos, String zoneName, String title, String message) {
        SharedPreferences pref = context.getSharedPreferences("mypref", 0);
        boolean push = pref.getBoolean("SETTING_NOTIFY_PUSH", true);
        boolean popup = pref.getBoolean("SETTING_NOTIFY_POPUP", false);
        boolean sound = pref.getBoolean("SETTING_NOTIFY_SOUND", true);
        boolean vibrate= pref.getBoolean("SETTING_NOTIFY_VIBRATE", true);

        if (push) {
            long when = System.currentTimeMillis();

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            String appName = context.getString(R.string.app_name);
        }

    }






    // A device named exactly "GPER" is typed "GPER" with no UUID check; other names get the Type
    // of the first BEACON_UUID entry whose UUID matches, or null when none does, which makes
    // parseBeacon discard the scan.
    public static String checkBeaconUUID(String uuid, String devName) {

        String type = null;

        if (devName.equals("GPER")) {
            return "GPER";
        }

        for (int i = 0; i < AppConstants.SERVER_SETTINGS.BEACON_UUID.size(); i++) {
            if (AppConstants.SERVER_SETTINGS.BEACON_UUID.get(i).UUID.equals(uuid)) {
                type = AppConstants.SERVER_SETTINGS.BEACON_UUID.get(i).Type;
                break;
            }
        }
        return type;
    }


    // Common Methods

    public static int getDataDistance(int txPower, int rssi, int floor) {
        // Maps the estimate to a coarse level: under 3 gives 3, 3 up to 6 gives 2, and 6 or more,
        // a negative value or floor 0 give 1. The -70 against -59 example, about 3.47, lands on 2.
        if (floor == 0) return 1;

        double temp = calcDistance(txPower, rssi, floor);

        if (temp < 0) return 1;
        if (temp < 3) return 3;
        if (temp < 6) return 2;
        return 1;
    }

    public static int getBleGagePerRange(double accuracy, int maxWidth) {
        // The score falls by 5 per unit of accuracy from 101, is clamped at 0, then scaled to
        // maxWidth and truncated. With maxWidth 10, accuracy 3.47 gives 83.6 and then 8; accuracy
        // 0 gives 10.
        double result = 101 - (accuracy * 5);
        if (result < 0) result = 0;

        if (maxWidth != 0) {
            result = maxWidth * result / 100;
        } else {
            result = 0;
        }

        return (int) result;
    }

    public static void setBleGeofenceThread(final Context context) {
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one; each tick posts a fresh one-shot callback.
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            public void run() {
                // The loop continues only while BleService.scanPaused is true; if it is false at a
                // tick the loop ends, and setBleGeofenceInit will not restart it until the
                // constructor clears geofenceInitialized.
                if (BleService.scanPaused) {
                    // Resets the RSSI-127 statistics so each period judges readings afresh;
                    // minGagePercent is not restored here.
                    scanCount = 0;
                    maxRssiCount = 0;
                    checkBleGeofenceOut(context);
                    setBleGeofenceThread(context);
                }
            }
        }, geofenceDurationMs);
    }

    public static void setBleStaticGeofenceThread(final Context context) {
        // Marked running before posting so checkBleStaticIn does not start a second chain.
        staticGeofenceRunning = true;
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            public void run() {
                checkBleStaticGeofenceOut(context);
                // Stops once staticGeofenceTicks reaches 2 and no static beacons remain, clearing
                // the flag; otherwise posts the next tick. The counter is never reset, so the
                // first chain runs at least two ticks while later ones can stop after one.
                if (staticGeofenceTicks >= 2 && staticGeofenceBeacons.size() == 0) {
                    staticGeofenceRunning = false;
                } else {
                    setBleStaticGeofenceThread(context);
                }
            }
        }, staticGeofenceDelayMs);
    }

    public static void setBleGeofenceInit(Context context) {
        // Starts the loop only if BleService.scanPaused is true at call time, otherwise a later
        // call may try again; the immediate check counts as the first warm-up tick.
        if (!geofenceInitialized) {
            if (BleService.scanPaused) {
                geofenceInitialized = true;
                checkBleGeofenceOut(context);
                setBleGeofenceThread(context);
            }
        }
    }

    public static void checkBleGeofenceIn(Context context, BeaconDevice dev) {
        // Skipped until checkBleGeofenceOut has run twice; since this runs only when a beacon is
        // first inserted, a beacon first seen during warm-up gets no IN handling for that stay.
        if (geofenceTicks <= 1) {
            return;
        }

        GeofenceRule settings = geofenceRules.get(dev.BeaconSn + "_" + dev.Type);

        if (settings != null) {
            int minDuration = settings.groupSn;

            // IN needs a positive groupSn and checkIn; OUT below uses checkOut instead.
            if (minDuration > 0 && settings.checkIn) {
                // Rule fields go in positionally: alertVolume as notify, groupSn as minDuration,
                // usn as isSos, deviceName as zoneName and memberName as title.
                sendGeofenceNotification(context, "IN", settings.alertVolume, minDuration, settings.usn, settings.deviceName, settings.memberName, "");
            }
        }
    }

    public static void checkBleGeofenceOut(Context context) {
        // The first two calls only advance the counter, so beacons collected during warm-up are
        // neither pruned nor reported.
        if (geofenceTicks <= 1) {
            geofenceTicks++;
            return;
        }
        long timeStamp = new Date().getTime();
        // Expired entries are copied out and removed after the iteration, since removing through
        // the map while iterating its entry set would throw ConcurrentModificationException;
        // BeaconSn and Type are all the rule lookup needs.
        ArrayList<BeaconDevice> cleared = new ArrayList<BeaconDevice>();

        if (geofenceBeacons != null && geofenceBeacons.size() > 0) {
            Iterator<Entry<String, BeaconDevice>> iterator = geofenceBeacons.entrySet().iterator();

            while (iterator.hasNext()) {
                Entry<String, BeaconDevice> entry = iterator.next();
                long diff = timeStamp - entry.getValue().LastDate;

                // With 5000 ms, a beacon last heard 6000 ms ago is cleared and one heard 5000 ms
                // ago stays.
                if (diff > geofenceDurationMs) {
                    BeaconDevice oldDevice = new BeaconDevice();
                    oldDevice.BeaconSn = entry.getValue().BeaconSn;
                    oldDevice.Type = entry.getValue().Type;
                    cleared.add(oldDevice);
                }
            }

            if (cleared.size() > 0) {
                for (int i = 0; i < cleared.size(); i++) {
                    // Removal key is the decimal BeaconSn, the same string setBleScanInfo uses
                    // when inserting.
                    geofenceBeacons.remove("" + cleared.get(i).BeaconSn);
                }
            }
        }

        // Runs only for beacons cleared on this tick, so each departure is handled once.
        for (int i = 0; i < cleared.size(); i++) {
            GeofenceRule settings = geofenceRules.get(cleared.get(i).BeaconSn + "_" + cleared.get(i).Type);

            if (settings != null) {
                int minDuration = settings.groupSn;

                if (minDuration > 0 && settings.checkOut) {
                    sendGeofenceNotification(context, "OUT", settings.alertVolume, minDuration, settings.usn, settings.deviceName, settings.memberName, "");
                }
            }
        }

        geofenceTicks++;
    }

    public static void checkBleStaticIn(Context context, BeaconDevice beacon) {
        // Restarts the static loop if it had stopped, so expiry checks resume as soon as a beacon
        // appears.
        if (!staticGeofenceRunning) setBleStaticGeofenceThread(context);

        int myAction = beacon.Action;

        // Action 2 and 3 beacons pair up: the new beacon is matched against each stored beacon of
        // the other action, and every pair is written as the Action 2 BeaconSn, a dash, then the
        // Action 3 BeaconSn, whichever side is new. The new beacon is already stored when this
        // runs but never pairs with itself, since the actions differ.
        if (myAction == 2) {
            ArrayList<String> allPairs = new ArrayList<String>();

            if (staticGeofenceBeacons != null && staticGeofenceBeacons.size() > 0) {
                Iterator<Entry<String, BeaconDevice>> iterator = staticGeofenceBeacons.entrySet().iterator();

                while (iterator.hasNext()) {
                    Entry<String, BeaconDevice> entry = iterator.next();

                    if (entry.getValue().Action == 3) {
                        allPairs.add(beacon.BeaconSn + "-" + entry.getValue().BeaconSn);
                    }
                }

                if (allPairs.size() > 0) {

                }
            }

        } else if (myAction == 3) {
            ArrayList<String> allPairs = new ArrayList<String>();

            if (staticGeofenceBeacons != null && staticGeofenceBeacons.size() > 0) {
                Iterator<Entry<String, BeaconDevice>> iterator = staticGeofenceBeacons.entrySet().iterator();

                while (iterator.hasNext()) {
                    Entry<String, BeaconDevice> entry = iterator.next();

                    if (entry.getValue().Action == 2) {
                        allPairs.add(entry.getValue().BeaconSn + "-" + beacon.BeaconSn);
                    }
                }
            }

        } else {
            ArrayList<BeaconDevice> oneBeacon = new ArrayList<BeaconDevice>();
            oneBeacon.add(beacon);
        }
    }

    public static void checkBleStaticOut(Context context, ArrayList<BeaconDevice> outLoners) {
            // Of the beacons that just expired from the static map, keeps those with Action 1.
            ArrayList<BeaconDevice> loners = new ArrayList<BeaconDevice>();

            for (int i = 0; i < outLoners.size(); i++) {
                if (outLoners.get(i).Action == 1) {
                    loners.add(outLoners.get(i));
                }
            }
    }

    public static void checkBleStaticGeofenceOut(Context context) {
        // Same two-call warm-up as checkBleGeofenceOut, on its own counter.
        if (staticGeofenceTicks <= 1) {
            staticGeofenceTicks++;
            return;
        }
        long timeStamp = new Date().getTime();
        ArrayList<BeaconDevice> cleared = new ArrayList<BeaconDevice>();

        if (staticGeofenceBeacons != null && staticGeofenceBeacons.size() > 0) {
            Iterator<Entry<String, BeaconDevice>> iterator = staticGeofenceBeacons.entrySet().iterator();

            while (iterator.hasNext()) {
                Entry<String, BeaconDevice> entry = iterator.next();
                long diff = timeStamp - entry.getValue().LastDate;

                // The static map uses the geofenceDurationMs timeout, not staticGeofenceDelayMs,
                // so with defaults a beacon is dropped after 5 s of silence but checked only every
                // 20 s.
                if (diff > geofenceDurationMs) {
                    BeaconDevice oldDevice = new BeaconDevice();
                    oldDevice.BeaconSn = entry.getValue().BeaconSn;
                    oldDevice.Type = entry.getValue().Type;
                    // Action is copied too because checkBleStaticOut filters on it.
                    oldDevice.Action = entry.getValue().Action;
                    cleared.add(oldDevice);
                }
            }


            if (cleared.size() > 0) {
                for (int i = 0; i < cleared.size(); i++) {
                    staticGeofenceBeacons.remove("" + cleared.get(i).BeaconSn);
                }

                // Called only when something expired on this tick.
                checkBleStaticOut(context, cleared);
            }

        }

        staticGeofenceTicks++;
    }


    /**
     * 비콘에서 iBeacon 프로토콜의 수신신호를 포함하는 Scan 신호가 수신되면
     * iBeacon 정보를 파싱해 iBeacon 객체를 생성한다.
     *
     * @param device     수신된 스캔 신호의 Bluetooth Device 객체
     * @param rssi       수신된 스캔 신호의 RSSI 신호강도
     * @param scanRecord iBeacon 프로토콜 의 수신신호 데이터
     */
    public static void setBleScanInfo(BluetoothDevice device, int rssi, byte[] scanRecord) {
        lastBleDevice = device;
        AppUtil.setLog("device getName : "+ device.getName());

        // Unnamed devices are dropped first so the equals calls below and in checkBeaconUUID never
        // see null.
        if (device.getName() == null) {
            return;
        }
        if (!(device.getName().equals("LINK") || device.getName().equals("GPER") || device.getName().equals("GPERG"))) {
            return;
        }

        BeaconDevice beacon = parseBeacon(device, rssi, scanRecord);
        // BeaconSn 0 and 1 are rejected, which also drops a GPER-named device without an iBeacon
        // frame.
        if (beacon == null || beacon.BeaconSn <= 1) return;

        long timeStamp = new Date().getTime(); // now, in milliseconds

        if (mBluetoothDeviceList == null) {
            mBluetoothDeviceList = new HashMap<>();
        }

        if (mBluetoothDeviceList.get(beacon.MacAddress) == null) {
                mBluetoothDeviceList.put(beacon.MacAddress, device);
        }

        // Only accepted beacons reach these counters.
        scanCount++;

        if (beacon.Rssi == 127) {
            maxRssiCount++;
        }

        // More than 30% of readings at RSSI 127 after more than 3 scans turns the range threshold
        // off: 2 of 4 gives 0.5, setting minGagePercent to 0, while 1 of 4 gives 0.25 and leaves
        // it. The float cast keeps the ratio from truncating to 0, and the threshold stays 0 until
        // a new instance resets it.
        if ((float)maxRssiCount/scanCount > 0.3 && scanCount > 3) {
            minGagePercent = 0;
        }


        // LINK beacons with a non-zero Action take this branch alone; they never reach the plain
        // geofence map, the broadcast or the SOS step below.
        if (beacon.DeviceName.equals("LINK") && beacon.Action > 0) {
            if (BleService.beaconsThird == null) {
                BleService.beaconsThird = new HashMap<>();
            }

            // A new BeaconSn stores this parsed object with ReceiveCount 1 and both dates set to
            // now; a known one only has IsSOS, Battery, Rssi, Power and LastDate refreshed and
            // ReceiveCount raised, so Action, Accuracy and Distance keep their first values. Every
            // map below repeats this, with geofenceBeacons also refreshing UUID.
            if (BleService.beaconsThird.get(beacon.BeaconSn+"") == null) {
                beacon.ReceiveCount = 1;
                beacon.FindDate = timeStamp;
                beacon.LastDate = timeStamp;
                BleService.beaconsThird.put(beacon.BeaconSn+ "", beacon);
            } else {
                BleService.beaconsThird.get(beacon.BeaconSn + "").IsSOS = beacon.IsSOS;
                BleService.beaconsThird.get(beacon.BeaconSn + "").Battery = beacon.Battery;
                BleService.beaconsThird.get(beacon.BeaconSn + "").Rssi = beacon.Rssi;
                BleService.beaconsThird.get(beacon.BeaconSn + "").Power = beacon.Power;
                BleService.beaconsThird.get(beacon.BeaconSn + "").LastDate = timeStamp;
                BleService.beaconsThird.get(beacon.BeaconSn + "").ReceiveCount++;

            }

            // Static tracking needs a partner and a range score at or above minGagePercent.
            if ((partnerSn > 0) && (getBleGagePerRange(beacon.Accuracy, 10) >= minGagePercent)) {


                if (staticGeofenceBeacons == null) {
                    staticGeofenceBeacons = new HashMap<>();
                }

                // If this beacon was also new to beaconsThird, both maps now hold the same object,
                // so each update through either map changes it for both, ReceiveCount included.
                if (staticGeofenceBeacons.get(beacon.BeaconSn + "") == null) {
                    beacon.ReceiveCount = 1;
                    beacon.FindDate = timeStamp;
                    beacon.LastDate = timeStamp;
                    staticGeofenceBeacons.put(beacon.BeaconSn + "", beacon);
                    checkBleStaticIn(appContext, beacon);
                } else {
                    staticGeofenceBeacons.get(beacon.BeaconSn + "").IsSOS = beacon.IsSOS;
                    staticGeofenceBeacons.get(beacon.BeaconSn + "").Battery = beacon.Battery;
                    staticGeofenceBeacons.get(beacon.BeaconSn + "").Rssi = beacon.Rssi;
                    staticGeofenceBeacons.get(beacon.BeaconSn + "").Power = beacon.Power;
                    staticGeofenceBeacons.get(beacon.BeaconSn + "").LastDate = timeStamp;
                    staticGeofenceBeacons.get(beacon.BeaconSn + "").ReceiveCount++;
                    // FindDate is reset to now on any scan more than 60000 ms after it, so it does
                    // not keep the first sighting.
                    if ((timeStamp - staticGeofenceBeacons.get(beacon.BeaconSn + "").FindDate) > 60000) {
                        staticGeofenceBeacons.get(beacon.BeaconSn + "").FindDate = timeStamp;
                    }
                }
            }


        } else {

            // Type "GPER", which any device named GPER gets, goes to beaconsSecond; every other
            // Type goes to beaconsFirst.
            if (beacon.Type.equals("GPER")) {
                if (BleService.beaconsSecond == null) {
                    BleService.beaconsSecond = new HashMap<String, BeaconDevice>();
                }

                if (BleService.beaconsSecond.get(beacon.BeaconSn + "") == null) {
                    beacon.ReceiveCount = 1;
                    beacon.FindDate = timeStamp;
                    beacon.LastDate = timeStamp;
                    BleService.beaconsSecond.put(beacon.BeaconSn + "", beacon);
                } else {
                    BleService.beaconsSecond.get(beacon.BeaconSn + "").IsSOS = beacon.IsSOS;
                    BleService.beaconsSecond.get(beacon.BeaconSn + "").Battery = beacon.Battery;
                    BleService.beaconsSecond.get(beacon.BeaconSn + "").Rssi = beacon.Rssi;
                    BleService.beaconsSecond.get(beacon.BeaconSn + "").Power = beacon.Power;
                    BleService.beaconsSecond.get(beacon.BeaconSn + "").LastDate = timeStamp;
                    BleService.beaconsSecond.get(beacon.BeaconSn + "").ReceiveCount++;
                }

            } else {

                if (BleService.beaconsFirst == null) {
                    BleService.beaconsFirst = new HashMap<>();
                }

                if (BleService.beaconsFirst.get(beacon.BeaconSn + "") == null) {
                    beacon.ReceiveCount = 1;
                    beacon.FindDate = timeStamp;
                    beacon.LastDate = timeStamp;
                    BleService.beaconsFirst.put(beacon.BeaconSn + "", beacon);
                } else {
                    BleService.beaconsFirst.get(beacon.BeaconSn + "").IsSOS = beacon.IsSOS;
                    BleService.beaconsFirst.get(beacon.BeaconSn + "").Battery = beacon.Battery;
                    BleService.beaconsFirst.get(beacon.BeaconSn + "").Rssi = beacon.Rssi;
                    BleService.beaconsFirst.get(beacon.BeaconSn + "").Power = beacon.Power;
                    BleService.beaconsFirst.get(beacon.BeaconSn + "").LastDate = timeStamp;
                    BleService.beaconsFirst.get(beacon.BeaconSn + "").ReceiveCount++;
                }
            }

		/*
         *  지오펜스 결과를 리턴
		 */

            if ((beacon.DeviceName.equals("LINK")) && (getBleGagePerRange(beacon.Accuracy, 10) >= minGagePercent)) {

                // Only LINK beacons with Action 0 and a range score at or above minGagePercent
                // reach the geofence map.
                if (geofenceBeacons == null) {
                    geofenceBeacons = new HashMap<String, BeaconDevice>();
                }

                if (geofenceBeacons.get(beacon.BeaconSn + "") == null) {
                    beacon.ReceiveCount = 1;
                    beacon.FindDate = timeStamp;
                    beacon.LastDate = timeStamp;
                    geofenceBeacons.put(beacon.BeaconSn + "", beacon);
                    // IN handling runs on first insertion only; later scans just refresh the
                    // entry.
                    checkBleGeofenceIn(appContext, beacon);
                } else {
                    geofenceBeacons.get(beacon.BeaconSn + "").UUID = beacon.UUID;
                    geofenceBeacons.get(beacon.BeaconSn + "").IsSOS = beacon.IsSOS;
                    geofenceBeacons.get(beacon.BeaconSn + "").Battery = beacon.Battery;
                    geofenceBeacons.get(beacon.BeaconSn + "").Rssi = beacon.Rssi;
                    geofenceBeacons.get(beacon.BeaconSn + "").Power = beacon.Power;
                    geofenceBeacons.get(beacon.BeaconSn + "").LastDate = timeStamp;
                    geofenceBeacons.get(beacon.BeaconSn + "").ReceiveCount++;
                }
            }

            /*
             * 앱으로 결과를 전송함.
             */

            boolean enable = linkBroadcastEnabled || gperBroadcastEnabled || otherBroadcastEnabled ? true : false;

            // Broadcasts cover every beacon in this branch, whether or not it passed the range
            // check, as message type 50018 carrying the beacon as JSON.
            if (enable) {

                BroadcastMessage message = new BroadcastMessage();
                message.MessageType = 50018;
                message.Message = AppUtil.beaconToJson(beacon);

                if (appContext != null) {
                    AppUtil.sendBroadcastMessage(appContext, message);
                }
            }

            if (!beacon.Type.equals("GPER")) {
                // The beaconsFirst entry exists here, since every non-GPER Type in this branch was
                // stored there above; an SOS beacon's SOSDate advances at most once per
                // BLE_SOS_SEND_SKIP milliseconds.
                if (BleService.beaconsFirst.get(beacon.BeaconSn + "").IsSOS == 1) {
                    long gapTime = AppConstants.SERVER_SETTINGS.BLE_SOS_SEND_SKIP;

                    if (timeStamp - BleService.beaconsFirst.get(beacon.BeaconSn + "").SOSDate >= gapTime) {
                        BleService.beaconsFirst.get(beacon.BeaconSn + "").SOSDate = timeStamp;
                    } else {
                        return;
                    }
                }
            }
        }
    }
}
