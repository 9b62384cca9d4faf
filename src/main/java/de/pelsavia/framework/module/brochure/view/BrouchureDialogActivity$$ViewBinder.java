/*
 * Connects BrouchureDialogActivity's view fields, download-button click handler and two label
 * strings to the inflated layout, then lets them be cleared again. bind looks up each id through
 * the Finder, casts the view and stores it on the target, attaches the click handler only when the
 * button exists, and reads both strings from the source's resources. It returns an InnerUnbinder
 * that keeps the button view so unbind can later detach its listener.
 */
package de.pelsavia.framework.module.brochure.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class BrouchureDialogActivity$$ViewBinder<T extends de.pelsavia.framework.module.brochure.view.BrouchureDialogActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // Optional lookups yield null when the layout lacks the id, so the smartphone and tablet
    // layouts may leave these views out and the field then stays null.
    view = (View) finder.findOptionalView(source, de.pelsavia.webapp.fnp.R.id.brochure_info_dialog_versionname, null);
    target.versionName = finder.castView(view, de.pelsavia.webapp.fnp.R.id.brochure_info_dialog_versionname, "field 'versionName'");
    view = (View) finder.findOptionalView(source, de.pelsavia.webapp.fnp.R.id.brochure_info_dialog_date_size, null);
    target.dateAndSize = finder.castView(view, de.pelsavia.webapp.fnp.R.id.brochure_info_dialog_date_size, "field 'dateAndSize'");
    view = (View) finder.findOptionalView(source, de.pelsavia.webapp.fnp.R.id.brochure_info_dialog_download_button, null);
    target.submitButton = finder.castView(view, de.pelsavia.webapp.fnp.R.id.brochure_info_dialog_download_button, "field 'submitButton'");
    // At this point view is the download button; the listener and the unbinder's reference are set
    // only when that button exists in the current layout.
    if (view != null) {
      unbinder.submitButtonView = view;
      // ButterKnife's debouncing listener drops rapid repeated taps, so initDownloadButton runs
      // once per burst.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.initDownloadButton();
        }
      });
    }
    // Required lookup: unlike the optional ones, this fails with an error naming the field if the
    // layout lacks the id.
    view = finder.findRequiredView(source, de.pelsavia.webapp.fnp.R.id.info_dialog_preview_background, "field 'previewBackground'");
    target.previewBackground = finder.castView(view, de.pelsavia.webapp.fnp.R.id.info_dialog_preview_background, "field 'previewBackground'");
    view = (View) finder.findOptionalView(source, de.pelsavia.webapp.fnp.R.id.brochure_info_dialog_root, null);
    target.root = finder.castView(view, de.pelsavia.webapp.fnp.R.id.brochure_info_dialog_root, "field 'root'");
    view = (View) finder.findOptionalView(source, de.pelsavia.webapp.fnp.R.id.info_dialog_preview_background_gradient, null);
    target.previewBackgroundGradient = finder.castView(view, de.pelsavia.webapp.fnp.R.id.info_dialog_preview_background_gradient, "field 'previewBackgroundGradient'");
    view = finder.findRequiredView(source, de.pelsavia.webapp.fnp.R.id.epaper_info_progress, "field 'progressBar'");
    target.progressBar = finder.castView(view, de.pelsavia.webapp.fnp.R.id.epaper_info_progress, "field 'progressBar'");
    // The strings come from the source's context, so they follow the current locale and resource
    // configuration.
    Context context = finder.getContext(source);
    Resources res = context.getResources();
    target.submitButtonLabeldownLoad = res.getString(de.pelsavia.webapp.fnp.R.string.auto_download_info_dialog_download_button);
    target.submitButtonLabelGoOn = res.getString(de.pelsavia.webapp.fnp.R.string.brochure_info_dialog_download_button_label);
    return unbinder;
  }

  /**
   * Overridable hook so a subclass binder can supply its own unbinder type.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  public static class InnerUnbinder<T extends de.pelsavia.framework.module.brochure.view.BrouchureDialogActivity> implements Unbinder {
    private T target;

    /**
     * Kept only to remove the click listener on unbind; stays null when the layout had no download
     * button.
     */
    View submitButtonView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // target is nulled after the first unbind, so a second call throws instead of clearing
      // twice.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Only view fields are cleared; the two label strings remain set on the target.
     */
    protected void unbind(T target) {
      target.versionName = null;
      target.dateAndSize = null;
      if (submitButtonView != null) {
        submitButtonView.setOnClickListener(null);
      }
      target.submitButton = null;
      target.previewBackground = null;
      target.root = null;
      target.previewBackgroundGradient = null;
      target.progressBar = null;
    }
  }
}
