package de.pelsavia.framework.module.brochure;

import de.pelsavia.framework.module.push.autodownload.AutoDownloadWebService;
import de.pelsavia.framework.utility.web.webservice.FcmsWebservice;

/**
 * Webservice-Aufrufe für Prospekte: getAndroidConfig (epaper/&lt;id&gt;/AndroidConfig) und
 * getVersions (epaper_edition/0/listAll). Die Aufrufe sind dieselben wie beim Auto-Download,
 * daher stammen sie aus AutoDownloadWebService.
 */
public class BrochureWebService extends AutoDownloadWebService
{
    public BrochureWebService( FcmsWebservice.IWebserviceCallback callback )
    {
        super( callback );
    }
}
