/*
 * Stand-in für den Server des Verlags, kein Teil der App: die Aufrufe für Bildergalerien.
 */
package de.pelsavia.standin;

final class GalleryCalls {

    private GalleryCalls() {
    }

    static void register(PublisherServer server) {
    }
}
