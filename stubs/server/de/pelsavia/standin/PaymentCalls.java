/*
 * Stand-in für den Server des Verlags, kein Teil der App: die Aufrufe für Käufe.
 */
package de.pelsavia.standin;

final class PaymentCalls {

    private PaymentCalls() {
    }

    static void register(PublisherServer server) {
    }
}
