/*
 * Fetches interactive-area data for one e-paper page from a web service and turns it into
 * positioned overlay views on the page's PageView, handing the result to the
 * InteractiveLayerManager. run executes the whole pipeline on the calling thread: an online check,
 * an optional data fetch into the shared InteractiveLayerContainer, computing the page-to-screen
 * zoom factor, then posting one generateLayout call per Layer to the PageView's UI thread. The
 * posted calls fill a single map of border layouts to icon views, and that map is given to
 * manager.insertLayersToLayout. Each posted call reads fadeOut when it runs, so setFadeOut affects
 * calls that have not executed yet.
 */
package de.pelsavia.framework.module.ereader.ui;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.Display;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import de.pelsavia.framework.core.GlobalState;
import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.module.ereader.nativeApi.PageView;
import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.web.FcmsUri;
import de.pelsavia.framework.utility.web.webservice.WebServiceLayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InteractiveLayerTask extends BasicClass implements Runnable {
    private PageView pageView;
    private PointF pageSize;
    /**
     * Receives the layer data: getData passes this instance to the WebServiceLayer, and
     * getLayerList reads it back.
     */
    private InteractiveLayerContainer container = new InteractiveLayerContainer();
    private int pageNumber, ePaperId;
    /**
     * Stays null until getData succeeds. Drawing only proceeds when it is non-null, so a task
     * whose fetch failed or was never started draws nothing.
     */
    private WebServiceLayer webServiceLayer;
    private InteractiveLayerManager manager;
    private boolean fadeOut = false;
    /**
     * Ratio of PageView width to PDF page width. It is set by calculatePositionOnPDF and read by
     * every posted generateLayout call, and it is 0 until then.
     */
    private double zoomFactor = 0;

    public InteractiveLayerTask(InteractiveLayerManager manager, int pageNumber, int ePaperId, boolean fadeOut) {
        this.manager = manager;
        // pageView and pageSize are captured once here, so later changes to the manager's page
        // view are not seen by this task.
        this.pageView = manager.getPageView();
        this.pageSize = pageView.getPageDescriptor().getPageSizeF();
        this.pageNumber = pageNumber;
        this.fadeOut = fadeOut;
        this.ePaperId = ePaperId;
    }

    public void run() {
        generateLayers();
    }

    private void generateLayers() {
        List<Layer> arrayLayerList;
        getLogger().debug("generateLayers");
        // testen, ob das Gerät online ist
        if (!GlobalState.getInstance().isOnline()) {
            getLogger().debug("Es werden keine Layer gezeichnet, da das Gerät offline ist.");
        } else {
            // sind noch keine Layer-Daten vorhanden, werden sie hier aus dem Webservice geholt
            if (!container.hasLayer() && FcmsProperties.getInstance().getBool("ereader.layers") && webServiceLayer == null) {
                getLogger().debug("Für die Seite " + this.pageNumber + " noch keine Daten für interaktive Layer vorhanden.");
                getData();
            }
            // unser Webservice war hoffentlich erfolgreich angefunkt
            if (webServiceLayer == null) {
                getLogger().debug("Konnte die interaktiven Bereiche nicht zeichnen, da ist beim WS-Aufruf etwas in die Hose gegangen.");
            }
            // wenn die pageview nicht vorhanden ist, können wir die interaktiven Bereiche nicht positionieren
            else if (pageView == null) {
                getLogger().debug("Pageview war beim Zeichnen der interaktiven Bereiche null.");
            } else {
                // hole und berechnen die rects der page view (position in der pdf)
                RectF result = calculatePositionOnPDF(pageView.getLeft(), pageView.getTop());
                if (result != null) {
                    // definiere hier die Layer für die PageView
                    arrayLayerList = container.getMyLayers();
                    if (arrayLayerList == null) {
                        getLogger().debug("Berechnung der interaktiven Bereiche abgebrochen - die Seite hat keine interaktiven Bereiche.");
                    } else if (arrayLayerList.size() > 0) // ansonsten haben wir Layers
                    {
                        // Shared by all posted generateLayout calls. Each call adds one border
                        // layout mapped to its icon view, which may be null.
                        Map<RelativeLayout, ImageView> map = new HashMap<>();
                        try {
                            for (Layer item : arrayLayerList) {
                                // post runs the lambda later on the UI thread, where views can be
                                // created. The lambda reads fadeOut and zoomFactor when it runs,
                                // not when it is posted.
                                pageView.post(() -> item.generateLayout(map, pageView.getContext(), zoomFactor, pageView, fadeOut));
                            }
                        } catch (Exception e) {
                            getLogger().error(e);
                        }
                        // On an interrupted thread the map is not handed to the manager, but the
                        // already posted calls still run.
                        if (Thread.currentThread().isInterrupted()) {
                            // muss nicht gezeichnet werden
                        } else {
                            manager.insertLayersToLayout(map);
                        }
                    }
                } else {
                    getLogger().error("Konnte keine interaktiven Bereiche berechnen, da calculatePositionOnPDF als Ergebnis null hatte.");
                }
            }
        }
    }

    // Rechnet die verschiebung des Rectfs innerhalb der PDF aufgrund des Zooms etwas um.
    private RectF calculatePositionOnPDF(double left, double top) {
        // Converts the visible screen area to PDF page units: the PageView offset is made positive
        // and divided by zoomFactor, then the screen size is added. Example: view width 2000 and
        // page width 1000 give zoomFactor 2, left -400 becomes 400 and then 200, and a 1080 px
        // wide screen gives right 200 + 540 = 740. Returns null, after a panic log, if pageSize or
        // pageView is null.
        RectF visibleRectF;
        if (pageSize != null && pageView != null) {
            // The cast requires the PageView's context to be an Activity; any other context throws
            // ClassCastException out of run.
            Display display = ((Activity) pageView.getContext()).getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int widthPixels = size.x;
            int heightPixels = size.y;

            // passe den Zoomfaktor an die Breite der PageView an
            zoomFactor = (double) pageView.getWidth() / pageSize.x;

            // stelle sicher, dass wir positive Zahlen haben
            double myTop = (top < 0) ? top * -1 : top;
            double myLeft = (left < 0) ? left * -1 : left;
            // get position of view
            myLeft /= zoomFactor;
            double myRight = myLeft + (widthPixels / zoomFactor);
            myTop /= zoomFactor;
            double myBottom = myTop + (heightPixels / zoomFactor);

            // Erzeuge nun ein Rectf, mit dem wir später die Berechnung durchführen
            visibleRectF = new RectF();
            visibleRectF.set((float) myLeft, (float) myTop, (float) myRight, (float) myBottom);
        } else {
            getLogger().panic("Fehler in  calculatePositionOnPDF: pageSize oder pageview war null");
            visibleRectF = null;
        }
        return visibleRectF;
    }

    private void getData() {
        try {
            // The URL, the parameters and the container are passed to WebServiceLayer. Any
            // exception leaves webServiceLayer null, so generateLayers logs and stops.
            webServiceLayer = new WebServiceLayer(getInteractiveLayerUrl(ePaperId), pageView.getContext(), getParaList(pageNumber), container);
        } catch (Exception e) {
            getLogger().panic(e);
            webServiceLayer = null;
        }
    }

    private String getInteractiveLayerUrl(int epaperId) {
        // Example: epaperId 42 gives the base domain, one slash, then
        // _fWS/json/epaper/42/getInteractiveLayers.
        String ret = FcmsUri.ensureTrailingSlash(BaseClass.getInstance().getBaseDomainWithScheme()) + "_fWS/json/epaper/" + epaperId + "/getInteractiveLayers";
        return ret;
    }

    //This creates a paramter list to generate URL
    private Map<String, String> getParaList(int pdfNumber) {
        // Example: pdfNumber 3 gives page=3 and isAndroidAppCall=true.
        Map<String, String> params = new HashMap<String, String>();
        params.put("page", String.valueOf(pdfNumber));
        params.put("isAndroidAppCall", "true");
        return params;
    }

    /**
     * Returns whatever the container currently holds. This may be null or empty before data has
     * been received, a case generateLayers also handles.
     */
    public List<Layer> getLayerList() {
        return container.getMyLayers();
    }

    /**
     * Only affects generateLayout calls that have not run yet, because the posted lambdas read the
     * field when they execute.
     */
    public void setFadeOut(boolean fadeOut) {
        this.fadeOut = fadeOut;
    }
}
