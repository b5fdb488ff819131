package com.raltania.videopename.splash_exit.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.raltania.videopename.R;
import com.raltania.videopename.activity.VideoPreviewActivity;
import com.raltania.videopename.splash_exit.adapter.MycreationAdapter;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Home screen: picks a video for VideoPreviewActivity, keeps each video it returns in the
 * "My Creation" folder and lists that folder, where a video can be opened, shared or deleted.
 * Back asks ExitActivity, and its RESULT_OK closes the app.
 */
public class SecondActivity extends AppCompatActivity implements MycreationAdapter.OnrvgalleyItemClick {

    private static final int PICK_VIDEO = 100;
    private static final int PREVIEW_VIDEO = 101;
    private static final int EXIT = 102;

    private RecyclerView rv_mycreation;
    private MycreationAdapter objMycreationAdapter;
    private ArrayList<String> videoList = new ArrayList<>();
    private File creationFolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_second);

        // App-specific storage needs no permission; res/xml/file_paths.xml shares it.
        File root = getExternalFilesDir(null);
        creationFolder = new File(root != null ? root : getFilesDir(), "My Creation");
        creationFolder.mkdirs();

        rv_mycreation = (RecyclerView) findViewById(R.id.rv_mycreation);
        rv_mycreation.setLayoutManager(new LinearLayoutManager(this));
        objMycreationAdapter = new MycreationAdapter(SecondActivity.this, SecondActivity.this, videoList);
        rv_mycreation.setAdapter(objMycreationAdapter);
        loadCreations();

        findViewById(R.id.btn_pick_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("video/*");
                startActivityForResult(intent, PICK_VIDEO);
            }
        });
    }

    /**
     * Lists the folder newest first (files are named by the time they were kept) and rebinds
     * every row, so the positions the adapter reports match videoList again.
     */
    private void loadCreations() {
        videoList.clear();
        File[] files = creationFolder.listFiles();
        if (files != null) {
            for (File file : files) {
                videoList.add(file.getAbsolutePath());
            }
        }
        Collections.sort(videoList, Collections.<String>reverseOrder());
        objMycreationAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == EXIT) {
            if (resultCode == RESULT_OK) {
                finishAffinity();
            }
            return;
        }
        // A cancelled pick or preview keeps nothing.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        try {
            if (requestCode == PICK_VIDEO && data.getData() != null) {
                // ffmpeg needs a file path, so the picked content is copied into the cache first.
                File picked = File.createTempFile("picked", ".mp4", getCacheDir());
                FileUtils.copyInputStreamToFile(getContentResolver().openInputStream(data.getData()), picked);
                Intent intent = new Intent(SecondActivity.this, VideoPreviewActivity.class);
                intent.putExtra("EXTRA_VIDEO_PATH", picked.getAbsolutePath());
                startActivityForResult(intent, PREVIEW_VIDEO);
            } else if (requestCode == PREVIEW_VIDEO && data.getStringExtra("DESTURL") != null) {
                // VideoPreviewActivity may hand back a file:// path.
                File video = new File(data.getStringExtra("DESTURL").replace("file://", ""));
                FileUtils.copyFile(video, new File(creationFolder, "VID_" + System.currentTimeMillis() + ".mp4"));
                loadCreations();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Other apps get a content Uri: on Android 7 and later a file:// Uri leaving the app throws
     * FileUriExposedException.
     */
    private Uri getVideoUri(int position) {
        return FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(videoList.get(position)));
    }

    @Override
    public void OnGalleyImageItemClick(int postion) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(getVideoUri(postion), "video/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    @Override
    public void OnGalleyShareItemClick(int postion) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/*");
        intent.putExtra(Intent.EXTRA_STREAM, getVideoUri(postion));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }

    @Override
    public void OnGalleyDeleteItemClick(int postion) {
        new File(videoList.get(postion)).delete();
        videoList.remove(postion);
        objMycreationAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        startActivityForResult(new Intent(SecondActivity.this, ExitActivity.class), EXIT);
    }
}
