/*
 * Lets the user choose a start and an end, in milliseconds, on two seek bars that sit over the
 * base class's video player, and shows both as times. On Done it passes that range to
 * VideoEditor.trim, together with the base class's progress and completion callbacks. onCreate
 * puts the layout's views into the base class fields and into the two bars and labels, and only
 * then wires the listeners and loads the video. onVideoPrepared sizes both bars to the duration
 * once that is known.
 */
package com.raltania.videopename.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.raltania.videopename.R;
import com.raltania.videopename.utils.VideoEditor;

import life.knowledge4.videotrimmer.utils.TrimVideoUtils;
import life.knowledge4.videotrimmer.view.TimeLineView;

/**
 * Plays the video at "EXTRA_VIDEO_PATH" and cuts out the part between a chosen start and end.
 * Done returns the new file as "DESTURL"; Cancel returns RESULT_CANCELED.
 */
public class TrimmerActivity extends VideoEditorActivity {

    /**
     * Once the video is prepared, both bars run from 0 to its duration in ms: seekStart's value is
     * where the cut begins and seekEnd's is where it ends.
     */
    private SeekBar seekStart, seekEnd;
    private TextView textStart, textEnd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_trimmer);

        filePath = getIntent().getStringExtra("EXTRA_VIDEO_PATH");

        videoContainer = (LinearLayout) findViewById(R.id.videoContainer);
        videoView = (TextureView) findViewById(R.id.videoView);
        playButton = (Button) findViewById(R.id.btPlay);
        videoLayout = (RelativeLayout) findViewById(R.id.videoLayout);
        cancelButton = (ImageView) findViewById(R.id.btCancel);
        doneButton = (ImageView) findViewById(R.id.btDone);
        mTimeLineView = (TimeLineView) findViewById(R.id.timeLineView);
        mHolderTopView = (SeekBar) findViewById(R.id.handlerTop);
        // The views must be found before setUpListeners, which attaches listeners to seekStart,
        // seekEnd, doneButton and cancelButton.
        seekStart = (SeekBar) findViewById(R.id.seekStart);
        seekEnd = (SeekBar) findViewById(R.id.seekEnd);
        textStart = (TextView) findViewById(R.id.textStart);
        textEnd = (TextView) findViewById(R.id.textEnd);

        setUpListeners();
        setUpMargins();
        loadVideo(false);
    }

    @Override
    protected void setUpListeners() {
        super.setUpListeners();

        // Both bars count milliseconds (their max is the duration); moving one shows that frame.
        SeekBar.OnSeekBarChangeListener rangeListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This runs for changes made in code as well, so the setProgress calls in
                // onVideoPrepared refresh the labels; only a drag by the user moves the video.
                showRange();
                if (fromUser) {
                    seekTo(progress);
                    setProgressBarPosition(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Playback stops as soon as a drag starts.
                pauseVideo();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        // One listener serves both bars: showRange reads both of them, and seekTo uses whichever
        // bar moved.
        seekStart.setOnSeekBarChangeListener(rangeListener);
        seekEnd.setOnSeekBarChangeListener(rangeListener);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDoneClicked();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED, new Intent());
                finish();
            }
        });
    }

    @Override
    protected void onVideoPrepared() {
        super.onVideoPrepared();
        // The whole video is chosen at first; a reload after a pause keeps the choice.
        if (seekEnd.getMax() != mDuration) {
            // For example, on the first prepare of an 8000 ms clip the layout's max differs from
            // 8000, so the range becomes 0–8000; a later prepare of the same 8000 ms clip leaves
            // the user's range alone.
            seekStart.setMax(mDuration);
            seekEnd.setMax(mDuration);
            // The max is set before the progress because setProgress clamps to the current max;
            // with an old max of 100, setProgress(8000) would stay at 100.
            seekStart.setProgress(0);
            seekEnd.setProgress(mDuration);
        }
        // The labels refresh even when the existing range is kept.
        showRange();
    }

    private void showRange() {
        textStart.setText(getString(R.string.start_at, TrimVideoUtils.stringForTime(seekStart.getProgress())));
        textEnd.setText(getString(R.string.end_at, TrimVideoUtils.stringForTime(seekEnd.getProgress())));
    }

    private void onDoneClicked() {
        int start = seekStart.getProgress();
        int end = seekEnd.getProgress();
        // An equal start and end counts too, because a zero-length cut is rejected.
        if (end <= start) {
            Toast.makeText(this, R.string.end_after_start, Toast.LENGTH_SHORT).show();
            return;
        }
        // Float division keeps the fractions: start 2500 and end 7000 give a start of 2.5 s and a
        // length of 4.5 s.
        pauseVideo();
        // trim takes the start and the length in seconds.
        VideoEditor.getInstance(getApplicationContext()).trim(getVideoPath(), start / 1000f, (end - start) / 1000f,
                new EditorProgressCallback(), new EditorCompleteCallback());
    }
}
