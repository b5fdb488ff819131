/*
 * Wraps an ffmpeg binary in a shared editor that runs video and audio edits one at a time, each
 * writing a new file in the app cache and reporting back through callbacks. Many edit methods pick
 * a free output name, fill a VideoCommandInfo, count the source's frames with a separate ffmpeg
 * run and only then enqueue the argument array. execFFmpegBinary and executeNextFFmpegCommand keep
 * a FIFO queue plus a map from each array to its info; they start the head only once the binary
 * has loaded, and the next one from the finish handler. onSuccess dispatches on the edit kind:
 * most kinds hand back the output path, while reversing chains split, per-part reverse and concat
 * steps through folders in the cache. Progress percentages come from parsing frame= counts in
 * ffmpeg's output against the counted total, and static helpers keep a source-to-folder thumbnail
 * map in shared preferences.
 */
package com.raltania.videopename.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.raltania.videopename.utils.VideoEditorProtocol.EditCompleteCallback;
import com.raltania.videopename.utils.VideoEditorProtocol.EditProgressCallback;
import com.raltania.videopename.utils.VideoEditorProtocol.ImageProgressCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.comparator.LastModifiedFileComparator;

public class VideoEditor
{
    /**
     * Kind of each queued job. onSuccess uses it to choose between handing back destFilePath and
     * starting the next reverse step, and onProgress uses the three reverse kinds to label steps 1
     * to 3.
     */
    public  enum EDITCOMMAND {UNKNOWN, EXTRACTIMAGE, EXTRACTTHUMBS, EXTRACTAUDIO, TRANSCODEVIDEO, REPLACEAUDIO, LOOPAUDIO, LOOP, MERGEAUDIOMIX, AUDIOVOLUME, PLAYBACKSPEED, REVERSE, REVERSECHUNKS, REVERSECONCAT, ROTATEREFLECT, CROP,OVERLAY,FILTER,CUTOUT,TRIMAUDIO,TRIM,VideoPeName}



    /**
     * Created eagerly. Every caller shares this instance, and with it the queue, the map and the
     * context set by the latest getInstance call.
     */
    private static VideoEditor editorInstance = new VideoEditor();

    /**
     * Replaced on each getInstance call. It is used for the cache folder, assets, metadata reads
     * and the unsupported-device dialog.
     */
    private Context context;

    /**
     * Set once by loadFFMpegBinary and never reset. Both the queued jobs and the direct
     * frame-count runs go through it.
     */
    private FFmpeg ffmpeg;

    /**
     * Maps each queued argument array to its job details. Java arrays keep Object's identity
     * equals and hashCode, so the key is the very array passed to execFFmpegBinary. Two commands
     * with the same text still get separate entries. Entries are removed in onSuccess.
     */
    private Map<String[], VideoCommandInfo> ffmpegCommandDictionary = new HashMap<String[],VideoCommandInfo>();
    /**
     * Info of the command most recently started by executeNextFFmpegCommand. The progress, start
     * and finish handlers read it instead of looking the command up.
     */
    private VideoCommandInfo currentCommandInfo;
    /**
     * FIFO of argument arrays waiting to run, guarded by synchronized(this) in execFFmpegBinary
     * and executeNextFFmpegCommand.
     */
    private List<String[]> ffmpegQueue = new ArrayList<String[]>();
    /**
     * False until loadBinary succeeds. While it is false, commands pile up in the queue, and the
     * success handler starts the first one.
     */
    private boolean ffmpegReady = false;

    private String numThreads = "auto"; //the number of threads used. Auto gets number of threads from the processor.

    /**
     * Private, so the only instance is editorInstance.
     */
    private VideoEditor()
    {

    }

    /**
     * Returns the shared editor after pointing it at c. Until the binary has loaded, each call
     * also asks the library to load it again. Call it before any edit so that context is not null.
     */
    public static VideoEditor getInstance(Context c)
    {
        editorInstance.setContext(c);
        return editorInstance;
    }

    /**
     * Runs on every getInstance call. Once the binary is loaded and ffmpeg is set,
     * loadFFMpegBinary passes both checks and does nothing more.
     */
    private void setContext(Context c)
    {
        this.context = c;
        loadFFMpegBinary();
    }

