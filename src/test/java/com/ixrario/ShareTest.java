/*
 * Checks sharing through the app's list dialog, MMAlert, to WeChat: from a secret's feed row, from
 * its detail screen and from the sect tab's invitation. installWeChat registers the com.tencent.mm
 * package with the shadow PackageManager; without that package the app must toast and start
 * nothing. share clicks a button, checks the dialog's caption and rows, and picks one. wechat then
 * reads the next activity the application started and compares its package, scene, title,
 * description and link. secretsFeed seeds another user's secret and stores in link the share
 * address the app is expected to build.
 */
package com.ixrario;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrario.ui.activity.JHDetailActivity;
import com.ixrario.ui.view.MMAlert;
import com.ixrario.ui.view.pulltorefresh.PullToRefreshListView;
import com.ixrario.util.ShareUtil;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ShareTest extends AppTestBase {

    /**
     * Filled in by secretsFeed from the new secret's id and its author's id.
     */
    private String link;

    private static void installWeChat() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Another person (老王) posts a secret; I sign in and open the 秘籍 tab; returns its list. */
    private ListView secretsFeed() throws Exception {
        // regist answers an array whose first object holds the new user's id.
        String uid = new JSONArray(post("user/regist.php", "tel", "13900000002", "pass", "123456"))
                .getJSONObject(0).getString("id");
        post("upload/uploadUserInfo.php?uid=" + uid, "nick", "老王");
        // addMJ's reply has eight characters before the secret's id, which substring(8) drops.
        String jid = post("upload/addMJ.php?uid=" + uid, "title", "低吸法", "con", "先看量", "mid", "1005",
                "authorise", "0", "price", "0").substring(8);
        link = "http://share.example/web/share/shareJHDetail.php?type=2&&jid=" + jid + "&&uid=" + uid;
        signIn("13800000001", "123456");
        click(main, R.id.jh_secret_btn);
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.jh_listview_secret)).getRefreshableView();
        // Waiting for the share icon makes sure the secret's row has been bound before it is used.
        waitFor("secret row", () -> list.findViewById(R.id.item_jh_other_share_imageview) != null);
        return list;
    }

    /** Clicks share on view, checks the dialog's caption and rows, chooses row; returns the dialog. */
    private static Dialog share(View button, String caption, int row) throws Exception {
        button.performClick();
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The rows come in order: caption, moments, friend chat, cancel; row 0 is moments.
        assertEquals(Arrays.asList(caption, "微信朋友圈", "微信好友", "取消"), texts(dialog.getWindow().getDecorView()));
        ListView rows = dialog.findViewById(R.id.listView1);
        rows.performItemClick(rows.getChildAt(row), row, 0);
        // settle lets the dialog close and the share intent start before the caller checks them.
        settle();
        return dialog;
    }

    private static void wechat(int scene, String title, String description, String link) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm", intent.getPackage());
        // A default of -1 makes a missing scene fail against both 1 (moments) and 0 (friend chat).
        assertEquals(scene, intent.getIntExtra("scene", -1));
        assertEquals(title, intent.getStringExtra("title"));
        assertEquals(link, intent.getStringExtra("link"));
        assertEquals(description, intent.getStringExtra("description"));
    }

    @Test
    public void feedRowSharesToMoments() throws Exception {
        installWeChat();
        ListView list = secretsFeed();
        Dialog dialog = share(list.findViewById(R.id.item_jh_other_share_imageview), "分享到", 0);
        assertFalse(dialog.isShowing());
        // The title is the author's nickname and the secret's title joined by a colon, and the
        // description is the secret's content.
        wechat(1, "老王:低吸法", "先看量", link);
    }

    @Test
    public void detailSharesToChatAndCancelSendsNothing() throws Exception {
        installWeChat();
        ListView list = secretsFeed();
        // Position getHeaderViewsCount is the first data row, the seeded secret.
        list.performItemClick(list.getChildAt(list.getHeaderViewsCount()), list.getHeaderViewsCount(), 0);
        JHDetailActivity detail = next(main, JHDetailActivity.class);
        waitFor("detail header", () -> detail.findViewById(R.id.header_jh_detail_share_imageview) != null);
        Dialog dialog = share(detail.findViewById(R.id.header_jh_detail_share_imageview), "分享到", 1);
        assertFalse(dialog.isShowing());
        wechat(0, "老王:低吸法", "先看量", link);

        // the same dialog again; 取消 only closes it
        share(detail.findViewById(R.id.header_jh_detail_share_imageview), "分享到", 2);
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void sectInvitationWithoutWeChatSaysSo() throws Exception {
        String uid = new JSONArray(post("user/regist.php", "tel", "13800000001", "pass", "123456"))
                .getJSONObject(0).getString("id");
        post("upload/uploadUserInfo.php?uid=" + uid, "nick", "小李");
        post("upload/uploadMpInfo.php", "uid", uid, "name", "价值派", "discrib", "", "groupID", "g1", "headtag", "1");
        signIn("13800000001", "123456");
        click(main, R.id.main_tab_sect);
        settle();
        Dialog dialog = share(main.findViewById(R.id.mp_share_row), "拉人入伙", 0);
        // Without the package, choosing a row toasts, closes the dialog and starts nothing.
        assertEquals("您尚未安装微信", lastToast());
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        installWeChat();
        share(main.findViewById(R.id.mp_share_row), "拉人入伙", 1);
        // The title and the description are both the inviter's nickname, 邀请你加入, and the sect's
        // name; the link is a fixed one rather than built from the sect.
        wechat(0, "小李邀请你加入价值派", "小李邀请你加入价值派", "http://mp.weixin.qq.com/s?__biz=MzA3OTYzOTEwMQ==&mid=204588347&idx=1&sn=94c521026801d5c7c30d93844655b6e7");
    }

    @Test
    public void listDialogWithoutItems() throws Exception {
        // a title and no items: the title row keeps the title's look
        Dialog dialog = MMAlert.showAlert(main, "分享到", new String[0], null, null, null);
        settle();
        TextView title = dialog.getWindow().getDecorView().findViewById(R.id.popup_text);
        assertEquals("分享到", title.getText().toString());
        // The title row uses the opaque grey 0xff888888 even though no items follow it.
        assertEquals(0xff888888, title.getCurrentTextColor());

        // neither a title nor items: only the cancel row
        dialog = MMAlert.showAlert(main, null, null, null, null, null);
        settle();
        assertEquals(Arrays.asList("取消"), texts(dialog.getWindow().getDecorView()));
    }
}
