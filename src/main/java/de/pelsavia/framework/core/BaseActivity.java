package de.pelsavia.framework.core;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import butterknife.ButterKnife;

import de.pelsavia.framework.core.mvp.FcmsMvp;
import de.pelsavia.framework.module.billing.InAppCallbackData;
import de.pelsavia.framework.module.billing.Service;
import de.pelsavia.framework.module.bookmark.BookmarkSyncer;
import de.pelsavia.framework.module.login.LoginLayerHandler;
import de.pelsavia.framework.module.mainbrowser.MainBrowserOfflineCache;
import de.pelsavia.framework.module.push.utils.GoogleApi;
import de.pelsavia.framework.module.reminder.ReminderController;
import de.pelsavia.framework.module.settings.AppCompatPreferenceActivity;
import de.pelsavia.framework.module.tracking.szm.SzmTracker;
import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.ICallback;
import de.pelsavia.framework.utility.ResultCode;
import de.pelsavia.framework.utility.StringUtilities;
import de.pelsavia.framework.utility.SystemInterface;
import de.pelsavia.framework.utility.device.Device;
import de.pelsavia.framework.utility.device.VolumeController;
import de.pelsavia.framework.utility.ui.BaseProgressDialog;
import de.pelsavia.framework.utility.ui.UiHelperClass;
import de.pelsavia.framework.utility.web.CookieCounter;
import de.pelsavia.framework.utility.web.FcmsUri;
import de.pelsavia.framework.utility.web.NetworkHandler;
import de.pelsavia.webapp.fnp.R;

import java.net.URI;
import java.util.Map;

/**
 * Generelle Activity-Klasse, in welcher sehr wichtige Callbacks überschrieben werden, um diese
 * z.B. zu loggen, oder Push-Notifications zu handhaben
 */
public abstract class BaseActivity extends AppCompatActivity implements ICallback, FcmsMvp.View {

    protected BaseProgressDialog waitingDialog;
    protected ApplicationWrapper application = null;
    protected LoginLayerHandler loginLayerHandler = null;
    protected InAppCallbackData inAppCallbackData = new InAppCallbackData();
    /**
     * Shared by every activity in the process. checkConfig sets it to true after starting the
     * activity with target code 2009, and then onResume skips its work. Only the static
     * onCreate(Activity) sets it back to false, so it stays true until some activity is created.
     */
    public static boolean finished = false;
    private UiHelperClass helper = new UiHelperClass();

    /**
     * wird aufgerufen beim Start einer Activity
     */
    @Override
    public void setContentView(int layoutResID) {
        // appcompat-v7 23.1.1 needs the window decor that its delegate keeps in onCreate, and the
        // subclasses set their layout before super.onCreate.
        getDelegate().onCreate(null);
        super.setContentView(layoutResID);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Runs the shared setup (view binding, resetting finished, orientation) before the login
        // layer and dialog are built, so that setup is done before anything below uses it.
        onCreate(this);

        // The application class must be ApplicationWrapper, or this cast throws
        // ClassCastException.
        application = (ApplicationWrapper) getApplicationContext();

        // The login layer is attached to the window's content root, so it sits over whatever
        // layout the subclass sets.
        ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content);
        loginLayerHandler = new LoginLayerHandler(this, rootView);
        loginLayerHandler.initUI();
        loginLayerHandler.setLoginCallback(this);

