/*
 * Binds menus supplied by a presenter to three Android widgets under one root view: an overflow
 * ListView, a list inside a side drawer, and a bottom navigation bar. injectMenuValues must run
 * first, because it stores the menus and wires adapters and click handlers. After that, open,
 * close and toogle show or hide each widget by MenuType. The presenter given through setPresenter
 * is used when the drawer opens and when toogle decides the current state. Bottom entries get
 * equal widths derived from the bar's width, and those widths are recomputed after orientation
 * changes.
 */
package de.pelsavia.framework.module.navigation.view.general;

import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.annimon.stream.Stream;

import de.pelsavia.framework.core.Logger;
import de.pelsavia.framework.module.navigation.menu.FcmsMenu;
import de.pelsavia.framework.module.navigation.menu.MenuAdapter;
import de.pelsavia.framework.module.navigation.menu.MenuType;
import de.pelsavia.framework.module.navigation.presenter.general.IPresenter;
import de.pelsavia.framework.module.navigation.view.listentry.BaseListEntry;
import de.pelsavia.framework.module.navigation.view.listentry.TaggedCounterListEntry;
import de.pelsavia.framework.utility.SystemInterface;
import de.pelsavia.framework.utility.ui.UiHelperClass;
import de.pelsavia.webapp.fnp.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class MenuView implements IMenuView, DrawerLayout.DrawerListener {

    private IPresenter presenter;
    /**
     * Starts empty, so getMenuList does not return null before injectMenuValues runs; after that
     * it holds the list passed in.
     */
    private List<FcmsMenu> menuList = new ArrayList<>();

    /**
     * Every widget lookup by id goes through this view, so it must contain the overflow list,
     * drawer, sideways list and command bar ids used below.
     */
    @SuppressWarnings("All")
    ViewGroup rootView;



    //region INSTANCE CREATION

    public MenuView(ViewGroup rootView) {
       this.rootView = rootView;
    }

    //endregion




    //region MENU CREATION

    @Override
    public void injectMenuValues(List<FcmsMenu> menus) {
        try {
            this.menuList = menus;
            // Each menu is matched to one widget by its type, and other types are skipped. For the
            // sideways menu, this class also becomes the drawer listener, so onDrawerOpened can
            // hide the overflow list. An exception from any menu leaves the forEach, so the menus
            // after it are not bound.
            Stream.of(menus)
                    .forEach(menu -> {
                        MenuType type = menu.getType();
                        MenuAdapter ma = new MenuAdapter(menu);
                        if (MenuType.overflow == type) {
                            initListViewMenu((ListView) rootView.findViewById(R.id.list_overflow), ma);

                        } else if (MenuType.menuSideways == type) {
                            ((DrawerLayout) rootView.findViewById(R.id.drawer)).setDrawerListener(this);
                            initListViewMenu((ListView) rootView.findViewById(R.id.list_sideways), ma);

                        } else if (MenuType.menuBottom == type) {
                            initBottomMenu((BottomNavigation) this.rootView.findViewById(R.id.commandNavi), menu);
                        }
                    });
        }catch (Exception e) {
            Logger.getLogger(this).error(e);
        }
    }

    private void initBottomMenu(BottomNavigation bottomNavigation, FcmsMenu menu) {
        // A missing bar or menu is reported and nothing is built, so the bar stays as it was.
        if (bottomNavigation == null || menu == null) {
            getLogger().panic("Fehler bei der Erstellung des Bottom-Menü: " + bottomNavigation + ", " + menu);
            return;
        }
            final Map<Integer, Object> entries = menu.getListEntries();
            UiHelperClass helperClass = new UiHelperClass();
            // The entry widths are computed inside the callback handed to the helper, not now,
            // because they depend on the bar's measured width.
            helperClass.requestLayoutOnGlobalLayoutEvent(bottomNavigation, () -> {
                final int size = entries.size();
                // Equal split: 4 entries on a 1080 px bar give 270 px each. A zero width leaves
                // part at 0, and the bar is neither filled nor shown.
                int part = calculateListEntryWidth(size, bottomNavigation.getWidth());
                if (size <= 0 || part <= 0) return;
                // Keys are read as 1..size, so the map is expected to hold consecutive integer
                // keys starting at 1, each mapped to a BaseListEntry.
                for (int i = 1; i <= entries.size(); i++) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(part, ViewGroup.LayoutParams.MATCH_PARENT);
                    BaseListEntry entry = (BaseListEntry) entries.get(i);
                    View root;
                    // Counter entries get their own layout; every other entry uses the plain
                    // bottom-bar layout.
                    if (entry instanceof TaggedCounterListEntry) {
                        root = entry.inflateLayout(getRootView().getContext(), R.layout.tagged_counter_list_entry, false);

                    } else {

                        root = entry.inflateLayout(getRootView().getContext(), R.layout.base_list_entry_mainbrowser_bottom, false);
                    }
                    root.setLayoutParams(params);
                    // Clicks on the entry's root view are forwarded to entry.onClick, and
                    // evalState runs only after that view is in the bar.
                    addClickEvent(entry.getRoot(), entry);
                    bottomNavigation.addView(entry.getRoot());
                    entry.evalState();
                }
                // The bar is made visible only after all entries have been added.
                helperClass.showView(bottomNavigation);
            }, 20);

    }

    /**
     * Wenn sich in einem Menu Einträge befinden, ist, nach einer Seiten-/Ausrichtungsänderung,
     * das Layout des Bottom-Navi nicht mehr richtig.
     * Mit dieser Methode wird das Layout, nach einer Größenanpassung, wieder richtig gesetzt.
     */
    @Override
    public void onOrientationChange() {
        // The listener removes itself on the first layout change, so each call fixes widths once;
        // the next rotation needs another call.
        rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                rootView.removeOnLayoutChangeListener(this);
                // The recalculation runs 100 ms after the layout change, using the current child
                // count and width. For example, 3 children on a 900 px bar become 300 px each.
                rootView.postDelayed(() -> {
                    BottomNavigation navi = (BottomNavigation) rootView.findViewById(R.id.commandNavi);
                    int childCount = navi.getChildCount();
                    int width = calculateListEntryWidth(navi.getChildCount(), navi.getWidth());
                    if (width > 0 && childCount > 0) {
                        for (int i = 0; i < childCount; i++) {
                            View view = navi.getChildAt(i);
                            view.getLayoutParams().width = width;
                        }
                    }
                    // Layout is requested in every case so that the changed LayoutParams widths
                    // take effect.
                    navi.requestLayout();

                }, 100L);
            }
        });
    }

    final int calculateListEntryWidth(int numberListEntries, int widthBottomNavi) {
        // Integer division drops the remainder: 1000 px over 3 entries gives 333 px each and
        // leaves 1 px unused. Zero entries return 0 instead of dividing by zero, and callers treat
        // 0 as nothing to lay out.
        return numberListEntries == 0 ? 0 : widthBottomNavi / numberListEntries;
    }

    private void initListViewMenu(ListView listView, MenuAdapter ma) {
        // A missing list is only logged, and the menu then has no adapter and no click handling.
        if (listView == null) {
            getLogger().error("Fehler in initListViewMenu");
            return;
        }
        addClickEvent(listView);
        listView.setAdapter(ma);
    }

    private void addClickEvent(View view, BaseListEntry entry) {
        if (view != null && entry != null)
            view.setOnClickListener(v -> entry.onClick());
    }

    private void addClickEvent(final ListView listView) {
        listView.setOnItemClickListener((adapterView, view, position, id) -> {
            // Each row view's tag is expected to hold its BaseListEntry, and the click is
            // forwarded to that entry.
            BaseListEntry e = (BaseListEntry) view.getTag();
            e.onClick();
        });
    }

    @Override
    public void showToastMessage(String string) {
        SystemInterface.showToast(getRootView().getContext(), string, Toast.LENGTH_SHORT);
    }

    @Override
    public boolean isShown(MenuType type) {
        // The sideways state comes from the drawer, and the overflow state from View.isShown,
        // which also requires every ancestor to be visible. The bottom bar and any other type
        // report false.
        if (MenuType.menuSideways == type) {
            return ((SideWaysNavigation) getRootView().findViewById(R.id.drawer)).isNavigationShown();

        }else if (MenuType.overflow == type) {
            return rootView.findViewById(R.id.list_overflow).isShown();
        }
        return false;
    }

    @Override
    public void setPresenter(IPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public IPresenter getPresenter() {
        return this.presenter;
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // Opening the drawer hides the overflow list through the presenter, so setPresenter must
        // be called before the drawer can be opened.
        presenter.hide(MenuType.overflow);
    }

    @Override
    public void close(MenuType type) {
        if (MenuType.overflow == type) {
            ListView overflow = ((ListView) getRootView().findViewById(R.id.list_overflow));
            new UiHelperClass().hideView(overflow);

        }else if (MenuType.menuSideways == type) {
            SideWaysNavigation drawer = (SideWaysNavigation) getRootView().findViewById(R.id.drawer);
            drawer.close();

        }else if (MenuType.menuBottom == type) {
            new UiHelperClass().hideView(this.getRootView().findViewById(R.id.commandNavi));
        }
    }

    @Override
    public void open(MenuType type) {
        if (MenuType.overflow == type) {
            ListView overflow = ((ListView) getRootView().findViewById(R.id.list_overflow));
            new UiHelperClass().showView(overflow);
            // This is the adapter set in injectMenuValues, and its menu supplies the entries whose
            // state is re-evaluated.
            MenuAdapter adapter = (MenuAdapter) overflow.getAdapter();
            // The no-argument Handler posts to the calling thread's Looper, so open must run on a
            // thread that has one. Errors in the delayed task are caught inside it, because the
            // outer try has already finished when the task runs.
            try {
                // Die Eintragswerte werden zeitversetzt gesetzt
                new Handler().postDelayed(
                        () -> {
                            try {
                                Stream.of(adapter.getMenu().getListEntries())
                                        .forEach(entry -> evalEntryState(entry.getValue()));

                            } catch (Exception e) {
                                getLogger().error(e);
                            }
                        }
                        ,
                        100
                );
            }catch (Exception e) {
                getLogger().error(e);
            }

        }else if (MenuType.menuSideways == type) {
            SideWaysNavigation drawer = (SideWaysNavigation) getRootView().findViewById(R.id.drawer);
            drawer.open();

        }else if (MenuType.menuBottom == type) {
            try {
                // The bar is shown only if a bottom menu exists and has at least one entry;
                // otherwise it stays hidden.
                if (getMenuByType(type) != null)
                    if (getMenuByType(type).getListEntries().size() > 0)
                        new UiHelperClass().showView(getRootView().findViewById(R.id.commandNavi));

            } catch (Exception e) {
                getLogger().error(e);
            }

        }
    }

    @Override
    public void toogle(MenuType type) {
        // The open or closed state comes from the presenter, not from isShown here, so a presenter
        // is required.
        if (getPresenter().isShown(type)) {
            close(type);

        }else {
            open(type);
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }



    /**
     * Sofern das übergebene Object eine Instanz von BaseListEntry ist,
     * wird die Methode zum nachjustieren des Aktivitätsstatus aufgerufen.
     *
     * @param entry Ein Listeneintrag
     */
    public void evalEntryState(Object entry) {
        if (entry != null) {
            if (entry instanceof BaseListEntry)
                ((BaseListEntry) entry).evalState();
        }
    }

    @Override
    public void setDrawerLockMode() {
        DrawerLayout drawerLayout = (DrawerLayout) getRootView().findViewById(R.id.drawer);
        // LOCK_MODE_LOCKED_CLOSED keeps the drawer shut against user swipes, but open() can still
        // open it from code.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public ViewGroup getRootView() {
        return rootView;
    }

    public List<FcmsMenu> getMenuList() {
        return menuList;
    }

    //endregion


    /**
     * Ermöglicht das Loggeraufrufe innerhalb der Klasse zu beschränken
     *
     * @see Logger
     * @see Logger#getLogger(Object)
     */
    protected Logger getLogger() {
        return Logger.getLogger(this);
    }

}
