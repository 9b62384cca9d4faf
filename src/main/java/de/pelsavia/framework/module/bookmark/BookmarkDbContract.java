/*
 * Defines the bookmark table, builds the SQL strings used to read it, and runs inserts, updates,
 * counts, selects and deletes against the database from BookmarkDbHelper. A deleted flag of 1
 * hides a row from the list, count and unsynced queries, while getAllDeletedBookmarksQuery returns
 * only such rows. Insert, update, count, select and printTable each start a new thread and report
 * through a BookmarkDBCallback on that thread, whereas delete runs on the calling thread. The
 * static synchronized modifier serializes only the start of each operation; the work on the
 * spawned threads runs outside that lock.
 */
package de.pelsavia.framework.module.bookmark;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import de.pelsavia.framework.core.Logger;

import java.util.ArrayList;
import java.util.List;

public abstract class BookmarkDbContract
{
    public static final String TABLE_BOOKMARK_ENTRIES = "bookmark_entries";

    /**
     * Builds a full-row lookup by primary key, with the long id placed into the SQL text; for
     * example, 42 gives "... WHERE ep_bo_id==42;".
     */
    public static String getBookmarkSyncFieldQuery(long bookmarkId)
    {
        return "SELECT * FROM " + TABLE_BOOKMARK_ENTRIES + " WHERE " + Column.EP_BO_ID + "==" + (bookmarkId) + ";";
    }

    /**
     * Uses the same filter as getBookmarkSyncFieldQuery but selects only the synced column.
     * Passing its result to select would make that method's getColumnIndexOrThrow calls throw, and
     * the error would only be logged.
     */
    public static String getSyncFieldQuery(long bookmarkId)
    {
        return "SELECT " + Column.EP_BO_SYNCED + " FROM " + TABLE_BOOKMARK_ENTRIES + " WHERE " + Column.EP_BO_ID + "==" + (bookmarkId) + ";";
    }

    public static String getAllBookmarksQuery(String epaperId)
    {
        // A null or empty epaperId drops the paper filter and returns every non-deleted row;
        // otherwise the id is placed into the comparison as given. Both forms sort by the text of
        // the created column in descending order.
        return (epaperId != null && !epaperId.isEmpty()) ? "SELECT * FROM " + TABLE_BOOKMARK_ENTRIES + " WHERE " + Column.EP_BO_EPAPER_ID + "==" + (epaperId) + " AND  " + Column.EP_BO_DELETED + "!=1 ORDER BY " + Column.EP_BO_EPAPER_CREATED + " DESC;" : "SELECT * FROM " + TABLE_BOOKMARK_ENTRIES + " WHERE " + Column.EP_BO_DELETED + "!=1 ORDER BY " + Column.EP_BO_EPAPER_CREATED + " DESC;";
    }

    public static String getAllNotSyncedBookmarksQuery()
    {
        // A synced value of 0 marks a row as not yet synced. 0 is also the column default. Rows
        // deleted before their first sync are not created remotely.
        return "SELECT * FROM " + TABLE_BOOKMARK_ENTRIES + " WHERE " + Column.EP_BO_SYNCED + "==" + String.valueOf(0) + " AND " + Column.EP_BO_DELETED + "!=1;";
    }

    public static String getAllDeletedBookmarksQuery()
    {
        // Returns every flagged row regardless of its synced value.
        return "SELECT * FROM " + TABLE_BOOKMARK_ENTRIES + " WHERE " + Column.EP_BO_DELETED + "==1;";
    }

    /**
     * INTEGER PRIMARY KEY makes ep_bo_id an alias of SQLite's rowid, so inserts that omit it get a
     * generated id. The five text columns are NOT NULL, so an insert with any of them null fails.
     * Deleted and synced default to 0.
     */
    public static String createTable()
    {
        return "CREATE TABLE IF NOT EXISTS "
                + TABLE_BOOKMARK_ENTRIES
                + " (" + Column.EP_BO_ID + " INTEGER PRIMARY KEY,"
                + Column.EP_BO_EPAPER_ID + " TEXT NOT NULL,"
                + Column.EP_BO_EPAPER_PAGE + " TEXT NOT NULL,"
                + Column.EP_BO_EPAPER_CREATED + " TEXT NOT NULL,"
                + Column.EP_BO_EPAPER_EDITED + " TEXT NOT NULL,"
                + Column.EP_BO_EPAPER_DESCRIPTION + " TEXT NOT NULL,"
                + Column.EP_BO_DELETED + " INTEGER DEFAULT 0,"
                + Column.EP_BO_SYNCED + " INTEGER DEFAULT 0 );";
    }

    ///////// QUERIES /////////

