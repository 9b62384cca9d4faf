/*
 * Opens the bookmark SQLite database through one process-wide helper and creates the bookmark
 * table when the database file is first made.
 */
package de.pelsavia.framework.module.bookmark;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BookmarkDbHelper extends SQLiteOpenHelper
{
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "bookmark.db";
    private static BookmarkDbHelper instance = null;

    /**
     * Builds the single instance lazily from the application context, so the helper does not hold
     * on to an activity; synchronized stops two threads from each building one.
     */
    public static synchronized BookmarkDbHelper getInstance(Context ctx)
    {
        if(instance == null)
        {
            instance = new BookmarkDbHelper(ctx.getApplicationContext());
        }
        return instance;
    }

    private BookmarkDbHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL(BookmarkDbContract.createTable());
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion)
    {

    }
}
