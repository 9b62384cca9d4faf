/*
 * Runs the e-paper search in two steps. The dialog reads a search term and passes it to the flip
 * controller's openSearchLayer with mediaID -1. openSearchLayer here either shows the search layer
 * for the term or, for a concrete mediaID, jumps to the mapped PDF page and searches only that
 * file. Both methods do nothing when the controller, or any object they read from it, is null.
 */
package de.pelsavia.framework.module.ereader.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import de.pelsavia.framework.module.ereader.data.EpaperController;
import de.pelsavia.framework.module.ereader.data.EpaperDirFactory;
import de.pelsavia.framework.module.ereader.nativeApi.SearchTask;
import de.pelsavia.framework.utility.SystemInterface;
import de.pelsavia.framework.utility.ui.AlertDialogHandler;
import de.pelsavia.framework.utility.ui.UiHelperClass;
import de.pelsavia.webapp.fnp.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class EreaderSearcher {

    public void showSearchInputDialog(EreaderFlipController ereaderFlipController) {
        if (ereaderFlipController != null && ereaderFlipController.getContext() != null) {
            Context context = ereaderFlipController.getContext();

            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The view is inflated with a null parent because the dialog supplies the container.
            @SuppressLint("InflateParams") View promptsView = li.inflate(R.layout.epaper_search_dialog, null);

            AlertDialog.Builder alertDialogBuilder = new UiHelperClass().getAlertDialogBuilder(context, R.style.Theme_MaterialDialog);

            alertDialogBuilder.setView(promptsView);

            AppCompatEditText userInput = (AppCompatEditText) promptsView.findViewById(R.id.search_dialgog_userinput);

            alertDialogBuilder
                    .setCancelable(true)
                    .setNegativeButton("Abbrechen",
                            (dialog, id) -> dialog.dismiss())
                    .setPositiveButton("Suchen",
                            (dialog, id) -> {
                                String searchtxt = String.valueOf(userInput.getText());

                                // Only a non-empty term starts a search; -1 is the mediaID value
                                // that openSearchLayer below treats as "show the search layer"
                                // rather than "jump to a page".
                                if (!searchtxt.isEmpty()) {
                                    ereaderFlipController.openSearchLayer(String.valueOf(userInput.getText()), -1);
                                    dialog.dismiss();
                                } else {
                                    SystemInterface.showToast(context, "Es wurde kein Suchbegriff eingegeben. Bitte erneut versuchen.", Toast.LENGTH_SHORT);
                                    userInput.setText("");
                                }
                            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            AlertDialogHandler.setTextColorOnDialogButtons(alertDialog);
            new UiHelperClass().requestLayoutOnGlobalLayoutEvent(ereaderFlipController.getMainEreaderLayer(), 200);
            alertDialog.show();
        }
    }


    public void openSearchLayer(EreaderFlipController ereaderFlipController, String searchText, Integer mediaID) {
        if(ereaderFlipController != null && ereaderFlipController.getActivity() != null && ereaderFlipController.getMainEreaderLayer() != null && ereaderFlipController.getEcontroller() != null) {
            MainEreaderLayer mainEreaderLayer = ereaderFlipController.getMainEreaderLayer();
            Activity activity = ereaderFlipController.getActivity();
            EpaperController ePaperController = ereaderFlipController.getEcontroller();
            int pdfToOpen;

            // mediaID is unboxed for this comparison, so a null mediaID throws a
            // NullPointerException.
            if(mediaID == -1) {
                mainEreaderLayer.showSearchLayer(searchText, ereaderFlipController);
            } else {
                //Finde die Page mit Hilfe von mediaID
                HashMap<Integer, Integer> mapper = ePaperController.getEpaper().getEpaperData().getMediaToPdfMap();
                // The result is unboxed to int, so a mediaID with no entry in the map throws a
                // NullPointerException here.
                pdfToOpen = mapper.get(mediaID);
                // Closing layers and changing the page run on the UI thread, and the Handler is
                // created there so the delayed search also runs on the main looper, 500 ms after
                // the page move.
                activity.runOnUiThread(() -> {
                    mainEreaderLayer.closeAllLayers();
                    ereaderFlipController.moveToThisPage(ePaperController.getMcurrent(), pdfToOpen);
                    //nötige Wartezeit schätzen in dem die Seite gerendert wird und dann dort die Suche zu starten.
                    new Handler().postDelayed(() -> {
                        ArrayList<String> list = new ArrayList<>();
                        // The list holds exactly one path, the PDF for pdfToOpen in the current
                        // epaper, so SearchTask searches only that file.
                        File pdf = new EpaperDirFactory().getEpaperPdf(ePaperController.getEpaper().getId(), pdfToOpen);
                        list.add(pdf.getAbsolutePath());
                        new SearchTask(list, ereaderFlipController).go(activity, searchText);
                    }, 500);
                });
            }
        }
	}

	
}
