/*
 * Carries out native-view menu actions chosen by their action value, compared ignoring case.
 * General actions (settings, rating, share, login layer and mail feedback) are tried first; only
 * if none matches and the passed object is an IEreaderView do the e-reader actions run. The
 * context comes from the list entry's root view, and the presenter supplies the online state and,
 * for e-reader actions, the closing of the sideways menu.
 */
package de.pelsavia.framework.module.navigation.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import de.pelsavia.framework.core.BaseActivity;
import de.pelsavia.framework.core.BasePreferenceActivity;
import de.pelsavia.framework.core.Logger;
import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.module.navigation.menu.MenuType;
import de.pelsavia.framework.module.navigation.presenter.browser.MainBrowserMenuPresenter;
import de.pelsavia.framework.module.navigation.presenter.general.IPresenter;
import de.pelsavia.framework.module.navigation.view.ereader.IEreaderView;
import de.pelsavia.framework.module.navigation.view.listentry.BaseListEntry;
import de.pelsavia.framework.module.navigation.view.listentry.ProgressListEntry;
import de.pelsavia.framework.module.push.utils.RegistrationId;
import de.pelsavia.framework.module.rating.Rating;
import de.pelsavia.framework.module.reminder.ReminderController;
import de.pelsavia.framework.module.settings.SettingsHelper;
import de.pelsavia.framework.module.settings.util.MailFeedback;
import de.pelsavia.framework.utility.BuildInfo;
import de.pelsavia.framework.utility.ResultCode;
import de.pelsavia.framework.utility.ui.OfflineUserFeedback;
import de.pelsavia.framework.utility.web.UserAgent;
import de.pelsavia.webapp.fnp.R;

public class NativeViewHandler {

    public void handle(final BaseListEntry listEntry, final IPresenter presenter, final Object object, final String actionValue){
        // Without an entry, a root view or a context, nothing happens.
        if(listEntry != null && listEntry.getRoot() != null && listEntry.getRoot().getContext() != null)
        {
            final Context context=listEntry.getRoot().getContext();

            if("settings".equalsIgnoreCase(actionValue))
            {
                if (context instanceof Activity) {
                    // From an activity the caller's result code is looked up; from any other
                    // context the main browser's code is used.
                    BaseActivity.startActivity(context,  ResultCode.getInstance().getResultCode((Activity) context), ResultCode.MAINSETTINGS_ACTIVITY, null);
                } else {
                    BaseActivity.startActivity(context, ResultCode.MAINBROWSER_ACTIVITY, ResultCode.MAINSETTINGS_ACTIVITY, null);
                }
            }
            else if("rating".equalsIgnoreCase(actionValue))
            {
                // When offline, only the offline notice is shown and the reminder is left as it
                // is.
                if(!showOfflineMessage(presenter, context)) {
                    Rating.openGooglePlayToRate(context);

                    // Turns the rating reminder off once the user has been sent to rate.
                    ReminderController.toogleReminder(false);

                }
            }
            else if("share".equalsIgnoreCase(actionValue))
            {
                // Only the main browser presenter supplies a current URL; with other presenters
                // nothing is shared.
                if(presenter instanceof MainBrowserMenuPresenter) {
                    BaseActivity.shareUrl(context, ((MainBrowserMenuPresenter) presenter).getCurrentBrowserUrl());
                }
            }
            else if("openLogin".equalsIgnoreCase(actionValue))
            {
                try {
                    // A context of neither activity type shows no login layer; errors while
                    // showing it are logged, not raised.
                    if (context instanceof BaseActivity) {
                        ((BaseActivity) context).getLoginLayerHandler().show();
                    } else if (context instanceof BasePreferenceActivity) {
                        ((BasePreferenceActivity) context).getLoginLayerHandler().show();
                    }
                }catch (Exception e){
                    Logger.getLogger(this).error(e);
                }
            }
            else if("feedbackByMail".equalsIgnoreCase(actionValue))
            {
                // Each mail field joins a localized label and the device value with a space, e.g.
                // the build label, a space, then the version name.
                new MailFeedback().setBuild(context.getResources().getString(R.string.settings_common_things_feedback_email_text_build) + " " + new BuildInfo().getVersionName(context))
                        .setModel(context.getResources().getString(R.string.settings_common_things_feedback_email_text_device) + " " + UserAgent.getInstance().getModelName())
                        .setOs(context.getResources().getString(R.string.settings_common_things_feedback_email_text_os) + " " + Build.VERSION.RELEASE)
                        .setSeparator(context.getResources().getString(R.string.settings_common_things_feedback_email_text_separator))
                        .setInfo(context.getResources().getString(R.string.settings_common_things_feedback_email_text_info))
                        .setVersionCode(context.getResources().getString(R.string.settings_common_things_feedback_email_text_versionsCode) + " " + new BuildInfo().getVersionCode(context))
                        .setRegistrationId(new RegistrationId().get())
                        .setEmailAddress(new SettingsHelper().getMailingAddress(FcmsProperties.getInstance().getString("feedback.mailingAddress"))).create(context);
            }
            else if(isIEreader(object))
            {
                // The cast holds because isIEreader has just checked the type.
                eReaderHandling(listEntry, presenter, (IEreaderView) object, actionValue);
            }
        }
    }

