/*
 * Robolectric checks of the exit screen, whose app grid is filled from the feed that FeedServer
 * serves locally. The first check waits for three rows and for Globals.exitAppLists to hold three
 * entries, and it makes sure all three rows fit in the list. It then sends a connectivity
 * broadcast and expects exit.json to be requested again. Once offline, a new activity must still
 * list three apps from the cache. The second check works offline and covers back, No and Yes.
 */
package com.raltania.videopename.splash_exit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;

import com.raltania.videopename.R;
import com.raltania.videopename.TestMedia;
import com.raltania.videopename.splash_exit.activity.ExitActivity;
import com.raltania.videopename.splash_exit.activity.SecondActivity;
import com.raltania.videopename.splash_exit.global.Globals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExitActivityTest extends FeedServer {

    private static ExitActivity launch() {
        return Robolectric.buildActivity(ExitActivity.class).setup().get();
    }

    private static int grid(Activity a) {
        return count((RecyclerView) a.findViewById(R.id.rv_exit_apps));
    }

    @Test
    public void listsFeedRereadsOnNetworkChangeAndServesCacheOffline() throws Exception {
        ExitActivity a = launch();
        // Loading is asynchronous, so this polls for up to 5 s until both the adapter and the
        // global list reach three.
        TestMedia.await(() -> grid(a) == 3 && Globals.exitAppLists.size() == 3, 5000);
        RecyclerView shown = a.findViewById(R.id.rv_exit_apps);
        assertEquals(3, shown.getChildCount());
        // The third row's bottom lies within the list, so every row is visible without scrolling.
        assertTrue(shown.getChildAt(2).getBottom() <= shown.getHeight());
        int before = hits.get("/exit.json");
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // A connectivity broadcast alone must trigger a new request to exit.json.
        TestMedia.await(() -> hits.get("/exit.json") > before, 5000);

        network(false);
        // Offline, a new activity still gets three apps from what the first load cached.
        assertEquals(3, grid(launch()));
    }

    @Test
    public void backStaysNoRestartsHomeYesFinishesOk() {
        network(false);
        ExitActivity a = launch();
        a.onBackPressed();
        // Back does not finish the activity.
        assertFalse(a.isFinishing());
        a.findViewById(R.id.tv_no).performClick();
        Intent home = shadowOf(a).getNextStartedActivity();
        assertEquals(SecondActivity.class.getName(), home.getComponent().getClassName());
        // No restarts the home screen as a new task that clears the old one; the flags must match
        // exactly.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
        a.findViewById(R.id.tv_yes).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }
}
