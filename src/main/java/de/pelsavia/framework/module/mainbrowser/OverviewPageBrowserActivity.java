/*
 * Runs an overview page in the main browser screen, adding a toolbar with a large logo, a small
 * logo and a section name that is shown in upper case. Most work is passed to the inherited
 * presenter and UI helper; the view hooks here only show, hide or fill the bound toolbar views.
 * Taps on any of the three toolbar views all lead to toolbarLogoClicked. Pressing back loads a
 * blank page and then finishes the activity.
 */
package de.pelsavia.framework.module.mainbrowser;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;

import butterknife.BindView;
import butterknife.OnClick;

import de.pelsavia.framework.module.mainbrowser.view.MainBrowserActivity;
import de.pelsavia.framework.utility.StringUtilities;
import de.pelsavia.framework.utility.ui.BadgeChanger;
import de.pelsavia.webapp.fnp.R;

public class OverviewPageBrowserActivity extends MainBrowserActivity {

    @BindView(R.id.toolbar_logo)
    AppCompatImageView bigLogo;
    @BindView(R.id.toolbar_logo_small)
    AppCompatImageView smallLogo;
    @BindView(R.id.toool_logo_ressort_desc)
    AppCompatTextView sectionTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The badge id is read before super.onCreate runs, then handed to a new BadgeChanger once
        // the presenter has been started.
        int currentBadgeId = BadgeChanger.getCurrentId();
        super.onCreate(savedInstanceState);
        mainbrowserPresenter.onCreate(false);
        (new BadgeChanger(this, currentBadgeId)).changeBadge();

    }

    @Override
    protected void doOnPause() {
        // Only the customer topic refresher is stopped here; no other pause work is done in this
        // override.
        pres.stopCustomerTopicRefresher();
    }

    @Override
    protected void doLastOperationOnBack() {
        // The web view shows a blank page before finish, so the overview page is no longer
        // displayed while the activity closes.
        mainBrowser.loadUrl("about:blank");
        finish();
    }

    @Override
    public void doOnRestart() {

    }

    public void setSectionName(String sectionName) {
        // Passes the name on with both presenter flags set to false.
        mainbrowserPresenter.setSectionName(sectionName, false, false);
    }

    @Override
    public void hideBigLogo() {
        getUiHelper().hideView(bigLogo);
    }

    @Override
    public void showSmallLogo() {
        getUiHelper().showView(smallLogo);
    }

    @Override
    public void showSectionDescription() {
        getUiHelper().showView(sectionTextView);
    }

    @Override
    public void setCustomFontOnSectionName() {
        // The font is read from the app's assets on each call, not kept between calls.
        Typeface type = Typeface.createFromAsset(getAssets(), "fonts/section_name_font.ttf");
        getUiHelper().setCustomFont(sectionTextView, type);

    }

    @Override
    public void setSectionNameOnView(String sectionName) {
        // The name may hold HTML markup or entities. fromHtml turns it into plain text before
        // upper-casing, e.g. "Sport &amp; Politik" becomes "Sport & Politik" first.
        getUiHelper().setTextOnTextView(sectionTextView, StringUtilities.convertAllLettersUpper(Html.fromHtml(sectionName).toString()));
        getUiHelper().showView(sectionTextView);
    }

    /**
     * The three toolbar ids match the views the generated binder gives this click handler.
     */
    @OnClick({R.id.toolbar_logo, R.id.toolbar_logo_small, R.id.toool_logo_ressort_desc})
    public void clickOnSmallLogoAndDescription() {
        toolbarLogoClicked();
    }

    @Override
    public void onStartUp() {

    }
}
