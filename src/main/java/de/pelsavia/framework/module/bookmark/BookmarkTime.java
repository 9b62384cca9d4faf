/*
 * Formats epoch millis as text in the device's default time zone. yyyy-MM-dd HH:mm:ss is used for
 * stored and logged times, and dd.MM.yyyy HH:mm:ss for display.
 */
package de.pelsavia.framework.module.bookmark;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class BookmarkTime {

    protected String getCurrentTime() {
        return  convert(Calendar.getInstance().getTimeInMillis());
    }

    protected String getTime(long millis) {
        return  convert(millis);
    }

    /**
     * Gibt den übergebenen Wert in menschenlesbaren Zustand aus.
     *
     * @param millis - Zeitstempel in Millisekunden.
     * @return - Lesbaren String.
     */
    protected String convert(long millis) {
        // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe. For
        // example, 0 ms in a UTC zone gives "1970-01-01 00:00:00".
        SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);

        Date time = c.getTime();
        return formater.format(time);
    }

    protected String convertUserFriendly(long millis) {
        // The same moment formatted for display: 0 ms in a UTC zone gives "01.01.1970 00:00:00".
        SimpleDateFormat formater = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);

        Date time = c.getTime();
        return formater.format(time);
    }

}
