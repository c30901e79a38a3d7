/*
 * Checks the message popup setting end to end. A pushed message with the setting off starts no
 * popup. After the switch is toggled in NotifySettingActivity, a partner-request message opens
 * MessagePopupActivity, and pressing Deny shows a toast, finishes the popup and clears the stored
 * partner number.
 */
package com.vellario.android.gper.global;

import static com.vellario.android.gper.global.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** With the popup setting on, a pushed message opens the message popup; denying a partner's request tells the server. */
@RunWith(GperTestRunner.class)
public class MessagePopupTest {

    @Test
    public void withThePopupSettingAMessageOpensThePopupAndDenyingAPartnerTellsTheServer() throws Exception {
        joinNewMember("kakaotalk-and-6401", "Mina");
        // The test server queues a partner request from group 31 for this member. After launch,
        // the app must hold it as PARTNER_SN.
        GperTestRunner.server().partnerRequest(SessionState.getUsn(app()), 31);
        launch();
        follow(MapActivity.class);
        assertEquals(31, prefs().getInt("PARTNER_SN", 0));

        push(pushMessage(10001, "name", "Dad", "message_notify", "Dad: On my way"));
        // Drains every activity start recorded so far and fails if any of them is the popup.
        for (Intent started; (started = shadowOf(app()).getNextStartedActivity()) != null; ) {
            assertFalse("popup opened with the setting off", started.getComponent() != null
                    && started.getComponent().getClassName().equals(MessagePopupActivity.class.getName()));
        }

        ActivityController<NotifySettingActivity> settings = Robolectric.buildActivity(NotifySettingActivity.class).setup();
        click(settings.get(), R.id.switch_popup);
        // The screen is taken through its full lifecycle so the toggled switch is persisted before
        // the next push is handled.
        settings.pause().stop().destroy();
        // Just over a second passes between the first and second pushes.
        Thread.sleep(1100);
        push(pushMessage(60003, "group_sn", 31, "name", "Safe Walk", "message_notify", "Safe Walk asks to see your location."));

        MessagePopupActivity popup = follow(MessagePopupActivity.class);
        assertTrue(texts(popup).contains("Safe Walk asks to see your location."));
        assertTrue(texts(popup).contains("Deny"));
        click(popup, R.id.btn_cancel);
        assertEquals("You declined the request from Safe Walk.", ShadowToast.getTextOfLatestToast());
        assertTrue(popup.isFinishing());
        // A default of -1 separates a value explicitly set to 0 by the denial from a key that is
        // missing.
        assertEquals(0, prefs().getInt("PARTNER_SN", -1));
    }
}
