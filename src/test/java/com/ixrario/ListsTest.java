package com.ixrario;

import android.view.View;

import com.ixrario.ui.activity.CircleActivity;
import com.ixrario.ui.activity.FavoriteActivity;
import com.ixrario.ui.activity.JHDetailActivity;
import com.ixrario.ui.activity.MsgsListActivity;
import com.ixrario.ui.view.pulltorefresh.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;


import static org.junit.Assert.assertEquals;

public class ListsTest extends PostsTestBase {

    /**
     * Current time as HH:mm, the form the lists use for a post made today; the posts here are made
     * moments before the check.
     */
    static String hourMin() {
        return new SimpleDateFormat("HH:mm").format(new Date());
    }

    @Test
    public void friendsCircleWithRedPoint() throws Exception {
        String bob = person("13900000001", "Bob");
        String me = signIn("13800000000", "secret1");
        // Makes me follow Bob with role 0 and relation 1, which brings Bob's tip into my circle.
        post("upload/uploadRelationship.php?uid=" + me + "&auid=" + bob + "&role=0&relation=1");
        publish(me, "MJ", "title", "mine", "con", "派内消息", "authorise", "1");
        publish(bob, "JG", "title", "浦发银行", "con", "圈内消息", "price", "10.00", "code", "0600000");

        click(main, R.id.main_tab_find);
        // Bob's tip is the one circle post that is new to me, so the red point reads 1.
        waitFor("red point", () -> text(main, R.id.find_friends_circle_red_point_btn).equals("1"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.find_friends_circle_red_point_btn).getVisibility());
        click(main, R.id.find_friends_circle_layout);
        CircleActivity c = next(main, CircleActivity.class);
        assertEquals("股友圈", text(c, R.id.mid));
        PullToRefreshListView list = c.findViewById(R.id.circle_listview);
        waitRows(list, 2);
        // Data rows are read from index 1 on this list: row 1 is Bob's newer post and row 2 my own
        // older one.
        View row = row(list, 1);
        assertEquals("Bob", textOf(row, R.id.item_circle_nickname_textview));
        assertEquals("圈内消息", textOf(row, R.id.item_circle_content_textview));
        assertEquals("今天 " + hourMin(), textOf(row, R.id.item_circle_time_textview));
        // the circle labels type 1 (a stock tip) 派内 and every other type 公开
        assertEquals("派内", textOf(row, R.id.item_circle_type_textview));
        assertEquals("公开", textOf(row(list, 2), R.id.item_circle_type_textview));
        // Once the circle has been opened, the server reports its unread count as 0.
        JSONObject news = new JSONObject(post("get/getUserNews.php", "uid", me)).getJSONObject("user");
        assertEquals("0", news.getJSONObject("gyq").getString("count"));
        clickRow(list, 1);
        next(c, JHDetailActivity.class);
    }

    @Test
    public void favouritesPageAndOpen() throws Exception {
        String bob = person("13900000001", "Bob");
        String me = signIn("13800000000", "secret1");
        // Each publish returns the new post id, which addFavor stores as a favourite of me.
        // Sixteen favourites make one full page of 15 plus one more.
        for (int i = 1; i <= 16; i++)
            post("upload/addFavor.php?uid=" + me, "jid", publish(bob, "MJ", "title", "t" + i, "con", "c" + i));
        click(main, R.id.main_tab_me);
        click(main, R.id.w_favorites_layout);
        FavoriteActivity f = next(main, FavoriteActivity.class);
        PullToRefreshListView list = f.findViewById(R.id.favorite_listview);
        waitRows(list, 15);
        // Newest first: c16 leads and t1 is last, at index 15 after the pull-up.
        assertEquals("c16", textOf(row(list, 0), R.id.item_jh_all_content_textview));
        pullUp(list);
        waitRows(list, 16);
        clickRow(list, 15);
        next(main, JHDetailActivity.class);
        assertEquals("t1", JHDetailActivity.sMsg.mTitle);
    }

