package de.pelsavia.framework.module.settings;

public class SettingsHelper {


    /**
     * @param mailingAddress - a String with a mailing-addresse
     * @return - mailingAddress if the mailaddress is set else konstant ""
     */
    public String getMailingAddress(final String mailingAddress) {
        return (mailingAddress == null || mailingAddress.isEmpty()) ? "" : mailingAddress;
    }
}
