/*
 * Builds the main settings screen: a preference XML is loaded first, then entries are added at
 * runtime, each shown only when its FcmsProperties flag is true (push is checked through
 * PushServicesHelper instead). init creates up to two categories and fills each one only if it was
 * created, because every entry method writes into commonWraper or kioskAndEpaperWrapper. A click
 * on an entry opens another activity through BaseActivity.startActivity with ResultCode constants,
 * shows a dialog, stores a shared preference or composes a feedback mail. goBack simply finishes
 * the activity.
 */
package de.pelsavia.framework.module.settings;

import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import de.pelsavia.framework.core.BaseActivity;
import de.pelsavia.framework.core.BasePreferenceActivity;
import de.pelsavia.framework.core.GlobalState;
import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.module.ereader.ui.InteractiveLayerManager;
import de.pelsavia.framework.module.push.utils.PushServicesHelper;
import de.pelsavia.framework.module.push.utils.RegistrationId;
import de.pelsavia.framework.module.settings.util.MailFeedback;
import de.pelsavia.framework.module.tracking.szm.SzmDataPrivacyDialog;
import de.pelsavia.framework.utility.BuildInfo;
import de.pelsavia.framework.utility.ResultCode;
import de.pelsavia.framework.utility.SharedPrefsController;
import de.pelsavia.framework.utility.ui.OfflineUserFeedback;
import de.pelsavia.framework.utility.web.UserAgent;
import de.pelsavia.webapp.fnp.R;

/**
 * Main-Activity for the Settings-Menu
 */
public class MainSettingsActivity extends BasePreferenceActivity {

    private boolean stateReminder = false;

    /**
     * begin of the creations
     *
     * @param savedInstanceState -Bundle
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before init, because the category methods append to the PreferenceScreen that
        // this resource creates.
        addPreferencesFromResource(R.xml.settings_main);
        init();
    }

    /**
     * Stays null unless initCommonWrapper creates it; initPushServices, initFeedback and
     * initDataPrivacy use it without a null check, so they may only run after that method returned
     * true.
     */
    private PreferenceCategory commonWraper = null;

    /**
     * Stays null unless initKioskAndEpaperWrapper creates it; the five kiosk entry methods rely on
     * it, so they may only run after that method returned true.
     */
    private PreferenceCategory kioskAndEpaperWrapper = null;

    /**
     * init all,based on the provided informations,from the fcmsProperties
     *
     */
    private void init() {
	    // The call order sets the display order inside the category: push, feedback, then privacy.
	    // The privacy entry has no flag of its own, so it shows whenever push or feedback enabled
	    // the category.
	    if (initCommonWrapper()) {
            initPushServices();
            initFeedback();
	        initDataPrivacy();
        }
        // The category check uses the same five flags that the entry methods below test, so the
        // category is only created when at least one entry will go into it. For example, if only
        // "help" is true, the category holds just the help entry.
        if (initKioskAndEpaperWrapper()) {
            initAutoDownload();
            initInteractiveLayer();
            initBookmark();
            initBrochures();
            initHelp();
        }
    }

    private void initBookmark() {
        if (!FcmsProperties.getInstance().getBool("bookmark")) {
            getLogger().debug("Kein Lesezeichen-Eintrag gewollt");
        } else {
            Preference bookmark = new Preference(this);
            bookmark.setTitle(getResources().getString(R.string.bookmark_settings_entry));
            kioskAndEpaperWrapper.addPreference(bookmark);
            bookmark.setOnPreferenceClickListener(preference -> {
                // Here the caller code is worked out at click time from this activity, whereas
                // help, auto-download and push pass the fixed MAINSETTINGS_ACTIVITY constant.
                BaseActivity.startActivity(this,
                        ResultCode.getInstance().getResultCode(this), ResultCode.BOOKMARKSETTINGS_ACTIVITY, null);
                return true;
            });
        }
    }

	/**
	 * the data privacy entry: the user's choice on usage tracking
	 */
	private void initDataPrivacy() {
		// There is no FcmsProperties flag here, and the title is a literal string rather than a
		// string resource.
		Preference privacy = new Preference(this);
		privacy.setTitle("Datenschutz");
		privacy.setKey("setting_common_things_data_privacy");
		this.commonWraper.addPreference(privacy);
		privacy.setOnPreferenceClickListener(preference -> {
			// A new dialog instance is built on every click.
			new SzmDataPrivacyDialog(this).show();
			return true;
		});
	}

