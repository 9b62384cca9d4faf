/*
 * Adapts an FcmsMenu's entry map to an Android list, building each row view once from a layout
 * chosen by entry kind, menu type and menu location. If the entry was inflated before, getView
 * returns its stored root. Otherwise it picks the layout through getLayoutResource, lets the entry
 * inflate it, fills in the title and icons, and records the entry in alreadyInsert. A combination
 * with no layout is logged through triggerPanic and yields no view.
 */
package de.pelsavia.framework.module.navigation.menu;

import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.pelsavia.framework.core.Logger;
import de.pelsavia.framework.module.navigation.view.listentry.BaseListEntry;
import de.pelsavia.framework.module.navigation.view.listentry.ProgressListEntry;
import de.pelsavia.framework.module.navigation.view.listentry.SwitchListEntry;
import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.web.ImageDownloader;
import de.pelsavia.webapp.fnp.R;

import java.util.ArrayList;
import java.util.List;

public class MenuAdapter extends BaseAdapter {

    public FcmsMenu menu;
    /**
     * Entries whose views were already inflated, looked up with contains (equals). Nothing in this
     * class removes them, so each entry is built once for the adapter's lifetime.
     */
    private List<BaseListEntry> alreadyInsert = new ArrayList<>();

    public MenuAdapter(FcmsMenu menu) {
        this.menu = menu;
    }

    @Override
    public int getCount() {
        // The count is the map size, so rows 0..size-1 map to keys 1..size; a gap in the keys
        // leaves some row without an entry.
        return menu.getListEntries().size();
    }

    @Override
    public Object getItem(int i) {
        // Row index i is read from key i + 1; for example, row 0 reads key 1 and row 4 reads key
        // 5.
        return menu.getListEntries().get(i + 1);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so row ids cannot tell entries apart.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View v = null;

        BaseListEntry entry = (BaseListEntry) getItem(i);

        // A known entry returns its own stored root view; the recycled view passed in by the list
        // is not used.
        if (alreadyInsert.contains(entry)){
            v = entry.getRoot();
        } else {
            Integer res = getLayoutResource(getItem(i));

            // No layout exists for this entry, type and location, and triggerPanic has already
            // logged it.
            if (res == null) {
                return null;
            }
            v = entry.inflateLayout(viewGroup.getContext(), res);

            TextView txt = (TextView) v.findViewById(R.id.list_entry_text);
            txt.setText(entry.getTitle());

            // The normal icon is loaded into the entry's icon view, while the active-state icon is
            // only fetched. Both paths are turned into full URLs by buildBaseUrl.
            ImageDownloader downloader = new ImageDownloader();
            downloader.load(viewGroup.getContext(), BaseClass.getInstance().buildBaseUrl(entry.getIconUrl()), entry.getIconView(),null);
            downloader.fetch(viewGroup.getContext(), BaseClass.getInstance().buildBaseUrl(entry.getIconUrlActive()));
            // Tags the row with its entry so the entry can be read back from the view.
            v.setTag(entry);
            alreadyInsert.add(entry);
        }

        return v;
    }

    @Nullable
    private Integer getLayoutResource(Object entry) {
        Integer res = null;
        MenuLocation location = menu.getLocation();
        MenuType type = menu.getType();
        if (entry instanceof ProgressListEntry) {
            if (MenuType.menuSideways == type) {
                if (MenuLocation.MAINBRROWSER == location) {
                    res = R.layout.progress_list_entry_mainbrowser_sideways;
                } else if (MenuLocation.EREADER == location) {
                    res = R.layout.progress_list_entry_ereader_sideways;
                } else {
                    triggerPanic(entry, location, type);
                }
            } else if (MenuType.menuBottom == type) {
                if (MenuLocation.MAINBRROWSER == location) {
                    res = R.layout.progress_list_entry_mainbrowser_bottom;
                } else if (MenuLocation.EREADER == location) {
                    res = R.layout.progress_list_entry_ereader_bottom;
                } else {
                    triggerPanic(entry, location, type);
                }
            } else if (MenuType.overflow == type) {
                if (MenuLocation.MAINBRROWSER == location) {
                    res = R.layout.progress_list_entry_mainbrowser_overflow;
                } else if (MenuLocation.EREADER == location) {
                    res = R.layout.progress_list_entry_ereader_overflow;
                } else {
                    triggerPanic(entry, location, type);
                }
            } else {
                triggerPanic(entry, location, type);
            }
        } else if (entry instanceof SwitchListEntry) {
            if (MenuType.menuSideways == type) {
                if (MenuLocation.MAINBRROWSER == location) {
                    res = R.layout.switch_list_entry_mainbrowser_sideways;
                } else if (MenuLocation.EREADER == location) {
                    res = R.layout.switch_list_entry_ereader_sideways;
                } else {
                    triggerPanic(entry, location, type);
                }
            } else if (MenuType.menuBottom == type) {
                if (MenuLocation.MAINBRROWSER == location) {
                    res = R.layout.switch_list_entry_mainbrowser_bottom;
                } else if (MenuLocation.EREADER == location) {
                    res = R.layout.switch_list_entry_ereader_bottom;
                } else {
                    triggerPanic(entry, location, type);
                }
            } else if (MenuType.overflow == type) {
                if (MenuLocation.MAINBRROWSER == location) {
                    res = R.layout.switch_list_entry_mainbrowser_overflow;
                } else if (MenuLocation.EREADER == location) {
                    res = R.layout.switch_list_entry_ereader_overflow;
                } else {
                    triggerPanic(entry, location, type);
                }
            } else {
                triggerPanic(entry, location, type);
            }
        } else if (entry instanceof BaseListEntry) {
            if (MenuType.menuSideways == type) {
                if (MenuLocation.MAINBRROWSER == location) {
                    res = R.layout.base_list_entry_mainbrowser_sideways;
                } else if (MenuLocation.EREADER == location) {
                    res = R.layout.base_list_entry_ereader_sideways;
                } else {
                    triggerPanic(entry, location, type);
                }
            } else if (MenuType.menuBottom == type) {
                if (MenuLocation.MAINBRROWSER == location) {
                    res = R.layout.base_list_entry_mainbrowser_bottom;
                } else if (MenuLocation.EREADER == location) {
                    res = R.layout.base_list_entry_ereader_bottom;
                } else {
                    triggerPanic(entry, location, type);
                }
            } else if (MenuType.overflow == type) {
                if (MenuLocation.MAINBRROWSER == location) {
                    res = R.layout.base_list_entry_mainbrowser_overflow;
                } else if (MenuLocation.EREADER == location) {
                    res = R.layout.base_list_entry_ereader_overflow;
                } else {
                    triggerPanic(entry, location, type);
                }
            } else {
                triggerPanic(entry, location, type);
            }
        } else {
            triggerPanic(entry, location, type);
        }

        return res;
    }

    /**
     * Logs at panic level, naming the entry, location and type that could not be combined. It does
     * not throw, so the caller still returns null.
     */
    private void triggerPanic(Object entry, MenuLocation location, MenuType type) {
        Logger.getLogger(this).panic("Konnte " + entry + " nicht mit der Location " + location + " und dem Type " + type + " verbinden.");
    }

    public FcmsMenu getMenu() {
        return menu;
    }

}
