/*
 * Robolectric tests of the map screen's startup and of its Google map. The first test checks the
 * first launch: the guide pager hides after its last page, job 10 is pending for
 * NotifyLocationService, news info is fetched, and the push token from the IssuedPushToken shadow
 * reaches the test server. A second launch must skip the guide. The second test gives onMapReady a
 * proxy-built GoogleMap that records the listeners the app sets and the last marker it adds, then
 * fires long presses before and after the member is made premium. The third test counts the
 * process's "Timer-" threads around a pause and resume.
 */
package com.vellario.android.gper.global;

import static com.vellario.android.gper.global.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.location.LocationManager;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/** What the map does when it starts, and the virtual location of the Google map. */
@RunWith(GperTestRunner.class)
public class MapStartupTest {

    /** The push token Play services would have issued to this install (Robolectric has no Play services). */
    @Implements(FirebaseInstanceId.class)
    public static class IssuedPushToken {
        @Implementation
        protected String getToken() {
            return "push-token-7201";
        }
    }

    @Test
    @Config(shadows = IssuedPushToken.class)
    public void firstStartShowsTheGuideSchedulesTheLocationJobAndHandsOverThePushToken() {
        joinNewMember("kakaotalk-and-7201", "Mina");
        registerTracker(73001, "Backpack", 37.5665, 126.9780);

        launch();
        MapActivity map = follow(MapActivity.class);
        ViewPager guide = map.findViewById(R.id.guide_view_pager);
        assertEquals(View.VISIBLE, guide.getVisibility());
        // Moving through pages 1 to 4, with an idle after each so the pager's page callbacks run,
        // leaves the guide on its fifth page. The assertion after the loop expects that to hide
        // it.
        for (int page = 1; page < 5; page++) {
            guide.setCurrentItem(page);
            idle();
        }
        assertEquals(View.GONE, guide.getVisibility());

        // getPendingJob returns null when no job with id 10 is scheduled, so the next line fails
        // with a NullPointerException rather than an assertion message.
        JobInfo job = app().getSystemService(JobScheduler.class).getPendingJob(10);
        assertEquals(NotifyLocationService.class.getName(), job.getService().getClassName());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());

        // lastCall returns null when the server never got that call, so this checks that the news
        // request went out at launch. The next line checks that its result was stored.
        assertNotNull(GperTestRunner.server().lastCall("get_news_info"));
        assertTrue(GeofenceRepository.getNewsInfo(map).page > 0);

        // The token upload is polled rather than asserted at once, so the check does not depend on
        // it having arrived by the time launch returns.
        waitUntil("the push token on the server", () -> GperTestRunner.server().lastCall("set_member_device") != null);
        assertEquals("push-token-7201", GperTestRunner.server().lastCall("set_member_device").get("device"));
        // The server's recorded parameters are compared as strings, hence the "" + concatenation
        // on the numeric usn.
        assertEquals("" + SessionState.getUsn(map), GperTestRunner.server().lastCall("set_member_device").get("usn"));

