/*
 * Robolectric checks of the screen that writes a typed name onto a video. open() builds a
 * two-second 320x240 clip with sound and starts the activity through
 * VideoPreviewActivityTest.open, so the player already exists when a check begins. The clip is
 * kept in a field so that output pixels can be compared with the source. One check covers the font
 * and colour lists, the language buttons and the empty-name toast. The other finds where the name
 * sits in the video's own pixels, presses Done, waits for the encode to end and reads pixels from
 * both files.
 */
package com.raltania.videopename.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.raltania.videopename.R;
import com.raltania.videopename.TestMedia;
import com.raltania.videopename.TestScreen;

import java.io.File;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoPeNameActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File clip;

    private VideoPeNameActivity open() throws Exception {
        clip = TestMedia.clip(tmp.getRoot(), "clip.mp4", 2, 320, 240, true);
        return VideoPreviewActivityTest.open(VideoPeNameActivity.class, VideoPreviewActivityTest.video(clip));
    }

    /** Clicks a row's view and lets the lists lay out again. */
    private static void click(RecyclerView list, int row, int id) {
        list.getChildAt(row).findViewById(id).performClick();
        // Idling 100 ms runs the posted adapter updates, so getChildAt and the row backgrounds
        // reflect the click before anything is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static int highlight(RecyclerView list, int row) {
        // Row backgrounds must be plain ColorDrawables; any other drawable makes this cast throw.
        return ((ColorDrawable) list.getChildAt(row).getBackground()).getColor();
    }

    /**
     * Compares the three low bytes (blue, green, red) one at a time and ignores alpha, allowing 40
     * per channel because encoding shifts colours: 0xf01010 against 0xff0000 differs by 15, 16 and
     * 16, so it counts as near.
     */
    private static boolean near(int rgb, int want) {
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs((rgb >> shift & 0xff) - (want >> shift & 0xff)) > 40) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void choicesMoveTheHighlightAndLanguagesShowTheirLetters() throws Exception {
        VideoPeNameActivity activity = open();
        RecyclerView fonts = activity.findViewById(R.id.rvFonts);
        RecyclerView colors = activity.findViewById(R.id.rvColors);
        click(fonts, 1, R.id.tv_textfontitem);
        click(colors, 1, R.id.iv_textcolortitem);
        for (RecyclerView list : new RecyclerView[]{fonts, colors}) {
            assertEquals(Color.WHITE, highlight(list, 0));
            // The clicked row gets 0xffdf551f and the row that was not clicked stays white, in
            // both lists.
            assertEquals(0xffdf551f, highlight(list, 1));
        }
        String[] letters = {"ए", "એ"};
        int[] buttons = {R.id.langHindi, R.id.langGujarati};
        for (int i = 0; i < 2; i++) {
            activity.findViewById(buttons[i]).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // After each language button, the first font row shows that script's letter.
            assertEquals(letters[i], ((TextView) fonts.getChildAt(0).findViewById(R.id.tv_textfontitem)).getText());
        }
        TestScreen.tapLabel(activity.findViewById(R.id.btDone), R.color.positive);
        // With the name field empty, Done only shows this toast and the activity stays open.
        assertEquals("Type a name", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void doneWritesTheNameInItsColourWhereThePreviewShowsIt() throws Exception {
        VideoPeNameActivity activity = open();
        ((EditText) activity.findViewById(R.id.etName)).setText("■■■");
        click((RecyclerView) activity.findViewById(R.id.rvColors), 2, R.id.iv_textcolortitem);
        View name = activity.findViewById(R.id.nameView);
        View video = activity.findViewById(R.id.videoView);
        // Turns view pixels into video pixels: if videoView were 640 wide, scale is 0.5 and a name
        // centre 300 px from the video's left edge maps to x = 150.
        float scale = 320f / video.getWidth();
        int x = (int) ((name.getLeft() + name.getWidth() / 2 - video.getLeft()) * scale);
        int y = (int) ((name.getTop() + name.getHeight() / 2 - video.getTop()) * scale);
        activity.findViewById(R.id.btDone).performClick();
        // Encoding runs off the main thread, so this polls for up to 30 s until the activity
        // finishes.
        TestMedia.await(activity::isFinishing, 30000);
        File named = new File(shadowOf(activity).getResultIntent().getStringExtra("DESTURL"));
        // The third colour row must come out red at the name's centre in the output, the source
        // must not be red there, and the corner at (4, 4) must match the source.
        assertTrue(near(TestMedia.pixel(named, 1, x, y), 0xff0000));
        assertFalse(near(TestMedia.pixel(clip, 1, x, y), 0xff0000));
        assertTrue(near(TestMedia.pixel(named, 1, 4, 4), TestMedia.pixel(clip, 1, 4, 4)));
    }
}
