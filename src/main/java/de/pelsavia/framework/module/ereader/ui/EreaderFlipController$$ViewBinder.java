/*
 * Copies the two required views, the PDF wrapper and the menu image, from the layout into the
 * controller's fields and returns an unbinder that sets both fields back to null. A lookup fails
 * when either id is missing or has a different view type.
 */
package de.pelsavia.framework.module.ereader.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import de.pelsavia.webapp.fnp.R;

public class EreaderFlipController$$ViewBinder<T extends EreaderFlipController> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = (View) finder.findRequiredView(source, R.id.pdf_wrapper, "field 'pdfWrapper'");
    target.pdfWrapper = (RelativeLayout) finder.castView(view, R.id.pdf_wrapper, "field 'pdfWrapper'");
    view = (View) finder.findRequiredView(source, R.id.menuEpaper, "field 'menuOpener'");
    target.menuOpener = (ImageView) finder.castView(view, R.id.menuEpaper, "field 'menuOpener'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends EreaderFlipController> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // The target is cleared after the first unbind, so any second call fails here instead of
      // clearing the fields again.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.pdfWrapper = null;
      target.menuOpener = null;
    }
  }
}
