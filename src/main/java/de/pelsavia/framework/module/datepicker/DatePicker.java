/*
 * Opens a native date picker for the web page, limited to the given start and end days and preset
 * to the latest available day. DatePickerValues maps a picked day back to the page's own timestamp
 * string. Days without a timestamp only show a toast; the others load the selectDate JavaScript
 * call into the browser.
 */
package de.pelsavia.framework.module.datepicker;

import android.app.DatePickerDialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import de.pelsavia.framework.module.mainbrowser.skeleton.FcmsBrowser;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.SystemInterface;
import de.pelsavia.framework.utility.web.JavaScriptInvoke;

import java.util.Calendar;

/**
 * Zeigt der Webseite einen nativen Datepicker; der gewählte Tag geht per
 * fcmsLib_Utils_Android.callback('selectDate', zeitstempel) an die Seite zurück.
 */
public class DatePicker extends BasicClass {

    /**
     * Darf aus dem JavaScript-Thread aufgerufen werden; der Dialog öffnet im UI-Thread.
     */
    public void show(final FcmsBrowser webView, final DatePickerValues values) {
        if (webView == null || values == null) {
            getLogger().panic("Konnte den Datepicker nicht öffnen: webView -> " + webView + ", values -> " + values);
            return;
        }
        // Dialogs must be built on the main thread, so the work is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(() -> {
            Calendar initial = Calendar.getInstance();
            initial.setTimeInMillis(values.getLatest());
            DatePickerDialog dialog = new DatePickerDialog(webView.getContext(), (view, year, month, day) -> {
                String timestamp = values.getTimestampOfDay(year, month, day);
                // Null means no issue exists for the picked day, e.g. a day inside the allowed
                // range that is missing from the timestamp list.
                if (timestamp == null) {
                    SystemInterface.showToast(webView.getContext(), "Für diesen Tag ist keine Ausgabe vorhanden.", Toast.LENGTH_SHORT);
                } else {
                    webView.loadUrl(JavaScriptInvoke.selectDate(timestamp));
                }
            }, initial.get(Calendar.YEAR), initial.get(Calendar.MONTH), initial.get(Calendar.DAY_OF_MONTH));
            dialog.getDatePicker().setMinDate(values.getStart());
            dialog.getDatePicker().setMaxDate(values.getEnd());
            dialog.show();
        });
    }
}
