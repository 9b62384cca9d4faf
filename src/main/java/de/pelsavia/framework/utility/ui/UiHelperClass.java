/*
 * Bundles small Android UI helpers that mostly tolerate null arguments. Visibility, typeface and
 * text changes are posted to the main looper so callers on any thread can use them, while the
 * layout, colour and dialog helpers act directly on the caller's thread. Orientation handling is a
 * boolean extra on an Intent: forceUnspecifiedOrientation writes it, getForcedOrientation reads it
 * back, and setOrientation consults it only to choose a log message. Most null targets are logged
 * or ignored instead of dereferenced.
 */
package de.pelsavia.framework.utility.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.Preference;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.pelsavia.framework.core.Logger;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.BuildInfo;
import de.pelsavia.framework.utility.device.Device;

/**
 * Extends BasicClass, whose getLogger() supplies the logger for most methods here; a few methods
 * fetch a logger for UiHelperClass directly instead.
 */
public class UiHelperClass extends BasicClass {

    public void hideView (View view) {
        if (view == null) {
            getLogger().debug("Die view war null");
        } else {
            // Posting to the main looper lets this be called from a background thread, and the
            // change is applied after the method returns. INVISIBLE hides the view but keeps its
            // layout space.
            new Handler(Looper.getMainLooper()).post(() -> view.setVisibility(View.INVISIBLE));
        }
    }

    public void showView (View view) {
        if (view == null) {
            getLogger().debug("Die view war null");
        } else {
            new Handler(Looper.getMainLooper()).post(() -> view.setVisibility(View.VISIBLE));
        }
    }

    public void goneView (View view) {
        if (view == null) {
            getLogger().debug("Die view war null");
        } else {
            // GONE, unlike INVISIBLE in hideView, also releases the view's space in the layout.
            new Handler(Looper.getMainLooper()).post(() -> view.setVisibility(View.GONE));
        }
    }

    public void setWidthAndHeight(@Nullable View v, int w, int h) {
        if (v == null) {
            getLogger().error("View ist null");
        } else {
            // A value of -1 leaves that dimension unchanged, so (200, -1) sets only the width.
            // MATCH_PARENT is also -1, so it cannot be applied through this method.
            final boolean WEI = w != -1;
            final boolean HEI = h != -1;

            // Sizes are applied only when Device reports a smartphone. On other devices the call
            // has no effect.
            if (Device.getInstance().isSmartphone()) {
                if (HEI) v.getLayoutParams().height = h;
                if (WEI) v.getLayoutParams().width = w;
            }
        }
    }

    public void setOrientation(Activity act) {
        if (act == null) {
            getLogger().panic("Fehler beim Setzen des Orientation-Modus: act -> " + act);
        } else {

            // Neither branch changes the activity; the forced-orientation flag only selects which
            // debug message is logged.
            if (getForcedOrientation(act.getIntent())) {
                getLogger().debug("Es wird die System-Default-Ausrichtung genommen");
            } else {
                getLogger().debug("Es wird die Syste-Default-Ausrichtung - Block 2 - genommen");
            }
        }
    }

    /**
     * forceUnspecifiedOrientation sets attribute whether the default orientation should be overwritten or not
     */
    public void forceUnspecifiedOrientation (@Nullable Intent intent, boolean enable) {
        if(intent == null) {
            getLogger().error("Konnte die Ausrichtung nicht auf dem Intent setzen");
        } else {
            // The key must match the one read in getForcedOrientation exactly, spelling included.
            intent.putExtra("forcedOrientaion", enable);
        }
    }

    public boolean getForcedOrientation (@Nullable Intent intent) {

        boolean ret = false;
        if(intent == null) {
            getLogger().error("Konnte die gewünschte Ausrichtung nicht auslesen.");
        } else {
            // Returns false when the extra was never set.
            ret = intent.getBooleanExtra("forcedOrientaion", false);
        }
        return ret;
    }

    public void requestLayoutOnGlobalLayoutEvent(@Nullable View view) {
        requestLayoutOnGlobalLayoutEvent(view, 0);
    }

    public void requestLayoutOnGlobalLayoutEvent(@Nullable View view, int delay) {
        // view may be null inside this lambda. The three-argument overload checks view first, so
        // in that case the lambda is never run.
        requestLayoutOnGlobalLayoutEvent(view, () -> view.requestLayout(), delay);
    }


