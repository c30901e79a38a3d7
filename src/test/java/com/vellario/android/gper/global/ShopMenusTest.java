/*
 * Opens the shop the way the system would, with an Intent whose MENU extra names the menu, and
 * checks what each menu lists. What the member holds (charges, subscriptions, items) is placed
 * straight on the test server before launch, so the lists come from the server's answers. Rows are
 * found with rowShowing by their lines joined with newlines.
 */
package com.vellario.android.gper.global;

import static com.vellario.android.gper.global.AppDriver.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import apiserver.HeldCharges;
import apiserver.HeldItems;
import apiserver.Purchases;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** The shop's charge, charge-history and inventory menus, as the system starts the shop with one. */
@RunWith(GperTestRunner.class)
public class ShopMenusTest {

    /**
     * systemOpens starts ShopActivity from the Intent directly, skipping the map and settings; the
     * MENU value picks which list the shop shows.
     */
    private static ShopActivity shopMenu(String menu) {
        return systemOpens(new Intent(app(), ShopActivity.class).putExtra("MENU", menu));
    }

    @Test
    @Config(qualifiers = "h1500dp")
    public void chargeOffersHeartsAndBuyingGrantsNothing() {
        joinNewMember("kakaotalk-and-8301", "Mina");
        ShopActivity charge = shopMenu("CHARGE_DO");
        ListView list = charge.findViewById(R.id.shop_list);
        // Each row's lines are joined with newlines. The 50+5 row's dialog asks for 55 hearts, 50
        // plus 5.
        rowShowing(list, "10\n");
        rowShowing(list, "100+15\n");
        rowShowing(list, "50+5\n").findViewById(R.id.select_list).performClick();
        idle();
        assertTrue(dialogTexts().contains("Buy 55 hearts for "));
        // After buying, the test checks only that no dialog stays open; the history opened next
        // still shows nothing, so the purchase left no charge record.
        dialogClick(R.id.menu_buy);
        assertFalse(dialogShown());

        ShopActivity history = shopMenu("CHARGE_LIST");
        // The history loads after the screen opens, so waitUntil polls until the empty-list text
        // appears.
        waitUntil("the charge history", () -> texts(history).contains("Nothing to show."));
    }

    @Test
    public void historyAndInventoryListWhatTheMemberHolds() {
        joinNewMember("kakaotalk-and-8302", "Jun");
        registerTracker(83002, "Bike", 37.5665, 126.9780);
        int jun = SessionState.getUsn(app());
        // The charge given is 55 hearts for KRW 5,500, which the history row shows as 55, then KRW
        // 5,500.
        HeldCharges.give(GperTestRunner.server(), jun, 55, "KRW 5,500", 55);
        Purchases.subscribe(GperTestRunner.server(), jun, 83002, 42, "partner");
        HeldItems.give(GperTestRunner.server(), 83002, "FUNC_AUTO_NOTIFY_LOCATION");
        launch();
        follow(MapActivity.class);

        ShopActivity history = shopMenu("CHARGE_LIST");
        rowShowing((ListView) history.findViewById(R.id.shop_list), "55\nKRW 5,500\n");

        // the inventory lists the service items only, each with a button to buy it again
        ShopActivity inventory = shopMenu("INVENTORY_LIST");
        ListView list = inventory.findViewById(R.id.shop_list);
        rowShowing(list, "Monthly subscription\n").findViewById(R.id.btn_buy).performClick();
        idle();
        assertTrue(dialogTexts().contains("Monthly subscription"));
        // The function item given to the tracker is held on the server, but its code name never
        // appears in the inventory.
        assertFalse(texts(inventory).contains("FUNC_AUTO_NOTIFY_LOCATION"));
        // The shop-main button finishes this shop screen.
        click(inventory, R.id.btn_shop_main);
        assertTrue(inventory.isFinishing());
    }
}
