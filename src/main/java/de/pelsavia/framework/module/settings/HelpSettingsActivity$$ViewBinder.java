/*
 * Butterknife binder for the help screen: bind looks up the helpWebView view in the source and
 * assigns it to the target's wv field. It returns an unbinder that later sets that field back to
 * null.
 */
package de.pelsavia.framework.module.settings;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import de.pelsavia.framework.module.mainbrowser.skeleton.BaseWebView;
import de.pelsavia.webapp.fnp.R;

public class HelpSettingsActivity$$ViewBinder<T extends HelpSettingsActivity> implements ViewBinder<T> {
  public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // findRequiredView fails with an exception when the view is missing from the layout, so wv is
    // never left unset after a successful bind.
    view = finder.findRequiredView(source, R.id.helpWebView, "field 'wv'");
    target.wv = finder.castView(view, R.id.helpWebView, "field 'wv'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends HelpSettingsActivity> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // The target is cleared after the first unbind, so a second call throws instead of running
      // again silently.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.wv = null;
    }
  }
}
