/*
 * Stand-in für den Server des Verlags, kein Teil der App: die Aufrufe für E-Paper (Ausgaben, Dateien, Editionen, Abos der Ausgaben).
 * Die Ausgaben stehen in data/epaper/issues.json; AndroidConfig, die einseitigen PDFs (Helvetica-Text, den die Suche findet),
 * die Vorschaubilder (eine Fläche in der Farbe der Ausgabe), die Lesehilfen und die Suchseite werden daraus berechnet.
 * Abos der Ausgaben (apnsphp_subscription, type epaper_issue/epaper_update) gelten je Push-Token.
 */
package de.pelsavia.standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

final class EpaperCalls {

    private static final int PAGE_WIDTH = 595;
    private static final int PAGE_HEIGHT = 842;
    private static final String FILES = "/epaper-files/";

    private final List<Map<String, Object>> editions;
    private final Map<String, Map<String, Object>> issues;
    /** Push-Token -> seine Abos {"id":..,"type":..,"conditions":{"id":..}}. */
    private final Map<String, List<Map<String, Object>>> abos = new ConcurrentHashMap<>();
    private final AtomicInteger nextAboId = new AtomicInteger(9000);

    @SuppressWarnings("unchecked")
    private EpaperCalls(Map<String, Object> data) {
        editions = (List<Map<String, Object>>) data.get("editions");
        issues = (Map<String, Map<String, Object>>) data.get("issues");
    }

    @SuppressWarnings("unchecked")
    static void register(PublisherServer server) throws IOException {
        EpaperCalls calls = new EpaperCalls((Map<String, Object>) server.readJson("epaper/issues.json"));
        server.on("epaper/AndroidConfig", calls::androidConfig);
        server.on("epaper/generateDownload", r -> {
            calls.issue(r.id, null);
            // Die ganze Ausgabe nur für angemeldete Leser; sonst fehlt absolutDownloadUrl.
            return r.login == null ? PublisherServer.map() : PublisherServer.map("absolutDownloadUrl", base(r) + FILES + r.id + "/ausgabe.pdf");
        });
        server.on("epaper/getInteractiveLayers", calls::layers);
        server.on("epaper/fetchList", calls::fetchList);
        server.on("epaper_edition/listAll", r -> calls.editions);
        server.on("apnsphp_subscription/subscribe", calls::subscribe);
        server.on("apnsphp_subscription/unsubscribe", r -> {
            calls.abos(r).removeIf(abo -> String.valueOf(abo.get("id")).equals(r.id));
            return null;
        });
        server.on("apnsphp_subscription/searchAndFetch", r -> {
            List<Object> found = new ArrayList<>();
            for (Map<String, Object> abo : calls.abos(r)) {
                if (abo.get("type").equals(r.param("type"))) {
                    found.add(PublisherServer.map("data", PublisherServer.map("id", abo.get("id"), "conditions", abo.get("conditions"))));
                }
            }
            return found;
        });
        server.on("apnsphp_subscription/fetch", r -> {
            for (Map<String, Object> abo : calls.abos(r)) {
                if (abo.get("type").equals(r.param("type"))) {
                    return PublisherServer.map("data", PublisherServer.map("id", abo.get("id")));
                }
            }
            return null;
        });
        server.onPath(FILES, calls::file);
        try {
            Map<String, Object> config = (Map<String, Object>) ((Map<String, Object>) server.readJson("config.json")).get("data");
            server.onPath((String) ((Map<String, Object>) config.get("ereader")).get("searchUrl"), (r, path) -> calls.search(r));
        } catch (NoSuchFileException e) {
            // Daten ohne config.json (die App bekommt keine Konfiguration): keine Suchseite
        }
    }

    private static String base(PublisherServer.Request r) {
        return "http://" + r.exchange.getRequestHeaders().getFirst("Host");
    }

