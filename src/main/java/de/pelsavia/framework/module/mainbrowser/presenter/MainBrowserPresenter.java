/*
 * Turns user actions and lifecycle calls from the main browser screen into calls on the
 * MainBrowserMvp.View. It decides using the online flag from GlobalStateRepo and switches read
 * from PropertiesRepo. openEpaper has two paths. If the edition is already on disk, it starts the
 * reader at once. Otherwise it fetches the edition's Android config asynchronously, fills
 * InitValues from that config, and chooses the brochure dialog, the auto-download dialog or the
 * reader. Both paths end by hiding the progress dialog and closing the view if it is an
 * EpaPageBrowserActiviy.
 */
package de.pelsavia.framework.module.mainbrowser.presenter;

import android.support.annotation.NonNull;

import de.pelsavia.framework.core.GlobalStateRepo;
import de.pelsavia.framework.core.IEventDistributor;
import de.pelsavia.framework.core.Logger;
import de.pelsavia.framework.core.config.PropertiesRepo;
import de.pelsavia.framework.module.brochure.BrochureWebService;
import de.pelsavia.framework.module.brochure.presenter.BrochureDialogPresenter;
import de.pelsavia.framework.module.brochure.presenter.InitValues;
import de.pelsavia.framework.module.mainbrowser.EpaPageBrowserActiviy;
import de.pelsavia.framework.module.mainbrowser.MainBrowserMvp;
import de.pelsavia.framework.module.mainbrowser.utilities.Refresh;
import de.pelsavia.framework.module.settings.BrochureSettingsActivity;
import de.pelsavia.framework.utility.DateConverter;
import de.pelsavia.framework.utility.Json;
import de.pelsavia.framework.utility.NumberUtils;
import de.pelsavia.framework.utility.ResultCode;
import de.pelsavia.framework.utility.UtilsMap;
import de.pelsavia.framework.utility.web.webservice.FcmsWebservice;
import de.pelsavia.framework.utility.web.webservice.WebserviceResponse;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds no state of its own beyond the injected view and repositories, so every decision reads the
 * current online state and properties at call time.
 */
public class MainBrowserPresenter implements MainBrowserMvp.Presenter {

    private MainBrowserMvp.View mainbrowserView;
    private PropertiesRepo propertiesRepo;
    private GlobalStateRepo globalStateRepo;

    public MainBrowserPresenter(MainBrowserMvp.View mainbrowserView, PropertiesRepo propertiesRepo, GlobalStateRepo globalStateRepo) {
        this.mainbrowserView = mainbrowserView;
        this.propertiesRepo = propertiesRepo;
        this.globalStateRepo = globalStateRepo;
    }

    @Override
    public void getStartingUrl() {
        // Picks the start page from two flags. Offline with offlineCache enabled loads the cached
        // page from offlineCache.urls.epaper. Offline without the cache shows the static offline
        // page. Online always goes to onStartUp, whatever the cache setting.
        if (!globalStateRepo.isOnline() && propertiesRepo.getBool("offlineCache")) {
            mainbrowserView.loadOfflineBib(propertiesRepo.getString("offlineCache.urls.epaper"));
        } else if (!globalStateRepo.isOnline() && !propertiesRepo.getBool("offlineCache")) {
            mainbrowserView.loadStaticOfflinePage();
        } else {
            mainbrowserView.onStartUp();
        }
    }

    @Override
    public void toolbarLogoClicked(boolean online, String offlineErrorMessage) {
        mainbrowserView.closeNavi();
        mainbrowserView.closeMore();
        // Both overlays are closed before the online check, so they close even when only the
        // offline toast follows.
        if(!online){
            mainbrowserView.showToast(offlineErrorMessage);
        } else {
            mainbrowserView.loadHomeUrl();
        }
    }

    @Override
    public void toolbarMoreClicked() {
        mainbrowserView.closeNavi();
        mainbrowserView.toogleMore();
    }

