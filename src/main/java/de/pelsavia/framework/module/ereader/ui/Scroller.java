/*
 * Drives the horizontal thumbnail slider: a HorizontalScrollView wraps a gallery LinearLayout of
 * RelativeLayout items, with a separate background layer behind it. Both layouts must be set
 * through setEmbeddedLayout and setBackgroundLayout before show, addView or the gallery getters
 * are used. show sizes the background from the gallery's measured height, adjustScroller centres a
 * chosen item, and recycle empties the gallery and drops the reference to it.
 */
package de.pelsavia.framework.module.ereader.ui;

import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.device.Density;
import de.pelsavia.webapp.fnp.R;

/**
 * Diese Klasse stellt den Slider.
 */
public class Scroller extends BasicClass
{

  private HorizontalScrollView scrollView = null;
  /**
   * Stays false until a delayed sizing pass sees a gallery height above zero, so every call to
   * show retries the sizing until layout has happened.
   */
  private boolean sliderHeightIsCalculated = false;
  private LinearLayout sliderBackgroundLayer = null;
  private LinearLayout sliderGallery = null;

  /**
   * Verhindert Instantiierung ohne parameter
   */
  private Scroller()
  {

  }

  public Scroller(HorizontalScrollView scrollView)
  {
    this.scrollView = scrollView;
  }

  /**
   * Richtet den Scroller aus.
   *
   * @param adjustTo Item auf das der Scroller zentriert ausgerichtet werden soll.
   */
  protected void adjustScroller(final RelativeLayout adjustTo)
  {
    // Delayed by 100 ms so the item and the scroll view report laid-out positions and widths.
    scrollView.postDelayed(new Runnable() {
      @Override
      public void run()
      {
        int widthOfParent = scrollView.getWidth() / 2;
        // Scrolls so the item's centre lands at the view's centre. For example, a 1000 px wide
        // view and an item at left 1200 with width 200 give 1200 - 500 + 100 = 800.
        scrollView.scrollTo(adjustTo.getLeft() - widthOfParent + (adjustTo.getWidth() / 2), 0);
      }
    }, 100);
  }

  /**
   * zeigt den Slider und dessen Hintergrund sichtbar an.
   */
  protected void show()
  {
    scrollView.setVisibility(View.VISIBLE);
    if (sliderHeightIsCalculated == false) {
      sliderBackgroundLayer.postDelayed(new Runnable() {
        @Override
        public void run()
        {
          int pixel = Density.getInstance().getPixelAsIntBasedOnDensity(1.0);
          // The background is made one density-scaled pixel taller than the gallery and aligned to
          // the parent bottom, so its edge shows just above the items.
          int gesamtHoehe = pixel + (sliderGallery.getHeight());

          RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, gesamtHoehe);
          lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
          sliderBackgroundLayer.setLayoutParams(lp);
          sliderBackgroundLayer.setBackgroundResource(R.drawable.epaper_slider_divider);
          sliderBackgroundLayer.setAlpha(0.8f);
          if (sliderGallery.getHeight() > 0) {
            sliderHeightIsCalculated = true;
          }
        }
      }, 50);
    }
    sliderBackgroundLayer.setVisibility(View.VISIBLE);
  }

  /**
   * versteckt den Slider und dessen Hintergrund.
   */
  protected void hide()
  {
    scrollView.setVisibility(View.GONE);
    sliderBackgroundLayer.setVisibility(View.GONE);
  }

  protected void addView(RelativeLayout layoutToAdd)
  {
    sliderGallery.addView(layoutToAdd);
  }

  /**
   * Entfernt alle Referenzen.
   */
  protected void recycle()
  {
    try {
      if (sliderGallery != null) {
        for (int i = 0; i <= sliderGallery.getChildCount(); i++) {
          if (sliderGallery.getChildAt(i) instanceof RelativeLayout) {
            RelativeLayout child = (RelativeLayout) sliderGallery.getChildAt(i);
            child.removeAllViews();
          }
        }
        sliderGallery.removeAllViews();
      }
      sliderGallery = null;
    } catch (Exception e) {
      getLogger().error(e);
    }
  }

  protected int getChildNumberOfGallery()
  {
    return sliderGallery.getChildCount();
  }

  protected RelativeLayout getChildOfGallery(int i)
  {
    return ((RelativeLayout) sliderGallery.getChildAt(i));
  }

  protected void setEmbeddedLayout(LinearLayout sliderView)
  {
    this.sliderGallery = sliderView;
  }

  protected void setBackgroundLayout(LinearLayout sliderBackgroundLayout)
  {
    this.sliderBackgroundLayer = sliderBackgroundLayout;
  }

}
