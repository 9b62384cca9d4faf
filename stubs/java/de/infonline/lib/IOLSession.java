/*
 * Stand-in for the INFOnline measurement SDK (tracking), which no registry serves: only the
 * members this app calls. Events are collected while a session runs and dropped on sending, as
 * there is no measurement server; the multi identifier names the offer and the running session.
 */
package de.infonline.lib;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class IOLSession {

    public interface MultiIdentifierCallback {
        void onMultiIdentifier(String multiIdentifier);
    }

    private static final List<String> loggedEvents = new ArrayList<>();
    private static String offerIdentifier;
    private static String session;

    public static synchronized void initIOLSession(Context context, String offerIdentifier, boolean debug) {
        IOLSession.offerIdentifier = offerIdentifier;
    }

    public static synchronized void startSession() {
        session = offerIdentifier == null ? null : UUID.randomUUID().toString();
    }

    public static synchronized void logEvent(IOLEventType type, String code, String comment) {
        if (session != null) {
            loggedEvents.add(type + " " + code + " " + comment);
        }
    }

    public static synchronized void sendLoggedEvents() {
        loggedEvents.clear();
    }

    public static void requestMultiIdentifier(MultiIdentifierCallback callback) {
        String id;
        synchronized (IOLSession.class) {
            id = session == null ? null : "{\"offer\":\"" + offerIdentifier + "\",\"session\":\"" + session + "\"}";
        }
        if (id != null) {
            callback.onMultiIdentifier(id);
        }
    }
}