    /**
     * Queues a one-frame grab at timeMs into a new folder in the cache and completes with the
     * JPEG's path. No frame count is taken, and showProgress is false, so no progress callbacks
     * fire.
     */
    public void extractFrame(String src, long timeMs, final EditCompleteCallback complete)
    {
        File imageFile;
        File imagesFolder = context.getCacheDir();
        String partPrefix = "extract_picture";
        String partExt = ".jpg";

        File folder = new File(imagesFolder, "VideoEditor");
        // Tries VideoEditor, then VideoEditor1, VideoEditor2 and so on, and keeps the first name
        // not in use. Each call therefore writes into a fresh folder, and earlier grabs stay
        // intact.
        int folderNum = 0;
        while (folder.exists())
        {
            folderNum++;
            folder = new File(imagesFolder, "VideoEditor" + folderNum);
        }
        folder.mkdir();
        imageFile = new File(folder, partPrefix+ partExt);

        final VideoCommandInfo info = new VideoCommandInfo();
        info.completeCallback = complete;
        info.showProgress = false;
        info.editCommand=EDITCOMMAND.EXTRACTIMAGE;
        // Splits timeMs into hours, minutes within the hour, seconds within the minute and
        // leftover milliseconds. Example: 3725500 ms gives 1, 2, 5 and 500.
        Object [] timeParts = { TimeUnit.MILLISECONDS.toHours(timeMs),
        TimeUnit.MILLISECONDS.toMinutes(timeMs) -
                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(timeMs)),
        TimeUnit.MILLISECONDS.toSeconds(timeMs) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeMs)),
        (timeMs - TimeUnit.SECONDS.toMillis(
        		  TimeUnit.MILLISECONDS.toSeconds(timeMs)))};
        // The format has three fields, so the milliseconds part is not printed and the seek lands
        // on a whole second; 3725500 ms becomes 01:02:05.
        Log.i("VideoEditor", "extractFrame: "+String.format("%02d:%02d:%02d" ,timeParts));
        Log.e("VideoEditor", "extractFrame: src: "+src+" at "+String.format("%02d:%02d:%02d" ,timeParts));
        Log.e("VideoEditor", "extractFrame: dest: "+imageFile.getAbsolutePath());
        info.destFilePath=imageFile.getAbsolutePath();
        // -ss before -i seeks the input before decoding, -vframes 1 stops after a single frame,
        // and -y overwrites without asking.
        String[] complexCommand={
                "-y",
                "-ss", String.format("%02d:%02d:%02d" ,timeParts),
                "-i", src,
                "-vframes", "1",
                imageFile.getAbsolutePath()
        };
        execFFmpegBinary(info,complexCommand);
    };

    /**
     * Makes noOfFrames thumbnails of thumbWidth by thumbHeight and completes with the folder that
     * holds them. A folder already cached for src is handed back as is. Otherwise frames are read
     * on the calling thread with MediaMetadataRetriever, not through the ffmpeg queue, and each
     * bitmap goes to imageProgressCallback as soon as it is made.
     */
    public void extractThumbs(String src, int thumbWidth, int thumbHeight, long videoLengthInMs, long noOfFrames, ImageProgressCallback imageProgressCallback, final EditCompleteCallback complete)
    {
        String thumbDir = AppUtils.getCachedVideoThumbnailDirectory(context,src);
        if (thumbDir==null) {
            File imageFile;
            File imagesFolder = context.getCacheDir();
            String partPrefix = "extract_picture";
            String partExt = ".jpg";

            File folder = new File(imagesFolder, "VideoEditor");
            int folderNum = 0;
            while (folder.exists()) {
                folderNum++;
                folder = new File(imagesFolder, "VideoEditor" + folderNum);
            }
            folder.mkdir();
            // imageFile only feeds the log line below. The files themselves are named by
            // formatting the same pattern with i, giving extract_picture000.jpg,
            // extract_picture001.jpg and so on.
            imageFile = new File(folder, partPrefix + "%03d" + partExt);

            final VideoCommandInfo info = new VideoCommandInfo();
            info.completeCallback = complete;
            info.sourceFilePath = src;
            info.showProgress = false;
            info.editCommand = EDITCOMMAND.EXTRACTTHUMBS;

            Log.d("VideoEditor", "extractThumbs: src: " + src);
            Log.d("VideoEditor", "extractThumbs: dest: " + imageFile.getAbsolutePath());
            // destFilePath holds the folder here, not a file, and it is also the value given to
            // complete.
            info.destFilePath = folder.getAbsolutePath();


            // videoLengthInMs / 1000 is long division, so the fraction of a second is dropped
            // before the cast. Example: 10500 ms and 5 frames give 10 / 5 = 2.0 seconds per thumb.
            // With noOfFrames 0 the loop below never runs, and an empty folder is reported and
            // cached.
            float secondsPerThumb = (float) (videoLengthInMs / 1000) / noOfFrames;
            try {

                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                mediaMetadataRetriever.setDataSource(src);
                // Thumbs are taken from the one-second mark on. With the numbers above, they fall
                // at 1, 3, 5, 7 and 9 seconds.
                float timeFrame = 1;
                for (int i = 0; i < noOfFrames; i++) {
                    // getFrameAtTime takes microseconds, hence the factor of 1000000.
                    // OPTIONS_RECYCLE_INPUT lets the full-size frame be recycled once it has been
                    // scaled.
                    Bitmap bmp = ThumbnailUtils.extractThumbnail(mediaMetadataRetriever.getFrameAtTime((long) (timeFrame * 1000000)), thumbWidth, thumbHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                    if (imageProgressCallback != null)
                        imageProgressCallback.onProgress(bmp);

                    timeFrame += secondsPerThumb;
                    // Names are padded to three digits, so up to 1000 thumbs sort in time order by
                    // name.
                    AppUtils.saveBitmapToFile(bmp, new File(info.destFilePath, String.format(partPrefix + "%03d" + partExt, i)));

                }
                mediaMetadataRetriever.release();

                // add result to cache, only when every thumbnail was made
                AppUtils.addCachedVideoThumbnail(context,info.sourceFilePath,info.destFilePath);
            } catch (Exception ex) {
                Log.i("VideoEditor", "MediaMetadataRetriever got exception:" + ex);
            }
            // Also reached after an exception, so the folder may hold fewer than noOfFrames
            // images. It is reported all the same, but not cached.
            if (info.completeCallback != null)
                info.completeCallback.onComplete(info.destFilePath);
        }
        else if (complete != null)
        {
            // A cache hit completes synchronously, before extractThumbs returns.
            complete.onComplete(thumbDir);
        }
    };
    /**
     * Queues a re-encode of src without the span from startSeconds to endSeconds. The frame count
     * of the whole source is taken first and used as the progress total.
     */
    public void cutout(String src,float startSeconds,float endSeconds,EditProgressCallback progressCallback, final EditCompleteCallback complete)
    {

        File audioFile;
        File musicFolder = context.getCacheDir();
        String filePrefix = "cutout";
        String fileExtn = ".mp4";
        // Tries cutout.mp4, then cutout1.mp4, cutout2.mp4 and so on, and keeps the first name with
        // no file, so outputs of earlier calls are not overwritten. The same search appears in
        // most other edit methods, each with its own prefix.
        audioFile = new File(musicFolder, filePrefix+fileExtn);

        int fileNo = 0;
        while (audioFile.exists())
        {
            fileNo++;
            audioFile = new File(musicFolder, filePrefix+fileNo+fileExtn);
        }
        final VideoCommandInfo info = new VideoCommandInfo();
        info.completeCallback = complete;
        info.progressCallback = progressCallback;
        info.showProgress = true;
        info.editCommand=EDITCOMMAND.CUTOUT;
        Log.d("VideoEditor", "startCutout: src: "+src);
        Log.d("VideoEditor", "startCutout: dest: "+audioFile.getAbsolutePath());
        info.destFilePath=audioFile.getAbsolutePath();

        // Keeps the part before startSeconds and the part from endSeconds on, joined with concat
        // for both video and audio. ffmpeg reads trim's duration and start in seconds. Example: 5
        // and 8 keep 0 to 5 s and 8 s to the end.
        String[] complexCommand ={
                "-y",
                "-i", src,
                "-threads", numThreads,
                "-r","30",//30 fps
                "-c:v", "libx264",
                "-crf", "28",
                "-preset", "ultrafast",
                "-strict", "experimental",
                "-pix_fmt","yuv420p",
                "-filter_complex", "["+"0:v"+"]trim=duration="+startSeconds+"[av];["+"0:a"+"]atrim=duration="+startSeconds+"[aa];["+"0:v"+"]"+"trim=start="+endSeconds+",setpts=PTS-STARTPTS[bv];["+"0:a"+"]"+"atrim=start="+endSeconds+",asetpts=PTS-STARTPTS[ba];[av][bv]concat[outv];[aa][ba]concat=v=0:a=1[outa]",
                "-map", "[outv]",
                "-map", "[outa]",
                info.destFilePath
        };
        // The job is enqueued only inside this callback. Its place in the queue therefore follows
        // the order in which frame counts arrive, not the order of the calls.
        getFrameCount(src, new EditCompleteCallback()
        {
            @Override
            public void onComplete(Object object)
            {
                // Unboxes the count. getFrameCount passes 0 on failure and -1 when no frame= value
                // is found; any total of 0 or less leaves only the generic progress message.
                info.frames=(Integer) object;
                execFFmpegBinary(info,complexCommand);
            }

            // getFrameCount never calls this; it reports failure as a count of 0 instead.
            @Override
            public void onCancel() {

            }
        });
    };

    /**
     * Queues an audio cut into a new MP3 in the cache. No frame count is taken, so frames stays 0
     * and progress shows only the generic message.
     */
    public void trimAudio(String src,float startSeconds,float lengthSeconds,EditProgressCallback progressCallback, final EditCompleteCallback complete)
    {
        File audioFile;
        File musicFolder = context.getCacheDir();
        String filePrefix = "trimmedAudio";
        String fileExtn = ".mp3";
        audioFile = new File(musicFolder, filePrefix+fileExtn);

        int fileNo = 0;
        while (audioFile.exists())
        {
            fileNo++;
            audioFile = new File(musicFolder, filePrefix+fileNo+fileExtn);
        }
        final VideoCommandInfo info = new VideoCommandInfo();
        info.completeCallback = complete;
        info.progressCallback = progressCallback;
        info.showProgress = true;
        info.editCommand=EDITCOMMAND.TRIMAUDIO;
        Log.d("VideoEditor", "startTrimAudio: src: "+src);
        Log.d("VideoEditor", "startTrimAudio: dest: "+audioFile.getAbsolutePath());
        info.destFilePath=audioFile.getAbsolutePath();
        // -ss before -i seeks the input. -t is a length, not an end time, so the output runs for
        // lengthSeconds counted from startSeconds.
        String[] complexCommand ={
                "-y",
                "-ss",
                ""+startSeconds,
                "-i", src,
                "-t", ""+lengthSeconds,
                info.destFilePath
        };
        execFFmpegBinary(info,complexCommand);

    };
    /**
     * Queues a stream-copied cut of lengthSeconds from startSeconds into a new MP4. Progress is
     * measured against the frame count of the whole source, not of the cut.
     */
    public void trim(String src,float startSeconds,float lengthSeconds,EditProgressCallback progressCallback, final EditCompleteCallback complete)
    {

        File audioFile;
        File musicFolder = context.getCacheDir();
        String filePrefix = "trimmedVideo";
        String fileExtn = ".mp4";
        audioFile = new File(musicFolder, filePrefix+fileExtn);

        int fileNo = 0;
        while (audioFile.exists())
        {
            fileNo++;
            audioFile = new File(musicFolder, filePrefix+fileNo+fileExtn);
        }
        final VideoCommandInfo info = new VideoCommandInfo();
        info.completeCallback = complete;
        info.progressCallback = progressCallback;
        info.showProgress = true;
        info.editCommand=EDITCOMMAND.TRIM;
        Log.d("VideoEditor", "startTrim: src: "+src);
        Log.d("VideoEditor", "startTrim: dest: "+audioFile.getAbsolutePath());
        info.destFilePath=audioFile.getAbsolutePath();
        // -ss before -i seeks the input, so the copied video keeps the key frame it needs. -t is a
        // length from that point, and -c copy keeps the streams without re-encoding.
        String[] complexCommand ={
                "-y",
                "-ss", ""+startSeconds,
                "-i", src,
                "-t", ""+lengthSeconds,
                "-c", "copy",
                info.destFilePath
        };

        getFrameCount(src, new EditCompleteCallback()
        {
            @Override
            public void onComplete(Object object)
            {
                info.frames = (Integer) object;
                execFFmpegBinary(info,complexCommand);
            }

            @Override
            public void onCancel() {

            }
        });

    };


    /**
     * Queues src played videoLoopCount extra times, with its audio at volume. It hands back src
     * unchanged when there is nothing to do: no loop and no audio, or no loop and a volume of
     * exactly 1.0.
     */
    public void loopVideo(String src,float volume,int videoLoopCount,EditProgressCallback progressCallback, final EditCompleteCallback complete)
    {//volume 1.0 keeps the original volume
        File audioFile;
        File musicFolder = context.getCacheDir();
        String filePrefix = "loopedvideo";
        String fileExtn = ".mp4";
        audioFile = new File(musicFolder, filePrefix+fileExtn);
        int fileNo = 0;
        while (audioFile.exists())
        {
            fileNo++;
            audioFile = new File(musicFolder,filePrefix+fileNo+fileExtn);
        }
        final VideoCommandInfo info = new VideoCommandInfo();
        info.completeCallback = complete;
        info.progressCallback = progressCallback;
        info.showProgress = true;
        info.editCommand=EDITCOMMAND.LOOP;
        Log.d("VideoEditor", "startLoopVideo: src: "+src);
        Log.d("VideoEditor", "startLoopVideo: dest: "+audioFile.getAbsolutePath());
        info.destFilePath=audioFile.getAbsolutePath();
        final String []ffmpegCmd;
        // The loop count is checked first and the audio track second. Only the no-loop branches
        // can return early.
        if(videoLoopCount!=0) {
            if (isVideoHasAudioTrack(src) == false) {
                // -stream_loop before -i repeats the input. setpts=N/(FRAME_RATE*TB) rebuilds each
                // timestamp from the frame index, so the repeated copies follow one another
                // instead of reusing the first copy's times.
                String[] complexCommand = {
                        "-y",
                        "-stream_loop", "" + videoLoopCount,
                        "-i", src,
                        "-threads", numThreads,
                        "-r", "30",//30 fps
                        "-c:v", "libx264",
                        "-crf", "28",
                        "-preset", "ultrafast",
                        "-strict", "experimental",
                        "-pix_fmt", "yuv420p",
                        "-filter_complex", "[0:v]setpts=N/(FRAME_RATE*TB)[out]",
                        "-map", "[out]",
                        info.destFilePath
                };

                ffmpegCmd = complexCommand;
            } else {
                String[] complexCommand = {
                        "-y",
                        "-stream_loop", "" + videoLoopCount,
                        "-i", src,
                        "-threads", numThreads,
                        "-r", "30",//30 fps
                        "-c:v", "libx264",
                        "-crf", "28",
                        "-preset", "ultrafast",
                        "-strict", "experimental",
                        "-pix_fmt", "yuv420p",
                        "-filter_complex", "[0:v]setpts=N/(FRAME_RATE*TB)[out];[0:a]volume=" + volume,
                        "-map", "[out]",
                        info.destFilePath
                };

                ffmpegCmd = complexCommand;
            }
        }else
        {
            if (isVideoHasAudioTrack(src) == false) {

                // Completes synchronously with src itself, before loopVideo returns.
                if (complete != null)
                    complete.onComplete(src);
                return;
            }
            else
            {
                // The float is compared exactly, so only a volume of exactly 1.0 counts as
                // unchanged; 0.99 still filters the audio while the video is copied.
                if(volume!=1.0f) {
                    // only the audio volume changes, the video stream is copied
                    String[] complexCommand = {
                            "-y",
                            "-i", src,
                            "-r", "30",//30 fps
                            "-c:v", "copy",
                            "-filter_complex", "[0:a]volume="+volume+"[out]",
                            "-map", "0:v",
                            "-map", "[out]",
                            info.destFilePath
                    };

                    ffmpegCmd = complexCommand;
                }
                else//no loop no audio volume
                {
                    if (complete != null)
                        complete.onComplete(src);
                    return;
                }
            }

        }
        getFrameCount(src, new EditCompleteCallback()
        {
            @Override
            public void onComplete(Object object)
            {

                // Progress total is source frames times videoLoopCount; for example, 300 frames
                // looped 2 times gives 600. In the no-loop volume branch the product is 0, which
                // leaves only the generic progress message.
                info.frames=((Integer) object)*videoLoopCount;

                execFFmpegBinary(info,ffmpegCmd);
            }

            @Override
            public void onCancel() {

            }
        });
    };

    /**
     * Queues a volume change written to a new MP3. A volume of exactly 1.0 completes at once with
     * src. No frame count is taken, so progress stays generic.
     */
    public void audioVolume(String src,float volume,final EditProgressCallback progressCallback,final EditCompleteCallback complete)
    {
        if(volume!=1.0f)
        {

            File audioFile;
            File musicFolder = context.getCacheDir();
            String filePrefix="adjustedAudio";
            String fileExtn=".mp3";
            audioFile = new File(musicFolder, filePrefix+fileExtn);

            int fileNo = 0;
            while (audioFile.exists())
            {
                fileNo++;
                audioFile = new File(musicFolder, filePrefix+fileNo+fileExtn);
            }
            final VideoCommandInfo info = new VideoCommandInfo();
            info.completeCallback = complete;
            info.progressCallback = progressCallback;
            info.showProgress = true;
            info.editCommand=EDITCOMMAND.AUDIOVOLUME;
            Log.d("VideoEditor", "startAudioVolume: src: "+src);
            Log.d("VideoEditor", "startAudioVolume: dest: "+audioFile.getAbsolutePath());
            info.destFilePath=audioFile.getAbsolutePath();

            String[] complexCommand ={
                    "-y",
                    "-i", src,
                    "-filter:a", "volume="+volume,
                    info.destFilePath
            };
            execFFmpegBinary(info,complexCommand);
        }
        else if(complete != null)
        {
            complete.onComplete(src);
        }
    };
    /**
     * Mixes the audio of src2 with that of src1 into a new MP4. It uses the loopedvideo prefix,
     * the same as loopVideo, so both draw names from one series.
     */
    public void mergeAudioMix(String src1,String src2,boolean src2Loop,EditProgressCallback progressCallback, final EditCompleteCallback complete)
    {
        File mixaudioFile;
        File musicFolder = context.getCacheDir();
        String filePrefix="loopedvideo";
        String fileExtn=".mp4";
        mixaudioFile = new File(musicFolder, filePrefix+fileExtn);
        int fileNo = 0;
        while (mixaudioFile.exists())
        {
            fileNo++;
            mixaudioFile = new File(musicFolder,filePrefix+fileNo+fileExtn);
        }
        final VideoCommandInfo info = new VideoCommandInfo();
        info.completeCallback = complete;
        info.progressCallback = progressCallback;
        info.showProgress = true;
        info.editCommand=EDITCOMMAND.MERGEAUDIOMIX;
        Log.d("VideoEditor", "startMergeAudioMix: src: "+src1+", "+src2);
        Log.d("VideoEditor", "startMergeAudioMix: dest: " + mixaudioFile.getAbsolutePath());
        info.destFilePath=mixaudioFile.getAbsolutePath();
        final String[] ffmpegCommand ;
        // With src2Loop, the lavfi amovie source reads src2 with loop=9999 so that it keeps
        // repeating, and amerge joins its channels with those of src1's audio. Otherwise amix
        // mixes the two tracks, runs for as long as the longer one, and the result is mapped
        // beside src1's video.
        if(src2Loop)
        {
            String[] complexCommand={
                    "-y",
                    "-i", src1,
                    "-f", "lavfi",
                    "-i", "amovie=" + src2 + ":loop=9999",
                    "-threads", numThreads,
                    "-r", "30",//30 fps
                    "-c:v", "libx264",
                    "-crf", "28",
                    "-preset", "ultrafast",
                    "-strict", "experimental",
                    "-pix_fmt", "yuv420p",
                    "-filter_complex", "[0:a][1:a]"+"amerge",
                    info.destFilePath
            };
            ffmpegCommand =complexCommand;
        }
        else
        {
            String[] complexCommand = {
                    "-y",
                    "-i", src1,
                    "-i", src2,
                    "-threads", numThreads,
                    "-r", "30",//30 fps
                    "-c:v", "libx264",
                    "-crf", "28",
                    "-preset", "ultrafast",
                    "-strict", "experimental",
                    "-pix_fmt", "yuv420p",
                    "-filter_complex", "[0:a][1:a]"+"amix=inputs=2:duration=longest"+"[out]",
                    "-map", "0:v",
                    "-map", "[out]",
                    info.destFilePath
            };
            ffmpegCommand =complexCommand;
        }
        // The progress total is counted on src1, the input whose video is re-encoded.
        getFrameCount(src1, new EditCompleteCallback()
        {
            @Override
            public void onComplete(Object object)
            {
                info.frames=(Integer) object;
                execFFmpegBinary(info,ffmpegCommand);
            }

            @Override
            public void onCancel() {

            }
        });
    };

    /**
     * Reads the has-audio metadata key and returns true only for the exact value yes. Any
     * exception while opening or reading the source yields false.
     */
    public boolean isVideoHasAudioTrack(String src)
    {
        try
        {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(context, Uri.parse(src));
            String hasAudio = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
            mediaMetadataRetriever.release();
            return hasAudio != null && hasAudio.equals("yes");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return  false;
        }
    }

    /**
     * Queues srcvv's first video stream joined with srcaa's first audio stream. When srcaa has no
     * audio, it completes at once with srcvv.
     */
    public void replaceAudio(String srcvv,String srcaa,EditProgressCallback progressCallback, final EditCompleteCallback complete)
    {
        // uses the first audio stream of the second input; nothing to replace when it has no audio
        if(isVideoHasAudioTrack(srcaa)==false) {
            if (complete != null)
                complete.onComplete(srcvv);

            return;
        }

        File mixaudioFile;
        File musicFolder = context.getCacheDir();
        String filePrefix="merged_video";
        String fileExtn=".mp4";
        mixaudioFile = new File(musicFolder, filePrefix+fileExtn);
        int fileNo = 0;
        while (mixaudioFile.exists())
        {
            fileNo++;
            mixaudioFile = new File(musicFolder,filePrefix+fileNo+fileExtn);
        }
        final VideoCommandInfo info = new VideoCommandInfo();
        info.completeCallback = complete;
        info.progressCallback = progressCallback;
        info.showProgress = true;
        info.editCommand=EDITCOMMAND.REPLACEAUDIO;
        Log.d("VideoEditor", "startReplaceAudio: src: "+srcvv+", "+srcaa);
        Log.d("VideoEditor", "startReplaceAudio: dest: " + mixaudioFile.getAbsolutePath());
        info.destFilePath=mixaudioFile.getAbsolutePath();
        String[] complexCommand = {
                "-y",
                "-i", srcvv,
                "-i", srcaa,
                "-c", "copy",//stream copy, copies the streams from input to output without decoding or encoding
                "-map", "0:v:0",//first video stream of the first input file
                "-map", "1:a:0",//first audio stream of the second input file
                "-shortest",//end the output with the shortest stream
                info.destFilePath
        };
        getFrameCount(srcvv, new EditCompleteCallback()
        {
            @Override
            public void onComplete(Object object)
            {
                info.frames=(Integer) object;
                execFFmpegBinary(info,complexCommand);
            }

            @Override
            public void onCancel() {

            }
        });
    };
    /**
     * Queues src with the image imagesrc drawn at the centre, while the audio is copied. The x
     * position is (main_w-overlay_w)/2, so a 1280-wide video and a 200-wide image place the image
     * at x 540.
     */
    public void overlay(String src,String imagesrc,EditProgressCallback progressCallback, final EditCompleteCallback complete)
    {
        File mixaudioFile;
        File musicFolder = context.getCacheDir();
        String filePrefix="overlay";
        String fileExtn=".mp4";
        final VideoCommandInfo info = new VideoCommandInfo();
        info.completeCallback = complete;
        info.progressCallback = progressCallback;
        info.showProgress = true;
        info.editCommand=EDITCOMMAND.OVERLAY;
        mixaudioFile = new File(musicFolder, filePrefix+fileExtn);
        int fileNo = 0;
        while (mixaudioFile.exists())
        {
            fileNo++;
            mixaudioFile = new File(musicFolder,filePrefix+fileNo+fileExtn);
        }
        Log.d("VideoEditor", "startOverlay: src: "+src);
        Log.d("VideoEditor", "startOverlay: dest: "+mixaudioFile.getAbsolutePath());
        info.destFilePath=mixaudioFile.getAbsolutePath();
        String[] complexCommand={
                "-y",
                "-i", src,
                "-i", imagesrc,
                "-threads", numThreads,
                "-r","30",//30 fps
                "-c:v", "libx264",
                "-crf", "28",
                "-preset", "ultrafast",
                "-strict", "experimental",
                "-pix_fmt","yuv420p",
                "-c:a", "copy",
                "-filter_complex", "overlay=(main_w-overlay_w)/2:(main_h-overlay_h)/2",
                info.destFilePath
        };
        getFrameCount(src, new EditCompleteCallback()
        {
            @Override
            public void onComplete(Object object)
            {
                info.frames=(Integer) object;
                execFFmpegBinary(info,complexCommand);
            }

            @Override
            public void onCancel() {

            }
        });
    }
    /**
     * Queues src recoloured through the hald CLUT image asset named by imagesrc. The asset is
     * copied to a cache file on the calling thread before the command is built.
     */
    public void filter(String src,String imagesrc,EditProgressCallback progressCallback, final EditCompleteCallback complete)
    {
        File mixaudioFile;
        File musicFolder = context.getCacheDir();
        String filePrefix="filter";
        String fileExtn=".mp4";
        final VideoCommandInfo info = new VideoCommandInfo();
        info.completeCallback = complete;
        info.progressCallback = progressCallback;
        info.showProgress = true;
        info.editCommand=EDITCOMMAND.FILTER;
        mixaudioFile = new File(musicFolder, filePrefix+fileExtn);
        int fileNo = 0;
        while (mixaudioFile.exists())
        {
            fileNo++;
            mixaudioFile = new File(musicFolder,filePrefix+fileNo+fileExtn);
        }
        Log.d("VideoEditor", "startFilter: src: "+src);
        Log.d("VideoEditor", "startFilter: dest: "+mixaudioFile.getAbsolutePath());
        info.destFilePath=mixaudioFile.getAbsolutePath();
        // the asset is copied to the cache so ffmpeg can read it as a hald CLUT
        String filterCmd="movie="+getAssetFilePath(imagesrc)+",[in] haldclut";
        final String[] ffmpegCommand = {
                "-y",
                "-i", src,
                "-threads", numThreads,
                "-r", "30",//30 fps
                "-c:v", "libx264",
                "-crf", "28",
                "-preset", "ultrafast",
                "-strict", "experimental",
                "-pix_fmt", "yuv420p",
                "-c:a", "copy",
                "-filter:v", filterCmd,
                info.destFilePath
        };
        getFrameCount(src, new EditCompleteCallback()
        {
            @Override
            public void onComplete(Object object)
            {
                info.frames=(Integer) object;
                execFFmpegBinary(info,ffmpegCommand);
            }

            @Override
            public void onCancel () {

            }
        });


    }

    /**
     * Copies the asset at assetPath to the cache under its base name and returns that file's path.
     * The copy is redone on every call, overwriting any earlier file of that name. If the asset
     * cannot be read, the error is logged and the path is still returned, so that file may be
     * missing or partial.
     */
    public String getAssetFilePath(String assetPath)
    {

        // FilenameUtils.getName drops the folders, so filters/a.png becomes a.png, and two assets
        // with the same base name share one cache file.
        File cacheFile = new File(context.getCacheDir(), FilenameUtils.getName(assetPath));
        {
            InputStream is = null;
            FileOutputStream fos = null;
            try {

                is = context.getAssets().open(assetPath);

                fos = new FileOutputStream(cacheFile);
                byte[] buf = new byte[1024];
                int len;

                // Copies in 1 KB blocks until read reports the end of the asset.
                while ((len = is.read(buf)) > 0) {
                    fos.write(buf, 0, len);
                }


            } catch (Exception e) {
                Log.e("VideoEditor",e.getLocalizedMessage());
            } finally {
                try {
                    if (fos != null) fos.close();
                } catch (Exception e) {
                    Log.e("VideoEditor",e.getLocalizedMessage());
                }

                try {
                    if (is != null) is.close();
                } catch (Exception e) {
                    Log.e("VideoEditor",e.getLocalizedMessage());
                }


            }
        }

        return  cacheFile.getAbsolutePath();
    }
/**
 * Queues a re-encode of src cut to cropRect, given in pixels of the source frame; audio is copied.
 */
public void crop(String src,RectF cropRect,EditProgressCallback progressCallback, final EditCompleteCallback complete)
{

    File mixaudioFile;
    File musicFolder = context.getCacheDir();
    String filePrefix="crop";
    String fileExtn=".mp4";
    final VideoCommandInfo info = new VideoCommandInfo();
    info.completeCallback = complete;
    info.progressCallback = progressCallback;
    info.showProgress = true;
    mixaudioFile = new File(musicFolder, filePrefix+fileExtn);
    int fileNo = 0;
    while (mixaudioFile.exists())
    {
        fileNo++;
        mixaudioFile = new File(musicFolder,filePrefix+fileNo+fileExtn);
    }
    Log.d("VideoEditor", "startCrop: src: "+src);
    Log.d("VideoEditor", "startCrop: dest: "+mixaudioFile.getAbsolutePath());
    info.destFilePath=mixaudioFile.getAbsolutePath();
    info.editCommand=EDITCOMMAND.CROP;

    // crop=out_w:out_h:x:y
        int x=(int)cropRect.left;
        // The float rect is truncated to ints. Example: left 10.7, top 20.2, right 110.2 and
        // bottom 70.9 give x 10, y 20, w 99 from 99.5 and h 50 from 50.7.
        int y=(int)cropRect.top;
        int w=(int)cropRect.width();
        int h=(int)cropRect.height();
    String[] complexCommand={
            "-y",
            "-i", src,
            "-threads", numThreads,
            "-r", "30",//30 fps
            "-c:v", "libx264",
            "-crf", "28",
            "-preset", "ultrafast",
            "-strict", "experimental",
            "-pix_fmt", "yuv420p",
            "-c:a", "copy",
            "-filter:v", "crop="+w+":"+h+":"+x+":"+y,
            info.destFilePath
    };
    getFrameCount(src, new EditCompleteCallback()
    {
        @Override
        public void onComplete(Object object)
        {
            info.frames=(Integer) object;
            execFFmpegBinary(info,complexCommand);
        }

        @Override
        public void onCancel() {

        }
    });
}
/**
 * Queues src rotated by rotationDeg and mirrored as asked, built from ffmpeg transpose steps;
 * rotationDeg must be 0, 90, 180 or 270. Cases that come back to the source frame, and any other
 * angle, complete at once with src.
 */
public void rotateReflect(String src,int rotationDeg,boolean reflectHorizontal,boolean reflectVertical,EditProgressCallback progressCallback, final EditCompleteCallback complete)
{
File mixaudioFile;
File musicFolder = context.getCacheDir();
String filePrefix="rotate_reflect";
String fileExtn=".mp4";
final VideoCommandInfo info = new VideoCommandInfo();
info.completeCallback = complete;
        info.progressCallback = progressCallback;
        info.showProgress = true;
        info.editCommand=EDITCOMMAND.ROTATEREFLECT;
        mixaudioFile = new File(musicFolder, filePrefix+fileExtn);
        int fileNo = 0;
        while (mixaudioFile.exists())
        {
        fileNo++;
        mixaudioFile = new File(musicFolder,filePrefix+fileNo+fileExtn);
        }
        Log.d("VideoEditor", "startRotate: src: "+src);
        Log.d("VideoEditor", "startRotate: dest: "+mixaudioFile.getAbsolutePath());
        info.destFilePath=mixaudioFile.getAbsolutePath();
        String transposeStr;
        // In ffmpeg, transpose 1 turns the frame 90 degrees clockwise and 2 turns it 90 degrees
        // counterclockwise, while 0 and 3 make those turns and also flip vertically. Two steps of
        // 1 make a half turn, which is also what mirroring both ways gives, so 0 degrees with both
        // flags uses transpose=1,transpose=1.
        if(rotationDeg==0)
        {
                if(reflectHorizontal==true&&reflectVertical==false) {
                        transposeStr="transpose=" + 1+",transpose=" + 3;
                }
                else if(reflectHorizontal==false&&reflectVertical==true) {
                        transposeStr="transpose=" + 1+",transpose=" + 0;
                }
                else if(reflectHorizontal==true&&reflectVertical==true) {
                        transposeStr="transpose=" + 1+",transpose=" + 1;
                }
                else
                {
                        //no flip
                        if (complete != null)
                                complete.onComplete(src);
                        return;
                }
        }
        else if(rotationDeg==90)
        {
                if(reflectHorizontal==true&&reflectVertical==false)
                {
                        transposeStr="transpose=" + 0;
                }
                else if(reflectHorizontal==false&&reflectVertical==true)
                {
                        transposeStr="transpose=" + 3;
                }
                else if(reflectHorizontal==true&&reflectVertical==true)
                {
                        transposeStr="transpose=" + 2;
                }
                else
                        transposeStr="transpose=" + 1;
        }
        else if(rotationDeg==180)
        {
                if(reflectHorizontal==true&&reflectVertical==false)
                {
                        transposeStr="transpose=" + 1+",transpose=" + 0;
                }
                else if(reflectHorizontal==false&&reflectVertical==true)
                {
                        transposeStr="transpose=" + 1+",transpose=" + 3;
                }
                else if(reflectHorizontal==true&&reflectVertical==true) {
                        //no flip
                        if (complete != null)
                                complete.onComplete(src);
                        // Mirroring both ways is itself a half turn. Added to 180 degrees, the
                        // frame comes back to the source, so src is handed back.
                        return;
                }
                else
                        transposeStr="transpose=" + 1+",transpose=" + 1;
        }
        else if(rotationDeg==270)
        {
                if(reflectHorizontal==true&&reflectVertical==false)
                {
                        transposeStr="transpose=" + 3;
                }
                else if(reflectHorizontal==false&&reflectVertical==true)
                {
                        transposeStr="transpose=" + 0;
                }
                else if(reflectHorizontal==true&&reflectVertical==true)
                {
                        // Both mirrors add a half turn to 270 degrees, which leaves one clockwise
                        // quarter turn. Plain 270 is one counterclockwise quarter turn,
                        // transpose=2.
                        transposeStr="transpose=" + 1;
                }
                else
                        transposeStr="transpose=" + 2;
        }
        else//unsupported angle
        {
                // Angles are matched exactly, so -90 or 360 also land here and src is handed back.
                if (complete != null)
                        complete.onComplete(src);
                return;
        }

        String[] complexCommand ={
        "-y",
        "-i", src,
        "-threads", numThreads,
        "-r", "30",//30 fps
        "-c:v", "libx264",
        "-crf", "28",
        "-preset", "ultrafast",
        "-strict", "experimental",
        "-pix_fmt", "yuv420p",
        "-c:a", "copy",
        "-filter:v", transposeStr,
        info.destFilePath
};


getFrameCount(src, new EditCompleteCallback()
        {
@Override
public void onComplete(Object object)
        {
        info.frames=(Integer) object;
        execFFmpegBinary(info,complexCommand);
        }

@Override
public void onCancel() {

        }
        });
        }
/**
 * Queues src re-timed by speedRatio, where 2 plays twice as fast and 0.5 at half speed. Video and
 * audio are both re-timed so they stay in step. speedRatio must be above zero, because doubling
 * zero never reaches 0.5 and the atempo loop would not end.
 */
public void playbackSpeed(String src, float speedRatio, EditProgressCallback progressCallback, final EditCompleteCallback complete) {

        File mixaudioFile;
        File musicFolder = context.getCacheDir();
        String filePrefix="speed";
        String fileExtn=".mp4";
        final VideoCommandInfo info = new VideoCommandInfo();
        info.completeCallback = complete;
        info.progressCallback = progressCallback;
        info.showProgress = true;
        info.editCommand=EDITCOMMAND.PLAYBACKSPEED;
        mixaudioFile = new File(musicFolder, filePrefix+fileExtn);
        int fileNo = 0;
        while (mixaudioFile.exists())
        {
        fileNo++;
        mixaudioFile = new File(musicFolder,filePrefix+fileNo+fileExtn);
        }
        Log.d("VideoEditor", "startSpeed: src: "+src);
        Log.d("VideoEditor", "startSpeed: dest: "+mixaudioFile.getAbsolutePath());
        info.destFilePath=mixaudioFile.getAbsolutePath();
        // Timestamps are scaled by 1/speedRatio. Speed 0.5 gives "2.0", doubling each timestamp and
        // halving the speed; speed 0.75 gives "1.3333334"; speed 2 gives "0.5".
        String ptsStr=String.format("%s",1/speedRatio);

        // atempo only accepts values from 0.5 up, so lower speeds are chained: 0.2 gives
        // "0.5,atempo=0.5,atempo=0.8"
        float currSpeedRatio=speedRatio;
        String speedStr= "";
        while(currSpeedRatio<0.5f)
        {
                currSpeedRatio*=2;
                speedStr+="0.5,atempo=";
        }
        speedStr+=String.format("%s",currSpeedRatio);
        String[] complexCommand={
        "-y",
        "-i", src,
        "-threads", "5",
        "-r","30",//30 fps
        "-c:v", "libx264",
        "-crf", "28",
        "-preset", "ultrafast",
        "-strict", "experimental",
        "-pix_fmt","yuv420p",
        "-filter_complex", "["+"0:v"+"]"+"setpts="+ptsStr+"*PTS[v]"+";"+"["+"0:a"+"]"+"atempo="+speedStr+"[a]",
        "-map","[v]",
        "-map","[a]",
        info.destFilePath
        };
        getFrameCount(src, new EditCompleteCallback()
        {
@Override
public void onComplete(Object object)
        {
        info.frames=(Integer) object;
        execFFmpegBinary(info,complexCommand);
        }

@Override
public void onCancel() {

        }
        });
        }

/**
 * First of three chained steps. It splits src into re-encoded parts of about six seconds in the
 * cache folder .VideoSplit. Its success starts reverseVideoCommand; the last reversed part's
 * success starts concatVideoCommand; and the concat's success deletes both part folders and
 * completes with the joined file. The frame count feeds the step 1 progress.
 */
public void reverse(final String src, final EditProgressCallback progressCallback, final EditCompleteCallback complete){
        File file;
        final String[] partCommand;
        File moviesFolder= context.getCacheDir();
        String partPrefix= "split_video";
        String partExt= ".mp4";
final VideoCommandInfo info = new VideoCommandInfo();
info.completeCallback = complete;
info.progressCallback = progressCallback;
info.showProgress = true;
info.editCommand=EDITCOMMAND.REVERSE;

File folder = new File(moviesFolder, ".VideoSplit");

        // Emptied first, so the listing in the next step sees only this run's parts.
        if (folder.exists()){
        deleteDir(folder);
        }
        folder.mkdir();

// split the video into segments of about 6 seconds, each one is reversed separately
file = new File(folder, partPrefix+"%03d"+partExt);
// Key frames are forced at each multiple of 6 seconds. -g 9 keeps key frames close together, and
// -sc_threshold 0 stops extra ones at scene cuts, so the segment muxer cuts at the 6-second marks.
// Parts are named split_video000.mp4, split_video001.mp4 and so on, and the zero padding keeps the
// name sort in reverseVideoCommand in time order for up to 1000 parts.
partCommand=new String[]{"-i", src,
        "-threads", numThreads,
        "-r","30",//30 fps
        "-c:v", "libx264",
        "-crf", "28",
        "-preset", "ultrafast",
        "-strict", "experimental",
        "-pix_fmt","yuv420p",
        "-c:a", "copy",
        "-map","0",
        "-segment_time","6",
        "-g","9",
        "-sc_threshold","0",
        "-force_key_frames", "expr:gte(t,n_forced*6)",
        "-f", "segment",
        file.getAbsolutePath()
        };



        getFrameCount(src, new EditCompleteCallback()
        {
@Override
public void onComplete(Object object)
        {
        info.frames=(Integer) object;
        execFFmpegBinary(info,partCommand);
        }

@Override
public void onCancel() {

        }
        });
        }



/**
 * Queues the image stickerImage laid over src at the top-left corner, and completes with
 * .VideoPeName/video_pe_name.mp4 in the cache. The folder is deleted and recreated first, so each
 * call replaces the previous output. No frame count is taken, so progress stays generic.
 */
public void videopename(String src, String stickerImage, EditProgressCallback progressCallback, final EditCompleteCallback complete){
final VideoCommandInfo info = new VideoCommandInfo();

File file;
String partPrefix= "video_pe_name";
        String partExt= ".mp4";
File moviesFolder= context.getCacheDir();
        File folder = new File(moviesFolder, ".VideoPeName");

        info.completeCallback = complete;
        info.progressCallback = progressCallback;
        info.showProgress = true;
        info.editCommand=EDITCOMMAND.VideoPeName;
        if (folder.exists()){
        deleteDir(folder);
        }

        folder.mkdir();
file = new File(folder, partPrefix+partExt);
info.destFilePath=file.getAbsolutePath();
// There is no -y here, because the folder has just been emptied and the output name is free.
final String[] partCommand=new String[]{
        "-i", src,
        "-i", stickerImage,
        "-filter_complex", "[1:v]format=argb,geq=r='r(X,Y)':a='1*alpha(X,Y)'[sticker];[0:v][sticker]overlay", "-vcodec", "libx264", file.getAbsolutePath()
        };
        execFFmpegBinary(info,partCommand);
        }

/**
 * Second reverse step. It queues one video-and-audio reversing re-encode per part in .VideoSplit,
 * all sharing one info tagged REVERSECHUNKS. lastCommand marks the last part's array so onSuccess
 * can tell when every part is done. Because the queue runs commands one at a time in order, the
 * last part finishes last.
 */
private void reverseVideoCommand(EditProgressCallback progressCallback, EditCompleteCallback complete){
        File chunkPart;
        File reversePartsFolder;
        File[] videoParts;

        File musicFolder = context.getCacheDir();
        // Lists every part the split step wrote, sorted by name so the parts are reversed in order;
        // the index i only names the output file, and the parts are joined by modification time.
        videoParts= new File(musicFolder, ".VideoSplit").listFiles();
        Arrays.sort(videoParts);
        String partPrefix= "reverse_video";
        String partExt= ".mp4";

        reversePartsFolder = new File(musicFolder, ".VideoPartsReverse");

        // Emptied first, so the concat step sees only this run's reversed parts.
        if (reversePartsFolder.exists()){
        deleteDir(reversePartsFolder);
        }

        reversePartsFolder.mkdir();

final VideoCommandInfo info = new VideoCommandInfo();
info.showProgress = true;
info.progressCallback = progressCallback;
info.completeCallback = complete;
info.editCommand=EDITCOMMAND.REVERSECHUNKS;

for (int i=0; i < videoParts.length; i++){
final String fPath= videoParts[i].getAbsolutePath();
        // Output names are not zero padded, so reverse_video10.mp4 sorts before reverse_video2.mp4
        // by name. That is why concatVideoCommand orders the parts by modification time instead.
        chunkPart= new File(reversePartsFolder, partPrefix+i+partExt);
final String[] partCommand={"-i", fPath,
        "-threads", numThreads,
        "-r","30",//30 fps
        "-c:v", "libx264",
        "-crf", "28",
        "-preset", "ultrafast",
        "-strict", "experimental",
        "-pix_fmt","yuv420p",
        "-filter:v", "reverse",
        "-af", "areverse",
        chunkPart.getAbsolutePath()
        };


        // Set before the last array is queued, so it is in place before that command can finish.
        if(i==videoParts.length-1){
        info.lastCommand = partCommand;
        }

        execFFmpegBinary(info,partCommand);
        }
        }

/**
 * Third reverse step: lists .VideoPartsReverse newest first. Parts are written in split order, so
 * the newest is the reversed final part. With parts 0, 1 and 2, the join order is 2, 1, 0, which
 * plays the whole video backwards.
 */
private  void concatVideoCommand(EditProgressCallback progressCallback, EditCompleteCallback complete){
        File musicFolder = context.getCacheDir();
        final File[] videoParts = new File(musicFolder, ".VideoPartsReverse").listFiles();

        if(videoParts!=null&&videoParts.length>1)
        Arrays.sort(videoParts, LastModifiedFileComparator.LASTMODIFIED_REVERSE);

        concatVideos(EDITCOMMAND.REVERSECONCAT, videoParts, progressCallback, complete);

        }



/**
 * Joins fileList in array order with the concat filter into a new concatvideo file in the cache,
 * re-encoding to H.264 at 30 fps, and queues it under editcommand. Arguments are first built as
 * comma-separated strings and then split on commas, so each piece between commas becomes one
 * argument.
 */
private void concatVideos(EDITCOMMAND editcommand, File[] fileList, EditProgressCallback progressCallback, EditCompleteCallback complete) {
final String[] inputCommand;
final String[] concatCommand;
        File mixaudioFile;

        File musicFolder = context.getCacheDir();
StringBuilder videos;
        StringBuilder filterComplex;
        String partPrefix= "concatvideo";
        String partExt= ".mp4";

        videos= new StringBuilder();
        filterComplex= new StringBuilder();

		// The output options open the filter string, so in the final array they come after all the
		// -i inputs and before -filter_complex and its graph.
		filterComplex.append("-threads,5,-r,30,-c:v,libx264,-crf,28,-preset,ultrafast,-strict,experimental,-filter_complex,");
String fPath;
        boolean hasAudio = true;

        // For two files with audio, the graph becomes [0:v] [0:a] [1:v] [1:a] concat=n=2:v=1:a=1
        // [v] [a]. ffmpeg's filter graph syntax allows the spaces between labels.
        for (int i=0; i < fileList.length; i++) {
        fPath= fileList[i].getAbsolutePath();
hasAudio=isVideoHasAudioTrack(fPath);
        videos.append("-i,"+fPath+",");
        if(hasAudio)
        filterComplex.append("["+i+":v]").append(" ").append("["+i+":a]").append(" ");
        else
        filterComplex.append("["+i+":v]");
        }
        // hasAudio now holds the answer for the last file in the list. That value chooses the
        // concat form here and the output maps below.
        if(hasAudio)
        filterComplex.append("concat=n=").append(fileList.length).append(":v=1:a=1").append(" ").append("[v]").append(" ").append("[a]");
        else
        filterComplex.append("concat=n=").append(fileList.length).append(":v=1").append(" ").append("[v]");
        // Splitting turns videos into -i and path pairs. The trailing comma leaves no empty last
        // piece, because String.split drops trailing empty strings.
        inputCommand = videos.toString().split(",");
        concatCommand = filterComplex.toString().split(",");

        mixaudioFile = new File(musicFolder, partPrefix+partExt);
        int fileNo = 0;
        while (mixaudioFile.exists())
        {
        fileNo++;
        mixaudioFile = new File(musicFolder,partPrefix+fileNo+partExt);
        }
final VideoCommandInfo info = new VideoCommandInfo();
        info.showProgress = true;
        info.progressCallback = progressCallback;
        info.completeCallback = complete;
        info.editCommand=editcommand;
        info.destFilePath=mixaudioFile.getAbsolutePath();
        // combine puts the map options and the output path after the inputs and the filter
        // options.
        execFFmpegBinary(info,combine(inputCommand,concatCommand,hasAudio ?
        new String[]{"-map", "[v]", "-map", "[a]", mixaudioFile.getAbsolutePath()}
        : new String[]{"-map", "[v]", mixaudioFile.getAbsolutePath()}));

                }

/**
 * Returns a new array holding a, then b, then c. Lengths 2, 3 and 1 give 6 slots, with b starting
 * at index 2 and c at index 5.
 */
public static String[] combine(String[] a, String[] b,String []c){
        int length = a.length + b.length+c.length;
String[] result = new String[length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        System.arraycopy(c, 0, result, a.length + b.length, c.length);
        return result;
        }


/**
 * Deletes dir and, when it is a directory, everything under it depth first, and returns whether
 * dir itself was removed. It stops at the first child that cannot be deleted and returns false,
 * leaving the remaining children and dir in place. A plain file is simply deleted.
 */
public static boolean deleteDir(File dir) {
        boolean isSuccess = false;

        if (dir.isDirectory()) {
final String[] children = dir.list();

        if (children != null) {
        for (int i = 0; i < children.length; i++) {
        isSuccess = deleteDir(new File(dir, children[i]));

        if (!isSuccess){
        return false;
        }

        }
        }
        }

        // The directory is now empty so delete it
        return dir.delete();
        }

/**
 * Counts frames by copying the first video stream to the null muxer. That muxer writes nothing but
 * still prints the final frame= total. It calls ffmpeg directly, not through the queue. On
 * failure, or when another command is running, complete gets 0 frames, so the job is still queued
 * and shows only the generic progress message.
 */
private void getFrameCount(String src, final EditCompleteCallback complete)
        {
        String[] complexCommand = new String[]{"-i",src,"-map","0:v:0","-c","copy","-f","null","-y","/dev/null"};

try
        {
        ffmpeg.execute(complexCommand, new ExecuteBinaryResponseHandler()
        {

@Override
public void onFailure(String s) {
        Log.d("VideoEditor", "FAILED with output : "+s);
        if(complete!=null)
        complete.onComplete(0);
        }

@Override
public void onSuccess(String s) {

        Log.d("VideoEditor", "success : "+s);
// -1 means no frame= token was found. Callers store this value as the frame total, where it counts
// as unknown.
final int frameValue=getFrameFromFFmpegOutput(s);
        if(complete!=null)
        complete.onComplete(frameValue);
        }

@Override
public void onProgress(String s) {
        Log.d("VideoEditor", "progress : "+s);
        }

@Override
public void onStart() {
        Log.d("VideoEditor", "Started command : ffmpeg "+complexCommand.toString());

        }

@Override
public void onFinish() {
        Log.d("VideoEditor", "Finished command : ffmpeg "+complexCommand.toString());

        }
        });
        }
        catch(FFmpegCommandAlreadyRunningException e)
        {
// Handle if FFmpeg is already running
        Log.e("VideoEditor",e.getLocalizedMessage());
        if(complete!=null)
        complete.onComplete(0);
        }
        }

/**
 * Gets the library's FFmpeg object once, then asks it to load the binary unless a load has already
 * succeeded. Loading reports through the handler: success marks the editor ready and starts any
 * queued command. A device the library does not support raises FFmpegNotSupportedException, which
 * shows the dialog; other exceptions are only logged.
 */
private void loadFFMpegBinary()
        {
try
        {
        if (ffmpeg == null)
        {
                        Log.d("VideoEditor", "ffmpeg : era nulo");
        ffmpeg = FFmpeg.getInstance(context);
        }
        if(!ffmpegReady) {
        ffmpeg.loadBinary(new LoadBinaryResponseHandler()
        {

@Override
public void onFailure() {
        // A failed load leaves ffmpegReady false, so queued commands keep waiting until a later
        // getInstance call loads the binary.
        showUnsupportedExceptionDialog();
        }

@Override
public void onSuccess() {
        Log.d("VideoEditor", "ffmpeg : correct Loaded");
        ffmpegReady = true;
        executeNextFFmpegCommand();
        }
        });
        }
        }
        catch (FFmpegNotSupportedException e)
        {
        showUnsupportedExceptionDialog();
        }catch(Exception ex)
        {
                Log.d("VideoEditor","EXception no controlada : "+ex);
        }
        }

/**
 * Shows a modal notice whose one OK button only closes it. AlertDialog needs an Activity context
 * to show, so the context last given to getInstance decides whether this can appear.
 */
@SuppressLint("ResourceType")
private void showUnsupportedExceptionDialog() {
final AlertDialog dialog = new AlertDialog.Builder(context)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle("Not Supported")
        .setMessage("Device Not Supported")
        .setCancelable(false)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
@Override
public void onClick(DialogInterface dialog, int which) {
        }
                           })
        .create();
        dialog.show();
        }

