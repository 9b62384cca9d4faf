package de.pelsavia.framework.module.ereader.render;

/**
 * Rückruf eines RenderTask, sobald eine Seite (oder ein Zoom-Ausschnitt) gerendert und gespeichert ist.
 */
public interface ICallable {
    /**
     * @param id           die Seitennummer
     * @param pathToBitmap Pfad des gespeicherten JPEG, null wenn das Speichern fehlschlug
     * @param task         der RenderTask, der gerendert hat
     */
    void run(int id, String pathToBitmap, RenderTask task);
}
