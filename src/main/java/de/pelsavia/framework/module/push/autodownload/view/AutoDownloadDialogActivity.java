/*
 * Dialog activity that shows an edition's version name, date and size, with a download button, two
 * switches (auto-download subscription and Wi-Fi only) and a settings checkbox. Once the layout is
 * in place, postLayoutOperations wires up the switches and the checkbox and hides the progress
 * dialog. Turning the download switch on subscribes the configured edition with the stored
 * registration id. If that id is empty, a new registration is first started on a background
 * thread. Turning it off looks up the subscription id through searchAndFetch and then
 * unsubscribes. Failed subscriptions turn the switch back off through resetDownloadSwitch, guarded
 * by ignoreDownloadSwitchChange.
 */
package de.pelsavia.framework.module.push.autodownload.view;

import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.SwitchCompat;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.Optional;

import de.pelsavia.framework.module.brochure.EpaperOpeningDialogMvp;
import de.pelsavia.framework.module.brochure.view.BrouchureDialogActivity;
import de.pelsavia.framework.module.push.autodownload.AutoDownloadHelper;
import de.pelsavia.framework.module.push.autodownload.AutoDownloadNotification;
import de.pelsavia.framework.module.push.autodownload.AutoDownloadWebService;
import de.pelsavia.framework.module.push.utils.GoogleApi;
import de.pelsavia.framework.utility.Json;
import de.pelsavia.framework.utility.SystemInterface;
import de.pelsavia.framework.utility.ThreadFactory;
import de.pelsavia.framework.utility.UtilsMap;
import de.pelsavia.webapp.fnp.R;

import java.util.Map;

public class AutoDownloadDialogActivity extends BrouchureDialogActivity implements EpaperOpeningDialogMvp.View {

    /**
     * The view fields are filled by the view binder and set back to null when it unbinds, so they
     * are only valid between bind and unbind.
     */
    @BindView(R.id.auto_download_info_dialog_versionname) TextView versionName;
    @BindView(R.id.auto_download_info_dialog_date_size) TextView dateAndSize;
    @BindView(R.id.auto_download_info_dialog_download_button) AppCompatButton submitButton;
    @BindView(R.id.auto_down_info_dialog_root) RelativeLayout root;
    @BindView(R.id.auto_download_info_dialog_switch_downloader) SwitchCompat downloadSwitch;
    @BindView(R.id.auto_download_info_dialog_switch_wlan) SwitchCompat wlanSwitch;
    @BindView(R.id.auto_download_info_dialog_checkbox_showSettings) AppCompatCheckBox cBox;

    /**
     * True only while resetDownloadSwitch runs, so the listener ignores the unchecked event that
     * its own setChecked(false) fires and does not start an unsubscribe.
     */
    private boolean ignoreDownloadSwitchChange;




    @Override
    public void setContentViewForSmartphone() {
        this.setContentView(R.layout.auto_download_info_dialog_smartphone);
    }

    @Override
    public void setContentViewForTablet() {
        this.setContentView(R.layout.auto_download_info_dialog_tablet);
    }

    @Override
    public void labelSubmitButtonWithDownloadText() {
    }

    @Override
    public void labelSubmitButtonWithGoOnText() {
    }

    @Override
    public void setVersionName(final String versionName) {
        // The text is set inside doOnUiThread, not directly, so these setters can be called from
        // the presenter without touching the view in the caller's context.
        doOnUiThread(() -> this.versionName.setText(versionName));
    }

    @Override
    public void setDateAndSize(final String dateandSize) {
        doOnUiThread(() -> this.dateAndSize.setText(dateandSize));
    }

    @Override
    protected void postLayoutOperations() {
        // The switches and the checkbox are set up only after the layout exists, because all of
        // them use the bound views.
        initSwitches();
        initDownloadCheckBox();
        hideProgressDialog();
    }

    @Override
    public void goBack() {
        super.goBack();
    }

    @OnClick(R.id.auto_download_info_dialog_download_button)
    @Optional
    @Override
    public void initDownloadButton() {
            // The presenter gets the button's current label together with
            // submitButtonLabeldownLoad and decides from the two what the click means.
            presenter.submitButtonClicked(submitButton.getText().toString(),
                    submitButtonLabeldownLoad);
    }

