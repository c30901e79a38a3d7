/*
 * Tests of the notice screen against notices seeded on the test server. The first test checks the
 * order of the Notices and Help tabs, a notice without a link expanding its page in a row WebView,
 * a linked notice opening NoticeViewActivity, the Help tab's single entry, and the terms page. The
 * other two create 40 notices, use scrollToEnd to drive a real drag that triggers the second page,
 * and check the list order and the "new" flag. The adapter is static on NoticeActivity, so it
 * reflects whichever notice screen filled it last.
 */
package com.vellario.android.gper.global;

import static com.vellario.android.gper.global.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** The notices and help pages the server holds, their pages, and the terms. */
@RunWith(GperTestRunner.class)
public class NoticeTest {

    /**
     * Reaches the notice list the way a member would: logo, then settings, then the notice row.
     */
    private static NoticeActivity openNotices(String joinId) {
        MapActivity map = joinNewMember(joinId, "Hyun");
        touch(map, R.id.layout_logo);
        SettingActivity settings = follow(SettingActivity.class);
        touch(settings, R.id.layout_notice);
        return follow(NoticeActivity.class);
    }

    private static String subjectAt(ListView list, int position) {
        return ((NoticeItem) list.getItemAtPosition(position)).subject;
    }

    /** A finger drags the list up until its end shows. */
    private static void scrollToEnd(ListView list) {
        // Presses near the list's bottom edge and moves the finger up 20 px per event, 10 ms
        // apart, until the last item is visible. The loop stops after at most 499 moves, which is
        // 9,980 px. For example, on a 300 px list the finger starts at y 295 and is at y 95 after
        // ten moves. The up event is stamped 5 s after the down, which gives the drag no fling
        // speed.
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f, y = list.getHeight() - 5;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i < 500 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
            y -= 20;
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 5000, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * The tall screen lets every row in this test be laid out, so getChildAt(0) and getChildAt(1)
     * return real row views.
     */
    @Test
    @Config(qualifiers = "h1500dp")
    public void noticesAndHelpOpenTheirPages() {
        String base = GperTestRunner.server().baseUrl();
        // addNotice returns the new notice's id, which the in-place page URL below must carry.
        int hours = GperTestRunner.server().addNotice("GPER_NOTICE", "Service hours", "Open every day.", "");
        GperTestRunner.server().addNotice("GPER_NOTICE", "New terms", "", base + "/agreement_en.html");
        NoticeActivity notices = openNotices("kakaotalk-and-5401");
        ListView list = notices.findViewById(R.id.notice_list);
        // The two tab labels come first, then the newest notice. So the rows run New terms,
        // Service hours, then the Welcome notice the server already holds.
        assertTrue(texts(notices), texts(notices).startsWith("Notices\nHelp\nNew terms\n"));
        assertEquals("Service hours", subjectAt(list, 1));
        assertEquals("Welcome", subjectAt(list, 2));

        // a notice without a link opens its page in place
        View hoursRow = list.getChildAt(1);
        // Row 1 is the notice without a link. Clicking it reveals the row's own WebView instead of
        // starting a screen.
        hoursRow.findViewById(R.id.notice).performClick();
        WebView page = hoursRow.findViewById(R.id.content);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(base + "/notice_view.php?notice_id=" + hours, shadowOf(page).getLastLoadedUrl());

        // a notice with a link opens it on the notice page screen
        list.getChildAt(0).findViewById(R.id.notice).performClick();
        NoticeViewActivity view = follow(NoticeViewActivity.class);
        assertTrue(texts(view).contains("Notices"));
        assertEquals(base + "/agreement_en.html", shadowOf((WebView) view.findViewById(R.id.notice_view)).getLastLoadedUrl());

        // Switching tabs reloads the static adapter with help entries, so the same ListView now
        // holds a single row.
        touch(notices, R.id.btn_help_tab);
        assertEquals("Help", ((TextView) notices.findViewById(R.id.txt_title)).getText().toString());
        assertEquals(1, NoticeActivity.adapter.getCount());
        assertEquals("Registering a tracker", subjectAt(list, 0));

        // The terms screen loads the same agreement page that the linked notice pointed to.
        PolicyActivity policy = open(new Intent(app(), PolicyActivity.class));
        assertEquals(base + "/agreement_en.html", shadowOf((WebView) policy.findViewById(R.id.web_private)).getLastLoadedUrl());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() {
        // With the Welcome notice there are 41 in all. The first page of 30 runs from Notice 40
        // down to Notice 11.
        for (int i = 1; i <= 40; i++) GperTestRunner.server().addNotice("GPER_NOTICE", "Notice " + i, "", "");
        NoticeActivity notices = openNotices("kakaotalk-and-5402");
        ListView list = notices.findViewById(R.id.notice_list);
        assertEquals(30, NoticeActivity.adapter.getCount());
        assertEquals("Notice 40", subjectAt(list, 0));

        scrollToEnd(list);
        waitUntil("the next page", () -> NoticeActivity.adapter.getCount() > 30);
        // After the second page is appended, positions 30 to 39 hold Notice 10 to Notice 1, and
        // Welcome is last at 40.
        assertEquals("Notice 11", subjectAt(list, 29));
        assertEquals("Notice 10", subjectAt(list, 30));
        assertEquals("Welcome", subjectAt(list, NoticeActivity.adapter.getCount() - 1));
    }

    @Test
    public void seenNoticesAreNotNewAfterTheNextPage() {
        for (int i = 1; i <= 40; i++) GperTestRunner.server().addNotice("GPER_NOTICE", "Notice " + i, "", "");
        NoticeActivity notices = openNotices("kakaotalk-and-5403");
        // Before anything is viewed, the newest notice is flagged new.
        assertTrue(((NoticeItem) NoticeActivity.adapter.getItem(0)).isNew);
        scrollToEnd(notices.findViewById(R.id.notice_list));
        waitUntil("the next page", () -> NoticeActivity.adapter.getCount() > 30);
        notices.finish();

        // Reopened directly with TYPE NOTICE, the first page's items must no longer be new once
        // the member has paged past them.
        open(new Intent(app(), NoticeActivity.class).putExtra("TYPE", "NOTICE"));
        assertEquals("Notice 40", ((NoticeItem) NoticeActivity.adapter.getItem(0)).subject);
        assertFalse(((NoticeItem) NoticeActivity.adapter.getItem(0)).isNew);
    }
}
