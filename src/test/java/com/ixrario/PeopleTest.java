/*
 * Exercises the screens built around people: a user's detail page with its follow and friend
 * buttons, the relations lists, sect group chat and private chat through the IM views. Other users
 * are set up through server calls, then the test signs in and reaches each screen as a user would,
 * through profileFromFeed or the tabs. rows flattens a list into the texts of every adapter
 * position, so list checks also see rows off screen. shown and buttons report only visible views,
 * so each expected list names the buttons a relation state offers. Chats are driven through send
 * and messages, which rely on the IM chat view's child layout, and are checked against IMCloud's
 * stored messages.
 */
package com.ixrario;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.ixrario.bean.GUMyUserInfo;
import com.ixrario.ui.activity.ChatActivity;
import com.ixrario.ui.activity.CreateSectActivity;
import com.ixrario.ui.activity.DetailActivity;
import com.ixrario.ui.activity.JHDetailActivity;
import com.ixrario.ui.activity.MsgsListActivity;
import com.ixrario.ui.activity.PrivateActivity;
import com.ixrario.ui.activity.PrivateMsgActivity;
import com.ixrario.ui.activity.RelationsActivity;
import com.ixrario.ui.activity.SectChatActivity;
import com.ixrario.ui.activity.SectNoticeActivity;
import com.ixrario.ui.view.ShortcutMsgView;
import com.ixrario.ui.view.pulltorefresh.PullToRefreshListView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import imsdk.data.IMCloud;
import imsdk.data.IMMyself;
import imsdk.views.IMChatView;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** User detail and relations, sect chat, private messages and chat. */
public class PeopleTest extends AppTestBase {

    /** Another person: registers, names itself and returns its id. */
    static String other(String tel, String name) throws Exception {
        // The discrib value is the profile text the detail page shows in its last info row.
        String id = person(tel, name);
        post("upload/uploadUserInfo.php", "uid", id, "discrib", "价值投资");
        return id;
    }

