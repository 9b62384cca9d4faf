/*
 * Shows a URL in a web view inside a layer that has a close button. The constructor stores the
 * controller and the URL before calling init, because init tags the layer, sets its id and
 * inflates the layout, and inflateLayout loads the URL right away. That same step wires the close
 * button and registers a JavaScript bridge named "Android". initLayoutToAdd attaches the layer to
 * the controller's web view wrapper, and closing hides it and re-enables the controller's
 * interactive layers.
 */
package de.pelsavia.framework.module.ereader.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import de.pelsavia.framework.module.mainbrowser.skeleton.BaseWebView;
import de.pelsavia.framework.module.mainbrowser.skeleton.FcmsBrowser;
import de.pelsavia.framework.utility.web.BaseJavascriptInterface;
import de.pelsavia.webapp.fnp.R;

/**
 * Layer, der den Inhalt eines interaktiven Bereichs in einer WebView anzeigt.
 */
public class InteractiveContentLayer extends BaseLayer {

    private ImageView closeButton = null;

    private BaseWebView webView = null;
    private String url = "";

    private EreaderFlipController eC = null;


    public InteractiveContentLayer(Context context, String myurl, EreaderFlipController ereader) {
        super(context);
        eC = ereader;
        this.url = myurl;
        init(context, null, -1);
    }

    @Override
    protected void init(Context context, AttributeSet attrs, int defStyle) {

        this.setTag(getResources().getString(R.string.overlay));

        // The id is stored as a string resource and parsed here, so a non-numeric resource value
        // throws NumberFormatException.
        this.setId(Integer.parseInt(context.getResources().getString(R.string.overlay_id)));

        inflateLayout(R.layout.epaper_webview_wrapper);

    }

    @Override
    protected void inflateLayout(int id) {
        super.inflateLayout(id);

        webView = findViewById((R.id.epaper_webview));
        closeButton = findViewById(R.id.epaper_layer_header_closebutton);
        initWebView(webView);
        closeButton.setOnClickListener(v -> closeAndResetting());

        // The bridge is added before loadUrl so that scripts on the first page loaded can already
        // reach it under the name "Android".
        this.webView.addJavascriptInterface(new InteractiveLayerJavascriptInterface(this.webView), "Android");
        this.webView.loadUrl(url);
    }

    @Override
    protected void closeAndResetting() {
        // Blendet den Layer aus
        this.setVisibility(View.GONE);
        // Aktiviert die interaktiven Layer wieder
        eC.enableInteractiveLayer();


        webView = null;

        // Ruft die die übergeordnete Funktion auf
        super.closeAndResetting();

    }

    @Override
    public void initLayoutToAdd() {
        super.addLayoutToParent(eC, R.id.epaper_webview_wrapper);
    }

    /**
     * Hands the layer's web view to the base bridge and adds no methods of its own.
     */
    private class InteractiveLayerJavascriptInterface extends BaseJavascriptInterface {

        public InteractiveLayerJavascriptInterface(FcmsBrowser webView) {
            super(webView);
        }

    }
}
