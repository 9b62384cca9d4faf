/*
 * Adds a title and two icon URLs to a list entry and turns its state into visuals: evalState
 * writes the title, picks background and text colours from the state, and loads the active or
 * normal icon into the icon view. evalState and getTitle both read the root view, so the layout
 * must be inflated first. getTitle, toString and onClick also need an action to be set. A click is
 * forwarded to the presenter with this entry, its menu type and the action's type and value.
 */
package de.pelsavia.framework.module.navigation.view.listentry;

import android.widget.ImageView;
import android.widget.TextView;

import de.pelsavia.framework.module.navigation.presenter.general.IPresenter;
import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.BuildInfo;
import de.pelsavia.framework.utility.web.ImageDownloader;
import de.pelsavia.webapp.fnp.R;

public class BaseListEntry extends AbstractListEntry {
    private String title;
    private String iconUrl;
    private String iconUrlActive;

    public BaseListEntry(IPresenter presenter) {
        super(presenter);
    }

    public String getIconUrlActive() {
        return iconUrlActive;
    }

    public void setIconUrlActive(String iconUrlActive) {
        this.iconUrlActive = iconUrlActive;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getTitle() {
        // An entry whose action value is "version" in any case gets the app's version name
        // appended, so a title "Version " with version name "2.1" gives "Version 2.1"; the root
        // supplies the context.
        if (isVersionEntry(getAction().getValue())) {
            return title + new BuildInfo().getVersionName(getRoot().getContext());
        } else {
            return title;
        }
    }

    private boolean isVersionEntry(String value) {
        // A null value gives false, so entries without an action value keep the plain title.
        return value != null && "version".equalsIgnoreCase(value);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void onClick() {
        getPresenter().triggerAction(this, getType(), getAction().getType(), getAction().getValue());
    }

    @Override
    public String toString() {
        // Any exception while building the text, such as a missing action, is logged and yields an
        // empty string instead of being thrown.
        String result = "";

        try {
            result = "Title: " + title;
            result += ", Type: " + getType();
            result += ", ActionType: " + getAction().getType();
            result += ", ActionValue: " + getAction().getValue();
        } catch (Exception error) {
            getLogger().error(error);
            result = "";
        }

        return  result;
    }

    public void evalState () {
        // Before inflation there is no view to update, so the call is only logged and skipped.
        if (getRoot() == null) {
            getLogger().debug("evalState: " + getRoot());
            return;
        }

        getTitleTextView().setText(getTitle());

        // ACTIVE loads the active icon, while INACTIVE and DISABLE both load the normal icon and
        // differ only in colours; any other state leaves colours and icon unchanged, though the
        // title is still set.
        if (getState() == ListEntryState.ACTIVE) {
            getRoot().setBackgroundColor(uiHelperClass.getColor(getRoot().getContext(), R.color.listViewEntry_active));
            getTitleTextView().setTextColor(uiHelperClass.getColor(getRoot().getContext(), R.color.listViewEntry_active_text));
            // The stored icon URL goes through buildBaseUrl before loading, and the load is given
            // a null callback.
            new ImageDownloader().load(getRoot().getContext(), BaseClass.getInstance().buildBaseUrl(getIconUrlActive()), getIconView(), null);
        } else if (getState() == ListEntryState.INACTIVE) {
            getRoot().setBackgroundColor(uiHelperClass.getColor(getRoot().getContext(), R.color.listViewEntry_inactive));
            getTitleTextView().setTextColor(uiHelperClass.getColor(getRoot().getContext(), R.color.listViewEntry_inactive_text));
            new ImageDownloader().load(getRoot().getContext(), BaseClass.getInstance().buildBaseUrl(getIconUrl()), getIconView(), null);
        } else if (getState() == ListEntryState.DISABLE) {
            getRoot().setBackgroundColor(uiHelperClass.getColor(getRoot().getContext(), R.color.listViewEntry_background_offline_color));
            getTitleTextView().setTextColor(uiHelperClass.getColor(getRoot().getContext(), R.color.listViewEntry_text_offline_color));
            new ImageDownloader().load(getRoot().getContext(), BaseClass.getInstance().buildBaseUrl(getIconUrl()), getIconView(), null);
        }
    }

    private TextView getTitleTextView() {
        // The lookup runs on every call and returns null if the layout has no view with this id.
        return (TextView) getRoot().findViewById(R.id.list_entry_text);
    }

    public ImageView getIconView() {
        return  (ImageView) getRoot().findViewById(R.id.list_entry_icon);
    }
}
