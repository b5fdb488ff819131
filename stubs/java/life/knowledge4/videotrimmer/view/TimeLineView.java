/*
 * Stand-in for the video trimmer library's timeline (no registry here serves it): a strip of
 * frames taken evenly over the video and drawn side by side across the view's width.
 */
package life.knowledge4.videotrimmer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class TimeLineView extends View {

    private final List<Bitmap> thumbs = new ArrayList<>();

    public TimeLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void refreshThumbs(Uri videoUri) {
        thumbs.clear();
        int width = getWidth();
        int height = getHeight();
        if (width > 0 && height > 0) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(getContext(), videoUri);
                long durationUs = 1000L * Long.parseLong(
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                int count = (width + height - 1) / height;
                for (int i = 0; i < count; i++) {
                    Bitmap frame = retriever.getFrameAtTime(durationUs * i / count,
                            MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    if (frame != null) {
                        thumbs.add(Bitmap.createScaledBitmap(frame, height, height, false));
                    }
                }
            } catch (Exception e) {
                Log.w("TimeLineView", "No frames for " + videoUri + ": " + e);
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int x = 0;
        for (Bitmap thumb : thumbs) {
            canvas.drawBitmap(thumb, x, 0, null);
            x += thumb.getWidth();
        }
    }
}
