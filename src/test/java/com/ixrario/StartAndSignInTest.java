package com.ixrario;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Button;

import com.ixrario.bean.GUMyUserInfo;
import com.ixrario.ui.activity.InitMyInfoActivity;
import com.ixrario.ui.activity.LoginActivity;
import com.ixrario.ui.activity.MainActivity;
import com.ixrario.ui.activity.RegisterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import cn.jpush.android.api.JPushInterface;
import imsdk.data.IMMyself;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartAndSignInTest extends AppTestBase {

    /** The text of the latest tip (UICommon.showTips: a toast with its own view). */
    static String tip() {
        // Throws a NullPointerException if no toast has been shown, because getLatestToast is then
        // null. Callers therefore wait for a toast first. The tip is the first text found in the
        // toast's view.
        return texts(ShadowToast.getLatestToast().getView()).get(0);
    }

    /** Opens LoginActivity as a guest does: the 我 tab's profile row. */
    static LoginActivity openLogin(MainActivity main) throws Exception {
        click(main, R.id.main_tab_me);
        click(main, R.id.w_userinfo_layout);
        return next(main, LoginActivity.class);
    }

    /** Registers on the server (as another phone would); the new user's id. */
    static String register(String tel, String pass) throws Exception {
        // The reply must hold "id":"digits", and the regex keeps only those digits: {"id":"17"}
        // gives "17". With no match, replaceAll returns the whole reply unchanged.
        return post("user/regist.php", "tel", tel, "pass", pass).replaceAll(".*\"id\":\"(\\d+)\".*", "$1");
    }

    /** Registers through LoginActivity's 注册 with password abcdef, as a guest does. */
    static RegisterActivity registerThroughApp(MainActivity main, String tel) throws Exception {
        LoginActivity login = openLogin(main);
        // On LoginActivity, R.id.right is the control that opens RegisterActivity.
        click(login, R.id.right);
        RegisterActivity reg = next(login, RegisterActivity.class);
        type(reg, R.id.register_user_edit, tel);
        type(reg, R.id.register_passwd_edit, "abcdef");
        type(reg, R.id.re_register_passwd_edit, "abcdef");
        click(reg, R.id.register_register_btn);
        // A successful registration finishes RegisterActivity, so its finishing marks the end.
        // Failed checks only set the tips text and leave it open.
        waitFor("registered", () -> reg.isFinishing());
        return reg;
    }

    @Test
    public void startShowsTabsGuestAndNoUpdateDialog() throws Exception {
        // These four tab labels must all be somewhere among the visible texts of the start screen.
        assertTrue(texts(main.getWindow().getDecorView()).containsAll(List.of("江湖", "门派", "发现", "我")));
        assertEquals("江湖", text(main, R.id.mid));
        click(main, R.id.main_tab_me);
        assertEquals("我", text(main, R.id.mid));
        assertEquals("游客", text(main, R.id.w_nickname_textview));
        assertTrue(GUMyUserInfo.getInstance().isGuest());
        // the stand-in answers "the versoin is new": no dialog, no toast
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void savedSignInIsRestoredOnNextStart() throws Exception {
        // The user is made and given a nickname and a sign on the server. Only then does the app
        // sign in, so these values must come back after the restart without a new sign-in.
        String id = register("13800000001", "secret1");
        post("upload/uploadUserInfo.php", "uid", id, "nick", "老王", "discrib", "稳健");
        signIn("13800000001", "secret1");
        MainActivity again = restart(mainController);
        GUMyUserInfo me = GUMyUserInfo.getInstance();
        assertEquals(id, me.mUserID);
        assertEquals("13800000001", me.mTel);
        assertEquals("稳健", me.mSign);
        click(again, R.id.main_tab_me);
        assertEquals("老王", text(again, R.id.w_nickname_textview));
    }

    @Test
    public void restoreFallsBackOnEmptyStoredFields() throws Exception {
        // commit() writes synchronously, so the restarted activity reads these values. Traced: an
        // empty name shows 游客; an empty money shows 0元宝; an empty mname becomes 无门派 followed by
        // the mlname 掌门; an empty level gives melevel1; a discrib of "无" becomes an empty sign;
        // and mid 7 stays the sect id.
        main.mSharedPreferences.edit().putString("id", "42").putString("tel", "13800000009")
                .putString("name", "").putString("money", "").putString("hip", "").putString("discrib", "无")
                .putString("level", "").putString("mid", "7").putString("mname", "").putString("mlname", "掌门")
                .commit();
        MainActivity again = restart(mainController);
        click(again, R.id.main_tab_me);
        assertEquals("游客", text(again, R.id.w_nickname_textview));
        assertEquals("0元宝", text(again, R.id.w_yuanbao_textview));
        assertEquals("无门派掌门", text(again, R.id.w_menpai_textview));
        assertEquals(R.drawable.melevel1, ProfileTest.resOf(again.findViewById(R.id.w_level_imageview)));
        assertEquals("", GUMyUserInfo.getInstance().mSign);
        assertEquals("7", GUMyUserInfo.getInstance().getSectID());
    }

    /** A new process: no singletons, the same preferences; MainActivity started again. */
    static MainActivity restart(ActivityController<MainActivity> mainController) throws Exception {
        // The private static singleton is cleared by reflection so that getInstance builds a fresh
        // user. Without this, the old user's fields would mask what MainActivity restores.
        Field f = GUMyUserInfo.class.getDeclaredField("sSingleton");
        f.setAccessible(true);
        f.set(null, null);
        // The old activity goes through its whole shutdown first, so that two MainActivities are
        // never live at once.
        mainController.pause().stop().destroy();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the new activity's start-up work and server replies finish before anything is
        // asserted.
        settle();
        return again;
    }

    @Test
    public void registerSignsInAndOpensFirstProfile() throws Exception {
        // ids restart with the server: clear what an earlier test left
        IMMyself.setCustomUserID("");
        JPushInterface.setAlias(null, "", null);
        RegisterActivity reg = registerThroughApp(main, "13900000002");
        GUMyUserInfo me = GUMyUserInfo.getInstance();
        assertEquals("13900000002", me.mTel);
        assertEquals("13900000002", main.mSharedPreferences.getString("tel", ""));
        assertEquals(me.mUserID, main.mSharedPreferences.getString("id", ""));
        // The IM id the app sets is "ttcgp" followed by the new user id.
        assertEquals("ttcgp" + me.mUserID, IMMyself.getCustomUserID());
        // The JPush stub only stores the alias in a private static field, so it is read back by
        // reflection.
        Field alias = JPushInterface.class.getDeclaredField("sAlias");
        alias.setAccessible(true);
        assertEquals(me.mUserID, alias.get(null));
        // LoginActivity.sSingleton still points at the login screen that opened registration, and
        // a successful registration finishes it.
        assertTrue(LoginActivity.sSingleton.isFinishing());
        next(reg, InitMyInfoActivity.class);
    }

    @Test
    public void registerChecks() throws Exception {
        // Registering this number beforehand makes the last case hit the duplicate check.
        post("user/regist.php", "tel", "13900000003", "pass", "abcdef");
        LoginActivity login = openLogin(main);
        click(login, R.id.right);
        RegisterActivity reg = next(login, RegisterActivity.class);
        // Each row holds the phone, the password, the repeated password and the expected tips
        // text. The same form is retyped for every row.
        String[][] cases = {
                {"", "abcdef", "abcdef", "手机号或密码不能为空"},
                {"13900000004", "abc", "abc", "密码长度不能小于六位"},
                {"13900000004", "abcdef", "abcdeg", "两次密码输入不一致"},
                {"13900000003", "abcdef", "abcdef", "该手机号已注册，请直接登录"}};
        for (String[] c : cases) {
            type(reg, R.id.register_user_edit, c[0]);
            type(reg, R.id.register_passwd_edit, c[1]);
            type(reg, R.id.re_register_passwd_edit, c[2]);
            click(reg, R.id.register_register_btn);
            // Waiting covers the duplicate case, which needs the server's answer before the tip
            // changes.
            waitFor(c[3], () -> c[3].equals(text(reg, R.id.tips)));
        }
        assertTrue(GUMyUserInfo.getInstance().isGuest());
        assertFalse(reg.isFinishing());
    }

    @Test
    public void logInFromMeTab() throws Exception {
        String id = register("13700000005", "pw1234");
        post("upload/uploadUserInfo.php", "uid", id, "nick", "小李");
        // A second user posts to the feed before the first one signs in, so only a reload after
        // sign-in can show 全仓.
        String other = register("13700000015", "pw1234");
        post("upload/addYL.php", "uid", other, "title", "今天大涨", "con", "全仓");
        LoginActivity login = openLogin(main);
        type(login, R.id.login_user_name_edittext, "13700000005");
        type(login, R.id.login_password_edittext, "pw1234");
        click(login, R.id.login_login_btn);
        // A successful login finishes LoginActivity.
        waitFor("logged in", () -> login.isFinishing());
        assertEquals("登录成功", tip());
        assertEquals(id, GUMyUserInfo.getInstance().mUserID);
        assertEquals("13700000005", main.mSharedPreferences.getString("tel", ""));
        assertEquals("小李", text(main, R.id.w_nickname_textview));
        // the feed reloads: the post made meanwhile shows on 江湖
        click(main, R.id.main_tab_jh);
        waitFor("feed reloaded", () -> texts(main.getWindow().getDecorView()).contains("全仓"));
    }

    @Test
    public void logInChecks() throws Exception {
        // A registered user makes the last two rows reach the server, one for an unknown number
        // and one for a wrong password.
        post("user/regist.php", "tel", "13700000006", "pass", "pw1234");
        LoginActivity login = openLogin(main);
        String[][] cases = {
                {"", "pw1234", "账号不能为空"},
                {"13700000006", "", "密码不能为空"},
                {"13700000099", "pw1234", "该用户不存在"},
                {"13700000006", "pw9999", "密码错误"}};
        for (String[] c : cases) {
            // Resetting makes getLatestToast null until this attempt's tip. Otherwise the previous
            // row's toast would end the wait at once.
            ShadowToast.reset();
            type(login, R.id.login_user_name_edittext, c[0]);
            type(login, R.id.login_password_edittext, c[1]);
            click(login, R.id.login_login_btn);
            waitFor(c[2], () -> ShadowToast.getLatestToast() != null);
            assertEquals(c[2], tip());
        }
        assertFalse(login.isFinishing());
        assertTrue(GUMyUserInfo.getInstance().isGuest());
    }

    @Test
    public void logInFailuresShowFailureAndAllowRetry() throws Exception {
        post("user/regist.php", "tel", "13700000007", "pass", "pw1234");
        LoginActivity login = openLogin(main);
        type(login, R.id.login_user_name_edittext, "13700000007");
        type(login, R.id.login_password_edittext, "pw1234");
        // a reply that is no user row, then a failed request: failure shown, dialog closed
        for (String reply : new String[] {"x", "[]", null}) {
            ShadowToast.reset();
            StandInServer.replyOnce = new String[] {"user/login.php", reply};
            click(login, R.id.login_login_btn);
            waitFor("reply " + reply, () -> ShadowToast.getLatestToast() != null);
            assertEquals("登录失败，请重试", tip());
            assertFalse(login.isFinishing());
            // getLatestDialog would be null if no dialog had been shown, so this also proves that
            // a login dialog appeared and was then dismissed.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        assertTrue(GUMyUserInfo.getInstance().isGuest());
        // the sign-in handed back with a result, without network: told so, button usable again
        ShadowToast.reset();
        // A null active network makes the app's connectivity check fail.
        ConnectivityManager cm = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // onActivityResult is protected, so it is called by reflection, as if registration had
        // returned the username and password in its extras with RESULT_OK.
        Method result = LoginActivity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        result.setAccessible(true);
        result.invoke(login, 1, Activity.RESULT_OK, new Intent().putExtra("username", "13700000007").putExtra("password", "pw1234"));
        waitFor("net error", () -> ShadowToast.getLatestToast() != null);
        assertEquals("网络开小差啦。。", tip());
        assertTrue(((Button) login.findViewById(R.id.login_login_btn)).isEnabled());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void registerKeepsLoginUntilDoneAndClosedLoginIsLetGo() throws Exception {
        // This LoginActivity is built on its own rather than from the 我 tab, so the test controls
        // its lifecycle.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        click(login.get(), R.id.right);
        RegisterActivity reg = next(login.get(), RegisterActivity.class);
        click(reg, R.id.register_register_btn);
        assertEquals("手机号或密码不能为空", text(reg, R.id.tips));
        assertFalse(login.get().isFinishing());
        login.pause().stop().destroy();
        // Destroying the login screen must clear its static reference, so that registering later
        // does not reach a destroyed activity.
        assertNull(LoginActivity.sSingleton);
        // a bad reply is told; then registering with the login screen gone still goes on
        type(reg, R.id.register_user_edit, "13900000008");
        type(reg, R.id.register_passwd_edit, "abcdef");
        type(reg, R.id.re_register_passwd_edit, "abcdef");
        // Only this next regist.php request gets the bad reply "x"; the second click below reaches
        // the server's normal handling.
        StandInServer.replyOnce = new String[] {"user/regist.php", "x"};
        click(reg, R.id.register_register_btn);
        waitFor("told", () -> "注册失败，请重试".equals(text(reg, R.id.tips)));
        click(reg, R.id.register_register_btn);
        waitFor("registered", () -> reg.isFinishing());
        next(reg, InitMyInfoActivity.class);
    }
}
