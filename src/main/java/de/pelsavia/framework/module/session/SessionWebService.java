/*
 * Performs the server calls for the user session and reports results through the ISessionCallback
 * given at construction, which must be non-null by the time a result arrives. fetch, logout and
 * refreshSession go through FcmsWebservice. login and registration each start their own thread
 * that posts form parameters to the rpcexec endpoint and judges the XML reply by substring checks
 * for result codes. Registration also sends the fCMS session value read from the WebView cookie
 * store for the base domain, as the sess parameter.
 */
package de.pelsavia.framework.module.session;

import android.webkit.CookieManager;

import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.Json;
import de.pelsavia.framework.utility.web.webservice.FcmsWebservice;
import de.pelsavia.framework.utility.web.webservice.HttpRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SessionWebService extends BasicClass {

    ISessionCallback callback = null;

    public SessionWebService(ISessionCallback callback) {
        this.callback = callback;
    }

    public void fetch() {
        // Without a response (no connection, server error) fetched gets null.
        new FcmsWebservice().call(response -> {
            JSONObject result = response.getData();
            callback.fetched(result == null ? null : new Json().decode(result.toString()));
        }, "user", "fetch", String.valueOf(0), new HashMap<String, Object>());
    }

    /**
     * Only a response with data leads to loggedOut; when the call yields no data, the callback
     * hears nothing.
     */
    public void logout() {
        new FcmsWebservice().call(response -> {
            JSONObject result = response.getData();
            if(result != null) {
                callback.loggedOut();
            }
        }, "user", "logout", String.valueOf(0), new HashMap<String, Object>());
    }

    public void login(final String user, final String pass) {

        getLogger().debug("login");

        // The request runs on a new thread, so loginError and loggedIn are called from that
        // background thread, not from the caller's thread.
        Thread t = new Thread(new Runnable() {
            public void run() {

                String xml = new HttpRequest().getXMLString(BaseClass.getInstance().getBaseDomainWithScheme() + "_/tools/rpcexec.html", getPostParamsForLogin(user, pass));

                // A null reply is reported as a connection failure, distinct from a reply that
                // lacks the success code.
                if(xml == null) {
                    getLogger().error("XML-Ergebnis war null. Das Gerät war vielleicht offline oder es hatte eine schlechte I-Verbindung.");
                    callback.loginError("Es konnte keine Verbindung zum Server hergestellt werden.");
                } else {
                    if(!isSuccessfullLogin(xml)) {
                        getLogger().debug("Der Login war nicht erfolgreich. Falsche Login-Daten.");
                        callback.loginError("Die von Ihnen verwendeten Login-Daten sind ungültig. Bitte versuchen Sie es nochmal.");
                    } else {
                        getLogger().debug("Der Login war erfolgreich.");
                        callback.loggedIn();
                    }
                }
            }
        });

        t.start();
    }

    public void registration(final String user, final String pass, final String email) {

        getLogger().debug("registration");

        Thread t = new Thread(new Runnable() {
            public void run() {
                // The session value is the fCMS cookie of the base domain, or the empty string
                // when none is stored, in which case sess is sent empty.
                String xml = new HttpRequest().getXMLString(BaseClass.getInstance().getBaseDomainWithScheme() + "_/tools/rpcexec.html?call=quickregister", getPostParamsForRegistration(user, pass, email, FcmsCookieManager.getSessionCookie(CookieManager.getInstance().getCookie(BaseClass.getInstance().getBaseDomainWithScheme()))));

                if(xml == null) {
                    getLogger().error("XML-Ergebnis war null. Das Gerät war vielleicht offline oder es hatte eine schlechte I-Verbindung.");
                    callback.loginError("Es konnte keine Verbindung zum Server hergestellt werden.");
                } else {
                    if(isSuccessfullRegistration(xml)) {
                        getLogger().debug("Die Registrierung war erfolgreich.");
                        callback.loggedIn();
                    } else {
                        // Failures are also reported through loginError, with the message chosen
                        // from the code in the reply.
                        callback.loginError(getRegFailureMessage(xml));
                    }
                }
            }
        });

        t.start();
    }

    private Map<String, String> getPostParamsForLogin(String user, String pass) {

        getLogger().debug("getPostParamsForLogin ( " + user + " )");

        Map<String, String> postParams = new HashMap<String, String>();
        // Login sends its call name as a form field, while registration puts call=quickregister in
        // the URL query instead.
        postParams.put("call", "directlogin");
        postParams.put("permaLogin", "true");
        postParams.put("authversion", "3");
        postParams.put("user", user);
        postParams.put("plainpassword", pass);

        return postParams;
    }

    private Map<String, String> getPostParamsForRegistration(String user, String pass, String email, String cookieSessionString) {

        getLogger().debug("getPostParamsForRegistration ( " + user + " )");

        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("permaLogin", "true");
        postParams.put("authversion", "3");
        postParams.put("user", user);
        postParams.put("plainpassword", pass);
        postParams.put("email", email);
        postParams.put("isAndroidAppCall", "true");

        postParams.put("sess", cookieSessionString);

        return postParams;
    }

    private boolean isSuccessfullLogin(String xml) {

        getLogger().debug("isSuccessfullLogin ( " + xml + " )");

        if(xml.isEmpty()) {
            return false;
        }

        // Success is a plain substring test for the exact text "<code>0</code>"; for example
        // "<code>702</code>" does not match, since the character before 0 would have to be '>'.
        if(xml.contains("<code>0</code>")) {
            return true;
        }

        return false;
    }

    private boolean isSuccessfullRegistration(String xml) {

        getLogger().debug("isSuccessfullRegistration ( " + xml + " )");

        if(xml.isEmpty()) {
            return false;
        }

        if(xml.contains("<code>0</code>")) {
            return true;
        }

        return false;
    }

    private String getRegFailureMessage(String xml) {

        getLogger().debug("getRegFailureMessage ( " + xml + " )");

        // Only codes 702 and 802 get specific messages; any other reply, including one without a
        // code tag, gets the generic registration error.
        if(xml.contains("<code>702</code>")) {
            return "Der Benutzername ist nicht zulässig oder existiert bereits.";
        }

        if(xml.contains("<code>802</code>")) {
            return "Es wurde eine fehlerhafte Email-Adresse eingegeben.";
        }

        return "Fehler bei der Registrierung.";
    }

    /**
     * Refresht die Nutzer-Session!
     */
    protected void refreshSession() {

        getLogger().debug("refreshSession");
        // No callback is passed, so the outcome of the refresh is not reported to
        // ISessionCallback.
        new FcmsWebservice().call(null, "user", "refreshSession", String.valueOf(0), new HashMap<String, Object>());
    }
}