/**
 * Returns the first frame count found in s, or -1 when there is none. s is split on runs of
 * whitespace. frame=1500 fps=30 gives the token frame=1500 and so 1500, while frame=   25 fps=0.0
 * gives a bare frame= token followed by 25. A value that is not a whole number throws
 * NumberFormatException to the caller, and so does a bare frame= at the very end, through the
 * index.
 */
private int getFrameFromFFmpegOutput(String s)
        {
final String[] result=s.split("\\s+");
        int intFrames=-1;
        int currentIndex=-1;
for(int i=0; i < result.length; i++)
        {
        Log.v("VideoEditor", "Result segment "+i+": "+result[i]);
        if(result[i].equals("frame="))
        {
        currentIndex = i;
        break;
        }
        else if(result[i].startsWith("frame="))
        {
        intFrames=Integer.valueOf(result[i].replace("frame=",""));
        break;
        }
        }
        // when "frame=" stands alone the value is the next segment
        if(currentIndex!=-1)
        {
        intFrames=Integer.valueOf(result[currentIndex+1]);
        }
        return  intFrames;
        }

/**
 * Adds command and its info under the lock and tries to start it at once. If another command is
 * running or the binary is not loaded yet, it waits in the queue.
 */
private void execFFmpegBinary(VideoCommandInfo info,String [] command)
        {
synchronized (this)
        {
        ffmpegQueue.add(command);
        ffmpegCommandDictionary.put(command,info);
        executeNextFFmpegCommand();
        }
        }

