/*
 * Top-level push settings screen. onCreate loads the preference XML, finds the "root_wrapper"
 * screen and creates the presenter with this activity as its view. It then asks the presenter to
 * fetch data without a tree id. The presenter calls back createCustomerTopicEntry and
 * createServiceEntry to fill the screen. The customer-topic section has a switch that is enabled
 * only while logged in and a login entry whose summary shows the login state; notify updates both
 * later, finding them by key.
 */
package de.pelsavia.framework.module.push.view;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import de.pelsavia.framework.core.BasePreferenceActivity;
import de.pelsavia.framework.core.GlobalState;
import de.pelsavia.framework.core.Logger;
import de.pelsavia.framework.module.push.presenter.IPushServicePresenter;
import de.pelsavia.framework.module.push.presenter.PushServicePresenterImpl;
import de.pelsavia.framework.module.push.utils.RegistrationId;
import de.pelsavia.framework.module.push.utils.ServiceEntryMaker;
import de.pelsavia.webapp.fnp.R;

import java.util.Map;

public class PushServiceActivity extends BasePreferenceActivity implements IPushServiceView {

    /**
     * Keys set on the customer-topic entries so notify can find them again through findPreference.
     */
    private static final String KEY_SWITCH_PREF_CUSTOMER_TOPICS = "pushservices_setting_switch_customertopics";
    private static final String KEY_LOG_PREF_CUSTOMER_TOPICS = "pushservices_setting_logpref_customertopics";
    private PreferenceScreen root = null;
    /**
     * Created in onCreate on the main thread, so work posted to it runs on that thread's looper.
     */
    private Handler handler = null;
    private IPushServicePresenter presenter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_pushservices);
        // All entries are added beneath this screen from the preference XML.
        root = (PreferenceScreen) findPreference("root_wrapper");
        handler = new Handler();
        presenter = new PushServicePresenterImpl(this);
        // Runs after the handler and presenter are assigned, because the presenter's callbacks use
        // both.
        init();
    }

    private void init() {
        showProgressDialog();
        // A null tree id asks for the top level.
        presenter.fetchData(null, new RegistrationId().get());
    }

    @Override
    public void createCustomerTopicEntry(boolean customerTopicSubscribed) {
        PreferenceCategory customerTopic = new PreferenceCategory(this);
        customerTopic.setTitle(getResources().getString(R.string.customer_topics_settings_title));
        // The switch is enabled only while the user is logged in.
        CheckBoxPreference switchCostumerTopics = createCustomerTopicsToggle(this, KEY_SWITCH_PREF_CUSTOMER_TOPICS);
        Preference logPref = createCustomerTopicsLogin(this, KEY_LOG_PREF_CUSTOMER_TOPICS);
        Preference descr = new Preference(this);
        descr.setSummary(getResources().getString(R.string.customer_topics_settings_summary));
        getUiHelper().setColorOnPreferenceSummary(descr, getUiHelper().getColor(this, R.color.settings_auto_download_summary_text_color));

        root.addPreference(customerTopic);
        customerTopic.addPreference(descr);
        customerTopic.addPreference(switchCostumerTopics);
        // setChecked does not call the change listener, so the initial state is not reported to
        // the presenter.
        switchCostumerTopics.setChecked(customerTopicSubscribed);
        switchCostumerTopics.setOnPreferenceChangeListener(new CustomerTopicsSwitchListener(presenter));
        customerTopic.addPreference(logPref);
    }

    @Override
    public void createServiceEntry(Map<String, Object> services) {
        // Posted to the handler, so the entries are built on the main thread whichever thread the
        // presenter calls from.
        handler.post(() -> {
            PreferenceCategory servicesCat = new PreferenceCategory(this);
            servicesCat.setTitle("Weitere Pushmitteilungen");
            root.addPreference(servicesCat);
            Preference descr = new Preference(this);
            descr.setSummary(getResources().getString(R.string.pushservices_settings_summary));
            getUiHelper().setColorOnPreferenceSummary(descr, getUiHelper().getColor(this, R.color.settings_auto_download_summary_text_color));
            servicesCat.addPreference(descr);
            // Service and tree entries go into servicesCat; root only supplies the context.
            new ServiceEntryMaker(presenter).build(root, services, servicesCat);
        });
    }

    private Preference createCustomerTopicsLogin(Context context, String keyLogPref) {
        Preference logPref = new Preference(context);
        logPref.setKey(keyLogPref);
        logPref.setTitle(context.getResources().getString(R.string.customer_topics_settings_login_title));
        logPref.setSummary(getCustomerTopicDescription(this, isUserLogged()));
        getUiHelper().setColorOnPreferenceSummary(logPref, getUiHelper().getColor(this, R.color.settings_auto_download_summary_text_color));
        // Clicking loads the login layer, and loadContent's result decides whether the click
        // counts as handled.
        logPref.setOnPreferenceClickListener(preference -> loginLayerHandler.loadContent("view", "loginlayer"));
        return logPref;
    }

    private CheckBoxPreference createCustomerTopicsToggle(Context context, String keySwitchPref) {
        CheckBoxPreference customerTopicSwitch = new CheckBoxPreference(context);
        customerTopicSwitch.setWidgetLayoutResource(R.layout.preference_switch_layout);
        customerTopicSwitch.setKey(keySwitchPref);
        customerTopicSwitch.setSummary(context.getResources().getString(R.string.customer_topics_settings_switch_title));
        getUiHelper().setColorOnPreferenceSummary(customerTopicSwitch, getUiHelper().getColor(this, R.color.settings_auto_download_summary_text_color));
        // setState changes only whether the switch is enabled, never whether it is checked.
        setState(customerTopicSwitch, isUserLogged());
        return customerTopicSwitch;
    }

    private void setState(Preference pref, boolean state) {
        pref.setEnabled(state);
    }

    private boolean isUserLogged() {
        return GlobalState.getInstance().isLogged();
    }

    private String getCustomerTopicDescription(Context context, boolean logged) {
        Resources res = context.getResources();
        return logged ?
                res.getString(R.string.customer_topics_settings_user_login_state) :
                res.getString(R.string.customer_topics_settings_user_logout_state);
    }

    @Override
    public void goBack() {
        // The screen closes only when toggleLogin returns false.
        if(!loginLayerHandler.toggleLogin())
            finish();
    }

    @Override
    public void notify(Object...args) {
        // Without arguments, nothing changes.
        if(args == null || args.length == 0)
            return;
        try {
            handler.post( () -> {
                // args[0] must be a Boolean login state; it sets the switch's enabled state and
                // the login entry's summary.
                boolean res = (boolean)args[0];
                CheckBoxPreference customerTopicsSwitch = (CheckBoxPreference) findPreference(KEY_SWITCH_PREF_CUSTOMER_TOPICS);
                setState(customerTopicsSwitch, res);
                Preference customerTopicsLog = findPreference(KEY_LOG_PREF_CUSTOMER_TOPICS);
                customerTopicsLog.setSummary(getCustomerTopicDescription(this, res));
            });
        } catch (Exception e) {
            getLogger().error(e);
        }
    }

    /**
     * Reports the customer-topic switch to the presenter as type "customerTopic" with no id. It
     * returns true even after a logged failure, so the switch always takes the new state.
     */
    private static class CustomerTopicsSwitchListener implements Preference.OnPreferenceChangeListener {
        private final IPushServicePresenter presenter;

        private CustomerTopicsSwitchListener(IPushServicePresenter presenter) {
            this.presenter = presenter;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            try {
                boolean newState = (boolean)newValue;
                presenter.enablePushService(newState, "customerTopic", null);
            } catch (Exception e) {
                Logger.getLogger(CustomerTopicsSwitchListener.class).error(e);
            }
            return true;
        }
    }

}
