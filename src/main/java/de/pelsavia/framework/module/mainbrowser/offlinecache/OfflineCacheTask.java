/*
 * Caches one URL by loading it in the shared cacheWebView. A WebViewClient downloads every
 * resource the page requests, each on its own thread, into the HTML directory under an encoded
 * file name. When the page finishes, or an error hits one of the epaper cache URLs, the task
 * reports to its callback once. OfflineCacheQueue passes itself as that callback and starts the
 * next task there, so tasks run one after another on the same web view.
 */
package de.pelsavia.framework.module.mainbrowser.offlinecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.pelsavia.framework.core.Logger;
import de.pelsavia.framework.module.ereader.render.IRenderCallback;
import de.pelsavia.framework.module.mainbrowser.MainBrowserOfflineCache;
import de.pelsavia.framework.module.mainbrowser.skeleton.BaseWebChromeClient;
import de.pelsavia.framework.module.mainbrowser.skeleton.BaseWebView;
import de.pelsavia.framework.module.mainbrowser.skeleton.FcmsBrowser;
import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.FileSystemHelper;
import de.pelsavia.framework.utility.web.BaseJavascriptInterface;
import de.pelsavia.framework.utility.web.webservice.HttpRequest;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.List;

/**
 * 
 * className: OfflineCacheTask.java
 * 
 */
public class OfflineCacheTask extends BasicClass implements Runnable {

	private final FcmsBrowser cacheWebView;
	private final Context context;
	private final String url;
	private final IRenderCallback callback;
	/**
	 * Once true it stays true, so callback.finished runs at most once per task.
	 */
	private boolean finished = false;

	public OfflineCacheTask(Context context, FcmsBrowser cacheWebView, String url, IRenderCallback callback) {
		this.context = context;
		this.cacheWebView = cacheWebView;
		this.url = url;
		this.callback = callback;
	}

	@Override
	public void run() {

		try {
			// In this case nothing is reported, so the callback never hears of this task.
			if (context == null || cacheWebView == null) {
				getLogger().panic("Konnte das Caching der Bib nicht anstoßen, da context -> " + context + ", parent -> " + cacheWebView);
			} else {
				// Settings are applied again on every run, because each task in the queue reuses
				// the same web view.
				BaseWebView.setDefaultSettings(cacheWebView.getSettings(), context);
				cacheWebView.getSettings().setJavaScriptEnabled(true);
				cacheWebView.setVisibility(View.VISIBLE);

				cacheWebView.setWebChromeClient(new BaseWebChromeClient(context));
				// Resources are fetched from the network rather than from the web view's HTTP
				// cache.
				cacheWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

				// Replaces the client left by the previous task.
				cacheWebView.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageStarted(WebView view, String url, Bitmap favicon) {
						getLogger().debug("caching(" + url + ") ...");
						super.onPageStarted(view, url, favicon);
					}

					// Sobald eine Seite fertig dargestellt wurde
					@Override
					public void onPageFinished(WebView view, String url) {
						getLogger().debug("caching(" + url + ") ... abgeschlossen");
						super.onPageFinished(view, url);

						cacheWebView.setVisibility(View.GONE);

						reportFinished();
					}

					// Sobald eine Ressource nachgeladen werden muss, z.B. JS, etc.
					@Override
					public void onLoadResource(WebView view, String url) {
						try {
							// Called for the page URL itself as well as for scripts, images and
							// other resources.
							preparePathAndStartDownload(context, url);
						} catch (MalformedURLException e) {
							getLogger().error("Fehler onLoadRessoruce: " + url);
						}
					}

					// Callback für Fehler beim Laden von WebViews
					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						Logger.getLogger(OfflineCacheTask.class).error("Fehler beim Laden einer Seite: " + failingUrl + " FehlerCode: " + String.valueOf(errorCode)
								+ " Fehlerbeschreibung: " + description);

						// Only failures of the epaper cache URLs end the task. Any other error
						// leaves it waiting for onPageFinished.
						List<String> cacheUrlList = MainBrowserOfflineCache.getCacheUrls("epaper",
								"epaperAdvertisement");
						for (String url : cacheUrlList) {
							if (BaseClass.getInstance().buildBaseUrl(url).equals(failingUrl)) {
								Logger.getLogger(OfflineCacheTask.class).error("Letzte Cache-Url erreicht, beenden des Prozesses einleiten.");
								// If more than one entry matches, the guard in reportFinished
								// still reports only once.
								reportFinished();
							}
						}
					}
				});

				// Pages can reach this object from JavaScript under the name "Android".
				cacheWebView.addJavascriptInterface(new OfflineCacheJavascriptInterface(cacheWebView), "Android");
				cacheWebView.loadUrl(BaseClass.getInstance().buildBaseUrl(url));
			}
		} catch (Exception e) {
			getLogger().error(e);
		}
	}

	/**
	 * The engine also calls onPageFinished after onReceivedError, so the queue hears of this task
	 * only once.
	 */
	private void reportFinished() {
		// With a null callback, finished stays false and nothing is reported.
		if (callback != null && !finished) {
			finished = true;
			callback.finished(this);
		}
	}

	/**
	 * Bestimmt den lokalen Dateipfad für die Ressource und startet deren Download
	 * 
	 */
	private void preparePathAndStartDownload(final Context context, final String url) throws MalformedURLException {
		String encodedPath;

		// Example: for a task url of "/epaper", any resource URL ending in "/epaper" is stored as
		// "index_epaper.html". Every other resource gets its name from encodePath.
		if (url.endsWith(this.url)) {
			encodedPath = new OfflineCacheUrl().getIndexFile(this.url);
		} else {
			encodedPath = MainBrowserOfflineCache.encodePath(url);
		}

		doDownloadAndStore(context, encodedPath, url);
	}

	private void doDownloadAndStore(final Context context, final String encodedPath, final String urlString) {
		// Each resource downloads on its own thread, with no ordering against onPageFinished, so
		// files may still be written after the task has reported.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Images go through getFile. Other resources are read as a stream and written as
				// text to the HTML directory path joined directly with encodedPath.
				if (isImageRessource(encodedPath)) {
					try {
						new HttpRequest().getFile(urlString, MainBrowserOfflineCache.getHtmlDirPath(context), encodedPath, null, null);
					} catch (Exception e) {
						getLogger().error(e);
					}
				} else {
					try {
						InputStream is = new HttpRequest().getInputStream(urlString, null);
						if (is != null) {
							FileSystemHelper.getInstance().writeStringToFile(is, new File(MainBrowserOfflineCache.getHtmlDirPath(context) + encodedPath));
						} else {
							getLogger().error("Fehler InputStream für url -> " + urlString);
						}
					} catch (Exception e) {
						Logger.getLogger(OfflineCacheTask.class).error("Beim Speichern der Offline-Files trat ein Fehler auf: " + e + ". Für diese File: " + encodedPath);
					}
				}
			}
		}).start();
	}

	private boolean isImageRessource(String url) {
		// The test looks for the extension anywhere in the string, not only at the end, so
		// "logo.jpg?v=2" counts as an image.
		return url != null && !url.isEmpty()
				&& (url.contains(".png") || url.contains(".jpg") || url.contains(".gif") || url
						.contains(".ico"));
	}

	/**
	 * 
	 * className: OfflineCacheJavascriptInterface.java
	 * 
	 */
	private class OfflineCacheJavascriptInterface extends BaseJavascriptInterface {

		public OfflineCacheJavascriptInterface(FcmsBrowser webView) {
			// Passes the web view to the base interface and adds nothing of its own.
			super(webView);
		}
	}
}
