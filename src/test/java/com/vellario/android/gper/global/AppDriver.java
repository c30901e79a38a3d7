package com.vellario.android.gper.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as a user and the host would: starts screens from the intents the app sends, lets
 * the main looper and the background work run, reads and clicks what a screen shows.
 */
final class AppDriver {
    private AppDriver() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences("mypref", Context.MODE_PRIVATE);
    }

    static void grantLocation() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Runs the main looper for a moment of app time and gives background threads a moment of real time. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle();
        }
    }

    /** The next activity the app starts, as the system would receive it (the system's permission prompts aside). */
    static Intent nextStarted() {
        Intent[] next = new Intent[1];
        waitUntil("an activity to start", () -> {
            next[0] = shadowOf(app()).getNextStartedActivity();
            while (next[0] != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next[0].getAction())) {
                next[0] = shadowOf(app()).getNextStartedActivity();
            }
            return next[0] != null;
        });
        return next[0];
    }

    /** Starts the screen an intent names, the way the system does, through resume. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the app to start the next screen, checks it is the expected one, and starts it. */
    static <T extends Activity> T follow(Class<T> expected) {
        Intent intent = nextStarted();
        assertNotNull("started without a component: " + intent, intent.getComponent());
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return open(intent);
    }

    /** The launcher, as the system starts it. */
    static IntroActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app(), IntroActivity.class.getName());
        return open(intent);
    }

    /** Every text a screen shows, one per line. */
    static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Every text the dialog on top shows (title, message, buttons), one per line. */
    static String dialogTexts() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        StringBuilder out = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    /** A host on this machine that answers every request with body, once answer is counted down (5 s at most). */
    static HttpServer heldHost(CountDownLatch answer, byte[] body) throws IOException {
        HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host.createContext("/", exchange -> {
            try {
                answer.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        host.start();
        return host;
    }

    static boolean dialogShown() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    /** Clicks the dialog button (android.R.id.button1 positive, button2 negative) on the dialog on top. */
    static void dialogButton(int id) {
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
    }

    /** Answers the permission the screen asked for last, as the system prompt would. */
    static String[] answerPermission(Activity guide, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(guide).getLastRequestedPermission();
        if (grant) {
            shadowOf(app()).grantPermissions(request.requestedPermissions);
        }
        Intent result = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        ReflectionHelpers.callInstanceMethod(Activity.class, guide, "dispatchActivityResult",
                ClassParameter.from(String.class, "@android:requestPermissions:"),
                ClassParameter.from(int.class, request.requestCode),
                ClassParameter.from(int.class, Activity.RESULT_OK),
                ClassParameter.from(Intent.class, result),
                ClassParameter.from(String.class, "permission prompt"));
        idle();
        return request.requestedPermissions;
    }

    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), view);
        view.performClick();
        idle();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * A member who signed in with Kakao (join id as the app builds it) and then joined on the sign-up
     * screen: runs JoinActivity as the user would, and the app's own restart through the intro.
     */
    static MapActivity joinNewMember(String joinId, String name) {
        grantLocation();
        // what the sign-in screen keeps of a new account before it hands on to sign-up
        prefs().edit().putString("JOIN_ID", joinId).commit();
        SessionState.setToken(app(), joinId);
        JoinActivity join = open(new Intent(app(), JoinActivity.class));
        type(join, R.id.name, name);
        click(join, R.id.join_confirm);
        follow(IntroActivity.class);
        return follow(MapActivity.class);
    }

    /**
     * A GPER tracker that has reported its position to the tracker network, registered to the signed-in
     * member with the app's own registration call (the one the BLE and QR registration screens make).
     */
    static void registerTracker(int bleSn, String name, double latitude, double longitude) {
        GperTestRunner.server().report(bleSn, latitude, longitude, 10, 80, System.currentTimeMillis() / 1000);
        com.vellario.android.gper.global.model.ResponseResult result = GeofenceRepository.setFamilyAddGper(app(), 0, 0,
                SessionState.getUsn(app()), SessionState.getName(app()), "GPER", bleSn, name, null, null,
                latitude, longitude, 0F, "", "");
        assertTrue("registration refused: " + result.Code, result.IsOk);
    }

    /**
     * A push as the server sends it: the PUSH_MSG object (FCM data key "msg") with every key the app
     * reads, empty or 0 unless given in keysAndValues ("name", "Dad", "action_usn", 7, ...).
     */
    static String pushMessage(int type, Object... keysAndValues) {
        try {
            org.json.JSONObject msg = new org.json.JSONObject();
            for (String key : new String[]{"message", "message_id", "name", "to_name", "phone", "to_phone", "message_notify",
                    "img_name", "attach_name", "location_crypto", "location_date", "message_response", "link", "link_name"}) {
                msg.put(key, "");
            }
            for (String key : new String[]{"group_sn", "usn", "to_usn", "action_usn", "mode", "latitude", "longtitude", "accuracy"}) {
                msg.put(key, 0);
            }
            msg.put("message_type", type);
            msg.put("reg_date", AppUtil.setDateToDisp(app(), new java.util.Date().getTime()));
            for (int i = 0; i < keysAndValues.length; i += 2) {
                msg.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            return msg.toString();
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Delivers a push to the app's messaging service as the system does: a RemoteMessage carrying it under "msg". */
    static void push(String msg) {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new com.google.firebase.messaging.RemoteMessage.Builder("gper@fcm.googleapis.com")
                .addData("msg", msg).build());
        idle();
    }

    /**
     * Puts the phone's local clock at this minute of the hour, through its time zone (UTC+0:mm), for the
     * rest of the test JVM.
     */
    static void localMinute(int minute) {
        int utc = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC")).get(java.util.Calendar.MINUTE);
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(String.format("GMT+00:%02d", ((minute - utc) % 60 + 60) % 60)));
    }

    /** The notify-location schedule for a tracker, saved as the schedule popup saves it. */
    static void scheduleLocationNotice(String trackerName, int interval, int weekday, int startHour, int endHour) {
        for (Group tracker : GeofenceRepository.getMyGperList(app(), true)) {
            if (trackerName.equals(tracker.Name)) {
                GeofenceConfig schedule = new GeofenceConfig();
                schedule.minRssi = tracker.Usn;
                schedule.minDuration = tracker.GroupSn;
                schedule.enabled = true;
                schedule.notifyIn = interval;
                schedule.zoneId = weekday;
                schedule.notifyOut = startHour;
                schedule.zoneType = endHour;
                GeofenceRepository.setNotifyLocationSetting(app(), schedule, "MODIFY");
                return;
            }
        }
        throw new AssertionError("no tracker " + trackerName);
    }

    /** Runs the job the app scheduled under this id, as the system's job scheduler starts it. */
    static void runJob(int id) {
        android.app.job.JobInfo job = ((android.app.job.JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(id);
        assertNotNull("no job " + id + " scheduled", job);
        try {
            Class<? extends android.app.job.JobService> type = Class.forName(job.getService().getClassName())
                    .asSubclass(android.app.job.JobService.class);
            android.app.job.JobService service = Robolectric.buildService(type).create().get();
            service.onStartJob(null);
            waitUntil("job " + id + " to finish", () -> shadowOf(service).getIsJobFinished());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    /** The app as if newly installed on the phone: no preferences, nobody signed in. */
    static void freshInstall() {
        prefs().edit().clear().commit();
        SessionState.setToken(app(), "");
    }

    /** From the launcher through the age check and the terms (all agreed, "start") to the sign-in screen. */
    static LoginActivity toSignIn() {
        grantLocation();
        launch();
        click(follow(com.vellario.android.gper.global.view.AgeRequirementActivity.class), R.id.btn_age_over);
        com.vellario.android.gper.global.view.AgreeActivity agree = follow(com.vellario.android.gper.global.view.AgreeActivity.class);
        touch(agree.findViewById(R.id.check_agreement_all));
        click(agree, R.id.btn_start);
        return follow(LoginActivity.class);
    }

    /** A finger's tap on a view that answers touches (rows that act when the finger lifts). */
    static void touch(View view) {
        assertNotNull("no view to touch", view);
        long t = android.os.SystemClock.uptimeMillis();
        for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            android.view.MotionEvent event = android.view.MotionEvent.obtain(t, t, action, 1, 1, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        idle();
    }

    static void touch(Activity activity, int id) {
        touch(activity.findViewById(id));
    }

    /** The class of the next screen the app starts, left unopened. */
    static String nextScreen() {
        return nextStarted().getComponent().getClassName();
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> org.robolectric.android.controller.ActivityController<T> controller(T activity) {
        return (org.robolectric.android.controller.ActivityController<T>) ReflectionHelpers.getField(shadowOf(activity), "controller");
    }

    /** The system's part once a screen has finished: it is paused, stopped and destroyed. */
    static void destroy(Activity finished) {
        assertTrue("the screen did not finish", finished.isFinishing());
        controller(finished).pause().stop().destroy();
        idle();
    }

    /** The user comes back to a screen that was left open: it is paused and stopped, then restarted and resumed. */
    static void returnTo(Activity activity) {
        controller(activity).pause().stop().restart().resume();
        idle();
    }

    /**
     * Runs what ends the process with System.exit, as the host sees it: the exit is held back and
     * its status returned (-1 when nothing exited).
     */
    @SuppressWarnings("removal")
    static int exitStatus(Runnable action) {
        class Exit extends SecurityException {
            final int status;

            Exit(int status) {
                this.status = status;
            }
        }
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new Exit(status);
            }
        });
        try {
            action.run();
            return -1;
        } catch (Exit exit) {
            return exit.status;
        } finally {
            System.setSecurityManager(before);
        }
    }

    /** A view of the dialog on top (the app's own popups keep their buttons as plain views). */
    static View dialogView(int id) {
        View view = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(id);
        assertNotNull("no view " + app().getResources().getResourceEntryName(id) + " in the dialog", view);
        return view;
    }

    static void dialogClick(int id) {
        dialogView(id).performClick();
        idle();
    }

    static void dialogType(int id, String text) {
        ((EditText) dialogView(id)).setText(text);
    }

    static String lastToast() {
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    /** The child of a list that shows text, once the list shows it. */
    static View rowShowing(ViewGroup list, String text) {
        View[] row = new View[1];
        waitUntil(text + " in the list", () -> {
            for (int i = 0; i < list.getChildCount() && row[0] == null; i++) {
                StringBuilder shown = new StringBuilder();
                collect(list.getChildAt(i), shown);
                if (shown.toString().contains(text)) row[0] = list.getChildAt(i);
            }
            return row[0] != null;
        });
        return row[0];
    }

    /** Taps a tracker in the map's member bar, then the settings button: the tracker's device screen. */
    static DeviceManage openFromMap(MapActivity map, String tracker) {
        rowShowing(map.findViewById(R.id.list_member), tracker).performClick();
        idle();
        touch(map, R.id.layout_setting);
        return follow(DeviceManage.class);
    }

    /**
     * The signed-in member joins the group of a tracker that someone else registered, with the app's
     * own calls (those the registration screens make for a device that is already registered).
     */
    static void shareTracker(int bleSn) {
        com.vellario.android.gper.global.model.ResponseResult registered = GeofenceRepository.checkRegistGper(app(), bleSn);
        assertTrue("tracker not registered: " + bleSn, registered.IsOk);
        com.vellario.android.gper.global.model.ResponseResult joined = GeofenceRepository.requestFamilyAdd(app(), registered.GroupSn);
        assertTrue("joining refused: " + joined.Code, joined.IsOk);
        idle();
    }

    /** A member who signs in again with an account that exists (what the sign-in screen keeps), then the launcher. */
    static MapActivity signIn(String joinId) {
        prefs().edit().putString("JOIN_ID", joinId).putBoolean("LOGIN", true).commit();
        SessionState.setToken(app(), joinId);
        com.vellario.android.gper.global.model.ResponseResult account = GeofenceRepository.getMemberInfo(app(), joinId);
        assertTrue("no account " + joinId, account.IsOk);
        prefs().edit().putInt("USN", account.Usn).commit();
        SessionState.RefreshSession(app(), "LOGIN");
        launch();
        return follow(MapActivity.class);
    }

    /**
     * A new member with one tracker, on the Daum map (chosen in Settings, as its map popup saves it),
     * picks the tracker on the map and opens its device screen.
     */
    static DeviceManage trackerScreen(String joinId, int bleSn, String tracker) {
        MapSystem.setMapSystem(app(), "DAUM");
        joinNewMember(joinId, "Mina");
        registerTracker(bleSn, tracker, 37.5665, 126.9780);
        launch();
        return openFromMap(follow(MapActivity.class), tracker);
    }

    /** What the tracker network reports on a tracker (POST /report form fields, e.g. "protocol=SKT"). */
    static void trackerReport(int bleSn, String fields) {
        try {
            java.net.HttpURLConnection post = (java.net.HttpURLConnection) new java.net.URL(GperTestRunner.server().baseUrl() + "/report").openConnection();
            post.setDoOutput(true);
            post.getOutputStream().write(("ble_sn=" + bleSn + "&" + fields).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            assertEquals(200, post.getResponseCode());
            post.disconnect();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A tracker nearby: its advertisement (a GPER iBeacon frame whose major/minor carry the serial,
     * battery and SOS bits) handed to every Bluetooth LE scan the app has running whose filters
     * match it, as the system's scanner would. Returns how many scans received it.
     */
    static int advertise(String deviceName, String address, int bleSn, int battery, boolean sos, int rssi) {
        int bits = (bleSn << 10) | (battery << 1) | (sos ? 1 : 0);
        byte[] record = new byte[30];
        byte[] head = {2, 1, 6, 26, (byte) 0xff, 0x4c, 0, 2, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        byte[] uuid = BleScanner.hexStringToByteArray("E2C56DB5DFFB48D2B060D0F5A71096E0");
        System.arraycopy(uuid, 0, record, 9, 16);
        record[25] = (byte) (bits >>> 24);
        record[26] = (byte) (bits >>> 16);
        record[27] = (byte) (bits >>> 8);
        record[28] = (byte) bits;
        record[29] = (byte) -59;
        android.bluetooth.BluetoothDevice device = android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(deviceName);
        android.bluetooth.le.ScanRecord scanRecord = ReflectionHelpers.callStaticMethod(android.bluetooth.le.ScanRecord.class,
                "parseFromBytes", ClassParameter.from(byte[].class, record));
        android.bluetooth.le.ScanResult result = new android.bluetooth.le.ScanResult(device, scanRecord, rssi, System.nanoTime());
        // the scanner the app scans with: BleScanner keeps it in a static field, which outlives a test
        android.bluetooth.le.BluetoothLeScanner scanner = BleScanner.leScanner != null ? BleScanner.leScanner
                : android.bluetooth.BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        int delivered = 0;
        for (org.robolectric.shadows.ShadowBluetoothLeScanner.ScanParams scan : shadowOf(scanner).getActiveScans()) {
            boolean matches = scan.scanFilters() == null || scan.scanFilters().isEmpty();
            for (android.bluetooth.le.ScanFilter filter : scan.scanFilters() == null ? java.util.List.<android.bluetooth.le.ScanFilter>of() : scan.scanFilters()) {
                matches |= filter.matches(result);
            }
            if (matches && scan.scanCallback() != null) {
                scan.scanCallback().onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                delivered++;
            }
        }
        idle();
        return delivered;
    }

    /**
     * A code held to the screen's camera: the served vision library can't see through a camera
     * here, so the code is handed to the processor of the barcode detector behind the screen's
     * camera source, on a thread of its own, as the detector delivers what it reads.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void showCode(Activity activity, String value) {
        Object source = fieldOf(activity, com.google.android.gms.vision.CameraSource.class);
        Object detector = null;
        for (java.lang.reflect.Field f : com.google.android.gms.vision.CameraSource.class.getDeclaredFields()) {
            if (f.getType().getName().startsWith(com.google.android.gms.vision.CameraSource.class.getName() + "$")) {
                detector = fieldOf(ReflectionHelpers.getField(source, f.getName()), com.google.android.gms.vision.Detector.class);
            }
        }
        com.google.android.gms.vision.Detector.Processor processor =
                (com.google.android.gms.vision.Detector.Processor) fieldOf(detector, com.google.android.gms.vision.Detector.Processor.class);
        com.google.android.gms.vision.barcode.Barcode code = new com.google.android.gms.vision.barcode.Barcode();
        code.format = com.google.android.gms.vision.barcode.Barcode.QR_CODE;
        code.rawValue = value;
        code.displayValue = value;
        android.util.SparseArray<com.google.android.gms.vision.barcode.Barcode> items = new android.util.SparseArray<>();
        items.put(0, code);
        Thread detectorThread = new Thread(() -> processor.receiveDetections(
                new com.google.android.gms.vision.Detector.Detections<>(items, new com.google.android.gms.vision.Frame.Metadata(), true)));
        detectorThread.start();
        while (detectorThread.isAlive()) {
            idle();
        }
        idle();
    }

    /** The value of the first field of owner (its class or a superclass) that holds a type. */
    static Object fieldOf(Object owner, Class<?> type) {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (type.isAssignableFrom(f.getType()) && !java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    try {
                        return f.get(owner);
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " in " + owner.getClass().getName());
    }

    /**
     * The dialog on top of a screen: the last one that activity showed and still shows. (Robolectric
     * lists the dialogs of the screens behind it too, which on a device stay behind it.)
     */
    static android.app.Dialog dialogOf(Activity activity) {
        java.util.List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (ownerOf(shown.get(i)) == activity && shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** The activity a dialog was made for (its context, unwrapped from the dialog's theme). */
    static Activity ownerOf(android.app.Dialog dialog) {
        android.content.Context context = dialog.getContext();
        while (context instanceof android.content.ContextWrapper && !(context instanceof Activity)) {
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /** Every text the dialog on top of a screen shows, one per line. */
    static String dialogTexts(Activity activity) {
        android.app.Dialog dialog = dialogOf(activity);
        assertNotNull("no dialog on " + activity.getClass().getSimpleName(), dialog);
        StringBuilder out = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    /** Clicks a button (android.R.id.button1 positive, button2 negative, or a view id) of the dialog on top of a screen. */
    static void dialogButton(Activity activity, int id) {
        dialogOf(activity).findViewById(id).performClick();
        idle();
    }

    /** A map that shows no device offers its invite popup; its button leads to the choice of device type. */
    static com.vellario.android.gper.global.view.ActivityChooseDevice chooseDevice(MapActivity map) {
        java.util.function.Supplier<View> invite = () -> org.robolectric.shadows.ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.isShowing() && ownerOf(d) == map).map(d -> (View) d.findViewById(R.id.btn_invite))
                .filter(v -> v != null).findFirst().orElse(null);
        waitUntil("the invite popup", () -> invite.get() != null);
        invite.get().performClick();
        return follow(com.vellario.android.gper.global.view.ActivityChooseDevice.class);
    }

    /** Starts a declared screen as the system starts it for an intent: resolved from the manifest, then opened. */
    static <T extends Activity> T systemOpens(Intent intent) {
        assertNotNull("no screen declared for " + intent, app().getPackageManager().resolveActivity(intent, 0));
        return open(intent);
    }

    /**
     * A tracker in reach takes the connection the app opens to its address: the tracker's GATT
     * services (the GPER service with its write 00000002 and notify 00000003 characteristics, the
     * battery level 0000180f/00002a19 at this percent, the debug UART 6e400001/6e400003) are found
     * when the app looks for them, and the link comes up. Returns the app's connection.
     */
    static android.bluetooth.BluetoothGatt gattConnect(String address, int battery) {
        org.robolectric.shadows.ShadowBluetoothDevice device = shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
        android.bluetooth.BluetoothGatt[] gatt = new android.bluetooth.BluetoothGatt[1];
        waitUntil("the app to connect to " + address, () -> {
            java.util.List<android.bluetooth.BluetoothGatt> opened = device.getBluetoothGatts();
            gatt[0] = opened.isEmpty() ? null : opened.get(opened.size() - 1);
            return gatt[0] != null && !shadowOf(gatt[0]).isConnected() && gatt[0].getServices().isEmpty();
        });
        idle();
        int notify = android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        android.bluetooth.BluetoothGattCharacteristic level = gattCharacteristic("00002a19", android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ);
        level.setValue(new byte[]{(byte) battery});
        shadowOf(gatt[0]).addDiscoverableService(gattService("00000001",
                gattCharacteristic("00000002", android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE), gattCharacteristic("00000003", notify)));
        shadowOf(gatt[0]).addDiscoverableService(gattService("0000180f", level));
        shadowOf(gatt[0]).addDiscoverableService(gattService("6e400001", gattCharacteristic("6e400003", notify)));
        shadowOf(gatt[0]).notifyConnection(address);
        idle();
        return gatt[0];
    }

    private static java.util.UUID gattUuid(String prefix) {
        return java.util.UUID.fromString(prefix + "-0000-1000-8000-00805f9b34fb");
    }

    private static android.bluetooth.BluetoothGattService gattService(String uuid, android.bluetooth.BluetoothGattCharacteristic... characteristics) {
        android.bluetooth.BluetoothGattService service = new android.bluetooth.BluetoothGattService(gattUuid(uuid),
                android.bluetooth.BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (android.bluetooth.BluetoothGattCharacteristic c : characteristics) {
            service.addCharacteristic(c);
        }
        return service;
    }

    private static android.bluetooth.BluetoothGattCharacteristic gattCharacteristic(String uuid, int properties) {
        android.bluetooth.BluetoothGattCharacteristic c = new android.bluetooth.BluetoothGattCharacteristic(gattUuid(uuid), properties,
                android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ | android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new android.bluetooth.BluetoothGattDescriptor(gattUuid("00002902"),
                    android.bluetooth.BluetoothGattDescriptor.PERMISSION_READ | android.bluetooth.BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return c;
    }

    /**
     * The tracker notifies on a characteristic (its UUID's first eight hex digits), once the app
     * has turned its notifications on, as a device only sends then.
     */
    static void gattNotify(android.bluetooth.BluetoothGatt gatt, String uuid, byte[] value) {
        android.bluetooth.BluetoothGattCharacteristic[] found = new android.bluetooth.BluetoothGattCharacteristic[1];
        for (android.bluetooth.BluetoothGattService service : gatt.getServices()) {
            for (android.bluetooth.BluetoothGattCharacteristic c : service.getCharacteristics()) {
                if (c.getUuid().toString().startsWith(uuid)) found[0] = c;
            }
        }
        assertNotNull("no characteristic " + uuid, found[0]);
        waitUntil("notifications on " + uuid, () -> java.util.Arrays.equals(android.bluetooth.BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                found[0].getDescriptor(gattUuid("00002902")).getValue()));
        found[0].setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, found[0], value);
        idle();
    }

    /** Waits for the app to write these bytes to the tracker (its last write). */
    static void gattWritten(android.bluetooth.BluetoothGatt gatt, byte... value) {
        waitUntil("the app to write " + java.util.Arrays.toString(value), () -> java.util.Arrays.equals(value, shadowOf(gatt).getLatestWrittenBytes()));
    }
}
