package com.raltania.videopename.activity;

// Placeholder until the name screen lands.
public class VideoPeNameActivity extends VideoEditorActivity {
    public static String languageKeyboard = "english";
}
