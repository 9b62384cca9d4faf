/*
 * Hooks WebView page events for the app's browser. It shows and hides the loading animation around
 * each page load. After a page finishes, it asks SzmTracker for identifiers and starts a
 * cookie-state check. While GlobalState reports the device offline, it answers every resource
 * request from files in the offline cache directory, choosing the MIME type by file extension.
 * Files are served only when they resolve inside that directory.
 */
package de.pelsavia.framework.module.mainbrowser.skeleton;

import android.graphics.Bitmap;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.pelsavia.framework.core.GlobalState;
import de.pelsavia.framework.core.IEventDistributor;
import de.pelsavia.framework.core.Logger;
import de.pelsavia.framework.module.mainbrowser.MainBrowserOfflineCache;
import de.pelsavia.framework.module.mainbrowser.view.MainBrowserActivity;
import de.pelsavia.framework.module.session.CookieStateInspector;
import de.pelsavia.framework.module.tracking.szm.SzmTracker;
import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.webapp.fnp.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class BaseWebViewClient extends WebViewClient {

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        getLogger().debug("onPageStarted(" + url + ")");

        super.onPageStarted(view, url, favicon);
        // Uses the layout_progressBar container, which hideLoadingAnim hides again in
        // onPageFinished.
        BaseWebView.showLoadingAnim(view.getContext(), R.id.layout_progressBar);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        getLogger().debug("onPageFinished(" + url + ")");
        super.onPageFinished(view, url);

        BaseWebView.hideLoadingAnim(view.getContext(), R.id.layout_progressBar);
        SzmTracker.getInstance().requestMultiIdentifier(view);

        // When hosted in MainBrowserActivity, cookie inspection and content-loaded handling go
        // through its events. Any other context throws ClassCastException, and the cookies for the
        // base domain are then inspected directly.
        try {
            MainBrowserActivity act = (MainBrowserActivity) view.getContext();
            act.triggerEvent(IEventDistributor.Event.InspectCookieState);
            act.triggerEvent(IEventDistributor.Event.ContentLoaded);
        } catch (ClassCastException e) {
            new CookieStateInspector().inspect(null, CookieManager.getInstance().getCookie(BaseClass.getInstance().getBaseDomainWithScheme()));
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String  url){
        // Returning null lets WebView load normally, so the cache is consulted only while offline.
        if(GlobalState.getInstance().isOnline()){
            return null;
        } else {
            return constructResponse(view, url);
        }
    }

    // serves requests from the offline cache while the device is offline
    private WebResourceResponse constructResponse(WebView view, String url){

        if(url == null || view == null)
            return null;


        String newFileName = url.contains("index")?url:MainBrowserOfflineCache.encodePath(url);
        String htmlDirPath = MainBrowserOfflineCache.getHtmlDirPath(view.getContext());
        File myFile = url.contains("index")?new File(url):new File(htmlDirPath + newFileName);

        // Canonical paths resolve ".." and links, so a name that points outside the cache
        // directory is refused before any existence check.
        if(!isInsideDir(new File(htmlDirPath), myFile)){
            getLogger().error("Die File liegt nicht im Offline-Verzeichnis: " + newFileName + ", Url: " +url);
            return null;
        }

        if(!myFile.exists()){
            getLogger().error("Die File, welche aufgerufen wird, gibt es nicht: " + newFileName + ", Url: " +url);
            return null;
        }
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(myFile);
        } catch (FileNotFoundException e) {
            getLogger().error("Fehler: " + e + "Die File, welche aufgerufen wird, gibt es nicht: " + newFileName + ", Url: " +url);
            return null;
        }

        // The encoding is left null and the open stream is handed to WebView, which reads it.
        return new WebResourceResponse(getMimeTyp(url), null, fis);
    }

    private boolean isInsideDir(File baseDir, File file){
        try {
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // The separator is appended before the prefix test, so with a base of "/cache" the
            // path "/cache2/x" is rejected while "/cache/x" passes. Any IOException counts as
            // outside.
            return filePath.equals(basePath) || filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Uses substring tests in this order, so query strings do not matter, for example
     * "style.css?v=2" gives "text/css". Unmatched URLs fall back to "application/octet-stream".
     */
    private String getMimeTyp(String url){
        if(url.contains(".css")){
            return "text/css";
        } else if(url.contains(".js")){
            return "text/javascript";
        } else if(url.contains(".html")){
            return "text/html";
        } else if(url.contains(".png")){
            return "image/png";
        } else if(url.contains(".jpg") || url.contains(".jpeg")){
            return "image/jpeg";
        } else if(url.contains(".gif")){
            return "image/gif";
        } else {
            return "application/octet-stream";
        }
    }
    protected Logger getLogger(){
        return Logger.getLogger(this);
    }
}
