package de.pelsavia.framework.module.push.pushedarticle;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.annimon.stream.Stream;

import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.module.push.utils.GoogleApi;
import de.pelsavia.framework.module.push.utils.PushServicesHelper;
import de.pelsavia.framework.module.push.utils.RegistrationId;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.BuildInfo;
import de.pelsavia.framework.utility.SharedPrefsController;
import de.pelsavia.framework.utility.ui.AlertDialogHandler;
import de.pelsavia.framework.utility.ui.UiHelperClass;
import de.pelsavia.webapp.fnp.R;

import java.util.List;

/**
 * Dieser Dialog wird beim App-Start gezeigt, um die Pushmeldungen zu aktivieren.
 */
public class PushNotification extends BasicClass {

    /**********************************************************************************************
     * Public Implementation
     **********************************************************************************************/

    public void showStartDialog(Context context) {
        getLogger().debug("showStartDialog");
        // When push services are switched off nothing happens, not even the null-context log
        // below.
        if (!new PushServicesHelper().arePushServicesEnabled()) {
            getLogger().debug("es wird kein StartDialog gezeigt, da Pushservices nicht aktiv sind");
            return;
        }
        if (context != null) {
            // With no start service ids configured there is nothing to subscribe to, so no dialog
            // is shown.
            if (new PushServicesHelper().getStartPushServiceIds().size() == 0) {
                getLogger().debug("es wird kein StartDialog gezeigt, da keine Ids zum Anlegen hinterlegt sind");
            } else if (shouldShowDialog()) {
                // Writing the empty reg-id makes shouldShowDialog false from now on, so this
                // branch runs only on the first start with push services enabled.
                setRegistrationId("");
                triggerDialog(context);
            } else {
                // On later starts the dialog is repeated only when this property is set and the
                // stored version differs from the installed one. A missing stored version is
                // passed as "-1".
                if (FcmsProperties.getInstance().getBool("pushServices.showDialogOnAppUpdate")) {
                    // wenn eine neue Version installiert wurde, wird der Dialog erneut angezeigt
                    if (new BuildInfo().isAppUpdated(context, String.valueOf(getAppVersionFromPrefs()))) {
                        getLogger().debug("es wird ein StartDialog gezeigt, da es ein App-Update war und dies so gewollt ist.");
                        triggerDialog(context);
                    }
                }
            }
            // ansonsten ist keine Aktion von nöten
        } else {
            getLogger().panic("Fehler bei Dialog PushNotifications.");
        }
    }

    /**
     * The version code is stored before the dialog is shown, so it counts as shown for this
     * version even if the user only dismisses it.
     */
    private void triggerDialog( Context context ) {
        // Versionscode in die shared prefs schreiben, so dass dieser Code nur einmal pro Versionsupdate durcharbeitet wird
        saveVersionCodeInPref( new BuildInfo().getVersionCode( context ) );
        // dem builder das eigene Dialog-Theme mitgeben, für eigene Farben im Dialog
        UiHelperClass uiHelper = new UiHelperClass();
        AlertDialog.Builder alertDialogBuilder = uiHelper.getAlertDialogBuilder( context, R.style.Theme_MaterialDialog );
        String title = context.getResources().getString(R.string.appstart_dialog_title);
        alertDialogBuilder.setTitle( title );
        alertDialogBuilder
                .setMessage( context.getResources().getString( R.string.appstart_dialog_message ) )
                .setCancelable(true)
                .setPositiveButton(
                        context.getResources().getString(R.string.appstart_dialog_cancel),
                        (dialog, id) -> {
                            dialog.dismiss();
                        } )
                .setNegativeButton(
                        context.getResources().getString(R.string.appstart_dialog_ok),
                        (dialog, id) -> {
                            // Only this button subscribes. Cancelling or the other button leaves
                            // the empty reg-id written in showStartDialog.
                            enable( context );
                            dialog.dismiss();
                        } );
        final AlertDialog alertDialog = alertDialogBuilder.create();
        // Farben der Dialog-Buttons von Hand setzen
        AlertDialogHandler.setTextColorOnDialogButtons( alertDialog );
        alertDialog.show(  );
    }

