/*
 * Base class for Robolectric tests that drive the whole app. Before each test it wipes static
 * state through reflection, so that a test never sees singletons left over from an earlier test in
 * the same JVM. The app answers on background threads, so the helpers run the main looper in
 * real-time loops instead of expecting results at once. The remaining helpers act as a person
 * would: on views, on the server through plain HTTP form posts, and through LoginActivity.
 */
package com.ixrario;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dtlib.model.c.tool.DTNotificationCenter;
import com.ixrario.bean.GUMyUserInfo;
import com.ixrario.ui.activity.LoginActivity;
import com.ixrario.ui.activity.MainActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.StandInServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the server stand-in with empty state, clears the app's singletons and launches MainActivity. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected ActivityController<MainActivity> mainController;
    protected MainActivity main;

    @Before
    public void startApp() throws Exception {
        StandInServer.start();
        StandInServer.reset();
        for (String name : new String[] {"com.ixrario.bean.GUMyUserInfo", "com.ixrario.bean.GUUsersMgr",
                "com.ixrario.bean.GUSectsMgr", "com.ixrario.bean.GUMsgsMgr",
                "com.dtlib.model.c.tool.DTNotificationCenter"}) {
            // Each named class must have a static sSingleton field. A missing class or field
            // throws here, so the test fails before it starts.
            Field field = Class.forName(name).getDeclaredField("sSingleton");
            field.setAccessible(true);
            field.set(null, null);
        }
        // The IM stand-in and ShareUtil keep their state in statics too.
        for (String[] f : new String[][] {{"imsdk.data.IMCloud", "sMessages"}, {"imsdk.data.IMCloud", "sWatchers"},
                {"imsdk.data.group.IMMyselfGroup", "sGroups"},
                {"imsdk.data.IMCloud", "sSignedInUser"}, {"imsdk.data.IMMyself", "sCustomUserID"},
                {"com.ixrario.util.ShareUtil", "instance"}}) {
            // Maps are emptied in place, so anyone holding the same map sees it empty. The field
            // named instance is set to null and the others to an empty string. Only static fields
            // work here, because the owner passed is null.
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            if (field.get(null) instanceof Map) {
                ((Map<?, ?>) field.get(null)).clear();
            } else {
                field.set(null, f[1].equals("instance") ? null : "");
            }
        }
        // setup() takes the activity through create, start and resume; settle then lets the
        // requests that started finish.
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        settle();
    }

    @After
    public void stopApp() {
        // Dropped after each test so that the finished activity is not kept for the next one.
        MainActivity.sSingleton = null;
    }

    /** Runs the main looper until the condition holds; background HTTP answers meanwhile. */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is ten seconds of real time. The condition is checked only after the queue
        // has run. The short sleep gives background threads time to finish and post back. fail
        // throws AssertionError, which ends the test.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out waiting for " + what);
    }

    /** Runs the main looper for a while, so that requests in flight are answered and shown. */
    protected static void settle() throws InterruptedException {
        // Each of thirty rounds advances the main looper's clock by 100 ms, so about 3 s of posted
        // and delayed work runs. Each round also sleeps 10 ms of real time for background threads,
        // at least 300 ms in all.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** Starts the activity that the given one asked for last, with that intent. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent off the queue, so each started activity can be
        // fetched only once. The new activity is built with that intent, so its extras arrive.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            fail("expected " + type.getSimpleName() + " to be started, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        // Idling runs what the click posted, though work on other threads may still be pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Every text that a visible view under root shows, in layout order. */
    protected static List<String> texts(View root) {
        List<String> texts = new ArrayList<String>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE hides its whole subtree. Parents are listed before their
        // children, and empty texts are skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Every observer the notification centre holds. */
    @SuppressWarnings("unchecked")
    protected static List<Object> observers() throws Exception {
        Field f = DTNotificationCenter.class.getDeclaredField("mObservers");
        f.setAccessible(true);
        List<Object> all = new ArrayList<Object>();
        // The map holds one list per notification name, and the lists are merged here. An observer
        // registered under two names appears twice.
        for (List<?> l : ((Map<String, List<?>>) f.get(DTNotificationCenter.getInstance())).values())
            all.addAll(l);
        return all;
    }

    /** What another person does on the server: a form POST to the backend, its reply body. */
    protected static String post(String path, String... keysAndValues) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "http://server.example/mobile/" + path).openConnection();
        connection.setDoOutput(true);
        StringBuilder body = new StringBuilder();
        // Arguments alternate key and value and must come in pairs. Only values are URL-encoded:
        // post("p", "a", "1", "b", "x y") sends a=1&b=x+y. Writing a body after setDoOutput makes
        // the request a POST.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=')
                    .append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads until the end of the stream and decodes the reply as UTF-8.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        }
    }

    /** Another person registers with a nickname; returns the id. */
    protected static String person(String tel, String nick) throws Exception {
        // The registration reply must be a JSON array whose first object has an id. Every person
        // gets the same password.
        String id = new JSONArray(post("user/regist.php", "tel", tel, "pass", "123456"))
                .getJSONObject(0).getString("id");
        post("upload/uploadUserInfo.php", "uid", id, "nick", nick);
        return id;
    }

    /** Registers tel on the server and signs in with it through LoginActivity, as a person does. */
    protected String signIn(String tel, String password) throws Exception {
        // The registration reply is ignored, so a tel that is already registered still goes on to
        // sign in.
        post("user/regist.php", "tel", tel, "pass", password);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_user_name_edittext, tel);
        type(login, R.id.login_password_edittext, password);
        click(login, R.id.login_login_btn);
        // LoginActivity finishing counts as a successful sign-in; settle then runs what the
        // sign-in started.
        waitFor("sign-in", () -> login.isFinishing());
        settle();
        return GUMyUserInfo.getInstance().mUserID;
    }
}
