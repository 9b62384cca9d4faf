package de.pelsavia.framework.core;

/**
 * Loggt jede nicht abgefangene Exception und reicht sie an den vorherigen Handler weiter
 * (im Release z.B. Crashlytics, sonst der Standard-Handler des Systems).
 */
public class UncaughtException implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler previousHandler;

    public UncaughtException(Thread.UncaughtExceptionHandler previousHandler) {
        this.previousHandler = previousHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Logger.getLogger(UncaughtException.class).panic("Nicht abgefangene Exception im Thread " + thread.getName());
        Logger.getLogger(UncaughtException.class).panic(throwable);
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
