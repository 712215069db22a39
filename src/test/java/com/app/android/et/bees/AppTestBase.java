package com.app.android.et.bees;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.android.et.bees.stub.ApiServer;
import com.app.android.et.bees.utils.ConfUtils;
import com.app.android.et.bees.utils.Global;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Runs the app in Robolectric against the API stand-in: the application from the manifest, its apiUrl at the stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static ApiServer server;
    protected Global global;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void pointAppAtServer() {
        if (server == null) {
            server = ApiServer.start(0);
        }
        global = (Global) RuntimeEnvironment.getApplication();
        global.apiUrl = server.url();
    }

    /** Lets the main looper run (and its clock move) until done holds, for a few seconds at most. */
    protected static void waitUntil(BooleanSupplier done) {
        long end = System.nanoTime() + 8_000_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next activity the app started, once it is of the given class. */
    protected static Intent nextStarted(Activity from, Class<? extends Activity> cls) {
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            Intent i = shadowOf(from).getNextStartedActivity();
            if (i != null && i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
                found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    protected <T extends Activity> T open(Class<T> cls, Intent intent) {
        return start(cls, intent).get();
    }

    protected <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        opened.add(c);
        return c;
    }

    /** Closes the test's activities: their windows go, so what their threads post later touches no later test's setup. */
    @After
    public void closeActivities() {
        for (ActivityController<?> c : opened) {
            if (!c.get().isDestroyed()) {
                c.destroy();
            }
        }
    }

    /** Points the app at a port of this machine where nothing listens: its requests fail as with no network. */
    protected void offline() {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            global.apiUrl = "http://127.0.0.1:" + s.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Launches the app as a device does: SplashActivity registers the device, MainActivity opens and loads its topics. */
    protected MainActivity launch() {
        SplashActivity splash = open(SplashActivity.class, new Intent());
        MainActivity main = open(MainActivity.class, nextStarted(splash, MainActivity.class));
        TabLayout topics = main.findViewById(R.id.tablayout);
        waitUntil(() -> topics.getTabCount() > 0);
        return main;
    }

    /** Registers a new user as Me's "new user" entry does: RegisterActivity, then GetCodeActivity with the SMS code. */
    protected void signUp(String phone, String password) {
        RegisterActivity register = open(RegisterActivity.class, new Intent());
        click(register, R.id.register_check_img);
        type(register, R.id.register_phone_edi, phone);
        click(register, R.id.register_next_tv);
        GetCodeActivity code = open(GetCodeActivity.class, nextStarted(register, GetCodeActivity.class));
        type(code, R.id.getcode_getcode_edi, server.lastCode(phone));
        type(code, R.id.getcode_password_edi, password);
        click(code, R.id.getcode_submit_tv);
        waitUntil(code::isFinishing);
    }

    /** Signs a new user up and gives it a nick through SetNameActivity. */
    protected void signUp(String phone, String password, String nick) {
        signUp(phone, password);
        SetNameActivity name = open(SetNameActivity.class, new Intent());
        type(name, R.id.setname_edi, nick);
        click(name, R.id.setname_login_rl);
        waitUntil(() -> nick.equals(ConfUtils.getConfString(name, "nick", null, null)));
    }

    protected static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A vertical finger drag of dy pixels from the middle of a laid-out view, in ten steps. */
    protected static void drag(View v, float dy) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    protected static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the latest dialog (WebDialog and the thank-you dialogs). */
    protected static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.name_editdd)).getText().toString();
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The texts of the TextViews shown under a view, in layout order. */
    protected static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }
}
