/*
 * Shows a full-screen picture gallery. onCreate sets the layout and creates the presenter. It then
 * hands the presenter the intent extras "galleryBaseData" and "galleryType" and asks it for the
 * first data. The presenter later calls initUi with a start index, and initUi builds the pager and
 * its TouchImageAdapter. The back button and goBack both finish the activity. Error messages
 * appear as short toasts.
 */
package de.pelsavia.framework.module.gallery.view;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.BindView;

import de.pelsavia.framework.core.BaseActivity;
import de.pelsavia.framework.module.gallery.GalleryMvp;
import de.pelsavia.framework.module.gallery.presenter.GalleryPresenterImpl;
import de.pelsavia.framework.utility.SystemInterface;
import de.pelsavia.framework.utility.ui.BaseProgressDialog;
import de.pelsavia.framework.utility.ui.UiHelperClass;
import de.pelsavia.webapp.fnp.R;

public class GalleryActivity extends BaseActivity implements GalleryMvp.View {
    @BindView(R.id.gallery_root)
    ViewGroup galleryRoot;
    @BindView(R.id.gallery_back)
    ImageView galleryBack;
    @BindView(R.id.gallery_view_pager)
    ViewPager galleryViewPager;

    private GalleryMvp.Presenter presenter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        new UiHelperClass().forceUnspecifiedOrientation(getIntent(), true);
        // The layout is set before super.onCreate. galleryBack is used right after that call
        // returns, so the bound fields must be filled by then.
        setContentView(R.layout.gallery);

        super.onCreate(savedInstanceState);

        waitingDialog = new BaseProgressDialog(this, "Loading", "Bitte warten. Galerie wird geladen...");
        galleryBack.setOnClickListener(v -> goBack());

        presenter = new GalleryPresenterImpl(this);
        presenter.setBaseData(
                getIntent().getStringExtra("galleryBaseData"),
                getIntent().getStringExtra("galleryType"));
        presenter.getFirstData();
    }

    @Override
    public void initUi(int startIndex) {
        // The pager setup touches views, so it goes through doOnUiThread.
        doOnUiThread(() -> {
            // With a limit of 1, the pager keeps one page on each side of the current one. The
            // adapter's view cache therefore holds about three images.
            galleryViewPager.setOffscreenPageLimit(1);
            TouchImageAdapter adapt = new TouchImageAdapter(presenter, galleryRoot);
            galleryViewPager.addOnPageChangeListener(adapt);
            galleryViewPager.setAdapter(adapt);
            // Page 0 is the pager's default. Only a later start page needs setCurrentItem, and
            // values of 0 or below are ignored.
            if (startIndex > 0) {
                galleryViewPager.setCurrentItem(startIndex);
            }
        });
    }

    @Override
    public void goBack() {
        finish();
    }

    @Override
    public void showErrorMessage(String errorMessage) {
        SystemInterface.showToast(this, errorMessage, Toast.LENGTH_SHORT);
    }

}
