/*
 * Robolectric tests for the comments screen of a film or series. They cover sending, voting once,
 * deleting one's own comment, refusing a send when logged out or without a nickname, loading the
 * next page by pulling up, refreshing by pulling down, and ending a pull when the resource is gone
 * or the network is off. Each test opens CommentDramaActivity with an "id" extra through
 * comments() or open(). The helpers then read the list's adapter and its laid-out rows.
 */
package com.app.android.et.bees;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.app.android.et.bees.model.CommentData;
import com.app.android.et.bees.pullableview.PullableListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ResourceCommentsTest extends AppTestBase {

    /** Opens the comments of a resource as SynopsisActivity does and waits for its rows. */
    private CommentDramaActivity comments(String id, int rows) {
        CommentDramaActivity c = open(CommentDramaActivity.class, new Intent().putExtra("id", id));
        // Waits for the adapter count to reach rows and, unless rows is 0, for at least one child
        // to be laid out, because row() reads through getChildAt, which has nothing before layout.
        waitUntil(() -> count(c) == rows && (rows == 0 || list(c).getChildCount() > 0));
        return c;
    }

    private static PullableListView list(CommentDramaActivity c) {
        return c.findViewById(R.id.comment_drama_list_lv);
    }

    private static int count(CommentDramaActivity c) {
        // Before the first answer has set an adapter, the count is 0.
        return list(c).getAdapter() == null ? 0 : list(c).getAdapter().getCount();
    }

    private static View row(CommentDramaActivity c, int i, int id) {
        // getChildAt counts only attached children from the first visible one, so i is a visible
        // index, not an adapter position.
        return list(c).getChildAt(i).findViewById(id);
    }

    private static String text(CommentDramaActivity c, int i, int id) {
        return ((TextView) row(c, i, id)).getText().toString();
    }

    private static void send(CommentDramaActivity c, String text) {
        int before = count(c);
        type(c, R.id.comment_drama_edi, text);
        click(c, R.id.comment_drama_send_btn);
        // Counting from the size before the send works on an empty list too: 0 becomes 1, 2
        // becomes 3.
        waitUntil(() -> count(c) == before + 1 && list(c).getChildCount() > 0);
    }

    private static void toast(String text) {
        // Only the latest toast is compared, so an earlier toast with the same text already ends
        // the wait; the last test resets the shadow for that reason.
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A finger drag on the pull layout from one height to another. */
    private static void drag(CommentDramaActivity c, float from, float to) {
        // The two heights become a signed distance: from h - 10 to h - 250 gives -240, a pull up;
        // from 10 to 250 gives +240, a pull down.
        drag(c.findViewById(R.id.comment_drama_refresh_view_Rl), to - from);
    }

    @Test
    public void sendVoteOnceAndDeleteOwnComment() {
        launch();
        signUp("13947788001", "pass123", "影迷小林");
        CommentDramaActivity c = comments("r16", 0);
        assertEquals(View.VISIBLE, c.findViewById(R.id.comment_rl).getVisibility());
        send(c, "新海诚的画面太美了");
        send(c, "看了两遍");
        assertEquals(View.INVISIBLE, c.findViewById(R.id.comment_rl).getVisibility());
        // Rows come newest first, so the second comment sent is at row 0.
        assertEquals("看了两遍", text(c, 0, R.id.item_comment_comment_tv));

        // A fresh screen must load both comments again, not keep them from the first screen.
        CommentDramaActivity again = comments("r16", 2);
        assertEquals("影迷小林", text(again, 0, R.id.item_comment_nick_tv));
        row(again, 0, R.id.item_comment_zambia_img).performClick();
        toast("点赞成功");
        waitUntil(() -> "1".equals(text(again, 0, R.id.item_comment_zambia_tv)));
        // The second vote is refused with a toast and the count stays at 1.
        row(again, 0, R.id.item_comment_zambia_img).performClick();
        toast("您以为该评论点过赞");
        assertEquals("1", text(again, 0, R.id.item_comment_zambia_tv));

        assertEquals(View.VISIBLE, row(again, 0, R.id.item_comment_delete_btn).getVisibility());
        row(again, 0, R.id.item_comment_delete_btn).performClick();
        toast("删除成功");
        // The open screen drops the row itself. The reopened screen below shows the remaining
        // comment, so the deletion also holds on reload.
        assertEquals(1, count(again));
        assertEquals("新海诚的画面太美了", text(comments("r16", 1), 0, R.id.item_comment_comment_tv));
    }

    @Test
    public void sendRefusedLoggedOutOrWithoutNickAndOthersCommentsCannotBeDeleted() {
        launch();
        CommentDramaActivity c = comments("r02", 4);
        type(c, R.id.comment_drama_edi, "好看");
        click(c, R.id.comment_drama_send_btn);
        assertEquals("未登录", ShadowToast.getTextOfLatestToast());
        signUp("13947788002", "pass123");
        // Clicks again without retyping and now expects the nickname refusal instead of the login
        // one.
        click(c, R.id.comment_drama_send_btn);
        assertEquals("您未设置昵称", ShadowToast.getTextOfLatestToast());
        assertEquals(4, count(c));
        // Only the first three rows are checked. They belong to other users, so their delete
        // buttons are GONE, not just INVISIBLE.
        for (int i = 0; i < 3; i++) {
            assertEquals(View.GONE, row(c, i, R.id.item_comment_delete_btn).getVisibility());
        }
    }

    @Test
    public void pullUpLoadsNextPageAndPullDownRefreshes() {
        launch();
        signUp("13947788003", "pass123", "刷新达人");
        CommentDramaActivity writer = comments("r08", 0);
        for (int i = 1; i <= 11; i++) {
            send(writer, "第" + i + "条");
        }
        // Eleven comments give a first page of ten.
        CommentDramaActivity c = comments("r08", 10);
        PullableListView list = list(c);
        int h = c.findViewById(R.id.comment_drama_refresh_view_Rl).getHeight();
        // Selecting the last row lets the list report canPullUp.
        list.setSelection(9);
        waitUntil(list::canPullUp);
        drag(c, h - 10, h - 250);
        waitUntil(() -> count(c) == 11);
        // The oldest comment, sent first, ends the list at adapter position 10.
        assertEquals("第1条", ((CommentData) list.getAdapter().getItem(10)).content);
        drag(c, h - 10, h - 250);
        // the empty page after the last ends loading: nothing added, the list back in place
        waitUntil(() -> list.getTranslationY() == 0);
        assertEquals(11, count(c));

        send(writer, "最新一条");
        list.setSelection(0);
        waitUntil(list::canPullDown);
        drag(c, 10, 250);
        // A refresh reloads only the first page, so the count goes from 11 back to 10 with the
        // newest comment on top.
        waitUntil(() -> count(c) == 10 && "最新一条".equals(text(c, 0, R.id.item_comment_comment_tv)));
    }

    @Test
    public void refusedOrLostListEndsItsPull() {
        launch();
        CommentDramaActivity c = open(CommentDramaActivity.class, new Intent().putExtra("id", "r99")); // gone from the server
        toast("影视不存在");
        // Clears the first refusal so that the wait below needs a new toast.
        ShadowToast.reset();
        drag(c, 10, 250);
        assertTrue(list(c).getTranslationY() > 0); // refreshing
        waitUntil(() -> "影视不存在".equals(ShadowToast.getTextOfLatestToast()) && list(c).getTranslationY() == 0);
        offline();
        drag(c, 10, 250);
        assertTrue(list(c).getTranslationY() > 0);
        waitUntil(() -> list(c).getTranslationY() == 0);
        assertEquals("请确认是否连接网络", dialogText());
    }
}
