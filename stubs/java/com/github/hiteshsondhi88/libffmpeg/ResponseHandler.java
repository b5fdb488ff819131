/*
 * Stand-in for the Android ffmpeg wrapper's callback base (see FFmpeg.java): empty methods to
 * override.
 */
package com.github.hiteshsondhi88.libffmpeg;

public class ResponseHandler {

    public void onStart() {
    }

    public void onFinish() {
    }
}
