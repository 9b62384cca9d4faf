/*
 * Lists brochure editions fetched from a web service, one switch per edition. On creation a
 * progress dialog is shown and the editions are requested. The response is handled on the UI
 * thread: the JSON is decoded and the switches are added under the version category. A user's
 * choice is stored as the string "true" or "false" in SharedPrefsController under "brochure_" plus
 * the edition id. The static helpers read and write that same key, so other code can use it too.
 * Every failure path shows a toast and hides the dialog.
 */
package de.pelsavia.framework.module.settings;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.widget.Toast;

import de.pelsavia.framework.core.BasePreferenceActivity;
import de.pelsavia.framework.module.brochure.BrochureWebService;
import de.pelsavia.framework.utility.Json;
import de.pelsavia.framework.utility.SharedPrefsController;
import de.pelsavia.framework.utility.SystemInterface;
import de.pelsavia.framework.utility.UtilsMap;
import de.pelsavia.webapp.fnp.R;

import java.util.Map;

public class BrochureSettingsActivity extends BasePreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_brochure);
        init();
    }

    private void init() {
        showProgressDialog();
        initVersions();

    }

    private void initVersions() {
        // The handling is posted to the UI thread because it adds preferences, shows toasts and
        // hides the dialog.
        new BrochureWebService(response -> runOnUiThread(() -> {
            if (response != null && response.getData() != null) {
                hideProgressDialog();
                // The response data is turned back into text and decoded as JSON into nested maps.
                Map<String, Object> versions = new Json().decode(response.getData().toString());
                insertVersionValuesIntoList(versions);
            } else {
                getLogger().error("Fehler beim Auswerten der wählbaren Ausgaben: response -> " + response +
                        ", response.getData() -> " + (response != null ? response.getData() : null));
                handleErrorOnCatchingVersions();
            }
        })).getVersions();
    }

    private void insertVersionValuesIntoList(Map<String, Object> versions) {
        // The decoded object must hold a "data" map; if it is absent, the error toast is shown
        // instead of a list.
        Map<String, Object> data = UtilsMap.getMap("data", versions);
        if (data == null) {
            handleErrorOnCatchingVersions();
        } else {
            PreferenceCategory wrapper = (PreferenceCategory) findPreference("settings_brochure_version_wrapper");
            Preference summary = new Preference(this);
            summary.setSummary(getResources().getString(R.string.settings_brochure_listinfo));
            getUiHelper().setColorOnPreferenceSummary(summary, getUiHelper().getColor(this, R.color.settings_brochure_download_summary_text_color));
            wrapper.addPreference(summary);
            // Entries are looked up by the index strings "0" to size-1, so the editions must be
            // keyed by consecutive indices; three entries are read as "0", "1" and "2".
            int end = data.size();
            for (int i = 0; i < end; i++) {
                Map<String, Object> entry = UtilsMap.getMap(String.valueOf(i), data);
                String name = UtilsMap.getString("name", entry);
                Integer editionId = UtilsMap.getInt("id", entry);
                Boolean restricted = UtilsMap.getBoolean("restricted", entry);
                if (name != null && editionId != null) {
                    CheckBoxPreference switchPref = new CheckBoxPreference(this);
                    switchPref.setWidgetLayoutResource(R.layout.preference_switch_layout);
                    switchPref.setTitle(name);
                    // The initial state comes from the stored value and defaults to off when
                    // nothing has been saved.
                    switchPref.setChecked(isBrochureSubscribed(editionId));
                    // Only an explicit restricted=false makes the switch usable; a missing or true
                    // flag leaves it disabled, with no listener.
                    if (restricted == null || restricted) {
                        switchPref.setEnabled(false);
                    } else {
                        setSwitchListener(switchPref, editionId);
                    }
                    wrapper.addPreference(switchPref);
                } else {
                    getLogger().error("Fehler");
                }
            }
        }
    }

    private void setSwitchListener(CheckBoxPreference switchPref, Integer editionId) {
        switchPref.setOnPreferenceChangeListener((preference, newValue) -> {
            setBrochure(editionId, (Boolean) newValue);
            return true;
        });
    }

    public static void setBrochure(int editionId, boolean shouldSubscribe) {
        // Subscribing to edition 7, for example, writes the key "brochure_7" with the value
        // "true".
        SharedPrefsController.getInstance().writeValue("brochure_" + String.valueOf(editionId), String.valueOf(shouldSubscribe));
    }

    public static boolean isBrochureSubscribed(Integer editionId) {
        // A null id or an absent value yields false, and parseBoolean treats any text other than
        // "true" (ignoring case) as false.
        boolean ret = false;
        if (editionId != null) {
            String result = SharedPrefsController.getInstance().readValue("brochure_" + editionId);
            if (result != null) {
                ret = Boolean.parseBoolean(result);
            }
        }
        return ret;
    }

    private void handleErrorOnCatchingVersions() {
        SystemInterface.showToast(this, getResources().getString(R.string.settings_kiosk_ePaper_brochure_error_fetching_versions), Toast.LENGTH_SHORT);
        hideProgressDialog();
    }

    @Override
    public void goBack() {
        finish();
    }
}
