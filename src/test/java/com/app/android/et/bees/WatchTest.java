/*
 * Tests for the watch tab (main tab 2). With nothing followed it shows a hint that leads to
 * RemindActivity. After three resources are followed from their SynopsisActivity, it shows one row
 * for each, in a form that depends on whether the resource is a film, an airing series or a
 * finished series.
 */
package com.app.android.et.bees;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.stream.Collectors;

public class WatchTest extends AppTestBase {

    /** Follows a resource as the user does: its SynopsisActivity, the follow button. */
    private void follow(String id) {
        SynopsisActivity s = open(SynopsisActivity.class, new Intent().putExtra("id", id));
        TextView button = s.findViewById(R.id.synopsis_subscribe_tv);
        // Waits until the description has loaded so that the follow click acts on a loaded
        // resource.
        waitUntil(() -> ((TextView) s.findViewById(R.id.synopsis_description_tv)).length() > 0);
        button.performClick();
        // The button text changing is the sign that the follow was accepted.
        waitUntil(() -> "取消追剧".equals(button.getText().toString()));
    }

    private static String row(ListView list, int i) {
        return line(list.getChildAt(i));
    }

    private static String line(View row) {
        // Empty texts are dropped so that hidden or blank fields leave no double spaces in the
        // joined line.
        return texts(row).stream().filter(t -> !t.isEmpty()).collect(Collectors.joining(" "));
    }

    @Test
    public void watchShowsHintThenFollowedSeriesAndFilms() {
        MainActivity main = launch();
        click(main, R.id.main_tab_lin2);
        TextView hint = main.findViewById(R.id.watch_remind_tv);
        waitUntil(() -> hint.getVisibility() == View.VISIBLE);
        click(main, R.id.watch_remind_rl);
        RemindActivity remind = open(RemindActivity.class, nextStarted(main, RemindActivity.class));
        click(remind, R.id.remind_back_rl);
        assertTrue(remind.isFinishing());

        follow("r09"); // a film out today
        follow("r11"); // a finished series
        follow("r10"); // a series still airing: its 4th episode tonight
        click(main, R.id.main_tab_lin4);
        // Leaving the tab and coming back makes the list load again with the new follows.
        click(main, R.id.main_tab_lin2);
        ListView list = main.findViewById(R.id.watch_remind_lv);
        waitUntil(() -> list.getChildCount() == 3);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.watch_remind_tv).getVisibility());
        LocalDate today = LocalDate.now();
        // The next episode airs today at 20:00 local time and is shown as MM-dd.
        String tonight = new SimpleDateFormat("MM-dd").format(
                Date.from(today.atStartOfDay(ZoneId.systemDefault()).plusHours(20).toInstant()));
        // Rows come latest-followed first: r10, followed last, is at row 0 and r09 is at row 2.
        assertEquals("山海长歌 最新更新: 3集 更新: " + tonight, row(list, 0));
        assertEquals("城南旧事录 30集全 已完结", row(list, 1));
        assertEquals("长安月下 上映时间: " + today, row(list, 2));

        View film = list.getChildAt(2); // the list reuses the film's row for the airing series, then for the finished one
        // Rebinding a recycled film row to a series must overwrite every film field, or stale text
        // would show in the joined line.
        list.getAdapter().getView(0, film, list);
        assertEquals("山海长歌 最新更新: 3集 更新: " + tonight, line(film));
        list.getAdapter().getView(1, film, list);
        assertEquals("城南旧事录 30集全 已完结", line(film));

        // Clicking row 1 must open the details of r11, the finished series.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("r11", nextStarted(main, SynopsisActivity.class).getStringExtra("id"));
    }
}
