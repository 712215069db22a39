/*
 * Robolectric tests of the Play tab: topic tabs, the three article row layouts, paging by pulling
 * up, refreshing by pulling down, and switching topics. They go on to an article's WebActivity and
 * its comment count travelling back to the list, sending, voting on and deleting comments, and the
 * refusals to send. Also covered are a reused row dropping its label, refreshes that fail offline,
 * and the three-step report. The helpers find the page the ViewPager shows, scroll rows into view
 * and drag the pull layout around a list. Results between activities are relayed by hand with
 * receiveResult.
 */
package com.app.android.et.bees;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The Play screen's articles, an article's page, its comments and its report. */
public class PlayArticlesTest extends AppTestBase {

    /** The article list of the page the Play screen's ViewPager shows. */
    private static ListView shownList(MainActivity main) {
        // The shown page is the child whose left edge equals the pager's scrollX; for example
        // scrollX 0 picks the page laid out at left 0.
        ViewGroup pager = main.findViewById(R.id.viewPager_play);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() == pager.getScrollX()) {
                return page.findViewById(R.id.content_view_lv);
            }
        }
        throw new AssertionError("no page shown");
    }

    private static int count(ListView list) {
        // Treats a missing adapter as empty, so waitUntil can poll before the data arrives.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    /** The row of the list at an adapter position, scrolled into view. */
    private static View row(ListView list, int position) {
        // After scrolling, the child index is relative to the first visible row: position 6 with
        // first visible 4 is child 2.
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** A finger drag of dy pixels over the pull layout of list: down from its top, or up from its bottom. */
    private static void drag(ListView list, int dy) {
        // Scrolls to the first row for a pull down and to the last row for a pull up, then drags
        // the list's parent, the pull layout.
        row(list, dy > 0 ? 0 : list.getCount() - 1);
        drag((View) list.getParent(), dy);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pages through a list: pull up loads the next page, an empty one ends the loading; pull down refreshes. */
    private static void pageAndRefresh(ListView list, int all) {
        // The first pull up loads the next page until count reaches all; with all 12, that is 10
        // plus 2.
        drag(list, -300);
        waitUntil(() -> count(list) == all && list.getTranslationY() == 0);
        row(list, list.getCount() - 1);
        drag((View) list.getParent(), -300);
        // Asserted right after the drag: the list is still pulled up while its request is pending.
        assertTrue(list.getTranslationY() < 0); // loading, before its answer can arrive
        waitUntil(() -> list.getTranslationY() == 0);
        // The extra page was empty, so the count is unchanged and loading ends.
        assertEquals(all, count(list));
        drag(list, 300);
        // A pull down refreshes back to the first page of 10.
        waitUntil(() -> count(list) == 10 && list.getTranslationY() == 0);
    }

    /** Taps the article at a position of the first topic's list: the WebActivity the app opens for it. */
    private WebActivity openArticle(MainActivity main, int position) {
        ListView list = shownList(main);
        waitUntil(() -> count(list) == 10);
        // Position doubles as the item id.
        list.performItemClick(row(list, position), position, position);
        return open(WebActivity.class, nextStarted(main, WebActivity.class));
    }

    private CommentActivity openComments(WebActivity web) {
        click(web, R.id.web_comment_tv);
        return open(CommentActivity.class, nextStarted(web, CommentActivity.class));
    }

    private static ListView comments(CommentActivity c, int n) {
        ListView list = c.findViewById(R.id.comment_list_lv);
        waitUntil(() -> count(list) == n);
        // The no-comments hint is visible exactly when the list is empty.
        assertEquals(n == 0, c.findViewById(R.id.comment_drama_rl).isShown()); // the "no comments" hint
        return list;
    }

    private static void send(CommentActivity c, String text) {
        type(c, R.id.comment_edi, text);
        click(c, R.id.comment_send_btn);
    }

    @Test
    public void playListsTopicsPagesRefreshesAndSwitchesTabs() {
        MainActivity main = launch();
        TabLayout tabs = main.findViewById(R.id.tablayout);
        // The server's topics give five tabs, against three in the default set.
        waitUntil(() -> tabs.getTabCount() == 5);
        assertEquals("电影", tabs.getTabAt(2).getText().toString());
        ListView list = shownList(main);
        waitUntil(() -> count(list) == 10);
        // the three item layouts: one picture, three pictures, text only
        TextView one = row(list, 0).findViewById(R.id.item_layout_play2_txt1);
        assertEquals("《山海长歌》今晚更新，结局走向成谜", one.getText().toString());
        View three = row(list, 1);
        assertEquals("年度十佳电影片单出炉", texts(three).get(0));
        assertTrue(three.findViewById(R.id.item_layout_play1_img3).isShown());
        TextView text = row(list, 2).findViewById(R.id.item_layout_play3_txt1);
        assertEquals("经典重温：《霸王别姬》上映三十余年", text.getText().toString());

        pageAndRefresh(list, 12);

        ((ViewGroup) tabs.getChildAt(0)).getChildAt(2).performClick(); // the user taps 电影
        shadowOf(Looper.getMainLooper()).idle();
        // shownList is called again because the pager now shows the other topic's page, which has
        // 5 articles.
        waitUntil(() -> count(shownList(main)) == 5);
        assertEquals("年度十佳电影片单出炉", texts(row(shownList(main), 0)).get(0));
    }

    @Test
    public void articleShowsItsPageAndTheNewCommentCountComesBackToTheList() {
        MainActivity main = launch();
        signUp("13920000401", "secret1", "蜂鸟");
        WebActivity web = openArticle(main, 3);
        // The list passes the comment count in the intent; -1 means it was missing.
        int n = web.getIntent().getIntExtra("comment_cnt", -1);
        assertEquals("《星际信使》第三季口碑回暖", ((TextView) web.findViewById(R.id.web_title_tv)).getText().toString());
        WebView page = web.findViewById(R.id.web_wv);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/page/a04"));

        CommentActivity c = openComments(web);
        comments(c, n);
        send(c, "期待下一季");
        waitUntil(() -> count(c.findViewById(R.id.comment_list_lv)) == n + 1);
        // The back key sets the result; relaying it updates the count shown on the article page to
        // n + 1.
        c.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(web).receiveResult(c.getIntent(), shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        assertEquals((n + 1) + "评论", ((TextView) web.findViewById(R.id.web_comment_tv)).getText().toString());

        click(web, R.id.web_back_rl);
        // Relaying the article's result updates the list row's count too.
        shadowOf(main).receiveResult(web.getIntent(), shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        assertTrue(texts(row(shownList(main), 3)).contains((n + 1) + "评论"));
    }

    @Test
    public void commentsSendVoteOnceAndDeleteOwn() {
        MainActivity main = launch();
        signUp("13920000501", "secret1", "蜜蜂甲");
        CommentActivity c = openComments(openArticle(main, 0));
        // The first article starts with 3 comments on the server.
        int n = 3;
        comments(c, n);
        send(c, "结局好意外");
        ListView list = comments(c, n + 1);
        // The new comment comes first, with the user's nick and zero votes.
        assertEquals(Arrays.asList("蜜蜂甲", "0"), texts(row(list, 0)).subList(0, 2));
        // Only the user's own comment shows a delete button.
        assertTrue(row(list, 0).findViewById(R.id.item_comment_delete_btn).isShown());
        assertFalse(row(list, 1).findViewById(R.id.item_comment_delete_btn).isShown());

        // Reopening with the same intent reloads from the server, so the comment was stored.
        CommentActivity again = open(CommentActivity.class, c.getIntent()); // stored: read back from the server
        ListView stored = comments(again, n + 1);
        assertTrue(texts(row(stored, 0)).contains("结局好意外"));
        row(stored, 0).findViewById(R.id.item_comment_zambia_img).performClick();
        waitUntil(() -> "点赞成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", texts(row(stored, 0)).get(1));
        // A second vote is refused and the count stays at 1.
        row(stored, 0).findViewById(R.id.item_comment_zambia_img).performClick();
        waitUntil(() -> "您已为该评论点过赞".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", texts(row(stored, 0)).get(1));

        row(stored, 0).findViewById(R.id.item_comment_delete_btn).performClick();
        waitUntil(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(n, count(stored));
        // A new screen shows the deleted comment gone from the server as well.
        ListView gone = comments(open(CommentActivity.class, c.getIntent()), n);
        assertFalse(texts(row(gone, 0)).contains("结局好意外"));
    }

    @Test
    public void sendingIsRefusedLoggedOutAndWithoutNick() {
        MainActivity main = launch();
        CommentActivity c = openComments(openArticle(main, 2));
        int n = 1;
        comments(c, n);
        send(c, "沙发");
        assertEquals("未登录", ShadowToast.getTextOfLatestToast());
        signUp("13920000502", "secret1");
        // Sends again without retyping; with a session but no nick, it is still refused.
        click(c, R.id.comment_send_btn);
        assertEquals("您未设置昵称", ShadowToast.getTextOfLatestToast());
        // Nothing was stored by either attempt.
        assertEquals(n, count(comments(open(CommentActivity.class, c.getIntent()), n)));
    }

    @Test
    public void commentsLoadMoreAndRefresh() {
        MainActivity main = launch();
        signUp("13920000503", "secret1", "蜜蜂乙");
        CommentActivity c = openComments(openArticle(main, 4));
        comments(c, 0);
        for (int i = 1; i <= 11; i++) {
            send(c, "第" + i + "条");
            // A final copy of i for the lambda.
            int sent = i;
            waitUntil(() -> count(c.findViewById(R.id.comment_list_lv)) == sent);
        }
        // A fresh screen loads the first page of 10, newest first, so the eleventh comment heads
        // the list.
        ListView list = comments(open(CommentActivity.class, c.getIntent()), 10);
        assertEquals("第11条", texts(row(list, 0)).get(3));
        pageAndRefresh(list, 11);
        // Going offline makes the refresh fail; it must still end and show the network dialog.
        offline(); // a refresh on a lost network ends too
        drag(list, 300);
        waitUntil(() -> list.getTranslationY() == 0);
        assertEquals("请确认是否连接网络", dialogText());
    }

    @Test
    public void reusedRowDropsItsLabelAndAFailedRefreshEnds() {
        MainActivity main = launch();
        ListView list = shownList(main);
        waitUntil(() -> count(list) == 10);
        View hot = row(list, 0);
        ImageView label = hot.findViewById(R.id.item_layout_play2_sign);
        assertNotNull(label.getDrawable());
        // Passing the row as the convertView makes the adapter rebind it for position 6, whose
        // article has no label.
        list.getAdapter().getView(6, hot, list); // the list reuses the row for an article with no label
        assertEquals("《东京侦探事务所》定档，预告片公开", texts(hot).get(0));
        assertNull(label.getDrawable());

        offline();
        drag(list, 300);
        waitUntil(() -> list.getTranslationY() == 0);
        assertEquals("请确认是否已连接网络", dialogText());
        // The failed refresh keeps the 10 rows already loaded.
        assertEquals(10, count(list));
    }

    @Test
    public void reportPicksReasonRefusesEmptyTextAndThanks() {
        MainActivity main = launch();
        WebActivity web = openArticle(main, 2);
        click(web, R.id.web_report_tv);
        ReportActivity r = open(ReportActivity.class, nextStarted(web, ReportActivity.class));
        // Without a reason the report stays on its first step.
        click(r, R.id.report_next_tv); // no reason picked yet
        assertTrue(r.findViewById(R.id.report_report1_ll).isShown());
        click(r, R.id.report_report9_rl);
        assertTrue(r.findViewById(R.id.report_report9_img).isShown());
        click(r, R.id.report_next_tv);
        assertTrue(r.findViewById(R.id.report_report2_ll).isShown());

        type(r, R.id.report_report_edi, "标题党");
        // The counter shows three typed characters out of 50.
        assertEquals("3/50", ((TextView) r.findViewById(R.id.report_count_tv)).getText().toString());
        type(r, R.id.report_report_edi, "");
        // Cleared text is refused with a toast.
        click(r, R.id.report_submit_btn);
        assertEquals("请描述举报详情", ShadowToast.getTextOfLatestToast());
        type(r, R.id.report_report_edi, "标题与内容不符");
        click(r, R.id.report_submit_btn);
        // Submitting waits for the server before the third step appears.
        waitUntil(() -> r.findViewById(R.id.report_report3_ll).isShown());
        assertFalse(r.findViewById(R.id.report_report2_ll).isShown());
        click(r, R.id.complete_report_btn);
        assertTrue(r.isFinishing());
    }
}
