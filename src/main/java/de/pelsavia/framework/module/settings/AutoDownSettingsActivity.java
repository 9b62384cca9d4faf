/*
 * Shows the auto-download settings screen. It has three option checkboxes whose states are kept as
 * "true"/"false" strings, plus one checkbox per edition that subscribes or unsubscribes that
 * edition through the web service. onCreate loads the XML and runs init. That starts a background
 * registration, and the registration's callback fetches the selectable versions.
 * insertVersionValuesIntoList then queries the current subscriptions and builds the edition
 * checkboxes, whose clicks lead to subscribe or unSubscribe requests. Checkbox changes from
 * response callbacks go through runOnUiThread, and goBack interrupts the registration thread
 * before finishing.
 */
package de.pelsavia.framework.module.settings;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.widget.Toast;

import de.pelsavia.framework.core.BasePreferenceActivity;
import de.pelsavia.framework.module.push.autodownload.AutoDownloadHelper;
import de.pelsavia.framework.module.push.autodownload.AutoDownloadNotification;
import de.pelsavia.framework.module.push.autodownload.AutoDownloadWebService;
import de.pelsavia.framework.module.push.epaperupdate.EpaperUpdateState;
import de.pelsavia.framework.module.push.utils.GoogleApi;
import de.pelsavia.framework.utility.ICallback;
import de.pelsavia.framework.utility.Json;
import de.pelsavia.framework.utility.SharedPrefsController;
import de.pelsavia.framework.utility.SystemInterface;
import de.pelsavia.framework.utility.UtilsMap;
import de.pelsavia.framework.utility.device.Device;
import de.pelsavia.webapp.fnp.R;

import java.util.Map;

/**
 * The activity is itself the ICallback passed to per-checkbox registration runs, so its notify
 * method resumes the subscription once such a run reports back.
 */
public class AutoDownSettingsActivity extends BasePreferenceActivity implements ICallback {

    /**
     * Holds the registration thread started in initVersions, so that interruptWorker can interrupt
     * it when the user leaves.
     */
    private Thread worker = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load settings XML
        addPreferencesFromResource(R.xml.settings_auto_download);