    private void initSwitches() {
        // The Wi-Fi switch starts from the stored preference and writes each change back at once.
        setSwitchEvent(wlanSwitch, new AutoDownloadHelper().isWlan(), (buttonView, isChecked) -> new AutoDownloadHelper().setWlan(isChecked));
        // The download switch always starts unchecked, whatever the stored subscription state is.
        setSwitchEvent(downloadSwitch, false, new CompoundButton.OnCheckedChangeListener() {

            // editionId is read once, when the listener is created, from the "data"/"editionId"
            // entry of the presenter's config map. If it is null, every toggle of the switch is
            // ignored.
            Integer editionId = UtilsMap.getInt("data", "editionId", presenter.getAndroidConfigMap());

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(editionId != null && !ignoreDownloadSwitchChange) {
                    //abonnieren, wenn switch auf an gestellt wird
                    if (isChecked) {
                        //check of google play services
                        if (new GoogleApi().checkServicesForPushNotification(AutoDownloadDialogActivity.this)) {

                            //--check for regid
                            String regId = new AutoDownloadHelper().getRegistrationId(AutoDownloadDialogActivity.this);
                            // An empty id means no registration exists yet.
                            // AutoDownloadNotification is run through ThreadFactory, and its
                            // callback decides whether to go on.
                            if (regId.isEmpty()) {
                                //abonnement starten
                                new ThreadFactory().trigger(new AutoDownloadNotification(AutoDownloadDialogActivity.this, os -> {
                                    // The callback treats element 2 of its result array as a
                                    // success flag. On success the edition is subscribed.
                                    // Otherwise the switch is reset on its UI thread and an error
                                    // toast is shown.
                                    if (os != null && (Boolean) os[2]) {
                                        //senden an den server
                                        makeFcmsRegistration(downloadSwitch, editionId);
                                    } else {
                                        downloadSwitch.post(() -> resetDownloadSwitch(downloadSwitch));
                                        SystemInterface.showToast(AutoDownloadDialogActivity.this, "Es konnte keine Verbindung zu den Servern aufgebaut werden, versuchen Sie es bitte später erneut.", Toast.LENGTH_LONG);
                                    }

                                }, editionId, null));
                            } else {
                                //regId bereits vorhanden und wird an den server gesendet
                                makeFcmsRegistration(downloadSwitch, editionId);
                            }


                        }

                    } else {
                        //abonnement löschen, wenn switch auf aus gestellt wird

                        new AutoDownloadWebService(response -> {

                            // Switching off has two steps. searchAndFetch returns the
                            // subscriptions for the registration id, and getAboId picks the one
                            // for editionId. That id is then passed to unSubscribe.
                            if (response != null && response.getData() != null) {
                                Map<String, Object> newSearchAndFetchResult = new Json().decode(response.getData().toString());
                                // An AutoDownloadWebService with a null callback is created here
                                // only to use getAboId for parsing.
                                Integer aboId = new AutoDownloadWebService(null).getAboId(newSearchAndFetchResult, editionId);
                                if (aboId == null) {
                                    getLogger().error("Konnte kein aboID zuordnen, obwohl editionid: " + editionId + " in WS-Response vorhanden war.");
                                } else {
                                    new AutoDownloadWebService(responseUnsubscribe -> {

                                        // Only a failed unsubscribe is reported. The switch keeps
                                        // its unchecked state either way.
                                        if (responseUnsubscribe == null || responseUnsubscribe.getData() == null) {
                                            SystemInterface.showToast(AutoDownloadDialogActivity.this, "Fehler beim Deaktivieren des Abonnements.", Toast.LENGTH_SHORT);
                                        }

                                    }).unSubscribe(new AutoDownloadHelper().getRegistrationId(AutoDownloadDialogActivity.this), String.valueOf(aboId));
                                }
                            } else {
                                SystemInterface.showToast(AutoDownloadDialogActivity.this, "Es konnte keine Verbindung zu den Servern aufgebaut werden, versuchen Sie es bitte später erneut.", Toast.LENGTH_LONG);
                                getLogger().error("Fehler beim Auswerten der wählbaren Ausgaben: response -> " + response + ", response.getData() -> " + (response != null ? response.getData() : null));
                            }

                        }).searchAndFetch(new AutoDownloadHelper().getRegistrationId(AutoDownloadDialogActivity.this));
                    }

                }
            }
        });
    }

    /**
     * Subscribes the stored registration id to the edition. Success means the response data text
     * contains "\"status\":1". For example, a response with "\"status\":0", or one without data,
     * shows the toast and turns the switch back off. editionId arrives as an unboxed Integer that
     * the caller has already checked for null.
     */
    final void makeFcmsRegistration(SwitchCompat downloadSwitch, int editionId) {
        new AutoDownloadWebService(response -> {
                if(downloadSwitch != null) {
                // The result is handled inside downloadSwitch.post, so the toast and setChecked
                // run on the view's UI thread.
                downloadSwitch.post(() -> {
                    if (response == null || response.getData() == null || !response.getData().toString().contains("\"status\":1")) {
                        //fehler aufgetreten
                        SystemInterface.showToast(downloadSwitch.getContext(), "Es konnte keine Verbindung zu den Servern aufgebaut werden, versuchen Sie es bitte später erneut.", Toast.LENGTH_LONG);
                        resetDownloadSwitch(downloadSwitch);
                    }
                });
            }

        }).subscribe(new AutoDownloadHelper().getRegistrationId(downloadSwitch.getContext()), String.valueOf(editionId));
    }

    /**
     * Turns the switch off without triggering an unsubscribe. The flag has to be set before
     * setChecked, because the listener fires synchronously during that call.
     */
    private void resetDownloadSwitch(SwitchCompat s) {
        ignoreDownloadSwitchChange = true;
        s.setChecked(false);
        ignoreDownloadSwitchChange = false;
    }

    private void setSwitchEvent(SwitchCompat s, boolean defaultValue, CompoundButton.OnCheckedChangeListener listener) {
        // The initial value is set before the listener is attached, so it does not trigger the
        // listener.
        s.setChecked(defaultValue);
        s.setOnCheckedChangeListener(listener);
    }

    private void initDownloadCheckBox() {
        // The checkbox starts unchecked, and each click stores the inverse of its new state:
        // checking it saves setDialogSufferedByUser(false), and unchecking it saves true.
        cBox.setChecked(false);
        cBox.setOnClickListener(v -> {
            new AutoDownloadHelper().setDialogSufferedByUser(!cBox.isChecked());
        });
    }
}
