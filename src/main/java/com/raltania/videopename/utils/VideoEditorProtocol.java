/*
 * Groups callback interfaces for editing jobs: start, progress and finish messages, a completion
 * result or a cancel, and bitmaps as they are produced.
 */
package com.raltania.videopename.utils;

import android.graphics.Bitmap;

/**
 * Callbacks that VideoEditor reports its jobs through.
 */
public class VideoEditorProtocol {

    public interface EditCompleteCallback {
        void onComplete(Object object);

        void onCancel();
    }

    public interface EditProgressCallback {
        void onProgress(String progress);

        void onStart(String message);

        void onFinish(String message);
    }

    public interface ImageProgressCallback {
        void onProgress(Bitmap bitmap);
    }
}
