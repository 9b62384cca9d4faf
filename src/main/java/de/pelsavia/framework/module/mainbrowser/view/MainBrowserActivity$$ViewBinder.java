/*
 * Wires MainBrowserActivity's toolbar views to fields and click handlers, and returns an unbinder
 * that undoes that wiring. bind looks up each id as a required view in the source and assigns
 * toolbar, login and logout to the target. It gives eight views a debouncing click listener that
 * calls the matching activity method: login and logout share toolbarLoginClicked, and the two menu
 * views share toolbarMenuClicked. Each clickable view is also stored on the unbinder, because
 * unbind must clear the listeners on exactly those views.
 */
package de.pelsavia.framework.module.mainbrowser.view;

import android.support.v7.widget.AppCompatImageView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import de.pelsavia.webapp.fnp.R;

public class MainBrowserActivity$$ViewBinder<T extends MainBrowserActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, final T target, Object source) {
    // The unbinder is made first so each view can be recorded on it as soon as it is found; a
    // subclass can override createUnbinder to return an InnerUnbinder subclass.
    InnerUnbinder<T> unbinder = createUnbinder(target);

    View view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    // The toolbar gets no listener, so it is not stored on the unbinder, and unbinding only nulls
    // the field.
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.toolbar_login, "field 'login' and method 'toolbarLoginClicked'");
    target.login = finder.castView(view, R.id.toolbar_login, "field 'login'");
    unbinder.loginView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toolbarLoginClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.toolbar_logout, "field 'logout' and method 'toolbarLoginClicked'");
    target.logout = finder.castView(view, R.id.toolbar_logout, "field 'logout'");
    unbinder.logoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toolbarLoginClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.toolbar_menu_active, "method 'toolbarMenuClicked'");
    unbinder.menuActiveView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toolbarMenuClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.toolbar_menu_inactive, "method 'toolbarMenuClicked'");
    unbinder.menuInactiveView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toolbarMenuClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.toolbar_logo, "method 'toolbarLogoClicked'");
    unbinder.logoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toolbarLogoClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.toolbar_more, "method 'toolbarMoreClicked'");
    unbinder.moreView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toolbarMoreClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.toolbar_refresh, "method 'toolbarRefreshClicked'");
    unbinder.refreshView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toolbarRefreshClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.toolbar_search, "method 'toolbarSearchClicked'");
    unbinder.searchView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toolbarSearchClicked();
      }
    });
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  /**
   * Holds the target and the clickable views from one bind call, and can clear them once.
   */
  public static class InnerUnbinder<T extends MainBrowserActivity> implements Unbinder {
    private T target;

    View loginView;

    View logoutView;

    View menuActiveView;

    View menuInactiveView;

    View logoView;

    View moreView;

    View refreshView;

    View searchView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // A second unbind finds target null and throws, so the bindings are cleared at most once;
      // unbind(T) runs before target is dropped because it needs the target to null its fields.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Nulls the three view fields and removes every click listener set in bind, which drops the
     * references to the target held by those anonymous listeners; a subclass overriding this hook
     * can clear further bindings.
     */
    protected void unbind(T target) {
      target.toolbar = null;

      loginView.setOnClickListener(null);
      target.login = null;

      logoutView.setOnClickListener(null);
      target.logout = null;

      menuActiveView.setOnClickListener(null);
      menuInactiveView.setOnClickListener(null);
      logoView.setOnClickListener(null);
      moreView.setOnClickListener(null);
      refreshView.setOnClickListener(null);
      searchView.setOnClickListener(null);
    }
  }
}
