package de.pelsavia.framework.module.mainbrowser.utilities;

import de.pelsavia.framework.core.GlobalStateRepo;
import de.pelsavia.framework.core.config.PropertiesRepo;
import de.pelsavia.framework.module.mainbrowser.MainBrowserMvp;
import de.pelsavia.framework.utility.BasicClass;

/**
 * Reloads the main URL once enough time has passed since the last onPause.
 */
public class Refresh extends BasicClass {

    /**
     * Startet ggf. die Refresh-Prozedur.
     * @param mainBrowser Referenz auf den Programmteil, der
     *                    die Oberfläche darstellt (normalerweise MainBrowser)
     * @param propertiesRepo Repository, welches die Parameter der Konfiguration enthält
     * @param globalStateRepo zentrales Speicher-Objekt, das den Status der App speichert.
     * @param now Millisekunden seit 01.01.1970 00:00
     * @return true, wenn der Refresh ausgeführt wurde und false, wenn dieser auf Basis von
     * Konfigurationseinstellungen oder dem Zeitintervall nicht verarbeitet werden konnte.
     */
    public boolean start(MainBrowserMvp.View mainBrowser, PropertiesRepo propertiesRepo, GlobalStateRepo globalStateRepo,
                         long now) {
        getLogger().debug("start");
        boolean ret = false;
        // The refresh runs only when mainbrowser.refresh is on and both repos are present;
        // otherwise the result is false.
        if (propertiesRepo != null && propertiesRepo != null && globalStateRepo != null
                && propertiesRepo.getBool("mainbrowser.refresh")) {
            ret = workRefresh(mainBrowser, propertiesRepo, globalStateRepo, now);
        }
        return ret;
    }

    /**
     * Führt Refresh durch.
     * @param mainBrowser Referenz auf den Programmteil, der
     *                    die Oberfläche darstellt (normalerweise MainBrowser)
     * @param fcmsProperties Repository, welches die Parameter der Konfiguration enthält
     * @param globalStateRepo zentrales Speicher-Objekt, das den Status der App speichert.
     * @param now Millisekunden seit 01.01.1970 00:00
     * @return true, wenn der Refresh ausgeführt wurde und false, wenn dieser auf Basis des
     * Zeitintervall nicht verarbeitet werden konnte.
     */
    private boolean workRefresh(MainBrowserMvp.View mainBrowser, PropertiesRepo fcmsProperties,
                                GlobalStateRepo globalStateRepo, long now) {
        getLogger().debug("workRefresh");
        boolean ret;
        // mainbrowser.expire is given in seconds, e.g. 600 becomes 600000 ms.
        long expireTime = fcmsProperties.getInt("mainbrowser.expire") * 1000; // Konvertiere Sekunden in Millisekunden
        // The comparison is strictly greater. With expire 600, a pause 600000 ms ago does not
        // refresh, but one 600001 ms ago does.
        if (now - globalStateRepo.getLastOnPauseTime() > expireTime) {
            getLogger().debug("führe Refresh auf die Home-Url durch");
            mainBrowser.loadMainUrl();
            ret = true;
        } else {
            getLogger().debug("kein Refresh möglich, da das Zeitintervall noch nicht vorbei ist");
            ret = false;
        }
        return ret;
    }

}
