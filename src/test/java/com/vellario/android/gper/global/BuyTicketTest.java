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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The buy popup of a subscription in the shop, its checks and what follows them. */
@RunWith(GperTestRunner.class)
public class BuyTicketTest {

    /** The shop from the app's start, and the buy popup of one of its products. */
    private static void openBuyPopup(String product, String tracker) {
        ShopActivity shop = openShop();
        touch(rowShowing((ListView) shop.findViewById(R.id.shop_list), product).findViewById(R.id.layout_shop));
        waitUntil("the buy popup", () -> dialogShown() && dialogTexts().contains(tracker));
    }

    @Test
    public void buyPopupChecksTheTrackerAndCloses() {
        joinNewMember("kakaotalk-and-5101", "Mina");
        registerTracker(71001, "Backpack", 37.5665, 126.9780);

        openBuyPopup("3G subscription", "Backpack (71001)");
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
        openBuyPopup("3G subscription", "Bike (71002)");
        dialogButton(R.id.menu_buy);
        assertTrue(dialogTexts().contains("You already have this subscription."));

        // the partner that serves the tracker charges more than the app sells for
        GperTestRunner.server().setSetting("partner_licenses", List.of(Map.of("partner_sn", 31, "amount3", 12000)));
        trackerReport(71002, "partner_sn=31");
        openBuyPopup("3G subscription", "Bike (71002)");
        assertTrue(dialogTexts().contains("This product is not available for this device."));
        assertFalse(dialogTexts().contains("Buy"));

        // the network cancelled the tracker's service
        trackerReport(71002, "provision_status=CANCEL");
        openBuyPopup("3G subscription", "Bike (71002)");
        assertTrue(dialogTexts().contains("This device's service was cancelled."));
        assertFalse(dialogTexts().contains("Buy"));
    }

    @Test
    @Config(qualifiers = "h1500dp")
    public void retainPopupShowsTheValidDateOfAnSktTrackerWithoutProvisionDate() {
        joinNewMember("kakaotalk-and-5103", "Sora");
        trackerReport(71003, "protocol=SKT");
        registerTracker(71003, "Dog", 37.5665, 126.9780);
        String registered = new SimpleDateFormat("yyyy.MM.dd", Locale.US).format(new Date());

        // the network gave no provision date: the tracker's own valid date (its registration) shows
        openBuyPopup("Retain subscription", "Dog (71003)");
        assertTrue(dialogTexts().contains("\n~" + registered + "\n"));
        dialogButton(R.id.menu_buy);
        assertFalse(dialogsOf(null).contains("Retain subscription"));
    }
}