    @Override
    public void reload() {
        mainbrowserView.reload();
    }

    @Override
    public void toolbarLoginClicked() {
        mainbrowserView.closeNavi();
        mainbrowserView.closeMore();
        mainbrowserView.showLoginLayer();
    }

    @Override
    public void toolbarRefreshClicked() {
        mainbrowserView.closeNavi();
        mainbrowserView.closeMore();
        mainbrowserView.reload();
    }

    @Override
    public void toolbarSearchClicked() {
        mainbrowserView.closeMore();
        mainbrowserView.loadUrl("/archiv/");
    }

    @Override
    public void toolbarMenuClicked() {
        mainbrowserView.closeMore();
        // The property is compared with the literal text "null", which here marks a setting as
        // unused. HTML navigation takes priority over the native side menu. If both settings read
        // "null", only the more overlay is closed.
        if (!"null".equalsIgnoreCase(propertiesRepo.getString("navigation.triggerHtmlNavigation"))) {
            mainbrowserView.triggerEvent(IEventDistributor.Event.TriggerHtmlNavigation);
        } else if (!"null".equalsIgnoreCase(propertiesRepo.getString("navigation.mainBrowserMenuSideways.id"))) {
            mainbrowserView.toogleNavi();
        }
    }

    @Override
    public void onEvent(IEventDistributor.Event event) {
        if (event == IEventDistributor.Event.LoggedIn) {
            mainbrowserView.showLoginState();
        } else if (event == IEventDistributor.Event.LoggedOut) {
            mainbrowserView.showLogoutState();
        }
    }

    @Override
    public void onCreate(boolean shouldSectionNameBeDisplayed) {
        if (shouldSectionNameBeDisplayed) {
            mainbrowserView.hideBigLogo();
            mainbrowserView.showSmallLogo();
            mainbrowserView.showSectionDescription();
        }
    }

    @Override
    public void openEpaper(String epaperId, Integer initPage) {
        // A null initPage becomes the string "null" through String.valueOf, and that string is
        // stored in InitValues.
        Logger.getLogger(this).debug("openEpaper ( " + epaperId + ", " + initPage + " )");
        final InitValues values = new InitValues();
        final Map<String, String> data = new HashMap<>();
        values.setInitPage(String.valueOf(initPage)).setePaperId(epaperId);

        // since epapers are proven downloaded, open epaper even when there is no internet.
        if (BrochureDialogPresenter.isEpaperOnFileSystem(Integer.parseInt(values.getePaperId()))) {
            data.put("initValues", values.toJsonString());
            mainbrowserView.hideProgressDialog();
            mainbrowserView.startActivity(ResultCode.EREADER_ACTIVITY, data);
            // This runs after startActivity, so the reader launch is issued before the hosting
            // activity finishes itself.
            closeEpaPageBrowserActivity(mainbrowserView);
        } else { // get android config for epaper
            BrochureWebService brochureWebService = new BrochureWebService(new FcmsWebservice.IWebserviceCallback() {
                @Override
                public void webServiceResponse(WebserviceResponse response) {
                    // On a missing response or missing data the method returns early, so the
                    // activity is not closed and the user stays on the current page.
                    if (response == null || response.getData() == null) {
                        mainbrowserView.hideProgressDialog();
                        mainbrowserView.showToast("Fehler beim Laden der Daten des ePapers.");
                        return;
                    }

                    // Every value is read from the "data" sub-map of the decoded JSON. The raw
                    // response string is kept as well, so the next screen gets the full config.
                    Map<String, Object> androidConfig = new Json().decode(response.getData().toString());
                    values.setVersionName(UtilsMap.getString("data", "edition", androidConfig))
                            .setSize(String.valueOf(new NumberUtils().getDownloadSizeInMB(UtilsMap.getInt("data", "downloadSize", androidConfig))))
                            .setDate(new DateConverter().convert(UtilsMap.getString("data", "date", androidConfig)))
                            .setAndroidConfigString(response.getData().toString());
                    data.put("initValues", values.toJsonString());

                    // NO brochure
                    if (!new BrochureDialogPresenter(null).hasBrochure(androidConfig)) {
                        checkAutoDownloadInfoDialog(values.getePaperId(), data, androidConfig);
                    } // YES brochure
                    else {
                        // The brochure dialog opens only when epaperAdvertisement is on and the
                        // edition's editionId is not subscribed. In every other case control falls
                        // through to the auto-download check.
                        if (propertiesRepo.getBool("epaperAdvertisement") && !BrochureSettingsActivity.isBrochureSubscribed(UtilsMap.getInt("data", "editionId", androidConfig))) {
                            // not subscripted to brochure -> 2018
                            mainbrowserView.startActivity(ResultCode.BROCHURE_DONW_DIALOG_ACTIVITY, data);
                        } else {
                            // subscribed already or no advertisement
                            checkAutoDownloadInfoDialog(values.getePaperId(), data, androidConfig);
                        }
                    }
                    // These two steps run after whichever activity was started above, matching the
                    // order used on the offline path.
                    mainbrowserView.hideProgressDialog();
                    closeEpaPageBrowserActivity(mainbrowserView);
                }
            });
            // The request is asynchronous. All further handling happens in the callback above, so
            // openEpaper returns before any activity starts.
            brochureWebService.getAndroidConfig(epaperId);
        }
    }

