/*
 * Runs the VideoEditor jobs on real clips and checks the outputs with ffprobe and frame pixels
 * from TestMedia. Every job reports to one shared progress callback, which logs messages, and to
 * one completion callback, which stores the result; result() polls that field and clears it so the
 * next job's wait starts fresh. level() and streamDuration() call ffprobe directly, and red()
 * classifies a pixel loosely, because encoding shifts colours. Several checks chain jobs one after
 * another on the same editor instance. Some checks register files or frames with the metadata
 * shadows, because Robolectric reads no real media.
 */
package com.raltania.videopename.utils;

import static com.raltania.videopename.TestMedia.duration;
import static com.raltania.videopename.TestMedia.height;
import static com.raltania.videopename.TestMedia.pixel;
import static com.raltania.videopename.TestMedia.streams;
import static com.raltania.videopename.TestMedia.width;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;

import com.raltania.videopename.TestMedia;
import com.raltania.videopename.utils.VideoEditorProtocol.EditCompleteCallback;
import com.raltania.videopename.utils.VideoEditorProtocol.EditProgressCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class VideoEditorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final VideoEditor editor = VideoEditor.getInstance(context);
    /**
     * Messages arrive in order, with "start " and "finish " prefixes added by the callback below.
     */
    private final List<String> messages = new ArrayList<>();
    /**
     * Set to the output path, or to "cancelled", by the completion callback; null means no report
     * yet.
     */
    private Object result;

    private final EditProgressCallback progress = new EditProgressCallback() {
        public void onProgress(String m) {
            messages.add(m);
        }

        public void onStart(String m) {
            messages.add("start " + m);
        }

        public void onFinish(String m) {
            messages.add("finish " + m);
        }
    };

    private final EditCompleteCallback done = new EditCompleteCallback() {
        public void onComplete(Object o) {
            result = o;
        }

        public void onCancel() {
            result = "cancelled";
        }
    };

    private File clip(String name, double seconds, boolean audio) throws Exception {
        return TestMedia.clip(tmp.getRoot(), name, seconds, 160, 120, audio);
    }

    private File sticker() throws Exception {
        File png = new File(tmp.getRoot(), "sticker.png");
        // Writes a single 40x20 red frame to use as the overlay image.
        TestMedia.run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "color=red:s=40x20", "-frames:v", "1", png.getPath());
        return png;
    }

    /** Waits for the job's complete callback and returns what it reported as a file. */
    private File result() throws Exception {
        TestMedia.await(() -> result != null, 60000);
        File file = new File(result.toString());
        // Clearing the field is what makes the next call wait for a new report instead of
        // returning the old one.
        result = null;
        return file;
    }

    /** The RMS level of the file's audio, in dB. */
    private static double level(File file) throws Exception {
        // astats with reset=0 accumulates over the whole file, so the last line holds the whole
        // file's RMS; lastIndexOf('\n') + 1 gives 0 when ffprobe prints a single line.
        String levels = TestMedia.run("ffprobe", "-v", "error", "-f", "lavfi", "-i", "amovie=" + file + ",astats=metadata=1:reset=0",
                "-show_entries", "frame_tags=lavfi.astats.Overall.RMS_level", "-of", "csv=p=0");
        return Double.parseDouble(levels.substring(levels.lastIndexOf('\n') + 1));
    }

    /** The length of the file's first stream of one type ("v" or "a"), in seconds. */
    private static double streamDuration(File file, String type) throws Exception {
        return Double.parseDouble(TestMedia.run("ffprobe", "-v", "error", "-select_streams", type + ":0",
                "-show_entries", "stream=duration", "-of", "csv=p=0", file.getPath()));
    }

    private static boolean red(int rgb) {
        // Red means the red channel's top bit is set and green's and blue's are clear: 0xf01010 &
        // 0x808080 = 0x800000 matches, while grey 0x808080 does not.
        return (rgb & 0x808080) == 0x800000;
    }

    @Test
    public void trimCopiesFromStartForLength() throws Exception {
        File src = clip("a.mp4", 3, true);
        // Starts at 1 s and keeps 1.5 s, so the output's frame 0 must equal the source at 1 s.
        editor.trim(src.getPath(), 1, 1.5f, progress, done);
        File out = result();
        assertEquals(1.5, duration(out), 0.15);
        assertEquals("h264", streams(out, "v"));
        assertEquals(pixel(src, 1, 20, 100), pixel(out, 0, 20, 100));
    }

    @Test
    public void cutoutDropsTheMiddleAndReportsProgress() throws Exception {
        // Removing 1 s to 2 s from a 3 s clip leaves 2 s.
        editor.cutout(clip("a.mp4", 3, true).getPath(), 1, 2, progress, done);
        File out = result();
        assertEquals(2, duration(out), 0.1);
        assertEquals("aac", streams(out, "a"));
        assertEquals("start Processing - please wait...", messages.get(0));
        assertTrue(messages.toString(), messages.stream().anyMatch(m -> m.matches("Processing - \\d+%")));
        // The log must begin with the start message, hold at least one percentage and end with the
        // finish message.
        assertEquals("finish Completed CUTOUT", messages.get(messages.size() - 1));
    }

    @Test
    public void trimAudioWritesTheAudioPart() throws Exception {
        editor.trimAudio(clip("a.mp4", 3, true).getPath(), 1, 1.5f, progress, done);
        File out = result();
        assertEquals(1.5, duration(out), 0.1);
        assertEquals("mp3", streams(out, "a"));
        // An empty answer means there is no stream of that type.
        assertEquals("", streams(out, "v"));
    }

    @Test
    public void loopVideoRepeatsWithAndWithoutAudio() throws Exception {
        // The third argument counts extra passes: one gives 2 s * 2 = 4 s and two give 6 s; the
        // 0.5 volume lowers the level by 20·log10(0.5) ≈ 6 dB.
        editor.loopVideo(clip("n.mp4", 2, false).getPath(), 1f, 1, progress, done);
        File out = result();
        assertEquals(4, duration(out), 0.2);
        assertEquals("", streams(out, "a"));
        File src = clip("a.mp4", 2, true);
        editor.loopVideo(src.getPath(), 0.5f, 2, progress, done);
        out = result();
        assertEquals(6, duration(out), 0.2);
        assertEquals(level(src) - 6, level(out), 1);
    }

    @Test
    public void audioVolumeHalvesTheSound() throws Exception {
        File src = clip("a.mp4", 2, true);
        editor.audioVolume(src.getPath(), 0.5f, progress, done);
        File out = result();
        assertEquals(2, duration(out), 0.1);
        assertEquals("", streams(out, "v"));
        assertEquals(level(src) - 6, level(out), 1);
    }

    @Test
    public void mergeAudioMixLastsAsLongAsTheLongerAudio() throws Exception {
        editor.mergeAudioMix(clip("a.mp4", 2, true).getPath(), clip("b.mp4", 3, true).getPath(), false, progress, done);
        File out = result();
        assertEquals(3, duration(out), 0.1);
        assertEquals("h264", streams(out, "v"));
        assertEquals("aac", streams(out, "a"));
    }

    @Test
    public void replaceAudioGivesTheVideoTheSoundFilesSound() throws Exception {
        File sound = new File(tmp.getRoot(), "tone.mp3");
        TestMedia.run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=d=3", sound.getPath());
        // Registers 3000 ms with audio so the editor's metadata lookup sees the tone's length.
        TestMedia.register(sound, 3000, 0, 0, true);
        File src = clip("n.mp4", 2, false);
        editor.replaceAudio(src.getPath(), sound.getPath(), progress, done);
        File out = result();
        assertEquals(pixel(src, 1, 20, 100), pixel(out, 1, 20, 100));
        assertEquals("mp3", streams(out, "a"));
    }

    @Test
    public void overlayCentresTheImage() throws Exception {
        editor.overlay(clip("a.mp4", 2, true).getPath(), sticker().getPath(), progress, done);
        File out = result();
        // The 40x20 image centred on a 160x120 frame covers (80, 60) but not (10, 10).
        assertTrue(red(pixel(out, 1, 80, 60)));
        assertFalse(red(pixel(out, 1, 10, 10)));
    }

    @Test
    public void filterAppliesTheClutFromTheAssets() throws Exception {
        File src = clip("a.mp4", 2, true);
        editor.filter(src.getPath(), "identity_clut.png", progress, done);
        File out = result();
        assertEquals(2, duration(out), 0.1);
        // An identity colour table keeps each channel within its top four bits.
        assertEquals(pixel(src, 1, 80, 60) & 0xf0f0f0, pixel(out, 1, 80, 60) & 0xf0f0f0);
    }

    @Test
    public void cropCutsTheFrame() throws Exception {
        // The rectangle from (10, 20) to (90, 80) gives 80x60.
        editor.crop(clip("a.mp4", 2, true).getPath(), new RectF(10, 20, 90, 80), progress, done);
        File out = result();
        assertEquals(80, width(out));
        assertEquals(60, height(out));
    }

    @Test
    public void rotateReflectTurnsAQuarter() throws Exception {
        // A quarter turn swaps 160x120 to 120x160.
        editor.rotateReflect(clip("a.mp4", 2, true).getPath(), 90, false, false, progress, done);
        File out = result();
        assertEquals(120, width(out));
        assertEquals(160, height(out));
    }

    @Test
    public void playbackSpeedTwoHalvesTheLength() throws Exception {
        editor.playbackSpeed(clip("a.mp4", 3, true).getPath(), 2f, progress, done);
        // Speed 2 gives 3 / 2 = 1.5 s; below, 3 / 0.75 = 4 s and 1 / 0.2 = 5 s, checked for the
        // picture and the sound separately.
        assertEquals(1.5, duration(result()), 0.15);
        // slower speeds stretch the picture and the sound alike, also past atempo's lower bound
        editor.playbackSpeed(clip("b.mp4", 3, true).getPath(), 0.75f, progress, done);
        File out = result();
        assertEquals(4, streamDuration(out, "v"), 0.15);
        assertEquals(4, streamDuration(out, "a"), 0.15);
        editor.playbackSpeed(clip("c.mp4", 1, true).getPath(), 0.2f, progress, done);
        out = result();
        assertEquals(5, streamDuration(out, "v"), 0.2);
        assertEquals(5, streamDuration(out, "a"), 0.2);
    }

    @Test
    public void jobsStartedTogetherOrOnABadFileAllReport() throws Exception {
        File src = clip("a.mp4", 2, true);
        List<Object> results = new ArrayList<>();
        EditCompleteCallback each = new EditCompleteCallback() {
            public void onComplete(Object o) {
                results.add(o);
            }

            public void onCancel() {
                results.add("cancelled");
            }
        };
        // the trim counts its frames while the volume job runs
        editor.audioVolume(src.getPath(), 0.5f, progress, each);
        editor.trim(src.getPath(), 0, 1, progress, each);
        TestMedia.await(() -> results.size() == 2, 30000);
        // The second report is taken as the trim's and must last 1 s.
        assertEquals(1, duration(new File(results.get(1).toString())), 0.15);
        // a file that is no video fails its frame count and then its command
        editor.trim(tmp.newFile("bad.mp4").getPath(), 0, 1, progress, each);
        TestMedia.await(() -> results.size() == 3, 30000);
        // The bad file must still produce a report, as a cancel.
        assertEquals("cancelled", results.get(2));
    }

    @Test
    public void reverseJoinsTheReversedPartsInOrder() throws Exception {
        File src = clip("r.mp4", 7, true);
        // the join step asks each reversed part (of 6 s and 1 s) whether it has audio
        for (int i = 0; i < 2; i++) {
            // These paths have to match the parts that reverse writes to the cache folder; 7 s
            // splits into parts of 6 s and 1 s.
            TestMedia.register(new File(context.getCacheDir(), ".VideoPartsReverse/reverse_video" + i + ".mp4"),
                    1000, 160, 120, true);
        }
        editor.reverse(src.getPath(), progress, done);
        File out = result();
        assertEquals(7, duration(out), 0.15);
        assertEquals("aac", streams(out, "a"));
        // the scrolling gradient of testsrc: the first frame is the source's last one
        assertEquals(pixel(src, 6.96, 20, 100) >> 16, pixel(out, 0, 20, 100) >> 16, 40);
    }

    @Test
    public void videopenameReturnsAVideoThatOpensFromItsUri() throws Exception {
        editor.videopename(clip("a.mp4", 2, true).getPath(), sticker().getPath(), progress, done);
        File out = new File(Uri.parse("file://" + result()).getPath());
        // Here the image lands in the top-left corner and not at the centre, unlike overlay.
        assertTrue(red(pixel(out, 1, 10, 10)));
        assertFalse(red(pixel(out, 1, 80, 60)));
    }

    @Test
    public void extractFrameWritesAnImage() throws Exception {
        editor.extractFrame(clip("a.mp4", 2, true).getPath(), 1000, done);
        File out = result();
        assertEquals(160, width(out));
        assertEquals(120, height(out));
    }

    @Test
    public void extractThumbsCachesTheFolderUntilItIsGone() throws Exception {
        String src = clip("a.mp4", 2, true).getPath();
        for (int s = 1; s <= 2; s++) {
            // Frames are added at 1 s and 2 s, in microseconds, so the shadow retriever can return
            // them.
            ShadowMediaMetadataRetriever.addFrame(src, s * 1000000, Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888));
        }
        // Asks for two 40x30 thumbs over 2000 ms; with no progress callback, only the completion
        // callback reports.
        editor.extractThumbs(src, 40, 30, 2000, 2, null, done);
        File dir = result();
        assertEquals(2, dir.list().length);
        assertEquals(40, width(new File(dir, "extract_picture001.jpg")));
        editor.extractThumbs(src, 40, 30, 2000, 2, null, done);
        // A second request on the same source returns the cached folder.
        assertEquals(dir, result());
        VideoEditor.deleteDir(dir);
        // Once the folder is deleted, no cached folder is found for the source.
        assertNull(AppUtils.getCachedVideoThumbnailDirectory(context, src));
    }

    @Test
    public void isVideoHasAudioTrackReadsTheClip() throws Exception {
        assertTrue(editor.isVideoHasAudioTrack(clip("a.mp4", 1, true).getPath()));
        assertFalse(editor.isVideoHasAudioTrack(clip("n.mp4", 1, false).getPath()));
    }

    @Test
    public void cancelFFmpegCommandEndsTheRunningJob() throws Exception {
        // 1000 extra passes keep the job running long enough to cancel; waiting for the first
        // message makes sure it has started.
        editor.loopVideo(clip("a.mp4", 2, true).getPath(), 1f, 1000, progress, done);
        TestMedia.await(() -> !messages.isEmpty(), 60000);
        // Cancelling returns true and the completion callback then reports "cancelled".
        assertTrue(editor.cancelFFmpegCommand());
        TestMedia.await(() -> "cancelled".equals(result), 60000);
    }
}
