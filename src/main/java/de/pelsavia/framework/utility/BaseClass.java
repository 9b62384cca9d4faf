package de.pelsavia.framework.utility;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.module.mainbrowser.skeleton.FcmsBrowser;
import de.pelsavia.framework.utility.device.Device;
import de.pelsavia.framework.utility.web.FcmsUri;
import de.pelsavia.framework.utility.web.UserAgent;

public class BaseClass extends BasicClass {

    private static BaseClass instance = null;

    private static String smartPhoneUrl = "";
    private static String tabletUrl = "";
    private static String homeUrl = "";
    /**
     * Unlike the other URLs this starts as null, so getMainUrlWithScheme works on null until init
     * has run.
     */
    private static String mainUrl;

    private String eReaderBasePath;
    private String internalFilesDir;

    public static final double INTERNAL_STORAGE_LIMIT = 0.1;
    public static final double EXTERNAL_STORAGE_LIMIT = 0.1;

    public static final int TIMEOUT_CONN_REQUEST = 5000;
    public static final int TIMEOUT_SOCKET = 30000;


    private BaseClass(Context context, String ua, int versionCode) {
        UserAgent.getInstance().setDefaultUserAgent(ua);
        UserAgent.getInstance().setBuildVersionCode(versionCode);

        // Device gets the default display's metrics here, before any getter in this class asks
        // Device.isSmartphone.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        Device.getInstance().init(metrics);
    }


    public static BaseClass getInstance() {
        return instance;
    }


    /**
     * The two alternative URL parameters are not stored.
     */
    public static void init(Context context, String smartphoneUrl, String tabletUrl, String altSmartphoneUrl,
                            String altTabletUrl, String mainUrl, int versionCode) {

        if (instance == null) {
            // The user agent is read from the settings of a freshly built FcmsBrowser, so init
            // needs a context that can create it.
            instance = new BaseClass(context, new FcmsBrowser(context).getSettings().getUserAgentString(), versionCode);
            BaseClass.smartPhoneUrl = smartphoneUrl;
            BaseClass.tabletUrl = tabletUrl;
            BaseClass.mainUrl = mainUrl;
            BaseClass.instance.internalFilesDir = context.getFilesDir().getAbsolutePath();
        }
    }


    /**
     * Until this runs, getHomeUrl returns the empty string.
     */
    public void setHomeUrl() {
        String result = "";
        // When the altStartingUrl flag is set, the start URL is the device's base URL passed
        // through ensureTrailingSlash, followed by the configured path passed through
        // removeLeadingSlash.
        boolean isAlternativeStart = FcmsProperties.getInstance().getBool("altStartingUrl");
        if (isAlternativeStart) {
            if (Device.getInstance().isSmartphone()) {
                String altStartPath = FcmsProperties.getInstance().getString("altStartingUrl.smartphoneUrl");
                String mainUrl = FcmsUri.ensureTrailingSlash(smartPhoneUrl);
                result = mainUrl + FcmsUri.removeLeadingSlash(altStartPath);

            } else {
                String altStartPath = FcmsProperties.getInstance().getString("altStartingUrl.tabletUrl");
                String mainUrl = FcmsUri.ensureTrailingSlash(tabletUrl);
                result = mainUrl + FcmsUri.removeLeadingSlash(altStartPath);
            }
        }
        // Also the path taken when the flag is off, since result is then still empty; it falls
        // back to the plain device URL.
        if (TextUtils.isEmpty(result)) {
            if (Device.getInstance().isSmartphone()) {
                result = smartPhoneUrl;
            } else {
                result = tabletUrl;
            }
        }
        homeUrl = FcmsUri.ensureSchema(result, "http://");
    }


    public String buildBaseUrl(String subDirWithFile) {
        return "http://" + FcmsUri.removeLeadingSlash(FcmsUri.removeTrailingSlash(getBaseDomain()))
                + FcmsUri.ensureLeadingSlash(subDirWithFile);
    }


    public String getBaseDomainWithScheme() {
        return "http://" + FcmsUri.ensureTrailingSlash(getBaseDomain());
    }


    public String getBaseDomain() {
        if (Device.getInstance().isSmartphone()) {
            return smartPhoneUrl;
        } else {
            return tabletUrl;
        }
    }


    /**
     * Stays null until setEreaderBasePath has been called.
     */
    public String getEreaderBasePath() { return FcmsUri.ensureTrailingSlash(eReaderBasePath); }


    public void setEreaderBasePath(String ereaderBasePath) {
        this.eReaderBasePath = ereaderBasePath;
    }


    /**
     * The files directory is read once in init, and a slash is ensured at both ends.
     */
    public String getInternalFilesDir() {
        return FcmsUri.ensureLeadingSlash(FcmsUri.ensureTrailingSlash(internalFilesDir));
    }


    public String getHomeUrl() {
        return homeUrl;
    }


    public String getMainUrlWithScheme() {
        return "http://" + FcmsUri.ensureTrailingSlash(mainUrl);
    }
}
