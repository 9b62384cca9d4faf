/*
 * Puts clickable areas over an e-paper page and handles taps on them. The constructor adds a
 * full-size RelativeLayout wrapper to the PageView. draw runs an InteractiveLayerTask on a new
 * thread; the task is built once and later reused with a refreshed fade-out flag.
 * insertLayersToLayout fills the wrapper with the views it is given, and checkClickPoint hit-tests
 * a tap against the task's layer list, then opens the chosen layer's URL in a content layer or in
 * an external browser. Whether layers are on is read from shared preferences and defaults to on;
 * the last methods decide that stored default on install and update.
 */
package de.pelsavia.framework.module.ereader.ui;

import android.content.Context;
import android.graphics.PointF;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.annimon.stream.Stream;

import de.pelsavia.framework.core.BaseActivity;
import de.pelsavia.framework.core.GlobalState;
import de.pelsavia.framework.core.Logger;
import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.module.ereader.nativeApi.PageView;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.SharedPrefsController;
import de.pelsavia.framework.utility.SystemInterface;
import de.pelsavia.framework.utility.ui.UiHelperClass;
import de.pelsavia.webapp.fnp.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InteractiveLayerManager extends BasicClass {

    /**
     * Task der die Layer Berechnungen im Bildcontainer übernimmt
     */
    private InteractiveLayerTask task = null;

    /**
     * Taken from the page view; it stays null if the page view was null or the no-argument
     * constructor was used.
     */
    private Context context = null;
    private EreaderFlipController ereaderFlipController = null;
    /**
     * Hält das überlagernde Layout für die Layer auf dem aktuellen Bild. Diese werden dann
     * im pageView eingehangen / per removeView wieder entfernt.
     */
    private RelativeLayout layerWrapper = null;

    /**
     * Die PageView, die aktuell im ViewPager (EreaderlFlipController) vorhanden ist und aktuell
     * angezeigt wird. An dieser soll der Layer hängen bzw. von ihr aus aufgerufen werden.
     */
    private PageView pageView = null;

    /**
     * The content layer opened most recently, kept so that hideUrlContentLayer can close it.
     */
    private InteractiveContentLayer interactiveUrlLayer = null;


    /**
     * Leaves every field null, so draw, hide, layout and click handling need an instance built
     * with a page view.
     */
    public InteractiveLayerManager() {
    }

    /**
     * Initialisiert diese Klasse und erstellt die notwendigen Objekte.
     *
     * @param pageView      die PageView, an der der Layer hängen wird
     */
    public InteractiveLayerManager(PageView pageView) {
        // On a null page view only a panic is logged; no wrapper is created and the fields stay
        // null.
        if (pageView == null) {
            getLogger().panic("eReaderFlipController war null - keine Berechnung der interaktiven Bereiche möglich");
        } else {
            this.pageView = pageView;
            this.ereaderFlipController = this.pageView.getRenderListener();
            this.context = this.pageView.getContext();
            initLayerWrapper();
        }
    }


    /**
     * Prüft ob der InteractiveLayer aktiviert ist oder nicht und gibt dies zurück
     *
     * @param context mainContext
     * @return ob aktiviert oder nicht
     */
    public static boolean isLayerOn(Context context) {
        if (context == null) {
            Logger.getLogger(InteractiveLayerManager.class).panic("Context war null, daher keine Abfrage möglich, ob interaktive Bereiche gewollt sind.");
            return false;
        }
        // With no stored value layers are on; a stored value goes through Boolean.parseBoolean, so
        // any text other than "true" (ignoring case) turns them off.
        boolean layerOn = true;
        String value = SharedPrefsController.getInstance().readValue(SharedPrefsController.GlobalePrefs.EPAPER_INTERACTIVE_LAYER);
        if (value != null) {
            layerOn = Boolean.parseBoolean(value);
        }
        return layerOn;
    }

    private void initLayerWrapper() {
        this.layerWrapper = new RelativeLayout(this.context);
        // MATCH_PARENT in both directions makes the wrapper cover the whole page view.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.layerWrapper.setLayoutParams(layoutParams);
        this.layerWrapper.setTag("layerWrapper");
        pageView.addView(this.layerWrapper);
    }

    public void draw() {
        getLogger().debug("draw: pageView -> " + pageView);
        // Two gates in order: the app-wide property first, then the user's preference.
        if (!FcmsProperties.getInstance().getBool("ereader.layers")) {
            getLogger().debug("Keine interaktiven Bereiche zeichnen");
            return;
        }
        if (!isLayerOn(this.context)) {
            getLogger().debug("Keine Interaktiven Bereiche zeichen, da vom User nicht gewollt.");
            return;
        }

        boolean fadeOut = this.ereaderFlipController.isFadeOut();
        int epaperId = this.ereaderFlipController.getEcontroller().getEpaper().getId();
        // The task is created once with the current page and e-paper id; later calls only update
        // its fade-out flag and run the same task on a fresh thread.
        if (task == null) {
            task = new InteractiveLayerTask(this, this.ereaderFlipController.getCurrentPage(), epaperId, fadeOut);
        } else {
            task.setFadeOut(fadeOut);
        }
        Thread layerBuilder = new Thread(task);
        layerBuilder.start();

        // Set after the task was started, so this run still uses the value read above and only
        // later draws see fade-out as true.
        if (FcmsProperties.getInstance().getBool("ereader.layerBorderFadeOut")) {
            this.ereaderFlipController.setFadeOut(true);
        }
    }

    /**
     * Empties and hides the wrapper; insertLayersToLayout makes it visible again.
     */
    public void hide() {
        UiHelperClass uiHelperClass = new UiHelperClass();
        uiHelperClass.removeViews(this.layerWrapper);
        uiHelperClass.hideView(this.layerWrapper);
    }


    @NonNull
    private List<Layer> getOnClickLayers(@NonNull PointF pointF) {
        List<Layer> layers = new ArrayList<>();
        if (task != null && task.getLayerList() != null) {
            for (Layer layer : task.getLayerList()) {
                if (layer.getRectF().contains(pointF.x, pointF.y)) {
                    layers.add(layer);
                }
            }
        }
        return layers;
    }

    public void checkClickPoint(PointF clickPosition) {
        try {
            if (!isLayerOn(this.context)) {
                getLogger().debug("Keine Interaktive Bereiche vom User gewollt, daher die Klicks nicht auswerten.");
                return;
            }
            if (clickPosition == null) {
                getLogger().panic("konnte Klickpunkt nicht auswerten.");
                return;
            }

            List<Layer> eventCandidateLayers = new ArrayList<>(); //Kandidaten, die durch des Klick-Event betroffen sein können
            // Mode 1 (internal) with an empty URL is used when no candidate is found below.
            int displayMode = 1;
            String urlContent = "";
            List<Layer> layerResult = getResultLayers(clickPosition);
            if (layerResult.size() <= 0) {
                getLogger().info("Kein Layer gefunden, welcher verantwortlich für das Klickevent ist.");
                return;
            }

            //Wenn mehrere Layer gefunden wurden, die sich überlagern können.
            if (layerResult.size() > 1) {
                // Each hit layer's child count is reset and then counts the other hit layers lying
                // inside its rect. Example: A (0,0,200,200) and B (50,50,100,100) are both hit; A
                // gets one child and B none, so only B becomes a candidate and the innermost area
                // wins. Two hit layers with equal rects contain each other, so neither becomes a
                // candidate and the defaults above apply.
                for (Layer outerLayers : layerResult) {
                    outerLayers.setChildCount(0);
                    outerLayers.setParent(false);
                    for (Layer innerLayer : layerResult) {
                        if (outerLayers != innerLayer && outerLayers.getRectF().contains(innerLayer.getRectF())) {
                            //Der äußere Layer beinhaltet den inneren und wird als Parent markiert.
                            int childCount = outerLayers.getChildCount();
                            childCount++;
                            outerLayers.setChildCount(childCount);
                            outerLayers.setParent(true);
                        }
                    }
                }
                for (Layer loopedLayerResultItems : layerResult) {
                    if (loopedLayerResultItems.getChildCount() == 0) {
                        //jedes Layer, ohne Child-layer könnte eine Kandidat für das Klick-Event sein.
                        //Wir zeichnen diese Option auf.
                        eventCandidateLayers.add(loopedLayerResultItems);
                    }
                }
            } else if (layerResult.size() == 1) {
                // so oder so ist ein Layer dann sicher eine Option.
                eventCandidateLayers.add(layerResult.get(0));
            }

            // Only the first candidate, in list order, decides the mode and the URL.
            if (eventCandidateLayers.size() > 1 || eventCandidateLayers.size() == 1) {
                //Das Verhalten eines Klicks wird von den Eigenschaften des ersten Layers gesteuert.
                displayMode = eventCandidateLayers.get(0).getDisplayMode();
                urlContent = eventCandidateLayers.get(0).getUrlContent();
            }

            // Mode 1 opens inside the app and mode 2 in an external browser; any other value opens
            // nothing.
            if (displayMode == 1) {
                //INTERNAL-Mode
                openContentInternally(urlContent);
            }
            if (displayMode == 2) {
                //EXTERNAL-Mode
                openContentExternally(Uri.parse(urlContent));
            }
        } catch (Exception e) {
            getLogger().panic(e);
        }
    }

    @NonNull
    private List<Layer> getResultLayers(@Nullable PointF clickPosition) {
        List<Layer> layerResult;
        // checkClickPoint already rejects null, so this branch matters only for other callers.
        if (clickPosition == null) {
            getLogger().error("Konnte die Layer nicht berechnen, welche vom Klick-Event betroffen sind, gebe leere Liste zurück.");
            layerResult = new ArrayList<>();
        } else {
            layerResult = getOnClickLayers(clickPosition);
        }
        return layerResult;
    }


    private void openContentInternally(String urlContent) {
        try {
            // All open layers are closed first, so the content layer that follows stands alone.
            this.ereaderFlipController.getMainEreaderLayer().closeAllLayers();
            Context con = ereaderFlipController.getContext();
            // Offline: Hinweis an den Benutzer
            if (!GlobalState.getInstance().isOnline()) {
                // Offline, only a toast is shown and no layer is created.
                SystemInterface.showToast(con, con.getResources().getString(R.string.lesehilfe_offline), Toast.LENGTH_LONG);
            } else {
                interactiveUrlLayer = new InteractiveContentLayer(con, urlContent, ereaderFlipController);
                interactiveUrlLayer.initLayoutToAdd();
            }

        } catch (Exception e) {
            getLogger().panic(e);
        }
    }

    public void hideUrlContentLayer() {
        // Closes only the most recently opened content layer.
        if (interactiveUrlLayer != null) {
            interactiveUrlLayer.closeAndResetting();
        }

    }

    //Öffnet den Inhalt im externen Browser.
    private void openContentExternally(Uri urlContent) {
        // The URI is passed on as a string to the activity helper.
        if (urlContent == null) {
            getLogger().panic("Es ist nicht möglich die Url zu laden: uri -> " + urlContent);
            return;
        }
        BaseActivity.loadUrlInExternalBrowser(this.ereaderFlipController.getContext(), urlContent.toString());
    }

    public void layout(int l, int t) {
        // The arguments are used as the right and bottom edges, so the wrapper spans from (0,0) to
        // (l,t).
        this.layerWrapper.layout(0, 0, l, t);
    }

    /**
     * fügt die Layers zum Layout hinzu.
     */
    public void insertLayersToLayout(Map<RelativeLayout, ImageView> map) {
        try {
            // Runs 50 ms later and does nothing if the controller is scrolling by then, leaving
            // the previous views in place. The wrapper is emptied first so repeated inserts don't
            // stack. Each entry adds its RelativeLayout and then its optional ImageView, so later
            // views draw on top. The catch covers only posting the runnable, not the work inside
            // it.
            this.pageView.postDelayed(() -> {
                if (!this.ereaderFlipController.isScrolling()) {
                    layerWrapper.removeAllViews();
                    Stream.of(map.entrySet()).forEach(
                            entry -> {
                                layerWrapper.addView(entry.getKey());
                                if (entry.getValue() != null) {
                                    layerWrapper.addView(entry.getValue());
                                }
                            }
                    );
                    layerWrapper.setVisibility(View.VISIBLE);
                }
            }, 50);
        } catch (Exception e) {
            getLogger().error(e);
        }
    }

    public void requestFocus() {
        // Moves the wrapper above the page view's other children so the layers draw over the page
        // content.
        this.layerWrapper.bringToFront();
    }

    public PageView getPageView() {
        return pageView;
    }


    public boolean shouldLayerBeDeactivatedOnAppInstallationAndOnUpdate(boolean isFeatureOnAsDefault, boolean isUpdate, @Nullable String latestSavedAppVersion) {
        // True only when the feature is on by default and either no version was saved yet or this
        // is an update. Example: (true, false, null) gives true, (true, false, "42") gives false,
        // and (false, true, null) gives false.
        return isFeatureOnAsDefault && (latestSavedAppVersion == null || isUpdate);
    }

    public void saveAppVersionCode(int appVersionCode) {
        SharedPrefsController.getInstance().writeValue(SharedPrefsController.GlobalePrefs.EPAPER_INTERACTIVE_LAYER_APP_VERSIONCODE, String.valueOf(appVersionCode));
    }

    public String getAppVersionCode() {
        return SharedPrefsController.getInstance().readValue(SharedPrefsController.GlobalePrefs.EPAPER_INTERACTIVE_LAYER_APP_VERSIONCODE);
    }

    public void setDeactivationResult(boolean isFeatureOnAsDefault, boolean shouldBeDeactivated, @Nullable String latestSavedAppVersion) {
        // The default is written when deactivation is due or when no version was saved yet;
        // otherwise the user's stored choice is left as it is.
        if (!shouldBeDeactivated) {
            if (latestSavedAppVersion == null) {
                writeDefaultValue(String.valueOf(isFeatureOnAsDefault));
            }
        } else {
            writeDefaultValue(String.valueOf(isFeatureOnAsDefault));
        }
    }

    private void writeDefaultValue(String value) {
        // Writes the same key that isLayerOn reads.
        SharedPrefsController.getInstance().writeValue(SharedPrefsController.GlobalePrefs.EPAPER_INTERACTIVE_LAYER, value);
    }
}
