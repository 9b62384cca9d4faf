/*
 * Keeps the browser's bottom and sideways menu entries in step with connectivity and the page
 * currently shown. Menus are found by type in the inherited menu list. Highlighting a menu first
 * resets its entries to INACTIVE. It then disables web entries when offline, or activates the web
 * entries whose URL matches the browser's current URL. Drawer callbacks drive the sideways menu:
 * it is reset when the drawer closes and re-highlighted when the drawer starts settling from
 * closed. Counter updates for the themes entry are posted to the main thread.
 */
package de.pelsavia.framework.module.navigation.view.browser;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.annimon.stream.Stream;

import de.pelsavia.framework.core.Logger;
import de.pelsavia.framework.module.navigation.menu.FcmsMenu;
import de.pelsavia.framework.module.navigation.menu.MenuActionType;
import de.pelsavia.framework.module.navigation.menu.MenuType;
import de.pelsavia.framework.module.navigation.presenter.browser.MainBrowserMenuPresenter;
import de.pelsavia.framework.module.navigation.utils.MenuUrlMatcher;
import de.pelsavia.framework.module.navigation.view.general.SideWaysNavigation;
import de.pelsavia.framework.module.navigation.view.listentry.BaseListEntry;
import de.pelsavia.framework.module.navigation.view.listentry.ListEntryState;
import de.pelsavia.framework.module.navigation.view.listentry.TaggedCounterListEntry;
import de.pelsavia.webapp.fnp.R;

public class MainBrowserMenuViewImpl extends MainBrowserMenuView {


    public MainBrowserMenuViewImpl(ViewGroup rootView) {
        super(rootView);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        // Resetting every sideways entry to INACTIVE on close leaves no highlight behind;
        // onDrawerStateChanged applies it again the next time the drawer opens.
        setAllEntriesToState(MenuType.menuSideways, ListEntryState.INACTIVE);

    }

    @Override
    public void onDrawerStateChanged(int newState) {
        SideWaysNavigation navi = ((SideWaysNavigation) getRootView().findViewById(R.id.drawer));

        // Highlighting is recomputed only when settling begins while the drawer is not yet open at
        // the start edge, so settling from an already open drawer leaves entries alone.
        if (newState == DrawerLayout.STATE_SETTLING && !navi.isDrawerOpen(Gravity.START)) {
            setHighlighting(getMenuByType(MenuType.menuSideways));
        }
    }

    /**
     * Entries whose action is neither WebView nor WebViewJavascript keep their state. For web
     * entries, offline forces DISABLE; online sets ACTIVE only on a URL match and otherwise keeps
     * the earlier state, which is why callers reset to INACTIVE first. evalState runs on each
     * entry either way. A null menu or a failed cast throws inside the try and is logged, and any
     * entries after the failing one are not updated.
     */
    private void setHighlighting(FcmsMenu m) {

        try {
            MainBrowserMenuPresenter pres = (MainBrowserMenuPresenter) getPresenter();
            Stream.of(m.getListEntries()).forEach(e -> {
                BaseListEntry i = (BaseListEntry) e.getValue();
                if (!pres.isOnline() && (i.getAction().getType() == MenuActionType.WebView || i.getAction().getType() == MenuActionType.WebViewJavascript)) {
                    i.setState(ListEntryState.DISABLE);

                } else if (pres.isOnline() && (i.getAction().getType() == MenuActionType.WebView || i.getAction().getType() == MenuActionType.WebViewJavascript)) {
                    MenuUrlMatcher matcher = new MenuUrlMatcher();
                    // Only whether the match result is null matters here; its numeric value is not
                    // used.
                    Integer u = matcher.match(pres.getCurrentBrowserUrl(), i);
                    if (u != null) {
                        i.setState(ListEntryState.ACTIVE);
                    }
                }
                i.evalState();
            });
        } catch (Exception ex) {
            Logger.getLogger(this).error(ex);
        }

    }

    /**
     * Returns the first menu in the inherited list whose type equals the argument. It returns null
     * when none matches, or when the lookup throws, which is logged at debug level.
     */
    @Override
    public FcmsMenu getMenuByType(MenuType type) {
        FcmsMenu menu = null;

        try {
            menu = Stream.of(getMenuList()).filter(m -> type == m.getType()).findFirst().orElse(null);
        } catch (Exception ex) {
            Logger.getLogger(this).debug(ex);
        }

        return menu;
    }

    @Override
    public void hightlight(MenuType type) {
        // The reset must come before highlighting, so that only web entries matching the current
        // URL end up ACTIVE and every other entry stays INACTIVE.
        if (MenuType.menuBottom == type) {
            setAllEntriesToState(type, ListEntryState.INACTIVE);
            setHighlighting(getMenuByType(type));
        } else {
            // Any type other than menuBottom only reaches the logger's panic call and changes no
            // entry.
            getLogger().panic("Highlighting für andere Menüs als menuBottom ist noch nicht implementiert");
        }
    }

    /**
     * Sets each entry of the given menu to the state and re-evaluates it. If no menu of that type
     * exists, the null dereference is caught and logged, and nothing changes.
     */
    private void setAllEntriesToState(MenuType menuType, ListEntryState state) {
        try {

            Stream.of(getMenuByType(menuType).getListEntries()).forEach(e -> {
                BaseListEntry i = (BaseListEntry) e.getValue();
                i.setState(state);
                i.evalState();
            });
        } catch (Exception ex) {
            getLogger().error(ex);
        }
    }

    @Override
    public void adjustCustomerType(MenuType menuBottom, String count) {
        if (menuBottom == null || count == null) {
            return;
        }
        try {

            // Posting to the main looper makes the entry views change on the UI thread whatever
            // thread calls this. The method returns before the counter is updated.
            new Handler(Looper.getMainLooper()).post(
                    () -> {
                        FcmsMenu menu = getMenuByType(menuBottom);
                        if (menu == null) {
                            getLogger().error("adjustCustomerType: menu -> " + menu);
                            return;
                        }
                        try {
                            // The entry tagged "themes" gets the parsed count: "3" sets the
                            // counter to 3. A non-numeric count such as "abc" throws
                            // NumberFormatException, which is logged, and the counter is left
                            // unchanged.
                            TaggedCounterListEntry entry = (TaggedCounterListEntry) menu.get(TaggedCounterListEntry.class, "themes");
                            entry.setCounter(Integer.parseInt(count));
                            entry.evalState();
                        } catch (Exception e) {
                            getLogger().error(e);
                        }
                    });
        } catch (Exception ex) {
            getLogger().error(ex);
        }
    }


}
