/*
 * Robolectric test that boots the app's launcher activity against a local feed server and prints
 * what the landing screen shows. It starts FeedServer on the port of Globals.strURLSplashHalf, or
 * carries on if that port is already bound. It then builds and sets up the activity named by the
 * launch intent and drives the main looper until the splash app list fills and two more seconds
 * pass. Finally it prints each visible non-empty TextView, draws the window into
 * target/landing.png, and stops the server only if it started it.
 */
package com.raltania.videopename;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltania.videopename.splash_exit.FeedServer;
import com.raltania.videopename.splash_exit.global.Globals;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Starts the app as its host does (README: mvn -q test -Dtest=StartApp): serves the feed
 * stand-in on the port Globals names unless something already does, launches the manifest's
 * MAIN/LAUNCHER activity, waits for the feed, prints the screen's texts and writes
 * target/landing.png. Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Null means another process already serves the port, so the finally block leaves that
        // server running.
        HttpServer feeds = null;
        try {
            feeds = FeedServer.serve(URI.create(Globals.strURLSplashHalf).getPort(), new HashMap<>(), new HashMap<>());
        } catch (java.net.BindException alreadyServed) {
            System.out.println("Feed stand-in already running");
        }
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // The class comes from the launch intent, so whichever activity the manifest marks as
            // launcher is the one tested; setup runs create, start and resume.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            // await idles the main looper, so the list delivered by AppListJSONParser's posted
            // block can arrive; the test fails after 10 s.
            TestMedia.await(() -> !Globals.splashAppLists.isEmpty(), 10000);
            long end = System.currentTimeMillis() + 2000;
            // The condition depends only on time, so the looper keeps running for 2 s; the 5 s
            // limit is never reached.
            TestMedia.await(() -> System.currentTimeMillis() > end, 5000);

            View screen = activity.getWindow().getDecorView();
            System.out.println("Screen: " + activity.getClass().getName());
            printTexts(screen);
            // The decor view's size comes from the w360dp-h640dp qualifiers; createBitmap throws
            // on a zero width or height.
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            // The path is relative to the working directory of the test run.
            File png = new File("target/landing.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            if (feeds != null) {
                feeds.stop(0);
            }
        }
    }

    private static void printTexts(View view) {
        // An invisible or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and EditTexts are TextViews, so their text is printed too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
