package de.pelsavia.framework.module.bookmark;

import java.util.List;

/**
 * Callback für die Zugriffe von BookmarkDbContract. Die Methoden werden auf dem Thread des
 * jeweiligen Zugriffs aufgerufen, nicht auf dem UI-Thread.
 */
public interface BookmarkDBCallback
{
    /**
     * @param id Zeilen-Id des neuen Eintrags, -1 bei einem Fehler
     */
    void insert(long id);

    void update();

    /**
     * @param count Anzahl der gelöschten Zeilen
     */
    void delete(int count);

    void select(List<Bookmark> result);

    /**
     * @param count Anzahl der nicht gelöschten Lesezeichen
     */
    void count(long count);
}