    public static synchronized void insertBookmark(final Context context, final Bookmark bookmark, final BookmarkDBCallback callback)
    {
        // A null context or bookmark is only logged, and the callback is never invoked.
        if(context == null || bookmark == null)
        {
            getLogger().panic("Kein Schreibzugriff, da context -> " + context + ", bookmark -> " + bookmark);
        }
        else
        {
            // The write happens on a new thread, so insertBookmark returns before the row exists
            // and the callback runs off the caller's thread.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        SQLiteDatabase db = BookmarkDbHelper.getInstance(context).getWritableDatabase();
                        ContentValues values = new ContentValues();
                        values.put(BookmarkDbContract.Column.EP_BO_EPAPER_ID, bookmark.getEpaperId());
                        values.put(BookmarkDbContract.Column.EP_BO_EPAPER_PAGE, bookmark.getEpaperPage());
                        values.put(BookmarkDbContract.Column.EP_BO_EPAPER_CREATED, bookmark.getCreated());
                        // The edited column starts out equal to the created value, because the
                        // bookmark's created text is written to both columns.
                        values.put(BookmarkDbContract.Column.EP_BO_EPAPER_EDITED, bookmark.getCreated());
                        values.put(BookmarkDbContract.Column.EP_BO_EPAPER_DESCRIPTION, bookmark.getDescription());
                        // The bookmark's syncedId is stored in the synced column; a value of 0
                        // keeps the row in the unsynced query.
                        values.put(BookmarkDbContract.Column.EP_BO_SYNCED, bookmark.getSyncedId());

                        // SQLiteDatabase.insert returns the new rowid, or -1 when the insert fails
                        // (for example, a null in a NOT NULL column). That value is passed to the
                        // callback unchanged.
                        long id = db.insert(TABLE_BOOKMARK_ENTRIES, "null", values);

                        if(callback != null)
                        {
                            callback.insert(id);
                        }
                    }
                    catch (Exception e)
                    {
                        getLogger().panic(e);
                    }
                }
            }).start();
        }
    }

    public static synchronized void updateBookmark(final Context context, final ContentValues values, final String filter, final BookmarkDBCallback callback)
    {
        // The filter is a raw WHERE clause with no bound arguments, and a null filter is refused
        // here, so update is never asked to touch every row.
        if(context == null || values == null || filter == null)
        {
            getLogger().panic("Kein Update-Zugriff, da context -> " + context + ", values -> " + values + ", filter -> " + filter);
        }
        else
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        SQLiteDatabase db = BookmarkDbHelper.getInstance(context).getWritableDatabase();
                        // The affected row count is only logged. callback.update receives no
                        // arguments, so the callback cannot tell whether any row matched.
                        int update = db.update(BookmarkDbContract.TABLE_BOOKMARK_ENTRIES, values, filter, null);
                        getLogger().info("Von dem Update sind " + update + " Einträge betroffen");
                        if(callback != null)
                        {
                            callback.update();
                        }
                    }
                    catch (Exception e)
                    {
                        getLogger().panic(e);
                    }
                }
            }).start();
        }
    }

    public static synchronized void currentBookmarkCount(final Context context, final BookmarkDBCallback callback)
    {
        if(context == null)
        {
            getLogger().panic("Kein Count-Zugruff, da context -> " + context);
        }
        else
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // Counts rows whose deleted flag is not 1, which are the same rows that
                        // getAllBookmarksQuery returns without a paper filter.
                        long count = DatabaseUtils.queryNumEntries(BookmarkDbHelper.getInstance(context).getReadableDatabase(), BookmarkDbContract.TABLE_BOOKMARK_ENTRIES, BookmarkDbContract.Column.EP_BO_DELETED + " != 1");
                        if(callback != null)
                        {
                            callback.count(count);
                        }
                    }
                    catch (Exception e)
                    {
                        getLogger().panic(e);
                    }
                }
            }).start();
        }
    }

    public static synchronized void select(final Context context, final String rawQuery, final BookmarkDBCallback callback)
    {
        if(context == null || rawQuery == null)
        {
            getLogger().panic("Kein Select-Zugriff, da context -> " + context + ", rawquery -> " + rawQuery);
        }
        else
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        SQLiteDatabase db = BookmarkDbHelper.getInstance(context).getReadableDatabase();
                        // The query must return the six columns read below by name, so it fits the
                        // SELECT * queries of this contract. The edited and deleted columns are
                        // not read into the Bookmark.
                        Cursor c = db.rawQuery(rawQuery, null);
                        List<Bookmark> result = new ArrayList<Bookmark>();
                        while(c.moveToNext())
                        {
                            Bookmark b = new Bookmark(c.getInt(c.getColumnIndexOrThrow(BookmarkDbContract.Column.EP_BO_ID)),
                                                    c.getString(c.getColumnIndexOrThrow(BookmarkDbContract.Column.EP_BO_EPAPER_ID)),
                                                    c.getString(c.getColumnIndexOrThrow(BookmarkDbContract.Column.EP_BO_EPAPER_PAGE)),
                                                    c.getString(c.getColumnIndexOrThrow(BookmarkDbContract.Column.EP_BO_EPAPER_CREATED)),
                                                    c.getString(c.getColumnIndexOrThrow(BookmarkDbContract.Column.EP_BO_EPAPER_DESCRIPTION)),
                                                    c.getInt(c.getColumnIndexOrThrow(BookmarkDbContract.Column.EP_BO_SYNCED)));
                            result.add(b);
                        }
                        // The cursor is closed before the callback runs. If reading throws, the
                        // exception is logged and the callback is not called.
                        c.close();
                        if(callback != null)
                        {
                            callback.select(result);
                        }
                    }
                    catch (Exception e)
                    {
                        getLogger().panic(e);
                    }
                }
            }).start();
        }
    }

    public static synchronized void delete(final Context context, final String where, final String[] whereArgs, final BookmarkDBCallback callback)
    {
        // Unlike the other operations, this runs on the calling thread, and database exceptions
        // are not caught here. A null where deletes every row, and whereArgs fill the ?
        // placeholders in where.
        if(context == null)
        {
            getLogger().panic("Kein Delete-Zugriff, da context -> " + context);
        }
        else
        {
            SQLiteDatabase db = BookmarkDbHelper.getInstance(context).getWritableDatabase();
            int deleted = db.delete(TABLE_BOOKMARK_ENTRIES, where, whereArgs);
            if(callback != null)
            {
                callback.delete(deleted);
            }
        }
    }

    /**
     * Debug dump that logs every row, deleted ones included, between two lines of asterisks. It
     * uses the eight-argument Bookmark constructor, so the edited and deleted columns are read as
     * well.
     */
    public static synchronized void printTable(final Context context)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Cursor c = BookmarkDbHelper.getInstance(context).getReadableDatabase().rawQuery("SELECT * FROM " + TABLE_BOOKMARK_ENTRIES, null);
                    getLogger().info("********************************************************");
                    while(c.moveToNext())
                    {
                        Bookmark b = new Bookmark(c.getInt(c.getColumnIndexOrThrow(BookmarkDbContract.Column.EP_BO_ID)),
                                c.getString(c.getColumnIndexOrThrow(BookmarkDbContract.Column.EP_BO_EPAPER_ID)),
                                c.getString(c.getColumnIndexOrThrow(BookmarkDbContract.Column.EP_BO_EPAPER_PAGE)),
                                c.getString(c.getColumnIndexOrThrow(BookmarkDbContract.Column.EP_BO_EPAPER_CREATED)),
                                c.getString(c.getColumnIndexOrThrow(BookmarkDbContract.Column.EP_BO_EPAPER_EDITED)),
                                c.getString(c.getColumnIndexOrThrow(BookmarkDbContract.Column.EP_BO_EPAPER_DESCRIPTION)),
                                c.getInt(c.getColumnIndexOrThrow(BookmarkDbContract.Column.EP_BO_SYNCED)),
                                c.getInt(c.getColumnIndexOrThrow(BookmarkDbContract.Column.EP_BO_DELETED)));
                        getLogger().info("ID: " + b.getId() + ", EP-ID: " + b.getEpaperId() + ", EP-PAGE: " + b.getEpaperPage() + ", EP-CREATED: " + b.getCreated() + ", EP-DESC: " + b.getDescription() + ", EP-SYNC: " + b.getSyncedId() + ", EP-DELETED: " + b.getDeleted());
                    }
                    getLogger().info("********************************************************");
                    c.close();
                }
                catch (Exception e)
                {
                    getLogger().panic(e);
                }
            }
        }).start();
    }

    private static Logger getLogger()
    {
        return Logger.getLogger(BookmarkDbContract.class);
    }

    /**
     * Column names shared by createTable, the query builders and every cursor lookup. The reads
     * keep working only while these values match the columns of the stored table.
     */
    public static abstract class Column
    {
        public static final String EP_BO_ID = "ep_bo_id";
        public static final String EP_BO_EPAPER_ID = "ep_bo_epaper_id";
        public static final String EP_BO_EPAPER_PAGE = "ep_bo_epaper_page";
        public static final String EP_BO_EPAPER_CREATED = "ep_bo_created";
        public static final String EP_BO_EPAPER_EDITED = "ep_bo_edited";
        public static final String EP_BO_EPAPER_DESCRIPTION = "ep_bo_description";
        public static final String EP_BO_SYNCED = "ep_bo_synced";
        public static final String EP_BO_DELETED = "ep_bo_deleted";
    }
}
