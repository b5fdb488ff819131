/*
 * Stand-in for the Android ffmpeg wrapper's command callback (see FFmpeg.java).
 */
package com.github.hiteshsondhi88.libffmpeg;

public class ExecuteBinaryResponseHandler extends ResponseHandler {

    public void onSuccess(String message) {
    }

    public void onProgress(String message) {
    }

    public void onFailure(String message) {
    }

    /** Called instead of onSuccess or onFailure when cancelRunningProcesses ended the command. */
    public void onCancelled() {
    }
}
