/*
 * Loads images into views or targets and prefetches them, through one Picasso shared by all
 * instances. It is built lazily on the first call with an OkHttp client that has a disk cache in
 * the app's cache directory, 15 second timeouts, the default cookie handler and an interceptor
 * that sets the app's User-Agent on each request. If building throws, that call uses a plain
 * default Picasso.
 */
package de.pelsavia.framework.utility.web;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.okhttp.Cache;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.picasso.Callback;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.pelsavia.framework.utility.BasicClass;

import java.net.CookieHandler;
import java.util.concurrent.TimeUnit;

public class ImageDownloader extends BasicClass {

    /**
     * Static, so each ImageDownloader shares the same instance, built with whatever context the
     * first call passes.
     */
    private static Picasso picassoInstance = null;

    public void load(Context context, String url, ImageView imageView, Callback callback) {
        // Missing arguments only log; the callback is never called in that case.
        if (context == null || imageView == null || url == null) {
            getLogger().error(("Fehler beim Laden über " + ImageDownloader.this.getClass().getSimpleName()));
            return;
        }

        if (callback == null) {
            build(context).load(url).into(imageView);
        } else {
            build(context).load(url).into(imageView, callback);
        }
    }

    public void fetch(Context context, String url) {
        if (context == null || url == null) {
            getLogger().error(("Fehler beim Fetchen über " + ImageDownloader.this.getClass().getSimpleName()));
            return;
        }

        build(context).load(url).fetch();
    }

    private Picasso build(final Context context) {
        try {
            if (picassoInstance == null) {
                OkHttpClient okHttpClient = new OkHttpClient();
                // The cache size is given in bytes, here a cap of about 250 MB.
                okHttpClient.setCache(new Cache(context.getCacheDir(), 250000000L));
                okHttpClient.setConnectTimeout(15, TimeUnit.SECONDS);
                okHttpClient.setWriteTimeout(15, TimeUnit.SECONDS);
                okHttpClient.setReadTimeout(15, TimeUnit.SECONDS);

                okHttpClient.setCookieHandler(CookieHandler.getDefault());
                okHttpClient.interceptors().add(
                    (Interceptor.Chain chain) -> {
                        // addHeader appends, so any User-Agent already on the request is kept next
                        // to the app's one.
                        Request originalRequest = chain.request();

                        // User-Agent setzen
                        Request requestWithUserAgent = originalRequest.newBuilder().addHeader("User-Agent", UserAgent.getInstance().getUserAgent()).build();

                        return chain.proceed(requestWithUserAgent);
                    }
                );

                picassoInstance = new Picasso.Builder(context).downloader(new OkHttpDownloader(okHttpClient)).build();
            }

            return picassoInstance;

        } catch (Exception e) {
            getLogger().panic("Es mussst wegen einer Exception der Default-Picasso genommen werden: " + e);
            // The fallback is not stored, so each later call tries the full build again and may
            // create another default Picasso.
            return buildDefault(context);
        }

    }

    private Picasso buildDefault(final Context context) {
        return new Picasso.Builder(context).build();
    }

    /**
     * Uses the shared instance, so a request started by load with a Target can be cancelled here;
     * neither Target method checks for null.
     */
    public void cancelRequest(Context context, Target data) {
        build(context).cancelRequest(data);
    }

    public void load(Context context, String url, Target data) {
        build(context).load(url).into(data);
    }


}
