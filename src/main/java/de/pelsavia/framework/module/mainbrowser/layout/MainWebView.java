package de.pelsavia.framework.module.mainbrowser.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;

import de.pelsavia.framework.core.GlobalState;
import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.module.mainbrowser.MainBrowserOfflineCache;
import de.pelsavia.framework.module.mainbrowser.skeleton.BaseWebView;
import de.pelsavia.framework.utility.BaseClass;

/**
 * 
 * className: MainWebView.java
 * 
 * Dient als Main-WebView innerhalb der Activity.
 * 
 */
public class MainWebView extends BaseWebView {

	/**
	 * The same instance that is installed as the chrome client, returned by
	 * getMainWebChromeClient.
	 */
	private MainWebChromeClient mainWebChromeClient = null;
	
	/**
	 * All three constructors install the same clients. The chrome client is kept so
	 * getMainWebChromeClient can return it.
	 */
	public MainWebView(Context context) {
		super(context);
		setWebViewClient(new MainWebViewClient());
		setWebChromeClient(mainWebChromeClient = new MainWebChromeClient(this));
	}

	public MainWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWebViewClient(new MainWebViewClient());
		setWebChromeClient(mainWebChromeClient = new MainWebChromeClient(this));
	}

	public MainWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWebViewClient(new MainWebViewClient());
		setWebChromeClient(mainWebChromeClient = new MainWebChromeClient(this));
	}

	@Override
	public void loadUrl(String url) {
		if (url == null) {
			// A null url is only logged; nothing is loaded.
			getLogger().panic("Fehler beim Laden der Url: url -> " + url + " mainBrowser");
		} else if (!GlobalState.getInstance().isOnline() && FcmsProperties.getInstance().getBool("offlineCache")) {
			// Wenn wir kein Internet haben
			getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			String cachedIndexUrl = MainBrowserOfflineCache.getIndexFilePath(getContext(), url);
			if (cachedIndexUrl == null) {
				getLogger().panic("Fehler beim Laden der cachedIndexUrl: url -> " + url);
			} else {
				super.loadUrl("file://" + MainBrowserOfflineCache.getIndexFilePath(getContext(), url));
			}

		} else if (GlobalState.getInstance().isOnline() && url.startsWith("file://")
				&& !(url.startsWith("file:///android_asset/") && !url.equals(getUrl()))) {
			super.loadUrl(BaseClass.getInstance().getHomeUrl());
		} else {
			super.loadUrl(url);
		}
	}

	public MainWebChromeClient getMainWebChromeClient() {
		return mainWebChromeClient;
	}
}
