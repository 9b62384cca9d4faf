/*
 * Main screen of the app: it hosts the web browser, its sideways, bottom and overflow menus, and
 * the toolbar, and it is the view for MainBrowserPresenter. onCreate builds these objects in a
 * fixed order and then asks the presenter for the starting URL. View methods such as loadMainUrl
 * and onStartUp are called from outside this class, and each hands a URL to mainBrowser. Toolbar
 * clicks and lifecycle steps are forwarded to the presenters, and triggerEvent passes each event
 * on to five receivers. Several callbacks skip their work when the inherited finished flag is set.
 */
package de.pelsavia.framework.module.mainbrowser.view;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import de.pelsavia.framework.core.BaseActivity;
import de.pelsavia.framework.core.GlobalState;
import de.pelsavia.framework.core.IEventDistributor;
import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.module.billing.Service;
import de.pelsavia.framework.module.mainbrowser.MainBrowser;
import de.pelsavia.framework.module.mainbrowser.MainBrowserMvp;
import de.pelsavia.framework.module.mainbrowser.MainbrowserIntentHandler;
import de.pelsavia.framework.module.mainbrowser.layout.MainWebChromeClient;
import de.pelsavia.framework.module.mainbrowser.layout.MainWebViewClient;
import de.pelsavia.framework.module.mainbrowser.presenter.MainBrowserPresenter;
import de.pelsavia.framework.module.navigation.menu.MenuLocation;
import de.pelsavia.framework.module.navigation.menu.MenuType;
import de.pelsavia.framework.module.navigation.presenter.browser.MainBrowserMenuPresenterImpl;
import de.pelsavia.framework.module.navigation.view.browser.MainBrowserMenuViewImpl;
import de.pelsavia.framework.module.push.pushedarticle.PushNotification;
import de.pelsavia.framework.module.reminder.ReminderController;
import de.pelsavia.framework.module.session.CookieStateInspector;
import de.pelsavia.framework.module.session.SessionManager;
import de.pelsavia.framework.module.tracking.oewa.OewaTracker;
import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.StringUtilities;
import de.pelsavia.framework.utility.SystemInterface;
import de.pelsavia.framework.utility.ui.BadgeChanger;
import de.pelsavia.webapp.fnp.R;

/**
 * Haupt-Browser.
 */
public class MainBrowserActivity extends BaseActivity implements IEventDistributor, MainBrowserMvp.View {

    protected MainBrowser mainBrowser;
    protected MainBrowserMenuPresenterImpl pres;
    private MainBrowserMenuViewImpl menu;
    private SessionManager sessionManager;

    @BindView(R.id.toolbar_login)
    AppCompatImageView login;
    @BindView(R.id.toolbar_logout)
    AppCompatImageView logout;
    @BindView(R.id.toolbar)
    FcmsToolbar toolbar;
    protected MainBrowserMvp.Presenter mainbrowserPresenter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so anything the base class does with the view
        // hierarchy already finds activity_main and its toolbar.
        setContentView(R.layout.activity_main);

        super.onCreate(savedInstanceState);

        new PushNotification().showStartDialog(this);
        // The manager's event distributor becomes this activity, and triggerEvent below is its
        // IEventDistributor entry point.
        application.getManager().setEventDistributor(this);

