/*
 * Holds one page's search hits: the searched text, page number, hit rectangles and file name, plus
 * a static result list shared through get and set.
 */
package de.pelsavia.framework.module.ereader.nativeApi;

import android.graphics.RectF;

import java.util.ArrayList;

public class SearchTaskResult
{

    /**
     * Starts null, so get returns null until set has been called; the same list is seen by every
     * caller in the process.
     */
    private static ArrayList<SearchTaskResult> results = null;
    private final String txt;
    private final String file;
    private final int pageNumber;
    private final RectF searchBoxes[];

    protected SearchTaskResult(String _txt, int _pageNumber, RectF _searchBoxes[], String _file)
    {
        txt = _txt;
        pageNumber = _pageNumber;
        searchBoxes = _searchBoxes;
        file = _file;
    }

    public static ArrayList<SearchTaskResult> get()
    {
        return results;
    }

    public static void set(ArrayList<SearchTaskResult> r)
    {
        results = r;
    }

    public String getFile()
    {
        return file;
    }

    public RectF[] getSearchBoxes()
    {
        return searchBoxes;
    }

    public int getPageNumber()
    {
        return pageNumber;
    }

}