    /**
     * aktiviert die Pushnotifications indem ich in einem Thread
     * die Abfrage ob GooglePlayServices aktiv sind mache
     * und die Start-Pushservices an meinem WebService anmelde
     */
    public void enable( Context context ){
        // ohne ein Context, kann ich nichts anzeigen
        if( context != null ) {
            // Registration and subscription run on a new thread. Both tasks are started with run()
            // on that thread, so registration finishes before the subscriptions begin.
            Thread pushhandler = new Thread(() -> {
                // Google Play Services Check, falls das das auf dem Gerät gar nicht existiert, dann kann ich PushNotifications nicht benutzen
                if (new GoogleApi().checkServicesForPushNotification(context)) {
                    // Prüfe ob bereits eine RegId in den Prefs steht
                    String regId = getRegistrationId( context );
                    // Empty also when the stored version differs from the running one, so an app
                    // update forces a new registration.
                    if( regId.isEmpty() ){
                        // Starte den Task mit der Sender ID des Google-Projekts
                        GcmNotificationTask gcmTask = new GcmNotificationTask(context, this,
                                "GCM_SENDER_ID");
                        gcmTask.run();
                    }
                    // nun registriere ich diese registrierungs-ID auf meinem Webserver
                    List<String> startServiceIds = new PushServicesHelper().getStartPushServiceIds();
                    Stream.of( startServiceIds ).forEach( id -> {
                        // The reg-id is read again for each id, after the registration step above,
                        // and not taken from the regId variable.
                        FcmsNotificationTask fcmsTask = new FcmsNotificationTask(getRegistrationId(context), FcmsNotificationTask.CallingType.SUBSCRIBE);
                        fcmsTask.setPushType("pushservice");
                        fcmsTask.setObjectId(id);
                        fcmsTask.run();
                    } );
                }
            });
            pushhandler.start();
        } else {
            getLogger().panic("Fehler beim Aktivieren der Pushmeldungen.");
        }
    }

    /**
     * Null is only logged. The empty string is stored and counts as "dialog already shown" for
     * shouldShowDialog.
     */
    public void setRegistrationId( String regId ){
        if( regId != null ){
            //Speicher diesen Wert schreiben, so dass wir beim nächsten Checken des Dialog dieses überprüfen können
            SharedPrefsController.getInstance().writeValue( SharedPrefsController.GlobalePrefs.PUSH_NOTIFICATION_REGID, regId );
        } else {
            getLogger().panic("Konnte Reg-ID nicht in SharedPrefs speichern, da null");
        }
    }

    /**********************************************************************************************
     * Private Implementation
     **********************************************************************************************/

    private boolean shouldShowDialog() {
        // Wenn bereits eine Reg-ID (auch leer) gespeichert ist, wurde der Dialog schon angezeigt
        String isAllowed = SharedPrefsController.getInstance().readValue( SharedPrefsController.GlobalePrefs.PUSH_NOTIFICATION_REGID );
        // Only a missing key counts. A stored empty value means the dialog was already shown.
        return isAllowed == null;
    }

    /**
     * Überprüfung, ob bereits eine RegistrierungsID vorhanden ist
     */
    public String getRegistrationId(Context context) {
        // RegistrationId falls back to the auto-download reg-id, so the value may come from either
        // key.
        String value = new RegistrationId().get();
        String result;
        // Ohne ID in den Prefs wird ein Leerstring zurückgegeben
        if( value == null || value.isEmpty() ){
            getLogger().debug( "keine ID in den Prefs vorhanden." );
            result = "";
        } else {
            int thisVersion = getAppVersionFromPrefs();
            int runningVersion = new BuildInfo().getVersionCode( context );
            // Example: stored version 41 and running version 42 give "", so enable registers
            // again. With nothing stored, -1 is compared.
            if (thisVersion != runningVersion) {
                // Wenn die Version nicht mit der laufenden Version übereinstimmt, soll der Registrationtask noch einmal ausgeführt werden
                result = "";
            } else {
                result = value;
            }
        }
        return result;
    }


    public void saveVersionCodeInPref( int newCode ){
        // Stored as a string. getAppVersionFromPrefs parses it back.
        SharedPrefsController.getInstance().writeValue( SharedPrefsController.GlobalePrefs.PUSH_NOTIFICATION_VERSION, String.valueOf( newCode ) );
    }


    private int getAppVersionFromPrefs(){
        String versionString = SharedPrefsController.getInstance().readValue( SharedPrefsController.GlobalePrefs.PUSH_NOTIFICATION_VERSION );
        // Returns -1 when nothing is stored. A non-numeric stored value makes Integer.parseInt
        // throw NumberFormatException.
        return versionString == null ? -1 : Integer.parseInt( versionString );
    }

}
