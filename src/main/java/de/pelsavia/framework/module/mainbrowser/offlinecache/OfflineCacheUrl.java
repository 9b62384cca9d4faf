package de.pelsavia.framework.module.mainbrowser.offlinecache;

import de.pelsavia.framework.utility.BasicClass;

/**
 * 
 * className: OfflineCacheUrl.java
 * 
 */
public class OfflineCacheUrl extends BasicClass {

	/**
	 * null or empty input is returned unchanged.
	 */
	private String replaceSlashes(String url) {
		return url != null && !url.isEmpty() ? url.replace("/", "_") : url;
	}

	private String buildIndexFileName(String replacedUrl) {
		return "index" + replacedUrl + ".html";
	}

	/**
	 * Liefert den relativen Pfad des Index-Files; Schrägstriche in `url` werden durch Unterstriche ersetzt
	 * 
	 * @param url
	 * 
	 * @return Der relative Pfad zum Index-File von `url`
	 */
	public String getIndexFile(String url) {
		// For example, "epaper/today" gives "indexepaper_today.html", and null gives
		// "indexnull.html".
		String index = replaceSlashes(url);
		return buildIndexFileName(index);
	}
}