    /**
     * Only hosts that are EpaPageBrowserActiviy instances are finished. Any other view stays open
     * after the e-paper starts.
     */
    private void closeEpaPageBrowserActivity(MainBrowserMvp.View mainbrowserView) {
        if (mainbrowserView instanceof EpaPageBrowserActiviy) {
            mainbrowserView.finishSelf();
        }

    }

    @Override
    public void updateLastOnPauseTime() {
        globalStateRepo.updateLastOnPauseTime();
    }

    @Override
    public void refresh() {
        // Passes the current time in milliseconds, so Refresh can compare it with state kept in
        // globalStateRepo.
        new Refresh().start(mainbrowserView, propertiesRepo, globalStateRepo, Calendar.getInstance().getTimeInMillis());
    }

    @Override
    public void setSectionName(String sectionName, boolean sectionNameEnabled, boolean sectionNameFontIsEnabled) {
        // A disabled flag or a null name leaves the view untouched. The custom font is applied
        // before the text is set.
        if (sectionNameEnabled && sectionName != null) {
            if (sectionNameFontIsEnabled) {
                mainbrowserView.setCustomFontOnSectionName();
            }
            mainbrowserView.setSectionNameOnView(sectionName);
        }
    }


    private void checkAutoDownloadInfoDialog(@NonNull final String ePaperId, @NonNull final Map<String, String> data, Map<String, Object> androidConfig) {
        // The "0" text check runs before parsing. Any id that is zero or negative, for example
        // "-3", returns without starting any activity.
        if ("0".equals(ePaperId) || Integer.parseInt(ePaperId) < 0) {
            return;
        }
        // load autopdf info layer
        if (BrochureDialogPresenter.checkPrequisites(Integer.parseInt(ePaperId)) && !isBrochure(UtilsMap.getString("data", "type", androidConfig))) {
            mainbrowserView.startActivity(ResultCode.AUTO_DONW_DIALOG_ACTIVITY, data);
        } else {// prerequisites are not fullfilled
            mainbrowserView.startActivity(ResultCode.EREADER_ACTIVITY, data);
        }
    }

    /**
     * Null or empty types count as not a brochure. Otherwise "Prospekt" matches in any letter
     * case, for example "PROSPEKT" returns true.
     */
    private boolean isBrochure(String type) {
        if (type == null || type.isEmpty()) {
            return false;
        }
        return "Prospekt".equalsIgnoreCase(type);
    }
}
