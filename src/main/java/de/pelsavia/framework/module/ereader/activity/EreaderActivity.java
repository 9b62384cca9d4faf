/*
 * Hosts the ereader screen. In onCreate the presenter takes the start values, a flip controller is
 * built on the root wrapper, a background thread opens the ePaper behind a loading overlay, and
 * the side menu is wired. Leaving goes through goBack, which is also bound to the overlay's cancel
 * button. goBack closes open layers or menus first; otherwise getBackToParentActivity tears down
 * the controller and, when given a URL, starts the overview activity. The current page is saved to
 * the ereader bundle on pause, and the current ePaper data is cleared on destroy.
 */
package de.pelsavia.framework.module.ereader.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import de.pelsavia.framework.core.BaseActivity;
import de.pelsavia.framework.module.brochure.presenter.InitValues;
import de.pelsavia.framework.module.ereader.EreaderMvp;
import de.pelsavia.framework.module.ereader.data.EpaperOpeningRunnable;
import de.pelsavia.framework.module.ereader.presenter.EreaderPresenter;
import de.pelsavia.framework.module.ereader.ui.EreaderFlipController;
import de.pelsavia.framework.module.ereader.utility.EreaderBundle;
import de.pelsavia.framework.module.navigation.menu.MenuLocation;
import de.pelsavia.framework.module.navigation.menu.MenuType;
import de.pelsavia.framework.module.navigation.presenter.ereader.EreaderMenuPresenterImpl;
import de.pelsavia.framework.module.navigation.view.ereader.EreaderMenuViewImpl;
import de.pelsavia.framework.module.push.epaperupdate.CurrentEpaper;
import de.pelsavia.framework.utility.ResultCode;
import de.pelsavia.framework.utility.SharedPrefsController;
import de.pelsavia.framework.utility.SystemInterface;
import de.pelsavia.webapp.fnp.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Hauptaktivity für unseren Ereader
 */
public class EreaderActivity extends BaseActivity implements EreaderMvp.View {

    //----------------------------------------------
    // Deklaration de controller, handler und model
    //----------------------------------------------

    /**
     * Hält unseren Ereader-Controller
     */
    private EreaderFlipController controller = null;

    /**
     * Unser BasisView (sehr wichtig, es müssen alle Unterzüge auf diesem!?)
     */
    @BindView(R.id.ereader_wrapper)
    ViewGroup root;

    /**
     * Unser Thread mit dem wir den Ereader öffnen.
     */
    private Thread openThread = null;

    /**
     * Unser Runnable das unser Thread aufruft, da wir da die entspr. Methoden einhängen müssen
     */
    private EpaperOpeningRunnable opener = null;

    /**
     * Side menu presenter, created in onCreate after the controller. Rotation, goBack and the menu
     * icon handler all use it without a null check.
     */
    private EreaderMenuPresenterImpl presenter = null;

    private EreaderMvp.Presenter ereaderPresenter = null;



    /**
     * Order matters here. The presenter must hold the init values before setEreaderBundle and
     * initEreaderController read them. The layout is set before initEreaderController, which adds
     * views to root.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        ereaderPresenter = new EreaderPresenter(this);

        ereaderPresenter.saveInitValues(getIntent().getStringExtra("initValues"));

        // This runs on the values from the intent, before setEreaderBundle may replace them with
        // the stored current ePaper data.
        ereaderPresenter.checkRelatedIssueList();

        setEreaderBundle();

        setContentView(R.layout.epaper);

        super.onCreate(savedInstanceState);

        initEreaderController();

        //--------------------------------------------------------------------------
        // Hier erstellen wir nun unser SidewaysMenu (also das von der Seite rechts)
        //--------------------------------------------------------------------------

        EreaderMenuViewImpl menu = new EreaderMenuViewImpl((ViewGroup) findViewById(R.id.drawer));

        presenter = new EreaderMenuPresenterImpl(controller, menu);
        menu.setPresenter(presenter);

        presenter.buildMenus(new String[]{
                "navigation.ereaderMenu.id"
        }, MenuLocation.EREADER);



    }


    /**
     * Erzeugt und befüllt unser EreaderBundle.
     */
    private void setEreaderBundle() {

        EreaderBundle bundle = new EreaderBundle();

        // Without init values (e.g. from the download notification) the stored current ePaper
        // data is used and the method returns early. Only values passed in at start are written
        // to the bundle.
        if (getIntent().getStringExtra("initValues") == null) {

            ereaderPresenter.saveInitValues(SharedPrefsController.getInstance().readValue(SharedPrefsController.GlobalePrefs.CURRENTEPAPER_DATA));

            return;

        }

        bundle.save(ereaderPresenter.getValues());

    }


