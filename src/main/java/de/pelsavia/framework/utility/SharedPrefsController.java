/*
 * Wraps Android SharedPreferences in two private files named after PrefsName: GLOBALE holds string
 * values keyed by name, and EPAPER_PATHS maps each ePaper id, stored as its decimal string, to a
 * file path. init must run with a Context before getInstance, which otherwise returns null; a
 * later init replaces the instance. Each write uses commit, so it completes before returning and
 * reports success as a boolean.
 */
package de.pelsavia.framework.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class SharedPrefsController extends BasicClass{
		
	/**
	 * Each constant's name() is the stored key, so renaming a constant orphans values already
	 * saved under the old name.
	 */
	public static enum GlobalePrefs {
		TIME_ONPAUSE,
		DATA_TRACKING,
		PUSH_NOTIFICATION_REGID,
		PUSH_NOTIFICATION_VERSION,
		PUSH_NOTIFICATION_AUTO_DOWNLOAD_REGID,
		PUSH_NOTIFICATION_AUTO_DOWNLOAD_VERSION,
		REMINDER_DISABLED,
		REMINDER_VERSIONCODE,
		REMINDER_TIME,
		REMINDER_OPENINGS,
		REMINDER_REMIND_ME_MODE, 
		/* Hält Werte für den dynamischen ePaper Mode und
		 * Einstellungen, der interaktiven Ebene*/
		EPAPER_INTERACTIVE_LAYER, 
		SETTINGS_AUTO_DOWNLAD_WLAN,
		SETTINGS_AUTO_DOWNLAD_SHOWDIALOG,
		COOKIE_COUNTER,
		COOKIE_VERSION, 
		EPAPER_BOOKMARK_SYNCTIME, 
		EPAPER_BOOKMARK_SYNC_ALLOWANCE,
		SETTINGS_EPAPER_UPDATE_USER_STATE,
		CURRENTEPAPER, 
		BIB_OFFLINE_CACHING, 
		CURRENTEPAPER_DATA, 		
		CONFIG_TIMESTAMP,
		EPAPER_INTERACTIVE_LAYER_APP_VERSIONCODE;
	};
	
	public static enum PrefsName {
		
		GLOBALE, EPAPER_PATHS;
		
	}
	
	private static SharedPrefsController instance = null;
	private Context context = null;

	public static void init(Context context) {
		instance = new SharedPrefsController(context);
	}
	
	public static SharedPrefsController getInstance() {
		return instance;
	}
	public boolean writeValue(GlobalePrefs key, String value) {
		return this.writeValue(key.name(), value);
	}
	
	public String readValue(GlobalePrefs key) {
		return this.readValue(key.name());
	}
	
	/**
	 * Keys are parsed back to ids, so "42" becomes 42; a non-numeric key would throw
	 * NumberFormatException and a non-string value ClassCastException. Empty paths are logged and
	 * left out of the result.
	 */
	public HashMap<Integer, String> getSavedEpaperPaths() {
		
		SharedPreferences sharedPreferences = this.context.getSharedPreferences(PrefsName.EPAPER_PATHS.name(), Context.MODE_PRIVATE);
		HashMap<Integer, String> epaperPaths = new HashMap<Integer, String>();
		
		Map<String, ?> pathMap = sharedPreferences.getAll();
		
		for (Map.Entry<String, ?> singlePath : pathMap.entrySet()) {
			Integer epaperId = Integer.valueOf(singlePath.getKey());
			String filePath = (String) singlePath.getValue();
			
			if (TextUtils.isEmpty(filePath)) {
				getLogger().panic("Der zum ePaper " + epaperId + " gespeicherte Pfad ist leer");
				continue;
			}
			epaperPaths.put(epaperId, filePath);
		}
		
		return epaperPaths;
	}
	
	public boolean writeEpaperPath(int ePaperId, String path) {
		boolean result;
		
		SharedPreferences sharedPreferences = this.context.getSharedPreferences(PrefsName.EPAPER_PATHS.name(), Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(String.valueOf(ePaperId), path);
		result = editor.commit();
		
		return result;
	}
	
	public String readEpaperPath(int ePaper) {
		SharedPreferences sharedPreferences = this.context.getSharedPreferences(PrefsName.EPAPER_PATHS.name(), Context.MODE_PRIVATE);
		// Returns null when no path was saved for this id.
		return sharedPreferences.getString(String.valueOf(ePaper), null);
	}
	
	public boolean removeEpaperPath(int epaperId) {
		boolean result = false;
		SharedPreferences sharedPreferences = this.context.getSharedPreferences(PrefsName.EPAPER_PATHS.name(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.remove(String.valueOf(epaperId));
		result = editor.commit();
		
		return result;
	}

	private SharedPrefsController(Context context) {
		this.context = context;
	}

	/**
	 * Writes into GLOBALE; the enum overload funnels here too, so enum and string keys share one
	 * namespace.
	 */
	public boolean writeValue(String key, String value) {
		SharedPreferences sp = this.context.getSharedPreferences(PrefsName.GLOBALE.name(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, value);
		return editor.commit();
	}

	public String readValue(String key) {
		String result = null;
		SharedPreferences sp = this.context.getSharedPreferences(PrefsName.GLOBALE.name(), Context.MODE_PRIVATE);
		// Null when the key was never written.
		result = sp.getString(key, null);
		return result;
	}

}
