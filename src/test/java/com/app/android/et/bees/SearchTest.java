/*
 * Tests for FindActivity, reached from the main screen's third tab. They cover hot-word tags,
 * typed searches, loading more by pulling, and the no-result panel. openSearch sets the shared
 * fields before each test; titles() and shows() read the result list through its adapter.
 */
package com.app.android.et.bees;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class SearchTest extends AppTestBase {
    private MainActivity main;
    private FindActivity find;
    private ListView list;

    @Before
    public void openSearch() {
        main = launch();
        click(main, R.id.main_tab_lin3);
        click(main, R.id.find_find_rl);
        find = open(FindActivity.class, nextStarted(main, FindActivity.class));
        list = find.findViewById(R.id.find_activity_lv);
    }

    private List<String> titles() {
        List<String> out = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Builds each row from the adapter with no recycled view, so every item is read, not
            // just the laid-out ones.
            View row = list.getAdapter().getView(i, null, list);
            out.add(((TextView) row.findViewById(R.id.item_layout_find_title)).getText().toString());
        }
        return out;
    }

    private void shows(String... titles) {
        // The titles must match in number and order.
        waitUntil(() -> titles().equals(List.of(titles)));
    }

    private int visibility(int id) {
        return find.findViewById(id).getVisibility();
    }

    @Test
    public void hotWordTagSearchesAndItemOpensDetails() {
        ViewGroup tags = find.findViewById(R.id.find_activity_flowlayout);
        waitUntil(() -> tags.getChildCount() == 10);
        assertEquals("肖申克的救赎", ((TextView) tags.getChildAt(0)).getText().toString());
        TextView nolan = (TextView) tags.getChildAt(5);
        assertEquals("诺兰", nolan.getText().toString());
        nolan.performClick();
        shows("盗梦空间", "星际穿越");
        assertEquals(View.GONE, visibility(R.id.find_activity_hot_ll));
        // Position 1 is the second result, 星际穿越, so its details must open with id r07.
        list.performItemClick(null, 1, 1);
        Intent details = nextStarted(find, SynopsisActivity.class);
        assertEquals("r07", details.getStringExtra("id"));
    }

    @Test
    public void typedWordsLoadMoreAndNoResultShowsErrorPanel() {
        click(find, R.id.find_activity_find_rl); // nothing typed: nothing searched
        assertEquals(View.VISIBLE, visibility(R.id.find_activity_hot_ll));

        type(find, R.id.find_activity_edi, "a");
        click(find, R.id.find_activity_find_rl);
        waitUntil(() -> titles().size() == 9);
        list.setSelection(8); // scrolled to the bottom
        waitUntil(() -> list.getLastVisiblePosition() == 8);
        ViewGroup pull = find.findViewById(R.id.find_activity_rl);
        // A drag of -300 pulls the layout up to load more.
        drag(pull, -300);
        assertTrue(pull.getChildAt(0).getTranslationY() < 0); // loading more
        waitUntil(() -> pull.getChildAt(0).getTranslationY() == 0); // the empty second page answered
        // The empty second page adds nothing, so nine results remain.
        assertEquals(9, titles().size());

        type(find, R.id.find_activity_edi, "没有这部片");
        click(find, R.id.find_activity_find_rl);
        waitUntil(() -> visibility(R.id.find_activity_error_rl) == View.VISIBLE);
        // With no results, the error panel replaces the result area.
        assertEquals(View.GONE, visibility(R.id.find_activity_rl));

        type(find, R.id.find_activity_edi, "陈思言");
        click(find, R.id.find_activity_find_rl);
        shows("山海长歌", "长安月下");
        // A later search with results hides the error panel again.
        assertEquals(View.GONE, visibility(R.id.find_activity_error_rl));
    }
}
