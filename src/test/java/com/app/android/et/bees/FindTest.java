package com.app.android.et.bees;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.android.et.bees.utils.Global;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class FindTest extends AppTestBase {
    private MainActivity main;
    private ListView list;

    /** The filter lives in Global's static fields, which outlive a test: each test starts and ends unfiltered. */
    @After
    public void unfiltered() {
        Global.categories = Global.countries = "全部";
        Global.position[0] = Global.position[1] = 0;
    }

    @Before
    public void openFind() {
        unfiltered();
        main = launch();
        click(main, R.id.main_tab_lin3);
        list = main.findViewById(R.id.find_lv);
        waitUntil(() -> list.getAdapter() != null); // this year's films: later changes must not cross this load
    }

    private List<String> titles() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            out.add(((TextView) row.findViewById(R.id.item_layout_find_title)).getText().toString());
        }
        return out;
    }

    private void shows(String... titles) {
        waitUntil(() -> list.getAdapter() != null && titles().equals(List.of(titles)));
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void findListsFilmsThenSeriesOfThisYear() {
        shows("长安月下");
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) + "年", text(R.id.find_year_tv));
        click(main, R.id.find_television_tv);
        shows("山海长歌", "星际信使", "城南旧事录", "东京侦探事务所");
        assertEquals("热门电视剧", text(R.id.find_tv));
        list.performItemClick(null, 1, 1);
        assertEquals("r12", nextStarted(main, SynopsisActivity.class).getStringExtra("id"));
    }

    @Test
    public void pickerAllWithLoadMoreAndEarliestYears() {
        shows("长安月下");
        View picker = main.findViewById(R.id.find_pv);
        float notch = picker.getHeight() / 4f;
        drag(picker, notch * 10); // ten years back from this year
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 10 + "年", text(R.id.find_year_tv));
        shows("疯狂动物城", "你的名字。", "釜山行", "美人鱼");

        click(main, R.id.find_whole_ll);
        waitUntil(() -> list.getAdapter().getCount() == 10);
        assertEquals("全部", text(R.id.find_year_tv));
        list.setSelection(9); // scrolled to the bottom
        waitUntil(() -> list.getLastVisiblePosition() == 9);
        drag(main.findViewById(R.id.find_view_lv), -300); // pull up at the bottom
        waitUntil(() -> list.getAdapter().getCount() == 11);
        drag(picker, notch); // the wheel stands on 全部: one back is the latest year
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) + "年", text(R.id.find_year_tv));
        shows("长安月下");

        click(main, R.id.find_earliest_ll);
        assertEquals("1896年", text(R.id.find_year_tv));
        shows("火车进站");
        drag(picker, notch); // the wheel stands on 1896: one back is 全部
        assertEquals("全部", text(R.id.find_year_tv));
        waitUntil(() -> list.getAdapter().getCount() == 10);

        offline(); // a load on a lost network ends too
        list.setSelection(9);
        waitUntil(() -> list.getLastVisiblePosition() == 9);
        drag(main.findViewById(R.id.find_view_lv), -300);
        assertTrue(list.getTranslationY() < 0);
        waitUntil(() -> list.getTranslationY() == 0);
        assertEquals("请确认是否连接网络", dialogText());
    }

    @Test
    public void filterPopupAppliesOnClosing() {
        click(main, R.id.find_whole_ll);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
        click(main, R.id.find_screen_rl);
        View pop = global.popupWindow.getContentView();
        GridView types = pop.findViewById(R.id.pop_screen_type_gv);
        GridView places = pop.findViewById(R.id.pop_screen_local_gv);
        types.getChildAt(3).performClick();
        places.getChildAt(3).performClick();
        pop.findViewById(R.id.pop_screen_score).performClick();
        click(main, R.id.find_screen_rl);
        shows("千与千寻", "你的名字。");
        assertEquals("高分电影", text(R.id.find_tv));
    }
}
