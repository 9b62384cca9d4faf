package de.pelsavia.framework.utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class UtilsSet {

    /**
     * generiert eine Liste von dem gegebenen Set
     */
    public static List getSetValuesAsList(Set<?> mSet) {
        // Null for a null set, otherwise a new list.
        return (mSet == null) ? null : new ArrayList(mSet);
    }

}
