package de.pelsavia.framework.module.ereader.ui;

import android.graphics.Point;
import android.support.annotation.NonNull;
import android.view.View;

import de.pelsavia.framework.module.ereader.nativeApi.PageView;

public class PageViewMeasurement {

  public void measure(PageView pageView, Point pageViewSize, int spec)
  {
    // Only UNSPECIFIED and EXACTLY are handled. Any other mode returns without measuring.
    if (View.MeasureSpec.getMode(spec) == View.MeasureSpec.UNSPECIFIED) {
      pageView.measure(spec, spec);
    } else if (View.MeasureSpec.getMode(spec)  == View.MeasureSpec.EXACTLY) {
      pageView.measure(spec | pageViewSize.x, spec | pageViewSize.y);
    }
  }

  /**
   * Ermittelt den Faktor womit die PageView skaliert werden soll.
   */
  public float getMeasureScaleFactor(boolean isPanorama, boolean isLandscape, @NonNull Point parentSize, @NonNull Point pageViewSize) {

    // -1 is returned when either page dimension is zero. Callers must treat a negative factor as
    // "not computed".
    float factor = -1;
    // Alles 0 pruefen
    if (!isNumberZero(pageViewSize.x) && !isNumberZero(pageViewSize.y)) {
      // Zahlen plausibel
      if (isLandscape && isPanorama) {
        // Seite füllt das Panorama 1:1 aus
        factor = calculate(true, parentSize.x / (float) pageViewSize.x, parentSize.y / (float) pageViewSize.y);
      } else {
        if (!isLandscape && pageViewSize.y > pageViewSize.x) {
          // Seite passt sich dem "Rahmen" an
          factor = calculate(true, parentSize.x / (float) pageViewSize.x, parentSize.y / (float) pageViewSize.y);
        } else {
          // Seite rutscht ins landscape und muss default angepasst werden
          factor = calculate(false, parentSize.x / (float) pageViewSize.x, parentSize.y / (float) pageViewSize.y);
        }
      }
    }
    return factor;
  }

  /**
   * Hilfsmethode um den MIN oder MAX Wert zu ermitteln.
   */
  private float calculate(boolean min, float a, float b)
  {
    return (min ? Math.min(a, b) : Math.max(a, b));
  }

  /**
   * Prueft ob die Zahl 0 ist.
   */
  private boolean isNumberZero(float number)
  {
    return (number == 0) ? true : false;
  }
}
