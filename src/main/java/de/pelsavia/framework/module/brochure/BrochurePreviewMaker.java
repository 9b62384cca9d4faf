/*
 * Loads each brochure's Android config through BrochureWebService and turns it into a Brochure
 * with date, size in MB, issue id, edition and a scaled preview bitmap. start sends one request
 * per id, and each reply is decoded from JSON into a map and read by nested keys. The preview
 * thumbnail is downloaded into the app cache under a name built from the issue id, then scaled to
 * a height taken from a dimension resource. Results go to IBrochurePreviewCallback.finished, one
 * call per reply that has data; notifyUser is never called here.
 */
package de.pelsavia.framework.module.brochure;

import android.content.Context;
import android.graphics.Bitmap;

import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.BitmapUtils;
import de.pelsavia.framework.utility.DateConverter;
import de.pelsavia.framework.utility.Json;
import de.pelsavia.framework.utility.NumberUtils;
import de.pelsavia.framework.utility.UtilsMap;
import de.pelsavia.framework.utility.web.webservice.FcmsWebservice;
import de.pelsavia.framework.utility.web.webservice.HttpRequest;
import de.pelsavia.framework.utility.web.webservice.WebserviceResponse;
import de.pelsavia.webapp.fnp.R;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holt sich per Webservice die Android-Config der Prospekte und erstellt daraus Vorschauen.
 */
public class BrochurePreviewMaker extends BasicClass
{
    private IBrochurePreviewCallback callback = null;
    /**
     * The context supplies the cache directory and the preview height resource, so it must be
     * non-null before any reply with data arrives.
     */
    private Context context = null;


    public BrochurePreviewMaker( Context context, IBrochurePreviewCallback callback )
    {
        this.context = context;
        this.callback = callback;
    }


    public interface IBrochurePreviewCallback
    {
        /**
         * Benachrichtigt den Benutzer, dass der Download der Prospekte abgeschlossen ist.
         */
        void notifyUser();

        void finished( Brochure brochure );
    }


    /**
     * A null or empty list sends nothing; otherwise each id gets its own BrochureWebService and
     * callback, and finished receives null when a reply has no "data" object.
     */
    public void start( final List<String> brochureIds )
    {
        if( brochureIds != null && ! brochureIds.isEmpty() )
        {
            for( int i = 0; i < brochureIds.size(); i++ )
            {
                BrochureWebService service = new BrochureWebService( new FcmsWebservice.IWebserviceCallback()
                {
                    @Override
                    public void webServiceResponse( WebserviceResponse response )
                    {
                        if( response != null && response.getData() != null )
                        {
                            JSONObject androidConfig = response.getData();
                            // The JSONObject is turned into a plain map through its string form,
                            // so UtilsMap can read nested paths such as data/date.
                            Map<String, Object> map = new Json().decode( androidConfig.toString() );

                            Map<String, Object> data = UtilsMap.getMap( "data", map );
                            if( data == null )
                            {
                                if( callback != null )
                                {
                                    callback.finished( null );
                                }
                            }
                            else
                            {
                                String date = new DateConverter().convert( UtilsMap.getString( "data", "date", map ) );
                                String dataSize = String.valueOf( new NumberUtils().getDownloadSizeInMB(UtilsMap.getInt( "data", "downloadSize", map ) ) );
                                String issueId = UtilsMap.getString( "data", "issueId", map );
                                String edition = UtilsMap.getString( "data", "edition", map );
                                // The thumbUrl of the page keyed "1" in pageList becomes the
                                // preview. issueId must be numeric text because Integer.parseInt
                                // throws otherwise, and the same number names the cached file.
                                Bitmap preview = getPreview( UtilsMap.getString( "data", "pageList", "1", "thumbUrl", map ) , Integer.parseInt( issueId ) );

                                if( callback != null )
                                {
                                    callback.finished( new Brochure( date, dataSize, issueId, preview, edition ) );
                                }
                            }
                        }
                        else
                        {
                            // Only an error is logged here and the callback is not told, so a
                            // caller that counts finished calls gets fewer calls than the ids it
                            // sent.
                            getLogger().error( "Fehler beim Erstellen der Vorschau für Prospekte." );
                        }
                    }
                });
                service.getAndroidConfig( brochureIds.get( i ) );
            }
        }
    }


    /**
     * Returns null for a null or empty URL, a null download result or any exception; otherwise it
     * returns the downloaded image scaled by resizeBitmap. For unique 42, the file is
     * "brochure_info_42.jpg" in the app cache directory.
     */
    private Bitmap getPreview( String previewUrl, int unique )
    {
        if( previewUrl == null || previewUrl.isEmpty() )
        {
            return null;
        }
        else
        {
            try
            {
                BitmapUtils bmUtils = new BitmapUtils();

                // Schritt 1: Altes Bild löschen, sofern vorhanden
                String storingLocation = context.getCacheDir() + File.separator;
                String name = "brochure_info_" + String.valueOf( unique ) + ".jpg";

                // An earlier file with the same name is removed, so the new download writes to an
                // empty slot.
                File f = new File( storingLocation, name );
                if( f.exists() )
                {
                    f.delete();
                }

                // Schritt 2: Bild neu downloaden
                HttpRequest request = new HttpRequest();
                File prev = request.getFile( previewUrl, storingLocation, name, null, null );

                // Schritt 3: Bild skalieren
                if( prev != null )
                {
                    Bitmap bmp = bmUtils.getBitmapFromDisk( prev.getAbsolutePath() );
                    return resizeBitmap( bmp );
                }
            }
            catch( Exception e )
            {
                // Exceptions are logged, and control falls through to the final return of null.
                getLogger().error( e );
            }
        }

        return null;
    }


    /**
     * Scales to the brochure_preview_height dimension; getDimension gives pixels and the cast
     * truncates them, so 120.7 becomes 120. A null bitmap gives null.
     */
    private Bitmap resizeBitmap( Bitmap bmp )
    {
        if( bmp == null )
        {
            return null;
        }
        else
        {
            BitmapUtils bmUtils = new BitmapUtils();
            int height = ( int ) context.getResources().getDimension( R.dimen.brochure_preview_height );
            return bmUtils.scaleBitmapByHeight( bmp, height );
        }
    }
}
