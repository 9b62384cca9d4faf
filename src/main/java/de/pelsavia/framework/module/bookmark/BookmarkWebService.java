/*
 * Sends bookmark requests for e-paper issues through FcmsWebservice and passes each reply to the
 * one callback given at construction. Each public method starts its own FcmsWebservice call
 * against the "epaper_bookmark" target with an action name ("create", "delete", "fetchAll" or
 * "fetchSince"), an id string and a parameter map. The private helpers build those maps. The only
 * state is the stored callback, so several requests can run from one instance and every reply
 * reaches the same listener.
 */
package de.pelsavia.framework.module.bookmark;

import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.UtilsMap;
import de.pelsavia.framework.utility.web.webservice.FcmsWebservice;
import de.pelsavia.framework.utility.web.webservice.WebserviceResponse;

import java.util.HashMap;
import java.util.Map;

public class BookmarkWebService extends BasicClass
{
    /**
     * Every response goes to this listener; if it is null, requests are still sent but the
     * forwarding callbacks drop their results.
     */
    private FcmsWebservice.IWebserviceCallback callback = null;

    /**
     * Konstruktor von einem eigenen Callback.
     * @param callback
     */
    public BookmarkWebService( FcmsWebservice.IWebserviceCallback callback )
    {
        this.callback = callback;
    }

    /***** CREATE ************************************************************************************/

    public void createBookmark( String ePaperId, String page, String description )
    {
        // The id position gets the fixed value "0", so the new bookmark's data travels only in the
        // parameter map.
        new FcmsWebservice().call( new FcmsWebservice.IWebserviceCallback()
        {
            @Override
            public void webServiceResponse( WebserviceResponse webserviceResponse )
            {
                if( callback != null )
                {
                    callback.webServiceResponse( webserviceResponse );
                }
            }
        },  "epaper_bookmark", "create", String.valueOf( 0 ), getParamsForBookmarkCreation( ePaperId, page, description ) );
    }


    /**
     * Logs the three inputs first, then stores them in a fresh map under epaperId, page and
     * description.
     */
    private Map<String, Object> getParamsForBookmarkCreation( String ePaperId, String page, String description )
    {
        getLogger().info( "getParamsForBookmarkCreation ( " + ePaperId + ", " + page + ", " + description );
        Map<String, Object> params = new HashMap<>();
        UtilsMap.setParam( "epaperId", ePaperId, params );
        UtilsMap.setParam( "page", page, params );
        UtilsMap.setParam( "description", description, params );
        return params;
    }

    /***** DELETE ************************************************************************************/

    public void deleteBookmark( String bookmarkId )
    {
        // Here the bookmark id fills the id position and the map is empty, so the deletion is
        // addressed by id alone.
        new FcmsWebservice().call( new FcmsWebservice.IWebserviceCallback()
        {
            @Override
            public void webServiceResponse( WebserviceResponse webserviceResponse )
            {
                if( callback != null )
                {
                    callback.webServiceResponse( webserviceResponse );
                }
            }
        }, "epaper_bookmark", "delete", bookmarkId, new HashMap() );
    }

    /***** FETCH *************************************************************************************/

    public void fetchAll()
    {
        // The id "0" and an empty map are passed, so no filter or id reaches the service for this
        // action.
        new FcmsWebservice().call( new FcmsWebservice.IWebserviceCallback()
        {
            @Override
            public void webServiceResponse( WebserviceResponse webserviceResponse )
            {
                if( callback != null )
                {
                    callback.webServiceResponse( webserviceResponse );
                }
            }
        }, "epaper_bookmark", "fetchAll", String.valueOf( 0 ), new HashMap() );
    }

    public void fetchSince( String timeStamp )
    {
        // Works like fetchAll but adds a map with the timestamp under "since"; the string is
        // passed on unchanged, with no format check here.
        new FcmsWebservice().call( new FcmsWebservice.IWebserviceCallback()
        {
            @Override
            public void webServiceResponse( WebserviceResponse webserviceResponse )
            {
                if( callback != null )
                {
                    callback.webServiceResponse( webserviceResponse );
                }
            }
        }, "epaper_bookmark", "fetchSince", String.valueOf( 0 ), getParamsForFetchSince( timeStamp ) );
    }

    private Map<String, Object> getParamsForFetchSince( String timeStamp )
    {
        Map<String, Object> params = new HashMap<>();
        UtilsMap.setParam( "since", timeStamp, params );
        return params;
    }
}
