/*
 * Checks the shop's goods list and its history tabs for trackers registered on the test server.
 * Each test joins a member and registers a tracker, setting its network type first with
 * trackerReport where needed. It subscribes on the server, then reaches the shop from the app's
 * start through ShopDriver.openShop. Goods load after the shop opens, so their texts are awaited
 * with waitUntil. The purchase history is paged, and swipes drive it to its next page.
 */
package com.vellario.android.gper.global;

import static com.vellario.android.gper.global.AppDriver.*;
import static com.vellario.android.gper.global.ShopDriver.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import apiserver.Purchases;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** The shop lists the goods for the member's trackers, and the purchase and subscription history. */
@RunWith(GperTestRunner.class)
public class ShopTest {

    @Test
    public void shopListsGoodsForTheTrackersAndTheHistory() {
        joinNewMember("kakaotalk-and-5001", "Mina");
        registerTracker(70001, "Backpack", 37.5665, 126.9780);
        // The subscription is placed directly on the server so that it appears in the purchase
        // history.
        Purchases.subscribe(GperTestRunner.server(), SessionState.getUsn(app()), 70001, 49, "partner");

        // a 3G tracker: the 3G subscription only
        ShopActivity shop = openShop();
        waitUntil("the goods", () -> texts(shop).contains("3G subscription\u00a0\u00a0\u00a0Subscription\n3G tracking service renewed monthly\nKRW 5,500\n"));
        assertFalse(texts(shop).contains("Monthly subscription"));

        // btn_buy_list switches to the purchase history; btn_buy_tab_2 then shows the second tab,
        // whose row lists the tracker, its number in brackets, the member and a Cancel button.
        touch(shop, R.id.btn_buy_list);
        rowShowing((ListView) shop.findViewById(R.id.shop_list), "3G subscription\n");
        assertTrue(texts(shop).contains("3G subscription\n") && texts(shop).contains("KRW 5,500\n"));

        touch(shop, R.id.btn_buy_tab_2);
        rowShowing((ListView) shop.findViewById(R.id.shop_list), "Backpack\n(70001)\nMina\nCancel\n");
    }

    @Test
    @Config(qualifiers = "h1500dp")
    public void goodsFollowTheTypeOfTheTrackers() {
        joinNewMember("kakaotalk-and-5002", "Jun");
        // The network report comes before registering, so the tracker is known as SKT by the time
        // the shop asks for goods.
        trackerReport(70002, "protocol=SKT");
        registerTracker(70002, "Bike", 37.5665, 126.9780);

        // a tracker on the SKT network: its subscription and the retain one, not 3G
        ShopActivity shop = openShop();
        waitUntil("the goods", () -> texts(shop).contains("Monthly subscription") && texts(shop).contains("Retain subscription"));
        assertFalse(texts(shop).contains("3G subscription"));
    }

    @Test
    @Config(qualifiers = "h1500dp")
    public void historyLoadsTheNextPageAtItsEnd() {
        joinNewMember("kakaotalk-and-5003", "Sora");
        registerTracker(70003, "Dog", 37.5665, 126.9780);
        int sora = SessionState.getUsn(app());
        // One purchase of kind 43 is made first, then 30 of kind 49. Listed newest first, the
        // single older purchase falls past the first page.
        Purchases.subscribe(GperTestRunner.server(), sora, 70003, 43, "partner");
        for (int i = 0; i < 30; i++) {
            Purchases.subscribe(GperTestRunner.server(), sora, 70003, 49, "partner");
        }

        // 31 purchases, newest first: the oldest comes with the second page
        ShopActivity shop = openShop();
        touch(shop, R.id.btn_buy_list);
        ListView list = shop.findViewById(R.id.shop_list);
        rowShowing(list, "3G subscription");
        // Swiping stops once the older entry shows. The cap of 20 makes a list that never loads it
        // fail on the assertion instead of looping.
        for (int swipes = 0; swipes < 20 && !texts(shop).contains("Retain subscription"); swipes++) {
            swipeUp(list);
        }
        assertTrue(texts(shop).contains("Retain subscription\n"));
    }
}
