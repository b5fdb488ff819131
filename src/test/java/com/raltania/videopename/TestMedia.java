package com.raltania.videopename;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** Clips made with Debian's ffmpeg, their facts told to Robolectric's shadows, and ffprobe reads. */
public final class TestMedia {

    private TestMedia() {
    }

    /** Runs a command, fails unless it exits 0, and returns its standard output. */
    public static String run(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String out = new String(process.getInputStream().readAllBytes()).trim();
        assertEquals(String.join(" ", command), 0, process.waitFor());
        return out;
    }

    /** A testsrc clip of the given length and size at 25 fps, with a sine tone when audio. */
    public static File clip(File dir, String name, double seconds, int width, int height, boolean audio)
            throws IOException, InterruptedException {
        File file = new File(dir, name);
        dir.mkdirs();
        String video = "testsrc=d=" + seconds + ":s=" + width + "x" + height + ":r=25";
        if (audio) {
            run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", video, "-f", "lavfi", "-i", "sine=d=" + seconds,
                    "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", file.getPath());
        } else {
            run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", video,
                    "-c:v", "libx264", "-pix_fmt", "yuv420p", file.getPath());
        }
        register(file, (long) (seconds * 1000), width, height, audio);
        return file;
    }

    /**
     * Tells the metadata retriever (by plain path and by file:// Uri) and the media players made
     * from now on what the host would read from the file.
     */
    public static void register(File file, long durationMs, int width, int height, boolean audio) {
        for (String source : new String[]{file.getPath(), "file://" + file.getPath()}) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + durationMs);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + width);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + height);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, audio ? "yes" : null);
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo((int) durationMs, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", width);
            ReflectionHelpers.setField(shadow, "videoHeight", height);
        });
    }

    /** Registers a file by what ffprobe reads from it. */
    public static void register(File file) throws IOException, InterruptedException {
        register(file, (long) (duration(file) * 1000), width(file), height(file), !streams(file, "a").isEmpty());
    }

    public static double duration(File file) throws IOException, InterruptedException {
        return Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", file.getPath()));
    }

    /** The codec names of the file's streams of one type ("v" or "a"), one a line. */
    public static String streams(File file, String type) throws IOException, InterruptedException {
        return run("ffprobe", "-v", "error", "-select_streams", type, "-show_entries", "stream=codec_name",
                "-of", "csv=p=0", file.getPath());
    }

    public static int width(File file) throws IOException, InterruptedException {
        return Integer.parseInt(run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=width", "-of", "csv=p=0", file.getPath()));
    }

    public static int height(File file) throws IOException, InterruptedException {
        return Integer.parseInt(run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=height", "-of", "csv=p=0", file.getPath()));
    }

    /** The 0xRRGGBB colour of one pixel of the frame shown at the given second. */
    public static int pixel(File file, double second, int x, int y) throws IOException, InterruptedException {
        Process process = new ProcessBuilder("ffmpeg", "-v", "error", "-ss", "" + second, "-i", file.getPath(),
                "-frames:v", "1", "-vf", "format=rgb24,crop=1:1:" + x + ":" + y, "-f", "rawvideo", "-pix_fmt", "rgb24", "-")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        byte[] rgb = process.getInputStream().readAllBytes();
        assertEquals(0, process.waitFor());
        assertEquals(3, rgb.length);
        return (rgb[0] & 0xff) << 16 | (rgb[1] & 0xff) << 8 | (rgb[2] & 0xff);
    }

    /** Runs the main looper until done holds, for up to timeoutMs. */
    public static void await(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
