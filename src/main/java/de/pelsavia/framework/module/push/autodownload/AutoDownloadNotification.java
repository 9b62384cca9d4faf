/*
 * Registers the device with Google Cloud Messaging and stores the returned registration id
 * together with the current app version code, which AutoDownloadHelper later compares before
 * handing the id out. GoogleCloudMessaging.register blocks, so run belongs on a background thread.
 * The outcome goes to the callback as the edition id, the checkbox and a success flag.
 */
package de.pelsavia.framework.module.push.autodownload;

import android.content.Context;
import android.preference.CheckBoxPreference;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.BuildInfo;
import de.pelsavia.framework.utility.ICallback;

/**
 * Registriert das Geraet bei GCM fuer den automatischen Download und speichert die RegID.
 */
public class AutoDownloadNotification extends BasicClass implements Runnable {
    private Context context = null;
    private ICallback callback = null;
    /**
     * The edition id and checkbox are not used here; they are only handed back through the
     * callback.
     */
    private Integer editionId = null;
    private CheckBoxPreference checkBox = null;

    /**
     * @param context
     *            Der Context.
     * @param callback
     *            Die Callback Methode, die nach dem abgeschluss der Operaion
     *            aufgerufen werden soll.
     */
    public AutoDownloadNotification(Context context, ICallback callback,
            Integer editionId, CheckBoxPreference checkBox) {
        this.context = context;
        this.callback = callback;
        this.editionId = editionId;
        this.checkBox = checkBox;
    }

    @Override
    public void run() {
        try {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
            String regid = gcm.register("YOUR_GCM_SENDER_ID");

            getLogger().debug("Das ist die RegID: " + regid);

            AutoDownloadHelper helper = new AutoDownloadHelper();
            helper.setRegistrationId(regid);
            // Storing the version code next to the id lets getRegistrationId treat an id saved
            // under another app version as absent.
            helper.saveVersionCodeInPref(new BuildInfo().getVersionCode(context));

            // A null callback means the result is simply not reported.
            if (callback != null) {
                callback.notify(editionId, checkBox, true);
            }
        } catch (Exception error) {
            // Any failure, including an error thrown by register, is logged and reported as false;
            // the stored id and version stay as they were.
            getLogger().panic("Registrierung bei GCM fehlgeschlagen. " + error);

            if (callback != null) {
                callback.notify(editionId, checkBox, false);
            }
        }
    }
}