/**
 * Passes the request to the library and returns its answer. The queue and the map are left as they
 * are.
 */
public boolean cancelFFmpegCommand()
        {
        return ffmpeg.cancelRunningProcesses();
        }
/**
 * Starts the head of the queue when the binary is loaded and nothing is running; otherwise it
 * returns. It is called again from onFinish of the running command and from the load success
 * handler. Because each run ends by calling this, queued commands run one at a time in the order
 * they were queued.
 */
private void executeNextFFmpegCommand()
        {

synchronized (this)
        {
        if(ffmpegReady == false)
        return; // not ready yet so try again later.
        // if ffmpeg isn't running then run
        if(!ffmpeg.isFFmpegCommandRunning() && ffmpegQueue.size()!=0 ){
// The head is removed before execute is tried, so a command refused with
// FFmpegCommandAlreadyRunningException does not go back into the queue.
final String[] command = ffmpegQueue.get(0);
        ffmpegQueue.remove(0);
        // currentCommandInfo belongs to this command until the next one starts, and the progress,
        // start and finish handlers rely on that.
        currentCommandInfo = ffmpegCommandDictionary.get(command);

        try {
        for(String s: command)
        {
        Log.i("VideoEditor", "executeNextFFmpegCommand: "+s);
        }
        ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {

@Override
public void onFailure(String s) {
        Log.d("VideoEditor", "FAILED with output : "+s);
        // A failed job reports through its own complete callback, as a cancelled one does.
        onCancelled();
        }

// Looks the info up again by array identity. The entry is still present, since entries are removed
// only in onSuccess.
public void onCancelled() {
        VideoCommandInfo info = ffmpegCommandDictionary.get(command);
        if(info.completeCallback!=null)
        info.completeCallback.onCancel();
        }

@Override
public void onSuccess(String s) {
        // Each branch removes the map entry first. It then either hands destFilePath to complete
        // or, for REVERSE and for the last REVERSECHUNKS part, queues the next reverse step, which
        // passes the same callbacks on.
        VideoCommandInfo info = ffmpegCommandDictionary.get(command);
        EDITCOMMAND editCommand= info.editCommand;
        Log.d("VideoEditor", "SUCCESS with output : "+s);
        // Completes first and caches afterwards, keyed by the source path, the same as
        // extractThumbs does on its direct path.
        if(editCommand == EDITCOMMAND.EXTRACTTHUMBS) {
        ffmpegCommandDictionary.remove(command);
        if (info.completeCallback != null) {
        info.completeCallback.onComplete(info.destFilePath);
        }
        // add result to cache
        AppUtils.addCachedVideoThumbnail(context,info.sourceFilePath,info.destFilePath);
        } else if(editCommand == EDITCOMMAND.REVERSE) {
        ffmpegCommandDictionary.remove(command);
        reverseVideoCommand(info.progressCallback, info.completeCallback);
        } else if(editCommand == EDITCOMMAND.REVERSECHUNKS) {
        ffmpegCommandDictionary.remove(command);
        // Arrays.equals compares contents. Each part has its own output path, so only the last
        // part's array matches lastCommand.
        if(Arrays.equals(command, info.lastCommand)){
        // when the last chunk is reversed, the reversed parts are concatenated
        concatVideoCommand(info.progressCallback, info.completeCallback);
        }



        } else if(editCommand == EDITCOMMAND.REVERSECONCAT) {
        ffmpegCommandDictionary.remove(command);
final File moviesFolder = context.getCacheDir();
final File reversedVideoFile = new File(moviesFolder, ".VideoPartsReverse");
final File videoParts = new File(moviesFolder, ".VideoSplit");
        // the split and reversed parts are no longer needed
        if (videoParts.exists()){
        deleteDir(videoParts);
        }
        if (reversedVideoFile.exists()){
        deleteDir(reversedVideoFile);
        }
        if(info.completeCallback!=null)
        info.completeCallback.onComplete(info.destFilePath);
        }else if(editCommand == EDITCOMMAND.REPLACEAUDIO) {
        ffmpegCommandDictionary.remove(command);
        if(info.completeCallback!=null)
        info.completeCallback.onComplete(info.destFilePath);
        }else if(editCommand == EDITCOMMAND.PLAYBACKSPEED ||
        editCommand == EDITCOMMAND.ROTATEREFLECT || editCommand == EDITCOMMAND.EXTRACTIMAGE ||
        editCommand == EDITCOMMAND.CROP||editCommand == EDITCOMMAND.OVERLAY||editCommand == EDITCOMMAND.FILTER||
        editCommand == EDITCOMMAND.TRANSCODEVIDEO||editCommand == EDITCOMMAND.LOOPAUDIO||editCommand == EDITCOMMAND.LOOP||
        editCommand == EDITCOMMAND.MERGEAUDIOMIX||editCommand == EDITCOMMAND.AUDIOVOLUME||editCommand == EDITCOMMAND.TRIMAUDIO ||
                editCommand == EDITCOMMAND.TRIM|| editCommand == EDITCOMMAND.CUTOUT) {
        ffmpegCommandDictionary.remove(command);
        if(info.completeCallback!=null)
        info.completeCallback.onComplete(info.destFilePath);
        }else if(editCommand == EDITCOMMAND.VideoPeName) {
                        ffmpegCommandDictionary.remove(command);
                        if(info.completeCallback!=null)
                                info.completeCallback.onComplete(info.destFilePath);
                }

                                }

@Override
public void onProgress(String s) {
        Log.d("VideoEditor", "Started command : ffmpeg "+command);
final int frameValue;
        String progressMessage="Processing - please wait...";
        // The percentage is the frames written so far over the counted total, capped at 100 for
        // output that outgrows the count. Example: 150 of 300 frames during REVERSE gives
        // Processing step 1 of 3 - 50%. Without a positive total, or before a frame= value
        // appears, the message stays Processing - please wait...
        if(currentCommandInfo.frames > 0)
        {
final String proccessPart=((currentCommandInfo.editCommand== EDITCOMMAND.REVERSE)? "step 1 of 3 ":currentCommandInfo.editCommand== EDITCOMMAND.REVERSECHUNKS? "step 2 of 3 ":
        currentCommandInfo.editCommand== EDITCOMMAND.REVERSECONCAT? "step 3 of 3 ":"");
            frameValue=getFrameFromFFmpegOutput(s);
            if(frameValue>0)
            {
            progressMessage = "Processing " + proccessPart + "- " + Math.min(100,(int)((float)frameValue / currentCommandInfo.frames * 100f)) + "%";
            }
            }
        if(currentCommandInfo !=null && currentCommandInfo.showProgress)
            {
            if(currentCommandInfo.progressCallback!=null)
                currentCommandInfo.progressCallback.onProgress(progressMessage);
            }
        Log.d("VideoEditor", "progress : "+s);
        }

@Override
public void onStart() {
        Log.d("VideoEditor", "Started command : ffmpeg "+command);
        // onStart, onProgress and onFinish reach progressCallback only for jobs with showProgress
        // set, and extractFrame turns it off.
        if(currentCommandInfo !=null && currentCommandInfo.showProgress)
            {
            if(currentCommandInfo.progressCallback!=null)
                {
                currentCommandInfo.progressCallback.onStart("Processing - please wait...");
                Log.d("VideoEditor","onStart: ");
                }
            }
        }

@Override
public void onFinish() {
        Log.d("VideoEditor", "Finished command : ffmpeg "+command);
        if(currentCommandInfo !=null && currentCommandInfo.showProgress)
            {
            if(currentCommandInfo.progressCallback!=null)
                currentCommandInfo.progressCallback.onFinish("Completed "+currentCommandInfo.editCommand.toString());
            }
        // Starting the next command from here is what drains the queue, one command at a time.
        executeNextFFmpegCommand();
        }
        });
        }
        catch(FFmpegCommandAlreadyRunningException e)
            {
        // Handle if FFmpeg is already running
        Log.e("VideoEditor",e.getLocalizedMessage());
            }
        }
        }
        }

        ///////////////////////////////////////////////////////////////////////////////////////////////
