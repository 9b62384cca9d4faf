/*
 * Builds the bookmark-sync settings screen from its preference XML. It wires four preferences: a
 * sync checkbox, a status line, a last-sync line, and an overview entry that opens the bookmark
 * screen. Sync allowance and last sync time are not kept in the activity; each read or write goes
 * through a new BookmarkSyncer instance. The checkbox is enabled only when the syncer reports a
 * login. Switching it on stores the allowance, records the current time and starts a sync.
 */
package de.pelsavia.framework.module.settings;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.Toast;

import de.pelsavia.framework.core.BaseActivity;
import de.pelsavia.framework.core.BasePreferenceActivity;
import de.pelsavia.framework.module.bookmark.BookmarkSyncer;
import de.pelsavia.framework.utility.ResultCode;
import de.pelsavia.framework.utility.SystemInterface;
import de.pelsavia.webapp.fnp.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class BookmarkSettingsActivity extends BasePreferenceActivity{

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The XML must be loaded before init, because init finds every preference by its key in
        // that resource.
        addPreferencesFromResource(R.xml.settings_bookmark);
        init();
    }

    private void init() {
        getUiHelper().setColorOnPreferenceSummary(this.findPreference("bookmark_settings_cloud_infomessage"), getUiHelper().getColor(this, R.color.settings_bookmark_cloud_infomessage_text_color));
        CheckBoxPreference mSwitch = (CheckBoxPreference) this.findPreference("settings_bookmark_sync_switch");
        initSwitch(mSwitch);
        Preference over = this.findPreference("settings_bookmark_sync_overview");
        getUiHelper().setColorOnPreferenceTitle(over, getUiHelper().getColor(this, R.color.settings_bookmark_sync_message_text_color));
        initBookmarkOverview(over);
    }

    private void initBookmarkOverview(Preference over) {
        if (over == null) {
            getLogger().info("Overview ist null");
        } else {
            // A click opens the bookmark activity with an empty data map, and returning true marks
            // the click as handled.
            over.setOnPreferenceClickListener(preference -> {
                Map<String,String> data = new HashMap<>();
                BaseActivity.startActivity(BookmarkSettingsActivity.this, ResultCode.BOOKMARKSETTINGS_ACTIVITY, ResultCode.BOOKMARK_ACTIVITY, data);
                return true;
            });
        }
    }

    private void initSwitch(CheckBoxPreference mSwitch) {
        if (mSwitch == null) {
            getLogger().info("mSwitch ist null");
        } else {
            mSwitch.setWidgetLayoutResource(R.layout.preference_switch_layout);
            // Passing null writes nothing and only refreshes the summary with whatever time the
            // syncer already holds.
            setTime(null);
            // Without a login, the switch is disabled, the status shows off and a toast asks the
            // user to log in; no change listener is attached, so the stored allowance stays as it
            // is.
            if (!new BookmarkSyncer().isLoggedIn()) {
                mSwitch.setEnabled(false);
                setStatus(false);
                SystemInterface.showToast(mSwitch.getContext(), "Bevor Sie das Feature benutzen können, müssen Sie sich mit Ihrem Benutzeraccount einloggen.", Toast.LENGTH_LONG);
            } else {
                mSwitch.setEnabled(true);
                // The checked state comes from the syncer's stored allowance rather than from the
                // preference's own saved value, so the two cannot drift apart on display.
                boolean status = isSync();
                mSwitch.setChecked(status);
                setStatus(status);
                mSwitch.setOnPreferenceChangeListener((preference, newValue) -> {
                    // A CheckBoxPreference delivers its new state as a Boolean, so this cast
                    // matches what it sends.
                    boolean value = (Boolean) newValue;
                    setSync(value);
                    setStatus(value);
                    // Switching off only stores the allowance and the status; the last sync time
                    // and any sync already started are left untouched.
                    if (value) {
                        //Set sync Time
                        setTime(Calendar.getInstance().getTimeInMillis());
                        BookmarkSyncer syncer = new BookmarkSyncer();
                        syncer.startUniqueSync(getApplicationContext());
                    }
                    // Returning true lets the checkbox accept and keep the new checked state.
                    return true;
                });
            }
        }
    }

    /**
     * A non-null time is stored first, then the summary is always rebuilt from the syncer's
     * readable time, so the label shows what was actually saved.
     */
    private void setTime(Long timeInMillis) {
        Preference time = findPreference("settings_bookmark_sync_last_time");
        if (timeInMillis != null) {
            new BookmarkSyncer().setSyncTime(timeInMillis);
        }
        String title = getResources().getString(R.string.bookmark_settings_last_sync);
        // The summary is the last-sync label, a space, then the readable time.
        time.setSummary(title + " " + new BookmarkSyncer().getUserReadableTime());
        getUiHelper().setColorOnPreferenceSummary(time, getUiHelper().getColor(BookmarkSettingsActivity.this, R.color.settings_bookmark_time_summary_text_color));
    }

    /**
     * Changes only the status summary text and its colour; the stored allowance is not touched.
     */
    private void setStatus(boolean active) {
        Preference status = findPreference("settings_bookmark_sync_status");
        if (active) {
            status.setSummary(R.string.bookmark_settings_status_on);
        } else {
            status.setSummary(R.string.bookmark_settings_status_off);
        }
        getUiHelper().setColorOnPreferenceSummary(status, getUiHelper().getColor(BookmarkSettingsActivity.this, R.color.settings_bookmark_status_summary_text_color));
    }

    private boolean isSync() {
        return new BookmarkSyncer().isAllowedByUser();
    }

    private void setSync(boolean allowSync) {
        new BookmarkSyncer().setUserAllowance(allowSync);
    }

    @Override
    public void goBack() {
        finish();
    }
}
