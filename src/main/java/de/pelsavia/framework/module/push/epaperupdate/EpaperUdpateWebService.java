/*
 * Subscribes this device to update pushes for one ePaper through the
 * apnsphp_subscription/subscribe call. PushWebServiceUtils builds the parameters from the
 * registration id supplied by AutoDownloadHelper, the type epaper_update and the ePaper id. The
 * response is passed on to the callback given to the constructor.
 */
package de.pelsavia.framework.module.push.epaperupdate;

import android.content.Context;

import de.pelsavia.framework.module.push.autodownload.AutoDownloadHelper;
import de.pelsavia.framework.module.push.utils.PushWebServiceUtils;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.web.webservice.FcmsWebservice;
import de.pelsavia.framework.utility.web.webservice.WebserviceResponse;

import java.util.Map;

public class EpaperUdpateWebService extends BasicClass {

    /**
     * Set by the constructor; when null, subscribe still sends the request but the response is
     * dropped.
     */
    FcmsWebservice.IWebserviceCallback callback = null;

    public EpaperUdpateWebService(final FcmsWebservice.IWebserviceCallback callback) {
        this.callback = callback;
    }

    public void subscribe(final Context context, final String ePaperId) {
        getLogger().debug("Melde ePaper mit der Id " + ePaperId + " zum autom. Aktualisieren an.");
        new FcmsWebservice().call(new FcmsWebservice.IWebserviceCallback() {
            @Override
            public void webServiceResponse(WebserviceResponse response) {
                if (callback != null) {
                    callback.webServiceResponse(response);
                }
            }
        }, "apnsphp_subscription"
                , "subscribe"
                , String.valueOf(0)
                , getPostParamsForSubscription(context, ePaperId));
    }

    private Map<String, Object> getPostParamsForSubscription(final Context context, final String ePaperId) {
        return new PushWebServiceUtils().buildPostParams(new AutoDownloadHelper().getRegistrationId(context), "epaper_update", ePaperId);
    }

}
