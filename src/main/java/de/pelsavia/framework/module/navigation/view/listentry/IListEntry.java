package de.pelsavia.framework.module.navigation.view.listentry;

import android.content.Context;
import android.view.View;

/**
 * Ein Eintrag eines Menüs.
 */
public interface IListEntry {

    /**
     * setState returns an IListEntry, so a state change can be chained with further calls.
     */
    IListEntry setState(ListEntryState state);

    View inflateLayout(Context context, int resourceId);
}
