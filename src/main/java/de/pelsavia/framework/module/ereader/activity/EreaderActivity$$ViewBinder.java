/*
 * Binds the required wrapper view of an EreaderActivity to its root field, and returns an unbinder
 * that sets that field back to null.
 */
package de.pelsavia.framework.module.ereader.activity;

import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import de.pelsavia.webapp.fnp.R;

public class EreaderActivity$$ViewBinder<T extends EreaderActivity> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    EreaderActivity$$ViewBinder.InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // The layout must contain this wrapper, because findRequiredView fails when it is absent, and
    // the label names the field in that error.
    view = finder.findRequiredView(source, R.id.ereader_wrapper, "field 'root'");
    target.root = finder.castView(view, R.id.ereader_wrapper, "field 'root'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends EreaderActivity> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    /**
     * Unbinding works once, because the target is cleared afterwards and a second call throws
     * IllegalStateException.
     */
    @Override public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.root = null;
    }
  }
}
