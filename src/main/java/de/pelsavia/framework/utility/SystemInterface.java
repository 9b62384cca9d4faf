/*
 * Static helpers around Android system services. They build and post notifications, either with a
 * progress bar or with ticker, sound and expandable text, and build Intents and PendingIntents
 * from flag lists. They also show toasts on the main thread and inflate layouts. Ids of progress
 * notifications are kept in a shared static map so that cancelNotification and
 * deleteAllNotifications can later cancel them. Null or invalid arguments mostly lead to a log
 * entry and either a null result or no action, rather than an exception.
 */
package de.pelsavia.framework.utility;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import de.pelsavia.framework.core.Logger;
import de.pelsavia.framework.module.push.utils.NotificationIdFactory;
import de.pelsavia.webapp.fnp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SystemInterface {

    /**
     * Ids of progress notifications, stored as both key and value. Only the progress overload of
     * generateNotifiaction adds entries and only cancelNotification removes them; the map is
     * static, so every caller shares it.
     */
    private static Map<Integer, Integer> notifys = new HashMap<Integer, Integer>();

    /**
     * erzeugt eine Notification mit Fortschrittsanzeige und merkt sich ihre Id
     */
    public static void generateNotifiaction(Context context, int notificationId,
                                            PendingIntent pendingIntent, String title, String contentText, int iconRessourceId,
                                            int toDo, int target) {
        if (context != null && pendingIntent != null) {
            NotificationManager notifyManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(
                    context);
            builder.setContentTitle(title).setContentText(contentText)
                    .setSmallIcon(iconRessourceId)
                    .setProgress(target, toDo, false)
                    .setContentIntent(pendingIntent);
            // Posting with an id that is already showing replaces that notification, so repeated
            // calls with the same id update the bar in place.
            notifyManager.notify(notificationId, builder.build());
            // Recorded only after the post, so deleteAllNotifications can cancel this id later.
            notifys.put(notificationId, notificationId);
        } else {
            getLogger().error(
                    "Fehler Notifcation-Erstellung: context -> " + context
                            + ", peningIntent -> " + pendingIntent);
        }

    }

    /**
     * Erzeuge eine Notification und zeige sie an
     */
    public static void generateNotifiaction(Context context,
                                            PendingIntent pendingIntent, String contentTitle, String contentText,
                                            String ticker, boolean sound) {
        if (context != null && pendingIntent != null && contentTitle != null
                && contentText != null && ticker != null) {
            // Below API 16 (Jelly Bean) the compat builder is used; from 16 on the platform
            // builder is used, which BigTextStyle needs.
            boolean vBuilderError = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN;
            Notification notification = null;
            if (vBuilderError) {
                // ausweichmöglichkeit für nicht unterstützte Geräte
                NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context)
                        .setContentTitle(contentTitle).setContentText(contentText)
                        .setTicker(ticker)
                        .setWhen(System.currentTimeMillis())
                        .setContentIntent(pendingIntent).setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_stat_notify);
                notification = nBuilder.build();

            } else {
                Notification.Builder nBuilder = new Notification.Builder(context)
                        .setContentTitle(contentTitle)
                        .setTicker(ticker)
                        .setContentText(contentText)
                        .setWhen(System.currentTimeMillis())
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_stat_notify);
                // Must run before BigTextStyle builds the notification, otherwise the Material
                // icons would not be part of it.
                configureNotificationForMaterialDesign(context, nBuilder);
                // BigTextStyle lets the full contentText show when the notification is expanded.
                notification = new Notification.BigTextStyle(nBuilder).bigText(
                        contentText).build();

            }
            // Applied to the already built Notification, so it covers both the compat path and the
            // platform path.
            setSound(context, notification, sound);

            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // The id comes from NotificationIdFactory and is not put into notifys, so
            // deleteAllNotifications does not cancel these notifications.
            notificationManager.notify(NotificationIdFactory.getNotificationId(), notification);
        } else {
            getLogger().panic(
                    "Fehler beim Erstellen einer Notification: context -> " + context
                            + ", pendingIntent -> " + pendingIntent + ", Strings -> "
                            + contentTitle + ", " + contentText + ", " + ticker);
        }
    }

    private static void configureNotificationForMaterialDesign(Context context, Notification.Builder nBuilder) {
        if (context != null && nBuilder != null) {
            // From API 21 (Lollipop) on, the small icon is swapped for the Material variant and
            // the regular icon becomes the large icon as a bitmap.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                nBuilder.setSmallIcon(R.drawable.ic_stat_notify_material);

                nBuilder.setLargeIcon(new BitmapUtils().getBitmapFromResource(context.getResources(), R.drawable.ic_stat_notify));
            }
        } else {
            getLogger().error("Konnte die Notification nicht an Material Design anpassen: context -> " + context
                    + ", nBuilder -> " + nBuilder);
        }
    }

    private static void setSound(Context context, Notification n, boolean sound) {
        // With sound off the sound URI is overwritten; with sound on DEFAULT_SOUND is ORed into
        // the existing defaults bits, keeping any flags already set.
        if (!sound) {
            n.sound = Uri.parse("null");
        } else {
            n.defaults |= Notification.DEFAULT_SOUND;
        }
    }

    public static void cancelNotification(Context context, int notificationId) {
        // Precondition: context must not be null, since it is dereferenced without a check.
        NotificationManager mNotifyManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels at the system even for ids never recorded in notifys; in that case the lookup
        // below finds nothing and the map stays unchanged.
        mNotifyManager.cancel(notificationId);

        if (!notifys.isEmpty()) {
            Integer toDelete = notifys.get(notificationId);
            if (toDelete != null) {
                // Key and value are equal, so removing by the stored value removes exactly this
                // entry.
                notifys.remove(toDelete);
            }
        }

    }

    /**
     * Gibt einen Intent mit angehängten flags zurück
     *
     * @param flags            verschiedene Flags
     * @return Intent
     */
    public static Intent getIntent(Activity activity, Class intendedActivity, List<Integer>
            flags) {
        Intent intent = null;
        // A null activity or flag list yields null after logging; an empty list gives a plain
        // Intent with no extra flags.
        if (activity == null || flags == null) {
            getLogger().error(
                    "Fehler - Intent-Intialisierung: activity -> " + activity + ", flags"
                            + " -> " + flags);
        } else {
            intent = new Intent(activity, intendedActivity);
            if (!flags.isEmpty()) {
                for (Integer flag : flags) {
                    // addFlags ORs each value into the existing flags, so duplicates in the list
                    // have no further effect.
                    intent.addFlags(flag);
                }
            }
        }
        return intent;
    }

    /**
     * Gibt ein PendintIntent zurück, dessen Intent Intent.FLAG_ACTIVITY_CLEAR_TOP & Intent.FLAG_ACTIVITY_SINGLE_TOP
     * enthält und das mit PendingIntent.FLAG_CANCEL_CURRENT erzeugt wird
     *
     * @return PendingIntent
     */
    public static PendingIntent getPendingIntentToResumeToActivity(Activity activity, Class intendedActivity) {
        List<Integer> flags = new ArrayList<Integer>();
        // CLEAR_TOP together with SINGLE_TOP brings an existing instance of the target to the
        // front and delivers the intent through onNewIntent instead of creating a new instance.
        flags.add(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        flags.add(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return getPendingIntent(activity, intendedActivity, flags, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    public static PendingIntent getPendingIntent(Activity activity, Class intendedActivity, List<Integer>
            flags, int pendingIntentFlag) {
        Intent intent = getIntent(activity, intendedActivity, flags);
        PendingIntent pendingIntent = null;
        if (intent == null) {
            getLogger().error(
                    "Fehler - PendingIntent-Intialisierung: intent -> " + intent);
        } else {
            // The request code is always 0, so calls for an equal Intent share one PendingIntent
            // and pendingIntentFlag decides what happens to the earlier one; the resume helper
            // passes FLAG_CANCEL_CURRENT, which cancels it.
            pendingIntent = PendingIntent.getActivity(activity, 0, intent,
                    pendingIntentFlag);
        }
        return pendingIntent;
    }

    /**
     * löscht alle Notification, welche als gesetzt markiert wurden
     */
    public static void deleteAllNotifications(Context context) {
        if (!notifys.isEmpty()) {
            // The ids are copied first because cancelNotification removes entries from notifys,
            // and doing that while iterating notifys directly would throw a
            // ConcurrentModificationException.
            Map<Integer, Integer> toCancel = new HashMap<Integer, Integer>();
            for (Map.Entry<Integer, Integer> id : notifys.entrySet()) {
                toCancel.put(id.getKey(), id.getValue());
            }
            for (Map.Entry<Integer, Integer> id : toCancel.entrySet()) {
                SystemInterface.cancelNotification(context, id.getKey());

            }
        }
    }


    public static void showToast(final Context context, final String message, final int length) {
        if (context == null || message == null) {
            Logger.getLogger(SystemInterface.class).panic("showToast: context -> " + context + ", message -> " + message);
        } else if (length == 1 || length == 0) {

            // Only 0 and 1 get here, the values of Toast.LENGTH_SHORT and Toast.LENGTH_LONG.
            // Posting to the main looper lets callers on background threads show a toast.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, message, length).show();
                }
            });

        } else {
            Logger.getLogger(SystemInterface.class).error("Konnte den Toast nicht anzeigen, da die length -> " + length
                    + " nicht Toast.LENGTH_LONG -> 1 oder Toast.LENGTH_SHORT -> 0 "
                    + "  entspricht.");
        }


    }

    public static View inflateLayout(final Context context, int resource, ViewGroup root) {
        View inflatedView = null;

        if (context != null) {
            try {
                LayoutInflater inflator =
                        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // With a non-null root the new view is attached to it and root is returned, not
                // the inflated child; with a null root the unattached new view is returned.
                inflatedView = inflator.inflate(resource,
                        root);
            } catch (InflateException e) {
                // An inflation failure is logged and null is returned, the same result as for a
                // null context.
                getLogger().panic(e);
            }
        }
        return inflatedView;
    }

    private static Logger getLogger() {
        return Logger.getLogger(SystemInterface.class);
    }

}
