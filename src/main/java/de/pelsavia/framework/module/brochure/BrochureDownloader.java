package de.pelsavia.framework.module.brochure;

import android.content.Context;

import de.pelsavia.framework.module.ereader.data.Epaper;
import de.pelsavia.framework.module.ereader.data.EpaperDirFactory;
import de.pelsavia.framework.module.ereader.data.EpaperDownloader;
import de.pelsavia.framework.module.ereader.data.PreviewGenerator;
import de.pelsavia.framework.module.push.autodownload.Downloader;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.ExpireHandler;
import de.pelsavia.framework.utility.SharedPrefsController;
import de.pelsavia.framework.utility.UtilsMap;

import java.io.File;
import java.util.List;

/**
 * Diese Helferklasse verantwortet die Prüfung und ggf. das Downloaden von Prospekten.
 */
public class BrochureDownloader extends BasicClass
{
    /**
     * Verarbeitet einen Liste von Prospekt Ids auf weitere notwendige Schritte.
     *
     * @param context
     * @param brochures
     * @param callback
     */
    public void load( Context context, List<String> brochures, final BrochurePreviewMaker.IBrochurePreviewCallback callback )
    {
        // Without a context nothing is downloaded, and the panic log is the only effect.
        if( context == null )
        {
            getLogger().panic( "Der Controller ist null, daher kein Download von den Prospekten möglich" );
        }
        else
        {
            if( brochures != null && ! brochures.isEmpty() )
            {
                // The counter counts the brochures downloaded in this run; stored ones are skipped.
                // notifyUser fires once after the list when at least one was downloaded.
                int counter = 0;
                for( String brochureId : brochures )
                {
                    // Ids must be numeric. Otherwise parseInt throws NumberFormatException and the
                    // rest of the list is not processed.
                    final int id = Integer.parseInt( brochureId );
                    File file = new File( new EpaperDirFactory().getEpaperBasePath( id ) );

                    // A brochure whose base folder already exists is skipped and not counted.
                    if( ! file.exists() )
                    {
                        Epaper ePaper = new EpaperDownloader( context ).start( id );
                        if( ePaper != null )
                        {
                            EpaperDownloader.downloadThumbs( id, UtilsMap.getMapValuesAsList( ePaper.getEpaperData().getThumbUrl() ) );
                            EpaperDownloader.downloadPdfFiles( id, UtilsMap.getMapValuesAsList( ePaper.getEpaperData().getPdfUrl() ) );
                            SharedPrefsController.getInstance().writeEpaperPath( id, new EpaperDirFactory().getEpaperBasePath( id ) );

                            PreviewGenerator generator = new PreviewGenerator();
                            // The preview is generated from the thumb URL stored under key 1 of
                            // the thumb map.
                            generator.generate( ( String ) ePaper.getEpaperData().getThumbUrl().get( 1 ), new EpaperDirFactory().getPreviewImage( id ), id, null );
                            new Downloader( context, id, null ).startRendering( ePaper );

                            // Prüfen ob es abgelaufene Prospekte gibt, die gelöscht werden können
                            ExpireHandler.getInstance().checkSavedEpapers();
                            counter++;
                        }
                        else
                        {
                            getLogger().error( "Konnte die Prospekt nicht downloaden, Grund: ePaper -> " + ePaper + " vom Prospekt mit der Id: " + brochureId );
                            // A failed download ends the whole method, so later ids are not
                            // processed and the user is not notified.
                            return;
                        }
                    }
                }

                // Nachricht an den Benutzer mitteilen, dass der Prozess beendet ist.
                // Bedingung ist, dass in diesem Durchlauf Prospekte heruntergeladen wurden.
                if( counter > 0 )
                {
                    if( callback != null )
                    {
                        callback.notifyUser();
                    }
                }
            }
            else
            {
                getLogger().debug( "Kein Download von Prospekten nötig." );
            }
        }
    }
}
