/*
 * Covers the post detail screen reached by tapping the feed's only row: its reply list with floors
 * and paging, sending plain and quoted replies, votes and favourites on the header, and opening
 * the poster's profile. For a stock tip it also checks the price, profit and chart switch. Row 0
 * of the detail list is the post header and replies follow newest first, 15 per page, so every
 * list count includes the header.
 */
package com.ixrario;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrario.ui.activity.DetailActivity;
import com.ixrario.ui.activity.JHDetailActivity;
import com.ixrario.ui.view.pulltorefresh.PullToRefreshListView;

import org.junit.Test;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PostDetailTest extends PostsTestBase {

    /** Opens the only post of the feed. */
    JHDetailActivity openFirst() throws Exception {
        // Waits for the single feed row and clicks it, which only opens the intended post when the
        // feed holds just that one.
        PullToRefreshListView all = main.findViewById(R.id.jh_listview_all);
        waitRows(all, 1);
        clickRow(all, 0);
        return next(main, JHDetailActivity.class);
    }

    @Test
    public void detailRepliesVotesFavouriteAndPoster() throws Exception {
        String bob = person("13900000001", "Bob");
        String jid = publish(bob, "MJ", "title", "心法", "con", "hello world", "authorise", "0");
        // Seventeen replies: the first page shows 15 after the header, so the list holds 16 rows
        // until a pull-up.
        for (int i = 1; i <= 17; i++)
            post("upload/addReply.php?uid=" + bob, "jid", jid, "jrid", "0", "con", "reply " + i);
        String me = signIn("13800000000", "secret1");
        JHDetailActivity d = openFirst();
        assertEquals("心法", text(d, R.id.mid));

        PullToRefreshListView list = d.findViewById(R.id.jh_detail_listview);
        waitRows(list, 16);
        View header = row(list, 0);
        assertTrue(texts(header).contains("hello world"));
        assertEquals("Bob", textOf(header, R.id.header_jh_detail_title_textview));
        assertEquals("reply 17", textOf(row(list, 1), R.id.item_jh_detail_content_textview));
        // The newest reply is labelled 尾楼, the others by their floor number.
        assertEquals("尾楼", textOf(row(list, 1), R.id.item_jh_detail_floor_textview));
        assertEquals("16楼", textOf(row(list, 2), R.id.item_jh_detail_floor_textview));
        // replies that fail to parse, the second one after a whole reply, change nothing
        badReply(list, "getJHReply.php", "x", false);
        // This bad pull-up reply starts with one whole reply and then breaks, and none of it may
        // be added.
        badReply(list, "getJHReply.php", "[{\"id\":\"99\",\"uid\":\"" + bob + "\",\"con\":\"c\",\"time\":\"1\","
                + "\"floor\":\"1\",\"hip\":\"0\",\"level\":\"0\",\"name\":\"Bob\"},{}]", true);
        pullUp(list);
        // The real pull-up adds the last two replies, so the 18 rows end with floor 1.
        waitRows(list, 18);
        assertEquals("1楼", textOf(row(list, 17), R.id.item_jh_detail_floor_textview));

        click(d, R.id.jh_detail_send_btn);
        // Sending an empty field only shows a toast.
        assertEquals("请输入您要回复的内容", lastToast());
        type(d, R.id.jh_detail_edittext, "nice");
        click(d, R.id.jh_detail_send_btn);
        waitFor("my reply", () -> textOf(row(list, 1), R.id.item_jh_detail_content_textview).equals("nice"));
        // After sending, the list reloads its first page: the header plus 15.
        waitRows(list, 16);

        // reply to Bob's reply 17, now on row 2
        row(list, 2).findViewById(R.id.item_jh_detail_reply_btn).performClick();
        // The reply button prefills the field with 回复 and the name, and sending only that prefix
        // counts as empty.
        assertEquals("回复Bob：", text(d, R.id.jh_detail_edittext));
        click(d, R.id.jh_detail_send_btn);
        assertEquals("请输入您要回复的内容", lastToast());
        type(d, R.id.jh_detail_edittext, "回复Bob：agree");
        click(d, R.id.jh_detail_send_btn);
        // The prefix is stripped from the stored text, and the reply shows its quoted reply as
        // name:text in the quote layout.
        waitFor("quoted reply", () -> textOf(row(list, 1), R.id.item_jh_detail_content_textview).equals("agree"));
        ViewGroup quote = row(list, 1).findViewById(R.id.item_jh_detail_original_content_layout);
        assertEquals("Bob:reply 17", ((TextView) quote.getChildAt(0)).getText().toString());

        // Each flower is pressed twice, but each vote counts once.
        for (int i = 0; i < 2; i++) {
            header.findViewById(R.id.header_jh_detail_redflower_layout).performClick();
            header.findViewById(R.id.header_jh_detail_greenflower_layout).performClick();
        }
        assertEquals("1", textOf(header, R.id.header_jh_detail_redflower_textview));
        assertEquals("1", textOf(header, R.id.header_jh_detail_greenflower_textview));
        waitFor("votes", () -> votes(jid).equals("1/1"));

        View favourite = header.findViewById(R.id.header_jh_detail_favorite_imageview);
        favourite.performClick();
        waitFor("favourite", () -> favours(me) == 1);
        // Settling lets the favourite request finish before the second click undoes it.
        settle();
        favourite.performClick();
        waitFor("unfavourite", () -> favours(me) == 0);

        // The poster's photo opens DetailActivity with the poster's id in sUserID.
        header.findViewById(R.id.header_jh_detail_mainphoto_imageview).performClick();
        next(d, DetailActivity.class);
        assertEquals(bob, DetailActivity.sUserID);
    }

    @Test
    public void stockTipShowsPriceProfitAndCharts() throws Exception {
        String bob = person("13900000001", "Bob");
        // A stock tip recommended at 10.00.
        publish(bob, "JG", "title", "平安银行", "con", "看好", "price", "10.00", "code", "1000001");
        signIn("13800000000", "secret1");
        JHDetailActivity d = openFirst();
        PullToRefreshListView list = d.findViewById(R.id.jh_detail_listview);
        waitRows(list, 1);
        View header = row(list, 0);
        assertEquals("推荐价：10.00", textOf(header, R.id.header_jh_detail_subtitle2_textview));
        assertEquals("已盈利：10.80%", textOf(header, R.id.header_jh_detail_subtitle3_textview));
        View minute = header.findViewById(R.id.header_jh_detail_chart_layout);
        View daily = header.findViewById(R.id.header_jh_detail_daily_chart_layout);
        // The minute chart shows first, and tapping the daily label swaps the two layouts.
        assertEquals(View.VISIBLE, minute.getVisibility());
        header.findViewById(R.id.header_jh_detail_daily_chart_textview).performClick();
        assertEquals(View.VISIBLE, daily.getVisibility());
        assertEquals(View.INVISIBLE, minute.getVisibility());
        ImageView chart = header.findViewById(R.id.header_jh_detail_daily_chart_imageview);
        // The daily chart image arrives later, so the test waits for a drawable.
        waitFor("daily chart", () -> chart.getDrawable() != null);
    }
}
