package de.pelsavia.framework.module.push.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import de.pelsavia.framework.core.Logger;
import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.module.push.autodownload.DownloadService;
import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.SystemInterface;
import de.pelsavia.webapp.fnp.R;

/**
 * Empfängt die Pushmeldungen des Google Service.
 * Je nach Typ wird eine Notification erzeugt oder der Download Service aufgerufen
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

    /**
     * Handles incoming push payloads in a fixed order: empty payload, then the registration-only
     * message, then known types. Unknown types are ignored without a log.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        getLogger().debug("onReceive called");
        if( context != null && intent != null ) {
            Bundle result = intent.getExtras();
            if( result == null ){
                getLogger().error("Kann Pushmeldung nicht weiterverarbeiten, da der Payload nicht vorhanden war.");
            } else {
                String type = result.getString("type");
                if( isBundleDataCorrupt( result ) ){
                    getLogger().panic("Bundle-Daten sind korrupt: result -> " + result);
                } else if( isFirstInvoke( result ) ){
                    getLogger().info("Es wurden nur die Reg-Id mitgeschickt - das passiert nur beim ersten Aufruf.");
                } else if( isPushservice( type ) ) {
                    // Baue den Intent entweder für Mainview oder Webview
                    Intent gotoI = new PushBreakingNewsIntentBuilder()
                            .addPushId(getPushId(result))
                            .addShortUrl(BaseClass.getInstance().buildBaseUrl( result.getString("shortUrl") ) )
                            .addType(type)
                            .build( context, FcmsProperties.getInstance().getString("pushServices.openBreakingNewsIn") );

                    passPushedArticleToActivity(context, gotoI, result.getString("notice"), isSound( result ));
                } else if( isEpaperDownload( type ) || isEpaperUpdate( type ) ) {
                    // Hole dir den Parameter aus dem Payload und schreibe diesen in den Intent
                    String ePaperId = result.getString("epaperId");
                    if( ePaperId == null || ePaperId.isEmpty() ){
                        getLogger().panic("Es konnte der Automatische Download nicht gestartet werden: " +
                                "ePaperId -> " + ePaperId + " result: " + result);
                        return;
                    }
                    // Starte den Download Service mit folgenden Parametern:
                    Intent dlIntent = new Intent( context, DownloadService.class );
                    dlIntent.putExtra( "epaperId", ePaperId );
                    dlIntent.putExtra( "pushId", getPushId( result ));
                    dlIntent.putExtra( "type", type );
                    // When "sound" is missing this is true.
                    dlIntent.putExtra( "sound", isSound( result ));
                    // rufe den Service auf und starte den Download (alles andere übernimmt der interne Service)
                    context.startService( dlIntent );
                }
            }
        } else {
            getLogger().panic("Fehler beim Eintreffen einer Notification");
        }

    }

    /**
     * Beim erstmaligen Aufruf, schickt der Google Service die Reg-Id mit.
     * @param result Bundle-Daten der Pushmeldung
     */
    private boolean isFirstInvoke(Bundle result) {
        // Only checks that the key is present; its value is not read.
        return result.containsKey("registration_id");
    }

    /**
     * Überprüfen den payload einer Pushmeldung
     */
    private boolean isBundleDataCorrupt( Bundle result ){
        return result == null || result.isEmpty();
    }

    private boolean isEpaperDownload(String type) {
        return "epaperDownload".equalsIgnoreCase(type);
    }

    private boolean isPushservice(String type) {
        return "breakingNews".equalsIgnoreCase(type);
    }

    private boolean isEpaperUpdate( String type ){
        return "epaperUpdate".equalsIgnoreCase(type);
    }

    /**
     * Aus dem Empfangsintent wird ein PendingIntent erzeugt
     * Mit dem Pending Intent kann ich jede Activity öffnen (auch meine eigene)
     */
    private void passPushedArticleToActivity( Context context, Intent notificationIntent, String message, boolean aktivateSound ) {
        // The builder gives each intent a unique timestamp action. Extras alone do not make
        // PendingIntents differ, so without it a later push could reuse an earlier PendingIntent
        // with request code 0.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        // PushNotification erzeugen..
        SystemInterface.generateNotifiaction( context, contentIntent,
                context.getResources().getString( R.string.label_name_push ), message, message, aktivateSound );
    }

    private String getPushId( Bundle results  ) {
        return results.getString("pushId");
    }

    private boolean isSound( Bundle results ){
        String soundString = results.getString( "sound" );
        // A missing "sound" means true. Any value other than "true" (ignoring case) means false,
        // e.g. "yes" gives false.
        return soundString == null ? true : Boolean.parseBoolean( results.getString( "sound" ) );
    }

    private Logger getLogger(){
        return Logger.getLogger( this );
    }

}
