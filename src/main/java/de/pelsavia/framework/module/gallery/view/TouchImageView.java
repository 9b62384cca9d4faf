/*
 * One Matrix holds the whole image transform, and zoom tracks the scale relative to the
 * fit-to-view scale. The pinch and gesture detectors change the matrix only by relative scaling or
 * translation. applyMatrix then pulls the result back to the view edges and hands it to the
 * ImageView. setZoom rebuilds the matrix from the fit scale, so it runs again whenever the
 * drawable or the view size changes.
 */
package de.pelsavia.framework.module.gallery.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Ein zoombares ImageView für die Galerie: Zoom per Pinch und Doppeltipp, Verschieben mit einem
 * Finger, ein einfacher Tipp löst den OnClickListener aus. Bei Zoom 1 wird das Bild eingepasst
 * und zentriert; ist das Bild kleiner als die Ansicht, bleibt es zentriert.
 */
public class TouchImageView extends ImageView {
    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 4f;
    private static final float DOUBLE_TAP_ZOOM = 2.5f;

    private final Matrix imageMatrix = new Matrix();
    /**
     * A value of 1 means fitted; zoomBy keeps it within MIN_ZOOM..MAX_ZOOM.
     */
    private float zoom = MIN_ZOOM;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true here lets the detector go on to report taps, scrolls and double
                // taps for this gesture.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap toggles: a zoomed image goes back to fit, and a fitted one zooms by
                // 2.5 / 1 = 2.5 around the tap point.
                if (zoom > MIN_ZOOM) {
                    setZoom(MIN_ZOOM);
                } else {
                    zoomBy(DOUBLE_TAP_ZOOM / zoom, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Panning works only while zoomed and no pinch is running, so dragging and scaling
                // do not fight over the matrix.
                if (zoom > MIN_ZOOM && !scaleDetector.isInProgress()) {
                    imageMatrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                }
                return true;
            }
        });
    }

    /**
     * Setzt den Zoom (1 = eingepasst), mit der Mitte der Ansicht als Bezugspunkt.
     */
    public void setZoom(float scale) {
        Drawable d = getDrawable();
        // Without a drawable size or a laid-out view there is nothing to fit, so only the zoom
        // value is reset.
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || getWidth() == 0 || getHeight() == 0) {
            zoom = MIN_ZOOM;
            return;
        }
        // For example, a 1080x1920 view and a 2000x1000 image give min(0.54, 1.92) = 0.54, so the
        // whole width fits.
        float fit = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
        imageMatrix.setScale(fit, fit);
        // Resetting to 1 first makes the factor passed to zoomBy the absolute target zoom.
        zoom = MIN_ZOOM;
        zoomBy(scale, getWidth() / 2f, getHeight() / 2f);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // For example, zoom 3 with factor 2 clamps to 4, so the matrix is scaled by 4 / 3 around
        // the focus.
        float newZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom * factor));
        imageMatrix.postScale(newZoom / zoom, newZoom / zoom, focusX, focusY);
        zoom = newZoom;
        applyMatrix();
    }

    /**
     * Hält das Bild an den Rändern der Ansicht bzw. zentriert, was kleiner als die Ansicht ist.
     */
    private void applyMatrix() {
        RectF r = getImageRect();
        if (r == null) {
            return;
        }
        imageMatrix.postTranslate(fix(r.left, r.right, getWidth()), fix(r.top, r.bottom, getHeight()));
        setImageMatrix(imageMatrix);
    }

    private static float fix(float start, float end, int viewSize) {
        if (end - start <= viewSize) {
            // Content shorter than the view is centred. With viewSize 1000, start 100 and end 700,
            // the shift is (1000 - 600) / 2 - 100 = 100, so the content spans 200..800.
            return (viewSize - (end - start)) / 2f - start;
        } else if (start > 0) {
            // A larger image that leaves a gap at its leading edge is shifted back, and a gap at
            // its trailing edge is closed the other way.
            return -start;
        } else if (end < viewSize) {
            return viewSize - end;
        }
        return 0;
    }

    private RectF getImageRect() {
        Drawable d = getDrawable();
        if (d == null) {
            return null;
        }
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        imageMatrix.mapRect(r);
        return r;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Im Konstruktor von ImageView sind die Felder dieser Klasse noch nicht gesetzt.
        if (imageMatrix != null) {
            setZoom(MIN_ZOOM);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The current zoom is reapplied to the new size around the view centre.
        setZoom(zoom);
    }

    /**
     * Der ViewPager blättert erst weiter, wenn das gezoomte Bild in diese Richtung am Rand ist.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        RectF r = getImageRect();
        if (zoom <= MIN_ZOOM || r == null) {
            return false;
        }
        // A negative direction asks whether image content lies beyond the left edge.
        return direction < 0 ? r.left < 0 : r.right > getWidth();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With two fingers down, the parent must not take over the gesture, or the pinch would be
        // lost to it.
        if (event.getPointerCount() > 1 && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }
}
