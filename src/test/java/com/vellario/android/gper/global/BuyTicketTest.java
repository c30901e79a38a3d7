package com.vellario.android.gper.global;

import static com.vellario.android.gper.global.AppDriver.*;
import static com.vellario.android.gper.global.ShopDriver.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import apiserver.Purchases;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;
import java.util.Map;

/** J40: the buy popup of a subscription in the shop, its checks and what follows them. */
@RunWith(GperTestRunner.class)
public class BuyTicketTest {

    /** The shop from the app's start, and the buy popup of its 3G subscription. */
    private static void openBuyPopup(String tracker) {
        ShopActivity shop = openShop();
        touch(rowShowing((ListView) shop.findViewById(R.id.shop_list), "3G subscription").findViewById(R.id.layout_shop));
        waitUntil("the buy popup", () -> dialogShown() && dialogTexts().contains(tracker));
    }

    @Test
    public void buyPopupChecksTheTrackerAndCloses() {
        joinNewMember("kakaotalk-and-5101", "Mina");
        registerTracker(71001, "Backpack", 37.5665, 126.9780);

        openBuyPopup("Backpack (71001)");
        assertTrue(dialogTexts().startsWith("Buy\nCancel\n3G subscription\n3G tracking service renewed monthly\n"));
        assertTrue(dialogTexts().contains("\n~"));

        // every check passes: the popup closes (the code sends no purchase)
        dialogButton(R.id.menu_buy);
        assertFalse(dialogsOf(null).contains("3G subscription"));
        assertFalse(dialogsOf(null).contains("Notice"));
    }

    @Test
    public void buyPopupRefusesSubscribedLimitedAndCancelledTrackers() {
        joinNewMember("kakaotalk-and-5102", "Jun");
        registerTracker(71002, "Bike", 37.5665, 126.9780);

        // a subscription already running on the tracker
        Purchases.subscribe(GperTestRunner.server(), SessionState.getUsn(app()), 71002, 49, "partner");
        openBuyPopup("Bike (71002)");
        dialogButton(R.id.menu_buy);
        assertTrue(dialogTexts().contains("You already have this subscription."));

        // the partner that serves the tracker charges more than the app sells for
        GperTestRunner.server().setSetting("partner_licenses", List.of(Map.of("partner_sn", 31, "amount3", 12000)));
        trackerReport(71002, "partner_sn=31");
        openBuyPopup("Bike (71002)");
        assertTrue(dialogTexts().contains("This product is not available for this device."));
        assertFalse(dialogTexts().contains("Buy"));

        // the network cancelled the tracker's service
        trackerReport(71002, "provision_status=CANCEL");
        openBuyPopup("Bike (71002)");
        assertTrue(dialogTexts().contains("This device's service was cancelled."));
        assertFalse(dialogTexts().contains("Buy"));
    }
}
