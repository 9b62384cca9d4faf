/*
 * Lists bookmarks in one of two modes: for a single e-paper issue when opened from the reader, or
 * for every issue when opened from the settings. onCreate sets the layout, reads the launch intent
 * to pick the mode and build an entry bookmark, then queries the database through callbacks and
 * fills a BookmarkAdapter on the UI thread. Creating a bookmark first checks the stored count
 * against a configured maximum. Deleting marks the checked rows as deleted in the database and,
 * once syncing is ready, tells the web service for each one. Every navigation back to the reader
 * passes the issue id, the page and InitValues, and then finishes this activity.
 */
package de.pelsavia.framework.module.bookmark;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindString;
import butterknife.BindView;

import de.pelsavia.framework.core.BaseActivity;
import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.module.brochure.presenter.InitValues;
import de.pelsavia.framework.module.ereader.activity.EreaderActivityIntentData;
import de.pelsavia.framework.utility.ResultCode;
import de.pelsavia.framework.utility.SystemInterface;
import de.pelsavia.framework.utility.ui.AlertDialogHandler;
import de.pelsavia.webapp.fnp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookmarkActivity extends BaseActivity {

    @BindView(R.id.bookmark_activity_title)
    TextView title;

    @BindView(R.id.bookmark_delete)
    ImageView delete;

    @BindView(R.id.bookmark_list)
    ListView listView;

    @BindView(R.id.bookmark_edit)
    View edit;

    @BindView(R.id.bookmark_activity_wrapper_counter)
    View wrapper;

    @BindView(R.id.bookmark_activity_counter_text)
    TextView counter;

    /**
     * Null until the first select result arrives. adjustHeader and the create dialog read it
     * directly.
     */
    BookmarkAdapter adapter = null;
    /**
     * Built only in reader mode. Its issue id scopes the query, and it seeds the create dialog and
     * goBack.
     */
    Bookmark entryBookmark = null;
    boolean isSettings = false;
    /**
     * Replaced from the intent's JSON in reader mode. Its page and issue are overwritten just
     * before navigating to the reader.
     */
    private InitValues values = new InitValues();

    @BindString(R.string.bookmark_activity_title_ereader)
    String bookmarkActivityTitleEreader;
    @BindString(R.string.bookmark_activity_title_setting)
    String bookmarkActivityTitleSettings;
    @BindString(R.string.settings_bookmark_max_booksmark_error_title)
    String settingsBookmarkMaxBooksmarkErrorTitle;
    @BindString(R.string.settings_bookmark_max_booksmark_error_message)
    String settingsBookmarkMaxBooksmarkErrorMessage;
    @BindString(R.string.bookmark_delete_dialog_title)
    String deleteDialogTitle;
    @BindString(R.string.bookmark_delete_dialog_message)
    String deleteDialogMessage;
    @BindString(R.string.bookmark_delete_dialog_positive)
    String deleteDialogPos;
    @BindString(R.string.bookmark_delete_dialog_negative)
    String deleteDialogNeg;

    /**
     * getBookmarkData writes to title and initListView to listView, so both run only after the
     * layout is set and super.onCreate has returned.
     */
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.bookmark_activity);
        super.onCreate(savedInstanceState);
        initToolbar();
        getBookmarkData(getIntent());
        initListView();
    }

    /**
     * With no intent or no extras it only logs, so isSettings stays false and entryBookmark stays
     * null.
     */
    private void getBookmarkData(Intent intent) {
        if (intent == null || intent.getExtras() == null) {
            getLogger().error("Intent -> " + intent);
            return;
        }
        // start code 2008: opened from the settings, showing bookmarks of all issues
        if (intent.getExtras().getInt("startCode") == ResultCode.BOOKMARKSETTINGS_ACTIVITY) {
            this.title.setText(bookmarkActivityTitleSettings);
            this.isSettings = true;
        } else {
            // initValues arrives as a JSON string and is parsed into a new InitValues object.
            this.values = new InitValues().toObject(intent.getExtras().getString("initValues"));
            this.title.setText(bookmarkActivityTitleEreader);
            String epaperId = intent.getExtras().getString("ePaperId");
            String epaperPage = intent.getExtras().getString("page");
            String desc = intent.getExtras().getString("description");
            // Only issue, page and description are known here. The timestamp is null, and id and
            // syncedId keep their defaults.
            this.entryBookmark = new Bookmark(epaperId, epaperPage, null, desc);
        }
    }

    private void initListView() {
        final List<Bookmark> bookmarkList = new ArrayList();
        // Hidden until the query result has been placed in the adapter.
        this.listView.setVisibility(View.GONE);
        String query;
        if (isSettings) {
            // Settings mode passes an empty issue id, while reader mode passes the entry's issue
            // id.
            query = BookmarkDbContract.getAllBookmarksQuery("");
        } else {
            query = BookmarkDbContract.getAllBookmarksQuery(entryBookmark.getEpaperId());
        }

        // Only select matters for a read query, so the other callbacks are left empty.
        BookmarkDbContract.select(this, query, new BookmarkDBCallback() {
            @Override
            public void insert(long id) {
            }

            @Override
            public void update() {
            }

            @Override
            public void delete(int count) {
            }

            @Override
            public void select(List<Bookmark> result) {
                // A null or empty result shows a mode-specific toast. The code still goes on to
                // install an empty adapter, so the list and its buttons appear anyway.
                if (result == null || result.isEmpty()) {
                    if (!isSettings) {
                        SystemInterface.showToast(BookmarkActivity.this, "Es sind noch keine Lesezeichen für diese Ausgabe vorhanden.", 1);
                    } else {
                        SystemInterface.showToast(BookmarkActivity.this, "Es sind noch keine Lesezeichen vorhanden.", 1);
                    }
                }
                if (result != null) {
                    for (Bookmark item : result) {
                        bookmarkList.add(item);
                    }
                }
                // Adapter and view changes are posted to the UI thread. The delete listener is
                // attached only here, so the delete button does nothing before the first result.
                runOnUiThread(() -> {
                    adapter = new BookmarkAdapter(BookmarkActivity.this, bookmarkList, isSettings);
                    listView.setAdapter(adapter);
                    setClickListenerOnDelete();
                    listView.setVisibility(View.VISIBLE);
                    // The edit button appears only in reader mode, where an entryBookmark exists
                    // to create from.
                    if (!isSettings) {
                        edit.setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            public void count(long count) {
            }
        });
    }

    /**
     * While bookmarks are checked, the first back press only clears the selection, and a later
     * press leaves the activity.
     */
    public void onBackPressed() {
        if (!resetHeader()) {
            super.onBackPressed();
        }
    }

    /**
     * Returns true when the counter wrapper is visible, which adjustHeader arranges whenever the
     * adapter counts checked items. In that case it also clears the adapter's checked list.
     */
    private boolean resetHeader() {
        if (wrapper.getVisibility() == View.VISIBLE) {
            if(adapter!=null) {
                adapter.clearCheckedList();
            }
            return true;
        }
        return false;
    }

    public void createBookmarkEntry(View v) {
        // Clears any selection first, then lets the asynchronous count decide which dialog to
        // show. Both dialogs are posted to the main looper.
        resetHeader();
        BookmarkDbContract.currentBookmarkCount(this, new BookmarkDBCallback() {
            @Override
            public void insert(long id) {
            }

            @Override
            public void update() {
            }

            @Override
            public void delete(int count) {
            }

            @Override
            public void select(List<Bookmark> result) {
            }

            @Override
            public void count(long count) {
                int maxSetting = FcmsProperties.getInstance().getInt("bookmark.maxCount");
                // The configured maximum counts as full. With maxCount 20, a count of 20 shows the
                // error dialog and 19 opens the create dialog.
                if (count >= maxSetting) {
                    new Handler(Looper.getMainLooper()).post(() -> AlertDialogHandler.getSimpleAlertDialog(BookmarkActivity.this, settingsBookmarkMaxBooksmarkErrorTitle, settingsBookmarkMaxBooksmarkErrorMessage, "OK", null).show());
                } else {
                    new Handler(Looper.getMainLooper()).post(() -> new BookmarkDialogCreator().show(adapter, adapter.getBookmarks(), entryBookmark));
                }
            }
        });
    }

    /**
     * Puts issue and page both into the map and into the InitValues JSON, so the started activity
     * gets them either way. A null bookmark is logged and nothing starts.
     */
    protected void openInNewEreaderInstance(Bookmark bookmark) {
        getLogger().debug("openInNewEreaerInstance ( " + bookmark + " )");
        if (bookmark == null) {
            getLogger().panic("Konnte nicht in den Ereader wechseln, da bookmark -> " + bookmark);
            return;
        }
        Map<String, String> data = new HashMap();
        data.put("ePaperId", bookmark.getEpaperId());
        data.put("ePaperPage", bookmark.getEpaperPage());
        this.values.setInitPage(bookmark.getEpaperPage()).setePaperId(bookmark.getEpaperId());
        data.put("initValues", this.values.toJsonString());
        BaseActivity.startActivity(this, ResultCode.BOOKMARK_ACTIVITY, ResultCode.MAINBROWSER_ACTIVITY, data);
        finish();
    }

    /**
     * Toggles between the title and the selection counter. With 0 checked the title shows; with 3
     * checked the wrapper shows and the counter reads "3".
     */
    protected void adjustHeader() {
        if (adapter.getCounter() == 0) {
            getUiHelper().hideView(wrapper);
            getUiHelper().showView(title);
        } else {
            getUiHelper().showView(wrapper);
            getUiHelper().hideView(title);
            counter.setText(String.valueOf(adapter.getCounter()));
        }
        listView.requestLayout();
    }

    final void setClickListenerOnDelete() {
        // The negative button only clears the selection. The positive button removes every checked
        // bookmark and then clears the header.
        delete.setOnClickListener(v -> AlertDialogHandler.getExtendedAlertDialog(delete.getContext(), deleteDialogTitle, deleteDialogMessage, deleteDialogNeg, deleteDialogPos, (dialog, id) -> {
            resetHeader();
            dialog.dismiss();
        }, (dialog, id) -> {
            // Loops over a copy so that adapter.remove can change the adapter's own list during
            // the loop.
            for (Bookmark item:new ArrayList<>(adapter.getBookmarks())) {
                if (item.isChecked()) {
                    item.setIsChecked(false);
                    adjustHeader();
                    // Must come before deleteBookmarks, which writes getDeleted() into the
                    // database row.
                    item.setDeleted("1");
                    adapter.remove(item);
                    deleteBookmarks(item);
                }
            }
            resetHeader();
            dialog.dismiss();
        }).show());
    }

    /**
     * Marks the row deleted by updating ep_bo_deleted instead of removing it. Only after that
     * update succeeds does it read the row's sync field and ask the web service to delete the
     * bookmark under its synced id.
     */
    private void deleteBookmarks(Bookmark bookmark) {
        ContentValues values = new ContentValues();
        values.put("ep_bo_deleted", bookmark.getDeleted());
        // The id is a long, so the concatenated where clause holds only digits.
        String where = "ep_bo_id=" + String.valueOf(bookmark.getId());
        BookmarkDbContract.updateBookmark(this, values, where, new BookmarkDBCallback() {
            @Override
            public void insert(long id) {
            }

            @Override
            public void update() {
                String query = BookmarkDbContract.getBookmarkSyncFieldQuery(bookmark.getId());
                BookmarkDbContract.select(BookmarkActivity.this, query, new BookmarkDBCallback() {
                    @Override
                    public void insert(long id) {
                    }

                    @Override
                    public void update() {
                    }

                    @Override
                    public void delete(int count) {

                    }

                    @Override
                    public void select(List<Bookmark> result) {
                        if (result != null && !result.isEmpty()) {
                            for (Bookmark book : result) {
                                if (book != null) {
                                    // Checked for each result row. When syncing is not ready,
                                    // nothing is sent and only the local flag changes.
                                    if (new BookmarkSyncer().readyToSync()) {
                                        new BookmarkWebService(null).deleteBookmark(book.getSyncedId());
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void count(long count) {

                    }
                });
            }

            @Override
            public void delete(int count) {
            }

            @Override
            public void select(List<Bookmark> list) {
            }

            @Override
            public void count(long count) {
            }
        });
    }

    /**
     * A non-numeric page falls back to page 1 here, as in goBack.
     */
    protected void goBackToParent(Bookmark bookmark) {
        getLogger().debug("goBackToParent ( " + bookmark + " )");
        if (bookmark == null) {
            getLogger().panic("Fehler beim Öffnen eines Bookmarks");
        } else {
            // values first takes the raw page string. The catch overwrites it with "1", so that it
            // matches the page number passed, for example for the page "12a".
            this.values.setInitPage(bookmark.getEpaperPage());
            try {
                startEreaderActivity(new EreaderActivityIntentData().get(bookmark.getEpaperId(), null, Integer.parseInt(bookmark.getEpaperPage()), this.values));
            } catch (NumberFormatException e) {
                this.values.setInitPage("1");
                startEreaderActivity(new EreaderActivityIntentData().get(bookmark.getEpaperId(), null, 1, this.values));
                getLogger().error(e);
            }
            finish();
        }
    }

    public void goBack() {
        // Settings mode, or a missing entry bookmark, just finishes with no explicit return to the
        // reader. Unlike goBackToParent, this fallback leaves the page in values unchanged.
        if (!this.isSettings && this.entryBookmark != null) {
            try {
                startEreaderActivity(new EreaderActivityIntentData().get(this.entryBookmark.getEpaperId(), null, Integer.parseInt(this.entryBookmark.getEpaperPage()), this.values));
            } catch (NumberFormatException e) {
                startEreaderActivity(new EreaderActivityIntentData().get(entryBookmark.getEpaperId(), null, 1, this.values));
                getLogger().error(e);
            }
        }
        finish();
    }

    protected void startEreaderActivity(Map<String, String> intentData) {
        // A null map is logged and skipped, but callers still finish this activity afterwards.
        if (intentData == null) {
            getLogger().panic("Konnte keinen expliziten Rücksprung zur EreaderActivity vollziehen.");
            return;
        }
        BaseActivity.startActivity(this, ResultCode.BOOKMARK_ACTIVITY, ResultCode.EREADER_ACTIVITY, intentData);
    }
}
