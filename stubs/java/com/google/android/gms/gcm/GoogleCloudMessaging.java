/*
 * Stand-in for Google Cloud Messaging of the Google Play services SDK (push registration), which no
 * registry serves: only the members this app calls. register() computes the registration token
 * from the app's package name and the sender ids, so one app and sender always get the same token
 * and the push server can key its subscriptions by it. No push messages are delivered.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.security.MessageDigest;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context);
        }
        return instance;
    }

    /**
     * @return the registration token, hex digits only (it travels unencoded in query strings)
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        StringBuilder source = new StringBuilder(context.getPackageName());
        for (String senderId : senderIds) {
            source.append('/').append(senderId);
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(source.toString().getBytes("UTF-8"));
            StringBuilder token = new StringBuilder();
            for (byte b : digest) {
                token.append(String.format("%02x", b));
            }
            return token.toString();
        } catch (Exception e) {
            throw new IOException("SERVICE_NOT_AVAILABLE", e);
        }
    }
}
