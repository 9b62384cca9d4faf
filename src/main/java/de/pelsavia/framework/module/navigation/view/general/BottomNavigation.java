/*
 * A horizontal LinearLayout for the bottom menu. Each constructor sets horizontal orientation
 * after super, so the row layout holds whether the bar is built in code or inflated from XML,
 * overriding any orientation attribute.
 */
package de.pelsavia.framework.module.navigation.view.general;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Untere Navigationsleiste (commandNavi): nimmt die Einträge des Bottom-Menüs nebeneinander auf.
 */
public class BottomNavigation extends LinearLayout {

    public BottomNavigation(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public BottomNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public BottomNavigation(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(HORIZONTAL);
    }
}
