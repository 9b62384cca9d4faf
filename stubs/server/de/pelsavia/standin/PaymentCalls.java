/*
 * Stand-in für den Server des Verlags, kein Teil der App: die Aufrufe für Käufe.
 * Der Verlag bestätigt einen Kauf erst, wenn Google Play ihn bestätigt; hier gibt es kein Google
 * Play, also bleibt jeder Kauf unbezahlt. Unvollständige Anfragen werden mit 400 abgelehnt.
 */
package de.pelsavia.standin;

import java.nio.charset.StandardCharsets;

final class PaymentCalls {

    private PaymentCalls() {
    }

    static void register(PublisherServer server) {
        // payment.fcmsApiVersion >= 2: fWSin {orderId?, packageName, purchaseToken, purchaseData}
        server.on("epay_app/verify", r -> {
            require(r, "packageName", "purchaseToken", "purchaseData");
            return PublisherServer.map("paymentStatus", "failed", "orderId", r.param("orderId"),
                    "message", "Der Kauf wurde von Google Play nicht bestätigt.");
        });
        // payment.fcmsApiVersion 1: productId, response, signature in the query
        server.onPath("/_/payment.php", (r, path) -> {
            require(r, "provider", "productId", "response", "signature");
            String answer = Json.write(PublisherServer.map("success", false, "productId", r.param("productId"),
                    "confirmOnly", "true".equals(r.param("justConfirm"))));
            PublisherServer.send(r.exchange, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
        });
    }

    private static void require(PublisherServer.Request r, String... names) {
        for (String name : names) {
            if (r.param(name).isEmpty()) {
                throw new PublisherServer.HttpStatus(400);
            }
        }
    }
}
