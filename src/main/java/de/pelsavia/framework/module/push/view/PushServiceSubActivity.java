/*
 * Sub-screen for a single tree, opened from a tree entry. It takes its title from the "label"
 * extra and asks the presenter for data scoped to the "treeId" extra. The returned entries are
 * built straight onto the root screen, with no customer-topic section.
 */
package de.pelsavia.framework.module.push.view;

import android.os.Bundle;
import android.preference.PreferenceScreen;

import de.pelsavia.framework.core.BasePreferenceActivity;
import de.pelsavia.framework.module.push.presenter.IPushServicePresenter;
import de.pelsavia.framework.module.push.presenter.PushServicePresenterImpl;
import de.pelsavia.framework.module.push.utils.RegistrationId;
import de.pelsavia.framework.module.push.utils.ServiceEntryMaker;
import de.pelsavia.webapp.fnp.R;

import java.util.Map;

public class PushServiceSubActivity extends BasePreferenceActivity implements IPushServiceView {

    private IPushServicePresenter presenter;
    private PreferenceScreen root;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntentTitle());
        addPreferencesFromResource(R.xml.settings_pushservices);
        root = (PreferenceScreen) findPreference("root_wrapper");
        presenter = new PushServicePresenterImpl(this);
        showProgressDialog();
        // The tree id from the intent limits the fetch to that tree's entries.
        presenter.fetchData(getTreeId(), new RegistrationId().get());
    }

    private String getTreeId() {
        return getIntent().getStringExtra("treeId");
    }

    private String getIntentTitle() {
        return getIntent().getStringExtra("label");
    }

    @Override
    public void goBack() {
        finish();
    }

    @Override
    public void createCustomerTopicEntry(boolean customerTopicSubscribed) {}

    @Override
    public void createServiceEntry(Map<String, Object> services) {
        // A null category puts entries straight onto root; the build runs on the UI thread.
        doOnUiThread(() -> new ServiceEntryMaker(presenter).build(root, services, null));
    }

}
