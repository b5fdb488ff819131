package com.raltania.videopename;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/** Screens as a user sees them, laid out at the size robolectric.properties sets. */
public final class TestScreen {

    private TestScreen() {
    }

    /**
     * Taps the centre of the label drawn over a control (the control's sibling in its frame),
     * after checking that the control covers the label and shows its colour under it.
     */
    public static void tapLabel(View control, int colorRes) {
        View label = ((ViewGroup) control.getParent()).getChildAt(1);
        int[] c = new int[2];
        int[] l = new int[2];
        control.getLocationInWindow(c);
        label.getLocationInWindow(l);
        assertTrue("control covers its label", label.getWidth() > 0 && c[0] <= l[0] && c[1] <= l[1]
                && c[0] + control.getWidth() >= l[0] + label.getWidth()
                && c[1] + control.getHeight() >= l[1] + label.getHeight());

        View screen = control.getRootView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        assertEquals(control.getContext().getColor(colorRes),
                picture.getPixel(l[0] + label.getPaddingLeft() / 2, l[1] + label.getHeight() / 2));

        tap(screen, l[0] + label.getWidth() / 2f, l[1] + label.getHeight() / 2f);
    }

    /** Puts a finger down and lifts it at a point of the screen, in window coordinates. */
    public static void tap(View screen, float x, float y) {
        long time = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
            screen.dispatchTouchEvent(event);
            event.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
