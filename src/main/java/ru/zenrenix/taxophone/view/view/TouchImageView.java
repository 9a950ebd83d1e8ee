/*
 * Shows an image through an image matrix this view owns, so it can be zoomed with two fingers and
 * panned while zoomed. Setting an image, a size change or a double tap resets the matrix to fit
 * the whole image, centred, and sets the zoom back to 1. A pinch scales the matrix around the
 * fingers, clamped so the zoom stays between 1 and maxZoom. A drag moves it only while zoomed in.
 * After each gesture, applyMatrix shifts the image so it either covers the view or is centred in
 * it.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image that fits the view and can be zoomed with two fingers (up to the maximum zoom) and
 * moved while zoomed. A double tap returns it to the fitted size.
 */
public class TouchImageView extends AppCompatImageView {

    /**
     * Built up in place by every gesture and the reset, then handed to the view with
     * setImageMatrix.
     */
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private float maxZoom = 3f;
    /**
     * The scale relative to the fitted image, where 1 means fitted; the pinch clamp and the pan
     * check both read it.
     */
    private float zoom = 1f;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ImageView uses the image matrix only with the MATRIX scale type, so without this the
        // gestures would not move the picture.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the step so the zoom stays in range. At zoom 2 with maxZoom 3, a raw
                // factor of 2 becomes min(2, 1.5) = 1.5, giving zoom 3. A raw factor of 0.2
                // becomes max(0.5, 0.2) = 0.5, giving zoom 1.
                float factor = Math.max(1f / zoom, Math.min(detector.getScaleFactor(), maxZoom / zoom));
                zoom *= factor;
                // Scaling about the focus keeps the point between the fingers in place, before
                // applyMatrix corrects the edges.
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // At the fitted size a drag does nothing, but the event is still consumed.
                if (zoom > 1f) {
                    // The detector reports the distance from the previous point to the current
                    // one, so the move is its negation.
                    matrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                resetZoom();
                return true;
            }
        });
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    /**
     * Shows the whole image, centred in the view.
     */
    public void resetZoom() {
        zoom = 1f;
        Drawable drawable = getDrawable();
        // With no drawable, or before layout has given a size, the matrix is just cleared;
        // onSizeChanged runs this again once the size is known.
        if (drawable == null || getWidth() == 0 || getHeight() == 0) {
            matrix.reset();
        } else {
            RectF image = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            RectF view = new RectF(0, 0, getWidth(), getHeight());
            // CENTER keeps the aspect ratio, fits the whole image inside the view and centres it.
            matrix.setRectToRect(image, view, Matrix.ScaleToFit.CENTER);
        }
        setImageMatrix(matrix);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        resetZoom();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The superclass constructor can set a drawable, for example from an src attribute, before
        // this class's fields are assigned, so the matrix may still be null here.
        if (matrix != null) {
            resetZoom();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Any size change refits the image, so the current zoom and pan are dropped.
        resetZoom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, so a pinch and a drag or double tap are tracked side by
        // side; returning true keeps the rest of the gesture coming to this view.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Keeps the zoomed image over the view: it is never moved so far that an edge leaves a gap
     * it could cover.
     */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            // Maps the image bounds into view coordinates under the current matrix.
            matrix.mapRect(bounds);
            matrix.postTranslate(correction(bounds.left, bounds.right, getWidth()),
                    correction(bounds.top, bounds.bottom, getHeight()));
        }
        setImageMatrix(matrix);
    }

    /**
     * Returns the shift along one axis. With a view size of 1000 and an image from 100 to 700, it
     * fits, so the shift is (1000 - 600) / 2 - 100 = 100, centring it at 200..800. An image from
     * 50 to 1550 is shifted by -50. An image from -800 to 700 is shifted by 300 so its end meets
     * the edge.
     */
    private static float correction(float start, float end, int size) {
        float length = end - start;
        if (length <= size) {
            return (size - length) / 2f - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        // The image already covers both edges, so it is left where it is.
        return 0f;
    }
}
