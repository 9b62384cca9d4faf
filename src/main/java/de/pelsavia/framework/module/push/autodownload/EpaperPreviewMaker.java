/*
 * Builds the ePaper preview image for the auto-download info dialog. downloadThumb fetches the
 * thumbnail on a background thread into a fixed cache file and crops it. It then moves to the main
 * looper, where it composes the thumbnail onto a scaled newspaper background with
 * getResizedBackgroundBitmap and scales the gradient overlay with getResizedGradientBitmap. It
 * hands both bitmaps to the optional callback and sets them as backgrounds of the two ImageViews
 * through setBitmap. Both resized bitmaps share one width read from a dimension resource, so
 * background and gradient line up. Errors are logged rather than thrown.
 */
package de.pelsavia.framework.module.push.autodownload;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.BitmapUtils;
import de.pelsavia.framework.utility.BuildInfo;
import de.pelsavia.framework.utility.ICallback;
import de.pelsavia.framework.utility.ThreadFactory;
import de.pelsavia.framework.utility.web.webservice.HttpRequest;
import de.pelsavia.webapp.fnp.R;

import java.io.File;

public class EpaperPreviewMaker extends BasicClass {

    public void downloadThumb(final Context context,
                              final ImageView viewIdBackground,
                              final ImageView viewIdGradient,
                              final String scaledThumbUrl,
                              final ICallback callback) {
        // A null URL is only logged: nothing is downloaded, the callback is never invoked and the
        // views stay as they were.
        if (scaledThumbUrl == null) {
            getLogger().error("Konnte das Vorschaubild nicht laden, da die Url nicht vorhanden war.");
        } else {
            new ThreadFactory().trigger(() -> {
                try {
                    final BitmapUtils bmUtils = new BitmapUtils();
                    final String storingLocation = context.getCacheDir().toString() + File.separator;
                    final String name = "auto_download_info.jpg";

                    // The file name is fixed, so every call reuses the same cache file; removing
                    // an earlier copy first keeps a leftover image from being read as the new
                    // download.
                    File f = new File(storingLocation, name);
                    if (f.exists()) {
                        f.delete();
                    }
                    // A null result means the download failed; that case is only logged and
                    // nothing is posted to the UI thread.
                    final File thumb = new HttpRequest().getFile(scaledThumbUrl, storingLocation, name, null, null);
                    if (thumb == null) {
                        getLogger().error("Konnte des Vorschaubild für die ePaper Ausgabe nicht herunterladen");
                    } else {
                        Bitmap bmp = bmUtils.getBitmapFromDisk(thumb.getAbsolutePath());
                        final float desiredAspectRatio = 0.68f;
                        final int percentOfBitmap = 55;
                        // Relates the image's aspect ratio to the target ratio, e.g. 0.85 / 0.68 =
                        // 1.25.
                        final float increase = (bmUtils.getAspectRatio(bmp) / desiredAspectRatio);

                        // An image whose ratio is above 0.68 gets a proportionally larger part:
                        // with an increase of 1.25 that is (int) (55 * 1.25) = 68 percent. At or
                        // below 0.68 the fixed 55 percent is used.
                        final Bitmap result = bmUtils.getAspectRatio(bmp) > desiredAspectRatio ? bmUtils.getPartOfBitmap(bmp, (int) (percentOfBitmap * increase)) : bmUtils.getPartOfBitmap(bmp, percentOfBitmap);
                        // Android views may only be changed on the main thread, so scaling,
                        // overlaying and setting the views are posted to the main looper.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            final Bitmap background = getResizedBackgroundBitmap(context, result);
                            final Bitmap gradient = getResizedGradientBitmap(context);
                            // The callback receives the bitmaps before the views are set, and they
                            // can be null if resizing failed.
                            if (callback != null) {
                                callback.notify(background, gradient);
                            }
                            setBitmap(viewIdBackground, background);
                            setBitmap(viewIdGradient, gradient);
                        });

                    }
                } catch (Exception e) {
                    getLogger().error(e);
                }
            });
        }
    }

    /**
     * Returns the scaled newspaper background with the preview drawn into it, or null if either
     * argument is null or any step throws.
     */
    public Bitmap getResizedBackgroundBitmap(final Context context, final Bitmap preview) {
        Bitmap result = null;
        if (preview == null || context == null) {
            getLogger().error("getResizedBackgroundBitmap: bm -> " + preview + ", context -> " + context);
        } else {
            final BitmapUtils bmUtils = new BitmapUtils();
            final Resources res = context.getResources();
            try {
                final Bitmap background = bmUtils.getBitmapFromResource(res, R.drawable.ic_newspaper_background);
                final Bitmap newsPaperBg = bmUtils.scaleBitmapByWidth(background, getNewWidthOfBackground(res));

                final int distanceWidth = (int) res.getDimension(R.dimen.auto_download_info_dialog_distance_preview_width);
                final int distanceHeight = (int) res.getDimension(R.dimen.auto_download_info_dialog_distance_preview_height);
                // The preview is shrunk by the distance dimensions so that it fits inside the
                // scaled background, and is then offset by the margin dimensions.
                final Bitmap previewScaled = bmUtils.setMeasure(preview, newsPaperBg.getWidth() - distanceWidth, newsPaperBg.getHeight() - distanceHeight);

                final int previewMarginLeft = (int) res.getDimension(R.dimen.auto_download_info_dialog_margin_preview_left);
                final int previewMarginTop = (int) res.getDimension(R.dimen.auto_download_info_dialog_margin_preview_top);
                // draws the preview onto the scaled background
                bmUtils.makeOverlay(newsPaperBg, previewScaled, previewMarginLeft, previewMarginTop);
                // The same bitmap that makeOverlay drew into is returned as the composite.
                result = newsPaperBg;
            } catch (Exception e) {
                getLogger().error(e);
            }
        }
        return result;
    }

    /**
     * Scales the gradient to the same width as the background so the two stacked views match.
     * Unlike the background method it has no try/catch, and it returns null only when context is
     * null.
     */
    public Bitmap getResizedGradientBitmap(final Context context) {
        Bitmap result = null;
        if (context == null) {
            getLogger().error("getResizedGradientBitmap: context -> " + context);
        } else {
            final BitmapUtils bmUtils = new BitmapUtils();
            final Resources res = context.getResources();
            final Bitmap gradient = bmUtils.getBitmapFromResource(res, R.drawable.ic_newspaper_background_gradient);
            result = bmUtils.scaleBitmapByWidth(gradient, getNewWidthOfBackground(res));
        }
        return result;
    }

    public void setBitmap(final ImageView imageView,
                          final Bitmap background) {
        if (imageView == null || background == null) {
            getLogger().error("setBitmap: bm -> " + background + ", imageView -> " + imageView);
        } else {
            int version = new BuildInfo().getAndroidVersion();
            // setBackground exists only from API level 16, so older versions fall back to
            // setBackgroundDrawable.
            if (version < 16) {
                imageView.setBackgroundDrawable(new BitmapDrawable(imageView.getContext().getResources(), background));
            } else {
                imageView.setBackground(new BitmapDrawable(imageView.getContext().getResources(), background));
            }
        }
    }

    /**
     * Single source of the target width for both the background and the gradient.
     */
    private int getNewWidthOfBackground(final Resources res) {
        return (int) res.getDimension(R.dimen.auto_download_info_dialog_width_background);
    }
}
