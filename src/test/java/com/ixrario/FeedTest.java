package com.ixrario;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrario.ui.activity.JHDetailActivity;
import com.ixrario.ui.fragment.JHFragment;
import com.ixrario.ui.view.pulltorefresh.PullToRefreshListView;

import org.junit.Test;


import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class FeedTest extends PostsTestBase {

    @Test
    public void feedTabsPageVoteFavouriteAndOpen() throws Exception {
        // Sixteen secret posts, the funny post and the stock tip make eighteen in the all tab: a
        // first page of 15, then 3 more after the pull-up.
        String bob = person("13900000001", "Bob");
        for (int i = 1; i <= 16; i++)
            publish(bob, "MJ", "title", "秘籍" + i, "con", "text " + i, "authorise", "0");
        publish(bob, "YL", "title", "fun", "con", "haha", "authorise", "0");
        String tip = publish(bob, "JG", "title", "浦发银行", "con", "看好", "price", "10.00", "code", "0600000");
        String me = signIn("13800000000", "secret1");

        PullToRefreshListView all = main.findViewById(R.id.jh_listview_all);
        waitRows(all, 15);
        // The tip was published last, so it heads the newest-first list as row 0.
        assertEquals("Bob", textOf(row(all, 0), R.id.item_jh_all_nickname_textview));
        assertEquals("荐股", textOf(row(all, 0), R.id.item_jh_all_type_textview));
        // The pull-up fetches the remaining 3 posts, after which the footer reports that no
        // further page exists.
        pullUp(all);
        waitRows(all, 18);
        assertEquals(NO_MORE, footer(all));

        click(main, R.id.jh_secret_btn);
        PullToRefreshListView secret = main.findViewById(R.id.jh_listview_secret);
        waitRows(secret, 15);
        // 秘籍16 is the newest secret, so it leads, and 秘籍1 only arrives with the second page.
        assertEquals("秘籍16", textOf(row(secret, 0), R.id.item_jh_other_title_textview));
        pullUp(secret);
        waitRows(secret, 16);
        assertEquals(NO_MORE, footer(secret));

        click(main, R.id.jh_funny_btn);
        PullToRefreshListView funny = main.findViewById(R.id.jh_listview_funny);
        waitRows(funny, 1);
        assertEquals("haha", textOf(row(funny, 0), R.id.item_jh_other_content_textview));

        click(main, R.id.jh_recommend_btn);
        PullToRefreshListView tips = main.findViewById(R.id.jh_listview_recommend);
        waitRows(tips, 1);
        // A single tip is less than a page, so the footer reads NO_MORE without any pull-up.
        assertEquals(NO_MORE, footer(tips));
        View tipRow = row(tips, 0);
        assertEquals("10.00", textOf(tipRow, R.id.item_jh_other_subcontent1_textview));
        assertEquals("2.50%", textOf(tipRow, R.id.item_jh_other_subcontent2_textview));

        // each vote counts once, however often it is pressed
        for (int i = 0; i < 2; i++) {
            tipRow.findViewById(R.id.item_jh_other_redflower_layout).performClick();
            tipRow.findViewById(R.id.item_jh_other_greenflower_layout).performClick();
        }
        assertEquals("1", textOf(tipRow, R.id.item_jh_other_redflower_textview));
        assertEquals("1", textOf(tipRow, R.id.item_jh_other_greenflower_textview));
        // On the server the tip holds exactly one red and one green vote.
        waitFor("votes", () -> votes(tip).equals("1/1"));

        View favourite = tipRow.findViewById(R.id.item_jh_other_favorite_imageview);
        favourite.performClick();
        waitFor("favourite", () -> favours(me) == 1);
        // Settling lets the favourite request and its redraw finish before the second click, which
        // has to undo it.
        settle();
        favourite.performClick();
        waitFor("unfavourite", () -> favours(me) == 0);

        // Clicking the row opens the post detail, titled with the tip's title.
        clickRow(tips, 0);
        assertEquals("浦发银行", text(next(main, JHDetailActivity.class), R.id.mid));
    }

    /**
     * Footer text the lists show once no further page exists.
     */
    static final String NO_MORE = "没有更多数据了";

    /**
     * Reads the footer by asking the adapter for the view at its last position and casting it to
     * TextView; a footer that is not a TextView ends in ClassCastException.
     */
    static String footer(PullToRefreshListView list) {
        ListView lv = list.getRefreshableView();
        return ((TextView) lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv)).getText().toString();
    }

    /**
     * Returns the resource id the row's ImageView drawable was created from, read through
     * Robolectric's shadow, so it can be compared with R.drawable ids such as up_nor or up_pre.
     */
    static int icon(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void badRepliesKeepRowsShortPagesEndAndRecycledRowsRedraw() throws Exception {
        // Seventeen posts: one secret, the ChiNext tip and fifteen ordinary tips. The tips tab
        // therefore needs one pull-up for its sixteenth row.
        String bob = person("13900000001", "Bob");
        publish(bob, "MJ", "title", "m", "con", "text", "authorise", "0");
        // flagged as Shanghai, the stand-in sends no gain, so the app works it out from the quote
        publish(bob, "JG", "title", "东方财富", "con", "看好", "price", "10.00", "code", "0300059");
        for (int i = 1; i <= 15; i++)
            publish(bob, "JG", "title", "tip" + i, "con", "看好", "price", "10.00", "code", "0600000");
        String me = signIn("13800000000", "secret1");

        PullToRefreshListView all = main.findViewById(R.id.jh_listview_all);
        waitRows(all, 15);
        // The next getJH.php reply is an array holding one empty object, and the refresh that
        // receives it has to leave the 15 rows alone.
        StandInServer.replyOnce = new String[] {"getJH.php", "[{}]"};
        all.doPullRefreshing(false, 0);
        settle();
        assertEquals(16, all.getRefreshableView().getAdapter().getCount()); // 15 rows and the footer
        // This one-shot reply starts with an object and then breaks, so the first pull-up adds
        // nothing. The second pull-up asks for the same page again and gets the real seventeenth
        // row.
        StandInServer.replyOnce = new String[] {"getJH.php", "[{\"id\":\"x\"},{}]"};
        pullUp(all);
        settle();
        pullUp(all);
        waitRows(all, 17);

        click(main, R.id.jh_secret_btn);
        PullToRefreshListView secret = main.findViewById(R.id.jh_listview_secret);
        waitRows(secret, 1);
        assertEquals(NO_MORE, footer(secret));

        click(main, R.id.jh_recommend_btn);
        PullToRefreshListView tips = main.findViewById(R.id.jh_listview_recommend);
        waitRows(tips, 15);
        pullUp(tips);
        waitRows(tips, 16);
        assertEquals(NO_MORE, footer(tips));
        // The ChiNext tip was published first among the tips, so it is the last row, at position
        // 15.
        View chiNext = row(tips, 15);
        waitFor("gain", () -> textOf(chiNext, R.id.item_jh_other_subcontent2_textview).equals("64.5%"));

        // a voted, favourite row reused for another message shows that message's icons
        ListView lv = tips.getRefreshableView();
        View v = row(tips, 0);
        v.findViewById(R.id.item_jh_other_redflower_layout).performClick();
        v.findViewById(R.id.item_jh_other_favorite_imageview).performClick();
        waitFor("favourite", () -> favours(me) == 1);
        settle();
        // Passing v back as the convertView makes the adapter rebind the same view to row 1, which
        // has neither vote nor favourite, so its icons must fall back to the normal drawables.
        // Rebinding it to row 0 must bring the pressed ones back.
        lv.getAdapter().getView(1, v, lv);
        assertEquals(R.drawable.up_nor, icon(v, R.id.item_jh_other_redflower_imageview));
        assertEquals(R.drawable.favor_nor, icon(v, R.id.item_jh_other_favorite_imageview));
        lv.getAdapter().getView(0, v, lv);
        assertEquals(R.drawable.up_pre, icon(v, R.id.item_jh_other_redflower_imageview));
        assertEquals(R.drawable.favor_pre, icon(v, R.id.item_jh_other_favorite_imageview));

        // a destroyed feed leaves nothing of itself with the notification center
        mainController.pause().stop().destroy();
        // The loop checks what observers() still returns after the destroy. Inner and anonymous
        // classes of JHFragment are caught through getEnclosingClass as well as the fragment
        // itself.
        for (Object o : observers())
            assertFalse(o instanceof JHFragment || o.getClass().getEnclosingClass() == JHFragment.class);
    }

    @Test
    public void listRowsHidePictureMarkersEvenWhenCut() throws Exception {
        String bob = person("13900000001", "Bob");
        // Per the asserts below, authorise 0 is labelled 公开 and authorise 2 收费. Here the marker
        // sits whole inside the text and is removed, joining 看图 and 后文.
        publish(bob, "MJ", "title", "t1", "con", "看图%%pic&&a.jpg_600_400&&pic%%后文", "authorise", "0");
        // the list asks for 50 characters, which cuts this marker in half
        publish(bob, "MJ", "title", "t2", "con", "0123456789012345678901234567890123456789%%pic&&b.jpg_600_400&&pic%%",
                "authorise", "2");
        signIn("13800000000", "secret1");
        PullToRefreshListView all = main.findViewById(R.id.jh_listview_all);
        waitRows(all, 2);
        // t2 is newer, so it is row 0; only its 40 digits remain once the half marker is removed.
        assertEquals("0123456789012345678901234567890123456789", textOf(row(all, 0), R.id.item_jh_all_content_textview));
        assertEquals("收费", textOf(row(all, 0), R.id.item_jh_all_type_textview));
        assertEquals("看图后文", textOf(row(all, 1), R.id.item_jh_all_content_textview));
        assertEquals("公开", textOf(row(all, 1), R.id.item_jh_all_type_textview));
    }
}
