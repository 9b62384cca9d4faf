/*
 * Reports to the fCMS that a push notification was opened. setOpened sends the platform name, the
 * token from RegistrationId and the push id to the pushnotification_message/setOpened call. The
 * response is ignored, so the caller never learns whether it succeeded. A null or empty push id is
 * only logged.
 */
package de.pelsavia.framework.module.push.counting;

import android.content.Context;

import de.pelsavia.framework.module.push.utils.RegistrationId;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.UtilsMap;
import de.pelsavia.framework.utility.web.webservice.FcmsWebservice;
import de.pelsavia.framework.utility.web.webservice.WebserviceResponse;

import java.util.HashMap;
import java.util.Map;

public class PushCountingWebService extends BasicClass {

    public void setOpened(final Context context, final String pushId) {
        if (pushId == null || pushId.isEmpty()) {
            getLogger().info("Es wird kein Reporting über die Pushmeldung an das fCMS geschickt, da pushId -> " + pushId);
        } else {
            new FcmsWebservice().call(new FcmsWebservice.IWebserviceCallback() {
                                   @Override
                                   public void webServiceResponse(WebserviceResponse response) {
                                       // no callback here. fire and forget
                                   }
                               }, "pushnotification_message"
                    , "setOpened"
                    , String.valueOf(0)
                    , getPostParamsForSetOpened(context, pushId));
        }
    }

    private Map<String, Object> getPostParamsForSetOpened(final Context context, final String pushId) {
        final Map<String,Object> params = new HashMap<>();

        // Exactly three POST parameters: os, always "android"; token from RegistrationId; and
        // pushId as given.
        UtilsMap.setParam("os", "android", params);
        UtilsMap.setParam("token", new RegistrationId().get(), params);
        UtilsMap.setParam("pushId", pushId, params);
        return params;
    }

}
