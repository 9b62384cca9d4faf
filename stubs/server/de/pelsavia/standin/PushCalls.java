/*
 * Stand-in für den Server des Verlags, kein Teil der App: die Aufrufe für Push-Dienste.
 * Dienste und Äste aus data/push/services.json; die Abos hält der Server je Push-Token
 * (das Token, das die App bei GCM bekommen hat), Meine Themen nur für angemeldete Leser.
 */
package de.pelsavia.standin;

import static de.pelsavia.standin.PublisherServer.map;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

final class PushCalls {

    private final Map<?, ?> data;
    private final AtomicInteger nextId = new AtomicInteger(100);
    /** Token -> (Id des Dienstes -> Id des Abos). */
    private final Map<String, Map<Long, Integer>> services = new ConcurrentHashMap<>();
    /** Token -> Id des Abos von Meine Themen. */
    private final Map<String, Integer> customerTopics = new ConcurrentHashMap<>();
    /** Id der Pushmeldung -> Tokens, die sie geöffnet haben. */
    private final Map<String, Set<String>> opened = new ConcurrentHashMap<>();

    private PushCalls(Map<?, ?> data) {
        this.data = data;
    }

    static void register(PublisherServer server) throws IOException {
        PushCalls push = new PushCalls((Map<?, ?>) server.readJson("push/services.json"));
        server.on("pushnotification_service/fetchServicesAndSubscriptions", push::fetch);
        server.on("apnsphp_subscription/activate", push::activate);
        server.on("apnsphp_subscription/deactivate", push::deactivate);
        server.on("pushnotification_message/setOpened", push::setOpened);
    }

    /** Dienste und Äste der Ebene treeId (ohne: oberste Ebene), die Abos des Tokens, Meine Themen. */
    private Object fetch(PublisherServer.Request r) {
        long tree = r.param("treeId").isEmpty() ? 0 : Long.parseLong(r.param("treeId"));
        if (tree != 0 && entries("trees", "id", tree).isEmpty()) {
            throw new PublisherServer.HttpStatus(404);
        }
        List<Object> subscriptions = new ArrayList<>();
        services.getOrDefault(r.param("token"), Map.of()).forEach((service, id) ->
                subscriptions.add(map("data", map("id", id, "objectId", String.valueOf(service)))));
        Integer topic = customerTopics.get(r.param("token"));
        return map("services", wrap(entries("services", "tree", tree), "name", "description"),
                "trees", wrap(entries("trees", "parent", tree), "label"),
                "subscriptions", subscriptions,
                "customerTopic", map("available", tree == 0 && Boolean.TRUE.equals(data.get("customerTopic")),
                        "subscription", topic == null ? null : map("data", map("id", topic))));
    }

    /** Abo eines Dienstes (type pushService, objectId) oder von Meine Themen (type customerTopic, angemeldet). */
    private Object activate(PublisherServer.Request r) {
        String token = token(r);
        int id = nextId.getAndIncrement();
        if ("customerTopic".equalsIgnoreCase(r.param("type"))) {
            if (r.login == null || !Boolean.TRUE.equals(data.get("customerTopic"))) {
                throw new PublisherServer.HttpStatus(403);
            }
            customerTopics.put(token, id);
        } else {
            long service = service(r);
            Integer known = services.computeIfAbsent(token, t -> new ConcurrentHashMap<>()).putIfAbsent(service, id);
            id = known == null ? id : known;
        }
        return map("id", id);
    }

    /** Beendet das Abo des Dienstes (Id im Pfad und objectId) oder von Meine Themen. */
    private Object deactivate(PublisherServer.Request r) {
        String token = token(r);
        Integer removed = "customerTopic".equalsIgnoreCase(r.param("type"))
                ? customerTopics.remove(token)
                : services.getOrDefault(token, new LinkedHashMap<>()).remove(service(r));
        if (removed == null) {
            throw new PublisherServer.HttpStatus(404);
        }
        return map("id", removed);
    }

    /** Zählt, wie viele Geräte die Pushmeldung geöffnet haben. */
    private Object setOpened(PublisherServer.Request r) {
        if (r.param("pushId").isEmpty()) {
            throw new PublisherServer.HttpStatus(400);
        }
        Set<String> tokens = opened.computeIfAbsent(r.param("pushId"), p -> ConcurrentHashMap.newKeySet());
        tokens.add(r.param("token"));
        return map("pushId", r.param("pushId"), "opened", tokens.size());
    }

    private static String token(PublisherServer.Request r) {
        if (r.param("token").isEmpty() || !"android".equals(r.param("os"))) {
            throw new PublisherServer.HttpStatus(400);
        }
        return r.param("token");
    }

    private long service(PublisherServer.Request r) {
        if (!"pushService".equalsIgnoreCase(r.param("type")) || !r.param("objectId").matches("\\d+")
                || entries("services", "id", Long.parseLong(r.param("objectId"))).isEmpty()) {
            throw new PublisherServer.HttpStatus(400);
        }
        return Long.parseLong(r.param("objectId"));
    }

    private List<Map<?, ?>> entries(String list, String key, long value) {
        List<Map<?, ?>> found = new ArrayList<>();
        for (Object entry : (List<?>) data.get(list)) {
            if (((Number) ((Map<?, ?>) entry).get(key)).longValue() == value) {
                found.add((Map<?, ?>) entry);
            }
        }
        return found;
    }

    /** Wie der Server sie liefert: [{data:{id, ..., sort}}]. */
    private static List<Object> wrap(List<Map<?, ?>> entries, String... fields) {
        List<Object> wrapped = new ArrayList<>();
        for (Map<?, ?> entry : entries) {
            Map<String, Object> fieldsOut = map("id", entry.get("id"));
            for (String field : fields) {
                fieldsOut.put(field, entry.get(field));
            }
            fieldsOut.put("sort", entry.get("sort"));
            wrapped.add(map("data", fieldsOut));
        }
        return wrapped;
    }
}
