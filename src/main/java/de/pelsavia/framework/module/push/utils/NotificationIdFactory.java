/*
 * Hands out negative notification ids from a static counter: -2, -3 and so on down to
 * Integer.MIN_VALUE, after which it returns -1 and carries on downward.
 */
package de.pelsavia.framework.module.push.utils;

public class NotificationIdFactory {

    private static int notifictaionId = -1;

    public static int getNotificationId(){
        if( notifictaionId <= Integer.MIN_VALUE ){
            notifictaionId = -1;
            return notifictaionId;
        } else {
            notifictaionId--;
            return notifictaionId;
        }
    }

}
