/*
 * Immutable display data for one brochure entry in the brochure dialog list. The date, data size,
 * issue id, preview bitmap and edition are set once in the constructor and returned unchanged by
 * the getters.
 */
package de.pelsavia.framework.module.brochure;

import android.graphics.Bitmap;

/**
 * Anzeigedaten eines Prospekts für die Liste im Prospekt-Dialog.
 */
public class Brochure
{
    private final String date;
    private final String dataSize;
    private final String issueId;
    /**
     * Held as given; getPreview returns this same Bitmap instance.
     */
    private final Bitmap preview;
    private final String edition;


    public Brochure( String date, String dataSize, String issueId, Bitmap preview, String edition )
    {
        this.date = date;
        this.dataSize = dataSize;
        this.issueId = issueId;
        this.preview = preview;
        this.edition = edition;
    }


    public String getDate()
    {
        return date;
    }


    public String getDataSize()
    {
        return dataSize;
    }


    public String getIssueId()
    {
        return issueId;
    }


    public Bitmap getPreview()
    {
        return preview;
    }


    public String getEdition()
    {
        return edition;
    }
}
