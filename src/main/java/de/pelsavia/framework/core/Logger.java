package de.pelsavia.framework.core;

import android.util.Log;

/**
 * Schreibt die Log-Ausgaben der App über android.util.Log, mit dem Klassennamen als Tag.
 * Ist der Log-Status aus, werden debug und info verworfen.
 */
public class Logger {

    private static volatile boolean logState = false;

    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    /**
     * @param owner eine Klasse, ein Klassenname oder das Objekt, das loggt
     */
    public static Logger getLogger(Object owner) {
        String name;
        if (owner instanceof Class) {
            name = ((Class<?>) owner).getSimpleName();
        } else if (owner instanceof String) {
            String s = (String) owner;
            name = s.substring(s.lastIndexOf('.') + 1);
        } else if (owner != null) {
            name = owner.getClass().getSimpleName();
        } else {
            name = "fcms";
        }
        return new Logger(name.isEmpty() ? "fcms" : name);
    }

    public static void setLogState(boolean state) {
        logState = state;
    }

    public void debug(Object message) {
        if (logState) {
            Log.d(tag, text(message));
        }
    }

    public void info(Object message) {
        if (logState) {
            Log.i(tag, text(message));
        }
    }

    public void error(Object message) {
        Log.e(tag, text(message));
    }

    public void panic(Object message) {
        Log.wtf(tag, text(message));
    }

    private static String text(Object message) {
        if (message instanceof Throwable) {
            return Log.getStackTraceString((Throwable) message);
        }
        return String.valueOf(message);
    }
}
