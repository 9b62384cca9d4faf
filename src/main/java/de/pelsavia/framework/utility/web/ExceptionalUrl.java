package de.pelsavia.framework.utility.web;

import de.pelsavia.framework.utility.BasicClass;

/**
 * Hilfsklasse um die Ausnahme Urls zu konvertieren, z.B. browser:// -> http://
 */
public class ExceptionalUrl extends BasicClass {

    /**
     * Prüft ob das übergebene Schema eine Ausnahme ist, zur Zeit:
     * - browser
     */
    public boolean isExceptional(final String scheme) {
        if (scheme == null || scheme.isEmpty()) {
            return false;
        }

        if ("browser".equalsIgnoreCase(scheme)) {
            return true;
        }

        return false;
    }

    /**
     * Konvertiert die Ausnahmen
     */
    public String convert(String url) {
        if (url == null || url.isEmpty()) {
            return url;
        }

        if (url.startsWith("browser://")) {
            return url.replace("browser://", "http://");
        }

        return url;
    }
}
