/*
 * Robolectric tests of publishing from the main activity's right-hand button: secrets with
 * pictures and a fee, fun posts, and stock recommendations held within one percent of the quote.
 * Each test fills the form, adds pictures through pickPicture, and publishes. It then reads the
 * stored post back from the server with newest and checks its type, authorise, price and content.
 * In the stored content each picture appears as a %%pic&&name&&pic%% tag between the texts, which
 * the regexes check.
 */
package com.ixrario;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixrario.ui.activity.JHDetailActivity;
import com.ixrario.ui.activity.RecommendActivity;
import com.ixrario.ui.activity.ReleaseActivity;
import com.ixrario.ui.view.image.UploadHeadClick;
import com.ixrario.ui.view.pulltorefresh.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PublishTest extends PostsTestBase {

    /** Fields of the newest post of uid, as the server keeps it, joined by "|". */
    static String newest(String uid, String... keys) throws Exception {
        // uid is sent as both uid and auid, and the first array element is taken as the newest
        // post.
        JSONObject p = new JSONArray(post("get/getUserCon.php", "uid", uid, "auid", uid)).getJSONObject(0);
        StringBuilder sb = new StringBuilder();
        for (String k : keys)
            sb.append(sb.length() == 0 ? "" : "|").append(p.getString(k));
        return sb.toString();
    }

    @Test
    public void publishSecretWithPictureAndFeeThenFun() throws Exception {
        String me = signIn("13800000000", "secret1");
        click(main, R.id.right);
        popup("秘籍");
        ReleaseActivity r = next(main, ReleaseActivity.class);
        assertEquals("秘籍", text(r, R.id.mid));
        click(r, R.id.right);
        assertEquals("请输入标题", lastToast());
        type(r, R.id.release_title_edittext, "心法");
        click(r, R.id.right);
        assertEquals("内容不能为空", lastToast());

        type(r, R.id.release_content_first_edittext, "前文");
        pickPicture(r, R.id.release_content_add_image_btn);
        ViewGroup content = r.findViewById(R.id.release_content_layout);
        // Picking a picture inserts an ImageView after the first text box and a new text box after
        // it, at index 2.
        assertTrue(content.getChildAt(1) instanceof ImageView);
        ((EditText) content.getChildAt(2)).setText("后文");

        click(r, R.id.release_right_level_layout);
        popup("收费");
        assertEquals("收费金额", text(r, R.id.release_fee_title_textview));
        click(r, R.id.release_fee_value_textview);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.dialog_edittext_edittext)).setText("5");
        dialog.findViewById(R.id.dialog_edittext_ok_btn).performClick();
        // The value typed in the dialog replaces the fee text once OK is clicked.
        assertEquals("5", text(r, R.id.release_fee_value_textview));

        click(r, R.id.right);
        waitFor("published", r::isFinishing);
        assertEquals("发布成功", lastToast());
        String con = newest(me, "type", "authorise", "price", "con");
        // Secrets are stored as type 2 with authorise 2 and price 5, and the picture tag sits
        // between the two texts; its name must match the digits, user id, six digits and 1.jpg
        // pattern, followed by _600_ and digits.
        assertTrue(con, con.matches("2\\|2\\|5\\|前文%%pic&&\\d+" + me + "\\d{6}1\\.jpg_600_\\d+&&pic%%后文"));

        // the feed shows it after a pull-down, its detail shows the picture
        PullToRefreshListView all = main.findViewById(R.id.jh_listview_all);
        // The new post shows in the feed only after a pull-down refresh.
        all.doPullRefreshing(false, 0);
        waitRows(all, 1);
        clickRow(all, 0);
        JHDetailActivity d = next(main, JHDetailActivity.class);
        PullToRefreshListView list = d.findViewById(R.id.jh_detail_listview);
        ViewGroup shown = row(list, 0).findViewById(R.id.header_jh_detail_content_layout);
        // Row 0 is the detail header, whose content layout holds text, picture and text; the
        // picture's drawable is set once it has loaded.
        waitFor("picture", () -> shown.getChildCount() == 3 && ((ImageView) shown.getChildAt(1)).getDrawable() != null);

        click(main, R.id.right);
        popup("娱乐吹水");
        ReleaseActivity fun = next(main, ReleaseActivity.class);
        type(fun, R.id.release_title_edittext, "笑话");
        // a picture first: the empty text box moves below it
        pickPicture(fun, R.id.release_content_add_image_btn);
        type(fun, R.id.release_content_first_edittext, "哈哈");
        click(fun, R.id.right);
        waitFor("published fun", fun::isFinishing);
        con = newest(me, "type", "authorise", "con");
        // Fun posts are stored as type 3 with authorise 0, and the content starts with the picture
        // because no text came before it.
        assertTrue(con, con.matches("3\\|0\\|%%pic&&\\w+\\.jpg_600_\\d+&&pic%%哈哈"));
    }

    @Test
    public void recommendAStockWithinOnePercent() throws Exception {
        String me = signIn("13800000000", "secret1");
        click(main, R.id.right);
        popup("荐股");
        RecommendActivity r = next(main, RecommendActivity.class);
        click(r, R.id.right);
        assertEquals("请先选择要推荐的股票", lastToast());

        type(r, R.id.recommend_stock_edittext, "招商");
        ListView found = r.findViewById(R.id.recommend_stock_listview);
        waitFor("search", () -> found.getAdapter().getCount() == 1);
        clickText(found, "招商银行");
        waitFor("quote", () -> text(r, R.id.recommend_price_value_textview).equals("35.60"));

        for (int i = 0; i < 50; i++)
            click(r, R.id.recommend_price_up_textview);
        // Steps are 0.01 and stop at 35.96, 0.36 above the 35.60 quote (one percent is 0.356), so
        // the last 14 of the 50 clicks do nothing and the top hint shows.
        assertEquals("35.96", text(r, R.id.recommend_price_value_textview));
        assertEquals(View.VISIBLE, r.findViewById(R.id.recommend_top_hint_textview).getVisibility());
        for (int i = 0; i < 100; i++)
            click(r, R.id.recommend_price_down_textview);
        // Down clicks stop at 35.24, 0.36 below the quote, and the bottom hint shows; the single
        // up click below then gives 35.25, the price that is stored.
        assertEquals("35.24", text(r, R.id.recommend_price_value_textview));
        assertEquals(View.VISIBLE, r.findViewById(R.id.recommend_bottom_hint_textview).getVisibility());
        click(r, R.id.recommend_price_up_textview);

        click(r, R.id.right);
        assertEquals("请输入推荐理由", lastToast());
        type(r, R.id.recommend_content_first_edittext, "低估");
        pickPicture(r, R.id.recommend_content_add_image_btn);
        click(r, R.id.right);
        waitFor("published", r::isFinishing);
        assertEquals("发布成功", lastToast());
        assertEquals("1|招商银行|0600036|35.25", newest(me, "type", "title", "code", "price"));
        String con = newest(me, "con");
        assertTrue(con, con.startsWith("低估%%pic&&"));
        // "低估%%pic&&" is nine characters long, so the name runs from index 9 through ".jpg".
        String name = con.substring(9, con.indexOf(".jpg") + 4);
        assertTrue(post("get/getJHPic.php", "name", name).length() > 0);
    }

    /** A cancelled camera adds nothing, though an earlier photo lies in its file. */
    static void cancelledCamera(Activity a, int layout) throws Exception {
        ViewGroup content = a.findViewById(layout);
        int children = content.getChildCount();
        // The test starts the camera itself, with request code UploadHeadClick.photo, so the
        // result below reaches the activity's handler.
        a.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), UploadHeadClick.photo);
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        UploadHeadClick.ensureFileDir(UploadHeadClick.tempPath);
        // An 80x40 JPEG left in the camera's file must not be added when the result comes back
        // cancelled.
        ImageIO.write(new BufferedImage(80, 40, BufferedImage.TYPE_INT_RGB), "jpg", new File(UploadHeadClick.tempPath));
        shadowOf(a).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertEquals(children, content.getChildCount());
    }

    @Test
    public void secondStockAndPicturesBeforeText() throws Exception {
        String me = signIn("13800000000", "secret1");
        click(main, R.id.right);
        popup("荐股");
        RecommendActivity r = next(main, RecommendActivity.class);
        ListView found = r.findViewById(R.id.recommend_stock_listview);
        type(r, R.id.recommend_stock_edittext, "招商");
        waitFor("search", () -> found.getAdapter().getCount() == 1);
        clickText(found, "招商银行");
        waitFor("quote", () -> text(r, R.id.recommend_price_value_textview).equals("35.60"));
        for (int i = 0; i < 50; i++)
            click(r, R.id.recommend_price_up_textview);
        // another stock steps from its own quote, not blocked by the first one's hint
        type(r, R.id.recommend_stock_edittext, "浦发");
        // Visibility is awaited instead of a count because the list may still hold the row from
        // the first search.
        waitFor("search", () -> found.getVisibility() == View.VISIBLE);
        clickText(found, "浦发银行");
        waitFor("quote", () -> text(r, R.id.recommend_price_value_textview).equals("10.25"));
        click(r, R.id.recommend_price_up_textview);
        // The new quote steps by 0.01 from 10.25, even though the first stock had reached its top
        // limit.
        assertEquals("10.26", text(r, R.id.recommend_price_value_textview));

        cancelledCamera(r, R.id.recommend_content_layout);
        // two pictures before the text; the second one's upload fails, so it goes with the post
        pickPicture(r, R.id.recommend_content_add_image_btn);
        // A null reply to the next uploadJHPic.php request makes the second upload fail; that
        // picture is still stored with the post and can be fetched afterwards.
        StandInServer.replyOnce = new String[] {"uploadJHPic.php", null};
        pickPicture(r, R.id.recommend_content_add_image_btn);
        type(r, R.id.recommend_content_first_edittext, "两图");
        click(r, R.id.right);
        waitFor("published", r::isFinishing);
        String con = newest(me, "con");
        assertTrue(con, con.matches("(%%pic&&\\d+\\.jpg_\\d+_\\d+&&pic%%){2}两图"));
        // Every picture name found in the content must be fetchable from the server.
        for (Matcher m = Pattern.compile("&&(\\d+\\.jpg)").matcher(con); m.find(); )
            assertTrue(post("get/getJHPic.php", "name", m.group(1)).length() > 0);
    }

    @Test
    public void cameraCancelledAndFeeCleared() throws Exception {
        String me = signIn("13800000000", "secret1");
        click(main, R.id.right);
        popup("秘籍");
        ReleaseActivity r = next(main, ReleaseActivity.class);
        cancelledCamera(r, R.id.release_content_layout);
        type(r, R.id.release_title_edittext, "心法");
        type(r, R.id.release_content_first_edittext, "免费");
        click(r, R.id.release_right_level_layout);
        popup("收费");
        // an empty amount after 5 shows 0 and posts 0
        for (String amount : new String[] {"5", ""}) {
            click(r, R.id.release_fee_value_textview);
            View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            ((EditText) dialog.findViewById(R.id.dialog_edittext_edittext)).setText(amount);
            dialog.findViewById(R.id.dialog_edittext_ok_btn).performClick();
        }
        assertEquals("0", text(r, R.id.release_fee_value_textview));
        click(r, R.id.right);
        waitFor("published", r::isFinishing);
        // The cleared amount is stored as price 0.
        assertEquals("0", newest(me, "price"));
    }
}
