/*
 * Shows epaper search results in a layer with its own web view. Construction inflates the layout
 * and wires up the close button, the header title and a JavaScript bridge. It then starts a
 * background thread that posts the search text and issue id to the given URL and, on a usable
 * response, loads the returned HTML into the web view on the main thread. Result entries in that
 * page call openSearchItem through the bridge, which passes the id and text to the flip
 * controller. closeAndResetting hides the layer, re-enables the reader and drops the layer's
 * references.
 */
package de.pelsavia.framework.module.ereader.ui;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.pelsavia.framework.module.mainbrowser.skeleton.BaseWebView;
import de.pelsavia.framework.module.mainbrowser.skeleton.FcmsBrowser;
import de.pelsavia.framework.utility.SystemInterface;
import de.pelsavia.framework.utility.ThreadFactory;
import de.pelsavia.framework.utility.ui.UiHelperClass;
import de.pelsavia.framework.utility.web.BaseJavascriptInterface;
import de.pelsavia.framework.utility.web.webservice.HttpRequest;
import de.pelsavia.webapp.fnp.R;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Hier wird das Suchlayer für den Webviewer eingestellt
 */
public class SearchLayer extends BaseLayer
{
  private String url = "";
  private String searchText = "";
  private int epaperId = 0;

  private ImageView closeButton = null;
  private BaseWebView webView = null;
  private Runnable htmlStringCatcher = null;
  private EreaderFlipController eC = null;

  public SearchLayer(Context context, String url, String searchText, EreaderFlipController eC)
  {
    super(context);
    this.url = url;
    this.searchText = searchText;
    // The epaper id is read from the controller here, so eC and its epaper must already exist. A
    // null eC throws before init runs.
    this.epaperId = eC.getEcontroller().getEpaper().getId();
    this.eC = eC;
    // init has to run after the fields are set, since inflateLayout puts searchText in the header
    // and doSearchRequest sends it.
    init(context, null, -1);
  }

  @Override
  protected void init(Context context, AttributeSet attrs, int defStyle)
  {
    try {
      setTag(getResources().getString(R.string.layer_search));
      // The layer id is a string resource parsed as an integer. A non-numeric value lands in the
      // NumberFormatException branch, and then neither the layout is inflated nor the search
      // started.
      setId(Integer.parseInt(getContext().getResources().getString(R.string.layer_search_id)));
      this.inflateLayout(R.layout.epaper_search_layer);
      doSearchRequest();
    } catch (NumberFormatException nfe) {
      getLogger().error(nfe);
    } catch (Resources.NotFoundException nfe) {
      getLogger().error(nfe);
    } catch (Exception e) {
      getLogger().error(e);
    }
  }

  /**
   * Erzeugt einen Request fuer die Suchanfrage
   */
  private void doSearchRequest()
  {
    try {
      htmlStringCatcher = new ThreadFactory().get(() -> {
        Map<String, String> postParams = new HashMap<>();
        postParams.put("gs[parameter][searchfield]", searchText);
        postParams.put("gs[parameter][epaperissue]", String.valueOf(epaperId));
        postParams.put("gs[plugin-settings][settings_default][iappsearch]", "true");

        String html = new HttpRequest().getHtmlString(url, postParams);
        // A response is rejected when it is null, empty or exactly the string "403".
        if (html != null && !html.isEmpty() && !String.valueOf(HttpURLConnection.HTTP_FORBIDDEN).equals(html)) {
          loadUrlStuff(html);
        } else {
          SystemInterface.showToast(getContext(), "Fehler beim Laden der Suchergebnisse", Toast.LENGTH_SHORT);
        }
      });
      new Thread(htmlStringCatcher).start();
    } catch (Exception e) {
      getLogger().error(e);
    }
  }

  /**
   * Laedt das Ergebnis ueber den UI-Thread in den Webview
   */
  private void loadUrlStuff(String result)
  {
    // WebView calls must happen on the UI thread, so loading is posted to the main looper and the
    // request thread never touches the view.
    new Handler(Looper.getMainLooper()).post(() -> {
      // Layer kann inzwischen geschlossen worden sein
      if (webView != null) {
        // The search URL serves as the base URL, so relative links and resources in the returned
        // HTML resolve against it.
        webView.loadDataWithBaseURL(url, result, "text/html", "UTF-8", "");
      }
    });
  }

  @Override
  protected void inflateLayout(int idOfLayoutToBeInflated)
  {
    super.inflateLayout(idOfLayoutToBeInflated);

    try {
      this.webView = (BaseWebView) this.findViewById(R.id.searchWebView);

      closeButton = (ImageView) this.findViewById(R.id.epaper_layer_header_closebutton);
      closeButton.setOnClickListener(v -> closeAndResetting());

      TextView headerTitle = (TextView) this.findViewById(R.id.epaper_layer_header_title);
      // The header is the resource title followed by the search text in quotes. For example, the
      // text Wahl ends the header with für 'Wahl'.
      headerTitle.setText(headerTitle.getResources().getString(R.string.layer_search_header) + " für '" + searchText + "'");
      eC.getActivity().getUiHelper().showView(headerTitle);
      initWebView(this.webView);

      // The bridge is exposed to page scripts as the global object Android, through which result
      // entries call openSearchItem.
      webView.addJavascriptInterface(new SearchLayerJavaScriptInterface(this.webView), "Android");
    } catch (Exception e) {
      getLogger().error(e);
    }
  }

  @Override
  public void closeAndResetting()
  {
    // These view changes sit outside the try, so the layer is hidden and the reader re-enabled
    // even if the cleanup below throws.
    setVisibility(View.GONE);
    new UiHelperClass().requestLayoutOnGlobalLayoutEvent(eC.getMainEreaderLayer());
    eC.enableInteractiveLayer();
    try {
      // Clearing webView makes a still-pending loadUrlStuff post skip loading. Unregistering from
      // the main layer lets a new search layer take this one's place.
      webView = null;
      closeButton = null;
      url = "";
      htmlStringCatcher = null;
      eC.getMainEreaderLayer().setSearchLayer(null);
      super.closeAndResetting();
    } catch (Exception e) {
      getLogger().error(e);
    }
  }

  @Override
  public void initLayoutToAdd()
  {
    addLayoutToParent(eC, R.id.epaper_search_wrapper);
  }

  /**
   * Klasse zur Seitensteuerung innherhalb des Search Browsers
   */
  private class SearchLayerJavaScriptInterface extends BaseJavascriptInterface
  {

    public SearchLayerJavaScriptInterface(FcmsBrowser browser)
    {
      super(browser);
    }

    @JavascriptInterface
    public void openSearchItem(int id, String text)
    {
      getLogger().debug("openSearchItem ( " + id + ", " + text);
      // Methods annotated with JavascriptInterface run on a WebView background thread, not the
      // main thread, so eC.openSearchLayer is invoked from that thread.
      eC.openSearchLayer(text, id);
    }

  }

}
