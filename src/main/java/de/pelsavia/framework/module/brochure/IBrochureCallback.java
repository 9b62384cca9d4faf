package de.pelsavia.framework.module.brochure;

import de.pelsavia.framework.utility.web.webservice.FcmsWebservice;

/**
 * Rückruf für die Android-Config einer Ausgabe, deren Prospekte geladen werden sollen.
 */
public interface IBrochureCallback extends FcmsWebservice.IWebserviceCallback
{
}
