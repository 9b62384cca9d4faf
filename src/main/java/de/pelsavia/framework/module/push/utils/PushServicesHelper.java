/*
 * Reads the push configuration from FcmsProperties: the pushServices switch and the list of
 * service ids offered in the start dialog.
 */
package de.pelsavia.framework.module.push.utils;

import android.support.annotation.NonNull;

import de.pelsavia.framework.core.config.FcmsProperties;

import java.util.ArrayList;
import java.util.List;

public class PushServicesHelper {

    public boolean arePushServicesEnabled(){
        return FcmsProperties.getInstance().getBool("pushServices");
    }

    @NonNull
    public List<String> getStartPushServiceIds(){
        List<String> ids = new ArrayList<>();
        int count = 0;
        // Reads pushServices.startDialogServices.0, .1 and so on until the first missing or "null"
        // entry; a gap ends the list, so ids after it are ignored.
        while( true ) {
            String id = FcmsProperties.getInstance().getString("pushServices.startDialogServices." + count);
            if (id != null && !"null".equals(id)) {
                ids.add(String.valueOf(id));
                count++;
            } else {
                break;
            }
        }
        return ids;
    }
}
