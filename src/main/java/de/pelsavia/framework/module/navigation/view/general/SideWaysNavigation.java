/*
 * A DrawerLayout whose drawer slides in from the start edge, and whose open and close calls also
 * swap two toolbar icons: the active one shows while open, the inactive one while closed.
 */
package de.pelsavia.framework.module.navigation.view.general;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;

import de.pelsavia.framework.utility.ui.UiHelperClass;
import de.pelsavia.webapp.fnp.R;

/**
 * Seitliche Navigation, die beim Öffnen und Schließen
 * die Toolbar-Symbole umschaltet
 *
 * @see DrawerLayout
 */
public class SideWaysNavigation extends DrawerLayout {

    public SideWaysNavigation(Context context) {
        super(context);
    }

    public SideWaysNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SideWaysNavigation(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Fährt das Element ein.
     */
    public void close() {
        // The icons are looked up through the Activity, so this view must be created with an
        // Activity as its context. The icons are swapped before the drawer starts closing.
        UiHelperClass helper = new UiHelperClass();
        helper.showView(((Activity) getContext()).findViewById(R.id.toolbar_menu_inactive));
        helper.hideView(((Activity) getContext()).findViewById(R.id.toolbar_menu_active));
        closeDrawer(GravityCompat.START);
    }

    public void open() {
        UiHelperClass helper = new UiHelperClass();
        helper.showView(((Activity) getContext()).findViewById(R.id.toolbar_menu_active));
        helper.hideView(((Activity) getContext()).findViewById(R.id.toolbar_menu_inactive));
        openDrawer(GravityCompat.START);
    }

    public void toggle() {
        // Chooses by the start drawer's current open state, and both branches also swap the
        // toolbar icons.
        if (isNavigationShown()) {
            close();
        }else {
            open();
        }
    }
    public boolean isNavigationShown() {
        return isDrawerOpen(GravityCompat.START);
    }
}
