package com.raltania.videopename.splash_exit.activity;

import android.support.v7.app.AppCompatActivity;

// Placeholder until the home screen lands.
public class SecondActivity extends AppCompatActivity {
}
