/*
 * Customises WebView's chrome callbacks in three areas. It routes JavaScript console output to the
 * app Logger by severity. It answers geolocation prompts, asking for the fine-location runtime
 * permission first when it is missing. It redirects window.open requests back into the originating
 * WebView. The origin and callback from the last prompt are kept in fields, so
 * triggerGeolocationCallback can grant access later, once the permission result arrives.
 */
package de.pelsavia.framework.module.mainbrowser.skeleton;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Message;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.pelsavia.framework.core.BaseActivity;
import de.pelsavia.framework.core.Logger;
import de.pelsavia.framework.utility.ui.AlertDialogHandler;
import de.pelsavia.framework.utility.web.UrlLoader;
import de.pelsavia.webapp.fnp.R;

public class BaseWebChromeClient extends WebChromeClient {

    /**
     * Cast to Activity on the permission paths, so geolocation prompts need an Activity context.
     */
    Context con = null;
    private String origin = null;
    private GeolocationPermissions.Callback callback = null;


    public BaseWebChromeClient(Context con){
        this.con = con;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage cm) {
        // DEBUG goes to debug, ERROR and WARNING go to error with line number and source, and
        // every other level goes to info. Returning true tells WebView the message was handled.
        if(cm.messageLevel() == ConsoleMessage.MessageLevel.DEBUG){
            getLogger().debug("JS.debug: " + cm.message());
        }
        else if(cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR || cm.messageLevel() == ConsoleMessage.MessageLevel.WARNING){
            getLogger().error("JavaScript-Fehler in Zeile " + cm.lineNumber() + " von " + cm.sourceId());
            getLogger().error(cm.message());
        }
        else{
            getLogger().info("JS.info: " + cm.message());
        }
        return true;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // These are stored before the permission check, so a later triggerGeolocationCallback can
        // answer the prompt that is still pending.
        this.origin = origin;
        this.callback = callback;
        // Without the permission an explanation dialog is shown, and its OK button requests the
        // permission with request code 1000. The WebView callback is not invoked on this path, so
        // the page waits until triggerGeolocationCallback is called.
        if (!BaseActivity.isPermissionGranted(this.con, "android.permission.ACCESS_FINE_LOCATION")) {
            DialogInterface.OnClickListener positiveButtonListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int arg1) {
                    dialog.dismiss();
                    BaseActivity.doPermissionRequest((Activity) con, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 1000);
                }
            };

            BaseActivity.requestPermission((Activity) con, "android.permission.ACCESS_FINE_LOCATION",
                    AlertDialogHandler.getSimpleAlertDialog(
                            con,
                            con.getResources().getString(R.string.label_name) + " informiert:",
                            "Um den Inhalt der App besser auf Sie abstimmen zu können, würden die App im nächsten Schritt gerne Ihren Standort ermitteln.",
                            "OK",
                            positiveButtonListener
                    ), 1000);
        } else {
            getLogger().info("Es ist entweder ein Pre M Gerät oder die Permission wurde vorher erteilt, daher wird kein Request auf die Permissionfreigabe benötigt.");
            // Grants access for this origin with retain set to false, so WebView does not remember
            // the decision.
            callback.invoke(origin, true, false);
        }
    }

    /**
     * Does nothing until a prompt has been recorded. After that, each call grants the last origin
     * again.
     */
    public void triggerGeolocationCallback() {
        getLogger().debug("triggerGeolocationCallback");
        if (this.origin != null && this.callback != null) {
            this.callback.invoke(this.origin, true, false);
        }
    }

    @Override
    public boolean onCreateWindow(final WebView originalWebView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        getLogger().debug("onCreateWindow");
        // Stops the current load, then hands WebView a throwaway FcmsBrowser. Its client passes
        // the first URL it starts to UrlLoader together with the original WebView, then stops
        // itself, so the popup never displays content.
        originalWebView.stopLoading();
        WebView targetWebView = new FcmsBrowser(originalWebView.getContext());
        targetWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // hand the new window's url to the original webview instead of loading it here
                new UrlLoader().handleUrl(originalWebView, url);
                view.stopLoading();
            }
        });

        // Completes WebView's new-window handshake: put the target into the transport and send the
        // message. Returning true confirms a window was supplied.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(targetWebView);
        resultMsg.sendToTarget();
        return true;
    }

    protected Logger getLogger(){
        return Logger.getLogger(this);
    }
}
