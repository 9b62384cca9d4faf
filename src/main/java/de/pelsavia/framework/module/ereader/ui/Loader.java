/*
 * Controls a loading overlay in the activity's layout. init looks up the wrapper view and then, on
 * its UI thread, the three text views and the download and preview strings. showLoader, hideLoader
 * and setTextOfPercentView all queue their view changes through the wrapper's post, so they can be
 * called from any thread, and when called after init they run after init's queued lookup.
 * showToastToUser shows one download-finished toast per instance, worded for an issue or a
 * brochure depending on the open e-paper's type.
 */
package de.pelsavia.framework.module.ereader.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.pelsavia.framework.module.ereader.activity.EreaderActivity;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.StringUtilities;
import de.pelsavia.framework.utility.SystemInterface;
import de.pelsavia.webapp.fnp.R;

public class Loader extends BasicClass {

    /**
     * Selects which texts showLoader puts into the overlay.
     */
    public enum OpenType {DOWNLOAD, PREVIEW_GENERATION}

    private RelativeLayout loaderWrapper = null;
    private TextView loaderText = null;
    private TextView loaderPercent = null;
    private TextView loaderText2 = null;
    private String downloadText = "";
    private String startPercent = "";
    private String downloadText2 = "";
    private String previewGenerationText = "";
    /**
     * Updated on the UI thread by showLoader and hideLoader.
     */
    private boolean isShown = false;
    /**
     * Set after the first successful toast, so later showToastToUser calls do nothing.
     */
    private boolean isToast = false;

    /**
     * If the activity has no R.id.loader view, loaderWrapper stays null and every other method
     * only logs an error.
     */
    public void init(Activity act, int idOfNotification) {
        if (act == null) {
            getLogger().panic("Fehler beim Initialisieren des Loaders");
        } else {
            loaderWrapper = (RelativeLayout) act.findViewById(R.id.loader);
            if (loaderWrapper != null) {
                // Deferred with post so the lookups and string loading happen on the UI thread.
                // Until it has run, the text views and strings keep their initial null and empty
                // values.
                loaderWrapper.post(() -> {
                    try {
                        loaderText = (TextView) loaderWrapper.findViewById(R.id.loader_text);
                        loaderPercent = (TextView) loaderWrapper.findViewById(R.id.loader_prozent);
                        loaderText2 = (TextView) loaderWrapper.findViewById(R.id.loader_text2);
                        Resources res = loaderWrapper.getResources();
                        downloadText = res.getString(R.string.epaper_loader_download_text);
                        downloadText2 = res.getString(R.string.epaper_loader_download_text2);
                        startPercent = res.getString(R.string.epaper_loader_download_percent);
                        // The placeholder bibliothek_reg in the preview text is replaced with the
                        // final_name_bibliothek string.
                        previewGenerationText = StringUtilities.replaceStringPattern(res.getString(R.string.epaper_loader_download_preview), "bibliothek_reg", res.getString(R.string.final_name_bibliothek));
                    } catch (Exception e) {
                        getLogger().error(e);
                    }
                });
            }
        }
    }

    public void showLoader(OpenType openType) {
        if (loaderWrapper == null) {
            getLogger().error("Abbruch, da loaderWrapper null.");
        } else {
            loaderWrapper.post(() -> {
                try {
                    // DOWNLOAD fills all three lines, while PREVIEW_GENERATION shows only the
                    // preview text and clears the other two. A null openType changes no text but
                    // still shows the overlay.
                    if (openType == OpenType.DOWNLOAD) {
                        loaderText.setText("" + downloadText);
                        loaderPercent.setText("" + startPercent);
                        loaderText2.setText("" + downloadText2);
                    } else if (openType == OpenType.PREVIEW_GENERATION) {
                        loaderText.setText("" + previewGenerationText);
                        loaderPercent.setText("");
                        loaderText2.setText("");
                    }
                    loaderWrapper.setVisibility(View.VISIBLE);
                    isShown = true;
                } catch (Exception e) {
                    getLogger().error(e);
                }
            });
        }
    }

    public void hideLoader() {
        if (loaderWrapper == null) {
            getLogger().error("Abbruch, da loaderWrapper null.");
        } else {
            loaderWrapper.post(() -> {
                try {
                    loaderWrapper.setVisibility(View.GONE);
                    isShown = false;
                } catch (Exception e) {
                    getLogger().error(e);
                }
            });
        }
    }

    /**
     * Writes the bare number, replacing the start text set by showLoader. Example: 42 becomes the
     * text 42.
     */
    public void setTextOfPercentView(final int currentValue) {
        if (loaderWrapper == null) {
            getLogger().error("Abbruch, da loaderWrapper null.");
        } else {
            loaderWrapper.post(() -> {
                try {
                    if (loaderPercent != null) {
                        loaderPercent.setText("" + String.valueOf(currentValue));
                    }
                } catch (Exception e) {
                    getLogger().error(e);
                }
            });
        }
    }

    /**
     * An exception leaves isToast false, so a later call tries again.
     */
    public void showToastToUser() {
        if (loaderWrapper == null) {
            getLogger().error("Abbruch, da loaderWrapper null.");
        } else {
            if (!isToast) {
                try {
                    // The bibliothek_reg placeholder is replaced the same way as in the preview
                    // text.
                    String loaderString = StringUtilities.replaceStringPattern(getToastMessage(loaderWrapper.getContext()), "bibliothek_reg", loaderWrapper.getContext().getString(R.string.final_name_bibliothek));
                    SystemInterface.showToast(loaderWrapper.getContext(), loaderString, Toast.LENGTH_LONG);
                    isToast = true;
                } catch (Exception e) {
                    getLogger().error(e);
                }
            }
        }
    }

    /**
     * Picks the message by the type of the e-paper open in an EreaderActivity: Ausgabe (any case)
     * or an unknown type gives the issue text, and Prospekt gives the brochure text. Any other
     * context, or an exception while reading the type, falls back to the issue text. A null
     * context yields an empty string.
     */
    private String getToastMessage(Context context) {
        getLogger().debug("getToastMessage ( " + context + " )");
        String message = "";
        if (context != null) {
            try {
                if (context instanceof EreaderActivity) {
                    EreaderActivity act = (EreaderActivity) context;
                    EreaderFlipController con = act.getEreaderController();
                    // A null anywhere in this call chain throws, is caught below, and leads to the
                    // fallback message.
                    String type = con.getEcontroller().getEpaper().getEpaperData().getType();
                    if ("Ausgabe".equalsIgnoreCase(type)) {
                        message = context.getString(R.string.epaper_download_finished);
                    } else if ("Prospekt".equalsIgnoreCase(type)) {
                        message = context.getString(R.string.brochure_download_finished);
                    } else {
                        // Als Fallback nehmen wir die Variante für die Ausgabe
                        message = context.getString(R.string.epaper_download_finished);
                    }
                    return message;
                }
            } catch (Exception e) {
                getLogger().error("Konnte die Message für den Toast innerhalb des eReaders nicht erstellen: " + e);
            }
            // Als Fallback nehmen wir die Variante für die Ausgabe
            message = context.getString(R.string.epaper_download_finished);
        }
        return message;
    }
}
