/*
 * Stand-in für den Server des Verlags, kein Teil der App: die Aufrufe für Lesezeichen.
 */
package de.pelsavia.standin;

final class BookmarkCalls {

    private BookmarkCalls() {
    }

    static void register(PublisherServer server) {
    }
}
