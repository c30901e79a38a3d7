package com.vellario.android.gper.global;

import static com.vellario.android.gper.global.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The PIN invitation screen (declared, started by the system for a group) invites the member holding a PIN. */
@RunWith(GperTestRunner.class)
public class PinInviteTest {

    /** Joon gets a PIN; Mina registers a tracker and opens her map; the PIN screen is started for the tracker's group. */
    private static PinInviteActivity pinScreen(String joonId, String minaId, int bleSn) {
        joinNewMember(joonId, "Joon");
        String pin = SessionState.getPinCode();
        joinNewMember(minaId, "Mina");
        registerTracker(bleSn, "Backpack", 37.5665, 126.9780);
        MapSystem.setMapSystem(app(), "DAUM");   // the map engine this host can run
        launch();
        follow(MapActivity.class);
        int group = GeofenceRepository.getMyGperList(app(), true).get(0).GroupSn;
        PinInviteActivity screen = systemOpens(new Intent(app(), PinInviteActivity.class).putExtra("GROUP_SN", group));
        type(screen, R.id.edit_pincode, pin);
        return screen;
    }

    @Test
    public void theMemberWithThePinIsInvitedToTheGroup() {
        PinInviteActivity screen = pinScreen("kakaotalk-and-8101", "kakaotalk-and-8102", 81001);
        click(screen, R.id.btn_confirm);
        assertTrue(dialogTexts().contains("Add this member?"));
        dialogButton(android.R.id.button1);
        waitUntil("the invitation to be sent", screen::isFinishing);
        assertEquals("Joon was invited to Backpack.", lastToast());
    }

    @Test
    public void anEmptyOrUnknownPinInvitesNobody() {
        PinInviteActivity screen = pinScreen("kakaotalk-and-8201", "kakaotalk-and-8202", 82001);
        type(screen, R.id.edit_pincode, "");
        click(screen, R.id.btn_confirm);
        assertTrue(dialogTexts().contains("Please enter a PIN."));
        dialogButton(android.R.id.button2);

        type(screen, R.id.edit_pincode, "000000000");
        click(screen, R.id.btn_confirm);
        dialogButton(android.R.id.button1);
        waitUntil("the answer", () -> "No member has this PIN.".equals(lastToast()));
        assertFalse(screen.isFinishing());
    }
}
