package com.raltania.videopename.splash_exit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.raltania.videopename.R;
import com.raltania.videopename.TestScreen;
import com.raltania.videopename.activity.VideoPreviewActivity;
import com.raltania.videopename.splash_exit.activity.ExitActivity;
import com.raltania.videopename.splash_exit.activity.SecondActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SecondActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit creates a new instance per method, so each check gets its own activity, shadow and
     * list.
     */
    SecondActivity activity = Robolectric.setupActivity(SecondActivity.class);
    ShadowActivity shadow = shadowOf(activity);
    RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv_mycreation);

    /** Picks a file of the given size and returns the preview's started intent. */
    Intent pick(int size) throws Exception {
        File video = tmp.newFile();
        // The file is all zeros; only its length is checked on the way through.
        Files.write(video.toPath(), new byte[size]);
        activity.findViewById(R.id.btn_pick_video).performClick();
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("video/*", picker.getType());
        // Answers the picker with the file's URI, which makes the activity start the preview for a
        // result.
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        Intent preview = shadow.getNextStartedActivityForResult().intent;
        assertEquals(VideoPreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The preview's path must point at a file of the same length as the pick.
        assertEquals(size, new File(preview.getStringExtra("EXTRA_VIDEO_PATH")).length());
        return preview;
    }

    /** Picks a file and returns it from the preview as a file:// DESTURL; gives the first row. */
    View keep(int size) throws Exception {
        Intent preview = pick(size);
        shadow.receiveResult(preview, Activity.RESULT_OK,
                new Intent().putExtra("DESTURL", "file://" + preview.getStringExtra("EXTRA_VIDEO_PATH")));
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(0);
    }

    File folder() {
        // Saved videos live in "My Creation" under the app's external files folder.
        return new File(activity.getExternalFilesDir(null), "My Creation");
    }

    @Test
    public void returnedVideoIsKeptAndListedCancelledIsNot() throws Exception {
        View row = keep(3000);
        File[] kept = folder().listFiles();
        assertEquals(1, kept.length);
        assertEquals(3000, kept[0].length());
        // A 3000-byte video shows "2KB" in its size label.
        assertEquals("2KB", ((TextView) row.findViewById(R.id.img_size)).getText().toString());

        shadow.receiveResult(pick(5000), Activity.RESULT_CANCELED, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        // A cancelled preview adds no file and no row.
        assertEquals(1, folder().listFiles().length);
        assertEquals(1, list.getChildCount());
    }

    @Test
    public void openAndShareSendTheVideo() throws Exception {
        View row = keep(3000);
        row.findViewById(R.id.iv_creationimage).performClick();
        Intent view = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The view intent's URI must open to the saved video's full 3000 bytes.
        assertEquals(3000, activity.getContentResolver().openInputStream(view.getData()).readAllBytes().length);

        TestScreen.tapLabel(row.findViewById(R.id.imgShare), R.color.neutral);
        // Sharing starts a chooser whose EXTRA_INTENT holds the ACTION_SEND with the same URI as
        // the view intent.
        Intent send = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(view.getData(), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deleteRemovesFileAndRow() throws Exception {
        File older = new File(folder(), "VID_1.mp4");
        Files.write(older.toPath(), new byte[3000]);
        // The newly kept 2000-byte video is row 0; deleting it must leave only the older 3000-byte
        // file on disk and in the list.
        TestScreen.tapLabel(keep(2000).findViewById(R.id.imgDelete), R.color.negative);
        assertArrayEquals(new File[]{older}, folder().listFiles());
        assertEquals(1, list.getChildCount());
        assertEquals("2KB", ((TextView) list.getChildAt(0).findViewById(R.id.img_size)).getText().toString());
    }

    @Test
    public void backOpensExitAndItsYesClosesHome() {
        activity.onBackPressed();
        Intent exit = shadow.getNextStartedActivityForResult().intent;
        assertEquals(ExitActivity.class.getName(), exit.getComponent().getClassName());
        assertFalse(activity.isFinishing());
        // A RESULT_OK from the exit screen finishes the home screen, while back alone did not.
        shadow.receiveResult(exit, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
    }
}