    /**
     * @param view view
     * @param delay milliseconds
     */
    public void requestLayoutOnGlobalLayoutEvent(@Nullable final View view, @Nullable Runnable run, int delay) {

        if (view == null || run == null) {
            Logger.getLogger(UiHelperClass.class).error("Fehler beim Adden eines requestLayoutOnGlobalLayoutEventDelayed: view --> " + view);

        } else {

            final ViewTreeObserver vtObserver = view.getViewTreeObserver();

            // The listener fires on the next global layout pass of the view's tree, schedules run
            // once and then unregisters itself, so later layout passes do not repeat it.
            vtObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    // delay is in milliseconds. A delay of 0 still queues run on the view's
                    // message queue rather than running it inside the layout callback.
                    view.postDelayed(run, delay);

                    // Check for Android API Level
                    boolean nutte = android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN;

                    // Below API 16 only the older removeGlobalOnLayoutListener exists. Both
                    // branches remove this same listener.
                    if (nutte) {
                        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        // API Level 16+
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    }
                }
            });
        }
    }

    public void removeViews (@Nullable ViewGroup parent) {
        if (parent == null) {
            Logger.getLogger(UiHelperClass.class).error("Fehler beim Removen der Childs: parent -> " + parent);
        } else {
            parent.removeAllViews();
        }
    }

    public void setCustomFont(@Nullable TextView txt, @Nullable Typeface typeFace) {
        if (txt != null && typeFace != null) {
            // Posted to the main looper like the visibility helpers. A null TextView or Typeface
            // is ignored without logging.
            new Handler(Looper.getMainLooper()).post(() -> txt.setTypeface(typeFace));
        }
    }

    public void setColorOnProgressbarCircle(ProgressBar pb, String color) {
        if (pb != null) {
            // Color.parseColor accepts strings such as "#FF0000" and throws
            // IllegalArgumentException for strings it cannot parse. MULTIPLY tints the spinner's
            // indeterminate drawable.
            pb.getIndeterminateDrawable().setColorFilter(Color.parseColor(color), PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * nullSave
     */
    public void setColorOnPreferenceSummary(@Nullable Preference pref, int color) {
        CharSequence sum;

        if(pref != null) {
            // getSpannable returns null for a null summary, so in that case the preference is left
            // untouched.
            if (null != (sum = getSpannable(pref.getSummary(), color))) {
                pref.setSummary(sum);
            }
        }
    }

    /** * nullSave */
    public void setColorOnPreferenceTitle(@Nullable Preference pref, int color) {
        CharSequence title;

        if(pref != null) {
            if (null != (title = getSpannable(pref.getTitle(), color))) {
                pref.setTitle(title);
            }
        }
    }

    /**
     * Wraps the text in a SpannableString with one foreground-colour span over its whole length,
     * so "Abc" gets a span from 0 to 3. A null input gives a null result.
     */
    private CharSequence getSpannable(@Nullable CharSequence txt, int color) {
        if(txt == null) {
            return null;
        } else {
            CharSequence ret;

            Spannable spanText = new SpannableString(txt);
            spanText.setSpan(new ForegroundColorSpan(color), 0, spanText.length(), 0);

            ret = spanText;

            return ret;
        }
    }

    public void setColorOnDrawable(Drawable d, int color) {
        if (d != null) {
            // mutate() gives this drawable its own state, so the filter does not tint other
            // drawables loaded from the same resource.
            d.mutate().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * styleResId == null für Default
     */
    public AlertDialog.Builder getAlertDialogBuilder(Context context, @Nullable Integer styleResId) {

        AlertDialog.Builder builder = null;

        // With a null context the method returns null, so callers must check the result.
        if(context == null) {

        } else {
            if (styleResId == null) {

                builder = new AlertDialog.Builder(context);

            } else {
                // styleResId is a theme resource passed to the two-argument AlertDialog.Builder
                // constructor.
                builder = new AlertDialog.Builder(context, styleResId);
            }
        }
        return builder;
    }

    public void setTextOnTextView(TextView tv, String msg) {
        if (tv != null && msg != null) {
            // Posted to the main looper. A null TextView or message is ignored.
            new Handler(Looper.getMainLooper()).post(() -> tv.setText(msg));
        }
    }

    /** wrapper method zum deprecated Werden von @method getResourcs().getColor()*/
    public int getColor(Context context, int resId) {
        // When the version reported by BuildInfo is M (API 23) or later, the theme-aware getColor
        // overload is used with a null theme. Older versions use the single-argument form.
        if (new BuildInfo().getAndroidVersion() >= Build.VERSION_CODES.M) {
            return context.getResources().getColor(resId, null);
        } else {
            // Erzeugt Warnung für deprecated Methode
            return context.getResources().getColor(resId);
        }
    }
}
