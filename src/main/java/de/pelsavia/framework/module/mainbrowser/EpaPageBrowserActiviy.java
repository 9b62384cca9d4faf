/*
 * Adds no members of its own, so it behaves exactly like OverviewPageBrowserActivity.
 */
package de.pelsavia.framework.module.mainbrowser;

public class EpaPageBrowserActiviy extends OverviewPageBrowserActivity {

}