	/**
     * show the Brochure
     */
    private void initBrochures() {
        if (!FcmsProperties.getInstance().getBool("epaperAdvertisement")) {
            getLogger().debug("Kein Prospekte-Eintrag gewollt");
        } else {
            Preference brochure = new Preference(this);
            brochure.setTitle(getResources().getString(R.string.settings_brochure_title));
            brochure.setKey("downloadSettings_brochure");
            brochure.setOnPreferenceClickListener(preference -> {
                BaseActivity.startActivity(this, ResultCode.getInstance()
                        .getResultCode(this), ResultCode.BROCHURESETTINGS_ACTIVITY, null);
                return true;
            });
            kioskAndEpaperWrapper.addPreference(brochure);
        }
    }

    /**
     * set the new state for the InteractiveLayer
     */
    private void initInteractiveLayer() {
        if (!FcmsProperties.getInstance().getBool("ereader.layers")) {
            getLogger().debug("Kein InteractiveLayer-Eintrag gewollt");
        } else {
            final CheckBoxPreference inter = new CheckBoxPreference(this);
            // The current layer state becomes the default value. The default is set before
            // addPreference, which is when the platform applies it as the initial checked state.
            boolean defaultValue = InteractiveLayerManager.isLayerOn(this);
            inter.setDefaultValue(defaultValue);
            inter.setTitle(getResources().getString(R.string
                    .settings_kiosk_ePaper_interactive_Layer_title));
            // For a CheckBoxPreference the platform toggles the checked state before this listener
            // runs, so isChecked() already holds the new value.
            inter.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    // The new state is stored as the string "true" or "false". For example,
                    // clicking an unchecked box writes "true".
                    SharedPrefsController.getInstance().writeValue(SharedPrefsController
                                    .GlobalePrefs.EPAPER_INTERACTIVE_LAYER,
                            String.valueOf(inter.isChecked()));
                    return true;
                }
            });
            this.kioskAndEpaperWrapper.addPreference(inter);
        }

    }

    /**
     * This init the Help-View in the menu
     */
    private void initHelp() {
        if (!FcmsProperties.getInstance().getBool("help")) {
            getLogger().debug("Kein Hilfe-Eintrag gewollt");
        } else {
            Preference help = new Preference(this);
            help.setTitle(getResources().getString(R.string.settings_kiosk_ePaper_help_title));
            help.setKey("kiosk_epaper_help");
            this.kioskAndEpaperWrapper.addPreference(help);
            help.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    // Connectivity is checked at click time, not when the screen is built. When
                    // offline, only the feedback is shown and no activity starts.
                    if (!GlobalState.getInstance().isOnline()) {
                        OfflineUserFeedback.show(MainSettingsActivity.this);
                    } else {
                        BaseActivity.startActivity(MainSettingsActivity.this,
                                ResultCode.MAINSETTINGS_ACTIVITY, ResultCode.HELPSETTINGS_ACTIVITY, null);
                    }
                    return true;
                }
            });
        }
    }

    /**
     * init the Auto-download view in the Settings-Menu
     */
    private void initAutoDownload() {
        if (!FcmsProperties.getInstance().getBool("autodownload")) {
            getLogger().debug("Kein AutoDL-Eintrag gewollt");
        } else {
            Preference download = new Preference(this);
            download.setTitle(getResources()
                    .getString(R.string.settings_kiosk_ePaper_aut_down_title));
            download.setKey("kiosk_epaper_download");
            this.kioskAndEpaperWrapper.addPreference(download);
            download.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    BaseActivity.startActivity(MainSettingsActivity.this, ResultCode.MAINSETTINGS_ACTIVITY, ResultCode.AUTODOWNLOADSETTINGS_ACTIVITY, null);
                    return true;
                }
            });
        }
    }

    /**
     * init the commen-things-Wrapper
     *
     * @return true if we need the wrapper
     */
    private boolean initCommonWrapper() {
        boolean result = false;
        // By De Morgan's law, the category is created when push services are enabled or the
        // "feedback" flag is true. For example, with push off and feedback on, the result is true
        // and the category gets the feedback and privacy entries.
        if (!new PushServicesHelper().arePushServicesEnabled()
                && !FcmsProperties.getInstance().getBool("feedback")) {
            getLogger().debug("Kein CommonWrapper-Eintrag gewollt");
        } else {
            this.commonWraper = new FcmsPreferenceCategory(this);
            this.commonWraper.setTitle(
                    getResources().getString(R.string.settings_common_things_title));
            this.commonWraper.setKey("common_things_wrapper");
            // Appending to the screen places the category after the entries loaded from
            // settings_main.
            getPreferenceScreen().addPreference(this.commonWraper);
            result = true;
        }
        return result;
    }

    /**
     * init the kiosk-and-epaaper-wrapper
     *
     * @return true if we need the wrapper
     */
    private boolean initKioskAndEpaperWrapper() {
        boolean result = false;
        // The category is skipped only when all five kiosk flags are false. Any one true flag
        // creates it.
        if (!FcmsProperties.getInstance().getBool("autodownload")
                && !FcmsProperties.getInstance().getBool("ereader.layers")
                && !FcmsProperties.getInstance().getBool("bookmark")
                && !FcmsProperties.getInstance().getBool("epaperAdvertisement")
                && !FcmsProperties.getInstance().getBool("help")) {
            getLogger().debug("Kein KioskAndEpaperWrapper-Eintrag gewollt");
        } else {
            this.kioskAndEpaperWrapper = new FcmsPreferenceCategory(this);
            this.kioskAndEpaperWrapper
                    .setTitle(getResources().getString(R.string.settings_kiosk_ePaper));
            this.kioskAndEpaperWrapper.setKey("kiosk_epaper_wrapper");
            getPreferenceScreen().addPreference(this.kioskAndEpaperWrapper);
            result = true;
        }
        return result;
    }

    /**
     * init the PushServices Entry in the SettingsMenu
     */
    private void initPushServices() {
        // This repeats the push check from initCommonWrapper, so this entry appears only in that
        // branch of the category condition.
        if (!new PushServicesHelper().arePushServicesEnabled()) {
            getLogger().debug("Kein PushServices-Eintrag gewollt");
        } else {
            Preference pushservices = new Preference(this);
            pushservices.setTitle(getResources().getString(R.string
                    .settings_common_things_pushnotification_title));
            pushservices.setKey("setting_common_things_pushnotification");
            pushservices.setOnPreferenceClickListener(preference -> {
                // The push settings activity is started with the fixed main-settings caller code.
                BaseActivity.startActivity(this, ResultCode.MAINSETTINGS_ACTIVITY, ResultCode.PUSHSERVICE_ACTIVITY, null);
                return true;
            });
            this.commonWraper.addPreference(pushservices);
        }
    }

    /**
     * init the feedback option in the Settings-Menu
     */
    private void initFeedback() {

        if (!FcmsProperties.getInstance().getBool("feedback")) {
            getLogger().debug("Kein Feedback-Eintrag gewollt");
        } else {
            Preference feedback = new Preference(this);
            feedback.setTitle(getResources()
                    .getString(R.string.settings_common_things_feedback_title));
            feedback.setKey("setting_common_things_feedback");
            this.commonWraper.addPreference(feedback);
            feedback.setOnPreferenceClickListener(preference -> {
                // Each mail field is built as a localized label, a space and the runtime value.
                // For example, the build label followed by " " and the version name from
                // BuildInfo.
                new MailFeedback()
                        .setBuild(getResources().getString(R.string
                                .settings_common_things_feedback_email_text_build) +
                                " " + new BuildInfo().getVersionName(MainSettingsActivity.this))
                        .setModel(getResources().getString(R.string
                                .settings_common_things_feedback_email_text_device) +
                                " " + UserAgent.getInstance().getModelName())
                        .setOs(getResources().getString(R.string
                                .settings_common_things_feedback_email_text_os) +
                                " " + Build.VERSION.RELEASE)
                        .setSeparator(getResources().getString(R.string
                                .settings_common_things_feedback_email_text_separator))
                        .setInfo(getResources().getString(R.string
                                .settings_common_things_feedback_email_text_info))
                        .setVersionCode(
                                getResources()
                                        .getString(
                                                R.string
                                                        .settings_common_things_feedback_email_text_versionsCode) +
                                        " " +
                                        new BuildInfo().getVersionCode(MainSettingsActivity.this))
                        .setRegistrationId(new RegistrationId().get())
                        .setEmailAddress(
                                new SettingsHelper().getMailingAddress(
                                        FcmsProperties.getInstance().getString(
                                                "feedback.mailingAddress")))
                        .create(preference.getContext());

                // Returning true tells the preference framework that the click was handled.
                return true;
            });
        }
    }

    @Override
    public void goBack() {
        // Finishing returns the user to whichever activity started the settings screen.
        finish();
    }
}
