package de.pelsavia.framework.module.datepicker;

import java.util.Calendar;

/**
 * Werte des Datepickers aus der Webseite: erster und letzter wählbarer Tag und die Zeitstempel
 * der Tage, die es gibt. Zeitstempel sind Unix-Zeiten in Sekunden (oder Millisekunden).
 * Ungültige Werte lösen eine Exception aus.
 */
public class DatePickerValues {

    private final long start;
    private final long end;
    private final String[] timestamps;

    public DatePickerValues(String start, String end, String[] timestamps) {
        this.start = toMillis(start);
        this.end = toMillis(end);
        if (this.start > this.end) {
            throw new IllegalArgumentException("Start " + start + " liegt nach Ende " + end);
        }
        if (timestamps == null || timestamps.length == 0) {
            throw new IllegalArgumentException("Keine Tage für den Datepicker");
        }
        for (String stamp : timestamps) {
            toMillis(stamp);
        }
        this.timestamps = timestamps;
    }

    /**
     * Werte unter 10^11 gelten als Sekunden (bis zum Jahr 5138), größere als Millisekunden.
     */
    private static long toMillis(String timestamp) {
        long value = Long.parseLong(timestamp.trim());
        return value < 100000000000L ? value * 1000 : value;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    /**
     * Jüngster der übergebenen Tage, in Millisekunden.
     */
    public long getLatest() {
        long latest = toMillis(timestamps[0]);
        for (String stamp : timestamps) {
            latest = Math.max(latest, toMillis(stamp));
        }
        return latest;
    }

    /**
     * @param month 0-basiert wie in Calendar
     * @return den übergebenen Zeitstempel des Tages, oder null, wenn es den Tag nicht gibt
     */
    public String getTimestampOfDay(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        for (String stamp : timestamps) {
            calendar.setTimeInMillis(toMillis(stamp));
            if (calendar.get(Calendar.YEAR) == year && calendar.get(Calendar.MONTH) == month
                    && calendar.get(Calendar.DAY_OF_MONTH) == day) {
                return stamp.trim();
            }
        }
        return null;
    }
}
