/*
 * Plays a local video file in a TextureView through a MediaPlayer and keeps a seek bar (progress 0
 * to 1000), elapsed and remaining time labels and a thumbnail timeline in step with it, plus a
 * progress dialog for editing jobs. loadVideo releases any old player and, after a delay, creates
 * a new one; once prepared it records the duration, sizes the view, rewinds to zero and registers
 * this activity as the texture's surface listener. playVideo starts a handler loop that every 15
 * ms pushes the current position to the listeners in mListeners, which move the seek bar and
 * labels, while pausing or dragging the bar stops the loop and records stopPosition. mListeners
 * exists only after setUpListeners, so that call must precede playback. onPause releases the
 * player and onResume reloads it.
 */
package com.raltania.videopename.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.raltania.videopename.R;
import com.raltania.videopename.utils.VideoEditor;
import com.raltania.videopename.utils.VideoEditorProtocol;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import life.knowledge4.videotrimmer.interfaces.OnProgressVideoListener;
import life.knowledge4.videotrimmer.utils.TrimVideoUtils;
import life.knowledge4.videotrimmer.view.TimeLineView;

public class VideoEditorActivity extends FragmentActivity
        implements TextureView.SurfaceTextureListener {

    /**
     * Message code for the progress loop run by MessageHandler; playVideo starts it and pauseVideo
     * removes it.
     */
    protected static final int SHOW_PROGRESS = 5354;

    protected TextView mTextTimeRemaining;
    protected LinearLayout videoContainer;
    protected TextureView videoView;
    protected ImageView thumbPreview;
    protected Button playButton;
    protected String filePath;
    protected TextView mTextTime;
    private RelativeLayout.LayoutParams lp;
    protected MediaPlayer mediaPlayer;
    /**
     * Length of the loaded video in milliseconds, set when the player is prepared and 0 until
     * then.
     */
    protected int mDuration = 0;
    protected TimeLineView mTimeLineView;
    /**
     * Seek bar whose progress is a fraction of the video in thousandths, so 1000 means the end.
     */
    protected SeekBar mHolderTopView;
    protected List<OnProgressVideoListener> mListeners;
    protected boolean isPlaying = false;
    /**
     * One handler carries both the progress loop messages and the delayed player creation from
     * loadVideo, so clearing it cancels both.
     */
    protected final MessageHandler mMessageHandler = new MessageHandler(this);
    /**
     * Last paused or sought position in milliseconds, used as the frame time for the placeholder
     * thumbnail.
     */
    protected int stopPosition = 0;
    /**
     * Set by onPause so the next onResume knows the player was released and must be reloaded.
     */
    boolean wasPaused = false;
    protected RelativeLayout videoLayout;
    protected ProgressDialog progressDialog;
    protected ImageView cancelButton;
    protected ImageView doneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Attaches the player to the texture once it exists; when the player has not been created yet,
     * nothing is attached here and onPrepared attaches it instead.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(new Surface(surface));
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(new Surface(surface));
        }
    }

    /**
     * Releases the player before the texture goes away; returning true lets the TextureView
     * release the SurfaceTexture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        clearVideo();
        isPlaying = false;
        return true;
    }

    /**
     * Runs for every new frame and each time wraps the texture in a new Surface and sets it on the
     * player.
     */
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(new Surface(surface));
        }
    }

    /**
     * Gives the seek bar negative left and right margins equal to its thumb's minimum width,
     * widening it past its parent by that much on each side, and clears the timeline's margins.
     */
    protected void setUpMargins() {
        if (mHolderTopView != null) {
            int widthSeek = mHolderTopView.getThumb().getMinimumWidth();
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mHolderTopView.getLayoutParams();
            lp.setMargins(-widthSeek, 0, -widthSeek, 0);
            mHolderTopView.setLayoutParams(lp);
        }

        if (mTimeLineView != null) {
            // This reuses the lp field, while the seek bar above uses a local variable of the same
            // name.
            lp = (RelativeLayout.LayoutParams) mTimeLineView.getLayoutParams();
            lp.setMargins(0, 0, 0, 0);
            mTimeLineView.setLayoutParams(lp);
        }
    }

    /**
     * Replaces any earlier listener list with one listener that moves the seek bar and time
     * labels. Tapping the video container or the play button toggles playback.
     */
    protected void setUpListeners() {
        mListeners = new ArrayList<>();
        mListeners.add(new OnProgressVideoListener() {
            @Override
            public void updateProgress(int time, int max, float scale) {
                updateVideoProgress(time);
            }
        });

        if (videoContainer != null) {
            videoContainer.setClickable(true);
            videoContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    togglePlayback();
                }
            });
        }

        if (playButton != null) {
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    togglePlayback();
                }
            });
        }

        if (mHolderTopView != null) {
            mHolderTopView.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // This runs for programmatic setProgress calls as well as drags, so the labels
                    // follow both, while the player is only moved for user changes.
                    onPlayerIndicatorSeekChanged(progress, fromUser);
                    // Example: mDuration 120000 and progress 250 give 30000 ms. The (long) cast
                    // makes this long arithmetic, so large durations do not overflow int.
                    setTimeVideo((int) ((long) mDuration * progress / 1000L));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Dragging pauses playback first, so the progress loop cannot move the bar
                    // under the finger.
                    onPlayerIndicatorSeekStart();
                    if (videoView != null) {
                        videoView.setBackground(null);
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Seeks to the released position, then shows stopPosition, which that seek has
                    // just set.
                    onPlayerIndicatorSeekStop(seekBar);
                    setTimeVideo(stopPosition);
                    onSeekStopped();
                }
            });
        }
    }

    protected void showProgressDialog(String progressMessage) {
        showProgressDialog(progressMessage, null);
    }

    /**
     * Posted to the UI thread so worker-thread editing callbacks can call it. One dialog is reused
     * while it exists; it keeps the screen on, ignores touches outside it but can be cancelled
     * with back, and by default cancelling stops the running ffmpeg command through the
     * VideoEditor singleton.
     */
    protected void showProgressDialog(final String progressMessage,
                                      final DialogInterface.OnCancelListener cancelListener) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(VideoEditorActivity.this,
                            R.style.AppCompatAlertDialogStyle);
                }
                progressDialog.getWindow()
                        .addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                progressDialog.setTitle(null);
                progressDialog.setMessage(progressMessage);
                progressDialog.show();
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(true);
                if (cancelListener != null) {
                    progressDialog.setOnCancelListener(cancelListener);
                } else {
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            VideoEditor.getInstance(getApplicationContext())
                                    .cancelFFmpegCommand();
                        }
                    });
                }
            }
        });
    }

    /**
     * Dismisses on the UI thread and keeps the dialog object for reuse; any exception from dismiss
     * is logged instead of thrown.
     */
    protected void hideProgressDialog() {
        this.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                } catch (Exception e) {
                    Log.e("VideoEditorActivity", "Error dismissing dialog: " + e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Needs both the activity's flag and the player's own state, so a player that stopped on its
     * own at the end counts as not playing.
     */
    protected boolean isVideoPlaying() {
        return (mediaPlayer != null && isPlaying && mediaPlayer.isPlaying());
    }

    /**
     * Rewinds both the seek bar and the player to the start; seekTo also resets stopPosition to 0.
     */
    protected void setSeekBarPosition() {
        setProgressBarPosition(0);
        seekTo(0);
    }

    /**
     * Target of the listener added in setUpListeners; nothing is updated while there is no video
     * view.
     */
    protected void updateVideoProgress(int time) {
        if (videoView == null) {
            return;
        }

        if (mHolderTopView != null) {
            setProgressBarPosition(time);
        }
        setTimeVideo(time);
    }

    /**
     * Maps milliseconds to thousandths: position 30000 of an mDuration of 120000 gives progress
     * 250. Before prepare, mDuration is 0 and the bar is left alone.
     */
    protected void setProgressBarPosition(int position) {
        if (mDuration > 0 && mHolderTopView != null) {
            // use long to avoid overflow
            long pos = 1000L * position / mDuration;
            mHolderTopView.setProgress((int) pos);
        }
    }

    protected void generateThumbPlaceholder() {
        // The frame placeholder is only generated below API 23
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return;
        }
        if (thumbPreview == null) {
            return;
        }
        // Extracts the frame at stopPosition asynchronously; the callback receives the path of the
        // image file as a String, decodes it and shows it instead of the video view. A null result
        // is only logged.
        VideoEditor.getInstance(getApplicationContext())
                .extractFrame(filePath, stopPosition, new VideoEditorProtocol.EditCompleteCallback() {
            @Override
            @SuppressLint("WrongConstant")
            public void onComplete(Object object) {
                if (object != null) {
                    thumbPreview.setImageBitmap(BitmapFactory.decodeFile(
                            (String) object));
                    thumbPreview.setVisibility(View.VISIBLE);
                    videoView.setVisibility(View.GONE);
                } else {
                    Log.e("VideoEditorActivity", "No frame found!");
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Called once per prepared player, after the layout steps and before the seek bar is rewound.
     */
    protected void onVideoPrepared() {
        // Extending classes override
        generateThumbPlaceholder();
    }

    protected void onSeekStopped() {
        // Extending classes override
    }

    /**
     * Stops, detaches and releases the player before dropping it, and removes every message and
     * runnable from the handler whether or not a player existed.
     */
    protected void clearVideo() {
        // Clear the media player
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.setSurface(null);
            mediaPlayer.setDisplay(null);
            mediaPlayer.reset();
            mediaPlayer.release();
        }
        mediaPlayer = null;
        isPlaying = false;
        mMessageHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Shows elapsed time 00:00 and the whole duration as remaining, posted to the UI thread
     * because it is called from the prepared callback.
     */
    protected void resetTimeRemaining() {
        if (mTextTime != null) {
            this.runOnUiThread(new Runnable() {
                public void run() {
                    mTextTime.setText("00:00");
                }
            });
        }

        if (mTextTimeRemaining != null) {
            this.runOnUiThread(new Runnable() {
                public void run() {
                    mTextTimeRemaining.setText("-" + TrimVideoUtils.stringForTime(mDuration));
                }
            });
        }
    }

    /**
     * layoutImmediately true sizes the view at once, as onResume does when the views are already
     * measured; false waits for the next layout pass of videoLayout and of the timeline before
     * sizing and loading thumbnails.
     */
    protected void loadVideo(final boolean layoutImmediately) {
        if (videoView == null || videoLayout == null) {
            return;
        }
        wasPaused = false;

        clearVideo();
        isPlaying = false;

        // Creation is delayed 500 ms after the old player is cleared; clearVideo drops a creation
        // still pending. MediaPlayer.create returns null when the file cannot be opened, and then
        // nothing further happens.
        mMessageHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Uri fileUri = Uri.parse(filePath);
                mediaPlayer = MediaPlayer.create(VideoEditorActivity.this, fileUri);
                if (mediaPlayer != null) {
                    // The media player is prepared before layout so the video size is known
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        public void onPrepared(MediaPlayer mp) {
                            // The listener removes itself so this setup runs only once for this
                            // player.
                            mediaPlayer.setOnPreparedListener(null);
                            mDuration = mediaPlayer.getDuration();
                            resetTimeRemaining();
                            if (layoutImmediately) {
                                // The texture may not exist yet; then onSurfaceTextureAvailable
                                // attaches the player once the listener below is registered.
                                SurfaceTexture surface = videoView.getSurfaceTexture();
                                if (surface != null) {
                                    mediaPlayer.setSurface(new Surface(surface));
                                }
                                updateVideoViewLayout();
                                if (mTimeLineView != null) {
                                    mTimeLineView.refreshThumbs(Uri.parse(filePath));
                                }
                            } else {
                                videoLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        // Each layout listener removes itself first, so it acts on
                                        // one layout pass only.
                                        videoLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                        updateVideoViewLayout();
                                    }
                                });
                                videoLayout.requestLayout();
                                if (mTimeLineView != null) {
                                    mTimeLineView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                        @Override
                                        public void onGlobalLayout() {
                                            mTimeLineView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                            mTimeLineView.refreshThumbs(Uri.parse(filePath));
                                        }
                                    });
                                    mTimeLineView.requestLayout();
                                }
                            }
                            onVideoPrepared();
                            setSeekBarPosition();
                            isPlaying = false;
                            // Registers this activity as surface listener only the first time, so
                            // later loads keep the same listener.
                            if (videoView.getSurfaceTextureListener() == null) {
                                videoView.setSurfaceTextureListener(VideoEditorActivity.this);
                            }
                        }
                    });
                }
            }
        }, 500);
    }

    /**
     * Fits the video inside videoLayout at its own aspect ratio. Example: a 1920x1080 video (1.78)
     * in a 1080x1500 layout (0.72) is wider than the layout, so it gets width 1080 and height 607.
     */
    protected void updateVideoViewLayout() {
        if (videoView == null || mediaPlayer == null) {
            return;
        }

        // Center the video layout
        int screenWidth = videoLayout.getMeasuredWidth();
        int screenHeight = videoLayout.getMeasuredHeight();
        float screenAspect = (float) screenWidth / screenHeight;
        ViewGroup.LayoutParams lp = videoView.getLayoutParams();

        float videoAspect = (float) mediaPlayer.getVideoWidth() / mediaPlayer.getVideoHeight();
        if (videoAspect >= 1.0f) { // Landscape
            if (videoAspect > screenAspect) {
                lp.width = screenWidth;
                lp.height = (int) (screenWidth / videoAspect);
            } else {
                lp.width = (int) (screenHeight * videoAspect);
                lp.height = screenHeight;
            }
        } else { // Portrait
            // A video wider than the screen's aspect fills the width, else the height. Example: a
            // 720x1280 video (0.5625) in a height of 1500 gives width 843.
            if (videoAspect > screenAspect) {
                lp.width = screenWidth;
                lp.height = (int) (screenWidth / videoAspect);
            } else {
                lp.width = (int) (screenHeight * videoAspect);
                lp.height = screenHeight;
            }
        }

        videoView.setLayoutParams(lp);
        // Asks the parent to lay out again so the new size of the video view takes effect.
        videoLayout.requestLayout();
    }

    /**
     * Releases the player and drops the dialog, so a later showProgressDialog builds a new one.
     */
    @Override
    protected void onPause() {
        super.onPause();

        clearVideo();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        wasPaused = true;
    }

    /**
     * The first resume after creation does not load, because wasPaused is still false; only a
     * return from onPause reloads, with immediate layout.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (wasPaused) {
            loadVideo(true);
        }
        wasPaused = false;
    }

    @SuppressLint("WrongConstant")
    protected void fadeOutPlayButton() {
        if (playButton != null) {
            final AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setDuration(500);
            playButton.startAnimation(anim);
            playButton.setVisibility(View.INVISIBLE);
        }
    }

    @SuppressLint("WrongConstant")
    protected void fadeInPlayButton() {
        if (playButton != null) {
            playButton.setVisibility(View.VISIBLE);
            final AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(500);
            playButton.startAnimation(anim);
        }
    }

    /**
     * Chooses by isVideoPlaying, so a video that reached its end is started again rather than
     * paused.
     */
    protected void togglePlayback() {
        if (isVideoPlaying()) {
            pauseVideo();
        } else {
            playVideo();
        }
    }

    @SuppressLint("WrongConstant")
    protected void playVideo() {
        if (videoView == null || mediaPlayer == null) {
            return;
        }
        Log.i("VideoEditorActivity", "Play");
        if (thumbPreview != null) {
            thumbPreview.setVisibility(View.GONE);
        }
        videoView.setVisibility(View.VISIBLE);
        videoView.setBackground(null);
        mediaPlayer.start();
        fadeOutPlayButton();
        if (mHolderTopView != null) {
            mMessageHandler.sendEmptyMessage(SHOW_PROGRESS);
        }
        isPlaying = true;
    }

    /**
     * stopPosition is read before pausing so the placeholder frame (below API 23) matches the
     * paused picture. The loop message is removed only if the player was playing; otherwise it has
     * already stopped itself.
     */
    protected void pauseVideo() {
        if (videoView == null || mediaPlayer == null) {
            return;
        }
        Log.i("VideoEditorActivity", "Pause");
        stopPosition = mediaPlayer.getCurrentPosition(); //stopPosition when pause is clicked
        generateThumbPlaceholder();
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            mMessageHandler.removeMessages(SHOW_PROGRESS);
        }
        fadeInPlayButton();
        isPlaying = false;
    }

    protected void seekTo(int msec) {
        seekTo(msec, null);
    }

    /**
     * stopPosition is updated even when no player exists, so a later placeholder uses the
     * requested time.
     */
    protected void seekTo(int msec, MediaPlayer.OnSeekCompleteListener seekListener) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(msec);
            if (seekListener != null) {
                mediaPlayer.setOnSeekCompleteListener(seekListener);
            }
        }
        stopPosition = msec;
    }

    protected void onPlayerIndicatorSeekChanged(int progress, boolean fromUser) {

        // Only user drags move the player; the progress loop's own setProgress calls would
        // otherwise seek the player back to where it already is.
        if (fromUser) {

            // Same mapping as the seek bar listener: progress 250 of an mDuration of 120000 gives
            // 30000 ms.
            int position = (int) ((long) mDuration * progress / 1000L);
            seekTo(position);

        }
    }

    protected void onPlayerIndicatorSeekStart() {
        pauseVideo();
        notifyProgressUpdate(false);
    }

    /**
     * Seeks to the released position with a one-shot listener that removes itself when the seek
     * completes.
     */
    protected void onPlayerIndicatorSeekStop(final SeekBar seekBar) {
        pauseVideo();

        int position = (int) ((long) mDuration * seekBar.getProgress() / 1000L);
        seekTo(position, new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                mp.setOnSeekCompleteListener(null);
                notifyProgressUpdate(false);
            }
        });

    }

    /**
     * Holds the activity weakly so pending messages do not keep a closed activity alive. Each
     * message pushes the position to the listeners and posts the next one 15 ms later while the
     * player plays, so the loop ends by itself on pause, at the end, or when clearVideo drops the
     * player.
     */
    protected static class MessageHandler extends Handler {

        private final WeakReference<VideoEditorActivity> mView;

        MessageHandler(VideoEditorActivity view) {
            mView = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoEditorActivity view = mView.get();
            if (view == null || view.mediaPlayer == null) {
                return;
            }

            view.notifyProgressUpdate(true);
            if (view.mediaPlayer.isPlaying()) {
                sendEmptyMessageDelayed(SHOW_PROGRESS, 15);
            }
        }
    }

    /**
     * Listeners receive the position in ms, the duration and a whole-number percentage from
     * integer division: 30000 * 100 / 120000 gives 25.
     */
    protected void notifyProgressUpdate(boolean all) {
        if (mediaPlayer == null) {
            return;
        }

        int position = mediaPlayer.getCurrentPosition();
        float currProgress = position * 100 / mDuration;

        if (all) {
            for (OnProgressVideoListener item : mListeners) {
                item.updateProgress(position, mDuration, currProgress);
            }
        }

    }

    /**
     * Shows elapsed and remaining time: position 30000 with mDuration 120000 shows 30000 ms
     * elapsed and 90000 ms remaining, formatted by TrimVideoUtils.stringForTime, with a minus sign
     * before the remaining time.
     */
    protected void setTimeVideo(int position) {
        if (mTextTime != null) {
            mTextTime.setText(TrimVideoUtils.stringForTime(position));
        }
        if (mTextTimeRemaining != null) {
            mTextTimeRemaining.setText("-" + TrimVideoUtils.stringForTime(mDuration - position));
        }
    }

    /**
     * Routes an editing job's start, progress and finish to the shared progress dialog. Progress
     * text replaces the message and re-shows a hidden dialog, but nothing happens when there is no
     * dialog, as after onPause.
     */
    public class EditorProgressCallback implements VideoEditorProtocol.EditProgressCallback {

        @Override
        public void onProgress(final String progress) {
            VideoEditorActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    if (progressDialog != null) {
                        if (!progressDialog.isShowing()) {
                            progressDialog.show();
                        }
                        progressDialog.setMessage(progress);
                    }
                }
            });
        }

        @Override
        public void onStart(String message) {
            showProgressDialog(message);
        }

        @Override
        public void onFinish(String message) {
            hideProgressDialog();
        }
    }

    /**
     * The video as a plain path for ffmpeg; filePath may be a file:// Uri.
     */
    protected String getVideoPath() {
        return filePath.startsWith("file://") ? filePath.substring(7) : filePath;
    }

    /**
     * Hands an edited video back to the caller as "DESTURL" with RESULT_OK.
     */
    public class EditorCompleteCallback implements VideoEditorProtocol.EditCompleteCallback {

        /**
         * Expects the result object to be the output path as a String; the result is set before
         * finish so the calling activity receives it. A cancelled job leaves the activity open.
         */
        @Override
        public void onComplete(Object object) {
            Intent intent = new Intent();
            intent.putExtra("DESTURL", (String) object);
            setResult(RESULT_OK, intent);
            finish();
        }

        @Override
        public void onCancel() {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home or up button closes the activity, and the item is still passed on to the
        // superclass.
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
