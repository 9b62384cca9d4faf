/*
 * Finds which menu entry belongs to the page now shown: an entry matches only if its action is
 * WebView and its URL matches the current one either absolutely or by path.
 */
package de.pelsavia.framework.module.navigation.utils;

import de.pelsavia.framework.core.Logger;
import de.pelsavia.framework.module.navigation.menu.MenuActionType;
import de.pelsavia.framework.module.navigation.view.listentry.BaseListEntry;
import de.pelsavia.framework.utility.web.UrlParser;

public class MenuUrlMatcher {

    /**
     * Returns the entry's position, or null when either argument is null, nothing matches or
     * reading the action throws (for instance on a null action), in which case the error is
     * logged.
     */
    public Integer match(String currentUrl, BaseListEntry listEntry){
        Integer position=null;
        if(currentUrl != null && listEntry != null) {
            try {
                if (listEntry.getAction().getType() == MenuActionType.WebView && compareUrls(currentUrl, listEntry.getAction().getValue())) {
                    position = listEntry.getPosition();
                }
            }catch (final Exception e){
               Logger.getLogger(MenuUrlMatcher.class).error(e);
            }
        }
        return position;
    }

    private boolean compareUrls(String currentUrl, String entryUrl) {
        UrlParser parser=new UrlParser();
        return parser.isAbsoluteUrlMatching(currentUrl, entryUrl) || parser.isPathMatching(currentUrl, entryUrl);
    }

}
