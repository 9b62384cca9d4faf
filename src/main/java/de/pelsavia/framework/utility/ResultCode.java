/*
 * Keeps one lazily built table from integer codes to Activity classes and looks it up in both
 * directions, so screens can be named by number, such as the start code carried in an Intent.
 * getInstance creates the object and fills the table on its first call; every lookup then reads
 * that shared map. Unknown codes and activities fall back to MainBrowserActivity or
 * MAINBROWSER_ACTIVITY, except getResultCode(Class), which returns -1.
 */
package de.pelsavia.framework.utility;

import android.app.Activity;
import android.content.Intent;

import de.pelsavia.framework.module.bookmark.BookmarkActivity;
import de.pelsavia.framework.module.brochure.view.BrouchureDialogActivity;
import de.pelsavia.framework.module.ereader.activity.EreaderActivity;
import de.pelsavia.framework.module.externalbrowser.ExternalBrowserActivity;
import de.pelsavia.framework.module.gallery.view.GalleryActivity;
import de.pelsavia.framework.module.mainbrowser.EpaPageBrowserActiviy;
import de.pelsavia.framework.module.mainbrowser.OverviewPageBrowserActivity;
import de.pelsavia.framework.module.mainbrowser.view.MainBrowserActivity;
import de.pelsavia.framework.module.push.autodownload.view.AutoDownloadDialogActivity;
import de.pelsavia.framework.module.push.view.PushServiceActivity;
import de.pelsavia.framework.module.push.view.PushServiceSubActivity;
import de.pelsavia.framework.module.settings.AutoDownSettingsActivity;
import de.pelsavia.framework.module.settings.BookmarkSettingsActivity;
import de.pelsavia.framework.module.settings.BrochureSettingsActivity;
import de.pelsavia.framework.module.settings.HelpSettingsActivity;
import de.pelsavia.framework.module.settings.MainSettingsActivity;
import de.pelsavia.framework.module.startup.StartUpActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class ResultCode extends BasicClass{
	
	private static ResultCode instance = null;
	
	/**
	 * Code to class; the 17 entries each map to a different class, so a reverse lookup finds at
	 * most one match.
	 */
	private Map<Integer , Class> values;
	
	/**
	 * NO_RESULTCODE and HOMESCREEN_GOOGLEPLAYRATING are not in the table; 2000 to 2018 are, apart
	 * from 2014 and 2015. A new code needs both a constant and a put in fillValues, and must not
	 * reuse a number, because a second put would replace the first class.
	 */
	public static final int NO_RESULTCODE = -2; 
    public static final int MAINBROWSER_ACTIVITY = 2000;
    public static final int MAINSETTINGS_ACTIVITY = 2001;
    public static final int EREADER_ACTIVITY = 2003;
    public static final int EXTERNALBROWSER_ACTIVITY = 2002;
    public static final int BOOKMARK_ACTIVITY = 2004;
    public static final int AUTODOWNLOADSETTINGS_ACTIVITY = 2005;
    public static final int HELPSETTINGS_ACTIVITY = 2006;
    public static final int BROCHURESETTINGS_ACTIVITY = 2007;
    public static final int BOOKMARKSETTINGS_ACTIVITY = 2008;
    public static final int STARTUP_ACTIVITY = 2009;
    public static final int PUSHSERVICE_ACTIVITY = 2010;
    public static final int PUSHSERVICE_SUB_ACTIVITY = 2016;
    public static final int OVERVIEW_ACTIVITY = 2011;
    public static final int EPA_ACTIVITY = 2012;
    public static final int AUTO_DONW_DIALOG_ACTIVITY = 2017;
    public static final int BROCHURE_DONW_DIALOG_ACTIVITY = 2018;
    public static final int GALLERY_ACTIVITY = 2013;
    
    public static final int HOMESCREEN_GOOGLEPLAYRATING = 0;

    private ResultCode() {
        this.values = new HashMap<Integer, Class>();
    }

    /**
     * The first call builds and fills the instance; later calls return that same object.
     */
    public static ResultCode getInstance() {
        if (instance == null) {
            instance = new ResultCode();
            instance.fillValues();
        }
        return instance;
    }

    private void fillValues() {
        this.values.put(MAINBROWSER_ACTIVITY, MainBrowserActivity.class);
        this.values.put(MAINSETTINGS_ACTIVITY, MainSettingsActivity.class);
        this.values.put(EREADER_ACTIVITY, EreaderActivity.class);
        this.values.put(EXTERNALBROWSER_ACTIVITY, ExternalBrowserActivity.class);
        this.values.put(AUTODOWNLOADSETTINGS_ACTIVITY, AutoDownSettingsActivity.class);
        this.values.put(HELPSETTINGS_ACTIVITY, HelpSettingsActivity.class);
        this.values.put(BROCHURESETTINGS_ACTIVITY, BrochureSettingsActivity.class);
        this.values.put(BOOKMARK_ACTIVITY, BookmarkActivity.class);
        this.values.put(BOOKMARKSETTINGS_ACTIVITY, BookmarkSettingsActivity.class);
        this.values.put(STARTUP_ACTIVITY, StartUpActivity.class);
        this.values.put(OVERVIEW_ACTIVITY, OverviewPageBrowserActivity.class);
        this.values.put(GALLERY_ACTIVITY, GalleryActivity.class);
        this.values.put(PUSHSERVICE_ACTIVITY, PushServiceActivity.class);
        this.values.put(PUSHSERVICE_SUB_ACTIVITY, PushServiceSubActivity.class);
        this.values.put(AUTO_DONW_DIALOG_ACTIVITY, AutoDownloadDialogActivity.class);
        this.values.put(BROCHURE_DONW_DIALOG_ACTIVITY, BrouchureDialogActivity.class);
        this.values.put(EPA_ACTIVITY, EpaPageBrowserActiviy.class);
    }

    /**
     * Returns the registered class, or MainBrowserActivity for an unknown code, so the result is
     * never null.
     */
    public Class<?> getActivity(int resultCode) {
        Class<?> activity = MainBrowserActivity.class;
        if (this.values.containsKey(resultCode)) {
            activity = ResultCode.getInstance().values.get(resultCode);
            return activity;
        }
        return activity;
    }

    /**
     * Compares with ==, so only the exact registered class matches, not a subclass; an
     * unregistered class gives -1.
     */
    public int getResultCode(Class<?> _class) {
        int resultCode = -1;
        Iterator<Entry<Integer , Class>> valueIterator = ResultCode
                .getInstance().values.entrySet().iterator();
        while (valueIterator.hasNext()) {
            Entry<Integer, Class> item = valueIterator.next();
            if (item.getValue() == _class) {
                resultCode = item.getKey();
                break;
            }
        }
        return resultCode;
    }

    /**
     * return result code for this activity
     * 
     * @param activity
     * @return MAINBROWSER_ACTIVITY if no result code is registered for the activity
     */
    public int getResultCode(Activity activity) {
        // Runs the same scan as getResultCode(Class) on activity.getClass(), but an unregistered
        // activity yields MAINBROWSER_ACTIVITY instead of -1; a null activity throws once the scan
        // reaches getClass.
        int resultCode = MAINBROWSER_ACTIVITY;
        Iterator<Entry<Integer, Class>> valueIterator = ResultCode
                .getInstance().values.entrySet().iterator();
        while (valueIterator.hasNext()) {
            Entry<Integer, Class> item = valueIterator.next();
            if (item.getValue() == activity.getClass()) {
                resultCode = item.getKey();
                break;
            }
        }
        return resultCode;
    }
    
    /**
     * Reads the int extra "startCode"; a missing extra, a null Intent or null extras all give
     * MAINBROWSER_ACTIVITY, and the last two also log an error.
     */
    public Integer getStartCode(Intent intent) {
    	Integer startCode = MAINBROWSER_ACTIVITY;
    	if (intent != null && intent.getExtras() != null) {
    		startCode = intent.getExtras().getInt("startCode", MAINBROWSER_ACTIVITY);
    	} else {
    		getLogger().error("Konnten keinen StartCode auslesen, da intent -> " + 
    	intent + ", oder getExtras() null waren.");
    	}
    	
		return startCode;
    	
    }

}
