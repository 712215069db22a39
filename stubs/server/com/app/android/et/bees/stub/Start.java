/*
 * The start: a short host harness standing in for a device. It starts the API stand-in on 127.0.0.1, has
 * Robolectric create the app from its manifest, points global.apiUrl at the stand-in, launches SplashActivity
 * and lets the app run until MainActivity's Play tab shows the topic tabs and the first topic's articles; then it
 * prints that screen's texts and writes its picture to target/start.png. Run: mvn -q test-compile exec:exec
 */
package com.app.android.et.bees.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.app.android.et.bees.MainActivity;
import com.app.android.et.bees.R;
import com.app.android.et.bees.SplashActivity;
import com.app.android.et.bees.utils.Global;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        ApiServer server = ApiServer.start(0);
        System.setProperty("bees.apiUrl", server.url());
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Global global = (Global) RuntimeEnvironment.getApplication();
        global.apiUrl = System.getProperty("bees.apiUrl");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        Activity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().visible().get();
        TabLayout tabs = main.findViewById(R.id.tablayout);
        ListView list = main.findViewById(R.id.content_view_lv);
        waitUntil(() -> list.getAdapter() != null && list.getChildCount() > 0);
        View screen = main.getWindow().getDecorView();
        System.out.println("Play tab at " + global.apiUrl + ":");
        print(screen);
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/start.png");
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i > 500) {
                throw new AssertionError("the app did not get there in time");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }
}
