/*
 * Holds a list of domain names; setDomains ignores a null or empty list and keeps the previous
 * one.
 */
package de.pelsavia.framework.utility.web;

import android.support.annotation.NonNull;

import de.pelsavia.framework.utility.BasicClass;

import java.util.ArrayList;
import java.util.List;

public class InAppDomains extends BasicClass {
    private List<String> domains = new ArrayList<>();

    public void setDomains(List<String> domains) {
        if (domains == null || domains.size() == 0) {
            return;
        }

        this.domains = domains;
    }

    @NonNull
    public List<String> getDomains() {
        return domains;
    }

    /**
     * Looks in the list of the passed instance, not this one, using an exact, case-sensitive
     * List.contains match.
     */
    public boolean isDomain(InAppDomains inAppDomains, String domainToCheck) {
        if (inAppDomains == null || domainToCheck == null) {
            return false;
        }

        return inAppDomains.getDomains().contains(domainToCheck);
    }
}
