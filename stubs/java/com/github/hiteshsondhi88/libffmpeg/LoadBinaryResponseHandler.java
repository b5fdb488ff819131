/*
 * Stand-in for the Android ffmpeg wrapper's load callback (see FFmpeg.java).
 */
package com.github.hiteshsondhi88.libffmpeg;

public class LoadBinaryResponseHandler extends ResponseHandler {

    public void onSuccess() {
    }

    public void onFailure() {
    }
}