        // showProgressDialog and hideProgressDialog use this dialog, so they must not run before
        // onCreate has reached this line.
        waitingDialog = new BaseProgressDialog(this, "Loading", "Bitte warten");
    }

    /**
     * Kann ebenfalls sperat ausgeführt werden...
     * @param act
     */
    public static void onCreate(final Activity act){
        // Binds only the views that exist in the content view at call time. Views set later are
        // not bound.
        ButterKnife.bind(act);
        finished = false;
        setOrientation(act);
        Device.getInstance().setOrientation(act.getResources().getConfiguration().orientation);
    }

    /**
     * setzt die initiale Orientation
     */
    private static void setOrientation(final Activity act) {
        new UiHelperClass().setOrientation(act);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        onRestart(this);
    }

    public static void onRestart(final Activity act){
        Logger.getLogger(BaseActivity.class).info("onRestart");
        // Activities whose intent has a non-zero startCode were opened inside the app, and they
        // never recheck the config on restart.
        if (act != null && !isOpenedBySubActivity(act.getIntent())) {
            try {
                // A pending push URL takes priority, so the config check (and a possible switch to
                // the startup screen) is skipped and the pushed page can load.
                if (act.getIntent() != null && act.getIntent().getExtras() != null && act.getIntent().getExtras().getString("pushedUrl") != null) {
                    Logger.getLogger(BaseActivity.class).info("Eine Pushmeldung soll geladen werden, daher keine Config holen. pushedUrl: " + act.getIntent().getExtras().getString("pushedUrl"));
                    return;
                }
            } catch (Exception e) {
                Logger.getLogger(BaseActivity.class).error(e);
            }
            //Die Config dem Expire nach immer mal wieder holen
            checkConfig(act);
        }
    }

    /**
     * Überprüft die Config auf den Expire und holt diesen ggf. neu
     */
    private static void checkConfig(final Activity act){

        // The startup activity opens when offline caching is due or the config has expired. Only
        // when neither holds does the current screen stay.
        if(!new MainBrowserOfflineCache().shouldDoCaching() && !new AppConfigHandler().checkConfig()){
            Logger.getLogger(BaseActivity.class).debug("Der Expire ist noch nicht vorbei, daher lade keine StartUpActivity anzeigen");
        }
        else{
            Logger.getLogger(BaseActivity.class).debug("der Expire für die Config ist vorbei, starte StartUpActivity");
            //Von Mainbrowser nach StartUp wechseln
            startActivity(act, ResultCode.getInstance().getResultCode(act), ResultCode.STARTUP_ACTIVITY, null);
            // Set after the start call and still inside onRestart. The onResume that follows
            // onRestart then sees true and skips the resume tasks for the activity being left.
            finished = true;
        }
    }

    /**
     * sämtliche Dinge, welche bei jedem Mal der Rückkehr in eine Acitivty passsieren müssen.
     * @param activity
     */
    public static void makeOnResumeTasks(final Activity activity) {
        Logger.getLogger(BaseActivity.class).debug("makeOnResumeTasks ( " + activity + " )");
        if (activity == null) {
            Logger.getLogger(BaseActivity.class).panic("Fehler in makeOnResumeTasks: activity -> " + activity);
        } else {
            Intent i = activity.getIntent();
            // An intent with any non-zero startCode extra counts as an internal call, and no tasks
            // run for it.
            if (isOpenedBySubActivity(i)) {
                Logger.getLogger(BaseActivity.class).debug("Interner Aufruf, daher keine onResumeTasks machen");
            } else if (i instanceof PauseIntent || (i.getExtras() != null && i.getExtras().getInt("startCode") == ResultCode.STARTUP_ACTIVITY)) {
                //checken: Sind Erinnerungs-Notificatioins abgelaufen?
                ReminderController.check(activity);

                SzmTracker.getInstance().checkWhetherNecessaryToIntervent(activity);

                //falls GooglePlay installiert ist, wird der Dienst gestartet
                if (Service.isGooglePlayInstalled(activity)) {
                    //checken: Sind Käufe nicht gerunned?
                    Logger.getLogger(BaseActivity.class).error("Kaufe prüfen");
                    Service.asyncWorkUnconsumedPurchases(activity.getApplicationContext());
                }

                Device.getInstance().setOrientation(activity.getResources().getConfiguration().orientation);

                //falls google Services installiert sind überprüfen, ob Push Notifications aktiviert sind
                new GoogleApi().checkServicesForPushNotification(activity);

                new CookieCounter().increase(activity);

                new BookmarkSyncer().startUniqueSync(activity.getApplicationContext());

                // The PauseIntent is swapped for an empty one, so these tasks run once per
                // PauseIntent. The empty intent has no extras and is not a PauseIntent, so later
                // resumes skip the tasks.
                if (i instanceof PauseIntent) {
                    final Intent emptyIntent = new Intent();
                    activity.setIntent(emptyIntent);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the config check has already sent the user to the startup screen, resume tasks and
        // network delivery are skipped.
        if (!finished) {
            onResume(this);
        }
    }

    public static void onResume(final Activity act){

        Logger.getLogger(BaseActivity.class).info("onResume");
        makeOnResumeTasks(act);

        //je nach Netzwerkverbinung Callback absenden
        ConnectionReceiver.deliverNetworkInfo(NetworkHandler.isOnline(act), StringUtilities.convertAllLettersLower(NetworkHandler.getNetWorkType(act)));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sets no transition animation when this activity goes into the background.
        overridePendingTransition(0, 0);
    }
    /**
     * Wird aufgerufen, wenn irgendein Taste gedrückt wurde
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed here and super.onKeyDown is never called. Any other
        // key's handling is decided by onKeyPressed.
        boolean returnVal = false;
        switch(keyCode) {
            //wenn der StandardZurückButton gedrückt wurde
            case KeyEvent.KEYCODE_BACK:
                onBackPressed();
                returnVal = true;
                break;
            default:
                returnVal = onKeyPressed(keyCode, event);
                break;
        }
        return returnVal;
    }

    /**
     * Wird aufgerufen, wenn ein beliebiger Button außer dem Back-Button gedrückt wurde
     * In diesem Fall überschreibt die App das Verhalten der lauter/leiser-Tasten
     * @param keyCode
     * @param event
     * @return
     */
    public static boolean onKeyPressed(final int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return VolumeController.getInstance().volumeUp();
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return VolumeController.getInstance().volumeDown();
        } else {
            // Every key other than volume up or down is reported as not handled, so the default
            // system handling runs for it.
            return false;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        getLogger().debug("onNewIntent: " + intent);
        // Replaces the stored intent so that later getIntent calls see the new extras. These calls
        // are in onRestart/onResume, isOpenedBySubActivity, and the PauseIntent check.
        setIntent(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps the orientation in Device current when the activity handles the configuration
        // change itself instead of being recreated.
        Device.getInstance().setOrientation(newConfig.orientation);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Öffnet eine bestimmte Activity
     * @param context
     * @param startCode - Activity, von der der Vorgang ausging
     * @param targetCode - Activity, welche geöffnet werden soll.
     * @param bundleData - übergebene Daten
     */
    public static void startActivity(Context context, int startCode, int targetCode, Map<String, String> bundleData) {

        Logger.getLogger(BaseActivity.class).debug("startActivity ( " + context + ", " + startCode + ", " + targetCode + ", " + bundleData);
        if (context == null) {
            Logger.getLogger(BaseActivity.class).panic("startActivity: act -> " + context);
        } else {

            // The mapped string extras are added first and startCode/targetCode are put as ints
            // afterwards. A map entry with either of those keys is therefore overwritten.
            Intent intent = new Intent(context, ResultCode.getInstance().getActivity(targetCode));
            Bundle b = getBundle(bundleData);
            b.putInt("startCode", startCode);
            b.putInt("targetCode", targetCode);
            intent.putExtras(b);
            triggerIntent(context, intent, targetCode);
        }
    }

    /**
     * Öffnet eine bestimmte Activity
     * @param context
     * @param startCode - Activity, von der der Vorgang ausging
     * @param targetCode - Activity, welche geöffnet werden soll.
     * @param bundle - bereits befüllter Bundle
     */
    public static void startActivityWithExistingBundle(Context context, int startCode, int targetCode, Bundle bundle) {
        Logger.getLogger(BaseActivity.class).debug("startActivityWithExistingBundle: ( " + context + ", " + startCode + ", " + targetCode + ", " + bundle + " )");
        if (context == null || bundle == null) {
            Logger.getLogger(BaseActivity.class).panic("startActivity: context -> " + context +
                    ", bundle -> " + bundle);
        } else {

            // The existing bundle is passed unchanged. No startCode or targetCode is added here,
            // so the caller's bundle decides whether the target counts as opened by a sub
            // activity.
            Intent intent = new Intent(context, ResultCode.getInstance().getActivity(targetCode));
            intent.putExtras(bundle);
            triggerIntent(context, intent, targetCode);
        }
    }

    /**
     * Führt einen Intent aus und setzen ggf. Flags
     * @param context
     * @param intent
     * @param targetCode
     */
    private static void triggerIntent(Context context, Intent intent, int targetCode) {
        try {
            // For these four target codes, a running instance of the target is brought to the
            // front instead of a new one being stacked.
            if (targetCode == ResultCode.MAINBROWSER_ACTIVITY || targetCode == ResultCode.OVERVIEW_ACTIVITY ||
                    targetCode == ResultCode.EREADER_ACTIVITY || targetCode == ResultCode.EPA_ACTIVITY) {
                setFlagForMainBrowser(intent);
            }
            // Only ActivityNotFoundException is caught. Any other exception from startActivity
            // reaches the caller.
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Logger.getLogger(BaseActivity.class).panic(ex);
        }
    }

    /**
     * Fügt dem Intent ein Flag hinzu, sodass die MainBrowserACtivity nach vorne geholt wird, falls diese bereits als
     * laufende Activity vorhanden ist
     * @param i
     */
    private static void setFlagForMainBrowser(Intent i) {
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    }

    /**
     * Bundles aus der übergebenen Map erzeugen
     *
     * @param bundleData - Map für die zu übergebenden Daten
     * @return enthält Map-Associations = {"Key" -> "Value"}
     */
    private static Bundle getBundle(Map<String, String> bundleData) {
        Bundle b = new Bundle();
        // A null map gives a bundle with no string entries.
        if (bundleData != null) {
            for (Map.Entry<String, String> entry : bundleData.entrySet()) {
                b.putString(entry.getKey(), entry.getValue());
            }
        }
        return b;
    }

    /**
     * Öffen den Homescreen des Smartphones ("Exit")
     *
     * @param context - Activity die diesen Aufruf macht
     */
    public static void startHomeScreenActivity(Context context) {
        if (context == null) {
            Logger.getLogger(BaseActivity.class).panic("startHomeScreenActivity: context -> " + context);
        } else {
            try {
                Intent homeScreen = new Intent(Intent.ACTION_MAIN);
                homeScreen.addCategory(Intent.CATEGORY_HOME);
                // NEW_TASK lets this start work from a non-Activity context too.
                homeScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(homeScreen);
            } catch (android.content.ActivityNotFoundException e) {
                Logger.getLogger(BaseActivity.class).error(e);
            }
        }
    }

    /**
     * öffnet die URL im Browser
     * @param context
     * @param url
     */
    public static boolean loadUrlInExternalBrowser(final Context context, final String url) {
        // A null url throws inside the try. Like any other failure, it ends in the browser toast
        // and a false return.
        boolean worked = false;
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);

            //add the base url for relative pages
            if (!url.startsWith("http")) {
                i.setData(Uri.parse(BaseClass.getInstance().buildBaseUrl(url)));
            } else {
                i.setData(Uri.parse(url));
            }

            // NEW_TASK is needed because the context may be an Application rather than an
            // Activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(i);

            worked = true;
        } catch (Exception ex) {
            Logger.getLogger(BaseActivity.class).error(ex);
            SystemInterface.showToast(context, "Um diesen Link öffnen zu können, muss ein anderer Browser (z.B. Chrome, Firefox) installiert sein.", Toast.LENGTH_SHORT);
        }
        return worked;
    }



    /**
     * Öffnet die App Seite im Google Play-Store
     * @param context
     */
    public static void openGooglePlay(final Context context) {
        if (context == null) {
            Logger.getLogger(BaseActivity.class).panic("openGooglePlay: context -> " + context);
        } else {


            String packageName = context.getPackageName();
            try {
                Uri uri = Uri.parse("market://details?id=" + packageName);
                Intent googlePlay = new Intent(Intent.ACTION_VIEW, uri);
                // The store page is opened as a separate task and document and is not kept in the
                // back stack after it is left.
                googlePlay.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                context.startActivity(googlePlay);
            } catch (android.content.ActivityNotFoundException e) {
                // The web store URL is the fallback when no app handles the market scheme.
                loadUrlInExternalBrowser(context, "http://play.google.com/store/apps/details?id=" + packageName);

            }
        }
    }

    /**
     * sharet eine URL mittels Dialog; muss entsprechende Activities/Dienste auf dem Smartphone haben
     * (z.B. Whatsapp, Facebook, ...).
     * WICHTIG: der Host der übergebenen URL wird durch die Haupt-URL der App ersetzt
     * @param context
     * @param url - URL, die geshared werden soll
     */
    public static void shareUrl(final Context context, final String url) {
        if (context == null) {
            Logger.getLogger(BaseActivity.class).panic("shareUrl: context -> " + context);
        } else {
            try {
                // A malformed url throws URISyntaxException here. That is caught below, and
                // nothing is shared.
                URI uri = new URI(url);
                // host with its port, as url_main may carry one too
                String host = uri.getAuthority();

                String newUrl = StringUtilities.replaceStringPattern(url,
                        FcmsUri.removeTrailingSlash(host), FcmsUri.removeTrailingSlash(context.getString(R.string.url_main)));

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, newUrl);
                // The send intent is started directly, without a chooser, so the system decides
                // how to pick the target app.
                context.startActivity(i);
            } catch (Exception e) {
                Logger.getLogger(BaseActivity.class).error(e);
            }
        }
    }

    /**
     * gibt die Root-ViewGroup zurück, sofern eine gültige Activity übergeben wurde
     *
     * @param act
     * @return
     */
    public static ViewGroup getRoot(final Activity act) {
        ViewGroup root = null;
        try {
            // A null activity, or content that is not a ViewGroup, is logged and null is returned.
            root = (ViewGroup) act.findViewById(android.R.id.content);
        } catch (NullPointerException | ClassCastException ex) {
            Logger.getLogger(BaseActivity.class).panic(ex);
        }
        return root;
    }

    public Logger getLogger() {
        return Logger.getLogger(this);
    }

    /**
     * prüft ob eine Activity von einer anderen aufgerufen wurde
     *
     * @param intent
     * @return
     */
    public static boolean isOpenedBySubActivity(final Intent intent) {
        // A missing startCode reads as 0, so only an explicitly set non-zero startCode marks an
        // internal call.
        if (intent == null || intent.getExtras() == null ||
                intent.getExtras().getInt("startCode") == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Blendet die ActionBar der übergebenen Activity ein oder aus
     * @param activity - Activity, in der ActionBar verwendet wird
     * @param show - wenn true, wird die ActionBar angezeigt, andernfalls verborgen
     */
    public static void toogleActionBar(final Activity activity, final boolean show){
        if(activity !=null){
            final ActionBar b = activity.getActionBar();
            if(b == null){
                return;
            }
            if(show){
                b.show();
            } else{
                b.hide();
            }
        }
    }

    ////////////////////
    //Seitennavigation//
    ////////////////////

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        getLogger().info("onOptionsItemSelected");
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's home/up button goes to goBack, the same as the back key.
                goBack();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        getLogger().debug("onBackPressed");
        goBack();
    }

    /**
     * Seite zurück navigieren
     */
    public abstract void goBack();

    /**
     * prüft, ob die übergeben Berechtigung genutzt werden darf
     * @param act
     * @param permission - zu prüfende Berechtigung
     * @return
     */
    public static boolean isPermissionGranted(final Context act, final String permission) {
        boolean granted = false;
        if (act == null || permission == null || permission.isEmpty()) {
            Logger.getLogger(BaseActivity.class).panic("Konnte keine Permission prüfen: act -> " + act + ", permission -> " + permission);
        } else {
            Logger.getLogger(BaseActivity.class).error("Permission " + permission + " is granted: " + (ContextCompat.checkSelfPermission(act, permission) == PackageManager.PERMISSION_GRANTED));
            granted = ContextCompat.checkSelfPermission(act, permission) == PackageManager.PERMISSION_GRANTED;
        }

        return granted;
    }

    /**
     * Aufrufen der Permission; zunächst wird ein Aufklärungsdialog angezeigt, wenn der User
     * dies noch nicht verneint hat.
     *
     * @param act    - Activity, welche die Berechtigung benötigt
     * @param permission - die geforderte Berechtigung
     * @param informationDialog - Dialog, der bei fehlender Berechtigung den User aufklären soll
     * @param requestedPermissionCode - Code, welche die abgefragte Permission besitzt
     */
    public static void requestPermission(final Activity act, final String permission,
                                         final AlertDialog informationDialog, final int requestedPermissionCode) {
        if (act == null || permission == null || informationDialog == null) {
            Logger.getLogger(BaseActivity.class).panic("Konnte keine Permission requesten: act -> " + act + ", permission -> " + permission + ", informationDialog -> " + informationDialog);
        } else {
            // True after the user has denied once without blocking further requests. In that case
            // only the dialog is shown and no request is sent from here, so the request has to
            // come from the dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(act,
                    permission)) {
                //den übergebenen Dialog anzeigen, um den User über die Berechtigung aufzuklären
                informationDialog.show();
            } else {
                // keine weitere Erklärung notwendig, daher direkt anfragen
                doPermissionRequest(act, new String[]{permission}, requestedPermissionCode);
            }
        }
    }

    /**
     * führt eigentlichen Permission Request aus
     *
     * @param act                     - Activity, welche die Berechtigung benötigt
     * @param permission              - die geforderte Berechtigung
     * @param requestedPermissionCode - Code, welche die abgefragte Permission besitzt
     */
    public static void doPermissionRequest(final Activity act, final String[] permission,
                                           final int requestedPermissionCode) {
        if (act == null) {
            Logger.getLogger(BaseActivity.class).panic("Fehler Permission-Request: act -> " + act);
        } else {
            //Anfrage erstellen und an das Betriebssystem senden
            ActivityCompat.requestPermissions(act, permission, requestedPermissionCode);
        }
    }

    /**
     * versteckt die ggf. vorhandene ActionBar der übergebenen Activity
     * @param activity für die die Actionbar versteckt werden soll
     */
    public static void hideActionbar(final Activity activity){
        if(activity != null){
            // Android only accepts requestFeature before setContentView and throws afterwards.
            // This method must therefore run before the layout is set.
            activity.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
            final ActionBar a = activity.getActionBar();
            if(a != null){
                a.hide();
            }
        }
    }

    @Override
    public void notify(@Nullable Object... params) {

    }

    public  LoginLayerHandler getLoginLayerHandler(){
        return loginLayerHandler;
    }

    public InAppCallbackData getInAppCallbackData() {
        return inAppCallbackData;
    }

    /**
     * versucht im Fcms Webapp mit der Support Toolbar zu erzeugen, wo eine entsprechende Id in
     * der Activity gefunden wird.
     */
    protected void initToolbar() {
        // -1 is passed only because the parameter is required. createToolbar ignores toolbarId.
        createToolbar(this, -1);
    }

    /**
     * versucht im Fcms Webapp mit der Support Toolbar zu erzeugen, wo eine entsprechende Id in
     * der Activity gefunden wird.
     *
     * @param activity
     *     Aufrufende Activity
     * @param toolbarId
     *     wird nicht ausgewertet; es wird immer R.id.toolbar verwendet
     */
    public static void createToolbar(@NonNull final Activity activity, final int toolbarId) {
        final UiHelperClass uiHelperClass = new UiHelperClass();

        //overwrite layout for on PreferenceActivities
        if (activity instanceof AppCompatPreferenceActivity) {
            // setContentView replaces any layout the preference activity already had with
            // toolbar_settings.
            activity.setContentView(R.layout.toolbar_settings);
        }

        // The current layout must contain R.id.toolbar. Otherwise t is null and the next line
        // throws NullPointerException.
        final Toolbar t = (Toolbar) activity.findViewById(R.id.toolbar);

        t.setBackgroundColor(uiHelperClass.getColor(activity, R.color.toolbar_background_color));

        // Überschreibt den Navigationspfeil
        final Drawable backArrow = activity.getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        // SRC_ATOP draws the color only where the arrow's own pixels are, which recolors the icon
        // and leaves its shape.
        backArrow.setColorFilter(uiHelperClass.getColor(activity, R.color.toolbar_back_arrow_color), PorterDuff.Mode.SRC_ATOP);

        t.setNavigationIcon(backArrow);
        t.setTitleTextColor(uiHelperClass.getColor(activity, R.color.toolbar_textColor));

        if (activity instanceof AppCompatActivity) {
            final AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
            appCompatActivity.setSupportActionBar(t);
            appCompatActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            appCompatActivity.getSupportActionBar().setDisplayShowHomeEnabled(true);
            appCompatActivity.getSupportActionBar().setDisplayShowTitleEnabled(true);
        } else if (activity instanceof AppCompatPreferenceActivity) {
            final AppCompatPreferenceActivity appCompatActivity = (AppCompatPreferenceActivity) activity;
            appCompatActivity.setSupportActionBar(t);
            appCompatActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            appCompatActivity.getSupportActionBar().setDisplayShowHomeEnabled(true);
            appCompatActivity.getSupportActionBar().setDisplayShowTitleEnabled(true);
        }

        // The navigation icon goes through onBackPressed, so subclasses handle it the same way as
        // the hardware back key.
        t.setNavigationOnClickListener(v -> {
            activity.onBackPressed();
        });
    }

    public UiHelperClass getUiHelper() {
        return helper;
    }

    @Override
    public void showProgressDialog() {
        // Presenters may call this from background threads. Posting to the UI thread keeps dialog
        // calls on the main thread.
        doOnUiThread(() -> {
            waitingDialog.showProgressDialog();
        });
    }

    @Override
    public void hideProgressDialog() {
        doOnUiThread(() -> {
            waitingDialog.hideProgressDialog();
        });
    }

    @Override
    public void showToast(final String msg) {
        SystemInterface.showToast(this, msg, Toast.LENGTH_SHORT);
    }

    @Override
    public void doOnUiThread(final Runnable r) {
        runOnUiThread(r);
    }

    @Override
    public void startActivity(final int target, final Map<String, String> data) {
        doOnUiThread(()-> {
            // The current activity's own result code is sent as startCode, so the target counts as
            // opened by a sub activity.
            startActivity(this, ResultCode.getInstance().getResultCode(this), target, data);
        });
    }

    @Override
    public void finishSelf() {
        finish();
    }

    /**
     * returns whether given activity is a taskroot or not; if param is null, will return false
     * @param act
     * @return
     */
    public static boolean isTaskRoot(@Nullable final Activity act) {
        // A null activity is reported as not being the task root.
        return act == null ? false : act.isTaskRoot();
    }
}
