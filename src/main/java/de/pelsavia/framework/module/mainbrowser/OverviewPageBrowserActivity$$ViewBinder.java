/*
 * Binds the toolbar views of OverviewPageBrowserActivity on top of the views the
 * MainBrowserActivity binder already handles, and later releases them. bind first lets the parent
 * binder run, then looks up the large logo, small logo and section description, stores each in the
 * activity's field and gives all three the same debounced click handler. The returned unbinder
 * keeps its own reference to each view, so unbind can remove the listeners after the activity
 * fields have been nulled.
 */
package de.pelsavia.framework.module.mainbrowser;

import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

import de.pelsavia.framework.module.mainbrowser.view.MainBrowserActivity$$ViewBinder;
import de.pelsavia.webapp.fnp.R;

public class OverviewPageBrowserActivity$$ViewBinder<T extends OverviewPageBrowserActivity> extends MainBrowserActivity$$ViewBinder<T> {
    @Override 
    public Unbinder bind(final Finder finder, final T target, Object source) {
        // The cast only holds if the unbinder built by super.bind is this class's InnerUnbinder,
        // which is what createUnbinder below returns.
        InnerUnbinder unbinder = (InnerUnbinder) super.bind(finder, target, source);

        View view;
        // The description text is what the view lookup reports if the id is not in the layout,
        // which makes the binding fail instead of leaving a null field.
        view = (View) finder.findRequiredView(source, R.id.toolbar_logo, "field 'bigLogo' and method 'clickOnSmallLogoAndDescription'");
        target.bigLogo = (AppCompatImageView) finder.castView(view, R.id.toolbar_logo, "field 'bigLogo'");
        unbinder.bigLogoView = view;
        // All three views call the same method, so a tap on either logo or on the section text has
        // the same effect.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickOnSmallLogoAndDescription();
            }
        });
        view = (View) finder.findRequiredView(source, R.id.toolbar_logo_small, "field 'smallLogo' and method 'clickOnSmallLogoAndDescription'");
        target.smallLogo = (AppCompatImageView) finder.castView(view, R.id.toolbar_logo_small, "field 'smallLogo'");
        unbinder.smallLogoView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickOnSmallLogoAndDescription();
            }
        });
        view = (View) finder.findRequiredView(source, R.id.toool_logo_ressort_desc, "field 'sectionTextView' and method 'clickOnSmallLogoAndDescription'");
        target.sectionTextView = (AppCompatTextView) finder.castView(view, R.id.toool_logo_ressort_desc, "field 'sectionTextView'");
        unbinder.sectionView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickOnSmallLogoAndDescription();
            }
        });
        return unbinder;
    }

    @Override 
    protected InnerUnbinder<T> createUnbinder(T target) {
        // Supplies the subclass unbinder that has slots for the three extra views bound above.
        return new InnerUnbinder<>(target);
    }

    protected static class InnerUnbinder<T extends OverviewPageBrowserActivity> extends MainBrowserActivity$$ViewBinder.InnerUnbinder<T> {
        View bigLogoView;
        View smallLogoView;
        View sectionView;

        protected InnerUnbinder(T target) {
            super(target);
        }

        /**
         * The parent's views are released first, then each listener is removed through the stored
         * view before its activity field is cleared.
         */
        @Override 
        protected void unbind(T target) {
            super.unbind(target);

            bigLogoView.setOnClickListener(null);
            target.bigLogo = null;
            smallLogoView.setOnClickListener(null);
            target.smallLogo = null;
            sectionView.setOnClickListener(null);
            target.sectionTextView = null;

        }
    }
}
