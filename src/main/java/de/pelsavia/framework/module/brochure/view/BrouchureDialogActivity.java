/*
 * Shows a dialog-style screen that previews an issue and lists brochures the user can pick for
 * download. onCreate builds the presenter, lets it choose the layout for the device type, stores
 * the intent's init values and loads the preview image into a Picasso target. When the bitmap
 * arrives, the presenter measures it and is asked for the button label, using the device's
 * registration id. setPreviewIntoLayout downloads the thumbnail and starts BrochurePreviewMaker,
 * whose finished callback appends a row with a switch per brochure; toggling it adds or removes
 * that issue in the presenter. The download button hands its current label to the presenter.
 */
package de.pelsavia.framework.module.brochure.view;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.SwitchCompat;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.OnClick;
import butterknife.Optional;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.pelsavia.framework.core.BaseActivity;
import de.pelsavia.framework.module.brochure.Brochure;
import de.pelsavia.framework.module.brochure.BrochurePreviewMaker;
import de.pelsavia.framework.module.brochure.EpaperOpeningDialogMvp;
import de.pelsavia.framework.module.brochure.presenter.BrochureDialogPresenter;
import de.pelsavia.framework.module.push.autodownload.AutoDownloadHelper;
import de.pelsavia.framework.module.push.autodownload.EpaperPreviewMaker;
import de.pelsavia.framework.utility.SystemInterface;
import de.pelsavia.framework.utility.UtilsMap;
import de.pelsavia.framework.utility.device.Device;
import de.pelsavia.framework.utility.web.ImageDownloader;
import de.pelsavia.webapp.fnp.R;

public class BrouchureDialogActivity extends BaseActivity implements EpaperOpeningDialogMvp.View, BrochurePreviewMaker.IBrochurePreviewCallback {

    @BindView(R.id.info_dialog_preview_background)
    ImageView previewBackground;

    @Nullable
    @BindView(R.id.brochure_info_dialog_root)
    RelativeLayout root;

    @Nullable
    @BindView(R.id.info_dialog_preview_background_gradient)
    ImageView previewBackgroundGradient;

    @Nullable
    @BindView(R.id.brochure_info_dialog_download_button)
    AppCompatButton submitButton;

    /**
     * initDownloadButton compares the button's current text with this label to tell the two button
     * states apart.
     */
    @BindString(R.string.auto_download_info_dialog_download_button)
    protected String submitButtonLabeldownLoad;

    @BindString(R.string.brochure_info_dialog_download_button_label)
    protected String submitButtonLabelGoOn;

    @Nullable
    @BindView(R.id.brochure_info_dialog_date_size)
    TextView dateAndSize;

    @Nullable
    @BindView(R.id.brochure_info_dialog_versionname)
    TextView versionName;

    @BindView(R.id.epaper_info_progress)
    protected ProgressBar progressBar;

    /**
     * Kept in a field so onDestroy can cancel the same request it started.
     */
    protected Target picassoTarget;

    public EpaperOpeningDialogMvp.Presenter presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The presenter is created before anything else because choosing the layout and every
        // later step go through it.
        presenter = new BrochureDialogPresenter(this);
        presenter.detectContentView(Device.getInstance().isSmartphone());

        super.onCreate(savedInstanceState);