        // Set up toolbar
        setSupportActionBar(toolbar);
        // The toolbar's own inflated layout supplies the content, so the action bar title is
        // turned off and custom views are shown.
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);


        sessionManager = new SessionManager();

        mainBrowser = new MainBrowser(this);
        mainBrowser.initUi();
        // The menu view and its presenter reference each other, and mainBrowser also gets that
        // presenter. Both setPresenter calls come before buildMenus, which builds the three menus
        // named by these config keys for the main browser location.
        menu =  new MainBrowserMenuViewImpl((ViewGroup) findViewById(R.id.frame));
        pres = new MainBrowserMenuPresenterImpl(mainBrowser, menu);
        menu.setPresenter(pres);
        mainBrowser.setPresenter(pres);
        pres.buildMenus(new String[]{"navigation.mainBrowserMenuSideways.id","navigation.mainBrowserMenuBottom.id","navigation.overflow.id"}, MenuLocation.MAINBRROWSER);

        OewaTracker.getInstance().initSurvey(this);

        // Created after mainBrowser and the menus, because the view callbacks it can reach, such
        // as the load methods below, use mainBrowser and pres.
        mainbrowserPresenter = new MainBrowserPresenter(this, FcmsProperties.getInstance(), GlobalState.getInstance());
        mainbrowserPresenter.getStartingUrl();

        // onCreate sets the badge with id 0, while doOnRestart uses BadgeChanger.getCurrentId().
        BadgeChanger changer = new BadgeChanger(this, 0);
        changer.changeBadge();
    }

    @Override
    public void loadOfflineBib(String url) {
        // The presenter hands the configured path, which buildBaseUrl puts on the base URL.
        mainBrowser.loadContent("url", BaseClass.getInstance().buildBaseUrl(url));
    }

    @Override
    public void loadStaticOfflinePage() {
        mainBrowser.loadContent("url", new MainWebViewClient().getOfflinePageUrl());
    }

    @Override
    public void onStartUp() {
        mainBrowser.loadContent("url", (new MainbrowserIntentHandler()).onStartUp(getIntent()));
    }

    @Override
    public void loadMainUrl() {
        mainBrowser.loadContent("url", BaseClass.getInstance().getBaseDomainWithScheme());
    }

    /**
     * Ruft home-Url nochmal neu auf.
     */
    @Override
    public void loadHomeUrl() {
        this.mainBrowser.loadContent("url", BaseClass.getInstance().getHomeUrl());
    }

    @Override
    public void onStart() {
        getLogger().debug("onStart");
        super.onStart();
        if (finished) {
            getLogger().debug("Steige in onStart aus da finished");
            return;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        CookieStateInspector inspector = new CookieStateInspector();
        // The cookie string for the base domain is passed to the inspector, and then the menu is
        // laid out again for the new orientation.
        inspector.inspect(this, CookieManager.getInstance().getCookie(BaseClass.getInstance().getBaseDomainWithScheme()));

        menu.onOrientationChange();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cookie state is checked on every resume, and the customer topic refresher started here
        // runs until doOnPause stops it.
        triggerEvent(Event.InspectCookieState);
        pres.startCustomerTopicRefresher(menu.getMenuList());

        Intent intent = getIntent();
        // The ePaper is opened only when both extras are present. A page that is not a number
        // opens page 1, as in EreaderPresenter.
        if (intent.getStringExtra("ePaperId") != null && intent.getStringExtra("ePaperPage") != null){
            // For example, the extras ePaperId "7" and ePaperPage "12" lead to openEpaper("7",
            // 12).
            mainbrowserPresenter.openEpaper(intent.getStringExtra("ePaperId"),
                    StringUtilities.isStringNumeric(intent.getStringExtra("ePaperPage")) ? Integer.parseInt(intent.getStringExtra("ePaperPage")) : 1);
            // The intent is replaced by an empty one so the next resume does not open the same
            // ePaper again. The survey check and the intent handler below run only when no ePaper
            // is opened.
            setIntent(new Intent());
        } else {
            OewaTracker.getInstance().checkSurvey();

            if (!finished) {
                // The intent handler runs 20 ms later on this thread's looper. The finished flag
                // is checked before posting, not when the runnable fires.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MainbrowserIntentHandler h = new MainbrowserIntentHandler();
                        h.onResume(MainBrowserActivity.this);
                    }
                }, 20);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        getLogger().debug("onRequestPermissionsResult ( " + requestCode + ", " + permissions + ", " + grantResults);
        switch (requestCode) {
            case 1000: {
                // Code 1000 raises LocationPermissionGranted only if the first result is granted.
                // An empty result array, as after an interrupted request, raises nothing and is
                // not passed to super.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    triggerEvent(Event.LocationPermissionGranted);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onPause() {
        getLogger().debug("onPause called - " + getClass().getSimpleName());
        super.onPause();
        doOnPause();
    }

    protected void doOnPause() {
        // Aufhoeren die customerTopics zu refreshen, wenn nicht mehr sichtbar.
        pres.stopCustomerTopicRefresher();
        mainbrowserPresenter.updateLastOnPauseTime();
    }

    @Override
    public void onDestroy() {
        getLogger().debug("onDestroy called - " + getClass().getSimpleName());
        super.onDestroy();
        if (finished) {
            getLogger().debug("Steige in onDestroy aus da finished");
            return;
        }
        // The billing service is destroyed only when Google Play is installed, while notifications
        // are cleared on every destroy that is not finished.
        if (Service.isGooglePlayInstalled(this)) {
            Service.destroy();
        }
        SystemInterface.deleteAllNotifications(this);

    }

    @Override
    public void onStop() {
        getLogger().debug("onStop called - " + getClass().getSimpleName());
        super.onStop();
        if (finished) {
            getLogger().debug("Steige in onStop aus da finished");
            return;
        }

        application.getManager().sync();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        doOnRestart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The resume after a sub-activity's result is not counted by the rating reminder.
        ReminderController.onActivityResult();

        // With null data the method returns before super.onActivityResult, so neither billing nor
        // the base class sees the result.
        if (data == null) {
            getLogger().debug("onActivityResult: data -> " + data);
            return;
        }

        getLogger().debug("onActivityResult(" + requestCode + ", "
                + resultCode + ", " + data.toString() + ")");

        // Only purchase request codes, and only when Google Play is present, go to the billing
        // service together with the inherited inAppCallbackData; all other results go to the base
        // class.
        if (Service.isGooglePlayInstalled(this) &&
                Service.isPurchaseActivityResult(requestCode)) {
            Service.finalizePurchase(requestCode, resultCode, data, inAppCallbackData, this);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void closeNavi() {
        pres.hide(MenuType.menuSideways);
    }

    @Override
    public void closeMore() {
        pres.hide(MenuType.overflow);
    }

    @Override
    public void reload() {
        loadContent("url", "reload");
    }

    @Override
    public void showToast(String toastMessage) {
        SystemInterface.showToast(this, toastMessage, Toast.LENGTH_SHORT);
    }


    @Override
    public void showLoginLayer() {
        loadContent("view", "loginlayer");
    }

    /**
     * Sends the same type and value to mainBrowser and then to the login layer handler, for
     * example ("url", "reload") from reload or ("view", "loginlayer") from showLoginLayer. An
     * exception from either is logged, and if mainBrowser throws, the handler is not called. The
     * result is always true.
     */
    public boolean loadContent(String type, String value) {
        try {
            mainBrowser.loadContent(type, value);
            loginLayerHandler.loadContent(type, value);
        } catch (Exception e) {
            getLogger().error(e);
        }
        return true;
    }

    @Override
    public void goBack() {
        final MainWebChromeClient client = mainBrowser.getWebChromeClient();
        // Back handling tries its steps in order and stops at the first that acts: leave the
        // full-screen custom view, close an open menu, toggle the login layer, go back in the web
        // view. For example, with no menu open, no login layer and no web history, all three later
        // checks return false and doLastOperationOnBack starts the home screen.
        if (client != null && client.isFullScreen()) {
            client.onHideCustomView();
        } else if (!closeAllNavis() && !loginLayerHandler.toggleLogin() && !mainBrowser.mainBrowserGoBack()) {
            doLastOperationOnBack();
        } else {
            getLogger().debug("Bei Zurück-Button-Klick war Navi offen, LoginLayer oder die Webview konnte zurück.");
        }
    }

    /**
     * Ueberprueft ob ein Navi ausgefahren ist.<br>
     * Wenn ja wird es eingezogen.<br>
     *
     * @return <b>boolean</b><br>
     * - <b>true</b>  = ein nav wurde eingefahren<br>
     * - <b>false</b> = kein nav wurde gefunden / eingezogen
     */
    protected boolean closeAllNavis() {
        // Both menus are hidden when either is shown, and the return value tells goBack whether
        // the back press was used up.
        boolean close = pres.isShown(MenuType.menuSideways) || pres.isShown(MenuType.overflow);

        if (close) {
            pres.hide(MenuType.menuSideways);
            pres.hide(MenuType.overflow);
        }
        return close;
    }


    @Override
    public void triggerEvent(Event event) {
        // Each event reaches these five receivers in this order, so the menu and session updates
        // happen before the presenter, the login layer and the browser see it.
        pres.triggerMenuEvent(event);
        sessionManager.onSessionManagerEvent(event, this);
        mainbrowserPresenter.onEvent(event);
        //mainBrowserActivity spezial
        loginLayerHandler.onLoginLayerEvent(event);

        mainBrowser.onEvent(event);
    }

    @Override
    public void loadUrl(String s) {
        loadContent("url", s);
    }

    @Override
    public void toogleMore() {
        pres.toogle(MenuType.overflow);
    }

    @Override
    public void showLoginState() {
        // Switches only when logout is exactly INVISIBLE, and any other visibility leaves both
        // icons as they are; showLogoutState mirrors this with login.
        if(logout.getVisibility() == View.INVISIBLE) {
            getUiHelper().hideView(login);
            getUiHelper().showView(logout);
        }
    }

    @Override
    public void showLogoutState() {
        if(login.getVisibility() == View.INVISIBLE) {
            getUiHelper().showView(login);
            getUiHelper().hideView(logout);
        }
    }

    /**
     * These view callbacks do nothing in this activity, and a subclass can override them.
     */
    @Override
    public void hideBigLogo() {

    }

    @Override
    public void showSmallLogo() {

    }

    @Override
    public void showSectionDescription() {

    }

    @Override
    public void setCustomFontOnSectionName() {

    }

    @Override
    public void setSectionNameOnView(String sectionName) {

    }

    /**
     * Wird ausgeführt, wenn ein Back-Button-Klick ausgeführt wird.
     * Methode kann gegebenfalls überschrieben werden.
     */
    protected void doLastOperationOnBack() {
        startHomeScreenActivity(this);
    }

    public void doOnRestart() {

        // The badge is refreshed on every restart, even when finished.
        BadgeChanger changer = new BadgeChanger(this, BadgeChanger.getCurrentId());
        changer.changeBadge();

        if (finished) {
            return;
        }

        // The presenter refresh runs only when the activity is not finished.
        mainbrowserPresenter.refresh();
    }


    @OnClick({ R.id.toolbar_menu_active, R.id.toolbar_menu_inactive })
    public void toolbarMenuClicked() {

        mainbrowserPresenter.toolbarMenuClicked();
    }

    @OnClick(R.id.toolbar_logo)
    public void toolbarLogoClicked() {
        // Passes the current online state and the offline feedback text to the presenter rather
        // than checking connectivity here.
        mainbrowserPresenter.toolbarLogoClicked(GlobalState.getInstance().isOnline(),
                getString(R.string.feedback_user_offline));
    }

    @OnClick(R.id.toolbar_more)
    public void toolbarMoreClicked() {
        mainbrowserPresenter.toolbarMoreClicked();
    }

    @OnClick({ R.id.toolbar_login, R.id.toolbar_logout })
    public void toolbarLoginClicked() {
        // The login and logout icons share this handler, and the presenter is not told which icon
        // was tapped.
        mainbrowserPresenter.toolbarLoginClicked();
    }

    @OnClick(R.id.toolbar_refresh)
    public void toolbarRefreshClicked() {
        mainbrowserPresenter.toolbarRefreshClicked();
    }

    @OnClick(R.id.toolbar_search)
    public void toolbarSearchClicked() {
        mainbrowserPresenter.toolbarSearchClicked();
    }

    @Override
    public void toogleNavi() {
        pres.toogle(MenuType.menuSideways);
    }

    @Override
    public void notify(@Nullable Object... args) {
        Boolean logged;
        try {
            // args[0] must be a Boolean: null args, an empty array or another type throws, and the
            // exception is only logged. A null Boolean passes the cast but fails at !logged, after
            // the menu and cookie steps have already run. When the value is false, the reload is
            // posted through runOnUiThread.
            logged = (Boolean)args[0];
            pres.adjustCostumerType(menu.getMenuList());
            triggerEvent(Event.InspectCookieState);
            if (!logged) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        reload();
                    }
                });
            }
        } catch (Exception e) {
            getLogger().error(e);
        }
    }

    public MainBrowserMvp.Presenter getMainBrowserPresenter() {
        return mainbrowserPresenter;
    }
}
