/*
 * Stand-in für den Server des Verlags, kein Teil der App: die Aufrufe für Kundenthemen.
 */
package de.pelsavia.standin;

final class TopicCalls {

    private TopicCalls() {
    }

    static void register(PublisherServer server) {
    }
}
