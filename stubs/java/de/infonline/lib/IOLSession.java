/*
 * Stand-in for the INFOnline measurement SDK (tracking), which no registry serves: only the
 * members this app calls. Events are collected while a session runs and dropped on sending, as
 * there is no measurement server; no multi identifier is ever handed out.
 */
package de.infonline.lib;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class IOLSession {

    public interface MultiIdentifierCallback {
        void onMultiIdentifier(String multiIdentifier);
    }

    private static final List<String> loggedEvents = new ArrayList<>();
    private static String offerIdentifier;
    private static boolean started;

    public static synchronized void initIOLSession(Context context, String offerIdentifier, boolean debug) {
        IOLSession.offerIdentifier = offerIdentifier;
    }

    public static synchronized void startSession() {
        started = offerIdentifier != null;
    }

    public static synchronized void logEvent(IOLEventType type, String code, String comment) {
        if (started) {
            loggedEvents.add(type + " " + code + " " + comment);
        }
    }

    public static synchronized void sendLoggedEvents() {
        loggedEvents.clear();
    }

    public static void requestMultiIdentifier(MultiIdentifierCallback callback) {
    }
}