    /** The texts of every row the list's adapter gives, laid out or not. */
    static List<String> rows(ListView list) {
        // getView with a null convertView builds a fresh view for each position, so rows never
        // laid out are read too. Each position adds all of its texts, so one row can give several
        // entries, such as a name followed by its sect.
        List<String> all = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            all.addAll(texts(list.getAdapter().getView(i, null, list)));
        }
        return all;
    }

    /** Types into an IM chat view's field and presses its send button. */
    static void send(View chatView, String message) {
        // The IM chat view must hold the message list as child 0 and an input panel as child 1,
        // whose children are the EditText and then the send button; any other layout fails the
        // casts.
        ViewGroup panel = (ViewGroup) ((ViewGroup) chatView).getChildAt(1);
        ((EditText) panel.getChildAt(0)).setText(message);
        panel.getChildAt(1).performClick();
    }

    /**
     * Child 0 of the IM chat view is its message list.
     */
    static ListView messages(View chatView) {
        return (ListView) ((ViewGroup) chatView).getChildAt(0);
    }

    /** Opens the poster's profile the way the app does: feed row, post detail, title bar's right button. */
    DetailActivity profileFromFeed(String text) throws Exception {
        // Waits until the post text appears among the feed's rows, then clicks position 0, the
        // newest post.
        ListView feed = ((PullToRefreshListView) main.findViewById(R.id.jh_listview_all)).getRefreshableView();
        waitFor("feed", () -> rows(feed).contains(text));
        feed.performItemClick(null, 0, 0);
        JHDetailActivity post = next(main, JHDetailActivity.class);
        settle();
        // The post's right title button opens the poster's DetailActivity, and settle lets that
        // page load before it is returned.
        click(post, R.id.right);
        DetailActivity detail = next(post, DetailActivity.class);
        settle();
        return detail;
    }

    /**
     * Texts of the given views in id order, skipping any that are not VISIBLE, so a hidden button
     * simply drops out of the result.
     */
    static List<String> shown(Activity activity, int... ids) {
        List<String> all = new ArrayList<String>();
        for (int id : ids) {
            if (activity.findViewById(id).getVisibility() == View.VISIBLE) {
                all.add(text(activity, id));
            }
        }
        return all;
    }

    /**
     * The four relation buttons; which of them are visible, and their labels, encode the relation
     * to the viewed user.
     */
    static List<String> buttons(DetailActivity detail) {
        return shown(detail, R.id.detail_a_btn, R.id.detail_a1_btn, R.id.detail_a2_btn, R.id.detail_2_btn);
    }

    @Test
    public void userDetail() throws Exception {
        String b = other("13900000002", "老王");
        // With headtag 1, 老王 heads 青云门, which the detail page shows as 掌门.
        post("upload/uploadMpInfo.php", "uid", b, "name", "青云门", "discrib", "d", "groupID", "g1", "headtag", "1");
        post("upload/addMJ.php", "uid", b, "title", "抄底秘籍", "con", "别急", "authorise", "0");
        signIn("13800000001", "123456");
        DetailActivity detail = profileFromFeed("别急");
        assertEquals(Arrays.asList("老王", "青云门", "掌门", "价值投资"), shown(detail, R.id.detail_title_textview,
                R.id.detail_item1_content1_textview, R.id.detail_item2_content1_textview, R.id.detail_item3_content1_textview));
        assertTrue(texts(detail.findViewById(R.id.detail_content_1_shortcut_msgview)).contains("抄底秘籍"));
        // its second line, the readers, has room under the title
        ShortcutMsgView post = (ShortcutMsgView) detail.findViewById(R.id.detail_content_1_shortcut_msgview);
        assertTrue(post.mSubtitleTextView.getText().toString().endsWith("人") && post.mSubtitleTextView.getWidth() > 0);
        assertEquals(Arrays.asList("关注他", "加好友"), buttons(detail));

        // Following turns the first button into 取消关注 once the server answers, and toasts 已关注.
        click(detail, R.id.detail_a_btn);
        waitFor("follow", () -> "取消关注".equals(text(detail, R.id.detail_a_btn)));
        assertEquals("已关注", lastToast());

        // The fourth info row opens the user's posts list.
        click(detail, R.id.detail_item4_layout);
        MsgsListActivity posts = next(detail, MsgsListActivity.class);
        settle();
        assertTrue(texts(posts.getWindow().getDecorView()).contains("抄底秘籍"));

        // The sect name in the first info row opens the sect's own detail page.
        click(detail, R.id.detail_item1_content2_textview);
        DetailActivity sect = next(detail, DetailActivity.class);
        settle();
        assertEquals("门派详情", text(sect, R.id.mid));
        assertEquals("青云门", text(sect, R.id.detail_title_textview));
    }

    @Test
    public void relationButtons() throws Exception {
        String b = other("13900000002", "老王");
        post("upload/addMJ.php", "uid", b, "title", "抄底秘籍", "con", "别急", "authorise", "0");
        String a = signIn("13800000001", "123456");

        // the own profile offers only a chat
        main.findViewById(R.id.main_tab_sect).performClick();
        settle();
        // Tapping the own nickname on the sect tab opens the own profile.
        main.findViewById(R.id.sect_nickname_textview).performClick();
        DetailActivity own = next(main, DetailActivity.class);
        settle();
        assertEquals(Arrays.asList("私聊"), buttons(own));
        own.finish();

        DetailActivity detail = profileFromFeed("别急");
        click(detail, R.id.detail_a_btn);
        waitFor("follow", () -> "取消关注".equals(text(detail, R.id.detail_a_btn)));
        // Asking for friendship turns the friend button into a disabled 等待验证 until the other side
        // answers.
        click(detail, R.id.detail_2_btn);
        waitFor("request", () -> "等待验证".equals(text(detail, R.id.detail_2_btn)));
        assertEquals("请求已发送", lastToast());
        assertFalse(detail.findViewById(R.id.detail_2_btn).isEnabled());
        detail.finish();

        // 老王 accepts: a request both ways makes friends; the profile opens from 我 -> 关系链
        post("upload/uploadRelationship.php", "uid", b, "auid", a, "role", "2", "relation", "2");
        main.findViewById(R.id.main_tab_me).performClick();
        settle();
        click(main, R.id.w_relations_layout);
        RelationsActivity relations = next(main, RelationsActivity.class);
        ListView list = (ListView) relations.findViewById(R.id.relations_tableview);
        waitFor("relations", () -> rows(list).contains("老王"));
        // The flattened rows are the 好友 section header, then the friend's name and his sect
        // placeholder.
        assertEquals(Arrays.asList("好友", "老王", "无门派菜鸟"), rows(list));
        // Adapter position 1 is 老王's row, since the header takes position 0.
        list.performItemClick(null, 1, 1);
        DetailActivity friend = next(relations, DetailActivity.class);
        settle();
        // As friends the buttons change: the two top ones become unfollow and delete friend, and
        // the bottom one opens a private chat.
        assertEquals(Arrays.asList("取消关注", "删除好友", "私聊"), buttons(friend));
        click(friend, R.id.detail_2_btn);
        assertEquals("老王", text(next(friend, ChatActivity.class), R.id.mid));

        // Unfollowing keeps the friendship, so only the first top button changes, back to 关注他.
        click(friend, R.id.detail_a1_btn);
        waitFor("unfollow", () -> "关注他".equals(text(friend, R.id.detail_a1_btn)));
        assertEquals("已取消关注", lastToast());
        click(friend, R.id.detail_a2_btn);
        // Deleting the friend returns the page to the stranger's two buttons, and the server then
        // reports relationtype 0.
        waitFor("delete", () -> buttons(friend).equals(Arrays.asList("关注他", "加好友")));
        assertEquals("已删除", lastToast());
        assertTrue(post("get/getUserInfo.php", "uid", b, "myuid", a).contains("\"relationtype\":\"0\""));
    }

    @Test
    public void relationsLists() throws Exception {
        String b = other("13900000002", "老王");
        String c = other("13900000003", "小李");
        String a = signIn("13800000001", "123456");
        // relations made earlier: following 老王, friends with 小李
        post("upload/uploadRelationship.php", "uid", a, "auid", b, "role", "0", "relation", "1");
        post("upload/uploadRelationship.php", "uid", a, "auid", c, "role", "2", "relation", "2");
        post("upload/uploadRelationship.php", "uid", c, "auid", a, "role", "2", "relation", "2");

        main.findViewById(R.id.main_tab_me).performClick();
        settle();
        click(main, R.id.w_relations_layout);
        RelationsActivity relations = next(main, RelationsActivity.class);
        ListView list = (ListView) relations.findViewById(R.id.relations_tableview);
        waitFor("relations", () -> rows(list).contains("老王"));
        // Each section header is one row and each person one row with two texts, so 老王 is adapter
        // position 3 although his name is the fifth text.
        assertEquals(Arrays.asList("好友", "小李", "无门派菜鸟", "关注", "老王", "无门派菜鸟"), rows(list));
        list.performItemClick(null, 3, 3);
        DetailActivity detail = next(relations, DetailActivity.class);
        settle();
        assertEquals("老王", text(detail, R.id.detail_title_textview));
        assertEquals(Arrays.asList("取消关注", "加好友"), buttons(detail));

        // the three-section variant, started directly: follows, recent contacts (none here), friends
        PrivateMsgActivity msgs = Robolectric.buildActivity(PrivateMsgActivity.class).setup().get();
        ListView all = (ListView) msgs.findViewById(R.id.relations_tableview);
        waitFor("relations", () -> rows(all).contains("老王"));
        List<String> three = Arrays.asList("老王", "无门派菜鸟", "最近联系人", "好友列表", "小李", "无门派菜鸟");
        assertEquals(three, rows(all));
        // Clicking adapter position 4 opens 小李's profile.
        all.performItemClick(null, 4, 4);
        assertEquals("小李", text(next(msgs, DetailActivity.class), R.id.detail_title_textview));

        // replies that do not parse leave the lists, and the tables already shown, as they were
        settle();
        StandInServer.replyOnce = new String[] {"get/getFriend.php", "[{}]"};
        Robolectric.buildActivity(RelationsActivity.class).setup();
        settle();
        StandInServer.replyOnce = new String[] {"get/getFriend.php", "x"};
        Robolectric.buildActivity(PrivateMsgActivity.class).setup();
        settle();
        // The lists shown earlier must keep their rows after those failures.
        assertEquals(Arrays.asList("好友", "小李", "无门派菜鸟", "关注", "老王", "无门派菜鸟"), rows(list));
        assertEquals(three, rows(all));
    }

    @Test
    public void sectChat() throws Exception {
        String a = signIn("13800000001", "123456");
        main.findViewById(R.id.main_tab_sect).performClick();
        settle();
        click(main, R.id.sect_chat_layout);
        SectNoticeActivity notice = next(main, SectNoticeActivity.class);
        click(notice, R.id.sect_notice_create_btn);
        CreateSectActivity create = next(notice, CreateSectActivity.class);
        type(create, R.id.create_sect_name_edittext, "青云门");
        click(create, R.id.right);
        // CreateSectActivity finishes once the sect is created, and settle lets the sect tab pick
        // up the new sect.
        waitFor("sect", () -> create.isFinishing());
        settle();

        click(main, R.id.sect_chat_layout);
        SectChatActivity chat = next(main, SectChatActivity.class);
        assertEquals("青云门", text(chat, R.id.mid));
        View view = chat.findViewById(R.id.chat_imgroupchatview);
        send(view, "今晚开会");
        settle();
        assertEquals(Arrays.asList("今晚开会"), rows(messages(view)));
        String sect = GUMyUserInfo.getInstance().getSectID();
        // The group chat id is read back from the sect's record on the server.
        String group = new JSONArray(post("get/getMpInfo.php", "mid", sect)).getJSONObject(0).getString("mpgroupid");
        assertEquals("今晚开会", IMCloud.messages(IMCloud.groupKey(group)).get(0).text);
        // The sender is stored as the server uid prefixed with ttcgp.
        assertEquals("ttcgp" + a, IMCloud.messages(IMCloud.groupKey(group)).get(0).from);

        // a member, not the head, chats from the sect tab
        chat.finish();
        // Adds a second person to the sect as a plain member, then signs in as that person.
        post("upload/addOrRemoveFromMP.php", "uid", person("13900000002", "老王"), "mid", sect);
        signIn("13900000002", "123456");
        click(main, R.id.sect_chat_layout);
        View member = next(main, SectChatActivity.class).findViewById(R.id.chat_imgroupchatview);
        // The member sees the message already sent to the group.
        assertEquals(Arrays.asList("今晚开会"), rows(messages(member)));
        send(member, "收到");
        settle();
        assertEquals(Arrays.asList("今晚开会", "收到"), rows(messages(member)));
    }

    @Test
    public void privateMessages() throws Exception {
        String b = other("13900000002", "老王");
        String a = signIn("13800000001", "123456");
        // made friends earlier
        post("upload/uploadRelationship.php", "uid", a, "auid", b, "role", "2", "relation", "2");
        post("upload/uploadRelationship.php", "uid", b, "auid", a, "role", "2", "relation", "2");

        main.findViewById(R.id.main_tab_sect).performClick();
        settle();
        click(main, R.id.sect_msg_layout);
        PrivateActivity contacts = next(main, PrivateActivity.class);
        ListView list = (ListView) contacts.findViewById(R.id.private_tableview);
        // until the friends arrive, the friends list shows the user alone
        waitFor("contacts", () -> rows(list).contains("好友列表") && rows(list).lastIndexOf("老王") > rows(list).indexOf("好友列表"));
        // recent contacts show the time of the last contact, friends their sect
        List<String> r = rows(list);
        // Rows flatten to the recent-contacts header, 老王 and the time of that contact, the friends
        // header, then 老王 with his sect. Index 2, the time, is checked on its own because its text
        // varies.
        assertEquals(Arrays.asList("最近联系人", "老王", "好友列表", "老王", "无门派菜鸟"),
                Arrays.asList(r.get(0), r.get(1), r.get(3), r.get(4), r.get(5)));
        // 刚刚 marks a contact made moments ago.
        assertTrue(r.get(2).startsWith("刚刚"));
        // another such screen whose reply does not parse leaves the lists, and this table, as they were
        StandInServer.replyOnce = new String[] {"get/getFriend.php", "x"};
        Robolectric.buildActivity(PrivateActivity.class).setup();
        settle();
        assertEquals(r, rows(list));
        // Position 1 is 老王's recent-contact row.
        list.performItemClick(null, 1, 1);
        ChatActivity chat = next(contacts, ChatActivity.class);
        assertEquals("老王", text(chat, R.id.mid));
        View view = chat.findViewById(R.id.chat_imchatview);
        send(view, "在吗");
        settle();
        assertEquals(Arrays.asList("在吗"), rows(messages(view)));
        // A private chat is stored under a key built from both IM ids.
        assertEquals("在吗", IMCloud.messages(IMCloud.chatKey("ttcgp" + a, "ttcgp" + b)).get(0).text);
        // the other side answers: it shows in the open chat at once
        IMMyself.setCustomUserID("ttcgp" + b);
        IMMyself.login(true, 0, null);
        IMChatView other = new IMChatView(chat, null);
        other.setCustomUserID("ttcgp" + a);
        send(other, "在");
        settle();
        // The open chat now shows the sent message and the answer.
        assertEquals(2, messages(view).getCount());

        // The chat's right title button opens the partner's profile.
        click(chat, R.id.right);
        assertEquals("老王", text(next(chat, DetailActivity.class), R.id.detail_title_textview));
    }
}
