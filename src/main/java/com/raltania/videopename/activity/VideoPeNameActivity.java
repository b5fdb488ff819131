/*
 * Previews the typed name as a TextView over the video and lets the user switch between
 * per-language font lists and between colours. Every one of these choices acts directly on
 * nameView, so the preview is exactly what gets drawn. On Done, nameView is drawn into a
 * transparent PNG the size of a video frame, and that PNG goes with the video path to
 * VideoEditor.videopename. The font and colour adapters are told which entry was chosen. The
 * static languageKeyboard is set before each new FontAdapter is built.
 */
package com.raltania.videopename.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raltania.videopename.R;
import com.raltania.videopename.adapter.ColorAdapter;
import com.raltania.videopename.adapter.FontAdapter;
import com.raltania.videopename.utils.VideoEditor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows the typed name over the video at "EXTRA_VIDEO_PATH" in the chosen font and colour. Done
 * writes the name into the video and returns the new file as "DESTURL".
 */
public class VideoPeNameActivity extends VideoEditorActivity {

    /** "english", "hindi" or "gujarati"; FontAdapter picks its sample letter by it. */
    public static String languageKeyboard = "english";

    private EditText etName;
    private TextView nameView;
    private RecyclerView rvFonts;
    /**
     * Asset paths of the current language's fonts. The array is replaced on every language switch,
     * so the positions fontAdapter reports index the current array.
     */
    private String[] fonts;
    /**
     * Colour strings that Color.parseColor reads; loaded once, and indexed by the positions
     * colorAdapter reports.
     */
    private String[] colors;
    private FontAdapter fontAdapter;
    private ColorAdapter colorAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_videopename);

        filePath = getIntent().getStringExtra("EXTRA_VIDEO_PATH");

        videoContainer = (LinearLayout) findViewById(R.id.videoContainer);
        videoView = (TextureView) findViewById(R.id.videoView);
        playButton = (Button) findViewById(R.id.btPlay);
        videoLayout = (RelativeLayout) findViewById(R.id.videoLayout);
        doneButton = (ImageView) findViewById(R.id.btDone);
        nameView = (TextView) findViewById(R.id.nameView);
        etName = (EditText) findViewById(R.id.etName);

        etName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit is mirrored onto nameView, so the preview and the drawn sticker carry
                // the same text.
                nameView.setText(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        rvFonts = (RecyclerView) findViewById(R.id.rvFonts);
        rvFonts.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // rvFonts needs its layout manager first, because setLanguage attaches a new adapter to
        // it; English fonts are shown at the start.
        setLanguage("english", R.array.fonts_english);
        setLanguageButton(R.id.langEnglish, "english", R.array.fonts_english);
        setLanguageButton(R.id.langHindi, "hindi", R.array.fonts_hindi);
        setLanguageButton(R.id.langGujarati, "gujarati", R.array.fonts_gujarati);

        colors = getResources().getStringArray(R.array.text_colors);
        colorAdapter = new ColorAdapter(this, new ColorAdapter.OnrvtextcolorItemClick() {
            @Override
            public void OnTextColorItemClick(int position) {
                selectColor(position);
            }
        }, colors);
        RecyclerView rvColors = (RecyclerView) findViewById(R.id.rvColors);
        rvColors.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rvColors.setAdapter(colorAdapter);
        // This call comes after colorAdapter exists, because selectColor marks the chosen entry on
        // it.
        selectColor(0);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDoneClicked();
            }
        });

        setUpListeners();
        loadVideo(false);
    }

    private void setLanguageButton(int id, final String language, final int fontsId) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setLanguage(language, fontsId);
            }
        });
    }

    /** Shows the fonts of a language, its first one chosen. */
    private void setLanguage(String language, int fontsId) {
        // This value is set before the FontAdapter is built, because that adapter picks its sample
        // letter from it.
        languageKeyboard = language;
        fonts = getResources().getStringArray(fontsId);
        // A new adapter is built on each switch because the font array changes.
        fontAdapter = new FontAdapter(this, new FontAdapter.OnrvtextfontItemClick() {
            @Override
            public void OnTextFontItemClick(int position) {
                selectFont(position);
            }
        }, fonts);
        rvFonts.setAdapter(fontAdapter);
        // This comes after fontAdapter is replaced, so the first font is marked on the new list.
        selectFont(0);
    }

    private void selectFont(int position) {
        nameView.setTypeface(Typeface.createFromAsset(getAssets(), fonts[position]));
        fontAdapter.selectFont(fonts[position]);
    }

    private void selectColor(int position) {
        nameView.setTextColor(Color.parseColor(colors[position]));
        colorAdapter.selectColor(colors[position]);
    }

    private void onDoneClicked() {
        // A name of only spaces counts as empty.
        if (etName.getText().toString().trim().isEmpty()) {
            Toast.makeText(this, R.string.type_name, Toast.LENGTH_SHORT).show();
            return;
        }
        // Without a player there are no frame dimensions to size the sticker.
        if (mediaPlayer == null) {
            return;
        }
        pauseVideo();
        // The sticker is the size of a video frame; the name is drawn as the preview shows it,
        // scaled from the shown video to the frame's pixels.
        int width = mediaPlayer.getVideoWidth();
        int height = mediaPlayer.getVideoHeight();
        Bitmap sticker = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(sticker);
        // Example: a 1280-wide video shown in a 640-px-wide view gives a scale of 2, so a name at
        // (40, 30) inside the view lands at (80, 60) on the sticker. The translate comes after the
        // scale, so its offsets stay in view pixels.
        float scale = (float) width / videoView.getWidth();
        canvas.scale(scale, scale);
        canvas.translate(nameView.getLeft() - videoView.getLeft(), nameView.getTop() - videoView.getTop());
        // The view draws from its own top-left corner; the translate moves that corner to where
        // the name sits over the video.
        nameView.draw(canvas);
        // The file name is fixed, so each Done overwrites the previous sticker.
        File stickerFile = new File(getCacheDir(), "name_sticker.png");
        try {
            FileOutputStream out = new FileOutputStream(stickerFile);
            try {
                // PNG keeps the alpha channel, so everything outside the name stays transparent;
                // the quality argument is ignored for PNG.
                sticker.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.e("VideoPeNameActivity", "Sticker not saved: " + e.getLocalizedMessage());
            // If the sticker cannot be written, no edit starts.
            return;
        }
        VideoEditor.getInstance(getApplicationContext()).videopename(getVideoPath(), stickerFile.getAbsolutePath(),
                new EditorProgressCallback(), new EditorCompleteCallback());
    }
}
