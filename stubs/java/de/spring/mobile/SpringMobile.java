/*
 * Stand-in for the spring mobile measurement SDK (tracking), which no registry serves: only the
 * members this app calls. Commits go nowhere, as there is no measurement server.
 */
package de.spring.mobile;

import android.content.Context;

import java.util.Map;

public class SpringMobile {

    private final String site;
    private final String application;
    private int timeout;

    public SpringMobile(String site, String application, Context context) {
        this.site = site;
        this.application = application;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void commit(Map<String, Object> data) {
    }
}
