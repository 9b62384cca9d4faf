/*
 * Sends page impressions to the OEWA library, with the url carried in a one-entry map under key
 * "cp". initTracker stores the context and posts creation of the SpringMobile instance to the main
 * looper. Until that runnable has run, or after terminate, commit only logs and drops the event.
 * Each accepted commit runs on its own new thread, so callers never block on the library.
 */
package de.pelsavia.framework.module.tracking.oewa;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import de.pelsavia.framework.module.tracking.core.BaseTracker;
import de.pelsavia.framework.utility.device.Device;
import de.spring.mobile.SpringMobile;
import de.spring.mobile.survey.SpringMobileSurvey;

import java.util.HashMap;
import java.util.Map;

/*
Der Controller für das OEWA-Tracking
Die Übermittlung der Daten an OEWA erfolgt asynchron in einem neuen Thread.
 */
public class OewaTracker extends BaseTracker {

	/**
	 * Lazily created singleton shared by TrackerManager and any other caller of getInstance.
	 */
	private static OewaTracker instance = null;

	/**
	 * Passed unchanged to SpringMobile.setTimeout once the instance exists.
	 */
	final int timeOut = 30;
	private SpringMobile springMobileOEWA = null;
	private volatile SpringMobileSurvey spring = null;

	public static OewaTracker getInstance() {
		if (instance == null) {
			instance = new OewaTracker();
		}
		return instance;
	}

	private OewaTracker() {

	}

    /**
     * init runs even when isTrackerUsed is false; if no context was ever stored it then only logs
     * an error.
     */
    @Override
    public void initTracker(Context context, boolean isTrackerUsed) {
        super.initTracker(context, isTrackerUsed);
        init();
    }

    @Override
	public void terminate() {
		// With the instance cleared, later commits are dropped until initTracker builds a new one.
		springMobileOEWA = null;
		super.terminate();
	}

	@Override
	public void logNativeEvent(BaseTracker.NativeEvent ev, String title, Object obj) {
		logEvent(title);
	}


	public void initSurvey(Activity act) {
	}


	public void checkSurvey() {
	}


    /**
     * A second call after a successful init only logs. A call made before the posted runnable has
     * run finds the field still null and posts a second creation.
     */
    private void init() {
        if (springMobileOEWA != null) {
            getLogger().info("springMobileOEWA war bereits initialisiert.");
        } else {
            if (context == null) {
                getLogger().error("Context war null - konnte OewaController nicht instanziieren");
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        springMobileOEWA = new SpringMobile(getSiteString(), "your-app_Android", context);
                        setTimeOut(timeOut);
                    }
                });
            }
        }
    }

	private void setTimeOut(int timeOut) {
		springMobileOEWA.setTimeout(timeOut);
	}


	public void logEvent(String url) {
		commit(buildMap(url));
	}
	
	
	private Map<String, Object> buildMap(String url) {
		final Map<String, Object> map = new HashMap<String, Object>();
		map.put("cp", url);
		return map;
	}
	
	
	private void commit(final Map<String, Object> target) {
		if (target == null || target.isEmpty()) {
			getLogger().panic("Es konnten keine Daten an OEWA übermittelt werden");
		} else {
			// Copying the field to a local lets the background thread use the instance seen now,
			// even if terminate nulls the field before the thread starts.
			final SpringMobile mobile = springMobileOEWA;
			if (mobile == null) {
				getLogger().info("Die OEWA-Lib war noch nicht initialisiert, da kein Commit durchführen.");
			} else {
				new Thread(new Runnable() {
					public void run() {
						mobile.commit(target);
					}
				}).start();
			}
		}
	}
	
	
	/**
	 * The site string is chosen by device class, smartphone or not.
	 */
	private String getSiteString() {
		if (Device.getInstance().isSmartphone()) {
			return "a1-your-site";
		} else {
			return "a2-your-site";
		}
	}
	
}
