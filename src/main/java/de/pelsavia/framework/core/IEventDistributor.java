/*
 * Contract for sending named app events, such as navigation, content loading, pull-to-refresh
 * toggling and login changes, through one triggerEvent call.
 */
package de.pelsavia.framework.core;

public interface IEventDistributor {
    enum Event {
        NavigationTriggered, OverflowTriggered, NavigationOpened, ContentLoaded, OpenLocateSelector,
        HistoryBack, PullToRefreshEnable, PullToRefreshDisable, TriggerHtmlNavigation, InspectCookieState,
        LoggedIn, LoggedOut, LocationPermissionGranted
    }

    void triggerEvent(IEventDistributor.Event event);
}
