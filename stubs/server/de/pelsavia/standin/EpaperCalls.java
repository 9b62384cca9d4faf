/*
 * Stand-in für den Server des Verlags, kein Teil der App: die Aufrufe für E-Paper (Ausgaben, Dateien, Editionen, Abos der Ausgaben).
 */
package de.pelsavia.standin;

final class EpaperCalls {

    private EpaperCalls() {
    }

    static void register(PublisherServer server) {
    }
}
