/*
 * Contract for app-wide state: pause timestamp, login check, connectivity flag and network type.
 */
package de.pelsavia.framework.core;

public interface GlobalStateRepo {

    long getLastOnPauseTime();

    void updateLastOnPauseTime();

    boolean isLogged();

    void setConnectionStatus(boolean connected);

    boolean isOnline();

    void setNetWorkType(String networkType);

    String getNetworkType();

}
