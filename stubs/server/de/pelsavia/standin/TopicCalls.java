/*
 * Stand-in für den Server des Verlags, kein Teil der App: die Aufrufe für Kundenthemen ("Meine Themen").
 * customertopic/0/count zählt je Inhaltstyp die Beiträge zu den Themen des angemeldeten Lesers
 * (data/topics/topics.json); ohne Anmeldung ist jeder Zähler 0.
 */
package de.pelsavia.standin;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

final class TopicCalls {

    private final Map<?, ?> users;
    private final List<?> articles;

    private TopicCalls(Map<?, ?> data) {
        users = (Map<?, ?>) data.get("users");
        articles = (List<?>) data.get("articles");
    }

    static void register(PublisherServer server) throws IOException {
        TopicCalls topics = new TopicCalls((Map<?, ?>) server.readJson("topics/topics.json"));
        server.on("customertopic/count", topics::count);
    }

    /** {"Article":n,"Gallery":m}: je Typ die Beiträge, die eines der Themen des Lesers tragen. */
    private Object count(PublisherServer.Request r) {
        List<?> own = r.login == null ? Collections.emptyList() : (List<?>) users.get(r.login);
        Map<String, Object> counts = PublisherServer.map();
        for (Object a : articles) {
            Map<?, ?> article = (Map<?, ?>) a;
            String type = (String) article.get("type");
            long before = counts.containsKey(type) ? (Long) counts.get(type) : 0L;
            boolean mine = own != null && !Collections.disjoint(own, (List<?>) article.get("topics"));
            counts.put(type, before + (mine ? 1 : 0));
        }
        return counts;
    }
}
