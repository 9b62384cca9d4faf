/*
 * Searches for text in the background in the first path in files, opening it with MuPDFCore and
 * searching only its page 0. go cancels any earlier search, opens a new core and hands it to an
 * AsyncTask. That task passes at most one SearchTaskResult to the listener, with complete set to
 * false, and destroys the core when it finishes or is cancelled.
 */
package de.pelsavia.framework.module.ereader.nativeApi;

import android.content.Context;
import android.graphics.RectF;
import android.os.AsyncTask;

import de.pelsavia.framework.core.Logger;

import java.util.ArrayList;

public class SearchTask
{

    private ArrayList<String> files;
    private SearchTaskListener listener;
    private MuPDFCore mSearchCore;
    private AsyncTask<Void, Integer, ArrayList<SearchTaskResult>> mSearchTask;


    public SearchTask(ArrayList<String> files, SearchTaskListener listener)
    {
        this.files = null;

        this.files = files;
        this.listener = listener;
    }

    /**
     * Cancelling with true may interrupt the background thread; onCancelled then destroys that
     * run's core in place of onPostExecute.
     */
    private void stop()
    {
        if (mSearchTask != null)
        {
            mSearchTask.cancel(true);
            mSearchTask = null;
        }
    }

    public void go(Context context, final String searchText)
    {
        stop();
        try
        {
            // An empty or null files list, or a file the core cannot open, is logged and returns
            // before any search starts, so the listener is not called.
            mSearchCore = new MuPDFCore(context, files.get(0));
        }
        catch (Exception e)
        {
            Logger.getLogger(SearchTask.class).error(e);
            return;
        }
        // The final local binds each AsyncTask to its own core, so a later go that replaces
        // mSearchCore cannot make an old task destroy the new core.
        final MuPDFCore core = mSearchCore;
        mSearchTask = new AsyncTask<Void, Integer, ArrayList<SearchTaskResult>>()
        {
            @Override
            protected ArrayList<SearchTaskResult> doInBackground(Void... params)
            {
                ArrayList<SearchTaskResult> res = new ArrayList<>();
                // Without hits the list stays empty but is still delivered to the listener.
                RectF[] searchHits = core.searchPage(0, searchText);
                if (searchHits != null)
                    res.add(new SearchTaskResult(searchText, 0, searchHits, core.getFileName()));
                return res;
            }

            @Override
            protected void onPostExecute(ArrayList<SearchTaskResult> results)
            {
                core.onDestroy();
                if (listener != null)
                    listener.onResult(results, false);
            }

            @Override
            protected void onCancelled(ArrayList<SearchTaskResult> results)
            {
                core.onDestroy();
            }
        };
        mSearchTask.execute();
    }
}
