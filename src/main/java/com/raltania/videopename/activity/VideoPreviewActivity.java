/*
 * Shows one video for preview, lets the user send it to a trimming screen or a text screen, and
 * hands the final path back to its caller. The path arrives in EXTRA_VIDEO_PATH and is kept in the
 * inherited filePath. Each child screen gets that path and may return a new one under DESTURL,
 * which replaces filePath and reloads the player. shouldDeleteCurrentFile starts false and turns
 * true after the first replacement, so the first file shown is kept while later replaced files may
 * be deleted. Done returns filePath with RESULT_OK, and cancel returns RESULT_CANCELED.
 */
package com.raltania.videopename.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.raltania.videopename.R;

import java.io.File;

import life.knowledge4.videotrimmer.view.TimeLineView;

public class VideoPreviewActivity extends VideoEditorActivity {

    TextView trimvideo, addtext;
    private TextView previewViewLabel;
    private boolean shouldDeleteCurrentFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_videopreview);

        // get intent extra data
        Intent extraIntent = getIntent();
        if (extraIntent != null) {
            // If the intent lacks this extra, getStringExtra gives null and filePath becomes null.
            filePath = extraIntent.getStringExtra("EXTRA_VIDEO_PATH");
        }

        shouldDeleteCurrentFile = false;

        videoContainer = (LinearLayout) findViewById(R.id.videoContainer);
        videoView = (TextureView) findViewById(R.id.videoView);
        playButton = (Button) findViewById(R.id.btPlay);
        videoLayout = (RelativeLayout) findViewById(R.id.videoLayout);
        previewViewLabel = (TextView) findViewById(R.id.previewViewLabel);
        cancelButton = (ImageView) findViewById(R.id.btCancel);
        doneButton = (ImageView) findViewById(R.id.btDone);

        /***  Trimmer WIdget **/

        mTimeLineView = (TimeLineView) findViewById(R.id.timeLineView);
        mHolderTopView = (SeekBar) findViewById(R.id.handlerTop);

        mTextTime = (TextView) findViewById(R.id.textTime);
        mTextTimeRemaining = (TextView) findViewById(R.id.textTimeRemaining);
        thumbPreview = (ImageView) findViewById(R.id.thumbPreview);
        trimvideo = (TextView) findViewById(R.id.trimvideo);
        addtext = (TextView) findViewById(R.id.addtext);
        trimvideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startTrimActivity(filePath);
            }
        });
        addtext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startVideoPeNameActivity(filePath);
            }
        });
        // This must follow the findViewById calls above, because the listeners set here
        // dereference doneButton and cancelButton.
        setUpListeners();
        setUpMargins();
        loadVideo(false);
    }

    @Override
    protected void setUpListeners() {
        super.setUpListeners();

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDoneClicked();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCancelClicked();
            }
        });
    }


    private void onDoneClicked() {
        Intent intent = new Intent();
        intent.putExtra("DESTURL", filePath);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void onCancelClicked() {
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    /*Trimming is only offered for videos longer than one second*/

    @SuppressLint("WrongConstant")
    @Override
    protected void onVideoPrepared() {
        super.onVideoPrepared();
        // A duration of exactly 1000 still hides the trim option because the test is inclusive;
        // 1001 shows it.
        if (mDuration <= 1000) {
            trimvideo.setVisibility(View.GONE);
        } else {
            trimvideo.setVisibility(View.VISIBLE);
        }

    }

    private void startTrimActivity(String url) {
        Intent intent = new Intent(this, TrimmerActivity.class);
        intent.putExtra("EXTRA_VIDEO_PATH", url);

        // Request code 4000 marks the trim screen and 4002 marks the text screen below; both land
        // in the shared case list of onActivityResult.
        startActivityForResult(intent, 4000);
    }

    private void startVideoPeNameActivity(String url) {
        Intent intent = new Intent(this, VideoPeNameActivity.class);
        intent.putExtra("EXTRA_VIDEO_PATH", url);

        startActivityForResult(intent, 4002);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        // Only 4000 and 4002 are started in this class. Any code outside the listed set is
        // ignored. The result code is not consulted, so any returned intent carrying DESTURL is
        // applied.
        switch (requestCode) {
            case 4000:
            case 4001:
            case 4002:
            case 4003:
            case 4004:
            case 4005:
            case 4006:
            case 4007:
            case 4008:
            case 4011:
                if (imageReturnedIntent != null) {
                    String destLink = imageReturnedIntent.getStringExtra("DESTURL");
                    if (destLink != null) {
                        Log.e("VideoPreview", "Returned file: " + destLink);
                        if (!destLink.contains("file://")) {
                            destLink = "file://" + destLink;
                        }

                        // This is false on the first return, so the first file is never deleted
                        // here. From then on, the file named by getVideoPath() is deleted before
                        // filePath moves on.
                        if (shouldDeleteCurrentFile) {
                            File file = new File(getVideoPath());
                            if (file.exists()) {
                                file.delete();
                            }
                        }

                        filePath = destLink;
                        shouldDeleteCurrentFile = true;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadVideo(true);
                            }
                        });
                    }
                }
                break;
        }
    }
}
