/*
 * Draws the image through three matrices. The base matrix fits the image to the view, the zoom
 * matrix holds the user's pinch and drag, and the draw matrix combines them. After every change
 * the combination is clamped so the image stays in place. A new frame or a new bitmap refits the
 * image and resets the zoom. Touches go to the scale detector first, and a move pans only while no
 * pinch is in progress.
 */
package net.dorrilin.common;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its image in the view and lets the user pinch to zoom (between 1 and the
 * maximum zoom) and drag the zoomed image, which is kept inside the view.
 */
public class TouchImageView extends ImageView {
    /**
     * Maps the image's intrinsic size into the view, centred, with its aspect ratio kept.
     */
    private final Matrix baseMatrix = new Matrix();
    /**
     * The user's scale and offset in view coordinates, applied after the base matrix; applyMatrix
     * adds its clamping shift here so that the shift carries into the next gesture.
     */
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private float maxZoom = 3F;
    /**
     * The total scale held in zoomMatrix, kept between 1 and maxZoom.
     */
    private float zoom = 1F;
    /**
     * The last pointer position, from which each drag step is measured.
     */
    private float lastX, lastY;
    private ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The MATRIX scale type is needed for setImageMatrix to take effect.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the target zoom and converts it to a step: at zoom 2.5 with maxZoom 3, a
                // scale factor of 1.4 targets 3.5, which is clamped to 3, giving a step of 1.2.
                float factor = Math.max(1F, Math.min(maxZoom, zoom * detector.getScaleFactor())) / zoom;
                zoom *= factor;
                // Scaling around the focus keeps the point under the fingers in place.
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
    }

    /**
     * The current zoom is not changed here; a zoom above the new maximum is pulled down at the
     * next pinch step.
     */
    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        // Refitting here covers the first layout, when the view finally has a size, and it resets
        // the zoom on every later frame change.
        boolean changed = super.setFrame(l, t, r, b);
        fitImage();
        return changed;
    }

    @Override
    public void setImageBitmap(android.graphics.Bitmap bm) {
        super.setImageBitmap(bm);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, so isInProgress is current when the move below
        // checks it.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress()) {
                    // The drag is the change since the last event; applyMatrix then clamps it.
                    zoomMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    applyMatrix();
                }
                // The position is updated during a pinch as well, so a drag that follows a pinch
                // doesn't jump.
                lastX = event.getX();
                lastY = event.getY();
                break;
        }
        return true;
    }

    /** Centres the whole image in the view and resets the zoom. */
    private void fitImage() {
        // Nothing is fitted until there is both a drawable and a size; setFrame calls this again
        // after layout.
        if (getDrawable() == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        RectF image = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        // For example, a 200x100 image in a 400x400 view is scaled by 2 to 400x200, with its top
        // at 100.
        baseMatrix.setRectToRect(image, new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        zoomMatrix.reset();
        zoom = 1F;
        applyMatrix();
    }

    /** Keeps the zoomed image covering the view (or centred where it is smaller) and draws it. */
    private void applyMatrix() {
        if (getDrawable() == null) {
            return;
        }
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        RectF r = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        drawMatrix.mapRect(r);
        // An image narrower than the view is centred: width 300 at left 20 in a 400-wide view
        // gives dx 30. A wider one has its gaps closed: left -450 and right 350 give dx 50, moving
        // it to -400..400.
        float dx = r.width() <= getWidth() ? (getWidth() - r.width()) / 2 - r.left
                : Math.min(0, -r.left) + Math.max(0, getWidth() - r.right);
        float dy = r.height() <= getHeight() ? (getHeight() - r.height()) / 2 - r.top
                : Math.min(0, -r.top) + Math.max(0, getHeight() - r.bottom);
        // The shift goes into both matrices, so it is drawn now and kept for the next gesture.
        zoomMatrix.postTranslate(dx, dy);
        drawMatrix.postTranslate(dx, dy);
        setImageMatrix(drawMatrix);
    }
}
