/*
 * Robolectric checks of the splash screen against the local feed from FeedServer. Launching
 * fetches splash.json into the grid and also prefetches the exit list into Globals. The checks
 * cover tapping an app and Start, serving the cache offline, loading when the network comes back,
 * a cache that has no app data, and fetches that fail. Each check waits by polling, because the
 * requests run off the main thread.
 */
package com.raltania.videopename.splash_exit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.raltania.videopename.R;
import com.raltania.videopename.TestMedia;
import com.raltania.videopename.splash_exit.activity.SecondActivity;
import com.raltania.videopename.splash_exit.activity.SplashResponceActivity;
import com.raltania.videopename.splash_exit.global.Globals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashResponceActivityTest extends FeedServer {

    private SplashResponceActivity launch() {
        return Robolectric.buildActivity(SplashResponceActivity.class).setup().get();
    }

    private static RecyclerView grid(SplashResponceActivity a) {
        return (RecyclerView) a.findViewById(R.id.rv_splash_apps);
    }

    @Test
    public void listsFeedPrefetchesExitOpensAppsAndServesCacheOffline() throws Exception {
        SplashResponceActivity a = launch();
        RecyclerView rv = grid(a);
        // The splash feed lists four apps and the exit feed three; both must arrive within 5 s.
        TestMedia.await(() -> count(rv) == 4 && Globals.exitAppLists.size() == 3, 5000);
        rv.measure(0, 0);
        // Lays the grid out at 1000 px wide by hand so that rows exist as children before one is
        // clicked.
        rv.layout(0, 0, 1000, rv.getMeasuredHeight());
        rv.getChildAt(1).performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The second app opens its market page, using the package name taken from the feed.
        assertEquals("market://details?id=com.example.nameart", view.getDataString());
        a.findViewById(R.id.btn_start).performClick();
        assertEquals(SecondActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        network(false);
        // Offline, a new launch shows the four apps from the cache.
        assertEquals(4, count(grid(launch())));
    }

    @Test
    public void networkComingBackReadsTheFeed() throws Exception {
        network(false);
        SplashResponceActivity a = launch();
        assertEquals(0, count(grid(a)));
        network(true);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The connectivity broadcast after switching back online must fetch and fill the grid
        // within 5 s.
        TestMedia.await(() -> count(grid(a)) == 4, 5000);
    }

    @Test
    public void cacheWithoutDataLeavesGridEmpty() {
        network(false);
        cache("splash1_json", "{\"ac_link\":\"L\"}");
        assertEquals(0, count(grid(launch())));
        // A cached splash JSON with no app list leaves the grid empty but still sets accountLink
        // from "ac_link".
        assertEquals("L", Globals.accountLink);
    }

    @Test
    public void failedFetchKeepsListsAndCache() throws Exception {
        cache("splash1_json", "old");
        cache("exit_json", "old");
        extra.put("/bad.json", "<html>");
        // Appending "x" asks for splash.jsonx, which does not exist, so it gets a 404; the exit
        // URL now points at bad.json, which serves "<html>".
        Globals.strURLSplashHalf += "x";
        Globals.strURLExitHalf = Globals.strURLExitHalf.replace("exit", "bad");
        SplashResponceActivity a = launch();
        // Both paths were requested; the sleep and idle let the failure handling post its work
        // before anything is checked.
        TestMedia.await(() -> hits.size() == 2, 5000);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, count(grid(a)) + Globals.splashAppLists.size() + Globals.exitAppLists.size());
        // Neither failure clears or overwrites the cached values.
        assertEquals("oldold", pref("splash1_json") + pref("exit_json"));
    }
}
