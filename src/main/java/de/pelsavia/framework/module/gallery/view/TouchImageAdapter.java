/*
 * Supplies zoomable picture pages to a ViewPager and updates the shared overlay for the current
 * page: description, "n von m" counter, date and author, and the share link. The page count and
 * data come from the presenter. Page views are cached in views by position. On each
 * setPrimaryItem, a debounced adjust does the following: it loads the current picture, fills the
 * texts, fetches the next picture early, calls fetchNext on the presenter and reports the tracking
 * values. Tapping a picture shows or hides the header and footer.
 */
package de.pelsavia.framework.module.gallery.view;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.Callback;

import de.pelsavia.framework.core.BaseActivity;
import de.pelsavia.framework.core.Logger;
import de.pelsavia.framework.module.ereader.ui.EventOmitter;
import de.pelsavia.framework.module.gallery.GalleryMvp;
import de.pelsavia.framework.module.gallery.utils.GalleryContainer;
import de.pelsavia.framework.utility.ui.UiHelperClass;
import de.pelsavia.framework.utility.web.ImageDownloader;
import de.pelsavia.webapp.fnp.R;

import java.util.HashMap;
import java.util.Map;

public class TouchImageAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

    private GalleryMvp.Presenter presenter;
    private ViewGroup galleryRoot = null;
    private TextView description = null;
    private TextView dateAndAuthor = null;
    private TextView number = null;
    /**
     * The picture URL of the page last adjusted. It stays "" until the first adjust.
     */
    private String currentUrl = "";

    protected TouchImageAdapter(GalleryMvp.Presenter presenter, ViewGroup galleryRoot) {
        this.presenter = presenter;
        this.galleryRoot = galleryRoot;
        this.description = (TextView) this.galleryRoot.findViewById(R.id.gallery_desc);
        this.number = (TextView) this.galleryRoot.findViewById(R.id.gallery_number);
        this.dateAndAuthor = (TextView) this.galleryRoot.findViewById(R.id.gallery_date_and_author);
        clickOnShareButton();
    }

    private void clickOnShareButton() {
        View share = galleryRoot.findViewById(R.id.gallery_share);
        // currentUrl is read at click time, so the share action uses the last adjusted page, not
        // the page that existed when the listener was set.
        share.setOnClickListener(v -> BaseActivity.shareUrl(v.getContext(), currentUrl));
    }

    @Override
    public int getCount() {
        return presenter.getContainerSize();
    }

    /**
     * Maps pager position to page view. destroyItem removes entries, so only pages the pager still
     * holds are kept.
     */
    Map<Integer, TouchImageView> views = new HashMap<>();

    @Override
    public View instantiateItem(ViewGroup container, int position) {
        TouchImageView img;
        // A new position gets a fresh view. A cached view is added again only when it has no
        // parent, because adding a view that already has one throws IllegalStateException.
        if (views.get(position) == null) {
            img = new TouchImageView(container.getContext());
            addView(container, img);
            views.put(position, img);
        } else {
            img = views.get(position);
            if (img.getParent() == null) {
                addView(container, img);
            }
        }
        return img;
    }

    private void addView(ViewGroup viewPager, TouchImageView img) {
        // -1 is ViewGroup.LayoutParams.MATCH_PARENT, so each image fills the pager in both width
        // and height.
        viewPager.addView(img, -1, -1);
        img.setOnClickListener(v -> toogle());
    }

    private void adjust(int position) {
        try {
            GalleryContainer obj = presenter.getContainer(position);
            // A null container leaves the overlay showing the previous page's values.
            if (obj == null) {
                Logger.getLogger(this).error("Konnte keine Werte setzen, da Container zur Position: " + position + " null war.");
                return;
            }
            ImageDownloader loader = new ImageDownloader();
            loader.load(description.getContext(), obj.getContainerData().getPictureUrl(), views.get(position),
                    new Callback() {

                        @Override
                        public void onSuccess() {
                            try {
                                // reset the zoom once the new picture is shown
                                views.get(position).post(() -> {
                                    // The load finishes later. By then the page may have been
                                    // destroyed and removed from views, so the map is checked
                                    // again before the zoom is reset.
                                    if (views != null && views.get(position) != null) {
                                        views.get(position).setZoom(1);
                                    }
                                });
                            } catch (Exception e) {
                                Logger.getLogger(this).error(e);
                            }
                        }

                        @Override
                        public void onError() {

                        }
                    });

            description.setText("");
            description.setText(obj.getContainerData().getText());
            currentUrl = obj.getContainerData().getPictureUrl();

            UiHelperClass helper = new UiHelperClass();
            // A showIndex of 0 or below hides the counter. For example, showIndex 3 with 12
            // containers shows "3 von 12".
            if (obj.getContainerInfo().getShowIndex() <= 0) {
                helper.hideView(number);
            } else {
                setNumber(String.valueOf(obj.getContainerInfo().getShowIndex()), String.valueOf(presenter.getContainerSize()));
                helper.showView(number);
            }

            setDateAndAuthor(obj.getContainerData().getCaptureDate(), obj.getContainerData().getAuthor());

            // A picture is fetched ahead only when a container exists at the next position. On the
            // last page, nothing is fetched.
            if (presenter.getContainer(position + 1) != null) {
                new ImageDownloader().fetch(description.getContext(),
                        presenter.getContainer(position + 1).getContainerData().getPictureUrl());
            }

            presenter.fetchNext(position);
            presenter.trackGalleryData(obj.getContainerData().getExtPixel(), obj.getContainerData().getFcmsPixelUrl());
        } catch (Exception e) {
            Logger.getLogger(this).panic(e);
        }

    }

    private void setDateAndAuthor(String date, String author) {
        dateAndAuthor.setText("");
        // With the default empty date and author, this shows " - Foto: ".
        dateAndAuthor.setText(date + " - Foto: " + author);
    }

    private void setNumber(String number, String size) {
        this.number.setText("");
        this.number.setText(number + " von " + size);
    }

    private void toogle() {
        if (galleryRoot != null) {
            UiHelperClass helper = new UiHelperClass();
            View header = galleryRoot.findViewById(R.id.gallery_header);
            View footer = galleryRoot.findViewById(R.id.gallery_footer);
            // If either bar is visible, both are hidden. Otherwise both are shown, so a mixed
            // state ends with both hidden.
            if (header.isShown() || footer.isShown()) {
                helper.hideView(header);
                helper.hideView(footer);
            } else {
                helper.showView(header);
                helper.showView(footer);
            }
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view is dropped from both the container and the cache. The next instantiateItem for
        // this position creates a new view.
        container.removeView((View) object);
        if (views.containsKey(position)) {
            views.remove(position);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key object, so identity is enough to
        // match them.
        return view == object;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // ViewPager calls setPrimaryItem on every populate pass, not only on page changes. adjust
        // is therefore debounced through EventOmitter under the key "gallery", and adjusts the
        // page current when it runs (setAdapter passes 0 before the start picture is set).
        EventOmitter.get().runLast("gallery", () -> {
            adjust(((ViewPager) container).getCurrentItem());
        }, 100);
    }
}
