/*
 * Shows one e-reader page at a time inside this layout and turns touch input into scroll, fling,
 * pinch zoom, tap and double-tap zoom on that page. Gestures only collect pending pixel offsets
 * and a zoom value. Each measure and layout pass then sizes the page from the zoom, applies and
 * clears the offsets, keeps the page covering the layer, and reports the visible part of the page
 * to the flip controller. A self-reposting run loop animates flings until the layer is stable,
 * then triggers foreground rendering. The controller must be set with setListener before nextPage
 * or any measure pass, because both call it without a null check.
 */
package de.pelsavia.framework.module.ereader.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import de.pelsavia.framework.core.GlobalState;
import de.pelsavia.framework.core.Logger;
import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.module.ereader.nativeApi.MuPDFSettings;
import de.pelsavia.framework.module.ereader.nativeApi.PageDescriptor;
import de.pelsavia.framework.module.ereader.nativeApi.PageView;
import de.pelsavia.framework.module.ereader.nativeApi.SearchTaskResult;
import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.SystemInterface;
import de.pelsavia.framework.utility.device.Device;
import de.pelsavia.webapp.fnp.R;

import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.TreeMap;

/**
 * Acts as its own gesture, scale and click callback and as the Runnable that drives fling frames,
 * so all gesture state lives in the fields below.
 */