    /** Die Ausgabe zur Id; 404 wenn es sie nicht gibt, 403 bei einer gesperrten Edition ohne Anmeldung. */
    private Map<String, Object> issue(String id, String login) {
        Map<String, Object> issue = issues.get(id);
        if (issue == null) {
            throw new PublisherServer.HttpStatus(404);
        }
        for (Map<String, Object> edition : editions) {
            if (edition.get("id").equals(issue.get("editionId")) && Boolean.TRUE.equals(edition.get("restricted")) && login == null) {
                throw new PublisherServer.HttpStatus(403);
            }
        }
        return issue;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> pages(Map<String, Object> issue) {
        return (List<Map<String, Object>>) issue.get("pages");
    }

    private Object androidConfig(PublisherServer.Request r) {
        Map<String, Object> issue = issue(r.id, r.login);
        String files = base(r) + FILES + r.id + "/";
        Map<String, Object> pageList = new LinkedHashMap<>();
        Map<String, Object> ressortIndex = new LinkedHashMap<>();
        long size = 0;
        String ressort = null;
        List<Map<String, Object>> pages = pages(issue);
        for (int n = 1; n <= pages.size(); n++) {
            Map<String, Object> page = pages.get(n - 1);
            size += pdf(issue, n, n).length;
            if (!page.get("ressort").equals(ressort)) {
                ressort = (String) page.get("ressort");
                ressortIndex.put(String.valueOf(n), PublisherServer.map("name", ressort));
            }
            pageList.put(String.valueOf(n), PublisherServer.map(
                    "id", String.valueOf(mediaId(r.id, n)), "title", page.get("title"), "ressortTitle", ressort,
                    "pdfUrl", files + "pdf/" + n + ".pdf", "pdfWidth", String.valueOf(PAGE_WIDTH), "pdfHeight", String.valueOf(PAGE_HEIGHT),
                    "isPanorama", "false", "thumbUrl", files + "thumb/" + n + ".jpg", "scaledThumbUrl", "",
                    "previewUrl", files + "preview/" + n + ".jpg", "originalUrl", files + "pdf/" + n + ".pdf",
                    "thumbnailWidth", "100", "thumbnailHeight", "141", "normalWidth", "300", "normalHeight", "424",
                    "originalWidth", String.valueOf(PAGE_WIDTH), "originalHeight", String.valueOf(PAGE_HEIGHT)));
        }
        boolean layers = pages.stream().anyMatch(p -> p.containsKey("layers"));
        Map<String, Object> data = PublisherServer.map("issueId", r.id, "issueName", issue.get("issueName"), "date", issue.get("date"),
                "edition", issue.get("edition"), "editionId", issue.get("editionId"), "type", issue.get("type"),
                "interactiveLayer", layers, "pageContentChanged", "", "downloadSize", size, "ressortIndex", ressortIndex,
                "pageList", pageList);
        if (issue.containsKey("relatedIssueIds")) {
            data.put("relatedIssueIds", issue.get("relatedIssueIds"));
        }
        return data;
    }

    private static long mediaId(String issueId, int page) {
        return Long.parseLong(issueId) * 100 + page;
    }

    /** Lesehilfen einer Seite (Formular page=n), Koordinaten in Punkten der Seite von oben links. */
    @SuppressWarnings("unchecked")
    private Object layers(PublisherServer.Request r) {
        List<Map<String, Object>> pages = pages(issue(r.id, r.login));
        int n = r.param("page").matches("\\d+") ? Integer.parseInt(r.param("page")) : 0;
        List<Object> layers = new ArrayList<>();
        if (n >= 1 && n <= pages.size() && pages.get(n - 1).containsKey("layers")) {
            for (Map<String, Object> layer : (List<Map<String, Object>>) pages.get(n - 1).get("layers")) {
                List<Object> rect = (List<Object>) layer.get("rect");
                String url = (String) layer.get("url");
                layers.add(PublisherServer.map("displayMode", layer.get("displayMode"), "url", url.startsWith("/") ? base(r) + url : url,
                        "icons", List.of(base(r) + "/icons/lesehilfe.png"),
                        "coordinates", "{{" + rect.get(0) + "," + rect.get(1) + "},{" + rect.get(2) + "," + rect.get(3) + "}}"));
            }
        }
        return layers;
    }

    /** epaper/0/fetchList/?ids[]=id: je Ausgabe ihre Edition (issueId) und ihr Name. */
    private Object fetchList(PublisherServer.Request r) {
        Map<String, Object> list = new LinkedHashMap<>();
        Map<String, Object> issue = issues.get(r.param("ids[]"));
        if (issue != null) {
            list.put(r.param("ids[]"), PublisherServer.map("data",
                    PublisherServer.map("issueId", issue.get("editionId"), "issueName", issue.get("issueName"))));
        }
        return list;
    }

    /** Die Abos des Push-Tokens; ohne Token (noch nicht registriert) keine. */
    private List<Map<String, Object>> abos(PublisherServer.Request r) {
        return r.param("token").isEmpty() ? new ArrayList<>() : abos.computeIfAbsent(r.param("token"), t -> new CopyOnWriteArrayList<>());
    }

    /** Abo einer Edition (epaper_issue) oder der Aktualisierungen einer Ausgabe (epaper_update). */
    @SuppressWarnings("unchecked")
    private Object subscribe(PublisherServer.Request r) {
        Object conditions = r.params.get("conditions");
        String id = conditions instanceof Map ? String.valueOf(((Map<String, Object>) conditions).get("id")) : "";
        if (!id.matches("\\d+") || r.param("type").isEmpty() || r.param("token").isEmpty()) {
            throw new PublisherServer.HttpStatus(400);
        }
        List<Map<String, Object>> list = abos(r);
        for (Map<String, Object> abo : list) {
            if (abo.get("type").equals(r.param("type")) && ((Map<String, Object>) abo.get("conditions")).get("id").equals(Long.valueOf(id))) {
                return PublisherServer.map("id", abo.get("id"));
            }
        }
        Map<String, Object> abo = PublisherServer.map("id", nextAboId.getAndIncrement(), "type", r.param("type"),
                "conditions", PublisherServer.map("id", Long.valueOf(id)));
        list.add(abo);
        return PublisherServer.map("id", abo.get("id"));
    }

    /** /epaper-files/<id>/pdf/<n>.pdf, /thumb/<n>.jpg, /preview/<n>.jpg und /ausgabe.pdf (alle Seiten). */
    private void file(PublisherServer.Request r, String path) throws IOException {
        String[] parts = path.substring(FILES.length()).split("/");
        Map<String, Object> issue = issues.get(parts[0]);
        int count = issue == null ? 0 : pages(issue).size();
        if (parts.length == 2 && parts[1].equals("ausgabe.pdf") && count > 0) {
            PublisherServer.send(r.exchange, 200, "application/pdf", pdf(issue, 1, count));
            return;
        }
        String name = parts.length == 3 ? parts[2] : "";
        int n = name.matches("\\d+\\.(pdf|jpg)") ? Integer.parseInt(name.substring(0, name.indexOf('.'))) : 0;
        if (n < 1 || n > count) {
            throw new PublisherServer.HttpStatus(404);
        }
        if (parts[1].equals("pdf")) {
            PublisherServer.send(r.exchange, 200, "application/pdf", pdf(issue, n, n));
        } else if (parts[1].equals("thumb")) {
            PublisherServer.send(r.exchange, 200, "image/jpeg", jpeg((String) issue.get("colour"), 100, 141));
        } else if (parts[1].equals("preview")) {
            PublisherServer.send(r.exchange, 200, "image/jpeg", jpeg((String) issue.get("colour"), 300, 424));
        } else {
            throw new PublisherServer.HttpStatus(404);
        }
    }

    /** Die Suchseite: Treffer in den Seiten der Ausgabe rufen Android.openSearchItem(mediaId, text). */
    private void search(PublisherServer.Request r) throws IOException {
        String id = r.param("gs[parameter][epaperissue]");
        String text = r.param("gs[parameter][searchfield]").trim();
        Map<String, Object> issue = issues.get(id);
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Suche</title></head><body>\n");
        int hits = 0;
        if (issue != null && !text.isEmpty()) {
            List<Map<String, Object>> pages = pages(issue);
            for (int n = 1; n <= pages.size(); n++) {
                if (String.join("\n", lines(pages.get(n - 1))).toLowerCase().contains(text.toLowerCase())) {
                    hits++;
                    html.append("<p><a href=\"javascript:Android.openSearchItem(").append(mediaId(id, n)).append(",'")
                            .append(text.replace("\\", "").replace("'", "\\'").replace("<", "&lt;").replace("\"", "&quot;"))
                            .append("')\">Seite ").append(n).append(": ").append(pages.get(n - 1).get("title")).append("</a></p>\n");
                }
            }
        }
        if (hits == 0) {
            html.append("<p>Keine Treffer.</p>\n");
        }
        html.append("</body></html>\n");
        PublisherServer.send(r.exchange, 200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    private static List<String> lines(Map<String, Object> page) {
        List<String> lines = new ArrayList<>();
        lines.add((String) page.get("title"));
        lines.addAll((List<String>) page.get("lines"));
        return lines;
    }

    /** Ein PDF mit den Seiten from..to der Ausgabe: Kopfband in der Farbe der Ausgabe, Titel und Zeilen in Helvetica. */
    private static byte[] pdf(Map<String, Object> issue, int from, int to) {
        Color colour = Color.decode((String) issue.get("colour"));
        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        StringBuilder kids = new StringBuilder();
        for (int n = from; n <= to; n++) {
            kids.append(4 + 2 * (n - from)).append(" 0 R ");
        }
        objects.add("<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + (to - from + 1) + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        for (int n = from; n <= to; n++) {
            Map<String, Object> page = pages(issue).get(n - 1);
            StringBuilder content = new StringBuilder();
            content.append(String.format(java.util.Locale.ROOT, "%.3f %.3f %.3f rg 0 %d %d 90 re f\n",
                    colour.getRed() / 255f, colour.getGreen() / 255f, colour.getBlue() / 255f, PAGE_HEIGHT - 90, PAGE_WIDTH));
            // Der Titel beginnt rechts vom Menüknopf des Lesers, der über der linken Ecke des Kopfbands liegt.
            content.append("BT /F1 28 Tf 1 1 1 rg 120 ").append(PAGE_HEIGHT - 58).append(" Td (").append(escape((String) issue.get("issueName"))).append(") Tj ET\n");
            int y = PAGE_HEIGHT - 140;
            for (String line : lines(page)) {
                content.append("BT /F1 18 Tf 0 0 0 rg 40 ").append(y).append(" Td (").append(escape(line)).append(") Tj ET\n");
                y -= 30;
            }
            content.append("BT /F1 12 Tf 0 0 0 rg 280 30 Td (Seite ").append(n).append(") Tj ET\n");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + PAGE_WIDTH + " " + PAGE_HEIGHT + "] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * (n - from)) + " 0 R >>");
            objects.add("<< /Length " + content.toString().getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + content + "endstream");
        }
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(out.length());
            out.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            out.append(String.format("%010d 00000 n \n", offset));
        }
        out.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        // Latin-1: ein Zeichen ein Byte, so stimmen die Offsets; Umlaute passen zu WinAnsiEncoding.
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }

    /** Platzhalterbild: eine volle Fläche in der Farbe der Ausgabe. */
    private static byte[] jpeg(String colour, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.decode(colour).getRGB();
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
