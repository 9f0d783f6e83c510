/*
 * Robolectric tests of the profile screens: the first-profile form shown after registration, the
 * own-profile screen opened from the 我 tab, the head-picture chooser with its camera and album
 * sources, the sign editor with swipe-back, and the removal of observers when screens close. Each
 * test drives the app through clicks that start from the shared main activity. It then checks
 * toasts, views, and the server's stored user record, which serverUser fetches as raw JSON. The
 * static helpers read grid cells, visibility and drawable resource ids from views that the
 * adapters build.
 */
package com.ixrario;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixrario.bean.GUMyUserInfo;
import com.ixrario.ui.activity.BaseActivity;
import com.ixrario.ui.activity.ChooseMainPhotoActivity;
import com.ixrario.ui.activity.FavoriteActivity;
import com.ixrario.ui.activity.InitMyInfoActivity;
import com.ixrario.ui.activity.LoginActivity;
import com.ixrario.ui.activity.MainActivity;
import com.ixrario.ui.activity.MsgsListActivity;
import com.ixrario.ui.activity.MyInfoActivity;
import com.ixrario.ui.activity.RelationsActivity;
import com.ixrario.ui.activity.SignActivity;
import com.ixrario.ui.fragment.FindFragment;
import com.ixrario.ui.fragment.MeFragment;
import com.ixrario.ui.view.image.UploadHeadClick;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTestBase {

    /**
     * Registers through the app's own screens and expects the first-profile form to open next.
     */
    InitMyInfoActivity registerThroughApp(String tel) throws Exception {
        return next(StartAndSignInTest.registerThroughApp(main, tel), InitMyInfoActivity.class);
    }

    /** A user 阿强 signed in, MyInfoActivity opened from the 我 tab. */
    MyInfoActivity openMyInfo() throws Exception {
        // The user is made on the server and given a nickname before signing in, so the profile
        // opens with 阿强 already set.
        String id = StartAndSignInTest.register("13600000001", "abcdef");
        post("upload/uploadUserInfo.php", "uid", id, "nick", "阿强");
        signIn("13600000001", "abcdef");
        click(main, R.id.main_tab_me);
        click(main, R.id.w_userinfo_layout);
        return next(main, MyInfoActivity.class);
    }

    static String serverUser() throws Exception {
        // Returns the raw JSON text for the signed-in user, so tests match fields such as "hip" as
        // substrings.
        return post("get/getUserInfo.php", "uid", GUMyUserInfo.getInstance().mUserID);
    }

    /** Grid cell bound by the chooser's own adapter. */
    static View cell(ChooseMainPhotoActivity a, int position) {
        GridView grid = (GridView) a.findViewById(R.id.choose_main_photo_gridview);
        // A null convertView builds the cell afresh, so its check mark shows the adapter's current
        // choice rather than the grid's on-screen children.
        return grid.getAdapter().getView(position, null, grid);
    }

    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static int resOf(View v) {
        // Reads the drawable resource the ImageView was set from, so a head icon can be compared
        // with R.drawable ids.
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void firstProfileSavesNicknameSignAndPhoto() throws Exception {
        InitMyInfoActivity init = registerThroughApp("13600000002");
        type(init, R.id.init_my_info_sign_edittext, "价值投资");
        // The counter shows how many characters are left out of 30, so four typed characters leave
        // 26.
        assertEquals("26", text(init, R.id.init_my_info_count_textview));
        type(init, R.id.init_my_info_sign_edittext, "涨".repeat(31));
        // With 31 characters typed the counter shows 0, not a negative count.
        assertEquals("0", text(init, R.id.init_my_info_count_textview));
        type(init, R.id.init_my_info_sign_edittext, "价值投资");
        click(init, R.id.init_my_info_finish_btn);
        // Saving without a nickname stops with a toast and leaves the form open.
        assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
        type(init, R.id.init_my_info_nickname_edittext, "股神");
        click(init, R.id.init_my_info_mainphoto3_imageview);
        assertTrue(shown(init, R.id.init_my_info_check3_imageview));
        click(init, R.id.init_my_info_finish_btn);
        waitFor("saved", () -> init.isFinishing());
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        String user = serverUser();
        // Picking the third icon slot stores hip "2" on the server.
        assertTrue(user, user.contains("\"name\":\"股神\"") && user.contains("\"discrib\":\"价值投资\"")
                && user.contains("\"hip\":\"2\""));
        assertEquals("股神", text(main, R.id.w_nickname_textview));
        // kept on the phone too: the next start shows it
        MainActivity again = StartAndSignInTest.restart(mainController);
        click(again, R.id.main_tab_me);
        assertEquals("股神", text(again, R.id.w_nickname_textview));
        assertEquals("价值投资", GUMyUserInfo.getInstance().mSign);
    }

    @Test
    public void firstProfileMoreChoosesIconOrPicture() throws Exception {
        InitMyInfoActivity init = registerThroughApp("13600000003");
        click(init, R.id.init_my_info_mainphoto2_imageview);
        click(init, R.id.init_my_info_more_textview);
        ChooseMainPhotoActivity choose = next(init, ChooseMainPhotoActivity.class);
        // opened with photo "1" chosen: cell 2 (dhi1) carries the check
        assertEquals(View.VISIBLE, cell(choose, 2).findViewById(R.id.check_photo_check_imageview).getVisibility());
        // Cells are offset by one from the icon numbers: cell 2 holds dhi1, so cell 6 gives dhi5,
        // which then shows in slot 1 with its check.
        cell(choose, 6).performClick();
        click(choose, R.id.choose_main_photo_finish_btn);
        assertTrue(choose.isFinishing());
        assertTrue(shown(init, R.id.init_my_info_check1_imageview));
        assertEquals(R.drawable.dhi5, resOf(init.findViewById(R.id.init_my_info_mainphoto1_imageview)));
        // then a picture from the album: photo 3, then photo 1 again, chooses the uploaded picture
        click(init, R.id.init_my_info_more_textview);
        // SectTest.PICTURE is passed as the add-button id, and the pick uploads a thumbnail and
        // sets mMainPhotoID to the uploaded name.
        SectTest.pickPicture(next(init, ChooseMainPhotoActivity.class), SectTest.PICTURE);
        waitFor("uploaded", () -> "上传缩略图成功".equals(ShadowToast.getTextOfLatestToast()));
        String picture = GUMyUserInfo.getInstance().mMainPhotoID;
        // Clicking slot 3 and then slot 1 again must bring back the uploaded picture, not the icon
        // that slot 1 showed before.
        click(init, R.id.init_my_info_mainphoto3_imageview);
        click(init, R.id.init_my_info_mainphoto1_imageview);
        type(init, R.id.init_my_info_nickname_edittext, "小白");
        click(init, R.id.init_my_info_finish_btn);
        waitFor("saved", () -> init.isFinishing());
        assertTrue(serverUser().contains("\"hip\":\"" + picture + "\""));
    }

    @Test
    public void ownProfileShowsEditsSignAndHeadIcon() throws Exception {
        MyInfoActivity info = openMyInfo();
        assertEquals("阿强", text(info, R.id.my_info_nickname_textview));
        // A new user shows the default level text, zero money, and 无 for an empty sign.
        assertEquals("无门派菜鸟", text(info, R.id.my_info_level_textview));
        assertEquals("0个", text(info, R.id.my_info_money_textview));
        assertEquals("无", text(info, R.id.my_info_sign_textview));
        click(info, R.id.my_info_sign_layout);
        SignActivity sign = next(info, SignActivity.class);
        assertEquals("30", text(sign, R.id.sign_count_textview));
        // unchanged text just closes, nothing is sent
        click(sign, R.id.righttext);
        assertTrue(sign.isFinishing());
        // No toast at all shows that no save was sent.
        assertNull(ShadowToast.getTextOfLatestToast());
        click(info, R.id.my_info_sign_layout);
        SignActivity sign2 = next(info, SignActivity.class);
        type(sign2, R.id.sign_edittext, "长线持有");
        assertEquals("26", text(sign2, R.id.sign_count_textview));
        click(sign2, R.id.righttext);
        waitFor("sign saved", () -> sign2.isFinishing());
        assertEquals("签名保存成功", ShadowToast.getTextOfLatestToast());
        assertEquals("长线持有", text(info, R.id.my_info_sign_textview));
        // The new sign is also kept in the main activity's preferences under "discrib", the same
        // key the server uses.
        assertEquals("长线持有", main.mSharedPreferences.getString("discrib", ""));
        assertTrue(serverUser().contains("\"discrib\":\"长线持有\""));
        click(info, R.id.my_info_mainphoto_layout);
        ChooseMainPhotoActivity choose = next(info, ChooseMainPhotoActivity.class);
        // Cell 4 holds dhi3, which both the profile and the 我 tab then show and the server stores
        // as hip "3".
        cell(choose, 4).performClick();
        click(choose, R.id.choose_main_photo_finish_btn);
        waitFor("head changed", () -> choose.isFinishing());
        assertEquals("修改头像成功", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.dhi3, resOf(info.findViewById(R.id.my_info_mainphoto_imageview)));
        assertEquals(R.drawable.dhi3, resOf(main.findViewById(R.id.w_mainphoto_imageview)));
        assertTrue(serverUser().contains("\"hip\":\"3\""));
    }

    @Test
    public void pictureSourceAndUploadedHeadPicture() throws Exception {
        MyInfoActivity info = openMyInfo();
        click(info, R.id.my_info_mainphoto_layout);
        ChooseMainPhotoActivity choose = next(info, ChooseMainPhotoActivity.class);
        // Cell 0 is the picture-source entry: it opens an alert whose row 0 is the camera and row
        // 1 is the album.
        cell(choose, 0).performClick();
        // camera without an SD card: the code's own message
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, the camera row shows a toast instead of starting the camera.
        shadowOf(alertList()).performItemClick(0);
        assertEquals("请确认已插入SD卡", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        cell(choose, 0).performClick();
        shadowOf(alertList()).performItemClick(0);
        Intent camera = shadowOf(choose).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera is told to write to UploadHeadClick.tempPath, the file where a capture lands.
        assertEquals(Uri.fromFile(new File(UploadHeadClick.tempPath)), camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // the album: pick a 400x600 picture
        cell(choose, 0).performClick();
        shadowOf(alertList()).performItemClick(1);
        IntentForResult album = shadowOf(choose).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, album.intent.getAction());
        assertEquals("image/*", album.intent.getType());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The resolver shadow serves the PNG bytes for the picked Uri, so the activity can decode
        // a 400x600 image from it.
        shadowOf(choose.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(choose).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(picked));
        waitFor("thumbnail uploaded", () -> "上传缩略图成功".equals(ShadowToast.getTextOfLatestToast()));
        String name = GUMyUserInfo.getInstance().mMainPhotoID;
        // The uploaded name is made of "head", the user id and an underscore, followed by more
        // characters.
        assertTrue(name, name.startsWith("head" + GUMyUserInfo.getInstance().mUserID + "_"));
        assertTrue(serverUser().contains("\"hip\":\"" + name + "\""));
        try (InputStream in = new URL(BaseActivity.sServerPrefix + "get/getHeadPic.php?name=" + name).openStream()) {
            Bitmap thumb = BitmapFactory.decodeStream(in);
            // The server's copy is a 100x100 thumbnail of the 400x600 source.
            assertEquals("100x100", thumb.getWidth() + "x" + thumb.getHeight());
        }
    }

    /** The rows of the MMAlert that is showing. */
    static ListView alertList() {
        // The alert's content frame holds the list as its first child; the cast fails if the
        // latest dialog has any other layout.
        return (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void meTabRowsAndGuestGate() throws Exception {
        // Before signing in, each of the three rows opens the login screen, which is finished at
        // once so the next click starts from main.
        click(main, R.id.main_tab_me);
        int[] rows = {R.id.w_mine_layout, R.id.w_favorites_layout, R.id.w_relations_layout};
        for (int row : rows) {
            click(main, row);
            next(main, LoginActivity.class).finish();
        }
        signIn("13600000004", "abcdef");
        // A fresh account with no nickname shows the guest name, the default rank, zero yuanbao
        // and the first level icon.
        assertEquals("游客", text(main, R.id.w_nickname_textview));
        assertEquals("无门派菜鸟", text(main, R.id.w_menpai_textview));
        assertEquals("0元宝", text(main, R.id.w_yuanbao_textview));
        assertEquals(R.drawable.melevel1, resOf(main.findViewById(R.id.w_level_imageview)));
        Class<?>[] opens = {MsgsListActivity.class, FavoriteActivity.class, RelationsActivity.class};
        for (int i = 0; i < 3; i++) {
            click(main, rows[i]);
            // Once signed in, the rows open their own screens, in the same order as in rows.
            assertEquals(opens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // MsgsListActivity holds its user in a static field, which must equal the signed-in id
        // after the row click.
        assertEquals(GUMyUserInfo.getInstance().mUserID, MsgsListActivity.sUserID);
    }

    @Test
    public void backButtonAndSwipeBackClose() throws Exception {
        MyInfoActivity info = openMyInfo();
        assertEquals("我", text(info, R.id.lefttext));
        click(info, R.id.my_info_sign_layout);
        SignActivity sign = next(info, SignActivity.class);
        View decor = sign.getWindow().getDecorView();
        // The decor's width sets the swipe distances used below: a fifth of it keeps the screen,
        // and half of it closes the screen.
        int w = decor.getWidth();
        View field = sign.findViewById(R.id.sign_edittext);
        // Both the view's focus and the shadow's current focus are set, so the touch handling
        // finds the field that the keyboard belongs to.
        field.requestFocus();
        shadowOf(sign).setCurrentFocus(field);
        InputMethodManager imm = (InputMethodManager) sign.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(field, 0);
        // a touch outside the field hides the keyboard
        long t = SystemClock.uptimeMillis();
        // The touch lands at mid-width, two pixels above the bottom edge, away from the field.
        sign.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w / 2f, decor.getHeight() - 2, 0));
        assertFalse(shadowOf(imm).isSoftInputVisible());
        // a short drag slides back and keeps the screen
        swipe(decor, w / 5);
        assertFalse(sign.isFinishing());
        swipe(decor, w / 2);
        assertTrue(sign.isFinishing());
        // The left title button, labelled 我, closes the profile itself.
        click(info, R.id.left);
        assertTrue(info.isFinishing());
    }

    /** A drag to the right by dx from the left edge, on the window. */
    static void swipe(View decor, int dx) {
        // For dx 200 the moves reach x 52, 102, 152 and 202, ten ms apart, and the release comes
        // at 202 after 60 ms; all the events share one down time, so they form a single gesture.
        long t = SystemClock.uptimeMillis();
        float y = decor.getHeight() / 2f;
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, y, 0));
        for (int i = 1; i <= 4; i++)
            decor.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 2 + dx * i / 4f, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 2 + dx, y, 0));
    }

    /**
     * Matches the observers added by the two profile activities, FindFragment, and any class
     * declared inside MeFragment.
     */
    static boolean heldFromClosed(Object o) {
        return o instanceof MyInfoActivity || o instanceof InitMyInfoActivity || o instanceof FindFragment
                || o.getClass().getEnclosingClass() == MeFragment.class;
    }

    @Test
    public void closedScreensAndTabsLeaveNoObservers() throws Exception {
        click(main, R.id.main_tab_find);
        click(main, R.id.main_tab_me);
        ActivityController<MyInfoActivity> info = Robolectric.buildActivity(MyInfoActivity.class).setup();
        ActivityController<InitMyInfoActivity> init = Robolectric.buildActivity(InitMyInfoActivity.class).setup();
        // With the find and 我 tabs shown and both profile screens set up, four matching observers
        // are registered.
        assertEquals(4, observers().stream().filter(ProfileTest::heldFromClosed).count());
        info.pause().stop().destroy();
        init.pause().stop().destroy();
        // Destroying the first-profile screen also clears its static singleton.
        assertNull(InitMyInfoActivity.sSingleton);
        mainController.pause().stop().destroy();
        // Once main is destroyed too, no observer from a closed screen or tab may remain.
        assertEquals(0, observers().stream().filter(ProfileTest::heldFromClosed).count());
    }

    @Test
    public void cancelledCameraKeepsHeadPicture() throws Exception {
        MyInfoActivity info = openMyInfo();
        String before = GUMyUserInfo.getInstance().mMainPhotoID;
        click(info, R.id.my_info_mainphoto_layout);
        ChooseMainPhotoActivity choose = next(info, ChooseMainPhotoActivity.class);
        // an earlier capture left its picture where the camera writes; this one is cancelled
        File stale = new File(UploadHeadClick.tempPath);
        stale.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(stale)) {
            Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // onActivityResult is protected, so it is looked up and called by reflection, with the
        // camera request code and no data, as a cancelled capture returns.
        Method result = ChooseMainPhotoActivity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        result.setAccessible(true);
        result.invoke(choose, UploadHeadClick.photo, Activity.RESULT_CANCELED, null);
        settle();
        // Both the head picture and the toast state stay exactly as before.
        assertEquals(before, GUMyUserInfo.getInstance().mMainPhotoID);
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