    @Test
    public void ownPostsByDayThenSectPosts() throws Exception {
        String me = person("13800000000", "Me");
        // The sect id is taken from the reply by dropping its first 8 characters.
        String sect = post("upload/uploadMpInfo.php", "uid", me, "name", "青城派", "headtag", "1").substring(8);
        for (int i = 1; i <= 16; i++)
            publish(me, "MJ", "title", "t" + i, "con", "c" + i, "authorise", "1");
        signIn("13800000000", "123456");

        click(main, R.id.main_tab_me);
        click(main, R.id.w_mine_layout);
        MsgsListActivity m = next(main, MsgsListActivity.class);
        assertEquals("个人详情", text(m, R.id.mid));
        PullToRefreshListView list = m.findViewById(R.id.msgs_listview);
        waitRows(list, 15);
        // Posts start at row 1. The first row of a day carries the day label 今天 and keeps the
        // month label invisible.
        View first = row(list, 1);
        assertEquals("今天", textOf(first, R.id.msg_day_textview));
        assertEquals(View.INVISIBLE, first.findViewById(R.id.msg_month_textview).getVisibility());
        // a day is headed once
        assertEquals(View.INVISIBLE, row(list, 2).findViewById(R.id.msg_day_textview).getVisibility());
        assertEquals(hourMin(), textOf(first, R.id.msg_time_textview));
        assertEquals("派内", textOf(first, R.id.msg_type_textview));
        pullUp(list);
        waitRows(list, 16);
        // With rows counted from 1 here, index 16 is the sixteenth post, t1.
        clickRow(list, 16);
        next(m, JHDetailActivity.class);
        assertEquals("t1", JHDetailActivity.sMsg.mTitle);

        click(main, R.id.main_tab_sect);
        click(main, R.id.mp_screate_row);
        MsgsListActivity s = next(main, MsgsListActivity.class);
        assertEquals("青城派", text(s, R.id.mid));
        // The sect row hands its sect id on through the static sSectID.
        assertEquals(sect, MsgsListActivity.sSectID);
        waitRows(s.findViewById(R.id.msgs_listview), 15);
    }

    @Test
    public void repliesThatFailToParseKeepTheRows() throws Exception {
        String me = person("13800000000", "Me");
        // Sixteen own posts, each also favourited, give the circle, favourites and own-posts lists
        // a page of 15 plus one more.
        for (int i = 1; i <= 16; i++)
            post("upload/addFavor.php?uid=" + me, "jid", publish(me, "MJ", "title", "t" + i, "con", "c" + i));
        signIn("13800000000", "123456");
        click(main, R.id.main_tab_find);
        click(main, R.id.find_friends_circle_layout);
        PullToRefreshListView circle = next(main, CircleActivity.class).findViewById(R.id.circle_listview);
        waitRows(circle, 15);
        // badReply feeds the named endpoint one reply that does not parse, here on a refresh, and
        // the rows stay as they were.
        badReply(circle, "getGYQ.php", "x", false);
        // a failed pull-up asks for the same page again
        badReply(circle, "getGYQ.php", "x", true);
        pullUp(circle);
        waitRows(circle, 16);

        click(main, R.id.main_tab_me);
        click(main, R.id.w_favorites_layout);
        PullToRefreshListView favourites = next(main, FavoriteActivity.class).findViewById(R.id.favorite_listview);
        waitRows(favourites, 15);
        badReply(favourites, "getFavor.php", "x", false);
        // a pull-up reply cut short adds none of its rows
        badReply(favourites, "getFavor.php", "[{\"id\":\"99\"},{}]", true);
        // Only the real sixteenth post is added, so the count is exactly 16.
        pullUp(favourites);
        settle();
        assertEquals(16, rows(favourites));
        click(main, R.id.w_mine_layout);
        PullToRefreshListView mine = next(main, MsgsListActivity.class).findViewById(R.id.msgs_listview);
        waitRows(mine, 15);
        // The own-posts list gets the same two bad replies as the favourites.
        badReply(mine, "getUserCon.php", "x", false);
        badReply(mine, "getUserCon.php", "[{\"id\":\"99\"},{}]", true);
        pullUp(mine);
        settle();
        assertEquals(16, rows(mine));
    }
}
