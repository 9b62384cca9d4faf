package de.pelsavia.framework.module.navigation.menu;

/**
 * Art der Aktion eines Menüeintrags; name() wird mit navigation.*.items.*.action.type verglichen.
 */
public enum MenuActionType {
    WebView,
    NativeView,
    WebViewJavascript
}
