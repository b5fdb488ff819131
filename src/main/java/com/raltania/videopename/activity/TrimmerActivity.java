package com.raltania.videopename.activity;

// Placeholder until the trimmer lands.
public class TrimmerActivity extends VideoEditorActivity {
}
