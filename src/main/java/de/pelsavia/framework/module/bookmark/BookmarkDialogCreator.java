/*
 * Shows a dialog that lets the user save a copy of an existing bookmark under an edited
 * description. The new bookmark keeps the entry's epaper id and page and gets the current time. It
 * goes to the front of the adapter's list at once and is then written to the database on a
 * background thread. Once the insert callback supplies the row id, and if syncing is ready, the
 * bookmark is created on the server. The returned sync id is then stored in ep_bo_synced of that
 * row. An empty description only shows a toast.
 */
package de.pelsavia.framework.module.bookmark;

import android.content.Context;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.Json;
import de.pelsavia.framework.utility.SystemInterface;
import de.pelsavia.framework.utility.UtilsMap;
import de.pelsavia.framework.utility.ui.AlertDialogHandler;
import de.pelsavia.framework.utility.ui.UiHelperClass;
import de.pelsavia.webapp.fnp.R;

import java.util.List;
import java.util.Map;

/**
 * Stellt einige Methoden für die Anzeige eines AlertDialogs bereit
 */
public class BookmarkDialogCreator extends BasicClass {


    /**
     * Needs all three arguments to be non-null. Otherwise nothing is shown and a panic is logged
     * with the three values.
     */
    protected void show(BookmarkAdapter adapter, List<Bookmark> bookmarks, Bookmark entryBookmark) {
        if (adapter != null && bookmarks != null && entryBookmark != null) {
            final Context context = adapter.getContext();

            LayoutInflater layoutInflaterAndroid = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The layout is inflated with no parent because the dialog takes it as its content
            // view through setView below.
            View root = layoutInflaterAndroid.inflate(R.layout.bookmark_element_entry_dialog, null);
            AlertDialog.Builder alertDialogBuilder = new UiHelperClass().getAlertDialogBuilder(context, R.style.Theme_MaterialDialog);
            alertDialogBuilder.setView(root);

            final AppCompatEditText userInput = (AppCompatEditText) root.findViewById(R.id.userInput);
            // The field starts with the entry's description, so the user edits that text instead
            // of typing a new one.
            userInput.setText(entryBookmark.getDescription(), TextView.BufferType.EDITABLE);

            alertDialogBuilder.setNegativeButton("Abbrechen", (dialog, which) -> {
                dialog.dismiss();
            }).setPositiveButton("Hinzufügen", generateListener(adapter, bookmarks, entryBookmark, userInput));

            AlertDialog alertDialog = alertDialogBuilder.create();

            // The button text colour is set after create() and before show().
            AlertDialogHandler.setTextColorOnDialogButtons(alertDialog);
            alertDialog.show();
        } else {
            getLogger().panic("Kann Dialog nicht anzeigen, da adapter -> " + adapter + ", entryBookmark --> " + entryBookmark + ", bookmarks --> " + bookmarks);
        }
    }

    private DialogInterface.OnClickListener generateListener(BookmarkAdapter adapter, List<Bookmark> bookmarks, Bookmark entryBookmark, EditText userInput) {
        return (dialog, which) -> {
            String finalBookmarkDescription = String.valueOf(userInput.getText());
            if (!finalBookmarkDescription.isEmpty()) {
                // Only epaper id and page are copied from the entry bookmark. The description
                // comes from the input and the time is now. The id stays unset until the insert
                // callback delivers it.
                Bookmark b = new Bookmark(entryBookmark.getEpaperId(), entryBookmark.getEpaperPage(), new BookmarkTime().getCurrentTime(), finalBookmarkDescription);
                // Index 0 puts the newest bookmark first. The list and the UI change before the
                // database write has happened.
                bookmarks.add(0, b);
                adapter.notifyDataSetChanged();
                dialog.dismiss();
                // Of the callback's methods, only insert does any work. The others are left empty
                // on purpose for this call.
                saveBookmarkToDb(adapter.getContext().getApplicationContext(), b, new BookmarkDBCallback() {
                    @Override
                    public void update() {

                    }

                    @Override
                    public void delete(int lines) {

                    }

                    @Override
                    public void select(List<Bookmark> bookmarks) {

                    }

                    @Override
                    public void insert(long id) {
                        // The row id is kept at once, so that deleting the bookmark hits its row.
                        // The remote create only starts after the local insert has returned it.
                        b.setId(id);
                        // Syncing requires a login and a stored allowance of "true". Otherwise
                        // ep_bo_synced is not written here.
                        if (new BookmarkSyncer().readyToSync()) {
                            new BookmarkWebService(response -> {
                                if (response != null && response.getData() != null) {
                                    Map<String, Object> result = new Json().decode(response.getData().toString());
                                    getLogger().info(response.getData());

                                    // The sync id is read from data.id of the decoded response. If
                                    // it is missing, the local row is left as it is.
                                    Integer syncId = UtilsMap.getInt("data", "id", result);
                                    if (syncId != null) {
                                        ContentValues values = new ContentValues();
                                        values.put("ep_bo_synced", syncId);
                                        // The filter matches the local row by the ep_bo_id set
                                        // just above. The update is passed no callback.
                                        String filter = "ep_bo_id=" + String.valueOf(b.getId());
                                        BookmarkDbContract.updateBookmark(adapter.getContext(), values, filter, null);
                                    }
                                }
                            }
                            ).createBookmark(b.getEpaperId(), b.getEpaperPage(), b.getDescription());
                        }
                    }

                    @Override
                    public void count(long count) {

                    }
                });
            } else {
                SystemInterface.showToast(adapter.getContext(), "Die Lesezeichen-Bezeichnung darf nicht leer sein", Toast.LENGTH_SHORT);
            }
        };
    }


    /**
     * Abspeicherung des Lesezeichens innerhalb der Datenbank.
     */
    private void saveBookmarkToDb(Context context, Bookmark bookmark, BookmarkDBCallback callback) {
        // The insert runs on a new thread so the click handler returns at once instead of waiting
        // for the database.
        new Thread(() -> {
            BookmarkDbContract.insertBookmark(context, bookmark, callback);
        }).start();
    }
}
