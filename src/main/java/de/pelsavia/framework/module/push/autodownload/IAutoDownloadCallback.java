package de.pelsavia.framework.module.push.autodownload;

import de.pelsavia.framework.utility.web.webservice.FcmsWebservice;

/**
 * Callback für die Aufrufe des AutoDownloadWebService.
 */
public interface IAutoDownloadCallback extends FcmsWebservice.IWebserviceCallback {
}
