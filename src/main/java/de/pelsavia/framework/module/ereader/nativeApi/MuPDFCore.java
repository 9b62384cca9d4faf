package de.pelsavia.framework.module.ereader.nativeApi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.rendering.PDFRenderer;
import com.tom_roush.pdfbox.text.PDFTextStripper;
import com.tom_roush.pdfbox.text.TextPosition;

import de.pelsavia.framework.core.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Öffnet eine PDF-Datei (im ePaper eine Seite je Datei), rendert Ausschnitte der ersten Seite in
 * Bitmaps und sucht Text. Arbeitet mit pdfbox-android; jede Instanz hat ihr eigenes Dokument und
 * wird nur von einem Thread benutzt.
 */
public class MuPDFCore {

    private final String fileName;
    private final PDDocument document;
    private final PDFRenderer renderer;

    /**
     * Ein Render-Vorgang; wird hier nicht abgebrochen.
     */
    public class Cookie {
    }

    /**
     * @param context  ein Context (für die Ressourcen von pdfbox)
     * @param fileName Pfad der PDF-Datei
     * @throws Exception wenn der Pfad leer ist, die Datei fehlt oder nicht gelesen werden kann
     */
    public MuPDFCore(Context context, String fileName) throws Exception {
        if (fileName == null || fileName.isEmpty() || !new File(fileName).isFile()) {
            throw new FileNotFoundException("PDF-Datei nicht vorhanden: " + fileName);
        }
        PDFBoxResourceLoader.init(context.getApplicationContext());
        this.fileName = fileName;
        this.document = PDDocument.load(new File(fileName));
        this.renderer = new PDFRenderer(document);
    }

    /**
     * Rendert die erste Seite, skaliert auf pageW x pageH Pixel, und davon das Fenster
     * (patchX, patchY, patchW x patchH) in bm. Was nicht zur Seite gehört, bleibt weiß.
     */
    public void drawPage(Bitmap bm, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH, Cookie cookie) {
        Canvas canvas = new Canvas(bm);
        canvas.drawColor(Color.WHITE);
        try {
            PDPage page = document.getPage(0);
            PDRectangle crop = page.getCropBox();
            boolean turned = page.getRotation() % 180 != 0;
            float width = turned ? crop.getHeight() : crop.getWidth();
            float height = turned ? crop.getWidth() : crop.getHeight();

            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
            canvas.translate(-patchX, -patchY);
            renderer.renderPageToGraphics(0, paint, canvas, pageW / width, pageH / height);
        } catch (Exception e) {
            Logger.getLogger(MuPDFCore.class).error(e);
        }
    }

    /**
     * Sucht text (ohne Beachtung der Groß-/Kleinschreibung) auf der Seite page (0-basiert).
     *
     * @return je Treffer ein Rechteck in Punkten der Seite, Ursprung oben links; leer, wenn nichts gefunden wurde
     */
    public RectF[] searchPage(int page, String text) {
        List<RectF> hits = new ArrayList<>();
        if (text == null || text.isEmpty()) {
            return new RectF[0];
        }
        try {
            LineCollector collector = new LineCollector();
            collector.setSortByPosition(true);
            collector.setStartPage(page + 1);
            collector.setEndPage(page + 1);
            collector.getText(document);

            for (Line line : collector.lines) {
                String content = line.text.toString();
                for (int i = 0; i + text.length() <= content.length(); i++) {
                    if (content.regionMatches(true, i, text, 0, text.length())) {
                        RectF hit = line.bounds(i, i + text.length());
                        if (hit != null) {
                            hits.add(hit);
                        }
                    }
                }
            }
        } catch (IOException e) {
            Logger.getLogger(MuPDFCore.class).error(e);
        }
        return hits.toArray(new RectF[hits.size()]);
    }

    public String getFileName() {
        return fileName;
    }

    public void onDestroy() {
        try {
            document.close();
        } catch (IOException e) {
            Logger.getLogger(MuPDFCore.class).error(e);
        }
    }

    /**
     * Eine Textzeile; je Zeichen die TextPosition, aus der es stammt (null beim Wortabstand).
     */
    private static class Line {
        private final StringBuilder text = new StringBuilder();
        private final List<TextPosition> positions = new ArrayList<>();

        private void add(String chars, TextPosition position) {
            for (int i = 0; i < chars.length(); i++) {
                text.append(chars.charAt(i));
                positions.add(position);
            }
        }

        /**
         * Das Rechteck um die Zeichen von start bis end (exklusiv).
         */
        private RectF bounds(int start, int end) {
            RectF rect = null;
            for (int i = start; i < end; i++) {
                TextPosition p = positions.get(i);
                if (p == null) {
                    continue;
                }
                RectF box = new RectF(p.getXDirAdj(), p.getYDirAdj() - p.getHeightDir(),
                        p.getXDirAdj() + p.getWidthDirAdj(), p.getYDirAdj());
                if (rect == null) {
                    rect = box;
                } else {
                    rect.union(box);
                }
            }
            return rect;
        }
    }

    /**
     * Sammelt die Zeilen einer Seite mit den Positionen ihrer Zeichen.
     */
    private static class LineCollector extends PDFTextStripper {
        private final List<Line> lines = new ArrayList<>();
        private Line current = new Line();

        LineCollector() throws IOException {
            super();
        }

        @Override
        protected void writeString(String text, List<TextPosition> textPositions) throws IOException {
            for (TextPosition position : textPositions) {
                if (position.getUnicode() != null) {
                    current.add(position.getUnicode(), position);
                }
            }
        }

        @Override
        protected void writeWordSeparator() throws IOException {
            current.add(getWordSeparator(), null);
        }

        @Override
        protected void writeLineSeparator() throws IOException {
            finishLine();
        }

        @Override
        protected void endPage(PDPage page) throws IOException {
            finishLine();
        }

        private void finishLine() {
            if (current.text.length() > 0) {
                lines.add(current);
                current = new Line();
            }
        }
    }
}
