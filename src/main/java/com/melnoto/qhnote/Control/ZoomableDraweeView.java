/*
 * Keeps its own Matrix: pinches scale it around the gesture's focus point and one-finger drags
 * translate it. applyMatrix hands that Matrix to the view. The image starts fitted by FIT_CENTER,
 * and the first gesture switches the view to MATRIX mode. reset clears the Matrix and goes back to
 * FIT_CENTER, so the next gesture starts from the fitted image again.
 */
package com.melnoto.qhnote.Control;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view of a document page that can be zoomed with two fingers and moved with one;
 * reset() shows the whole image again.
 */
public class ZoomableDraweeView extends ImageView {

    private final Matrix FMatrix = new Matrix();
    private final ScaleGestureDetector FScaleDetector;
    /**
     * The last finger position, used to work out each drag step. It moves to the remaining finger
     * when another one lifts.
     */
    private float FLastX, FLastY;

    public ZoomableDraweeView(Context context) {
        this(context, null);
    }

    public ZoomableDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        FScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                FMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
                        detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
    }

    private void applyMatrix() {
        // On the first gesture, the fitted image matrix is combined with the gesture change
        // already stored in FMatrix. Without this, switching to MATRIX mode would drop the fit and
        // make the image jump.
        if (getScaleType() != ScaleType.MATRIX) {
            Matrix m = new Matrix(getImageMatrix());
            m.postConcat(FMatrix);
            FMatrix.set(m);
            setScaleType(ScaleType.MATRIX);
        }
        setImageMatrix(FMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event first so it can follow pinches.
        FScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                FLastX = event.getX();
                FLastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // A move pans the image only with one finger down and no pinch in progress. The
                // last position is updated in every case, so the next step is measured from here.
                if (event.getPointerCount() == 1 && !FScaleDetector.isInProgress()) {
                    FMatrix.postTranslate(event.getX() - FLastX, event.getY() - FLastY);
                    applyMatrix();
                }
                FLastX = event.getX();
                FLastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // With two fingers down, lifting index 0 leaves index 1 as the tracked finger, and
                // lifting any other index leaves index 0. This stops a jump when dragging
                // continues with one finger.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                FLastX = event.getX(remaining);
                FLastY = event.getY(remaining);
                break;
        }
        // Every touch is consumed, so the view keeps receiving the rest of each gesture.
        return true;
    }

    public void reset() {
        FMatrix.reset();
        setScaleType(ScaleType.FIT_CENTER);
    }
}