    /**
     * Wir erstellen unseren Controller und richten ihn ein
     */
    private void initEreaderController() {

        //----------------------------
        // Wir erzeugen unser Binding
        //----------------------------
        controller = new EreaderFlipController(this);

        //---------------------------------------------
        // Übermitteln uns die Info wo wir öffnen sollen
        //---------------------------------------------

        controller.setInitPage(ereaderPresenter.getInitPage());

        //--------------------------------------------------------------------------------
        // Wir übergeben uns selber als Activity
        //--------------------------------------------------------------------------------

        controller.setActvity(this);

        //--------------------------------------------------------------------------------------------
        // Wir machen unseren Ereader unsichtbar, bis er richtig eingestellt ist (Page, Zoom, Position)
        //--------------------------------------------------------------------------------------------

        controller.setVisibility(View.INVISIBLE);

        // Related issue ids reach the controller before it is attached and before the opener
        // thread starts.
        controller.setBrochures(ereaderPresenter.getRelatedIssues());

        root.addView(controller);

        //-------------------------------------------------
        // Hier triggern wir das öffnen unseres Ereaders
        //-------------------------------------------------
        triggerOpening();


    }




    /**
     * Hier triggern wir unser ePaper
     */
    private void triggerOpening() {

        // The overlay is shown before the thread starts, so the user can cancel while the ePaper
        // is opening.
        showOpeningDialog();

        // The runnable gets the controller, the ePaper id and this activity, and runs on a plain
        // background thread rather than the main thread.
        opener = new EpaperOpeningRunnable(controller, ereaderPresenter.getEpaperId(), this);

        // The thread reference is kept so finishOperations can interrupt it.
        openThread = new Thread(opener);
        openThread.start();

    }

