/*
 * Exercises the sect (门派) screens against StandInServer: hottest and newest lists from the find
 * tab, sect detail and joining, creating a sect with an icon or a picture, the members list,
 * static info screens and observer cleanup. Each test seeds the server with found and post, then
 * reads it back through sectOnServer, so both what is shown and what was sent get checked. The
 * static helpers are shared with SectTabTest. They wrap PullToRefreshListView rows, scrolling for
 * the next page and picking a picture from the album. StandInServer.replyOnce spoils a single
 * reply to show how lists and creation recover.
 */
package com.ixrario;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrario.bean.GUMyUserInfo;
import com.ixrario.ui.activity.*;
import com.ixrario.ui.view.pulltorefresh.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SectTest extends AppTestBase {

    // content: and file: pictures fail in ImageView.setImageURI on this host (java.io not opened)
    static final Uri PICTURE = Uri.parse("android.resource://com.ixrario/" + R.drawable.jhbg9);

    /** Another person founds a sect on the server; returns its id. */
    static String found(String tel, String nick, String name, String tag) throws Exception {
        // The new person's id becomes the sect's owner and also builds its group id.
        String uid = person(tel, nick);
        // The reply carries eight characters before the new sect's id; substring(8) drops them.
        return post("upload/uploadMpInfo.php", "uid", uid, "name", name, "discrib", name + "简介",
                "mptag", tag, "headtag", "2", "groupID", "g" + uid).substring(8);
    }

    static JSONObject sectOnServer(String id) throws Exception {
        // getMpInfo answers a JSON array with the sect as its first element; an empty array makes
        // getJSONObject(0) throw.
        return new JSONArray(post("get/getMpInfo.php", "mid", id)).getJSONObject(0);
    }

    static PullToRefreshListView ptr(Activity screen, int id) {
        return (PullToRefreshListView) screen.findViewById(id);
    }

    static int rows(PullToRefreshListView view) {
        ListView list = view.getRefreshableView();
        // Counts data rows only, because the adapter's count includes header and footer views. For
        // example, with one header and no footer, an adapter count of 16 gives 15 rows.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** The texts of one row (header rows count). */
    static List<String> row(PullToRefreshListView view, int position) {
        ListView list = view.getRefreshableView();
        // Positions include header rows, so with one header the first sect is at 1; a null
        // convertView makes the adapter build a fresh row.
        return texts(list.getAdapter().getView(position, null, list));
    }

    static void clickRow(PullToRefreshListView view, int position) throws InterruptedException {
        ListView list = view.getRefreshableView();
        // The click uses a freshly built row and id 0; settle lets posted work run before the
        // caller looks for a started screen.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        settle();
    }

    /** Lays the list out tall enough for every row, as drawn: rows already drawn are bound again. */
    static ListView layOut(PullToRefreshListView view) {
        ListView list = view.getRefreshableView();
        // An exact height of 50000 pixels lets every row fit, so the ListView binds them all
        // instead of only the few a screen-sized list would show.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(50000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 50000);
        return list;
    }

    /** Scrolls to the end of the list and lets go, which asks for the next page. */
    static void pullUp(PullToRefreshListView view) {
        // Reporting SCROLL_STATE_IDLE after a layout that shows the last row is what makes the
        // view request the next page.
        view.onScrollStateChanged(layOut(view), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** Waits past a list's delayed first load, then for the condition. */
    static void load(String what, BooleanSupplier condition) throws InterruptedException {
        // settle runs the delayed first request before waitFor starts watching the condition, with
        // what naming it on failure.
        settle();
        waitFor(what, condition);
    }

    /** 发现, then the hottest or newest sects, loaded with count rows. */
    SectListActivity sects(int which, int count) throws InterruptedException {
        click(main, R.id.main_tab_find);
        click(main, which);
        SectListActivity list = next(main, SectListActivity.class);
        // The count must be exact, so the wait fails if the server sends more or fewer sects than
        // the test seeded.
        load("sects", () -> rows(ptr(list, R.id.sect_list_view)) == count);
        return list;
    }

    static DetailActivity openRow(SectListActivity list, int position) throws InterruptedException {
        // Position 1 is the first sect, because position 0 is the header.
        clickRow(ptr(list, R.id.sect_list_view), position);
        return next(list, DetailActivity.class);
    }

    /** The first grid cell, 从手机相册选择, and a picture handed back by the album. */
    static void pickPicture(Activity chooser, Uri uri) {
        GridView grid = (GridView) chooser.findViewById(R.id.choose_main_photo_gridview);
        // Cell 0 is the add-picture cell. It opens an alert whose list item 1 is the album choice,
        // while item 0 is the camera.
        grid.getAdapter().getView(0, null, grid).performClick();
        Dialog alert = ShadowDialog.getLatestDialog();
        ((ListView) ((ViewGroup) alert.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 1, 0);
        // The album was started for a result; handing back RESULT_OK with uri as data plays the
        // album's answer.
        Intent pick = shadowOf(chooser).getNextStartedActivityForResult().intent;
        shadowOf(chooser).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
    }

    static <T extends Activity> T open(Class<T> type) {
        // setup takes the screen through create, start and resume, so its views exist and are
        // visible.
        return Robolectric.buildActivity(type).setup().get();
    }

    @Test
    public void newestSectsFromFindShowTagsPageAndOpen() throws Exception {
        // Sixteen sects is one more than a first page of 15, so a second page holds one row; only
        // the last sect has two tags.
        for (int i = 1; i <= 16; i++) {
            found("1380000" + (1000 + i), "掌门" + i, "派" + i, i == 16 ? "短线,波段" : "长线");
        }
        SectListActivity list = sects(R.id.find_newest_sect_layout, 15);
        assertEquals("新秀门派", text(list, R.id.mid));
        PullToRefreshListView view = ptr(list, R.id.sect_list_view);
        // Newest first: the last founded sect, 派16, is the first data row, with its two tags split
        // into separate texts.
        assertEquals(List.of("派16", "人气：1", "短线", "波段"), row(view, 1));
        // a page or a refresh that does not parse keeps the rows, and the page is asked again
        StandInServer.replyOnce = new String[] {"get/getMPTopList.php", "x"};
        pullUp(view);
        settle();
        // The spoiled page adds nothing; the next pullUp asks again and brings 派1 as row 16.
        assertEquals(15, rows(view));
        pullUp(view);
        waitFor("second page", () -> rows(view) == 16);
        assertEquals("派1", row(view, 16).get(0));
        StandInServer.replyOnce = new String[] {"get/getMPTopList.php", "x"};
        view.doPullRefreshing(false, 0);
        settle();
        // A spoiled refresh keeps both pages.
        assertEquals(16, rows(view));
        // Position 2 is the second sect in newest order, 派15.
        DetailActivity detail = openRow(list, 2);
        waitFor("sect detail", () -> text(detail, R.id.detail_title_textview).equals("派15"));
    }

    @Test
    public void sectDetailShowsLatestPostsMembersAndSendsJoinRequest() throws Exception {
        String sect = found("13900000001", "老张", "价值派", "中线,价格");
        String owner = sectOnServer(sect).getString("uid");
        // The owner posts four secrets; the detail lists the latest three, so 秘籍4 to 秘籍2 must
        // appear and 秘籍1 must not.
        for (int i = 1; i <= 4; i++) {
            post("upload/addMJ.php", "uid", owner, "title", "秘籍" + i, "con", "内容");
        }
        signIn("13800138000", "123456");
        // The seeded sect is the only one in the hottest list.
        SectListActivity list = sects(R.id.find_hotest_sect_layout, 1);
        assertEquals("最热门派", text(list, R.id.mid));
        DetailActivity detail = openRow(list, 1);
        waitFor("posts", () -> detail.findViewById(R.id.detail_content_3_shortcut_msgview).isShown());
        List<String> shown = texts(detail.findViewById(android.R.id.content));
        for (String s : new String[] {"价值派", "中线,价格", "人气：5", "掌门", "老张", "价值派简介", "1人",
                "秘籍4", "秘籍3", "秘籍2", "加入门派"}) {
            assertTrue(s + " in " + shown, shown.contains(s));
        }
        assertFalse(shown.contains("秘籍1"));

        // The member-count row opens the members list.
        click(detail, R.id.detail_item3_content2_textview);
        next(detail, MembersActivity.class);

        click(detail, R.id.detail_a_btn);
        // Joining sends a request rather than joining at once: the button changes to 等待验证, and the
        // server's fans count rises from 0 to 1.
        waitFor("request", () -> text(detail, R.id.detail_a_btn).equals("等待验证"));
        assertEquals("申请成功，等待对方验证", lastToast());
        assertEquals("1", sectOnServer(sect).getString("fans"));
        // the sect remembers the request: opened again, it still waits
        detail.finish();
        DetailActivity again = openRow(list, 1);
        assertEquals("等待验证", text(again, R.id.detail_a_btn));
        // Besides its label, the button stays disabled so a second request cannot be sent.
        assertFalse(again.findViewById(R.id.detail_a_btn).isEnabled());
    }

    /** The sect tab's 加入门派, then 创建门派 in the sect notice. */
    static CreateSectActivity openCreate(MainActivity main) throws Exception {
        click(main, R.id.main_tab_sect);
        click(main, R.id.sect_join_sect_btn);
        SectNoticeActivity notice = next(main, SectNoticeActivity.class);
        // 创建门派 opens CreateSectActivity for a signed-in user; a guest is sent to LoginActivity
        // instead, as createSectChecksNameTagsAndGuest shows.
        click(notice, R.id.sect_notice_create_btn);
        return next(notice, CreateSectActivity.class);
    }

    /** Creates a sect: name, icon mpicon7 from "more", three tags, description. */
    static CreateSectActivity createSect(MainActivity main, String name) throws Exception {
        CreateSectActivity create = openCreate(main);
        type(create, R.id.create_sect_name_edittext, name);
        click(create, R.id.create_sect_more_textview);
        ChooseMainPhotoActivity choose = next(create, ChooseMainPhotoActivity.class);
        GridView grid = (GridView) choose.findViewById(R.id.choose_main_photo_gridview);
        // Cell 0 is the add-picture cell, so cell n holds icon n-1. Cell 8 therefore sends mip 7,
        // just as cell 3 in chooseSectHeadReturnsIconOrPicture returns 2.
        grid.getAdapter().getView(8, null, grid).performClick();
        click(choose, R.id.choose_main_photo_finish_btn);
        ViewGroup tags = (ViewGroup) create.findViewById(R.id.create_sect_tag_list_layout);
        for (int i = 0; i < 3; i++) {
            // Checks the first three tags, the most a sect may have.
            tags.getChildAt(i).performClick();
        }
        type(create, R.id.create_sect_description_edittext, "专研超短");
        // The counter reads 26 once the four-character description is typed.
        assertEquals("26", text(create, R.id.create_sect_count_textview));
        // right is the submit button. Success finishes the create screen and leaves
        // SectNoticeActivity.sInstance null, so callers go on from main.
        click(create, R.id.right);
        waitFor("created", () -> create.isFinishing());
        assertNull(SectNoticeActivity.sInstance);
        return create;
    }

    @Test
    public void createSectMakesCreatorItsHead() throws Exception {
        String me = signIn("13800138000", "123456");
        createSect(main, "龙门");
        assertEquals("提交成功", lastToast());
        // The creator's local info changes at once: level name 掌门, a subtitle of the sect name
        // plus 掌门, and a visible logo.
        assertEquals("掌门", GUMyUserInfo.getInstance().mSectLevelName);
        assertEquals("龙门掌门", text(main, R.id.sect_subtitle_textview));
        assertTrue(main.findViewById(R.id.sect_logo_imageview).isShown());
        JSONObject sect = sectOnServer(GUMyUserInfo.getInstance().getSectID());
        // The server keeps the chosen icon as mip 7 and the same group id that the local sect info
        // holds.
        assertEquals(List.of("龙门", me, "7", "专研超短", GUMyUserInfo.getInstance().getSectInfo().mIMGroupID),
                List.of(sect.getString("name"), sect.getString("uid"), sect.getString("mip"),
                        sect.getString("discription"), sect.getString("mpgroupid")));
        // the tags go in HashSet order
        assertEquals(3, sect.getString("tag").split(",").length);
    }

    @Test
    public void createSectWithPickedPicture() throws Exception {
        String me = signIn("13800138000", "123456");
        CreateSectActivity create = openCreate(main);
        type(create, R.id.create_sect_name_edittext, "图派");
        click(create, R.id.create_sect_more_textview);
        ChooseMainPhotoActivity choose = next(create, ChooseMainPhotoActivity.class);
        // An album picture instead of a preset icon, so mip becomes the uploaded file's name.
        pickPicture(choose, PICTURE);
        click(choose, R.id.choose_main_photo_finish_btn);
        click(create, R.id.right);
        waitFor("created", () -> create.isFinishing());
        String mip = sectOnServer(GUMyUserInfo.getInstance().getSectID()).getString("mip");
        // The file name is sect plus the user's id, two groups of digits and .jpg.
        assertTrue(mip, mip.matches("sect" + me + "_\\d+_\\d+\\.jpg"));
        assertEquals(mip, GUMyUserInfo.getInstance().getSectInfo().mMainPhotoID);
        try (InputStream in = new URL("http://server.example/mobile/get/getHeadPic.php?name=" + mip).openStream()) {
            // Decoding the served file shows that an image was uploaded, and that it is 100 pixels
            // wide.
            assertEquals(100, BitmapFactory.decodeStream(in).getWidth());
        }
        // in the sect list, the row that showed the picture shows a sect's icon when reused for it
        found("13900000001", "老张", "价值派", "");
        // Newest first, the later sect is at row 1 and the picture sect 图派 at row 2.
        ListView list = ptr(sects(R.id.find_newest_sect_layout, 2), R.id.sect_list_view).getRefreshableView();
        View row = list.getAdapter().getView(2, null, list);
        ImageView photo = (ImageView) row.findViewById(R.id.sect_mainphoto_imageview);
        waitFor("picture", () -> photo.getDrawable() != null);
        // Row 2's view is passed as convertView for row 1, whose sect was founded with headtag 2,
        // so mpicon2 must replace the picture.
        list.getAdapter().getView(1, row, list);
        assertEquals(R.drawable.mpicon2, shadowOf(photo.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void createSectChecksNameTagsAndGuest() throws Exception {
        click(main, R.id.main_tab_sect);
        click(main, R.id.sect_join_sect_btn);
        SectNoticeActivity notice = next(main, SectNoticeActivity.class);
        // a guest is sent to log in
        click(notice, R.id.sect_notice_create_btn);
        next(notice, LoginActivity.class).finish();

        signIn("13800138000", "123456");
        click(notice, R.id.sect_notice_create_btn);
        CreateSectActivity create = next(notice, CreateSectActivity.class);
        click(create, R.id.right);
        // Submitting without a name stops at a toast, and nothing is sent.
        assertEquals("请填写派名", lastToast());
        ViewGroup tags = (ViewGroup) create.findViewById(R.id.create_sect_tag_list_layout);
        for (int i = 0; i < 4; i++) {
            tags.getChildAt(i).performClick();
        }
        assertEquals("最多可选3个标签", lastToast());
        // getTag holds each tag view's checked state; the refused fourth tag stays false.
        assertEquals(false, tags.getChildAt(3).getTag());
        // a deselected tag frees a place
        tags.getChildAt(0).performClick();
        tags.getChildAt(3).performClick();
        // With the first tag unchecked, the fourth one now fits.
        assertEquals(true, tags.getChildAt(3).getTag());
        // a preset icon is sent as headtag
        click(create, R.id.create_sect_icon4_imageview);
        type(create, R.id.create_sect_name_edittext, "四派");
        click(create, R.id.right);
        waitFor("created", () -> create.isFinishing());
        // The preset icons send their number less one, so icon4 is stored as mip 3.
        assertEquals("3", sectOnServer(GUMyUserInfo.getInstance().getSectID()).getString("mip"));
    }

    @Test
    public void ownSectDetailEntersChatAndLeaves() throws Exception {
        signIn("13800138000", "123456");
        createSect(main, "龙门");
        String sectID = GUMyUserInfo.getInstance().getSectID();
        click(main, R.id.sect_logo_imageview);
        DetailActivity detail = next(main, DetailActivity.class);
        // The user's own sect shows 离开门派 in place of 加入门派, and a chat button beside it.
        waitFor("own sect", () -> text(detail, R.id.detail_a_btn).equals("离开门派"));
        assertEquals("进入聊天", text(detail, R.id.detail_2_btn));
        click(detail, R.id.detail_2_btn);
        next(main, SectChatActivity.class);

        click(detail, R.id.detail_a_btn);
        // Leaving finishes the detail, clears the local sect, drops the server's member count to 0
        // and brings back the tab's join button.
        waitFor("left", () -> detail.isFinishing());
        assertNull(GUMyUserInfo.getInstance().getSectInfo());
        assertEquals("0", sectOnServer(sectID).getString("members"));
        assertTrue(main.findViewById(R.id.sect_join_sect_btn).isShown());
    }

    @Test
    public void joiningWhileInASectShowsWarning() throws Exception {
        String other = found("13900000001", "老张", "价值派", "");
        // Founding with the phone number used to sign in makes the user head of 我派 before signing
        // in.
        String mine = found("13800138000", "我", "我派", "");
        signIn("13800138000", "123456");
        assertEquals(mine, GUMyUserInfo.getInstance().getSectID());
        // Newest first puts 我派 at row 1, so row 2 is the other sect.
        DetailActivity detail = openRow(sects(R.id.find_newest_sect_layout, 2), 2);
        waitFor("sect", () -> text(detail, R.id.detail_title_textview).equals("价值派"));
        click(detail, R.id.detail_a_btn);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(R.id.warning_dialog_content_textview)).getText().toString()
                .startsWith("您已加入其他门派"));
        // Only the warning appears; no request reaches the server, so fans stays 0.
        assertEquals("0", sectOnServer(other).getString("fans"));
    }

    @Test
    public void membersShowLevelHeadingsPageAndOpenProfiles() throws Exception {
        String sect = found("13900000001", "老张", "价值派", "");
        for (int i = 1; i <= 16; i++) {
            // Sixteen members plus the head make 17 people, two more than a first page of 15.
            post("upload/addOrRemoveFromMP.php", "uid", person("1370000" + (1000 + i), "门徒" + i), "mid", sect);
        }
        DetailActivity detail = openRow(sects(R.id.find_hotest_sect_layout, 1), 1);
        waitFor("sect", () -> text(detail, R.id.detail_item3_content1_textview).equals("17人"));
        click(detail, R.id.detail_item3_content2_textview);
        MembersActivity members = next(detail, MembersActivity.class);
        PullToRefreshListView view = ptr(members, R.id.members_listview);
        // the head's row is drawn first from what the sect page knew, then again with the members
        layOut(view);
        load("first page", () -> rows(view) == 15);
        // Row 0 is a header that carries the sect's name.
        assertEquals("价值派", row(view, 0).get(0));
        // The head's row is read from the laid-out child, as rebound after the load.
        assertEquals(List.of("掌门", "老张"), texts(layOut(view).getChildAt(1)).subList(0, 2));
        // Members start at row 2 with the level 菜鸟.
        assertEquals(List.of("菜鸟", "门徒1"), row(view, 2).subList(0, 2));
        assertEquals("门徒2", row(view, 3).get(0));
        // a page or a refresh that does not parse keeps the rows and stops its spinner
        StandInServer.replyOnce = new String[] {"get/getMpMember.php", "x"};
        pullUp(view);
        settle();
        pullUp(view);
        // The second pullUp asks again for the page that failed, which brings rows 16 and 17.
        waitFor("second page", () -> rows(view) == 17);
        StandInServer.replyOnce = new String[] {"get/getMpMember.php", "x"};
        view.doPullRefreshing(false, 0);
        settle();
        assertEquals(17, rows(view));
        view.doPullRefreshing(false, 0);
        // A good refresh replaces both pages with just the first 15 rows.
        waitFor("first page again", () -> rows(view) == 15);
        // Row 2 is the first member, whose profile must open.
        clickRow(view, 2);
        DetailActivity user = next(members, DetailActivity.class);
        waitFor("profile", () -> text(user, R.id.detail_title_textview).equals("门徒1"));
    }

    @Test
    public void staticScreens() throws Exception {
        SectRuleActivity rule = open(SectRuleActivity.class);
        assertEquals("派务规则", text(rule, R.id.mid));
        assertTrue(text(rule, R.id.rule_sect_content).contains("门派最多人数500人"));
        // left is the title bar's back button and finishes the screen.
        click(rule, R.id.left);
        assertTrue(rule.isFinishing());

        HelpAndFeedBackActivity help = open(HelpAndFeedBackActivity.class);
        assertEquals("帮助反馈", text(help, R.id.mid));
        click(help, R.id.left);
        assertTrue(help.isFinishing());

        SectNoticeActivity notice = open(SectNoticeActivity.class);
        assertEquals("门派须知", text(notice, R.id.mid));
        assertTrue(text(notice, R.id.sect_notice_title_textview).startsWith("门派： 具有相似投资理念"));
        found("13900000001", "老张", "价值派", "");
        // The notice's join button opens the hottest list, which finds the sect founded just
        // before.
        click(notice, R.id.sect_notice_join_btn);
        SectListActivity list = next(notice, SectListActivity.class);
        assertEquals("最热门派", text(list, R.id.mid));
        load("list", () -> rows(ptr(list, R.id.sect_list_view)) == 1);
    }

    @Test
    public void chooseSectHeadReturnsIconOrPicture() throws Exception {
        Intent start = new Intent(main, ChooseSectHeadActivity.class);
        main.startActivityForResult(start, 7);
        ChooseSectHeadActivity choose = next(main, ChooseSectHeadActivity.class);
        GridView grid = (GridView) choose.findViewById(R.id.choose_main_photo_gridview);
        // nothing chosen: finish does nothing
        click(choose, R.id.choose_main_photo_finish_btn);
        // With nothing checked, finish neither returns nor closes.
        assertFalse(choose.isFinishing());
        // an icon checked and unchecked leaves nothing chosen, and checks again
        grid.getAdapter().getView(3, null, grid).performClick();
        // A second click on the same cell unchecks it.
        grid.getAdapter().getView(3, null, grid).performClick();
        click(choose, R.id.choose_main_photo_finish_btn);
        assertFalse(choose.isFinishing());
        grid.getAdapter().getView(3, null, grid).performClick();
        // A freshly built cell 3 shows its check mark, so the checked state is kept outside the
        // row view.
        assertEquals(View.VISIBLE,
                grid.getAdapter().getView(3, null, grid).findViewById(R.id.check_photo_check_imageview).getVisibility());
        click(choose, R.id.choose_main_photo_finish_btn);
        assertEquals(1001, shadowOf(choose).getResultCode());
        Intent result = shadowOf(choose).getResultIntent();
        assertTrue(result.getBooleanExtra("isDefaultPic", false));
        // Cell 3 returns icon 2 as a default picture, one less than the cell, because cell 0 adds
        // a picture.
        assertEquals("2", result.getStringExtra("uri"));

        ChooseSectHeadActivity picture = open(ChooseSectHeadActivity.class);
        grid = (GridView) picture.findViewById(R.id.choose_main_photo_gridview);
        // the camera cancelled: nothing chosen
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        grid.getAdapter().getView(0, null, grid).performClick();
        ((ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0))
                .performItemClick(null, 0, 0);
        shadowOf(picture).receiveResult(shadowOf(picture).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        click(picture, R.id.choose_main_photo_finish_btn);
        assertFalse(picture.isFinishing());
        // Cell 5 is checked before the album picture arrives; the picture is what comes back, with
        // isDefaultPic false.
        grid.getAdapter().getView(5, null, grid).performClick();
        pickPicture(picture, PICTURE);
        click(picture, R.id.choose_main_photo_finish_btn);
        assertEquals(1001, shadowOf(picture).getResultCode());
        result = shadowOf(picture).getResultIntent();
        assertFalse(result.getBooleanExtra("isDefaultPic", true));
        assertEquals(PICTURE.toString(), result.getStringExtra("uri"));
    }

    @Test
    public void createSectSendsTheIconCheckedLast() throws Exception {
        signIn("13800138000", "123456");
        // the second icon refused, then the first: the first's own id
        CreateSectActivity create = openCreate(main);
        type(create, R.id.create_sect_name_edittext, "一派");
        click(create, R.id.create_sect_icon2_imageview);
        StandInServer.replyOnce = new String[] {"upload/uploadMpInfo.php", "x"};
        click(create, R.id.right);
        // The spoiled reply shows 数据错误 and leaves the screen open, so the test can try again.
        waitFor("refused", () -> "数据错误".equals(lastToast()));
        click(create, R.id.create_sect_icon1_imageview);
        click(create, R.id.right);
        waitFor("created", () -> create.isFinishing());
        // icon1, checked after icon2, is what gets sent: mip 0.
        assertEquals("0", sectOnServer(GUMyUserInfo.getInstance().getSectID()).getString("mip"));

        // a picture from 更多, then the third icon: the icon; a tag takes each of the four colours
        ActivityController<CreateSectActivity> again = Robolectric.buildActivity(CreateSectActivity.class).setup();
        CreateSectActivity second = again.get();
        ViewGroup tags = (ViewGroup) second.findViewById(R.id.create_sect_tag_list_layout);
        Set<Integer> colours = new HashSet<Integer>();
        for (int i = 0; i < 100; i++) {
            tags.getChildAt(0).performClick();
            colours.add(((ColorDrawable) tags.getChildAt(0).findViewById(R.id.tag_tv).getBackground()).getColor());
            tags.getChildAt(0).performClick();
        }
        // Over a hundred check-and-uncheck rounds, the first tag's background takes exactly four
        // distinct colours.
        assertEquals(4, colours.size());
        type(second, R.id.create_sect_name_edittext, "二派");
        click(second, R.id.create_sect_more_textview);
        ChooseMainPhotoActivity choose = next(second, ChooseMainPhotoActivity.class);
        pickPicture(choose, PICTURE);
        click(choose, R.id.choose_main_photo_finish_btn);
        click(second, R.id.create_sect_icon3_imageview);
        click(second, R.id.right);
        waitFor("created", () -> second.isFinishing());
        // icon3, checked after the album picture, wins and is sent as mip 2.
        assertEquals("2", sectOnServer(GUMyUserInfo.getInstance().getSectID()).getString("mip"));
        // destroyed, the screen is no longer held
        again.pause().stop().destroy();
        assertNull(CreateSectActivity.sSingleton);
    }

    @Test
    public void destroyedScreensStopObserving() throws Exception {
        String sect = found("13900000001", "老张", "价值派", "");
        signIn("13800138000", "123456");
        // These statics are set before the screens are built, so DetailActivity opens the sect in
        // sect mode and MembersActivity knows which sect to load.
        DetailActivity.sUserMode = false;
        DetailActivity.sSectID = MembersActivity.sSectID = sect;
        for (Class<? extends Activity> type : List.of(DetailActivity.class, MembersActivity.class,
                PrivateActivity.class, RelationsActivity.class)) {
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type).setup();
            settle();
            // Each screen registers as an observer once set up and settled, and must remove itself
            // on destroy.
            assertTrue(type.getSimpleName(), observers().contains(screen.get()));
            screen.pause().stop().destroy();
            assertFalse(type.getSimpleName(), observers().contains(screen.get()));
        }
        click(main, R.id.main_tab_sect);
        // mFragments is private, so reflection reads it; index 1 is taken as the sect tab's
        // fragment, which is registered once that tab is shown.
        Field fragments = MainActivity.class.getDeclaredField("mFragments");
        fragments.setAccessible(true);
        Fragment tab = ((Fragment[]) fragments.get(main))[1];
        assertTrue(observers().contains(tab));
        mainController.pause().stop().destroy();
        // Destroying main must unregister the fragment too.
        assertFalse(observers().contains(tab));
    }
}
