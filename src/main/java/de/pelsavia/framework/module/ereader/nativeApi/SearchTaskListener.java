/*
 * Receives a batch of search results plus a flag passed as complete.
 */
package de.pelsavia.framework.module.ereader.nativeApi;

import java.util.ArrayList;

public interface SearchTaskListener
{
    void onResult(ArrayList<SearchTaskResult> results, boolean complete);
}
