/*
 * Fills GalleryActivity's three view fields from the layout by id and returns an unbinder that
 * sets them back to null. bind uses the Finder to look up each required view in source and cast it
 * to the field's type. The unbinder holds the target until unbind is called.
 */
package de.pelsavia.framework.module.gallery.view;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import de.pelsavia.webapp.fnp.R;

public class GalleryActivity$$ViewBinder<T extends GalleryActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.gallery_root, "field 'galleryRoot'");
    target.galleryRoot = finder.castView(view, R.id.gallery_root, "field 'galleryRoot'");
    view = finder.findRequiredView(source, R.id.gallery_back, "field 'galleryBack'");
    target.galleryBack = finder.castView(view, R.id.gallery_back, "field 'galleryBack'");
    view = finder.findRequiredView(source, R.id.gallery_view_pager, "field 'galleryViewPager'");
    target.galleryViewPager = finder.castView(view, R.id.gallery_view_pager, "field 'galleryViewPager'");
    return unbinder;
  }

  /**
   * Protected, so a subclass can override this and return an unbinder that also clears its own
   * fields.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends GalleryActivity> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // The first call sets target to null, so a second call throws instead of clearing the fields
      // again.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.galleryRoot = null;
      target.galleryBack = null;
      target.galleryViewPager = null;
    }
  }
}
