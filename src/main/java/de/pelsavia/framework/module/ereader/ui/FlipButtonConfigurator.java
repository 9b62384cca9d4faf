/*
 * Sets up the left and right tap areas that flip e-paper pages. On construction it finds them in
 * the controller's views, sizes them, tints their arrow images and installs click handlers. A
 * click first tries panorama scrolling; only if that does not apply does it move one page back or
 * forward, or, on the last page, optionally call goToLastPagegUrl. adjustArrows and show set
 * visibility from two FcmsProperties flags and the controller's first/last page state, and hide
 * removes both areas from the layout.
 */
package de.pelsavia.framework.module.ereader.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.module.ereader.nativeApi.PageDescriptor;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.device.Device;
import de.pelsavia.framework.utility.ui.UiHelperClass;
import de.pelsavia.webapp.fnp.R;

/**
 * Diese Klasse übernimmt das Konfigurieren der Buttons zum Blättern der ePaperseiten.
 * Beim Initialisieren werden gleich die richtigen Größen gesetzt und die Hintergrundbilder gesetzt.
 */
public class FlipButtonConfigurator extends BasicClass {

    private EreaderFlipController controller = null;
    private ViewGroup rightFlipArea = null;
    private ViewGroup leftFlipArea = null;



    protected FlipButtonConfigurator(EreaderFlipController controller) {
        this.controller = controller;
        // The controller must already contain views with ids rightFlipArea and leftFlipArea. If
        // they are missing, setDimensions fails inside its catch and the other two steps only log.
        init();
    }

    private void init() {
        if(controller == null) {
            getLogger().panic("Fehler beim Initialsieren der Blätterbuttons: controller -> " + controller);
        } else {
            rightFlipArea = (ViewGroup) controller.findViewById(R.id.rightFlipArea);
            leftFlipArea = (ViewGroup) controller.findViewById(R.id.leftFlipArea);
            setDimensions(leftFlipArea, rightFlipArea);
            setBackgroundImage(leftFlipArea, rightFlipArea);
            setClickListener(leftFlipArea, rightFlipArea);
        }
    }

    protected void adjustArrows() {
        // When hiding is enabled, the first page hides the left arrow, and the last page hides the
        // right arrow unless goToLastPage is set, because then the right arrow leads to the
        // last-page URL. A page that is both first and last takes the first-page branch. In the
        // goToLastPage case, only the right area is touched and the left keeps its previous
        // visibility.
        if(!FcmsProperties.getInstance().getBool("ereader.hideFlipButtonOnFirstAndLastPage")) {
            getLogger().debug("keine Anpassung der Blätterbuttons gewünscht - Blätterbuttons immer anzeigen.");
            new UiHelperClass().showView(leftFlipArea);
            new UiHelperClass().showView(rightFlipArea);
        } else {
            if(controller.isFirstPage()) {
                new UiHelperClass().hideView(leftFlipArea);
                new UiHelperClass().showView(rightFlipArea);

            } else if(controller.isLastPage()) {
                //Fall 1: die letzte epaperseite ist auch die letze seite der website.
                if(FcmsProperties.getInstance().getBool("ereader.goToLastPage")) {
                    new UiHelperClass().showView(rightFlipArea);
                } else {
                    new UiHelperClass().hideView(rightFlipArea);
                    new UiHelperClass().showView(leftFlipArea);
                }
            } else {
                new UiHelperClass().showView(leftFlipArea);
                new UiHelperClass().showView(rightFlipArea);
            }
        }
    }

    private void setBackgroundImage(final ViewGroup leftFlipArea, final ViewGroup rightFlipArea) {
        if(leftFlipArea == null || rightFlipArea == null) {
            getLogger().error("Konnte den Hintergrund der Blätterbuttons nicht setzen.");
        } else {
            ImageView left = (ImageView) leftFlipArea.findViewById(R.id.leftFlipArea_image);
            ImageView right = (ImageView) rightFlipArea.findViewById(R.id.rightFlipArea_image);

            // Only smartphones get the mobile arrow drawables; other devices keep the images set
            // in the layout.
            if(Device.getInstance().isSmartphone()) {
                left.setImageResource(R.drawable.ic_arrow_left_mobile);
                right.setImageResource(R.drawable.ic_arrow_right_mobile);
            }


            // The colour resource is read as a string and parsed by Color.parseColor, so it must
            // be in a form that method accepts; MULTIPLY tints the arrow with it.
            left.setColorFilter(Color.parseColor(left.getResources().getString(R.color.epaper_default_arrow_color)), PorterDuff.Mode.MULTIPLY);
            right.setColorFilter(Color.parseColor(right.getResources().getString(R.color.epaper_default_arrow_color)), PorterDuff.Mode.MULTIPLY);
        }
    }