public class MainEreaderLayer extends RelativeLayout implements GestureDetector.OnGestureListener,
        ScaleGestureDetector.OnScaleGestureListener, Runnable, ClickAndDoubleClickListener.ClickAndDoubleClickCallback {

    /**
     * Delay, which indicates a stable layer
     */
    private static final int INTERACTION_END_DELAY = 500;

    /**
     * Scrollrichtungen
     */
    private static final int MOVING_DIAGONALLY = 0, MOVING_LEFT = 1, MOVING_RIGHT = 2, MOVING_UP = 3, MOVING_DOWN = 4;
    /**
     * Pending scroll offset in pixels, added to by onScroll, run and setScaleParams; onLayout adds
     * it to the page position and then resets it to zero, so each delta is applied once.
     */
    protected int mXScroll, mYScroll;
    /**
     * Last Scroller position seen by run, so each frame adds only the movement since the previous
     * frame; onFling resets both to zero because every fling starts at the origin.
     */
    private int scrollerLastX, scrollerLastY;

    /**
     * Zoom multiplier applied in measureView on top of the fit-to-screen scale; the pinch path
     * keeps it between 1 and the configured max zoom, and nextPage resets it to 1.
     */
    private float mScale = 1f;
    /**
     * True while a pinch or zoom is being handled; while set, onTouchEvent skips the scroll and
     * click detectors and isStable is false. Cleared by onScaleEnd and by the delayed zoom-end
     * task.
     */
    private boolean isUserScaling;
    /**
     * Set on the first finger down and cleared 300 ms after the last finger up, through the event
     * omitter.
     */
    private boolean isUserInteracting;

    /**
     * Produces fling positions for run; its isFinished state gates isStable, the centering
     * correction in onLayout and page clicks.
     */
    protected Scroller scroller;
    /** aktuelle Seite */
    private PageView currentPageView;

    /**
     * Supplies page descriptors, panorama state, the current page and the slider, and receives
     * scroll and visibility callbacks.
     */
    protected EreaderFlipController listener;
    /**
     * One-shot visible rectangle given as fractions of the page; the next onLayout applies it,
     * reports it instead of the computed rectangle, and clears it.
     */
    protected RectF previousVisibility = null;

    // für Gesten
    private GestureDetector clickDetector;
    /**
     * Drives onScroll and onFling; fed only while no pinch is in progress.
     */
    private GestureDetector gestureDetector;
    /**
     * Always fed, so a pinch is recognised even while the other detectors are suspended.
     */
    private ScaleGestureDetector scaleGestureDetector;

    /** Die Klasse zur Anzeige der Indexübersicht */
    private IndexLayer indexLayer = null;
    /** Die Klasse zur Anzeige der Suchergebnisse */
    private SearchLayer searchLayer = null;

    public MainEreaderLayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Every constructor ends in the same setup, so detectors and scroller exist before any
        // touch event.
        init(context);
    }

    public MainEreaderLayer(Context context, AttributeSet set) {
        super(context, set);
        init(context);
    }

    public MainEreaderLayer(Context context) {
        super(context);
        init(context);
    }

    private void init(final Context context) {
        // Refreshes the shared display metrics before any page view is built from these settings.
        MuPDFSettings.getInstance().setDisplayMetrics();

        scaleGestureDetector = new ScaleGestureDetector(context, this);
        gestureDetector = new GestureDetector(this);
        // ClickAndDoubleClickListener calls back setPageClick and setPageDoubleTap on this layer.
        clickDetector = new GestureDetector(context, new ClickAndDoubleClickListener(this));
        scroller = new Scroller(context);
        // Half the default friction lets a fling travel further before the scroller stops.
        scroller.setFriction(ViewConfiguration.getScrollFriction() * 0.5f);
        setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    public void setListener(final EreaderFlipController listener) {
        this.listener = listener;
    }

    /**
     * Replaces the shown page: zoom goes back to 1 first, so the new page is measured at fit
     * scale. The new view is added and given its search highlights before clearLayout releases and
     * removes the old pages.
     */
    public void nextPage(final int pageNumber) {
        setZoom(1f);
        // The view is created at this layer's current size, which is zero in both directions
        // before the first layout.
        currentPageView = getView(getContext(), this, listener.getDescriptorMap().get(pageNumber));

        addPageViewToLayout(currentPageView);
        onChildSetup(pageNumber, currentPageView);

        // Over-scroll effects are switched off on the page too, matching this layer.
        currentPageView.setOverScrollMode(OVER_SCROLL_NEVER);

        requestLayout();

        // Runs after the new page is added, so the layer never has zero pages in between.
        clearLayout();
    }

    /**
     * Es wird für die vorhandenen Views alles außer der aktuellen gelöscht.
     */
    private void clearLayout() {
        int childCount = getChildCount();
        // Only PageView children other than the current page are released and removed; other child
        // views stay.
        for (int y = 0; y < childCount; y++) {
            View child = getChildAt(y);
            if (child instanceof PageView && child != currentPageView) {
                releasePageViewRessources((PageView) child);
                removeView(child);
            }
        }
    }

    /**
     * Es wird eine PageView erstellt, in der sich alles für die Seite befindet
     *
     * @param context
     *            Der Kontext des Aufrufenden Mainthreads
     * @param parent
     *            Der Parent dieser View
     * @param desc
     *            Der Descriptor der Seite
     * @return PageView die fertig erstellte View
     */
    private PageView getView(final Context context, final ViewGroup parent, final PageDescriptor desc) {
        // The parent's size is taken at creation time, so a page built before layout starts with a
        // 0x0 size.
        final PageView view = new PageView(context, new Point(parent.getWidth(), parent.getHeight()), desc, listener);

        final PointF pageSize = view.getPageDescriptor().getPageSizeF();
        // The shared settings hold the size of the most recently created page, not of the page on
        // screen.
        MuPDFSettings.getInstance().setCurrentPageSize(pageSize);

        return view;
    }

    public void releasePageViewRessources(final PageView pageView) {

        // A null page is only logged; nothing is released.
        if (pageView == null) {
            Logger.getLogger(MainEreaderLayer.class)
                .error("Konnte Resourcen nicht freigeben, da pageView -> " + pageView);
        } else {
            // Releases rendering resources, then drops queued patches and resets both the preview
            // and full image views.
            pageView.releaseResources();
            pageView.clearPatchQueue();
            pageView.resetEntirePreviewImageView();
            pageView.resetEntireImageView();
        }
    }

    /**
     * Return the current controlled page in this layer or null, if no page was created yet
     */
    public synchronized PageView getCurrentPageView() {
        return currentPageView;
    }

    private void onChildSetup(final int pageNumber, final View v) {
        // Passing null results makes drawSearchResults fall back to the stored global search
        // results.
        drawSearchResults(null, v, pageNumber);
    }

    /**
     * Schickt anfrage zum Zeichnen der Suchergebnisse raus
     */
    public void drawSearchResults(ArrayList<SearchTaskResult> results, View v, final int pageNumber) {
        // Auswahl der PageView
        if (currentPageView == null) {
            // Returns early only when there is neither a current page nor a given view; otherwise
            // a null view falls back to the current page.
            if (v == null) {
                return;
            }
        }
        if (v == null) {
            v = currentPageView;
        }
        PageView pv = (PageView) v;
        if (pv == null || pv.getPageDescriptor() == null) {
            Logger.getLogger(MainEreaderLayer.class).error(
                "Fehler in drawSearchResults: aktuelle PageView -> " + pv + ", PageDescriptor -> "
                    + pv.getPageDescriptor());

            return;
        }

        boolean found = false;

        // With no explicit list, the last stored search results are used.
        if (results == null) {
            results = SearchTaskResult.get();
        }
        if (results != null) {
            // The first result for the same file URI whose page number matches wins; a pageNumber
            // of -1 accepts any page of that file. For example, results for pages 3 and 5 with
            // pageNumber 5 select the second one.
            for (final SearchTaskResult r : results) {
                // ist es die eigene Seite?
                if (r != null && r.getFile().equals(pv.getPageDescriptor().getUri())
                    && (r.getPageNumber() == pageNumber || pageNumber == -1)) {
                    found = true;
                    pv.setSearchBoxes(r.getSearchBoxes());
                    break;
                }
            }
        }

        // Without a match the page's boxes are cleared, so highlights from an earlier search do
        // not stay on a page that has no hits.
        if (!found) {
            ((PageView) v).setSearchBoxes(null);
        }
    }

    private void onScaleChildFinished(final PageView v) {

        // Reports the settled page's descriptor to the controller once the layer becomes stable.
        final Runnable onScrolled = () -> listener.onScrolled(v.getPageDescriptor());

        // Goes through the event omitter under the key "Scrolled" with a 100 ms delay.
        runLastOnEventOmitter("Scrolled", onScrolled, 100);
    }

    /**
     * @see java.lang.Runnable#run()
     */
    public void run() {
        // Posted on every finger up and reposted each frame while the layer is not stable. That
        // covers a running fling, the 300 ms after lifting a finger, and any zoom still being
        // handled.
        if (!isStable()) {
            scroller.computeScrollOffset();
            final int x = scroller.getCurrX();
            final int y = scroller.getCurrY();
            // Adds only the scroller movement since the last frame. Example: scroller at 40 after
            // 30 adds 10 to mXScroll.
            mXScroll += x - scrollerLastX;
            mYScroll += y - scrollerLastY;

            // The accumulated frame offset is then scaled by 1.2. In the example, 10 becomes 12
            // before onLayout consumes it.
            mXScroll *= 1.2f;
            mYScroll *= 1.2f;

            scrollerLastX = x;
            scrollerLastY = y;
            // Layout consumes the offset; posting again schedules the next frame.
            requestLayout();
            post(this);
        } else {
            // Once stable, the page is reported as scrolled and may get high-resolution foreground
            // rendering.
            final PageView v = currentPageView;
            if (v != null) {
                onScaleChildFinished(v);
                onSettle(v);
            }
        }
    }

    /**
     * @see android.view.GestureDetector.OnGestureListener#onFling(android.view.MotionEvent,
     *      android.view.MotionEvent, float, float)
     */
    public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
        final View v = currentPageView;
        if (v != null) {
            // The bounds are the range of offsets the page can still move while it keeps covering
            // the layer. The fling starts at 0,0 inside that range, so the scroller cannot push
            // the page past its edges.
            final Rect bounds = getScrollBounds(v);
            // Resets the frame baseline so run measures deltas from the new fling's origin.
            scrollerLastX = scrollerLastY = 0;
            // A fling only starts if the page can still move in its main direction; a fling
            // against an edge is ignored.
            if (withinBoundsInDirectionOfTravel(bounds, velocityX, velocityY)) {
                scroller.fling(0, 0, (int) velocityX, (int) velocityY, bounds.left, bounds.right, bounds.top,
                    bounds.bottom);
                // Only lays out once; the animation frames come from run, which onTouchEvent posts
                // on the same finger up that triggers this fling.
                requestLayout();
            }
        }
        return true;
    }

    /**
     * @see android.view.GestureDetector.OnGestureListener#onScroll(android.view.MotionEvent,
     *      android.view.MotionEvent, float, float)
     */
    public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
        final PageView v = currentPageView;

        if (listener != null && v != null) {
            // The controller hears about every scroll step before the offset is applied.
            listener.onScroll(v.getPageDescriptor());
        }

        // The distances are the previous position minus the current one, so subtracting moves the
        // page with the finger.
        mXScroll -= distanceX;
        mYScroll -= distanceY;
        requestLayout();
        return true;
    }

    public void setZoom(final float zoom) {
        // Takes effect at the next measure pass; no layout is requested here.
        mScale = zoom;
    }

    public float getZoom() {
        return mScale;
    }

    /**
     * @param scaleFactor
     *            Is -1 for DoubleTab
     */
    protected void setScaleParams(final float scaleFactor, final float focusX, final float focusY,
        final float forceScale) {
        // Set at the start of every zoom step so scrolling and taps stay off until the delayed end
        // task runs.
        isUserScaling = true;

        // Interactive layers are hidden during zoom and redrawn by the end task.
        hideInteractiveLayers();

        final float previousScale = mScale;

        final float max_Scale_size = MuPDFSettings.getInstance().getMaxZoom();
        final float minScale = 1;

        // A scale factor of -1 marks a double tap, which sets mScale directly to forceScale
        // without clamping.
        boolean doubleTab = checkDoubleTabZoom(scaleFactor, forceScale);

        if (!doubleTab) {
            // Pinch zoom multiplies and clamps. Example with max 4 and mScale 2: factor 1.5 gives
            // 3, factor 3 gives 6, clamped to 4.
            mScale = Math.min(Math.max(mScale * scaleFactor, minScale), max_Scale_size);
        }

        // Keeps the focus point fixed on screen. viewFocusX is the focus relative to the page's
        // pending left edge. After zooming by factor that point would sit at viewFocusX * factor,
        // so the offset moves back by the difference. Example: focus 100 px into the page, factor
        // 2 moves mXScroll by -100.
        float factor = mScale / previousScale;
        View v = currentPageView;
        if (v != null) {
            final int viewFocusX = (int) focusX - (v.getLeft() + mXScroll);
            final int viewFocusY = (int) focusY - (v.getTop() + mYScroll);
            mXScroll = (int) (mXScroll + (viewFocusX - (viewFocusX * factor)));
            mYScroll = (int) (mYScroll + (viewFocusY - (viewFocusY * factor)));
        }
        requestLayout();

        // On the first zoom event of a burst, queued patches of the then-current page are dropped.
        final Runnable runFirst = () -> onUnsettle(currentPageView);
        runFirstOnEventOmitter("ZoomStart", runFirst, INTERACTION_END_DELAY);

        // 500 ms after the last zoom event, this task clears patches again if back at zoom 1. It
        // also redraws interactive layers, removes search boxes and ends the scaling state.
        final Runnable runLast = () -> {
            final PageView pv = currentPageView;

            if (pv == null) {
                Logger.getLogger(MainEreaderLayer.class).error("PageView war null, daher keine Zoomanpassung");
            } else {
                if (mScale <= 1.0f) {
                    onUnsettle(pv);
                }

                drawInteractiveLayers();

                deleteSearchResults();

                isUserScaling = false;
            }
        };

        runLastOnEventOmitter("Zoom", runLast, INTERACTION_END_DELAY);
    }

    /**
     * Checks if DoubleTabZoom is used, if it is, it handles that
     *
     * @param scaleFactor
     *            The factor to be scaled, -1 for DoubleTabZoom, scaleFactor otherwise
     * @param forceScale
     *            The zoom to apply for DoubleTabZoom
     * @return true if DoubleTabZoom was used
     */
    private boolean checkDoubleTabZoom(final float scaleFactor, final float forceScale) {
        boolean doubleTab = false;
        // The -1 sentinel needs a current page, because its patch queue is cleared without a null
        // check.
        if (scaleFactor == -1) {
            doubleTab = true;
            currentPageView.clearPatchQueue();
            mScale = forceScale;
        }
        return doubleTab;
    }

    /**
     * @see android.view.ScaleGestureDetector.OnScaleGestureListener#onScale(android.view.ScaleGestureDetector)
     */
    public boolean onScale(final ScaleGestureDetector detector) {
        // Pinch steps pass forceScale 0, which only the double-tap path reads.
        setScaleParams(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY(), 0);

        return true;
    }

    /**
     * @see android.view.ScaleGestureDetector.OnScaleGestureListener#onScaleBegin(android.view.ScaleGestureDetector)
     */
    public boolean onScaleBegin(final ScaleGestureDetector detector) {
        isUserScaling = true;
        // Starting a pinch discards any scroll offset not yet consumed by layout.
        mYScroll = 0;
        mXScroll = 0;
        // Needs a current page, because it is dereferenced without a check.
        getCurrentPageView().clearPatchQueue();
        return true;
    }

    /**
     * @see android.view.ScaleGestureDetector.OnScaleGestureListener#onScaleEnd(android.view.ScaleGestureDetector)
     */
    public void onScaleEnd(final ScaleGestureDetector detector) {
        // The delayed zoom-end task in setScaleParams also clears this flag.
        isUserScaling = false;
    }

    /**
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // The scale detector sees every event; the scroll and click detectors are skipped during a
        // pinch, so a pinch does not also scroll or register taps.
        scaleGestureDetector.onTouchEvent(event);

        if (!isUserScaling) {
            gestureDetector.onTouchEvent(event);
            clickDetector.onTouchEvent(event);
        }

        final int action = event.getAction();
        // Masking strips the pointer index. ACTION_DOWN is the first finger and ACTION_UP the last
        // finger leaving.
        if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            isUserInteracting = true;
        }
        if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            final Runnable r = () -> isUserInteracting = false;

            // 500 * 0.6 gives a 300 ms quiet period before the layer can count as stable.
            runLastOnEventOmitter("OnTouchActionUp", r, (int) (INTERACTION_END_DELAY * 0.6f));

            // Starts the frame loop that animates a fling and finally settles the page.
            this.post(this);
        }

        // All touch events are consumed by this layer.
        return true;
    }

    private void runLastOnEventOmitter(final String id, final Runnable r, final long delay) {
        // Delegates to EventOmitter.runLast with the given key and delay.
        EventOmitter.get().runLast(id, r, delay);
    }

    private void runFirstOnEventOmitter(final String id, final Runnable r, final long delay) {
        // Delegates to EventOmitter.runFirst with the given key and delay.
        EventOmitter.get().runFirst(id, r, delay);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Every child is cast to PageView, so only page views may be added to this layer.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {
            measureView((PageView) getChildAt(i));
        }
    }

    private void usePreviousVisiblityRectangle(final RectF previousVisibilityRectangle, final View currentView,
        int height, int width) {

        // A zero height or width falls back to the view's measured size.
        height = height == 0 ? currentView.getMeasuredHeight() : height;
        width = width == 0 ? currentView.getMeasuredWidth() : width;

        // The stored fraction times the page size gives the pixel offset scrolled past. Example:
        // top 0.25 with height 2000 places the page at top -500.
        final int yScroll = (int) (previousVisibilityRectangle.top == 0 ? 0
            : height * previousVisibilityRectangle.top);

        currentView.setTop(yScroll * (-1));

        final int xScroll = (int) (previousVisibilityRectangle.left == 0 ? 0
            : width * previousVisibilityRectangle.left);

        currentView.setLeft(xScroll * (-1));

        // The position is set directly on the view, then a new layout pass is requested.
        requestLayout();
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onLayout(final boolean changed, final int left, int top, int right, int bottom) {
        final PageView cv = currentPageView;

        // Before the first nextPage there is nothing to lay out.
        if (cv == null) {
            getLogger().error("kein Layout möglich,da noch keine PageView vorhanden.");
            return;
        }

        // Pending offsets are applied once and cleared, so later layout passes do not repeat them.
        int cvLeft = cv.getLeft() + mXScroll;
        int cvTop = cv.getTop() + mYScroll;

        mXScroll = mYScroll = 0;

        // The page may not leave a gap: its left edge stays at or left of 0 and its right edge at
        // or right of the layer width. When the page is narrower, the second check wins; for
        // example, an 800 px page in a 1000 px layer gets cvLeft 200.
        if (cvLeft > 0) {
            cvLeft = 0;
        }
        if (cvLeft + cv.getMeasuredWidth() < getWidth()) {
            cvLeft = getWidth() - cv.getMeasuredWidth();
        }
        if (cvTop > 0) {
            cvTop = 0;
        }
        if (cvTop + cv.getMeasuredHeight() < getHeight()) {
            cvTop = getHeight() - cv.getMeasuredHeight();
        }

        int cvRight = cvLeft + cv.getMeasuredWidth();
        int cvBottom = cvTop + cv.getMeasuredHeight();

        // Centering correction runs only when no fling is active. Continuing the example, the
        // bounds collapse to -100, so the page moves to left 100 and is centered.
        if (scroller.isFinished()) {
            final Point corr = getCorrectionOffset(getScrollBounds(cvLeft, cvTop, cvRight, cvBottom));
            cvRight += corr.x;
            cvLeft += corr.x;
            cvTop += corr.y;
            cvBottom += corr.y;
        }

        cv.setParentSize(getWidth(), getHeight());
        cv.layout(cvLeft, cvTop, cvRight, cvBottom);

        boolean pvNotified = false;

        // A stored visibility rectangle is applied and reported instead of the computed one, then
        // discarded.
        if (previousVisibility != null) {
            usePreviousVisiblityRectangle(previousVisibility, cv, cvBottom - cvTop, cvRight - cvLeft);

            if (listener != null) {
                float aspectRatio = 0;
                final PageDescriptor des = cv.getPageDescriptor();
                if (des != null) {
                    aspectRatio = des.getAspectRatio();
                }

                listener.onPageVisibilityChange(previousVisibility, aspectRatio);
                pvNotified = true;
            }

            previousVisibility = null;
        }

        // Otherwise the controller gets the visible area as fractions of the page. The last two
        // values are width and height fractions, not right and bottom. Example: a 2000x3000 page
        // at left -500 in a 1000x1500 layer gives 0.25, 0, 0.5, 0.5.
        if (listener != null && !pvNotified) {
            float aspectRatio = 0;
            final PageDescriptor des = cv.getPageDescriptor();
            if (des != null) {
                aspectRatio = des.getAspectRatio();
            }

            final float w = cvRight - cvLeft;
            final float h = cvBottom - cvTop;

            // A zero-sized page is not reported, which avoids dividing by zero.
            if (w != 0 && h != 0) {
                final float vx = (0 - cvLeft) / w;
                final float vy = (0 - cvTop) / h;
                final float vw = getWidth() / w;
                final float vh = getHeight() / h;
                listener.onPageVisibilityChange(new RectF(vx, vy, vw, vh), aspectRatio);
            }
        }
    }

    private void addPageViewToLayout(final PageView view) {
        // Existing layout params are kept; otherwise the page wraps its content.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }
        // Index 0 puts the new page first in drawing order, and adding it this way requests no
        // layout; nextPage requests one afterwards.
        addViewInLayout(view, 0, params, true);
    }

    private void measureView(final PageView view) {
        if (view == null) {
            Logger.getLogger(MainEreaderLayer.class).error("View null");
            return;
        }

        // The first pass measures the natural size with no constraint. The controller's panorama
        // state, device orientation and both sizes then give a fit factor. The second pass fixes
        // the size to natural size times fit factor times zoom; for example, 600x800 with factor
        // 1.5 and zoom 2 becomes 1800x2400.
        final PageViewMeasurement m = new PageViewMeasurement();
        m.measure(view, new Point(-1, -1), 0);

        final float scale = m.getMeasureScaleFactor(listener.panoramaCheck(listener.getCurrentPage()),
            Device.getInstance().isLandscape(), new Point(getWidth(), getHeight()),
            new Point(view.getMeasuredWidth(), view.getMeasuredHeight()));

        m.measure(view, new Point((int) (view.getMeasuredWidth() * scale * mScale),
            (int) (view.getMeasuredHeight() * scale * mScale)), MeasureSpec.EXACTLY);
    }

    private Rect getScrollBounds(int left, int top, int right, int bottom) {
        // The result holds the allowed shifts: xmin is the most negative shift that still keeps
        // the right edge at the layer edge, and xmax undoes any gap on the left.
        int xmin = getWidth() - right;
        int xmax = -left;
        int ymin = getHeight() - bottom;
        int ymax = -top;

        int x, y;
        // A page smaller than the layer gives min above max; both become the midpoint, which
        // centers the page on that axis.
        if (xmin > xmax) {
            x = (xmin + xmax) / 2;
            xmin = xmax = x;
        }

        if (ymin > ymax) {
            y = (ymin + ymax) / 2;
            ymin = ymax = y;
        }

        return new Rect(xmin, ymin, xmax, ymax);
    }

    private Rect getScrollBounds(final View view) {

        // Includes pending scroll, so flings and corrections start from where the page is about to
        // be.
        return getScrollBounds(view.getLeft() + mXScroll, view.getTop() + mYScroll,
            view.getLeft() + view.getMeasuredWidth() + mXScroll, view.getTop() + view.getMeasuredHeight() + mYScroll);
    }

    private Point getCorrectionOffset(final Rect bounds) {

        // No correction when 0 already lies within the bounds; otherwise the nearest bound is
        // used.
        return new Point(Math.min(Math.max(0, bounds.left), bounds.right),
            Math.min(Math.max(0, bounds.top), bounds.bottom));
    }

    private static int directionOfTravel(final float vx, final float vy) {

        // An axis counts only when its speed is more than twice the other. Example: vx 300, vy 100
        // is right; vx 300, vy 200 is diagonal.
        if (Math.abs(vx) > 2 * Math.abs(vy)) {
            return (vx > 0) ? MOVING_RIGHT : MOVING_LEFT;
        } else if (Math.abs(vy) > 2 * Math.abs(vx)) {
            return (vy > 0) ? MOVING_DOWN : MOVING_UP;
        } else {
            return MOVING_DIAGONALLY;
        }
    }

    private static boolean withinBoundsInDirectionOfTravel(final Rect bounds, final float vx, final float vy) {

        // Each direction checks that the page still has room to move that way. A diagonal fling
        // needs room on both axes. The default case cannot be reached, because directionOfTravel
        // returns only the five listed values.
        switch (directionOfTravel(vx, vy)) {
            case MOVING_DIAGONALLY:
                return bounds.contains(0, 0);
            case MOVING_LEFT:
                return bounds.left <= 0;
            case MOVING_RIGHT:
                return bounds.right >= 0;
            case MOVING_UP:
                return bounds.top <= 0;
            case MOVING_DOWN:
                return bounds.bottom >= 0;
            default:
                throw new NoSuchElementException();
        }
    }

    /**
     * Inform the view that the given view has become visible and stable (i.e. not zooming, scrolling, flinging etc). This enables onscreen rendering of tiles to happen.
     *
     * @param v
     *            The view to inform.
     */
    private void onSettle(final View v) {
        Logger.getLogger(MainEreaderLayer.class).debug("onSettle ( " + v + " )");

        if (v == null) {
            Logger.getLogger(MainEreaderLayer.class).error("Konnte gezoomten Patch nicht anzeigen, da v --> " + v);
            return;
        }
        // Foreground rendering is only added when zoomed in and stable; at zoom 1 nothing is
        // added.
        if (mScale > 1.0f) {
            if (isStable()) {
                Logger.getLogger(MainEreaderLayer.class).debug("Die Seite ist stabil, Vordergrund hinzufügen");
                ((PageView) v).addForegroundRendering();
            } else {
                Logger.getLogger(MainEreaderLayer.class)
                    .debug("Die Seite war noch nicht stabil, da kein Vordergrund hinzufügen");
            }
        }

    }

    /**
     * Inform the view that the given view has become unsettled and is going to be interacted with soon. This gives it a chance to drop onscreen renderings.
     *
     * @param v
     *            The view to inform
     */
    public void onUnsettle(final View v) {
        Logger.getLogger(MainEreaderLayer.class).debug("onUnsettle ( " + v + " )");
        if (v == null) {
            Logger.getLogger(MainEreaderLayer.class).error("Konnte gezoomten Patch nicht entfernen, da v --> " + v);
        } else {
            ((PageView) v).clearPatchQueue();
        }
    }

    /**
     * @see android.view.GestureDetector.OnGestureListener#onLongPress(android.view.MotionEvent)
     */
    public void onLongPress(final MotionEvent e) {
    }

    /**
     * @see android.view.GestureDetector.OnGestureListener#onShowPress(android.view.MotionEvent)
     */
    public void onShowPress(final MotionEvent e) {
    }

    /**
     * @see android.view.GestureDetector.OnGestureListener#onSingleTapUp(android.view.MotionEvent)
     */
    public boolean onSingleTapUp(final MotionEvent e) {
        // Taps are handled by the click detector, not here.
        return false;
    }

    /**
     * @see android.view.GestureDetector.OnGestureListener#onDown(android.view.MotionEvent)
     */
    public boolean onDown(final MotionEvent e) {
        return true;
    }

    /**
     * Gibt zurück ob die View "stable" ist oder nicht
     *
     * @return true ->View is stable, false -> View is not Stable
     */
    public boolean isStable() {
        // Sind alle Oberflächen Reglosigkeitsdelays ausgestellt?
        return scroller != null && scroller.isFinished() && !isUserInteracting && !isUserScaling;
    }

    private float getZoomfactorForDoubleTab() {
        Logger.getLogger(MainEreaderLayer.class).debug("getZoomfactorForDoubleTab");
        // Double tap toggles: below half of max zoom it zooms to that half, otherwise back to 1.
        // With max 4, zoom 1 goes to 2 and zoom 2 or more goes to 1.
        float doubleTabZoom = MuPDFSettings.getInstance().getMaxZoom() * 0.5f;
        final float currentZoom = getZoom();
        if (currentZoom < doubleTabZoom) {
            Logger.getLogger(MainEreaderLayer.class).debug("doubleTabZoom: " + doubleTabZoom);
        } else {
            doubleTabZoom = 1.0f;
        }
        return doubleTabZoom;
    }

    /**
     * We can determine a click on a link/picture
     *
     * @param e
     *            MotionEvent of the clicked position
     */
    @Override
    public void setPageClick(final MotionEvent e) {
        // Clicks are ignored while a fling is running.
        if (listener != null && scroller.isFinished()) {
            final PageView v = currentPageView;
            if (v != null) {
                final PageDescriptor page = v.getPageDescriptor();
                if (page != null) {
                    final PointF pageSize = page.getPageSizeF();
                    if (pageSize == null) {
                        Logger.getLogger(MainEreaderLayer.class).error(
                            "Fehler in setPageClick: pageSize -> " + pageSize);
                    } else {
                        // Converts the touch into page units: on-screen width over page width.
                        // Example: a 600-unit page shown 1200 px wide at left -200, touched at x
                        // 400, gives x 300.
                        final float scale = v.getWidth() / pageSize.x;
                        final float x = (e.getX() - v.getLeft()) / scale;
                        final float y = (e.getY() - v.getTop()) / scale;
                        currentPageView.onPageClick(new PointF(x, y));
                    }
                }
            }
        }
    }

    /**
     *
     * @see de.pelsavia.framework.module.ereader.ui.ClickAndDoubleClickListener.ClickAndDoubleClickCallback#setPageDoubleTap(android.view.MotionEvent)
     *      includes doubleTabZoom
     */
    @Override
    public void setPageDoubleTap(final MotionEvent e) {

        final float x = e.getX();
        final float y = e.getY();

        // The -1 factor selects the double-tap path in setScaleParams.
        setScaleParams(-1, x, y, getZoomfactorForDoubleTab());
    }

    /**
     * Shows all interactive layers contained in this view.
     */
    public void drawInteractiveLayers() {
        // Needs a current page; there is no null check.
        currentPageView.drawInteractiveLayers();
    }

    /**
     * Hides all interactive layers contained in this view.
     */
    public void hideInteractiveLayers() {
        // Needs a current page; there is no null check.
        currentPageView.hideInteractiveLayers();
    }

    /**
     * Löscht die aktuellen Suchergebnisse
     */
    public void deleteSearchResults() {
        final PageView page = getCurrentPageView();

        if (page == null) {
            getLogger().error("konnte die Suchergebnisse nicht löschen: page -> " + page);
        } else {
            page.deleteSearchBoxes();
        }

    }

    /**
     * Zeigt den INhalt der Indexdatei an
     */
    public void showIndex(final EreaderFlipController ereaderController, final TreeMap<Integer, String> treeMap) {

        // Other layers are closed before the index layer is built.
        closeAllLayers();

        indexLayer = new IndexLayer(getContext(), null, ereaderController, treeMap);
        indexLayer.initLayoutToAdd();
    }

    /**
     * Blendet den Suche Layer ein
     */
    public void showSearchLayer(final String searchText, final EreaderFlipController ereaderController) {

        closeAllLayers();

        // Offline, only a toast is shown and no search layer is created.
        if (!GlobalState.getInstance().isOnline()) {
            SystemInterface.showToast(getContext(), getContext().getResources().getString(R.string.search_offline), 1);
        } else {
            // Nötige Daten ermitteln um eine Suchanfrage generieren zu lassen
            final String url = BaseClass.getInstance().buildBaseUrl(
                FcmsProperties.getInstance().getString("ereader.searchUrl"));

            // The search URL comes from the configured path joined to the base URL.
            searchLayer = new SearchLayer(getContext(), url, searchText, ereaderController);
            searchLayer.initLayoutToAdd();
        }
    }

    /**
     * Alle im FlipViewController angezeigten Layer werden geschlossen.
     */
    public void closeAllLayers() {
        // Needs a current page. A visible slider is only hidden, and the index and search layers
        // are closed only when no slider is showing.
        getCurrentPageView().hideUrlContentLayer();
        if (listener != null && listener.getSlider() != null) {
            final Slider slider = listener.getSlider();
            if (slider.isShown()) {
                slider.hideSlider();
                drawInteractiveLayers();
            } else {
                if (indexLayer != null) {
                    indexLayer.closeAndResetting();
                }

                if (searchLayer != null) {
                    searchLayer.closeAndResetting();
                }
            }
        } else {
            // Without a controller or slider, nothing besides the URL content layer is closed.
            getLogger().error("Fehler beim Ausblenden des Sliders.");
        }
    }

    /**
     * @param indexLayer
     *            the indexLayer to set
     */
    public void setIndexLayer(final IndexLayer indexLayer) {
        this.indexLayer = indexLayer;
    }

    /**
     * @param searchLayer
     *            the searchLayer to set
     */
    public void setSearchLayer(final SearchLayer searchLayer) {
        this.searchLayer = searchLayer;
    }

    public void setVisibilityRectangle(final RectF visibilityRectangle) {
        // Applied and cleared by the next onLayout.
        this.previousVisibility = visibilityRectangle;
    }

    private Logger getLogger() {
        return Logger.getLogger(this);
    }

}
