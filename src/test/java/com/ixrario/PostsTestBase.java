/*
 * Shared helpers for the post tests: some talk to the server directly through the inherited post
 * method and parse its JSON replies, and others drive Robolectric views and lists the way a user
 * would. The server helpers turn parse failures into AssertionError, so they can be called inside
 * assertions and wait lambdas. The view helpers idle the main looper after each click, so a
 * started activity or posted work exists before the caller checks it. The list helpers count and
 * build rows without the header and footer views.
 */
package com.ixrario;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrario.ui.view.pulltorefresh.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Helpers for the post tests: people and posts on the server, lists, popups, pictures. */
public abstract class PostsTestBase extends AppTestBase {

    /** A post by uid through addMJ / addYL / addJG; returns its id. */
    static String publish(String uid, String op, String... kv) throws Exception {
        // The id follows the first eight characters of the reply, so substring(8) keeps only the
        // rest; op picks the upload script, so "MJ" posts to upload/addMJ.php.
        return post("upload/add" + op + ".php?uid=" + uid, kv).substring(8);
    }

    /** "up/down" of a post on the server. */
    static String votes(String jid) {
        try {
            // Only the first element of the returned array is read, and its up and down fields are
            // joined, giving for example "3/1".
            JSONObject o = new JSONArray(post("get/getJHDetail.php", "jid", jid)).getJSONObject(0);
            return o.getString("up") + "/" + o.getString("down");
        } catch (Exception e) {
            // Wrapping the failure keeps checked exceptions out of the signature, so the call can
            // sit in assertEquals or a waitFor lambda.
            throw new AssertionError(e);
        }
    }

    /**
     * Counts the favourites the server holds for uid as the length of the returned array, so an
     * empty array gives 0.
     */
    static int favours(String uid) {
        try {
            return new JSONArray(post("get/getFavor.php", "uid", uid)).length();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Rows of a pull-to-refresh list, without its header and footer. */
    static int rows(PullToRefreshListView list) {
        ListView lv = list.getRefreshableView();
        // getCount includes header and footer views, so both counts are subtracted; a list that
        // shows only its header and footer gives 0.
        return lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
    }

    /** Waits until the list has n rows; lists start loading 100 ms after they open. */
    static void waitRows(PullToRefreshListView list, int n) throws InterruptedException {
        // Advancing the paused main looper by 200 ms lets the delayed load be posted before
        // polling starts; without this the count would never change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        waitFor(n + " rows, have " + rows(list), () -> rows(list) == n);
    }

    /** The next reply to path is text that fails to parse; a pull-down (or pull-up) on it keeps the rows. */
    static void badReply(PullToRefreshListView list, String path, String text, boolean up) throws Exception {
        int n = rows(list);
        // The server uses this pair once and then clears replyOnce, and that cleared field is what
        // the wait below watches.
        StandInServer.replyOnce = new String[] {path, text};
        if (up)
            pullUp(list);
        else
            list.doPullRefreshing(false, 0);
        waitFor("reply", () -> StandInServer.replyOnce == null);
        // The failed reply is handled before the rows are compared with the count taken before the
        // pull.
        settle();
        assertEquals(n, rows(list));
    }

    /** Scrolls to the end and lets the scroll stop there, as a pull-up does. */
    static void pullUp(PullToRefreshListView list) {
        ListView lv = list.getRefreshableView();
        // Selecting near the end and then measuring and laying out at the current size makes the
        // view's positions reflect the end of the list before the idle state is reported.
        lv.setSelection(lv.getCount() - 2);
        lv.measure(View.MeasureSpec.makeMeasureSpec(lv.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(lv.getHeight(), View.MeasureSpec.EXACTLY));
        lv.layout(lv.getLeft(), lv.getTop(), lv.getRight(), lv.getBottom());
        // Reporting SCROLL_STATE_IDLE is what makes the list check whether its end is showing and
        // start loading more.
        list.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** The bound view of row i (header rows counted). */
    static View row(PullToRefreshListView list, int i) {
        ListView lv = list.getRefreshableView();
        // The adapter counts header rows in i, and a null convertView makes getView build and bind
        // a fresh view each time.
        return lv.getAdapter().getView(i, null, lv);
    }

    static void clickRow(PullToRefreshListView list, int i) {
        list.getRefreshableView().performItemClick(row(list, i), i, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the item with this text in the popup that shows last. */
    static void popup(String item) {
        clickText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), item);
    }

    /** Clicks the view, or the list item, that shows text. */
    static void clickText(View root, String text) {
        assertTrue("no " + text, clickIn(root, text));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search: a ListView is matched by the texts of each adapter row, a TextView by
     * its exact text, and any other ViewGroup by recursing into its children in order. The first
     * match is clicked and the search stops there. The "|| true" reports a match even when no
     * listener handled the click.
     */
    static boolean clickIn(View v, String text) {
        if (v instanceof ListView) {
            ListView lv = (ListView) v;
            for (int i = 0; i < lv.getAdapter().getCount(); i++)
                if (texts(lv.getAdapter().getView(i, null, lv)).contains(text))
                    return lv.performItemClick(null, i, 0) || true;
        } else if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
            return v.performClick() || true;
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (clickIn(((ViewGroup) v).getChildAt(i), text))
                    return true;
        return false;
    }

    /** Adds an 800x400 picture: the add button, 从手机相册选择, the picked file. */
    static void pickPicture(Activity a, int addButton) throws Exception {
        // createTempFile gives a new name on each call, so two picks in one test use different
        // files.
        File f = File.createTempFile("pic", ".jpg");
        ImageIO.write(new BufferedImage(800, 400, BufferedImage.TYPE_INT_RGB), "jpg", f);
        click(a, addButton);
        // The add button opens a dialog, and its "从手机相册选择" item starts the picker whose result is
        // then delivered by hand with the file's Uri.
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "从手机相册选择");
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        // receiveResult must be given the intent that was started for a result, so that intent is
        // taken from the shadow first.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        settle();
    }

    static String textOf(View root, int id) {
        // id must name a TextView under root; any other view type throws ClassCastException.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