    /**
     * Runs the e-reader action, then closes the sideways menu; branches that return early leave
     * the menu open.
     */
    private void eReaderHandling(BaseListEntry listEntry, IPresenter presenter, IEreaderView ereader, String actionValue){
        final Context context=listEntry.getRoot().getContext();
        if("pdfDownload".equalsIgnoreCase(actionValue))
        {
            // When offline, no download starts and the menu stays open.
            if(showOfflineMessage(presenter, context)) return;
            if(listEntry instanceof ProgressListEntry){
                ereader.startFullPdfDownload((ProgressListEntry) listEntry);
                // A started download leaves the menu open, while a pdfDownload from any other
                // entry type only closes it.
                return;
            }
        }
        else if("reloadPage".equalsIgnoreCase(actionValue))
        {
            ereader.reloadPdfPage();
        }
        else if("search".equalsIgnoreCase(actionValue))
        {
            // When offline, no search starts and the menu stays open.
            if(showOfflineMessage(presenter, context)) return;
            ereader.search();
        }
        else if("showIndex".equalsIgnoreCase(actionValue))
        {
            ereader.showIndex();
        }
        else if("showSlider".equalsIgnoreCase(actionValue))
        {
            ereader.showSlider();
        }
        else if("bookmarks".equalsIgnoreCase(actionValue))
        {
            ereader.goToBookmarks();
        }
        else if("goToOfflineLib".equalsIgnoreCase(actionValue))
        {
            ereader.goToOfflineLib();
        }
        else if("close".equalsIgnoreCase(actionValue))
        {
            ereader.close();
        }
        else if("close".equalsIgnoreCase(actionValue))
        {
            ereader.close();
        }
        else if("enableInteractiveLayer".equalsIgnoreCase(actionValue))
        {
            // Toggling the interactive layer keeps the menu open.
            ereader.enableInteractiveLayer();
            return;
        }
        else if("disableInteractiveLayer".equalsIgnoreCase(actionValue))
        {
            ereader.disableInteractiveLayer();
            return;
        }

        // Also reached for unknown action values, so any other value still closes the sideways
        // menu.
        presenter.hide(MenuType.menuSideways);
    }

    private boolean isIEreader(Object object) {
        return object != null && object instanceof IEreaderView;
    }

    /**
     * Returns true, after showing the offline notice, when the presenter reports no connection;
     * callers then skip their action.
     */
    private boolean showOfflineMessage(IPresenter presenter, Context context) {
        if(!presenter.isOnline()){
            OfflineUserFeedback.show(context);
            return true;
        }
        return false;
    }

}
