/*
 * Startup screen that loads the app configuration on a worker thread, then prepares reader
 * settings and an offline cache before handing over to the main browser. onCreate starts
 * loadConfigOnAppStart or loadConfig, both of which report to configLoaded. On success, offline
 * caching runs, and its callback calls exit, which initialises app services and starts the next
 * activity. On failure, an error dialog appears and closing it ends the process. The "startCode"
 * intent extra separates a fresh start from other launches.
 */
package de.pelsavia.framework.module.startup;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import de.pelsavia.framework.core.AppConfigHandler;
import de.pelsavia.framework.core.ApplicationWrapper;
import de.pelsavia.framework.core.BaseActivity;
import de.pelsavia.framework.core.Logger;
import de.pelsavia.framework.core.config.AndroidConfigDirFactory;
import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.module.ereader.ui.InteractiveLayerManager;
import de.pelsavia.framework.module.mainbrowser.MainBrowserOfflineCache;
import de.pelsavia.framework.module.mainbrowser.skeleton.FcmsBrowser;
import de.pelsavia.framework.utility.BuildInfo;
import de.pelsavia.framework.utility.ResultCode;
import de.pelsavia.framework.utility.ThreadFactory;
import de.pelsavia.framework.utility.ui.AlertDialogHandler;
import de.pelsavia.webapp.fnp.R;

public class StartUpActivity extends Activity {

	/**
	 * Assigned in onCreate by casting the application context, which only works when the app's
	 * Application class is an ApplicationWrapper.
	 */
	private ApplicationWrapper application = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BaseActivity.onCreate(this);
		application = (ApplicationWrapper) getApplicationContext();
		BaseActivity.hideActionbar(this);
		setContentView(R.layout.startup_activity);