        initToolbar();
        setColorOnProgressbar();
        // getStringExtra returns null when the intent has no "initValues" extra.
        presenter.saveInitValues(getIntent().getStringExtra("initValues"));
        picassoTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                presenter.measureBitmap(bitmap);
                // The label is chosen only after the bitmap has loaded and been measured.
                presenter.getLabelingDownloadButton(new AutoDownloadHelper().getRegistrationId(BrouchureDialogActivity.this));
            }

            // Load failures and the prepare stage are ignored, so on failure no label is set.
            @Override
            public void onBitmapFailed(Drawable drawable) { }
            @Override
            public void onPrepareLoad(Drawable drawable) { }
        };

        ImageDownloader downloader = new ImageDownloader();
        downloader.load(this, presenter.getPreviewUrl(), picassoTarget);
    }

    @Override
    public void goBack() {
        finish();
    }

    @Override
    public void setContentViewForSmartphone() {
        setContentView(R.layout.brochure_info_dialog_smartphone);
    }

    @Override
    public void setContentViewForTablet() {
        setContentView(R.layout.brochure_info_dialog_tablet);
    }

    @Override
    public void labelSubmitButtonWithDownloadText() {
        // Wrapped in doOnUiThread so the button is touched on the UI thread whatever thread the
        // presenter calls from; the setters below do the same.
        doOnUiThread(() -> submitButton.setText(submitButtonLabeldownLoad));
    }

    @Override
    public void labelSubmitButtonWithGoOnText() {
        doOnUiThread(() -> submitButton.setText(submitButtonLabelGoOn));
    }

    @Override
    public void setVersionName(String versionName) {
        doOnUiThread(() -> this.versionName.setText(versionName));
    }

    @Override
    public void setDateAndSize(String dateAndSize) {
        doOnUiThread(() -> this.dateAndSize.setText(dateAndSize));
    }

    @Override
    public void setPreviewIntoLayout(Bitmap previewBitmap) {
        getUiHelper().showView(progressBar);
        // Reads the nested path data, pageList, "1", previewUrl from the presenter's config map,
        // i.e. the preview URL stored under page key "1".
        String originalUrlPng = UtilsMap.getString("data", "pageList", "1", "previewUrl", presenter.getAndroidConfigMap());
        // The progress bar shown above is hidden in this completion callback once the thumbnail
        // download finishes.
        new EpaperPreviewMaker().downloadThumb(this, previewBackground, previewBackgroundGradient, originalUrlPng,
                os -> doOnUiThread(() -> getUiHelper().hideView(progressBar))
        );

        postLayoutOperations();
    }

    protected void postLayoutOperations() {
        // A second presenter with a null view is used only to pull the brochure ids out of the
        // current presenter's config map.
        new BrochurePreviewMaker(this, this).start(new BrochureDialogPresenter(null).getBrochureIdsAsList(presenter.getAndroidConfigMap()));
    }

    @Override
    public void onDestroy() {
        ImageDownloader downloader = new ImageDownloader();
        // A fresh downloader cancels by target, which is why the same picassoTarget instance from
        // onCreate is passed.
        downloader.cancelRequest(this, picassoTarget);

        super.onDestroy();
    }

    @Override
    public void finished(Brochure brochure) {
        // A null brochure signals a loading error: a toast is shown and the progress dialog is
        // left as it is.
        if (brochure == null) {
            SystemInterface.showToast(this, getResources().getString(R.string.brochure_info_dialog_error_loading_list), Toast.LENGTH_SHORT);
        } else {
            doOnUiThread(() -> integrateInLayout(brochure));

            hideProgressDialog();
        }
    }

    private void integrateInLayout(Brochure brochure) {
        // The wrapper is looked up under root, which is one of the @Nullable bindings.
        LinearLayout wrapper = (LinearLayout) root.findViewById(R.id.brochure_content_wrapper);

        // Each brochure gets its own container inflated from brochure_element_entry and appended
        // to the wrapper, so repeated calls stack rows.
        RelativeLayout elem = new RelativeLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        elem.setLayoutParams(params);
        SystemInterface.inflateLayout(this, R.layout.brochure_element_entry, elem);

        ImageView image = (ImageView) elem.findViewById(R.id.brochure_element_image);
        image.setImageBitmap(brochure.getPreview());

        TextView name = (TextView) elem.findViewById(R.id.brochure_element_infos_name);
        name.setText(brochure.getEdition());

        TextView dateAndSize = (TextView) elem.findViewById(R.id.brochure_element_infos_date_size);
        // With a data size of 12 the text becomes the date, then " | 12 MB".
        dateAndSize.setText(brochure.getDate() + " | " + brochure.getDataSize() + " MB");

        SwitchCompat toogle = (SwitchCompat) elem.findViewById(R.id.brochure_element_infos_toogle);
        // The switch is reset before the listener is attached, so this setChecked call does not
        // trigger addIssue or removeIssue.
        toogle.setChecked(false);
        setOnChangeListener(toogle, brochure.getIssueId());
        wrapper.addView(elem);
    }

    // Adds or removes the issue in the presenter's selection when the switch is toggled.
    private void setOnChangeListener(SwitchCompat toogle, final String issueId) {
        toogle.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
            if (isChecked) {
                presenter.addIssue(issueId);
            } else {
                presenter.removeIssue(issueId);
            }
        });
    }

    @Override
    public void notifyUser() {

    }

    @Optional
    @OnClick(R.id.brochure_info_dialog_download_button)
    public void initDownloadButton() {
        // Passing both the current text and the download label lets the presenter tell whether the
        // button is in its download or its continue state.
        presenter.submitButtonClicked(submitButton.getText().toString(), submitButtonLabeldownLoad);
    }

    protected void setColorOnProgressbar() {
        // Tints the bar's indeterminate drawable with mainColor; called after super.onCreate, so
        // progressBar is expected to be bound by then.
        getUiHelper().setColorOnDrawable(progressBar.getIndeterminateDrawable(), getUiHelper().getColor(this, R.color.mainColor));
    }
}
