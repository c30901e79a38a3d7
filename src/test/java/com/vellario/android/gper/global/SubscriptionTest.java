/*
 * Two Robolectric tests seed members, trackers and subscriptions straight into the test server
 * through Purchases.subscribe, then drive the app with the AppDriver and ShopDriver helpers and
 * check its dialogs and toasts. The first test cancels from the device screen's ticket popup and
 * waits for the screen to reload. The second shares one tracker between two members who hold three
 * subscriptions, then checks the cancel popup on each purchase-history row. Each usn is read from
 * SessionState right after its joinNewMember, because the next join replaces the signed-in member.
 */
package com.vellario.android.gper.global;

import static com.vellario.android.gper.global.AppDriver.*;
import static com.vellario.android.gper.global.ShopDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import apiserver.Purchases;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** A tracker's subscription cancelled from its ticket popup and from the purchase history. */
@RunWith(GperTestRunner.class)
public class SubscriptionTest {

    @Test
    public void ticketPopupCancelsTheTrackersSubscription() {
        joinNewMember("kakaotalk-and-5201", "Mina");
        registerTracker(72001, "Backpack", 37.5665, 126.9780);
        // The serial 72001 must match the tracker registered just above, or the device screen has
        // no subscription to show.
        Purchases.subscribe(GperTestRunner.server(), SessionState.getUsn(app()), 72001, 49, "partner");

        DeviceManage device = openDevice("Backpack");
        // A visible ticket button is the precondition that the seeded subscription reached the
        // screen.
        assertEquals(View.VISIBLE, device.findViewById(R.id.btn_device_ticket).getVisibility());
        touch(device, R.id.layout_device_ticket);
        assertTrue(dialogTexts().startsWith("Registered on "));
        dialogButton(R.id.btn_cancel);
        assertTrue(dialogTexts().contains("Cancel the subscription?"));
        // button1 is the positive button of an Android AlertDialog, which confirms the
        // cancellation.
        dialogButton(android.R.id.button1);

        assertEquals("The subscription was cancelled.", ShadowToast.getTextOfLatestToast());
        // the screen reloads: with no subscription left the ticket row no longer opens
        waitUntil("the ticket row to close", () -> device.findViewById(R.id.btn_device_ticket).getVisibility() == View.GONE);
    }

    /**
     * A 1500dp-tall screen gives the ListView room to build views for all three history rows,
     * since it only creates views for rows that fit.
     */
    @Test
    @Config(qualifiers = "h1500dp")
    public void historyOffersCancelOnlyOnOwnPurchases() {
        joinNewMember("kakaotalk-and-5202", "Jun");
        registerTracker(72002, "Bike", 37.5665, 126.9780);
        // Jun's usn is taken now, before Mina's join makes her the signed-in member.
        int jun = SessionState.getUsn(app());
        joinNewMember("kakaotalk-and-5203", "Mina");
        // Runs with Mina signed in, so she shares Jun's tracker 72002.
        shareTracker(72002);
        int mina = SessionState.getUsn(app());
        Purchases.subscribe(GperTestRunner.server(), jun, 72002, 43, "partner");
        Purchases.subscribe(GperTestRunner.server(), mina, 72002, 42, "gper");
        Purchases.subscribe(GperTestRunner.server(), mina, 72002, 49, "partner");

        // The shop is opened as Mina, the last member to join, so only her two subscriptions count
        // as her own.
        ShopActivity shop = openShop();
        touch(shop, R.id.btn_buy_list);
        touch(shop, R.id.btn_buy_tab_2);
        ListView history = shop.findViewById(R.id.shop_list);

        StringBuilder junsRow = new StringBuilder();
        collect(rowShowing(history, "Retain subscription"), junsRow);
        // The other member's row ends with the tracker name, its serial and the payer's name.
        assertTrue(junsRow.toString().endsWith("Bike\n(72002)\nJun\n"));

        // billed by the app store: only where to manage it
        rowShowing(history, "Monthly subscription").findViewById(R.id.txt_cancel).performClick();
        // Lets the click's posted work run so the dialog exists before its texts are read.
        idle();
        // dialogTexts ends each text with a newline, so this popup holds exactly one text.
        assertEquals("Manage in store\n", dialogTexts());
        dialogButton(R.id.menu_ok);
        assertFalse(dialogShown());

        // billed by the service: cancelled here
        rowShowing(history, "3G subscription").findViewById(R.id.txt_cancel).performClick();
        idle();
        assertEquals("Cancel\nOK\n", dialogTexts());
        dialogButton(R.id.menu_ok);
        assertEquals("The subscription was cancelled.", ShadowToast.getTextOfLatestToast());

        // cancelled, it has nothing more to cancel: the popup closes at once
        rowShowing(history, "3G subscription").findViewById(R.id.txt_cancel).performClick();
        idle();
        assertFalse(dialogShown());
    }
}
