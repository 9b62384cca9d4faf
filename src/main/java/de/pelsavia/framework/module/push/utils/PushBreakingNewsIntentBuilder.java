/*
 * Collects the push id, short URL and type as extras in a Bundle and turns them into an Intent for
 * one of two browser activities. The add methods can be chained in any order but must come before
 * build, which adds the bundle's entries to the new intent. The destination is picked from the
 * string passed to build, not from the type extra.
 */
package de.pelsavia.framework.module.push.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import de.pelsavia.framework.module.externalbrowser.ExternalBrowserActivity;
import de.pelsavia.framework.module.mainbrowser.view.MainBrowserActivity;

public class PushBreakingNewsIntentBuilder {

    private Bundle data;

    public PushBreakingNewsIntentBuilder(){
        data = new Bundle();
    }

    @NonNull
    public PushBreakingNewsIntentBuilder addShortUrl(@Nullable String url ) {
        data.putString("pushedUrl", url);
        return this;
    }

    @NonNull
    public PushBreakingNewsIntentBuilder addPushId(@Nullable String value ) {
        data.putString("pushId", value);
        return this;
    }

    @NonNull
    public PushBreakingNewsIntentBuilder addType(@Nullable String type) {
        data.putString("type", type);
        return this;
    }

    @NonNull
    public Intent build( Context context, String type ){
        Intent notificationIntent;
        if( context != null ) {
            if ( openInMainWebView(type) ) {
                notificationIntent = new Intent(context, MainBrowserActivity.class);
                // The target extra records the chosen activity as Class.toString(), so a receiver
                // can see which screen was meant.
                data.putString("target", MainBrowserActivity.class.toString());
            } else {
                notificationIntent = new Intent(context, ExternalBrowserActivity.class);
                data.putString("target", ExternalBrowserActivity.class.toString());
            }
            // SetAction dient zum Unterscheiden der Intents
            notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
            notificationIntent.putExtras( data );
        } else {
            // Without a context no component can be named, so an empty intent is returned instead
            // of null, keeping the @NonNull promise.
            notificationIntent = new Intent(  );
        }
        return notificationIntent;
    }

    /**
     * Only an explicit "mainview" (any case) selects the main browser; null, empty, "null",
     * "webview" or any other value leads to the external browser.
     */
    private boolean openInMainWebView( String destination  ){
        return destination != null &&
                !destination.isEmpty()  &&
                !"null".equalsIgnoreCase( destination ) &&
                !"webview".equalsIgnoreCase( destination ) ? "mainview".equalsIgnoreCase( destination ) : false;
    }
}