        // the guide comes once
        launch();
        // This second launch reuses the state saved by the first. Only that state can keep the
        // guide hidden.
        MapActivity again = follow(MapActivity.class);
        assertEquals(View.GONE, again.findViewById(R.id.guide_view_pager).getVisibility());
    }

    @Test
    public void virtualLocationIsOfferedOnlyToPremiumMembersAndStandsForThePhone() {
        joinNewMember("kakaotalk-and-7204", "Mina");
        registerTracker(73004, "Keys", 37.5665, 126.9780);
        launch();
        MapActivity map = follow(MapActivity.class);
        Map<String, Object> listeners = new HashMap<>();
        // The listeners map is filled by the proxy's handler each time the app calls a listener
        // setter or addMarker on this map.
        map.onMapReady(playServicesMap(listeners));
        // Waiting also for no shown dialog keeps a loading dialog from being mistaken for, or
        // hiding, the prompt looked for below.
        waitUntil("the tracker's day loaded", () -> MapActivity.locationListAdapter.getCount() > 0 && !dialogShown());
        // The stored value is the object GoogleMap passed to its delegate, not necessarily the
        // app's own listener. That is why press finds the LatLng method by reflection.
        Object longPress = listeners.get("setOnMapLongClickListener");
        assertNotNull(longPress);

        press(longPress, new LatLng(35.1796, 129.0756));
        // With the app-info preference not yet PREMIUM, a long press must show no prompt.
        assertNull(virtualLocationPrompt());

        // paid here, by the test
        prefs().edit().putString("SETTING_APP_INFO", "PREMIUM").commit();
        press(longPress, new LatLng(35.1796, 129.0756));
        Dialog prompt = virtualLocationPrompt();
        assertNotNull(prompt);
        // button1 is the dialog's positive button. The idle lets the confirmation's work run
        // before the preferences are read.
        prompt.findViewById(android.R.id.button1).performClick();
        idle();
        // The coordinates are stored as strings, so the test compares them with the exact decimal
        // text of the pressed point.
        assertEquals("35.1796", prefs().getString("VIRTUAL_LOCATION_LATITUDE", null));
        assertEquals("129.0756", prefs().getString("VIRTUAL_LOCATION_LONGITUDE", null));
        assertEquals("가상위치를 설정하였습니다.", ShadowToast.getTextOfLatestToast());

        // the phone is then at the virtual location: the map's own-position button marks it there
        shadowOf(app().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With GPS reported as enabled, the own-position button adds a marker. The proxy keeps
        // only the last addMarker argument, and that argument must sit at the virtual location
        // rather than at a real fix.
        touch(map, R.id.menu_mylocation);
        assertEquals(new LatLng(35.1796, 129.0756), ((MarkerOptions) listeners.get("addMarker")).getPosition());
    }

    /** The virtual-location prompt, if one is showing. */
    private static Dialog virtualLocationPrompt() {
        // ShadowDialog lists every dialog shown during the test, including ones already dismissed.
        // So a dialog matches only while it is still showing and its view texts, gathered by
        // collect, contain the prompt title. The first match wins, and null means no prompt is
        // open.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            StringBuilder shown = new StringBuilder();
            collect(d.getWindow().getDecorView(), shown);
            if (d.isShowing() && shown.toString().contains("가상위치설정 안내")) {
                return d;
            }
        }
        return null;
    }

    /** A long press where the map's listener gets it (the Play services side of the call). */
    private static void press(Object listener, LatLng point) {
        // Every public method taking exactly one LatLng is invoked, which on a long-click listener
        // is its callback. setAccessible is needed because the listener's class may not be public,
        // and invoke would then throw IllegalAccessException.
        for (Method m : listener.getClass().getMethods()) {
            if (m.getParameterCount() == 1 && m.getParameterTypes()[0] == LatLng.class) {
                try {
                    m.setAccessible(true);
                    m.invoke(listener, point);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        // Lets any work the listener posted to the main looper run before the caller checks for
        // the prompt.
        idle();
    }

    /**
     * The map Play services would hand to onMapReady: it keeps the listeners the app sets and the last marker it adds, and answers
     * everything else with nothing (Robolectric has no Play services to draw a Google map).
     */
    private static GoogleMap playServicesMap(Map<String, Object> listeners) {
        // A proxy must return a value of the exact wrapper type for a primitive return type, since
        // null or another wrapper fails on unboxing. So the handler returns false for boolean and
        // a zero of the matching type for the others. Setter arguments are stored under the
        // method's name, and a later call replaces an earlier one.
        InvocationHandler nothing = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                if ((method.getName().endsWith("Listener") || method.getName().equals("addMarker")) && args != null && args.length == 1) {
                    listeners.put(method.getName(), args[0]);
                }
                Class<?> type = method.getReturnType();
                if (type == boolean.class) {
                    return false;
                } else if (type.isPrimitive() && type != void.class) {
                    return type == float.class ? (Object) 0f : type == double.class ? (Object) 0d : type == long.class ? (Object) 0L : (Object) 0;
                } else if (type.isInterface()) {
                    // An interface result gets a nested proxy with this same handler. Chained
                    // calls such as a settings object's setters then keep working, and any
                    // listeners set through them land in the same map.
                    return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this);
                }
                return null;
            }
        };
        // what MapsInitializer hands the factories of camera moves and marker images
        for (Class<?> factory : new Class<?>[]{CameraUpdateFactory.class, BitmapDescriptorFactory.class}) {
            for (Method m : factory.getMethods()) {
                Class<?>[] params = m.getParameterTypes();
                // Each public static method of the two factories with exactly one interface
                // parameter gets its own proxy. Later calls that build camera moves or marker
                // images then return proxies instead of failing for lack of Play services.
                if (Modifier.isStatic(m.getModifiers()) && params.length == 1 && params[0].isInterface()) {
                    try {
                        m.invoke(null, Proxy.newProxyInstance(params[0].getClassLoader(), new Class<?>[]{params[0]}, nothing));
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        // The returned GoogleMap wraps a delegate proxy, so every map call the app makes goes to
        // the handler above.
        return new GoogleMap((IGoogleMapDelegate) Proxy.newProxyInstance(IGoogleMapDelegate.class.getClassLoader(),
                new Class<?>[]{IGoogleMapDelegate.class}, nothing));
    }

    /** A map paused and resumed without being stopped (a prompt over it) stops its refresh and watchdog timers, then starts them once again. */
    @Test
    public void aPausedMapStopsItsTimersAndStartsThemAgainWhenResumed() {
        MapActivity map = joinNewMember("kakaotalk-and-7205", "Mina");
        // The count covers every live thread in the JVM, not just the map's, so the test compares
        // against this baseline rather than an absolute number.
        long running = timerThreads();
        controller(map).pause();
        // A cancelled Timer's thread ends only some time after the cancel, so the drop by exactly
        // two is polled rather than asserted at once.
        waitUntil("the map's two timers to stop", () -> timerThreads() == running - 2);
        controller(map).resume();
        // Asserted without waiting because a java.util.Timer starts its thread when it is
        // constructed.
        assertEquals(running, timerThreads());
    }

    private static long timerThreads() {
        // java.util.Timer names its threads "Timer-" followed by a number unless given a name.
        // Counting that prefix therefore finds the unnamed timers.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && t.getName().startsWith("Timer-")).count();
    }
}
