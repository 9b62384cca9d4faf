/*
 * Backs the e-paper opening dialog. It parses a JSON snapshot of init values, picks the layout,
 * crops a preview image, labels the submit button and starts the next activity on submit. All
 * state sits in one InitValues object that saveInitValues replaces and that addIssue and
 * removeIssue edit, so saveInitValues must run before the other calls can see real data. The
 * button label may depend on an asynchronous web lookup whose callback updates the view.
 */
package de.pelsavia.framework.module.brochure.presenter;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;

import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.module.brochure.EpaperOpeningDialogMvp;
import de.pelsavia.framework.module.ereader.data.EpaperLoader;
import de.pelsavia.framework.module.push.autodownload.AutoDownloadWebService;
import de.pelsavia.framework.utility.BitmapUtils;
import de.pelsavia.framework.utility.Json;
import de.pelsavia.framework.utility.ResultCode;
import de.pelsavia.framework.utility.SharedPrefsController;
import de.pelsavia.framework.utility.UtilsMap;
import de.pelsavia.framework.utility.web.webservice.WebserviceResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BrochureDialogPresenter implements EpaperOpeningDialogMvp.Presenter {
    private EpaperOpeningDialogMvp.View brochureDialogView;
    /**
     * Starts as defaults (ePaperId "0", empty strings), so getters called before saveInitValues
     * return values instead of failing.
     */
    private InitValues values = new InitValues();

    public BrochureDialogPresenter(EpaperOpeningDialogMvp.View brochureDialogView) {
        this.brochureDialogView = brochureDialogView;
    }

    @Override
    public void detectContentView(boolean isSmartphone) {
        if (isSmartphone)
            brochureDialogView.setContentViewForSmartphone();
        else
            brochureDialogView.setContentViewForTablet();
    }

    @Override
    public void saveInitValues(@Nullable String initValues) {
        // toObject ignores the receiver and returns a fresh instance, so issues added or removed
        // earlier are dropped; null, empty or malformed input yields defaults.
        values = new InitValues().toObject(initValues);
        brochureDialogView.showProgressDialog();
    }

    @Override
    public String getPreviewUrl() {
        Map<String, Object> map = new Json().decode(values.getAndroidConfigString());
        //page with nr==1 retreive it to show a preview and measure bitmap (layout) coresponding to it
        return UtilsMap.getString("data", "pageList", "1", "previewUrl", map);
    }

    @Override
    public void measureBitmap(Bitmap bitmap) {
        brochureDialogView.setVersionName(values.getVersionName());
        brochureDialogView.setDateAndSize(values.getDate() + " | " + values.getSize() + " MB");

        BitmapUtils bmUtils = new BitmapUtils();

        // Worked case: if getAspectRatio reports 0.85, increase is 0.85 / 0.68 = 1.25 and (int)
        // (55 * 1.25) = 68 is passed on; at or below 0.68 the plain 55 is used.
        float desiredAspectRatio = 0.68f;
        int percentOfBitmap = 55;
        float increase = bmUtils.getAspectRatio(bitmap) / desiredAspectRatio;
        Bitmap firstHalf;
        if (bmUtils.getAspectRatio(bitmap) > desiredAspectRatio) {
            firstHalf = bmUtils.getPartOfBitmap(bitmap, (int) (percentOfBitmap * increase));
        } else {
            firstHalf = bmUtils.getPartOfBitmap(bitmap, percentOfBitmap);
        }
        brochureDialogView.setPreviewIntoLayout(firstHalf);
    }

    @Override
    public Map<String, Object> getAndroidConfigMap() {
        return new Json().decode(values.getAndroidConfigString());
    }

    @Override
    public void getLabelingDownloadButton(String registrationId) {
        // ePaperId only holds a value accepted by StringUtilities.isStringNumeric, defaulting to
        // "0". When the prerequisites fail, the button gets the download label at once, with no
        // web call.
        if (checkPrequisites(Integer.parseInt(values.getePaperId()))) {
            Integer editionId = UtilsMap.getInt("data", "editionId", new Json().decode(values.getAndroidConfigString()));
            // Labels and version/date/size texts are set only in this callback, and only when the
            // response carries data.
            new AutoDownloadWebService(response -> {
                if (response != null && response.getData() != null) {
                    final String responseData = response.getData().toString();
                    Map<String, Object> fetchAndSearchResult = new Json().decode(responseData);
                    // A second instance with a null callback is used only to look up a
                    // subscription id for this edition; a found id yields the download label.
                    Integer aboId = new AutoDownloadWebService(null).getAboId(fetchAndSearchResult, editionId);
                    if (aboId != null) {
                        brochureDialogView.labelSubmitButtonWithDownloadText();
                    } else {
                        brochureDialogView.labelSubmitButtonWithGoOnText();
                    }
                    setVersionNameDateAndSize();
                }
            }).searchAndFetch(registrationId);
        } else {
            brochureDialogView.labelSubmitButtonWithDownloadText();
            setVersionNameDateAndSize();
        }
    }

    @Override
    public void submitButtonClicked(String submitButtonText, String submitButtonLabelForDownload) {
        if (submitButtonText != null && submitButtonLabelForDownload != null) {
            //downloads, 2003, not downloaded, go to epaper 2017
            Map<String, String> data = new HashMap<>();
            data.put("initValues", values.toJsonString());
            // The target depends on the button text equalling the download label exactly; the
            // serialized init values, including the chosen issues, go with it.
            if (submitButtonText.equals(submitButtonLabelForDownload)) {
                brochureDialogView.startActivity(ResultCode.EREADER_ACTIVITY, data);
            } else {
                brochureDialogView.startActivity(ResultCode.AUTO_DONW_DIALOG_ACTIVITY, data);
            }
            brochureDialogView.finishSelf();
        } else {
            brochureDialogView.showToast("Ein Fehler ist aufgetreten, bitte beenden Sie das Fenster und öffnen es erneut.");
        }
    }

    @Override
    public void addIssue(String issueId) {
        values.addIssue(issueId);
    }

    @Override
    public void removeIssue(String issueId) {
        values.removeIssue(issueId);
    }

    private void setVersionNameDateAndSize() {
        brochureDialogView.setVersionName(values.getVersionName());
        brochureDialogView.setDateAndSize(values.getDate() + " | " + values.getSize() + " MB");
    }

    public boolean hasBrochure(Map<String, Object> map) {
        boolean istTrue = false;
        // True only when data.relatedIssueIds resolves to a non-empty map; a null or empty input
        // map gives false.
        if (checkMap(map) && getMappedIds(map) != null) {
            Map result = getMappedIds(map);
            if (result != null && !result.isEmpty()) {
                istTrue = true;
            }
        }
        return istTrue;
    }

    public boolean checkMap(Map<String, Object> map) {
        return map != null && !map.isEmpty();
    }

    public Map getMappedIds(Map<String, Object> map) {
        return UtilsMap.getMap("data", "relatedIssueIds", map);
    }

    public List<String> getBrochureIdsAsList(Map<String, Object> map) {
        // Returns null rather than an empty list when the map is empty or has no relatedIssueIds.
        return checkMap(map) && getMappedIds(map) != null ? UtilsMap.getMapValuesAsList(getMappedIds(map)) : null;
    }

    public static boolean checkPrequisites(Integer ePaperId) {
        // All three must hold, and short-circuiting skips the local file lookup when an earlier
        // check fails.
        return FcmsProperties.getInstance().getBool("autodownload") && isDialogSufferedByUser() && !isEpaperOnFileSystem(ePaperId);
    }

    public static boolean isEpaperOnFileSystem(int ePaperId) {
        EpaperLoader loader = new EpaperLoader();
        return loader.isLocalAvailable(ePaperId);
    }

    private static boolean isDialogSufferedByUser() {
        String isDialog = SharedPrefsController.getInstance().readValue(SharedPrefsController.GlobalePrefs.SETTINGS_AUTO_DOWNLAD_SHOWDIALOG);
        // A missing preference counts as true; any stored string other than a case-insensitive
        // "true" counts as false.
        return isDialog == null ? true : Boolean.parseBoolean(isDialog);
    }
}
