/*
 * Stand-in für den Server des Verlags, kein Teil der App: die Aufrufe für Bildergalerien.
 * Die Serien stehen in data/gallery/series.json (Schlüssel "modul/id"); fetchSeries und
 * fetchPictureSeries liefern daraus die Bilder von offset bis offset+count, eine als "forbidden"
 * markierte Serie gibt 403. Die Bilder sind Platzhalter (eine volle Farbfläche je Bild), die
 * Zählpixel antworten leer.
 */
package de.pelsavia.standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

final class GalleryCalls {

    private static final String PICTURES = "/gallery-pictures/";
    private static final String PIXEL = "/gallery-pixel/";

    /** "modul/id" -> Serie mit name, forbidden und pictures. */
    private final Map<?, ?> series;

    private GalleryCalls(Map<?, ?> series) {
        this.series = series;
    }

    static void register(PublisherServer server) throws IOException {
        GalleryCalls gallery = new GalleryCalls((Map<?, ?>) server.readJson("gallery/series.json"));
        server.on("picture_gallery/fetchSeries", r -> gallery.fetch("picture_gallery", r));
        server.on("article/fetchPictureSeries", r -> gallery.fetch("article", r));
        server.onPath(PICTURES, (r, path) -> PublisherServer.send(r.exchange, 200, "image/png",
                gallery.picture(path.substring(PICTURES.length()).replace(".png", ""))));
        server.onPath(PIXEL, (r, path) -> PublisherServer.send(r.exchange, 200, "text/plain", new byte[0]));
    }

    /** {"info":{count,showCount,type},"data":{name},"containers":[{info:{type,index,showIndex},data:{...}}]} */
    private Object fetch(String module, PublisherServer.Request r) {
        Map<?, ?> found = (Map<?, ?>) series.get(module + "/" + r.id);
        if (found == null) {
            throw new PublisherServer.HttpStatus(404);
        }
        if (Boolean.TRUE.equals(found.get("forbidden"))) {
            throw new PublisherServer.HttpStatus(403);
        }
        List<?> pictures = (List<?>) found.get("pictures");
        int offset = Math.min(number(r.param("offset"), 0), pictures.size());
        int end = Math.min(pictures.size(), offset + number(r.param("count"), pictures.size()));
        String host = "http://" + r.exchange.getRequestHeaders().getFirst("Host");
        List<Object> containers = new ArrayList<>();
        for (int index = offset; index < end; index++) {
            Map<?, ?> picture = (Map<?, ?>) pictures.get(index);
            Object id = picture.get("id");
            containers.add(PublisherServer.map(
                    "info", PublisherServer.map("type", "picture", "index", index, "showIndex", index + 1),
                    "data", PublisherServer.map("id", id, "text", picture.get("text"),
                            "pictureUrl", PICTURES + id + ".png", "author", picture.get("author"),
                            "captureDate", picture.get("captureDate"), "extPixel", module + "/" + r.id + "/" + id,
                            "fcmsPixelUrl", host + PIXEL + module + "/" + r.id + "/" + id)));
        }
        return PublisherServer.map(
                "info", PublisherServer.map("count", pictures.size(), "showCount", pictures.size(), "type", module),
                "data", PublisherServer.map("name", found.get("name")),
                "containers", containers);
    }

    /** Platzhalter: eine volle Fläche, die Farbe je Bild verschieden; unbekannte Bilder geben 404. */
    private byte[] picture(String id) throws IOException {
        int position = -1;
        int n = 0;
        for (Object s : series.values()) {
            for (Object picture : (List<?>) ((Map<?, ?>) s).get("pictures")) {
                if (String.valueOf(((Map<?, ?>) picture).get("id")).equals(id)) {
                    position = n;
                }
                n++;
            }
        }
        if (position < 0) {
            throw new PublisherServer.HttpStatus(404);
        }
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        int colour = Color.HSBtoRGB(position * 0.13f % 1f, 0.6f, 0.8f);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, colour);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static int number(String text, int otherwise) {
        return text.matches("\\d+") ? Integer.parseInt(text) : otherwise;
    }
}
