package de.pelsavia.framework.module.mainbrowser.layout;

import android.webkit.WebView;

import de.pelsavia.framework.core.GlobalState;
import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.module.mainbrowser.skeleton.BaseWebViewClient;
import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.web.UrlLoader;

/**
 * Der WebViewClient des Main-Browsers; er handhabt das Laden von Urls und Ladefehler
 * 
 * 
 * className: MainWebViewClient.java
 * 
 */
public class MainWebViewClient extends BaseWebViewClient {

	/**
	 * Every navigation goes through UrlLoader. Returning true tells the WebView the app handled
	 * the URL and it must not load it itself.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		getLogger().debug("shouldOverrideUrlLoading(" + url + ")");
		return new UrlLoader().handleUrl(view, url);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		getLogger().error("Fehler beim Laden einer Seite: " + failingUrl + " FehlerCode: " + String.valueOf(errorCode) + " Fehlerbeschreibung: " + description);
		
		// Offline with the cache enabled, the cached epaper URL is shown. Every other failure,
		// including online ones, shows the offline page bundled in the APK.
		if (FcmsProperties.getInstance().getBool("offlineCache") && !GlobalState.getInstance().isOnline()) {
			view.loadUrl(BaseClass.getInstance().buildBaseUrl(FcmsProperties.getInstance().getString("offlineCache.urls.epaper")));
		}
		else {
			loadOfflinePage(view);
		}
	}

	/**
	 * Lädt die Offline-Page in dieses WebView
	 * 
	 */
	public void loadOfflinePage(WebView view) {
		getLogger().debug("loadOfflinePage");

		if (view == null) {
			getLogger().panic("Konnte die Offline-Page nicht laden, da webview null war.");
		} else {
			view.loadUrl(getOfflinePageUrl());
		}
	}

	/**
	 * Liefert die URL zur Offline-Page relativ zum apk
	 * 
	 * @return Die Url der Page relativ zum apk
	 */
	public String getOfflinePageUrl() {
		return "file:///android_asset/offline.html";
	}
}