		// As task root, the Android config is saved before loading; otherwise the config is only
		// loaded.
		if (BaseActivity.isTaskRoot(this)) {
			loadConfigOnAppStart();
		} else {
			loadConfig();
		}

	}

	/**
	 * A launch counts as a start when there is no intent, no extras, or no nonzero startCode;
	 * getInt returns 0 for a missing key.
	 */
	private boolean isStarting() {
		getLogger().debug("isStarting");
		if (getIntent() == null || getIntent().getExtras() == null
                || getIntent().getExtras().getInt("startCode") == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * For example, a startCode of 0 maps to MAINBROWSER_ACTIVITY, while a startCode of 5 is
	 * returned as 5.
	 */
	private int getTargetCode() {
		if (isStarting()) {
			return ResultCode.MAINBROWSER_ACTIVITY;
		} else {
			return getIntent().getExtras().getInt("startCode");
		}
	}

	private void loadConfigOnAppStart() {

		new ThreadFactory().trigger(() -> {
			// Saving and loading run in the same worker task, so loadConfig starts only after
			// saveConfig has returned.
			new AndroidConfigDirFactory().saveConfig( new AppConfigHandler().getAndroidConfig());
			loadConfig();
		});
	}

	private void loadConfig() {

		new ThreadFactory().trigger(() -> {
			FcmsProperties newConfig = new AppConfigHandler().load();
			// A null result from load counts as a failed load.
			if (newConfig == null) {
				getLogger().error("Es ist beim Laden der neuen Config-Werte etwas schiefgegangen");
				configLoaded(false);
			} else {
				configLoaded(true);
			}
		});
	}

	public void configLoaded(final boolean success) {

		getLogger().info("configLoaded ( " + success + " )");

		// configLoaded is called from a worker thread, so dialogs and view access are moved onto
		// the UI thread.
		runOnUiThread(() -> {
            if (!success) {
                showErrorDialog();
            } else {
                InteractiveLayerManager manager = new InteractiveLayerManager();
                BuildInfo buildInfo = new BuildInfo();

                boolean defaultValue = FcmsProperties.getInstance().getBool("ereader.defaultShowLayers");
                boolean isDeactivationFeatureOn = FcmsProperties.getInstance().getBool("ereader.resetShowLayersOnUpdate");
                // Both this decision and setDeactivationResult read the stored version code before
                // saveAppVersionCode overwrites it with the current build's code. Reordering these
                // calls would compare the app against its own current version.
                boolean shouldBeDone = manager.shouldLayerBeDeactivatedOnAppInstallationAndOnUpdate(isDeactivationFeatureOn, buildInfo.isAppUpdated(this, manager.getAppVersionCode()), manager.getAppVersionCode());
                manager.setDeactivationResult(defaultValue, shouldBeDone, manager.getAppVersionCode());
                manager.saveAppVersionCode(buildInfo.getVersionCode(this));

                MainBrowserOfflineCache browserOfflineCache = new MainBrowserOfflineCache();
				// exit runs only when the offline caching callback fires, so startup does not
				// finish until caching reports back.
				browserOfflineCache.doOfflineCaching(this, (FcmsBrowser) findViewById(R.id.cacheWebView), args -> exit(getTargetCode()));
            }
        });
	}

	private void exit(final int startCode) {

		getLogger().info("exit ( " + startCode + " )");

		// The home URL is set on every exit, while the service initialisations below run only on a
		// real start, so reopening with a startCode does not repeat them.
		application.setHomeUrl();

		if (!isStarting()) {
			getLogger().info("Es war kein Startvorgang");
		} else {
			getLogger().info("Es war ein Startvorgang, führe daher initiale configabhängige Starts durch");
			application.initBookmarkDb();
			application.initBroadCastReceiver();
			application.initInAppDomains();
			application.startSessionRefresher();
		}
		BaseActivity.finished = false;
		// Only as task root, or for a tapped push notification, is the next activity launched.
		// Otherwise finish returns to the activity already underneath.
		if (getBundleData() != null) {
			BaseActivity.startActivityWithExistingBundle(this, ResultCode.STARTUP_ACTIVITY, ResultCode.MAINBROWSER_ACTIVITY, getBundleData());
		} else if (isTaskRoot()) {
			BaseActivity.startActivity(this, ResultCode.STARTUP_ACTIVITY, ResultCode.MAINBROWSER_ACTIVITY, null);
		}
		// finish runs whether or not a new activity was started.
		finish();
	}

	/**
	 * Left empty so the back button cannot interrupt startup while the config is loading.
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * The extras are forwarded only when "type" matches one of three values, ignoring case; any
	 * other type, or missing extras, gives null.
	 */
	private Bundle getBundleData() {
		Bundle bundle = null;
		if (getIntent().getExtras() != null) {
			if ("breakingNews".equalsIgnoreCase(getIntent().getExtras().getString("type"))
					|| "epaperUpdate".equalsIgnoreCase(getIntent().getExtras().getString("type"))
					|| "epaperDownload".equalsIgnoreCase(getIntent().getExtras().getString("type"))) {
				getLogger().info("Es war ein Type " + getIntent().getExtras().getString("type")
						+ " daher das Bundle für den Intent weiterreichen");
				bundle = getIntent().getExtras();
			}
		}
		return bundle;
	}

	private void showErrorDialog() {
		AlertDialog d = AlertDialogHandler.getSimpleAlertDialog(
				this,
				"Kritischer Fehler",
				"Beim Downloadversuch von wichtigen App-Daten ist ein Fehler aufgetreten. "
						+ "Bitte starten Sie die App neu. Achten Sie darauf, dass das Gerät über eine Internetverbindung verfügt.",
				"OK", (dialog, which) -> {
                    dialog.dismiss();
                    stopApplication();
                });
		// Closing the dialog by any means ends the process, so the app cannot continue without a
		// config.
		d.setOnDismissListener(dialog -> stopApplication());
		d.show();
	}

	private void stopApplication() {
		// Ends the whole process rather than just this activity.
		System.exit(0);
	}

	private Logger getLogger() {
		return Logger.getLogger(StartUpActivity.class);
	}
}
