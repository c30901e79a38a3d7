package com.vellario.android.gper.global;

import static com.vellario.android.gper.global.AppDriver.*;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** A member with a session and location permission is taken to the map, which shows the member's devices. */
@RunWith(GperTestRunner.class)
public class MemberLaunchTest {

    @Test
    public void memberWithSessionOpensTheMapWithTheirTracker() {
        joinNewMember("kakaotalk-and-5001", "Mina");
        registerTracker(70001, "Backpack", 37.5665, 126.9780);

        launch();
        MapActivity map = follow(MapActivity.class);
        waitUntil("the tracker on the map", () -> texts(map).contains("Backpack"));
    }
}
