/*
 * Stand-in für den Server des Verlags, kein Teil der App: die Aufrufe für Push-Dienste.
 */
package de.pelsavia.standin;

final class PushCalls {

    private PushCalls() {
    }

    static void register(PublisherServer server) {
    }
}