    private void setClickListener(final ViewGroup leftFlipArea, final ViewGroup rightFlipArea) {
        if(leftFlipArea != null && rightFlipArea != null) {
            rightFlipArea.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Sonderfall Urls in PDFs und Panoramablick.
                    boolean wasPanoramaClick = checkPanoramaClick(true);
                    if (!wasPanoramaClick) {
                        // With goToLastPage enabled, a right tap on the last page opens the
                        // last-page URL instead of asking for the page after it.
                        if (FcmsProperties.getInstance().getBool("ereader.goToLastPage") && controller.isLastPage()) {
                            controller.goToLastPagegUrl();
                        } else {
                            controller.moveToThisPage(controller.getCurrentPage(), controller.getCurrentPage() + 1);
                        }
                    }
                }
            });

            leftFlipArea.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    boolean wasPanoramaClick = checkPanoramaClick(false);
                    if (!wasPanoramaClick) {
                        controller.moveToThisPage(controller.getCurrentPage(), controller.getCurrentPage() - 1);
                    }
                }
            });
        } else {
            getLogger().panic("Kann Listener nicht setzen, da leftFlipArea -> "+leftFlipArea+", rightFlipArea -> "+rightFlipArea);
        }
    }


    /**
     * Prüft, ob es ein nötig ist, durch ein Panoramabild zu scrollen. Wenn ja übernimmt diese Methode das scrollen.
     * Achtung: Wird nur auf den Blätterbuttons benötigt.
     * @param moveRight, wenn true, wird nach rechts gescrollt, ansonsten nach links.
     * @return true, wenn es ein Panoramabild war, und dieser Klick gescrollt hat, sonst false.
     */
    private boolean checkPanoramaClick(boolean moveRight)
    {
        // Scrolls only on a page that panoramaCheck accepts, in portrait, at zoom of at most 1. It
        // moves the visible rectangle's left edge to 0 for a left tap, or to 1 - right for a right
        // tap; for example, left 0.25 and right 0.5 become left 0.5 or 0. If left is already 0 or
        // already equals 1 - right, nothing scrolls in either direction and the tap flips the page
        // instead.
        try {
            boolean requiredPanoramaSolution = false;
            PageDescriptor page = controller.getCurrentPageDescriptor();
            float zoom = controller.getMainEreaderLayer().getZoom();
            if (page != null) {
                if (controller.panoramaCheck(controller.getCurrentPage())) {
                    //Bild ist ein panoramabild.
                    boolean isLandscape = controller.isLandscape();
                    if(!isLandscape && !(zoom > 1)) {
                        // The copy keeps the controller's own rectangle unchanged until
                        // setVisibilityRectangle is called.
                        RectF newView = new RectF(controller.getVisibleRect());
                        if (newView != null && newView.left != 0f && newView.left != 1.0f-newView.right) {
                            if (!moveRight) {
                                newView.left = 0.0f;
                            } else {
                                newView.left = 1.0f-newView.right;
                            }
                            controller.getMainEreaderLayer().setVisibilityRectangle(newView);
                            controller.getMainEreaderLayer().requestLayout();
                            requiredPanoramaSolution = true;
                        }
                    }
                }
            }
            return requiredPanoramaSolution;
        }
        catch(Exception e) {
            getLogger().error(e);
            return false;
        }
    }

    private void setDimensions(final ViewGroup leftFlipArea, final ViewGroup rightFlipArea) {
        try {
            // A null leftFlipArea throws here and ends in the catch. Both areas get the smartphone
            // width; -1 is the value of ViewGroup.LayoutParams.MATCH_PARENT.
            Context context = leftFlipArea.getContext();
            new UiHelperClass().setWidthAndHeight(rightFlipArea, (int)context.getResources().getDimension(R.dimen.width_flipArea_smartphones), -1);
            new UiHelperClass().setWidthAndHeight(leftFlipArea, (int)context.getResources().getDimension(R.dimen.width_flipArea_smartphones), -1);
        } catch (Exception e) {
            getLogger().panic("Fehler beim Setzen der richtigen Größen, es werden Tabletgrößen verwenden: "+e);
        }
    }

    /**
     * Sets GONE directly and throws if init found no areas. show does not restore the earlier
     * state; it recomputes visibility through adjustArrows.
     */
    protected void hide() {
        rightFlipArea.setVisibility(View.GONE);
        leftFlipArea.setVisibility(View.GONE);
    }

    public void show() {
        adjustArrows();
    }

    public ViewGroup getRightFlipArea() {
        return rightFlipArea;
    }

    public ViewGroup getLeftFlipArea() {
        return leftFlipArea;
    }
}
