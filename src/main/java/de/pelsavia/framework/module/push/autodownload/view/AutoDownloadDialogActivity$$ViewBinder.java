/*
 * Binds the auto-download dialog's views to the activity's fields on top of the views the parent
 * binder already binds, and routes clicks on the download button to the activity's
 * initDownloadButton. bind lets super.bind run first, then casts its result to this class's
 * InnerUnbinder, the type createUnbinder returns here. It keeps the button view in that unbinder.
 * Unbinding runs the same way: the parent's fields are cleared first, then these fields are nulled
 * and the button's click listener is removed.
 */
package de.pelsavia.framework.module.push.autodownload.view;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

import de.pelsavia.framework.module.brochure.view.BrouchureDialogActivity$$ViewBinder;
import de.pelsavia.webapp.fnp.R;

public class AutoDownloadDialogActivity$$ViewBinder<T extends AutoDownloadDialogActivity> extends BrouchureDialogActivity$$ViewBinder<T>
{
    /**
     * Each findRequiredView call gets the field description that is used in the error message if
     * the id is missing from the inflated layout, so a layout without one of these ids fails at
     * bind time, not later with a null field.
     */
    @Override
    public Unbinder bind(final Finder finder, final T target, Object source)
    {
        InnerUnbinder unbinder = (InnerUnbinder)super.bind(finder, target, source);

        View view;
        view = finder.findRequiredView(source, R.id.auto_download_info_dialog_versionname, "field 'versionName'");
        target.versionName = finder.castView(view, R.id.auto_download_info_dialog_versionname, "field 'versionName'");
        view = finder.findRequiredView(source, R.id.auto_download_info_dialog_date_size, "field 'dateAndSize'");
        target.dateAndSize = finder.castView(view, R.id.auto_download_info_dialog_date_size, "field 'dateAndSize'");
        view = finder.findRequiredView(source, R.id.auto_download_info_dialog_download_button, "field 'submitButton'");
        target.submitButton = finder.castView(view, R.id.auto_download_info_dialog_download_button, "field 'submitButton'");
        // The raw view is stored in the unbinder so that unbind can remove the click listener even
        // though target.submitButton is set to null in the same step.
        unbinder.submitButtonView = view;
        // ButterKnife's debouncing listener drops a click that comes in while an earlier click is
        // still being handled, so one burst of taps reaches initDownloadButton only once.
        view.setOnClickListener(new DebouncingOnClickListener()
        {
            @Override
            public void doClick(View v)
            {
                target.initDownloadButton();
            }
        });
        view = finder.findRequiredView(source, R.id.auto_down_info_dialog_root, "field 'root'");
        target.root = finder.castView(view, R.id.auto_down_info_dialog_root, "field 'root'");
        view = finder.findRequiredView(source, R.id.auto_download_info_dialog_switch_downloader, "field 'downloadSwitch'");
        target.downloadSwitch = finder.castView(view, R.id.auto_download_info_dialog_switch_downloader, "field 'downloadSwitch'");
        view = finder.findRequiredView(source, R.id.auto_download_info_dialog_switch_wlan, "field 'wlanSwitch'");
        target.wlanSwitch = finder.castView(view, R.id.auto_download_info_dialog_switch_wlan, "field 'wlanSwitch'");
        view = finder.findRequiredView(source, R.id.auto_download_info_dialog_checkbox_showSettings, "field 'cBox'");
        target.cBox = finder.castView(view, R.id.auto_download_info_dialog_checkbox_showSettings, "field 'cBox'");

        // The unbinder returned here is the one built by super.bind, now also holding the button
        // view, so a single unbind call clears both levels.
        return unbinder;
    }

    /**
     * Overridden so that the parent's unbinder creation yields the subclass that has the
     * submitButtonView slot.
     */
    @Override
    protected InnerUnbinder<T> createUnbinder(T target)
    {
        return new InnerUnbinder<>(target);
    }

    protected static class InnerUnbinder<T extends AutoDownloadDialogActivity> extends BrouchureDialogActivity$$ViewBinder.InnerUnbinder<T>
    {
        View submitButtonView;

        protected InnerUnbinder(T target)
        {
            super(target);
        }

        @Override
        protected void unbind(T target)
        {
            // The parent's fields are released before this level's fields, and the listener is
            // detached through the stored view before the field is nulled.
            super.unbind(target);

            target.versionName = null;
            target.dateAndSize = null;
            submitButtonView.setOnClickListener(null);
            target.submitButton = null;
            target.root = null;
            target.downloadSwitch = null;
            target.wlanSwitch = null;
            target.cBox = null;
        }
    }
}
