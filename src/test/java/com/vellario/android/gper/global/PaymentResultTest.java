/*
 * Tests how payment results, pushed as message type 52002, are shown by the screen each one
 * targets. pushPaymentResult takes a result code, the target screen's name (empty for the map) and
 * a JSON payload. The map shows a virtual-account dialog whose details button shares the payload
 * as text. The device screen shows a declined-subscription reason and a completion message, and
 * the shop shows a cancellation and a parse failure. A result sent to one screen must not show up
 * on another.
 */
package com.vellario.android.gper.global;

import static com.vellario.android.gper.global.AppDriver.*;
import static com.vellario.android.gper.global.ShopDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;

/** A payment result pushed to the app (type 52002) shows its dialog on the map, the device screen and the shop. */
@RunWith(GperTestRunner.class)
public class PaymentResultTest {

    @Test
    public void mapShowsTheVirtualAccountAndSharesItsDetails() {
        joinNewMember("kakaotalk-and-5301", "Mina");
        registerTracker(73001, "Backpack", 37.5665, 126.9780);
        launch();
        MapActivity map = follow(MapActivity.class);
        rowShowing(map.findViewById(R.id.list_member), "Backpack");

        // Code "00" with an empty target goes to the map. The VBank pay type selects the
        // virtual-account dialog.
        pushPaymentResult("00", "", "{\"payType\":\"VBank\",\"bank\":\"Shinhan\",\"account\":\"110-123-456789\"}");
        assertTrue(dialogsOf(map).contains("Virtual account issued. Please pay into it.\nAccount info\nOK\n"));
        dialogButton(android.R.id.button2);

        // The share is started as a chooser, so the real ACTION_SEND intent is the chooser's
        // EXTRA_INTENT.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Each JSON field becomes a "key : value" line, in the payload's order.
        assertEquals("payType : VBank\nbank : Shinhan\naccount : 110-123-456789", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void deviceScreenAndShopShowTheResultsSentToThem() {
        joinNewMember("kakaotalk-and-5302", "Jun");
        registerTracker(73002, "Bike", 37.5665, 126.9780);

        DeviceManage device = openDevice("Bike");
        // Code "01" is a failure, and the dialog shows the sub_reqMsg reason.
        pushPaymentResult("01", "DeviceManage", "{\"sub_reqMsg\":\"[E42] card declined\",\"sub_actMsg\":\"\"}");
        assertTrue(dialogsOf(device).contains("Subscription result:\n[E42] card declined\n"));
        pushPaymentResult("00", "DeviceManage", "{\"payType\":\"Card\"}");
        assertTrue(dialogsOf(device).contains("Payment complete.\n"));

        ShopActivity shop = openShop();
        // A provisionCancel value of "2" turns the success into a cancellation notice.
        pushPaymentResult("00", "ShopActivity", "{\"payType\":\"Card\",\"provisionCancel\":\"2\"}");
        assertTrue(dialogsOf(null).contains("Cancel\nThe subscription was cancelled.\n"));
        pushPaymentResult("00", "ShopActivity", "not a result");
        // once: the shop opened after the app's start doesn't log in again, and listens once
        assertEquals(1, dialogsOf(shop).split("Payment failed.\n", -1).length - 1);
        // a result for another screen: the shop shows nothing of it
        pushPaymentResult("00", "DeviceManage", "{\"payType\":\"VBank\"}");
        assertFalse(dialogsOf(shop).contains("Virtual account"));
    }
}
