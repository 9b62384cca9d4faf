/*
 * Drives the main browser's login layer against the local publisher server and checks the login
 * cookie in the CookieManager. The app's own HTTP requests share that cookie jar with the layer.
 * Most tests go through start, which starts the server and launches the app. The last test first
 * logs in outside the app, so the launch finds an existing cookie. The layer's server calls finish
 * after the click that starts them. The helpers therefore poll for a shown view, a toast text or a
 * hidden layer instead of checking at once. engine posts a form to the server the way the WebView
 * would and returns the URL it ends on after redirects.
 */
package de.pelsavia.framework.module.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import de.pelsavia.framework.AppHost;
import de.pelsavia.framework.DeviceWebView;
import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.module.mainbrowser.view.MainBrowserActivity;
import de.pelsavia.framework.module.startup.StartUpActivity;
import de.pelsavia.framework.utility.web.webservice.HttpRequest;
import de.pelsavia.standin.PublisherServer;
import de.pelsavia.webapp.fnp.R;

/**
 * The login layer of the main browser and the session it leaves in the shared cookie jar.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginLayerTest {

    /**
     * The app's base URL on the local server. The tests read cookies for this URL.
     */
    private static final String BASE = "http://localhost:8080/";

    private final AppHost host = new AppHost();
    private PublisherServer server;
    /**
     * Main browser reached by launch. Every helper looks up the layer's views in it.
     */
    private Activity main;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void loginFromToolbarShowsAccountAndLogsOut() throws Exception {
        start();
        View login = main.findViewById(R.id.toolbar_login);
        View logout = main.findViewById(R.id.toolbar_logout);
        openLoginForm();
        submitLogin("max", "geheim");

        // The login runs over the network, so the test waits for the logout icon to appear.
        assertTrue(AppHost.waitFor(() -> logout.getVisibility() == View.VISIBLE, 3000));
        assertEquals(View.INVISIBLE, login.getVisibility());
        assertTrue(toast(main.getString(R.string.login_successfully_loggedIn)));
        assertFalse(layerShown());
        assertTrue(CookieManager.getInstance().getCookie(BASE).contains("fCMSaUTh="));
        // the app's requests carry the login to its own host only, not to another host name
        assertTrue(new HttpRequest().getJson(BASE + "_fWS/json/user/0/fetch").toString().contains("\"login\":\"max\""));
        assertFalse(new HttpRequest().getJson("http://127.0.0.1:8080/_fWS/json/user/0/fetch").toString().contains("\"login\""));

        // the layer asks the server with the cookie the login left
        logout.performClick();
        // With a user logged in, the logout icon opens the layer's logged-in screen.
        assertEquals("Angemeldet als max", this.<TextView>shown(R.id.login_logged_in_asText).getText().toString());
        shown(R.id.login_logged_in_userAccout).performClick();
        // The account entry loads register/ into a WebView, the last one DeviceWebView recorded.
        assertEquals(BASE + "register/", shadowOf(DeviceWebView.lastLoaded()).getLastLoadedUrl());
        main.findViewById(R.id.login_header_back_wraper).performClick();
        // The header's back returns to the logged-in screen before logout is pressed.
        shown(R.id.login_logged_in_logoutButton).performClick();

        assertTrue(AppHost.waitFor(() -> login.getVisibility() == View.VISIBLE, 3000));
        assertTrue(toast(main.getString(R.string.login_successfully_loggedOut)));
        // Logout removes the login cookie from the shared jar.
        assertFalse(CookieManager.getInstance().getCookie(BASE).contains("fCMSaUTh="));
        assertFalse(layerShown());
    }

    @Test
    public void loginFormErrorsNoServerAndOffline() throws Exception {
        start();
        openLoginForm();
        submitLogin("max", "");
        // An empty password is caught before any request is sent, and a dialog shows the message.
        Dialog dialog = AppHost.dialog(main);
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(main.getString(R.string.login_loginscreen_dialog_message)));
        dialog.dismiss();

        submitLogin("max", "falsch");
        // The toast text comes from the server's answer, and the layer stays open for another try.
        assertTrue(toast("Die von Ihnen verwendeten Login-Daten sind ungültig. Bitte versuchen Sie es nochmal."));
        assertTrue(layerShown());

        server.stop();
        // Set to null so stopServer does not stop it a second time. From here on, every request
        // fails to connect.
        server = null;
        submitLogin("max", "geheim");
        assertTrue(toast("Es konnte keine Verbindung zum Server hergestellt werden."));
        // opened again: the layer cannot ask who is logged in
        main.onBackPressed();
        // The result is ignored; the call only waits up to 1 s for the layer to close.
        AppHost.waitFor(() -> !layerShown(), 1000);
        main.findViewById(R.id.toolbar_login).performClick();
        // Without the server, the layer cannot ask who is logged in and shows the no-internet
        // toast.
        assertTrue(toast(main.getString(R.string.login_error_no_internet)));

        main.onBackPressed();
        AppHost.waitFor(() -> !layerShown(), 1000);
        // A null active network plus the connectivity broadcast makes the app see the device as
        // offline. The 200 ms wait lets the receiver run.
        shadowOf((ConnectivityManager) main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.waitFor(() -> false, 200);
        main.findViewById(R.id.toolbar_login).performClick();
        assertTrue(toast(main.getString(R.string.feedback_user_offline)));
        // Offline, the toolbar icon shows a toast and the layer does not open at all.
        assertFalse(layerShown());
    }

    @Test
    public void registrationReportsServerCodesAndLogsIn() throws Exception {
        start();
        // the side menu's entry "Anmelden" (openLogin)
        ListView menu = main.findViewById(R.id.list_sideways);
        // Clicks the side menu's item at position 4, with id 4.
        menu.performItemClick(menu.getAdapter().getView(4, null, menu), 4, 4);
        shown(R.id.login_initscreen_loggedout_reg_text).performClick();
        // The two passwords differ, so a dialog appears before any request is sent.
        register("eva@example.org", "max", "abc", "abd");
        Dialog dialog = AppHost.dialog(main);
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(main.getString(R.string.login_registrationscreen_dialog_password_message)));
        dialog.dismiss();

        register("eva@example.org", "max", "abc", "abc");
        // The server refuses the name "max", and the toast shows its message.
        assertTrue(toast("Der Benutzername ist nicht zulässig oder existiert bereits."));
        register("eva", "eva", "abc", "abc");
        assertTrue(toast("Es wurde eine fehlerhafte Email-Adresse eingegeben."));
        register("eva@example.org", "eva", "abc", "abc");
        // A successful registration also logs the user in, as the logged-in screen below shows.
        assertTrue(toast(main.getString(R.string.login_registration_successfully_loggedIn)));
        assertTrue(AppHost.waitFor(() -> !layerShown(), 1000));

        main.findViewById(R.id.toolbar_logout).performClick();
        assertEquals("Angemeldet als eva", this.<TextView>shown(R.id.login_logged_in_asText).getText().toString());
    }

    @Test
    public void webFormPagesAndMainBrowserOption() throws Exception {
        start();
        // With loginUrl set, the login entry opens the server's web form instead of the layer's
        // own form.
        FcmsProperties.getInstance().setProperty("loginUrl", "/login/");
        main.findViewById(R.id.toolbar_login).performClick();
        shown(R.id.login_initscreen_loggedout_log_text).performClick();
        WebView form = DeviceWebView.lastLoaded();
        assertEquals(BASE + "login/", shadowOf(form).getLastLoadedUrl());

        // the engine loads the form, the user sends it, the engine loads the page it leads to
        shadowOf(form).getWebViewClient().onPageFinished(form, BASE + "login/");
        // The form is shown only once the page has finished loading.
        AppHost.waitFor(form::isShown, 1000);
        assertTrue(form.isShown());
        // The form uses weiter=/register/, so the server's redirect makes next the register URL.
        String next = engine("call=directlogin&user=max&plainpassword=geheim&weiter=/register/");
        // Reporting the finished page is what makes the app check the cookie and switch the icons.
        shadowOf(form).getWebViewClient().onPageFinished(form, next);
        assertTrue(AppHost.waitFor(() -> main.findViewById(R.id.toolbar_logout).getVisibility() == View.VISIBLE, 3000));
        assertEquals(BASE + "register/", next);

        main.findViewById(R.id.login_header_back_wraper).performClick();
        shown(R.id.login_initscreen_loggedout_pass_text).performClick();
        // The password entry loads the register page with the #passwort anchor.
        assertEquals(BASE + "register/#passwort", shadowOf(DeviceWebView.lastLoaded()).getLastLoadedUrl());

        main.findViewById(R.id.login_header_back_wraper).performClick();
        // With this property set, the same entry closes the layer and loads its URL in the main
        // browser.
        FcmsProperties.getInstance().setProperty("openRegisterUrlInMainWebView", "true");
        shown(R.id.login_initscreen_loggedout_pass_text).performClick();
        Activity top = host.settle(1000);
        assertTrue(top instanceof MainBrowserActivity);
        assertEquals(BASE + "register/#passwort", shadowOf((WebView) top.findViewById(R.id.mainWebView)).getLastLoadedUrl());
    }

    @Test
    public void sessionOfEarlierStartIsRefreshedAndFollowsThePages() throws Exception {
        // The server starts first because engine posts to it before the app is launched.
        server = PublisherServer.start(8080);
        // the login cookie of an earlier session
        engine("call=directlogin&user=max&plainpassword=geheim&permaLogin=true");
        launch();
        View login = main.findViewById(R.id.toolbar_login);

        // At start-up the app refreshes the session of the cookie it finds.
        assertTrue(AppHost.waitFor(() -> server.requests().contains("/_fWS/json/user/0/refreshSession"), 3000));
        assertTrue(AppHost.waitFor(() -> login.getVisibility() == View.INVISIBLE, 2000));

        // a page's script deletes the login cookie; the icon follows once the engine has loaded it
        CookieManager.getInstance().setCookie(BASE, "fCMSaUTh=; Max-Age=0");
        // The cookie change alone does not switch the icon, and the 300 ms wait shows it stays
        // hidden.
        AppHost.waitFor(() -> false, 300);
        assertEquals(View.INVISIBLE, login.getVisibility());
        WebView web = main.findViewById(R.id.mainWebView);
        // A finished page makes the app read the cookie again and switch the icons.
        shadowOf(web).getWebViewClient().onPageFinished(web, BASE);
        assertTrue(AppHost.waitFor(() -> login.getVisibility() == View.VISIBLE, 2000));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.toolbar_logout).getVisibility());
    }

    private void start() throws IOException {
        server = PublisherServer.start(8080);
        launch();
    }

    private void launch() {
        host.launch(StartUpActivity.class);
        main = host.settle(1500);
        assertTrue(String.valueOf(main), main instanceof MainBrowserActivity);
    }

    private void openLoginForm() {
        main.findViewById(R.id.toolbar_login).performClick();
        shown(R.id.login_initscreen_loggedout_log_text).performClick();
    }

    private void submitLogin(String user, String password) {
        // Clears earlier toasts so toast() matches only the answer to this submit.
        ShadowToast.reset();
        this.<TextView>shown(R.id.login_screen_login_username_edit).setText(user);
        ((TextView) main.findViewById(R.id.login_screen_login_pass_edit)).setText(password);
        main.findViewById(R.id.login_screen_login_button_ok).performClick();
    }

    private void register(String email, String user, String password, String confirm) {
        this.<TextView>shown(R.id.login_registration_email_edit).setText(email);
        ((TextView) main.findViewById(R.id.login_registration_username_edit)).setText(user);
        ((TextView) main.findViewById(R.id.login_registration_pass_edit)).setText(password);
        ((TextView) main.findViewById(R.id.login_registration_pass_confirm_edit)).setText(confirm);
        main.findViewById(R.id.login_registration_button_ok).performClick();
    }

    /** The view once the layer shows it. */
    @SuppressWarnings("unchecked")
    private <T extends View> T shown(int id) {
        // findViewById may give null until the layer has shown the screen, so the test polls for
        // up to 3 s.
        assertTrue(AppHost.waitFor(() -> main.findViewById(id) != null && main.findViewById(id).isShown(), 3000));
        return (T) main.findViewById(id);
    }

    private static boolean toast(String text) {
        // Polls the latest toast for up to 3 s until it equals the text.
        return AppHost.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 3000);
    }

    private boolean layerShown() {
        // The layer's visibility is read from the parent of login_content.
        return ((View) main.findViewById(R.id.login_content).getParent()).getVisibility() == View.VISIBLE;
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // AppHost.texts fills the list from the view tree, and the tests look for a dialog message
        // among these texts.
        AppHost.texts(view, texts);
        return texts;
    }

    /**
     * The engine sends a page's form with the WebView's cookies and keeps the cookies of the
     * answer. Returns the page it ends on.
     */
    private static String engine(String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + "_/tools/rpcexec.html").openConnection();
        // With output enabled, HttpURLConnection sends the request as a POST.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the code sends the request and follows redirects within the same protocol, so
        // getURL then gives the final page.
        assertEquals(200, connection.getResponseCode());
        return connection.getURL().toString();
    }
}
