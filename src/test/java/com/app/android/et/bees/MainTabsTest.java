package com.app.android.et.bees;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.support.design.widget.TabLayout;
import android.widget.ListView;

import com.app.android.et.bees.Fragment.FragmentFind;
import com.app.android.et.bees.Fragment.FragmentMe;
import com.app.android.et.bees.Fragment.FragmentPlay;
import com.app.android.et.bees.Fragment.FragmentWatch;

import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import org.robolectric.Robolectric;

public class MainTabsTest extends AppTestBase {

    private Fragment shown(MainActivity main) {
        return main.getFragmentManager().findFragmentById(R.id.fragment_fl);
    }

    @Test
    public void tabsSwapFragmentsAndPlayFallsBackToDefaultTopics() throws Exception {
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            global.apiUrl = "http://127.0.0.1:" + free.getLocalPort(); // closed below: nothing listens there
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = main.findViewById(R.id.tablayout);
        waitUntil(() -> tabs.getTabCount() == 3);
        assertEquals("推荐", tabs.getTabAt(0).getText().toString());
        assertTrue(shown(main) instanceof FragmentPlay);
        click(main, R.id.main_tab_lin2);
        assertTrue(shown(main) instanceof FragmentWatch);
        click(main, R.id.main_tab_lin3);
        assertTrue(shown(main) instanceof FragmentFind);
        click(main, R.id.main_tab_lin4);
        assertTrue(shown(main) instanceof FragmentMe);
        click(main, R.id.main_tab_lin1);
        assertTrue(shown(main) instanceof FragmentPlay);
    }

    @Test
    public void launchRegistersDeviceAndListsFirstTopicArticles() {
        MainActivity main = launch();
        assertTrue(global.dToken.length() > 0);
        TabLayout tabs = main.findViewById(R.id.tablayout);
        waitUntil(() -> tabs.getTabCount() == 5);
        ListView list = main.findViewById(R.id.content_view_lv);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
    }
}