    /**
     * Hier zeigen wir unser Ladeanimation an
     */
    private void showOpeningDialog() {

        // An overlay already in the hierarchy is reused, so repeated calls add it to root only
        // once.
        ViewGroup openDialog = (ViewGroup) findViewById(R.id.fragment_dialog_wrapper);



        if (openDialog == null) {

            openDialog = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.fragment_dialog_open_epaper, null);

            TextView text = (TextView) openDialog.findViewById(R.id.progressText);
            if (text != null) {
                text.setText(getResources().getString(
                        R.string.epaper_open_dialog_title
                ));
            }

            ProgressBar progressBar = (ProgressBar) openDialog.findViewById(R.id.progresBar_epaper_dialog);
            if (progressBar != null) {
                progressBar.setIndeterminate(true);
            }

            // It is added after the controller, so root draws it above the reader.
            root.addView(openDialog);

            // The inflated layout must contain the cancel button, because this call is not
            // null-checked.
            Button cancel = (Button) openDialog.findViewById(R.id.cancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                goBack();
                }
            });

        }

        openDialog.setVisibility(View.VISIBLE);


    }

    /**
     * Hier schließen wir alle Operations und bringen alles auf die Reise
     * um BaseActivity wieder starten zu können
     */
    private void finishOperations() {

        // Interrupting only signals the thread; it stops early only if the opener reacts to the
        // interrupt.
        if (openThread != null) {
            try {
                openThread.interrupt();
            } catch (Exception e) {
                getLogger().error(e);

            }
        }

        // runOnUiThread runs this at once on the main thread and posts it from any other thread,
        // so view removal always happens on the main thread.
        runOnUiThread(() -> {

            if (controller != null) {
                controller.closeEreader();
                controller.removeAllViews();
            }

            if (root != null) {
                root.removeAllViews();
            }

            // Clearing these fields makes the controller checks in onPause and
            // onConfigurationChanged skip their work afterwards.
            openThread = null;
            root = null;
            controller = null;

        });


    }


    /**
     * Wir überschreiben die onConfigurationChanged ( Dreh )
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        presenter.hide(MenuType.menuSideways);

        if (controller != null && controller.getSlider() != null) {

            // An open slider is closed through the toggle before the reader is refreshed for the
            // new orientation.
            if (controller.getSlider().isShown()) {
                controller.openCloseSlider();
            }

            //----------------------------------------------------------------------------------------
            // Wir disablen unsere Interactive-Layer, so haben wir die Chance ohne Animation zu drehen.
            //----------------------------------------------------------------------------------------

            controller.disableInteractiveLayer();

            //---------------------------------------------------------------------------------------
            // Dann starten wir unseren runnable, mal schauen ob das so besser funktioniert
            //---------------------------------------------------------------------------------------

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    try {

                        // This runs 100 ms later through a Handler on the current (main) looper. A
                        // failure is only logged, so the rotation itself still completes.
                        controller.refreshEreader();

                    } catch (Exception e) {
                        getLogger().error(e);
                    }
                }
            }, 100);


        }

    }


    /**
     * Jetzt müssen wir wieder zurück zur Hauptactivity?!
     */
    public void getBackToParentActivity(String url) {

        getLogger().debug("getBackToParentActivity ( " + url + " )");

        new EreaderBundle().delete();

        finishOperations();

        // A null or empty URL only finishes this activity. For example, goBack passes "", so
        // nothing new is started. A non-empty URL is handed to the overview activity under the key
        // urlFromEreader.
        if (url != null && ! url.isEmpty()) {

            Map<String, String> data = new HashMap<>();
            data.put("urlFromEreader", url);

            BaseActivity.startActivity(this, ResultCode.EREADER_ACTIVITY, ResultCode.OVERVIEW_ACTIVITY, data);


        }

        // finish() runs in both cases, after teardown and after any new activity start.
        finish();

    }


    @Override
    public void onPause() {
        super.onPause();
        //----------------------------------------------------------------------------------------------------
        // Wenn wir aus der App rausgehen, merken wir uns auf jeden Fall, wenn die App gestartet wird, wo es hingeht
        //----------------------------------------------------------------------------------------------------
        if (controller != null) {
            EreaderBundle b = new EreaderBundle();
            // The stored bundle is read, the controller's current page is set in it, and the
            // result is written back.
            b.save(b.setCurrentPage(b.get(), controller.getCurrentPage()));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are only logged; nothing acts on them.
        getLogger().info("onActivityResult ( " + requestCode + ", " + resultCode + ", " + data + " )");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only an intent carrying the bookmark start code jumps to a page. getInt yields 0 when
        // startCode is missing.
        if (intent.getExtras() != null && intent.getExtras().getInt("startCode") == ResultCode.BOOKMARK_ACTIVITY) {

            String initVal = intent.getStringExtra("initValues");

            if (initVal != null) {
                InitValues val = new InitValues();
                InitValues init = val.toObject(initVal);
                // Moves from the current page to the init page. parseInt throws
                // NumberFormatException for a non-numeric page, and the controller is null after
                // finishOperations.
                getEreaderController().moveToThisPage(getEreaderController().getCurrentPage(), Integer.parseInt(init.getInitPage()));
            }

        }






    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        getLogger().debug("onRequestPermissionsResult ( " + requestCode + ", " + permissions + ", " + grantResults + " )");
        switch (requestCode) {

            case 101:

                // For request 101, a granted first permission tells the user to restart the
                // download. A denial or an empty result shows nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    SystemInterface.showToast(this, "Die App verfügt nun über die benötigten Zugriffsrechte, bitte starten Sie den Download erneut.", Toast.LENGTH_LONG);
                }
                return;

            default:
                // Every other request code is left to the base activity.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        CurrentEpaper currentEpaper = new CurrentEpaper();

        // Clears the stored current ePaper each time this activity is destroyed.
        currentEpaper.clear();

    }


    @Override
    public void goBack() {
        try {

            // The checks run in priority order. An opener whose getStatus() is false is stopped,
            // and the method then falls through to leave the reader. Otherwise open layers or the
            // slider are closed first, then the side menu. Only when none of these apply does it
            // leave.
            if (opener != null && ! opener.getStatus() ) {
                opener.stop();
            } else if (controller.isLayer() || controller.getSlider().isShown()) {
                controller.closeLayers();
                return;
            } else if (presenter.isShown(MenuType.menuSideways)) {
                presenter.hide(MenuType.menuSideways);
                return;
            }
            getBackToParentActivity("");

        } catch (Exception e) {
            // Any exception is logged and the back action is dropped, for example a null
            // controller after teardown.
            getLogger().error(e);
        }
    }

    public void handleClickEventOnMenuIcon(View view) {
        // Opens or closes the side menu from the menu icon.
        presenter.toogle(MenuType.menuSideways);
    }


    @Override
    public EreaderMvp.Presenter getEreaderPresenter() {
        return ereaderPresenter;
    }

    /**
     * Null before initEreaderController runs and after finishOperations has cleared it.
     */
    public EreaderFlipController getEreaderController() { return controller; }
}
