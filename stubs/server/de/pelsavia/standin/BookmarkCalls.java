/*
 * Stand-in für den Server des Verlags, kein Teil der App: die Aufrufe für Lesezeichen.
 * Jeder angemeldete Leser hat seine eigene Liste; gelöschte Lesezeichen bleiben mit deleted:true darin.
 */
package de.pelsavia.standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class BookmarkCalls {

    /** Benutzername -> seine Lesezeichen, jedes {id, epaperId, page, description, created, deleted}. */
    private final Map<String, List<Map<String, Object>>> bookmarks = new ConcurrentHashMap<>();
    private int lastId = 0;

    private BookmarkCalls() {
    }

    static void register(PublisherServer server) {
        BookmarkCalls calls = new BookmarkCalls();
        server.on("epaper_bookmark/create", calls::create);
        server.on("epaper_bookmark/delete", calls::delete);
        server.on("epaper_bookmark/fetchAll", calls::fetchAll);
    }

    private synchronized Object create(PublisherServer.Request r) {
        List<Map<String, Object>> list = of(r);
        Map<String, Object> bookmark = PublisherServer.map("id", ++lastId, "epaperId", number(r.param("epaperId")),
                "page", number(r.param("page")), "description", r.param("description"),
                "created", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), "deleted", false);
        list.add(bookmark);
        return PublisherServer.map("id", bookmark.get("id"));
    }

    private synchronized Object delete(PublisherServer.Request r) {
        boolean deleted = false;
        for (Map<String, Object> bookmark : of(r)) {
            if (String.valueOf(bookmark.get("id")).equals(r.id) && !(Boolean) bookmark.get("deleted")) {
                bookmark.put("deleted", true);
                deleted = true;
            }
        }
        return PublisherServer.map("deleted", deleted);
    }

    private synchronized Object fetchAll(PublisherServer.Request r) {
        List<Object> copy = new ArrayList<>();
        of(r).forEach(bookmark -> copy.add(new LinkedHashMap<>(bookmark)));
        return copy;
    }

    /** Die Liste des angemeldeten Lesers; ohne Anmeldung 403. */
    private List<Map<String, Object>> of(PublisherServer.Request r) {
        if (r.login == null) {
            throw new PublisherServer.HttpStatus(403);
        }
        return bookmarks.computeIfAbsent(r.login, user -> new ArrayList<>());
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new PublisherServer.HttpStatus(400);
        }
    }
}
