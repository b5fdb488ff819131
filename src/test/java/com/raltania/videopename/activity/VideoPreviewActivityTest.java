/*
 * Robolectric checks of the preview and trimmer screens, built on clips made by TestMedia. open(),
 * video() and text() are package-level helpers that VideoPeNameActivityTest also uses. open()
 * idles the main looper after setup so that loadVideo has created mediaPlayer before anyone reads
 * it. The checks cover the trim button's visibility, play and pause, seeking by progress and by a
 * touch, fitting a tall video, and the chain trim, result, name, Done. In that chain, each
 * screen's result intent is fed back to the preview by hand through the shadow.
 */
package com.raltania.videopename.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.raltania.videopename.R;
import com.raltania.videopename.TestMedia;
import com.raltania.videopename.TestScreen;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import life.knowledge4.videotrimmer.utils.TrimVideoUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoPreviewActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Starts an activity on a video and lets loadVideo create its player. */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // 600 ms covers the delayed work that creates the player; reading mediaPlayer or the time
        // labels earlier would see it missing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return activity;
    }

    static Intent video(File file) {
        // The activities read the path under this extra key, so the key has to match exactly.
        return new Intent().putExtra("EXTRA_VIDEO_PATH", file.getPath());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void shortClipHidesTrimAndCancelReturnsCanceled() throws Exception {
        File clip = TestMedia.clip(tmp.getRoot(), "short.mp4", 1, 64, 48, false);
        VideoPreviewActivity preview = open(VideoPreviewActivity.class, video(clip));
        // A one-second clip shows one second remaining and hides the trim button.
        assertEquals("-00:01", text(preview, R.id.textTimeRemaining));
        assertEquals(View.GONE, preview.findViewById(R.id.trimvideo).getVisibility());
        // The same cancel check runs on the preview and on a trimmer opened on the same clip.
        for (Activity activity : new Activity[]{preview, open(TrimmerActivity.class, video(clip))}) {
            TestScreen.tapLabel(activity.findViewById(R.id.btCancel), R.color.negative);
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        }
    }

    @Test
    public void playPauseAndSeekMoveTheTimeLabels() throws Exception {
        VideoPreviewActivity preview = open(VideoPreviewActivity.class,
                video(TestMedia.clip(tmp.getRoot(), "long.mp4", 4, 64, 48, false)));
        assertEquals(View.VISIBLE, preview.findViewById(R.id.trimvideo).getVisibility());
        View play = preview.findViewById(R.id.btPlay);
        play.performClick();
        assertTrue(preview.mediaPlayer.isPlaying());
        assertEquals(View.INVISIBLE, play.getVisibility());
        preview.findViewById(R.id.videoContainer).performClick();
        assertFalse(preview.mediaPlayer.isPlaying());
        assertEquals(View.VISIBLE, play.getVisibility());
        ((SeekBar) preview.findViewById(R.id.handlerTop)).setProgress(750);
        assertEquals("00:03", text(preview, R.id.textTime));
        assertEquals("-00:01", text(preview, R.id.textTimeRemaining));
    }

    @Test
    public void dragOnAnHourLongVideoSeeksToThatPoint() throws Exception {
        File clip = TestMedia.clip(tmp.getRoot(), "hour.mp4", 1, 64, 48, false);
        // Registering makes the metadata report 3600000 ms, so the seek arithmetic works on an
        // hour while the file itself lasts one second.
        TestMedia.register(clip, 3600000, 64, 48, false);
        VideoPreviewActivity preview = open(VideoPreviewActivity.class, video(clip));
        SeekBar bar = preview.findViewById(R.id.handlerTop);
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        // Taps 75% of the way along the track between the paddings, in window coordinates, halfway
        // down the bar.
        TestScreen.tap(bar.getRootView(),
                at[0] + bar.getPaddingLeft() + 0.75f * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()),
                at[1] + bar.getHeight() / 2f);
        // The expected position comes from the progress the tap actually set, e.g. 750 gives
        // 3600000 * 750 / 1000 = 2700000 ms; the next line allows 5 steps for pixel rounding.
        int position = (int) (3600000L * bar.getProgress() / 1000);
        assertEquals(750, bar.getProgress(), 5);
        assertEquals(position, preview.mediaPlayer.getCurrentPosition());
        assertEquals(TrimVideoUtils.stringForTime(position), text(preview, R.id.textTime));
    }

    @Test
    public void portraitVideoWiderThanTheScreenFitsInside() throws Exception {
        VideoPreviewActivity preview = open(VideoPreviewActivity.class,
                video(TestMedia.clip(tmp.getRoot(), "tall.mp4", 1, 152, 160, false)));
        View screen = preview.findViewById(R.id.videoLayout);
        View videoView = preview.findViewById(R.id.videoView);
        // 152/160 = 0.95 is wider than the screen's ratio, so width limits the fit: a 304-wide
        // layout gives a 320-high video, allowing 1 for rounding.
        assertTrue(152f / 160 > (float) screen.getWidth() / screen.getHeight());
        assertEquals(screen.getWidth(), videoView.getWidth());
        assertEquals(screen.getWidth() * 160 / 152, videoView.getHeight(), 1);
    }

    @Test
    public void trimmedVideoReplacesThePreviewsAndDoneReturnsIt() throws Exception {
        VideoPreviewActivity preview = open(VideoPreviewActivity.class,
                video(TestMedia.clip(tmp.getRoot(), "clip.mp4", 4, 64, 48, true)));
        preview.findViewById(R.id.trimvideo).performClick();
        // The trim button starts the trimmer for a result; its intent is reused to open a real
        // trimmer.
        Intent started = shadowOf(preview).getNextStartedActivityForResult().intent;
        TrimmerActivity trimmer = open(TrimmerActivity.class, started);
        SeekBar start = trimmer.findViewById(R.id.seekStart);
        SeekBar end = trimmer.findViewById(R.id.seekEnd);
        start.setProgress(3000);
        end.setProgress(3000);
        TestScreen.tapLabel(trimmer.findViewById(R.id.btDone), R.color.positive);
        // Equal start and end are rejected with a toast and nothing is written.
        assertEquals("The end must be after the start", ShadowToast.getTextOfLatestToast());
        start.setProgress(1000);
        trimmer.findViewById(R.id.btDone).performClick();
        // Trimming 1000 to 3000 encodes in the background, so this polls for up to 20 s; the
        // output must last 2 s, within 0.2 s.
        TestMedia.await(trimmer::isFinishing, 20000);
        assertEquals(Activity.RESULT_OK, shadowOf(trimmer).getResultCode());
        Intent result = shadowOf(trimmer).getResultIntent();
        File trimmed = new File(result.getStringExtra("DESTURL"));
        assertEquals(2, TestMedia.duration(trimmed), 0.2);

        // The trimmed file gets registered so the preview can read its length once it loads the
        // file.
        TestMedia.register(trimmed);
        shadowOf(preview).receiveResult(started, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // After the result comes back and the player reloads, the preview shows the 2 s trimmed
        // clip.
        assertEquals("-00:02", text(preview, R.id.textTimeRemaining));

        // the added name's result replaces the trimmed video, whose file is deleted
        preview.findViewById(R.id.addtext).performClick();
        started = shadowOf(preview).getNextStartedActivityForResult().intent;
        File named = new File(tmp.getRoot(), "named.mp4");
        Files.copy(trimmed.toPath(), named.toPath());
        TestMedia.register(named);
        // The name result carries the copy's path under DESTURL, just as VideoPeNameActivity
        // returns it.
        shadowOf(preview).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("DESTURL", named.getPath()));
        assertFalse(trimmed.exists());
        TestScreen.tapLabel(preview.findViewById(R.id.btDone), R.color.positive);
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        assertEquals("file://" + named, shadowOf(preview).getResultIntent().getStringExtra("DESTURL"));
        assertTrue(named.exists());
    }
}
