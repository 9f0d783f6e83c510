/*
 * Robolectric tests of the update check that MainActivity runs when it starts.
 * StandInServer.updateVersion and updateBytes decide what the server offers. The dialog's buttons
 * either start a download into download/gpzs.apk on external storage or close the dialog. Download
 * progress shows in the custom view of notification 100. The tests drive the main looper by hand
 * to watch that progress, and read toasts for the error branches.
 */
package com.ixrario;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixrario.ui.activity.MainActivity;
import com.ixrario.util.CheckUpdate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

import server.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdateTest extends AppTestBase {

    /**
     * This is both the download target and the earlier download that a newer offer deletes.
     */
    private final File apk = new File(Environment.getExternalStorageDirectory(), "download/gpzs.apk");

    /** Launches another MainActivity while the server offers version 2.0; waits for its dialog. */
    private Dialog offerUpdate() throws Exception {
        StandInServer.updateVersion = "2.0";
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("update dialog", () -> ShadowDialog.getLatestDialog() != null);
        return ShadowDialog.getLatestDialog();
    }

    private String notificationText() {
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // A null notification means none has been posted, or it has been cancelled.
        Notification notification = shadowOf(manager).getNotification(100);
        if (notification == null) {
            return null;
        }
        // contentView is a RemoteViews, so it is inflated against a throwaway parent to read its
        // notification_con text.
        View view = notification.contentView.apply(main, new FrameLayout(main));
        return ((TextView) view.findViewById(R.id.notification_con)).getText().toString();
    }

    @Test
    public void newerFileIsOfferedAndDownloadedInParts() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The file holds 30000001 bytes. Its repeating period of 253 is not a power of two, so a
        // part written at the wrong offset changes the bytes compared at the end.
        byte[] file = new byte[30000001];
        for (int i = 0; i < file.length; i++) {
            file[i] = (byte) (i % 253);
        }
        StandInServer.updateBytes = file;
        Dialog dialog = offerUpdate();
        assertEquals("发现新版本 2.0", ((TextView) dialog.findViewById(R.id.checkupdate_title)).getText().toString());
        assertEquals("版本 2.0，30000001 字节", ((TextView) dialog.findViewById(R.id.checkupdate_con)).getText().toString());

        dialog.findViewById(R.id.checkupdate_down).performClick();
        assertFalse(dialog.isShowing());
        // the progress, read every 50 steps, stays within 0 to 100 % past 21 MB
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        String shown = "";
        // Queued main-thread tasks run one at a time, with a 1 ms sleep when the queue is idle so
        // the download thread can post. The loop stops at "100%", or after a million steps so the
        // test cannot hang.
        for (int step = 1; !shown.startsWith("100%") && step < 1000000; step++) {
            if (looper.isIdle()) {
                Thread.sleep(1);
            } else {
                looper.runOneTask();
            }
            if (step % 50 == 0) {
                // String.valueOf turns a missing notification into "null", so the checks below
                // never see a null.
                shown = String.valueOf(notificationText());
                assertFalse(shown, shown.startsWith("-"));
            }
        }
        assertEquals("100%  点击安装", shown);
        // The whole file is compared, so every part must have landed in order.
        assertArrayEquals(file, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void currentVersionIsSilentAndDialogBranches() throws Exception {
        // the current version leaves an earlier download alone and shows nothing
        apk.getParentFile().mkdirs();
        // A one-byte file stands for an earlier download that the current version must leave
        // alone.
        Files.write(apk.toPath(), new byte[] {1});
        Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(lastToast());
        assertTrue(apk.exists());

        // a newer version deletes it; 以后再说 closes the dialog without downloading
        Dialog dialog = offerUpdate();
        // Offering a newer version deletes the earlier file as soon as the dialog appears.
        assertFalse(apk.exists());
        dialog.findViewById(R.id.checkupdate_cancel).performClick();
        assertFalse(dialog.isShowing());
        settle();
        assertNull(notificationText());

        // without external storage the download says so
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // Resetting clears the earlier dialog, so offerUpdate waits for the new one instead of
        // returning the cancelled one.
        ShadowDialog.reset();
        offerUpdate().findViewById(R.id.checkupdate_down).performClick();
        assertEquals("没有发现SD卡", lastToast());
        settle();
        // The same toast is still the latest after settling, so no later message replaces it and
        // no notification is posted.
        assertEquals("没有发现SD卡", lastToast());
        assertNull(notificationText());
    }

    @Test
    public void malformedReplyAndFailedDownloadAreShown() throws Exception {
        // a check the user asked for that gets a malformed reply says so
        new CheckUpdate(main, true) {
            @Override
            protected String checkUpdate() {
                return "x";
            }
        }.execute();
        settle();
        assertEquals("数据错误", lastToast());

        // an offered file that cannot be fetched: a message, and no notification left to install it
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // An empty file counts as a failed fetch. The failure toast follows, and the progress
        // notification is gone.
        StandInServer.updateBytes = new byte[0];
        offerUpdate().findViewById(R.id.checkupdate_down).performClick();
        waitFor("failure message", () -> "下载失败".equals(lastToast()));
        assertNull(notificationText());
    }
}
