/*
 * Exposes methods to the page's JavaScript through @JavascriptInterface, linking the web page to
 * the hosting MainBrowserActivity and to locally stored e-papers. The map of saved e-paper paths
 * in SharedPrefsController is the shared source for listing, id lookup and deletion. Opening an
 * e-paper is handed to the activity's presenter. Bridge methods run on a WebView thread rather
 * than the UI thread, so toasts that follow delays, dialogs and navigation are posted to the main
 * looper. Ids arrive as strings, and any value that does not parse to a positive integer is
 * treated as invalid.
 */
package de.pelsavia.framework.module.mainbrowser.utilities;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import de.pelsavia.framework.core.IEventDistributor;
import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.module.ereader.data.Epaper;
import de.pelsavia.framework.module.ereader.data.EpaperDirFactory;
import de.pelsavia.framework.module.mainbrowser.MainBrowserOfflineCache;
import de.pelsavia.framework.module.mainbrowser.OverviewPageBrowserActivity;
import de.pelsavia.framework.module.mainbrowser.skeleton.FcmsBrowser;
import de.pelsavia.framework.module.mainbrowser.view.MainBrowserActivity;
import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.DateConverter;
import de.pelsavia.framework.utility.ExpireHandler;
import de.pelsavia.framework.utility.FileSystemHelper;
import de.pelsavia.framework.utility.Json;
import de.pelsavia.framework.utility.SharedPrefsController;
import de.pelsavia.framework.utility.StringUtilities;
import de.pelsavia.framework.utility.SystemInterface;
import de.pelsavia.framework.utility.UtilsMap;
import de.pelsavia.framework.utility.ui.AlertDialogHandler;
import de.pelsavia.framework.utility.ui.BadgeChanger;
import de.pelsavia.framework.utility.web.BaseJavascriptInterface;
import de.pelsavia.webapp.fnp.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class MainBrowserJavaScriptInterface extends BaseJavascriptInterface {

    /**
     * Set once in the constructor. Serves as the Context for toasts, resources and dialogs, and as
     * the target for navigation, events and presenter calls.
     */
    private MainBrowserActivity mainBrowser = null;

    public MainBrowserJavaScriptInterface(MainBrowserActivity mainBrowser, FcmsBrowser webview) {
        // The base class keeps the view, and updateEpaper later uses it as webView to stop
        // loading.
        super(webview);
        this.mainBrowser = mainBrowser;
    }

    @JavascriptInterface
    public void openEpaper(String epaperID) {
        // Defaults the start page to 1.
        openEpaper(epaperID, 1);
    }

    @JavascriptInterface
    public void openEpaper(String epaperID, int initPage) {
        getLogger().debug("JavascriptInterface: openEpaper(" + epaperID + ")");

        // Parsing only validates the id. The presenter still receives the original string. "42" is
        // accepted, while "abc" (parse fails, so 0) and "-5" both end in the error branch.
        int epaperId;
        try {
            epaperId = Integer.parseInt(epaperID);
        } catch (NumberFormatException e) {
            epaperId = 0;
        }

        if (epaperId <= 0) {
            getLogger().panic("epaperId ist ungültig: '" + epaperId + "'");
            SystemInterface.showToast(mainBrowser,
                    mainBrowser.getResources().getString(R.string.open_ePaper_error),
                    Toast.LENGTH_LONG);
            // Goes back to the home URL after 3000 ms, which leaves the long error toast visible
            // first. The navigation runs on the main looper because it touches the view.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    mainBrowser.loadContent("url",
                            BaseClass.getInstance().getHomeUrl());
                }
            }, 3000);

        } else {
            mainBrowser.getMainBrowserPresenter().openEpaper(epaperID, initPage);
        }
    }

    @JavascriptInterface
    public String getOfflineEpapers() {
        getLogger().debug("getOfflineEpapers aufgerufen");

        String jsonString;
        final Json jsonFactory = new Json();
        Map<String, Object> ePapers = new HashMap<String, Object>();

        HashMap<Integer, String> paths =
                SharedPrefsController.getInstance().getSavedEpaperPaths();

        UtilsMap.setParam("data", jsonFactory.new ObjectMap<String, String>(), ePapers);

        if (paths.size() == 0) {
            getLogger().info("Es stehen keine Epaper offline zur Verfüfung");

            new Handler(Looper.getMainLooper()).post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Benutzer informieren
                            if (!MainBrowserOfflineCache.isOfflineCaching) {
                                String msg = StringUtilities.replaceStringPattern(
                                        mainBrowser.getResources().getString(R.string.lib_no_epaper),
                                        "bibliothek_reg",
                                        mainBrowser.getResources().getString(R.string.final_name_bibliothek));
                                SystemInterface.showToast(mainBrowser, msg, Toast.LENGTH_SHORT);
                            }
                            MainBrowserOfflineCache.isOfflineCaching = false;
                        }
                    }
            );

            jsonString = jsonFactory.encode(ePapers).toString();

        } else {
            for (Integer id : paths.keySet()) {
                getLogger().debug("ePaperId in der Bib: " + id);
                Json.ObjectMap<String, Object> entry = jsonFactory.new ObjectMap<String, Object>();

                Epaper ePaper = Epaper.loadEpaper(id);
                // E-papers that fail to load are skipped, so "data" can hold fewer entries than
                // there are saved paths.
                if (ePaper == null) {
                    getLogger().error("Fehler beim Laden von Epaper " + id);
                    continue;
                }

                String date = new DateConverter().convert(ePaper.getEpaperData().getDate());
                UtilsMap.setParam("date", date, entry);
                UtilsMap.setParam("issueName", ePaper.getEpaperData().getEdition(), entry);
                // The size is the recursive size of the e-paper's base directory, sent as a
                // string.
                long size = FileSystemHelper.getInstance()
                        .getDirSize(new File(new EpaperDirFactory().getEpaperBasePath(id)), true);
                UtilsMap.setParam("size", String.valueOf(size), entry);
                UtilsMap.setParam("type", ePaper.getEpaperData().getType(), entry);
                UtilsMap.setParam("pageContentChanged", ePaper.getEpaperData().getPageContentChanged(), entry);
                UtilsMap.setParam(String.valueOf(id), entry, UtilsMap.getMap("data", ePapers));
            }

            jsonString = new Json().encode(ePapers).toString();
        }

        return jsonString;
    }

    @JavascriptInterface
    public String getOfflineEpaperIds() {
        getLogger().debug("getOfflineEpaperIds aufgerufen");

        JSONArray array = new JSONArray();

        String jsonString;
        HashMap<Integer, String> paths =
                SharedPrefsController.getInstance().getSavedEpaperPaths();


        if (paths.size() == 0) {
            getLogger().debug("Es stehen keine Epaper offline zur Verfüfung");
            jsonString = array.toString();
        } else {

            for (Integer id : paths.keySet()) {
                array.put(id);
            }
                jsonString = array.toString();

        }

        return jsonString;
    }

    @JavascriptInterface
    public void deleteOfflineEpaper(int[] s) {
        getLogger().debug("deleteOfflineEpaper");
        if (s == null || s.length == 0) {
            getLogger().error("Fehler beim Löschen von Ausgaben.");
            return;
        }
        String path;
        for (int i = 0; i < s.length; i++) {
            path = SharedPrefsController.getInstance().readEpaperPath(s[i]);
            if (TextUtils.isEmpty(path)) {
                getLogger().error("Location des ePapers (" + s[i] + ") ist leer");
            } else {
                File folder = new File(path);
                if (folder.exists()) {
                    boolean isdeleted = ExpireHandler.getInstance().
                            deleteEpaper(folder.getAbsolutePath(), s[i]);
                    if (!isdeleted) {
                        getLogger().error("Beim Löschen des Epapers " + s[i] + " gab es Probleme.");
                    }
                }
                getLogger().debug("das ist der Wert " + s[i]);
            }
        }
    }

    @JavascriptInterface
    public void updateEpaper(final String ePaperId) {
        getLogger().debug("updateEpaper ( " + ePaperId + " )");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                webView.stopLoading();
                AlertDialogHandler.getExtendedAlertDialog(mainBrowser,
                        "Aktualisierung vorhanden.",
                        "Für die Ausgabe liegt eine Aktualisierung vor. Soll die Aktualisierung heruntergeladen werden?",
                        "Ja, bitte aktualisieren.",
                        "Nein, danke.",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // If the id does not parse, a toast is shown and the handler
                                // returns before the delete, dismiss and reopen steps.
                                int ePaper = 0;
                                try {
                                    ePaper = Integer.parseInt(ePaperId);
                                } catch (NumberFormatException e) {
                                    getLogger().panic(e);
                                    SystemInterface.showToast(mainBrowser, "Fehler beim Aktualisieren der Ausgabe, bitte probieren Sie es später erneut.", Toast.LENGTH_LONG);
                                    return;
                                }
                                // The local copy is deleted before reopening, and the reopen
                                // starts at page 1.
                                ExpireHandler.getInstance().deleteEpaper(
                                        new EpaperDirFactory().getEpaperBasePath(ePaper), ePaper);

                                dialog.dismiss();
                                openEpaper(ePaperId, 1);
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Declining keeps the stored copy and opens it through the
                                // overload that defaults to page 1.
                                openEpaper(ePaperId);
                            }
                        }).show();

            }
        });



    }

    /**
     * Liefert das Titelbild des ePapers als Base64-codierten String zurück.
     */
    @JavascriptInterface
    public String getBase64EpaperPreview(String id) {
        getLogger().debug("getBase64EpaperPreview(" + id + ")");
        String ret = "";
        int epaperId;
        try {
            epaperId = Integer.parseInt(id);
        } catch (NumberFormatException e) {
            epaperId = 0;
        }
        if (epaperId <= 0) {
            getLogger().error("getBase64EpaperPreview(" + id + "): Übergebene Id ist fehlerhaft");
        } else {
            EpaperDirFactory epaperDirFactory = new EpaperDirFactory();
            ret = epaperDirFactory.getPreviewAsBase64EncodedString(Integer.parseInt(id));
        }
        return ret;
    }

    @JavascriptInterface
    public void setPublisherBadge(int id) {
        getLogger().debug("setPublisherBadge( " + id + " )");
        // The integer from the page is passed unchanged to BadgeChanger along with the activity.
        new BadgeChanger(mainBrowser, id).changeBadge();
    }

    @JavascriptInterface
    public void enablePullToRefresh(boolean enable) {
        getLogger().debug("enablePullToRefresh( " + enable + " )");
        // While "mainbrowser.pullToRefresh" is off, page requests are ignored. While it is on, the
        // request becomes an enable or disable event on the activity.
        if ( ! FcmsProperties.getInstance().getBool("mainbrowser.pullToRefresh")) {
            getLogger().debug("Pull-To-Refresh ist gar nicht an, daher mache nichts.");
        } else {
            if (enable) {
                mainBrowser.triggerEvent(IEventDistributor.Event.PullToRefreshEnable);
            } else {
                mainBrowser.triggerEvent(IEventDistributor.Event.PullToRefreshDisable);
            }
        }
    }

    @JavascriptInterface
    public void showSectionName(String sectionName) {
        // Only OverviewPageBrowserActivity shows a section name. For any other host activity the
        // call is silently ignored.
        if (mainBrowser instanceof OverviewPageBrowserActivity) {
            ((OverviewPageBrowserActivity)mainBrowser).setSectionName(sectionName);
        }
    }
}
