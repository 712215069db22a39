package com.app.android.et.bees;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DetailsTest extends AppTestBase {

    private SynopsisActivity details(Intent intent) {
        SynopsisActivity s = open(SynopsisActivity.class, intent);
        waitUntil(() -> ((TextView) s.findViewById(R.id.synopsis_title_tv)).length() > 0);
        return s;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Clicks a fold toggle: the label reads 收起 and the text shows all its lines, or 全部 and three. */
    private static void toggle(SynopsisActivity s, int clickId, int labelId, int textId, String label) {
        TextView t = s.findViewById(textId);
        click(s, clickId);
        assertEquals(label, text(s, labelId));
        int lines = label.equals("收起") ? t.getLineCount() : 3;
        waitUntil(() -> t.getHeight() == t.getLineHeight() * lines);
    }

    @Test
    public void findItemOpensDetailsToUnfoldFollowAndComment() {
        MainActivity main = launch();
        click(main, R.id.main_tab_lin3);
        ListView list = main.findViewById(R.id.find_lv);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        View row = list.getAdapter().getView(0, null, list);
        list.performItemClick(row, 0, 0);
        Intent intent = nextStarted(main, SynopsisActivity.class);
        SynopsisActivity s = details(intent);
        assertEquals(text(row, R.id.item_layout_find_title), text(s, R.id.synopsis_title_tv));
        assertEquals("点击进入评论", text(s, R.id.synopsis_more_tv));

        assertEquals(View.VISIBLE, s.findViewById(R.id.synopsis_expandIn_tv).getVisibility());
        int in = R.id.synopsis_expandIn_tv;
        toggle(s, in, in, R.id.synopsis_introduce_tv, "收起");
        toggle(s, R.id.synopsis_introduce_tv, in, R.id.synopsis_introduce_tv, "全部");

        assertEquals("追剧", text(s, R.id.synopsis_subscribe_tv));
        click(s, R.id.synopsis_subscribe_tv);
        waitUntil(() -> "追剧成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("取消追剧", text(s, R.id.synopsis_subscribe_tv));
        SynopsisActivity again = details(intent);
        assertEquals("取消追剧", text(again, R.id.synopsis_subscribe_tv));
        click(again, R.id.synopsis_subscribe_tv);
        waitUntil(() -> "追剧已取消".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("追剧", text(again, R.id.synopsis_subscribe_tv));
        assertEquals("追剧", text(details(intent), R.id.synopsis_subscribe_tv));

        click(again, R.id.synopsis_more_tv);
        Intent comments = nextStarted(again, CommentDramaActivity.class);
        assertEquals(intent.getStringExtra("id"), comments.getStringExtra("id"));
    }

    @Test
    public void hotCommentsAreTheThreeMostVotedAndLongSynopsisUnfolds() {
        launch();
        SynopsisActivity s = details(new Intent().putExtra("id", "r02"));
        ListView hot = s.findViewById(R.id.synopsis_lv);
        waitUntil(() -> hot.getChildCount() == 3);
        int last = Integer.MAX_VALUE;
        for (int i = 0; i < 3; i++) {
            int votes = Integer.parseInt(text(hot.getChildAt(i), R.id.item_comment_zambia_tv));
            assertTrue(votes <= last);
            last = votes;
        }
        assertEquals("张国荣的程蝶衣无人能及。", text(hot.getChildAt(0), R.id.item_comment_comment_tv));
        assertEquals("查看更多评论", text(s, R.id.synopsis_more_tv));

        assertEquals(View.VISIBLE, s.findViewById(R.id.synopsis_expand_tv).getVisibility());
        int ex = R.id.synopsis_expand_tv;
        toggle(s, ex, ex, R.id.synopsis_description_tv, "收起");
        toggle(s, R.id.synopsis_description_ll, ex, R.id.synopsis_description_tv, "全部");
    }

    @Test
    public void unknownResourceIsRefusedWithServerError() {
        launch();
        SynopsisActivity s = open(SynopsisActivity.class, new Intent().putExtra("id", "r99"));
        waitUntil(() -> "影视不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", text(s, R.id.synopsis_title_tv));
        click(s, R.id.synopsis_subscribe_tv);
        waitUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("影视不存在", ShadowToast.getTextOfLatestToast());
        assertEquals("追剧", text(s, R.id.synopsis_subscribe_tv));
    }
}
