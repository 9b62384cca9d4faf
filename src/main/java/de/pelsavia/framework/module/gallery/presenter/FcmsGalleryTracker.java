/*
 * Fires a gallery tracking pixel by requesting its URL through ThreadFactory.trigger, discarding
 * the response.
 */
package de.pelsavia.framework.module.gallery.presenter;

import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.ThreadFactory;
import de.pelsavia.framework.utility.web.webservice.HttpRequest;

public class FcmsGalleryTracker extends BasicClass{
    public void track(String fcmsPixel){
        // Null or empty pixel URLs are skipped, so callers may pass them unchecked.
        if(fcmsPixel != null && !fcmsPixel.isEmpty()){
            new ThreadFactory().trigger(() -> new HttpRequest().getHtmlString(fcmsPixel, null));
        }
    }
}
