/*
 * Base class for settings screens that reuses the static lifecycle helpers of BaseActivity and
 * adds a login overlay, a progress dialog and the MVP view callbacks. onCreate builds the toolbar
 * and runs the shared setup, then lays the login layer over the content root and registers this
 * activity as its callback. The hardware back key, onBackPressed and the toolbar home entry all
 * lead to the subclass's goBack. Dialog and activity-start requests are posted to the UI thread,
 * so a presenter may call them from any thread.
 */
package de.pelsavia.framework.core;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import de.pelsavia.framework.core.mvp.FcmsMvp;
import de.pelsavia.framework.module.login.LoginLayerHandler;
import de.pelsavia.framework.module.settings.AppCompatPreferenceActivity;
import de.pelsavia.framework.utility.ICallback;
import de.pelsavia.framework.utility.ResultCode;
import de.pelsavia.framework.utility.SystemInterface;
import de.pelsavia.framework.utility.device.Device;
import de.pelsavia.framework.utility.ui.BaseProgressDialog;
import de.pelsavia.framework.utility.ui.UiHelperClass;
import de.pelsavia.webapp.fnp.R;

import java.util.Map;

public abstract class BasePreferenceActivity extends AppCompatPreferenceActivity implements ICallback, FcmsMvp.View {

    protected ApplicationWrapper application = null;
    protected LoginLayerHandler loginLayerHandler = null;
    protected BaseProgressDialog waitingDialog;
    private UiHelperClass helper = new UiHelperClass();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseActivity.createToolbar(this, R.layout.toolbar_settings);
        BaseActivity.onCreate(this);
        // The cast requires the application class to be ApplicationWrapper; any other class throws
        // ClassCastException here.
        application = (ApplicationWrapper) getApplicationContext();
        // The overlay is attached to the android.R.id.content root, so it sits above the layout
        // that the toolbar and shared setup installed.
        loginLayerHandler = new LoginLayerHandler(this, (ViewGroup) findViewById(android.R.id.content));
        loginLayerHandler.initUI();
        // Login results come back through this activity's ICallback.notify.
        loginLayerHandler.setLoginCallback(this);
        waitingDialog = new BaseProgressDialog(this, "Loading", "Bitte warten");

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        BaseActivity.onRestart(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        BaseActivity.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passing 0, 0 turns off the transition animation when this screen is paused.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.getLogger(BasePreferenceActivity.class).debug("onNewIntent: " + intent);
        setIntent(intent);
        // Records the current orientation in the Device singleton, as onConfigurationChanged does
        // for rotations while the screen is active.
        Device.getInstance().setOrientation(this.getResources().getConfiguration().orientation);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Device.getInstance().setOrientation(newConfig.orientation);
    }


    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        // Wenn Zurück-Button (hardware)
        switch (keycode) {
            // Back is consumed here and returns true, so it never reaches
            // BaseActivity.onKeyPressed; every other key is passed on to that helper.
            case KeyEvent.KEYCODE_BACK:
                onBackPressed();
                return true;
        }
        return BaseActivity.onKeyPressed(keycode, e);
    }

    @Override
    public void onBackPressed() {
        getLogger().debug("onBackPressed");
        // The default back handling is not called, so the subclass alone decides whether to finish
        // or navigate.
        goBack();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        getLogger().info("onOptionsItemSelected");
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves exactly like the back key.
            case android.R.id.home:
                goBack();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    public Logger getLogger() {
        return Logger.getLogger(this);
    }

    @Override
    public void notify(@Nullable Object... data) {
        
    }


    public LoginLayerHandler getLoginLayerHandler() {
        return loginLayerHandler;
    }

    protected UiHelperClass getUiHelper() {
        return helper;
    }

    @Override
    public void showProgressDialog() {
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
    public void showToast(String s) {
        SystemInterface.showToast(this, s, Toast.LENGTH_SHORT);
    }

    @Override
    public void doOnUiThread(Runnable r) {
        runOnUiThread(r);
    }

    @Override
    public void startActivity(int news, Map<String, String> extras) {
        doOnUiThread( () -> {
            // The result code comes from the ResultCode singleton for this activity, while news
            // and extras are passed through unchanged.
            BaseActivity.startActivity(this,
                    ResultCode.getInstance().getResultCode(this),
                    news,
                    extras);
        });
    }

    @Override
    public void finishSelf() {
        // Lets a presenter close the view without holding the activity.
        finish();
    }

    /**
     * Wird beim Zurück-Button und beim Home-Eintrag der Toolbar aufgerufen.
     */
    public abstract void goBack();

}
