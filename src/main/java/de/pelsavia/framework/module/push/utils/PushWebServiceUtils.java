package de.pelsavia.framework.module.push.utils;

import android.support.annotation.Nullable;

import de.pelsavia.framework.utility.UtilsMap;

import java.util.HashMap;
import java.util.Map;

public class PushWebServiceUtils {

    public Map<String, Object> buildPostParams( String deviceToken ){
        return buildPostParams( deviceToken, null, null );
    }

    public Map<String, Object> buildPostParams( String deviceToken, String type ){
        return buildPostParams( deviceToken, type, null );
    }

    /**
     * Konstruiere die Postparameter, welche sich für das Anmelden und das Abmelden
     * des Devices bei der Pushfunktion nahezu identisch sind
     * @param deviceToken die eigens erzeugte ID des Devices
     * @param type ob es sich um einen Channel oder einen Service handelt
     * @param objectId Die ID des Objektes/Element das die Push-Funktion triggern kann
     * @return das fertige Paket
     */
    public Map<String, Object> buildPostParams( String deviceToken, @Nullable String type, @Nullable String objectId ){
        Map<String, Object> postParams = new HashMap<>();
        UtilsMap.setParam("os", "android", postParams);
        UtilsMap.setParam("token", deviceToken, postParams);
        // A null type is left out of the body and falls into the conditions branch below.
        if( type != null ) {
            UtilsMap.setParam( "type", type, postParams );
        }
        /* Unterscheide ob ich mich bei einem Pushservice bzw. Customer-Topic oder bei etwas anderem anmelde.
         * Bei Pushservices und Customer-Topics wird die ID als objectId geschickt,
         * sonst wird die ID in den Conditions übergeben.
         */
        if( "pushService".equalsIgnoreCase( type ) ||
                "customerTopic".equalsIgnoreCase( type ) ){
            UtilsMap.setParam( "objectId", objectId, postParams );
        } else {
            // For other types the id is nested as conditions/id, and only when it is not null.
            if( objectId != null ) {
                // für subscription conditions
                UtilsMap.setParam("conditions", postParams);
                UtilsMap.setParam("conditions", "id", objectId, postParams);
            }
        }
        return postParams;
    }

}
