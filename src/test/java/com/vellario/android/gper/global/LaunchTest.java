/*
 * Starts the app from the launcher and follows the first screen it opens, as decided by the
 * granted location permission, the network state and the server's stop setting. The server_stop
 * setting lives on the one server all tests share, so it is cleared after each test. The offline
 * and maintenance tests also assert that no next activity is started.
 */
package com.vellario.android.gper.global;

import static com.vellario.android.gper.global.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.vellario.android.gper.global.view.AgeRequirementActivity;
import com.vellario.android.gper.global.view.AgreeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.HashMap;
import java.util.Map;

/** From the launcher to the first screen, as the server and the device state decide. */
@RunWith(GperTestRunner.class)
public class LaunchTest {

    /**
     * The server is one per JVM, so a stop left set here would put every later test into
     * maintenance.
     */
    @After
    public void serverBackInService() {
        GperTestRunner.server().setSetting("server_stop", null);
    }

    @Test
    public void newUserWithLocationGoesToAgeCheckThenTerms() {
        // With location granted, the age check comes first; answering it opens the terms and
        // finishes the age screen.
        grantLocation();
        launch();
        AgeRequirementActivity age = follow(AgeRequirementActivity.class);
        assertTrue(texts(age).contains(age.getString(R.string.AgeRequirementActivity_0)));

        click(age, R.id.btn_age_over);
        follow(AgreeActivity.class);
        assertTrue(age.isFinishing());
    }

    @Test
    public void newUserWithoutLocationGoesToPermissionGuide() {
        // Without the location grant, launch goes to the permission guide instead.
        launch();
        follow(PermissionGuideActivity.class);
    }

    @Test
    public void noNetworkGivesTheOfflineDialog() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network makes the intro screen show its offline dialog with the
        // IntroActivity_3 text.
        shadowOf(cm).setActiveNetworkInfo(null);
        grantLocation();
        IntroActivity intro = launch();

        waitUntil("the offline dialog", AppDriver::dialogShown);
        assertTrue(dialogTexts().contains(intro.getString(R.string.IntroActivity_3)));
        dialogButton(android.R.id.button1);
        // Confirming the dialog finishes the intro without starting any other screen.
        assertTrue(intro.isFinishing());
        assertEquals(null, shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void maintenanceWindowShowsTheServersTimes() {
        // Times are in seconds: the window began 600 s ago and ends 7200 s later, so now falls
        // inside it.
        long from = System.currentTimeMillis() / 1000 - 600, to = from + 7200;
        Map<String, Object> stop = new HashMap<>();
        stop.put("status", "STOP");
        stop.put("type", "REGULAR");
        stop.put("from", from);
        stop.put("to", to);
        GperTestRunner.server().setSetting("server_stop", stop);
        grantLocation();
        IntroActivity intro = launch();

        waitUntil("the maintenance dialog", AppDriver::dialogShown);
        // The expected text is built with the app's own formatters from the same times, turned to
        // milliseconds (from * 1000), so it does not depend on locale.
        assertTrue(dialogTexts().contains(intro.getString(R.string.server_status_regular, AppUtil.getDateWeekday(intro, from * 1000, 0),
                AppUtil.setDateToDisp(intro, from * 1000, 2), AppUtil.setDateToDisp(intro, to * 1000, 2))));
        assertEquals(null, shadowOf(app()).getNextStartedActivity());
    }
}