// local class
public class VideoCommandInfo
        {
/**
 * Frame total used as the base of the progress percentage. A value of 0 or less means no total is
 * known, and only the generic message is shown. For loopVideo it is the source count times the
 * loop count.
 */
public int frames;

/**
 * Set only by extractThumbs, where it becomes the key of the thumbnail cache.
 */
public String sourceFilePath;

        /**
         * Receives destFilePath on success and onCancel on failure. It may be null, and every call
         * site here checks for that.
         */
        EditCompleteCallback completeCallback;

/**
 * Output file, or the folder for extractThumbs. Reverse and the reverse-part step leave it unset,
 * because their results are passed on through the step chain.
 */
public String destFilePath;

        EditProgressCallback progressCallback;

/**
 * Defaults to true. When false, the start, progress and finish handlers do not call
 * progressCallback.
 */
public boolean showProgress=true;
public EDITCOMMAND editCommand;

        /**
         * Set only on the info shared by the reverse parts. It holds the last part's array so that
         * the concat step starts once.
         */
        public String[] lastCommand;

        }

// static functions for managing lists of cached thumbnails for videos
    public static HashMap<String,String> cachedVideoThumbnails(Context context) {
        // Loads the thumbnail cache, a JSON map stored under videoThumbnailCache in the default
        // shared preferences. With nothing stored it returns an empty map; a stored map is pruned
        // of folders that no longer exist before it is returned.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String json = prefs.getString("videoThumbnailCache", null);
        if(json==null) {
            return new HashMap<String, String>(); }
        else {
            HashMap<String, String> videoThumbnails = new Gson().fromJson(json, new TypeToken<HashMap<String,String>>(){}.getType());
            videoThumbnails = verifyVideoThumbnails(context,videoThumbnails);
            return videoThumbnails;
        }
    }


    /**
     * Stores the whole map as JSON under the same key. apply writes to disk in the background, but
     * the in-memory preferences change at once, so a read right after sees the new value.
     */
    public static void setCachedVideoThumbnails(Context context, HashMap<String,String> cachedVideoThumbnailsDict) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("videoThumbnailCache", new Gson().toJson(cachedVideoThumbnailsDict)).apply();
    }


    /**
     * Removes, in place, each entry whose value names a path that no longer exists, as happens
     * after the cache folder is cleared. The map is written back only when something was removed,
     * and the same map object is returned.
     */
    public static HashMap<String,String> verifyVideoThumbnails(Context context, HashMap<String,String> thumbnailsDict) {
        boolean dirty = false;
        for (Iterator<Map.Entry<String, String>> it = thumbnailsDict.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> entry = it.next();
            String dirname = entry.getValue();
            File dir = new File(dirname);
            if(!dir.exists()) {
                Log.v("AppUtils",dirname+" missing, removing");
                it.remove();
                dirty = true;
            }
        }
        if(dirty) {
            setCachedVideoThumbnails(context,thumbnailsDict);
        }
        return thumbnailsDict;
    }



}