        init();
    }

    private void init() {
        // Runs first so the progress dialog is shown and the registration thread is running while
        // the local checkboxes are set up.
        initVersions();

        CheckBoxPreference box = (CheckBoxPreference) getPreferenceManager().findPreference("settings_auto_download_showDialog");
        box.setSummary(this.getResources().getString(R.string.settings_auto_download_info_dialog));

        // Sets the e-paper box from EpaperUpdateState. The configureCheckBoxDownloadOptions call
        // for the same key below then replaces both its checked state and its click listener,
        // because a preference holds only one click listener.
        initEpaperStateCheckbox();

        configureCheckBoxDownloadOptions((CheckBoxPreference) getPreferenceManager().findPreference("settings_auto_download_only_wlan"),
                SharedPrefsController.GlobalePrefs.SETTINGS_AUTO_DOWNLAD_WLAN);

        configureCheckBoxDownloadOptions((CheckBoxPreference) getPreferenceManager().findPreference("settings_auto_download_showDialog"),
                SharedPrefsController.GlobalePrefs.SETTINGS_AUTO_DOWNLAD_SHOWDIALOG);

        configureCheckBoxDownloadOptions((CheckBoxPreference) getPreferenceManager().findPreference("settings_auto_download_update_epaper"),
                SharedPrefsController.GlobalePrefs.SETTINGS_EPAPER_UPDATE_USER_STATE);


        // Smartphones only
        if (Device.getInstance().isSmartphone()) {
            Preference p = getPreferenceManager().findPreference("settings_auto_download_version_wrapper");
            if (p != null) {
                // Only when the version category exists does the separate spacer preference get
                // the spacer layout.
                getPreferenceManager().findPreference("settings_auto_download_version_wrapper_upperSpacer").setLayoutResource(R.layout.settings_auto_download_spacer);
            }
        }
    }

    private void initEpaperStateCheckbox() {
        CheckBoxPreference boxState = (CheckBoxPreference) getPreferenceManager().findPreference("settings_auto_download_update_epaper");
        EpaperUpdateState stater = new EpaperUpdateState();
        boxState.setChecked(stater.getUserState());
        boxState.setSummary(this.getResources().getString(R.string.settings_auto_download_update_epaper));
        // Android toggles a CheckBoxPreference before calling its click listener, so isChecked
        // already holds the new state here.
        boxState.setOnPreferenceClickListener(preference -> {
            // Zustand dieser Checkbox speichern.
            stater.setUserState(boxState.isChecked());
            return true;
        });
    }

    private void initVersions() {
        showProgressDialog();

        // This run passes -1 and null where the per-checkbox runs pass an edition id and a
        // checkbox, and it passes an inner callback instead of the activity.
        worker = new Thread(new AutoDownloadNotification(this,
                new ICallback() {
                    @Override
                    public void notify(Object... o) {
                        // goBack interrupts the worker; a cancelled registration fills no screen.
                        if (Thread.currentThread().isInterrupted()) {
                            return;
                        }
                        getLogger().error("Anmeldung scheint geglückt zu haben: " + new AutoDownloadHelper().getRegistrationId(AutoDownSettingsActivity.this));
                        // The response handler is wrapped in runOnUiThread because it hides the
                        // dialog and adds preferences.
                        new AutoDownloadWebService(response -> runOnUiThread(() -> {
                            if (response == null || response.getData() == null) {
                                // Fehler beim holen der möglichen Abos
                                getLogger().error("Fehler beim Auswerten der wählbaren Ausgaben: response -> " + response + ", response.getData() -> " + (response == null ? null : response.getData()));
                                handleErrorOnCatchingVersions();
                                return;
                            }
                            hideProgressDialog();
                            Json json = new Json();
                            // The decoded map goes whole to insertVersionValuesIntoList, which
                            // reads its "data" entry.
                            Map<String, Object> versions = json.decode(response.getData().toString());
                            // Populate list.
                            insertVersionValuesIntoList(versions);
                        })).getVersions();
                    }
                },

                -1, null));
        worker.start();
    }

    private void configureCheckBoxDownloadOptions(final CheckBoxPreference pref,
                                                  final SharedPrefsController.GlobalePrefs storage) {
        // A missing value counts as checked. Otherwise parseBoolean applies, so "true" checks the
        // box and any other string, such as "yes", unchecks it.
        String defaultValue = de.pelsavia.framework.utility.SharedPrefsController.getInstance().readValue(storage);
        if (defaultValue == null) {
            // Als Default alle Downloads
            pref.setChecked(true);
        } else {
            pref.setChecked(Boolean.parseBoolean(defaultValue));
        }
        this.getUiHelper().setColorOnPreferenceSummary(pref,
                this.getUiHelper().getColor(this, R.color.settings_auto_download_summary_text_color));

        // The state after the toggle is written back as its string form, which the read above
        // parses again on the next visit.
        pref.setOnPreferenceClickListener(preference -> {
            boolean status = pref.isChecked();
            de.pelsavia.framework.utility.SharedPrefsController.getInstance().writeValue(storage, String.valueOf(status));
            return true;
        });
    }

    /**
     * Insert user-available versions to activities view.
     *
     * @param versions Collection of possible subscriptions.
     */
    final void insertVersionValuesIntoList(final Map<String, Object> versions) {

        // When no "data" map is obtained, the same toast and dialog-hiding path as a failed fetch
        // is used, and no rows are added.
        Map<String, Object> data = UtilsMap.getMap("data", versions);
        if (data == null) {
            handleErrorOnCatchingVersions();
            return;
        }
        // get preference category.
        PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("settings_auto_download_version_wrapper");

        // The info row is added before the request below, so it stays the first entry in the
        // category ahead of all edition checkboxes.
        Preference preference = new Preference(this);
        preference.setSummary(this.getResources().getString(R.string.settings_auto_download_listinfo));
        preferenceCategory.addPreference(preference);
        this.getUiHelper().setColorOnPreferenceSummary(preference,
                this.getUiHelper().getColor(this, R.color.settings_auto_download_summary_text_color));

        // A second request fetches the subscriptions for this registration id. Its decoded result
        // decides which boxes start checked and is handed to each click listener. The data map
        // from the outer call is captured here.
        new AutoDownloadWebService(response -> {
            if (response == null || response.getData() == null) {
                // On failure only a toast is shown and no edition checkboxes are added. The
                // progress dialog was already hidden before this method ran.
                SystemInterface.showToast(this, "Fehler beim Abfragen der Abonnements.", Toast.LENGTH_SHORT);
                return;
            }
            Json json = new Json();
            Map<String, Object> searchAndFetchResult = json.decode(response.getData().toString());

            // Entries are looked up by decimal index keys, so data is read as a map keyed "0",
            // "1", and so on. For example, a size of 3 reads keys "0", "1" and "2".
            for (int i = 0, laenge = data.size(); i < laenge; i++) {

                Map<String, Object> version = UtilsMap.getMap(String.valueOf(i), data);
                String name = UtilsMap.getString("name", version);
                Integer editionId = UtilsMap.getInt("id", version);
                Boolean restricted = UtilsMap.getBoolean("restricted", version);

                // An entry without a name or an id is logged and skipped, and no checkbox is
                // created for it.
                if (name == null || editionId == null) {
                    getLogger().error("Fehler");
                } else {
                    runOnUiThread(() -> {
                        // Create checkbox
                        CheckBoxPreference checkBox = new CheckBoxPreference(AutoDownSettingsActivity.this);
                        checkBox.setTitle(name);
                        AutoDownSettingsActivity.this.getUiHelper().setColorOnPreferenceTitle(checkBox,
                                AutoDownSettingsActivity.this.getUiHelper().getColor(AutoDownSettingsActivity.this, R.color.settings_auto_download_title_text_color));
                        // The box starts checked when the decoded search-and-fetch result holds a
                        // subscription for this edition.
                        checkBox.setChecked(new AutoDownloadWebService(null).getAboId(searchAndFetchResult, editionId) != null);
                        // Only an explicit false makes the box clickable. A restricted value of
                        // true or null leaves the box disabled, showing its state without a
                        // listener.
                        if (restricted != null && !restricted) {
                            setCheckBoxOnClickListener(checkBox, editionId, searchAndFetchResult);
                        } else {
                            checkBox.setEnabled(false);
                        }

                        // add to list
                        preferenceCategory.addPreference(checkBox);
                    });
                }
            }
        }).searchAndFetch(new AutoDownloadHelper().getRegistrationId(this));
    }

    /**
     * Set click listener on checkbox.
     *
     * @param checkBox        Hook onClick for this checkbox.
     * @param editionId       Edition ID.
     * @param searchAndFetchResult Result of the search-and-fetch request.
     */
    private void setCheckBoxOnClickListener(final CheckBoxPreference checkBox, final Integer editionId, final Map<String, Object> searchAndFetchResult) {

        // If any argument is null, the failure is logged and the box gets no click listener.
        if (checkBox == null || editionId == null || searchAndFetchResult == null) {
            getLogger().panic("Konnte keinen OnClickListener setzen: checkbox -> " + checkBox + ", editionId -> " + editionId + ", fetchAndSearchResult -> " + searchAndFetchResult);
        } else {
            checkBox.setOnPreferenceClickListener(preference -> {
                // checkBox deaktivieren.
                setEnableCheckBox(checkBox, false);

                // ist Checkbox jetzt aktiv.
                if (checkBox.isChecked()) {
                    // Without usable push services the toggle is undone: the box is enabled again
                    // and set back to unchecked.
                    if (new GoogleApi().checkServicesForPushNotification(AutoDownSettingsActivity.this)) {
                        String regId = new AutoDownloadHelper().getRegistrationId(AutoDownSettingsActivity.this);
                        // With no registration id, a registration run is started with this
                        // activity as callback, and notify continues with doFcmsSubscription.
                        // Otherwise the subscription is requested directly.
                        if (regId == null || regId.isEmpty()) {// Wenn der Checkbutton gerade aktiviert worden ist und man noch nicht am Push-Service angemeldet ist.
                            new Thread(new AutoDownloadNotification(AutoDownSettingsActivity.this, AutoDownSettingsActivity.this, editionId, checkBox)).start();
                        } else {
                            // Man ist registriert. Man kann den Auto-Download-Service jetzt aktivieren.
                            doFcmsSubscription(editionId, checkBox);
                        }
                    } else {
                        setEnableCheckBox(checkBox, true);
                        toogleCheckBox(checkBox, false);
                    }
                }
                // Checkbutton wurde eben deaktiviert.
                else {
                    // 1. Identifiziere die ID des Aboservices, die dem entspricht, was in dieser CheckBox steht.
                    // 2. Führe den Abo-Service für diese ID aus.
                    // searchAndFetch
                    new AutoDownloadWebService(response -> {
                        if (response == null || response.getData() == null) {
                            // Fehler beim holen der möglichen Abos
                            getLogger().error("Fehler beim Auswerten der wählbaren Ausgaben: response -> " + response + ", response.getData() -> " + (response == null ? null : response.getData()));
                            handleErrorOnCatchingVersions();
                            // When the fetch fails, the box is enabled and set checked again,
                            // which undoes the user's uncheck.
                            AutoDownSettingsActivity.this.setEnableCheckBox(checkBox, true);
                            AutoDownSettingsActivity.this.toogleCheckBox(checkBox, true);
                            return;
                        }
                        String results = response.getData().toString();
                        Json json = new Json();
                        Map<String, Object> newSearchAndFetchResult = json.decode(results);
                        // Abo-ID zur Edition ermitteln
                        Integer aboId = new AutoDownloadWebService(null).getAboId(newSearchAndFetchResult, editionId);
                        if (aboId == null) {
                            getLogger().panic("Konnte kein aboID zuordnen, obwohl editionid in WS-Response vorhanden war.");
                            // Without a matching subscription id, the box is enabled again but
                            // left unchecked.
                            AutoDownSettingsActivity.this.setEnableCheckBox(checkBox, true);
                        } else {
                            // Unsubscribe
                            new AutoDownloadWebService(responseUnsubscribe -> {
                                if (responseUnsubscribe == null || responseUnsubscribe.getData() == null) {
                                    SystemInterface.showToast(this, "Fehler beim Deaktivieren des Abonnements.", Toast.LENGTH_SHORT);
                                    setEnableCheckBox(checkBox, true);
                                    // When the unsubscribe response is missing, the box is enabled
                                    // and checked again, since the subscription is assumed to
                                    // remain.
                                    toogleCheckBox(checkBox, true);
                                    return;
                                }
                                setEnableCheckBox(checkBox, true);
                                // Success is judged by finding the text "status":1 in the raw
                                // response rather than by decoding it. Otherwise only a toast is
                                // shown, and the box stays unchecked.
                                if (!responseUnsubscribe.getData().toString().contains("\"status\":1"))
                                    SystemInterface.showToast(this, "Fehler beim Deaktivieren des Abonnements.", Toast.LENGTH_SHORT);
                            }).unSubscribe(new AutoDownloadHelper().getRegistrationId(this), String.valueOf(aboId));
                        }
                    }).searchAndFetch(new AutoDownloadHelper().getRegistrationId(this));
                }
                return true;
            });
        }
    }

    /**
     * Hide progress dialog and show error Toast.
     */
    final void handleErrorOnCatchingVersions() {
        // Used both for a failed versions fetch and for a missing "data" map, so the progress
        // dialog is hidden in either case.
        SystemInterface.showToast(this, getResources().getString(R.string.settings_kiosk_ePaper_aut_down_error_fetching_versions), Toast.LENGTH_SHORT);
        hideProgressDialog();
    }

    private void interruptWorker() {
        hideProgressDialog();
        // Cancel service if needed.
        if (worker != null) {
            try {
                // interrupt only sets the thread's flag. The registration callback checks that
                // flag and returns without fetching versions.
                worker.interrupt();
                // Clearing the field makes a second call skip the interrupt.
                worker = null;
            } catch (Exception e) {
                getLogger().error(e);
            }
        }
    }


    /**
     * Callback von AutoDownloadNotification.
     */
    @Override
    public void notify(Object... o) {
        // As Array: [editionId, checkBox, isRegistered]
        if (o == null) {
            getLogger().panic("Konnte Callback vom AutoDownloadNotification nicht auswerten: " + o);
        } else {
            // The values are cast by position, so the sender must pass exactly [editionId,
            // checkBox, isRegistered] in that order.
            Integer editionId = (Integer) o[0];
            CheckBoxPreference checkBox = (CheckBoxPreference) o[1];
            Boolean isRegistered = (Boolean) o[2];

            // A failed registration only adds a toast. The subscription request is still made, and
            // its own failure path unchecks the box.
            if (!isRegistered)
                SystemInterface.showToast(this, "Fehler beim Registrieren des automatischen Downloads.", Toast.LENGTH_LONG);

            // This continues the checkbox click that started the registration, using the edition
            // and box handed back in the callback.
            doFcmsSubscription(editionId, checkBox);
        }
    }

    /**
     * Führe Abo-Service aus. Checkbox deaktivieren, aktivieren.
     *
     * @param editionId Edition, die abonniert werden soll.
     * @param checkBox  Checkbox, auf die reagiert wurde.
     */
    private void doFcmsSubscription(int editionId, CheckBoxPreference checkBox) {
        // The subscription is sent with the stored registration id and the edition id as a string.
        new AutoDownloadWebService(response -> {
            // A missing response leaves the box enabled and unchecked, so the earlier check by the
            // user is undone.
            if (response == null || response.getData() == null) {
                SystemInterface.showToast(this, "Fehler beim Aktivieren des Abonnements.", Toast.LENGTH_SHORT);
                setEnableCheckBox(checkBox, true);
                toogleCheckBox(checkBox, false);
                return;
            }
            setEnableCheckBox(checkBox, true);
            // As with unsubscribe, success is the text "status":1 in the raw response. Any other
            // content unchecks the box.
            if (!response.getData().toString().contains("\"status\":1")) {
                SystemInterface.showToast(this, "Fehler beim Deaktivieren des Abonnements.", Toast.LENGTH_SHORT);
                toogleCheckBox(checkBox, false);
                return;
            }
            // The box is set checked only after the service reported status 1; a failed status
            // unchecks it and returns before this.
            toogleCheckBox(checkBox, true);    // Checkbox ist aktiviert, so lange der Abo-Service funktioniert hat.
        }).subscribe(new AutoDownloadHelper().getRegistrationId(this), String.valueOf(editionId));
    }

    /**
     * Setzt angegebene Checkbox auf wahr oder falsch.
     *
     * @param checkBox Checkbutton, der geändert werden soll.
     * @param isChecked  Status, den der CheckButton haben muss.
     */
    private void toogleCheckBox(final CheckBoxPreference checkBox, final boolean isChecked) {
        // Setting the state in code does not run the click listener, so undoing a toggle here
        // starts no new request.
        runOnUiThread(() -> checkBox.setChecked(isChecked));
    }

    /**
     * Setzt für den angegebenen CheckButton, ob er aktiv sein soll oder nicht.
     *
     * @param checkBox CheckButton, der aktiviert oder deaktiviert werden soll.
     * @param isEnabled Status, wie mit dem Button verfahren werden soll.
     */
    private void setEnableCheckBox(final CheckBoxPreference checkBox, final boolean isEnabled) {
        // This is posted to the UI thread because callers include web-service response handlers.
        runOnUiThread(() -> checkBox.setEnabled(isEnabled));
    }

    @Override
    public void goBack() {
        // If user tries to cancel loading, just cancel worker.
        interruptWorker();
        // The worker is interrupted before finish, so a registration still in progress does not
        // fetch versions for a closed screen.
        finish();
    }
}
