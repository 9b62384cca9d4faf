package de.pelsavia.framework.module.ereader.nativeApi;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * Ereignisse beim Blättern, Verschieben und Antippen der Seiten im Reader.
 */
public interface PageNavigationListener {
    void onScroll(PageDescriptor page);

    void onScrolled(PageDescriptor page);

    void onPageVisibilityChange(RectF rect, float aspectRatio);

    void onPageClick(PageDescriptor page, PointF clickPoint, MotionEvent e);
}
