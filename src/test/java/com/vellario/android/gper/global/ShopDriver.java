package com.vellario.android.gper.global;

import static com.vellario.android.gper.global.AppDriver.*;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.shadows.ShadowDialog;

/** The shop and a tracker's screen reached from the app's start, and what they show. */
final class ShopDriver {
    private ShopDriver() {
    }

    /** From the app's start: the map, its logo (settings), the shop row; the shop once it shows no dialog. */
    static ShopActivity openShop() {
        launch();
        MapActivity map = follow(MapActivity.class);
        touch(map, R.id.layout_logo);
        touch(follow(SettingActivity.class), R.id.layout_shop);
        ShopActivity shop = follow(ShopActivity.class);
        waitUntil("the shop's dialogs to close", () -> !dialogShown());
        return shop;
    }

    /** From the app's start, on the Daum map: the tracker picked in the member bar, its settings button. */
    static DeviceManage openDevice(String tracker) {
        MapSystem.setMapSystem(app(), "DAUM");
        launch();
        return openFromMap(follow(MapActivity.class), tracker);
    }

    /** A payment result as the server pushes it (type 52002) to the screen named attachName. */
    static void pushPaymentResult(String notify, String attachName, String result) {
        push(pushMessage(52002, "message_notify", notify, "attach_name", attachName, "message", result));
    }

    /** Every text of the dialogs on screen that a screen opened (of all of them for null). */
    static String dialogsOf(Activity screen) {
        StringBuilder out = new StringBuilder();
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            Context c = d.getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) {
                c = ((ContextWrapper) c).getBaseContext();
            }
            if (d.isShowing() && (screen == null || c == screen)) collect(d.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    /** A finger drawn up the whole height of a list: it scrolls on by a screenful. */
    static void swipeUp(View list) {
        long t = SystemClock.uptimeMillis();
        int h = list.getHeight();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, h - 10, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50, h - 10 - i * (h - 20) / 10f, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 50, 10, 0));
        idle();
    }
}
