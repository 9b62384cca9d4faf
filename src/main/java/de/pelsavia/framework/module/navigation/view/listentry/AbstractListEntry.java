/*
 * Holds the state shared by every navigation list entry: an id, a menu type, an action, a
 * position, an active or inactive state and the inflated root view, plus the presenter that
 * subclasses use to react to clicks. inflateLayout must run before anything that reads getRoot,
 * because the root stays null until then. Subclasses supply onClick and reach the presenter
 * through getPresenter.
 */
package de.pelsavia.framework.module.navigation.view.listentry;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import de.pelsavia.framework.core.Logger;
import de.pelsavia.framework.module.navigation.menu.MenuType;
import de.pelsavia.framework.module.navigation.presenter.general.IPresenter;
import de.pelsavia.framework.utility.ui.UiHelperClass;

public abstract class AbstractListEntry implements IListEntry {
    private String     id;
    private MenuType   type;
    private ListEntryAction  action;
    private int        position;
    private View       root;
    /**
     * Entries start inactive until setState changes them.
     */
    private ListEntryState state = ListEntryState.INACTIVE;

    private IPresenter presenter;

    public AbstractListEntry(IPresenter presenter) {
        this.presenter = presenter;
    }


    /**
     * Only stores the value and returns this so calls can be chained; the view is not redrawn
     * here.
     */
    @Override
    public IListEntry setState(ListEntryState state) {
        this.state = state;
        return this;
    }

    @Override
    public View inflateLayout(Context context, int resourceId) {
        // The default keeps the layout's own orientation.
        return inflateLayout(context, resourceId, true);
    }

    public View inflateLayout(Context context, int resourceId, boolean isHorizontalOrientation) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The view is inflated without a parent and kept as root, replacing any earlier root of
        // this entry.
        this.root = inflater.inflate(resourceId, null);

        // Only a LinearLayout root is switched to vertical; for other root types the flag has no
        // effect.
        if (isHorizontalOrientation == false) {
            if (root instanceof LinearLayout) {
                ((LinearLayout) root).setOrientation(LinearLayout.VERTICAL);
            }
        }

        return root;
    }

    public MenuType getType() {
        return type;
    }

    public void setType(MenuType type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ListEntryAction getAction() {
        return action;
    }

    public void setAction(ListEntryAction action) {
        this.action = action;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public View getRoot () {
        return root;
    }

    protected abstract void onClick ();

    protected IPresenter getPresenter () {
        return presenter;
    }

    public ListEntryState getState () {
        return state;
    }

    protected Logger getLogger() {
        // A logger tagged with this instance is fetched on each call.
        return Logger.getLogger(this);
    }

    protected UiHelperClass uiHelperClass = new UiHelperClass();
}
