/*
 * Drives the e-reader's sideways menu, including a switch that turns the interactive reading layer
 * on or off. Each time the drawer opens, every list entry from the ListView's MenuAdapter is
 * re-evaluated, and switch entries are rebound to the current online state and the stored layer
 * setting. Flipping the switch stores the choice in shared preferences, asks the presenter to
 * enable or disable the layer, and shows a toast. Toggling sends overflow to the inherited
 * behaviour and toggles the drawer directly for the sideways menu. Highlighting, counter updates
 * and the close callback do nothing here.
 */
package de.pelsavia.framework.module.navigation.view.ereader;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;

import com.annimon.stream.Stream;

import de.pelsavia.framework.module.ereader.ui.InteractiveLayerManager;
import de.pelsavia.framework.module.navigation.menu.FcmsMenu;
import de.pelsavia.framework.module.navigation.menu.MenuAdapter;
import de.pelsavia.framework.module.navigation.menu.MenuType;
import de.pelsavia.framework.module.navigation.view.general.SideWaysNavigation;
import de.pelsavia.framework.module.navigation.view.listentry.SwitchListEntry;
import de.pelsavia.framework.utility.SharedPrefsController;
import de.pelsavia.framework.utility.SystemInterface;
import de.pelsavia.framework.utility.ui.OfflineUserFeedback;
import de.pelsavia.webapp.fnp.R;

import java.util.Map;

public class EreaderMenuViewImpl extends EreaderMenuView {


    public EreaderMenuViewImpl(ViewGroup rootView) {
        super(rootView);
        setDrawerLockMode();
    }

    @Override
    public void onDrawerOpened(View drawerView) {

        try {
            // The opened drawer view is expected to be a ListView backed by a MenuAdapter; any
            // other view fails the cast, which is only logged.
            ListView list = (ListView) drawerView;
            MenuAdapter adapter = (MenuAdapter) list.getAdapter();

            Map<Integer, Object> listentries = adapter.getMenu().getListEntries();
            Stream.of(listentries).forEach(entry -> {

                evalEntryState(entry.getValue());
                initSwitch(entry.getValue());
            });

        } catch (Exception ex) {
            getLogger().error(ex);
        }

    }

    /**
     * Null and non-switch entries are ignored. Offline, the switch is disabled and tapping the row
     * shows offline feedback. Online, the row's click handler is removed and the switch is enabled
     * and bound.
     */
    private void initSwitch(Object entry) {
        if (entry != null && entry instanceof SwitchListEntry) {


            SwitchListEntry switchListEntry = (SwitchListEntry) entry;

            SwitchCompat switcher = (SwitchCompat) switchListEntry.getRoot().findViewById(R.id.list_entry_switch);
            final Context context = switchListEntry.getRoot().getContext();
            if (!getPresenter().isOnline()) {
                switcher.setEnabled(false);
                switchListEntry.getRoot().setOnClickListener(v -> {
                    OfflineUserFeedback.show(context);

                });


            } else {
                switcher.setEnabled(true);
                switchListEntry.getRoot().setOnClickListener(null);
                // The listener is detached before setChecked so that syncing the switch to the
                // stored layer state does not fire it, which would re-send the presenter action
                // and show a toast.
                switcher.setOnCheckedChangeListener(null);
                switcher.setChecked(InteractiveLayerManager.isLayerOn(switchListEntry.getRoot().getContext()));
                switcher.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    // The choice is stored as the string "true" or "false" before the presenter is
                    // asked to act.
                    SharedPrefsController.getInstance().writeValue(SharedPrefsController.GlobalePrefs.EPAPER_INTERACTIVE_LAYER, isChecked + "");

                    if (isChecked) {


                        // Enabling and disabling send the same entry, type and action type; only
                        // the final string argument differs.
                        getPresenter().triggerAction(switchListEntry, switchListEntry.getType(), switchListEntry.getAction().getType(), "enableInteractiveLayer");
                        SystemInterface.showToast(context, "Die Lesehilfe wurde eingeschaltet", Toast.LENGTH_SHORT);


                    } else {
                        getPresenter().triggerAction(switchListEntry, switchListEntry.getType(), switchListEntry.getAction().getType(), "disableInteractiveLayer");
                        SystemInterface.showToast(context, "Die Lesehilfe wurde ausgeschaltet", Toast.LENGTH_SHORT);
                    }


                });
            }

        }

    }

    @Override
    public void onDrawerClosed(View drawerView) {

    }

    @Override
    public void hightlight(MenuType menuBottom) {

    }

    @Override
    public void adjustCustomerType(MenuType menuType, String count) {

    }

    @Override
    public void toogle(MenuType menuType) {
        // Other menu types are ignored.
        if (MenuType.overflow == menuType) {
            super.toogle(menuType);
        } else if (MenuType.menuSideways == menuType) {

            SideWaysNavigation drawer = (SideWaysNavigation) getRootView().findViewById(R.id.drawer);
            drawer.toggle();
        }
    }

    /**
     * Always null here, so callers of this view must cope with a missing menu.
     */
    @Override
    public FcmsMenu getMenuByType(MenuType type) {
        // nicht implementiert
        return null;
    }
}
