/*
 * Robolectric tests of MainActivity: which fragment sits in the fragment_fl container, and how the
 * four bottom tab icons change as the user switches screens. They also cover a topics request that
 * hangs, then fails, including when the screen is gone or recreated before it ends, and the
 * press-back-twice exit. For the hanging request, global.apiUrl points at a loopback ServerSocket
 * on which accept() is never called, so the connection waits in the backlog without a reply until
 * the socket is closed.
 */
package com.app.android.et.bees;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.support.design.widget.TabLayout;
import android.widget.ImageView;

import com.app.android.et.bees.Fragment.FragmentFind;
import com.app.android.et.bees.Fragment.FragmentMe;
import com.app.android.et.bees.Fragment.FragmentPlay;
import com.app.android.et.bees.Fragment.FragmentWatch;

import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class MainTabsTest extends AppTestBase {

    /**
     * Returns what is attached in the container, not which tab is highlighted, so the asserts
     * check the real screen.
     */
    private Fragment shown(MainActivity main) {
        return main.getFragmentManager().findFragmentById(R.id.fragment_fl);
    }

    @Test
    public void tabsWaitForTopicsThenSwapFragments() throws Exception {
        // Port 0 lets the system pick a free port, and the backlog is 1, bound to loopback only.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()); // takes the request, never answers
        global.apiUrl = "http://127.0.0.1:" + silent.getLocalPort();
        MainActivity main = open(MainActivity.class, new Intent());
        // The asserts that follow show this tap is ignored: Play stays in place.
        click(main, R.id.main_tab_lin2); // while the topics load, the other tabs wait
        assertTrue(shown(main) instanceof FragmentPlay);
        silent.close(); // the request fails: Play falls back to its default topics
        TabLayout tabs = main.findViewById(R.id.tablayout);
        // The failure reaches the tabs asynchronously, so the test polls rather than asserting at
        // once; three tabs is the default set.
        waitUntil(() -> tabs.getTabCount() == 3);
        assertEquals("推荐", tabs.getTabAt(0).getText().toString());
        assertTrue(shown(main) instanceof FragmentPlay);
        // Each tap swaps the fragment and moves the selected icon; every pair of icon asserts
        // checks both the new tab's selected icon and the previous tab falling back to its plain
        // icon.
        click(main, R.id.main_tab_lin2);
        assertTrue(shown(main) instanceof FragmentWatch);
        assertEquals(R.drawable.icon_main_tab_fav_sel, icon(main, R.id.main_tab_img2));
        assertEquals(R.drawable.icon_main_tab_info, icon(main, R.id.main_tab_img1));
        click(main, R.id.main_tab_lin3);
        assertTrue(shown(main) instanceof FragmentFind);
        assertEquals(R.drawable.icon_main_tab_discover_sel, icon(main, R.id.main_tab_img3));
        assertEquals(R.drawable.icon_main_tab_fav, icon(main, R.id.main_tab_img2));
        click(main, R.id.main_tab_lin4);
        assertTrue(shown(main) instanceof FragmentMe);
        assertEquals(R.drawable.icon_main_tab_me_sel, icon(main, R.id.main_tab_img4));
        click(main, R.id.main_tab_lin1);
        assertTrue(shown(main) instanceof FragmentPlay);
        assertEquals(R.drawable.icon_main_tab_info_sel, icon(main, R.id.main_tab_img1));
        assertEquals(R.drawable.icon_main_tab_me, icon(main, R.id.main_tab_img4));
    }

    @Test
    public void leftBeforeTopicsAnswerOrRecreatedMainKeepsOneScreen() throws Exception {
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        global.apiUrl = "http://127.0.0.1:" + silent.getLocalPort();
        // The controller drives the whole lifecycle to destroy while the topics request is still
        // pending.
        start(MainActivity.class, new Intent()).pause().stop().destroy(); // the user leaves while Play waits
        silent.close(); // then its request fails: the screen that is gone builds no tabs
        // Half a second in nanoseconds; the condition only turns true after this real-time
        // deadline, so the late failure has that long to reach the destroyed screen before the
        // next start.
        long end = System.nanoTime() + 500_000_000L;
        waitUntil(() -> System.nanoTime() > end);

        global.apiUrl = server.url();
        ActivityController<MainActivity> c = start(MainActivity.class, new Intent());
        TabLayout tabs = c.get().findViewById(R.id.tablayout);
        // Wait for the topics before switching tabs, so the tab click is not ignored.
        waitUntil(() -> tabs.getTabCount() > 0);
        click(c.get(), R.id.main_tab_lin3);
        c.recreate(); // as on a rotation: Play again, alone in its place
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one child: the recreated activity must not stack a fresh Play on top of the
        // fragment restored from the Find tab.
        assertEquals(1, ((ViewGroup) c.get().findViewById(R.id.fragment_fl)).getChildCount());
        assertTrue(shown(c.get()) instanceof FragmentPlay);
    }

    /**
     * Robolectric records the resource a drawable was created from, so the icon can be compared
     * with R.drawable constants.
     */
    private static int icon(MainActivity main, int id) {
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Sends the key straight to onKeyDown, then idles the main looper so the posted toast or
     * finish runs before the asserts.
     */
    private static void back(MainActivity main) {
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backTwiceWithinThreeSecondsLeaves() throws InterruptedException {
        MainActivity main = launch();
        back(main);
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // A real sleep is needed because the looper's fake clock would not move the wall clock; a
        // press at least 3000 ms after the first counts as a new first press.
        Thread.sleep(3000); // MainActivity reads the wall clock
        back(main); // too late: asks again
        assertFalse(main.isFinishing());
        // This press comes within the window opened by the previous one, so the activity finishes.
        back(main);
        assertTrue(main.isFinishing());
    }
}
