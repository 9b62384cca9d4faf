/*
 * Hosts the MuPDF-based epaper reader as a RelativeLayout and tracks the shown page through the
 * EpaperController. openEreader builds one descriptor per page from stored page sizes, creates the
 * main reader layer, starts rendering, fetches the remaining PDFs and moves to the start page.
 * setActvity and setEpaperController must be called first, because openEreader dereferences both.
 * The render, scroll and click callbacks update isMoving and isScrolling and redraw the
 * interactive layers. closeEreader releases the layer, slider, queues and downloads, and deletes
 * the directory of an epaper that has no entry in the prefs.
 */
package de.pelsavia.framework.module.ereader.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import de.pelsavia.framework.core.ApplicationWrapper;
import de.pelsavia.framework.core.BaseActivity;
import de.pelsavia.framework.core.Logger;
import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.module.bookmark.BookmarkActivityStarter;
import de.pelsavia.framework.module.brochure.Brochure;
import de.pelsavia.framework.module.brochure.BrochurePreviewMaker;
import de.pelsavia.framework.module.ereader.activity.EreaderActivity;
import de.pelsavia.framework.module.ereader.data.Epaper;
import de.pelsavia.framework.module.ereader.data.EpaperController;
import de.pelsavia.framework.module.ereader.data.EpaperDirFactory;
import de.pelsavia.framework.module.ereader.nativeApi.MuPDFSettings;
import de.pelsavia.framework.module.ereader.nativeApi.PageDescriptor;
import de.pelsavia.framework.module.ereader.nativeApi.PageNavigationListener;
import de.pelsavia.framework.module.ereader.nativeApi.PageView;
import de.pelsavia.framework.module.ereader.nativeApi.RenderListener;
import de.pelsavia.framework.module.ereader.nativeApi.SearchTaskListener;
import de.pelsavia.framework.module.ereader.nativeApi.SearchTaskResult;
import de.pelsavia.framework.module.ereader.render.CacheQueue;
import de.pelsavia.framework.module.ereader.render.ICallable;
import de.pelsavia.framework.module.ereader.render.RenderTask;
import de.pelsavia.framework.module.ereader.render.ZoomQueue;
import de.pelsavia.framework.module.navigation.view.ereader.IEreaderView;
import de.pelsavia.framework.module.navigation.view.listentry.ProgressListEntry;
import de.pelsavia.framework.module.push.epaperupdate.CurrentEpaper;
import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.FileSystemHelper;
import de.pelsavia.framework.utility.ICallback;
import de.pelsavia.framework.utility.SharedPrefsController;
import de.pelsavia.framework.utility.StringUtilities;
import de.pelsavia.framework.utility.SystemInterface;
import de.pelsavia.framework.utility.device.Device;
import de.pelsavia.framework.utility.ui.AlertDialogHandler;
import de.pelsavia.framework.utility.ui.UiHelperClass;
import de.pelsavia.webapp.fnp.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Controller für den Epaper-Reader (nutzt MuPDF)
 */
public class EreaderFlipController extends RelativeLayout implements SearchTaskListener, RenderListener,
        PageNavigationListener, BrochurePreviewMaker.IBrochurePreviewCallback,
		IEreaderView {

	@BindView(R.id.menuEpaper)
	ImageView menuOpener;

	@BindView(R.id.pdf_wrapper)
	RelativeLayout pdfWrapper = null;

	// sichtbarer Bereich der aktuellen Seite
	private RectF visibleRect = null;

	// Höhe der PDFs der einzelnen Seiten
	private TreeMap<Integer, String> heightPdfs = null;

	// Breite der PDFs der einzelnen Seiten
	private TreeMap<Integer, String> widthPdfs = null;

	/**
	 * Passed to MuPDFSettings as the additional zoom multiplier, picked by device type and
	 * orientation; for example, a smartphone held in landscape gets 0.7 and a tablet in portrait
	 * gets 3.
	 */
	private float maxZoomOnPortraitTablet = 3f;
	private float maxZoomOnLandscapeTablet = 1.8f;
	private float maxZoomOnPortraitSmartphone = 1.25f;
	private float maxZoomOnLandscapeSmartphone = 0.7f;

	/**
	 * Zeigt an, ob ein Blättervorgang stattfindet (Blättern nach links oder
	 * rechts).
	 */
	private boolean isMoving = false;

	private EpaperController eController = null;

	private EreaderActivity activity = null;

	/**
	 * Bound to the main looper, so every runnable posted through it touches views on the UI
	 * thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private MainEreaderLayer mainEreaderLayer = null;

	private Slider slider = null;

	private Loader loader = null;

	private FlipButtonConfigurator configurator = null;

	private List<String> brochures = null;

	/**
	 * The requested start page; getInitPage falls back to 1 when this is outside the page range.
	 */
	private Integer initPage = 1;

	private boolean fadeOut = false;

	private boolean isLayer = false;

	/**
	 * Set by onScroll and cleared by onScrolled, except when that scroll event ends a page move.
	 */
	private boolean isScrolling = false;

	/**
	 * Maps 1-based page numbers to descriptors, filled by ensureAllPDFFiles; it is handed to
	 * startRendering and exposed through getDescriptorMap, so the renderer works on the same
	 * descriptor objects.
	 */
	private Map<Integer, PageDescriptor> descriptorMap = new HashMap<Integer, PageDescriptor>();



	/**
	 * helper for ui
	 */
	private UiHelperClass uiHelperClass = new UiHelperClass();


	public EreaderFlipController(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init();
	}

	public EreaderFlipController(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public EreaderFlipController(Context context) {
		super(context);

		init();
	}

	/**
	 * Every constructor runs this, so slider is never null afterwards; closeEreader and
	 * enableInteractiveLayer use it without a null check.
	 */
	private void init() {
		View view = SystemInterface.inflateLayout(getContext(), R.layout.epaper_flip_controller, this);

		// Views mit Butterknife binden
		ButterKnife.bind(view);

		slider = new Slider(this);
	}



	/**
	 * Runs in order: register the current epaper, create a new Loader, reset the visible area and
	 * apply the zoom multiplier. All view work is then posted to the main thread.
	 */
	public void openEreader() {
		getLogger().debug("openEreader()");

		// Epaper als aktuelles Epaper registrieren
		new CurrentEpaper().set(String.valueOf(eController.getEpaper().getId()));

		// Drops the previous layer; until the posted runnable builds a new one, refreshEreader and
		// closeLayers only log and return.
		if (mainEreaderLayer != null) {
			mainEreaderLayer = null;
		}

		// start Loader
		loader = new Loader();

		visibleRect = null;

		// falls das Gerät beim Aufruf des ePapers in Querformat gedreht ist
		setZoomOnOrientation();

		// Runs after openEreader has returned, so callers must not expect the layer or
		// configurator to exist straight after the call.
		handler.post(new Runnable() {
			public void run() {
				setVisibility(View.VISIBLE);

				try {
					// A slider error only shows a toast; opening continues without it.
					slider.create();
				} catch (Exception e) {
					SystemInterface.showToast(activity, activity.getResources().getString(R.string.slider_error), Toast.LENGTH_SHORT);
				}

				// Created before showBrowseButtons, which otherwise only logs an error.
				configurator = new FlipButtonConfigurator(EreaderFlipController.this);

				showBrowseButtons();

				// mainEreaderLayer wird nachher angezeigt, also hier schonmal unsichtbar machen
				uiHelperClass.hideView(pdfWrapper);

				// A fresh layer for each open, with this controller registered as its listener.
				mainEreaderLayer = new MainEreaderLayer(activity);
				mainEreaderLayer.setListener(EreaderFlipController.this);

				// Descriptors must exist before rendering and navigation; the reader closes when
				// the width or height map is missing or a page size cannot be read.
				if (!ensureAllPDFFiles()) {
					closeEreader();
				}
				else {
					// The wrapper gets the layer only after every descriptor exists.
					initPdfWrapper();
					// Loader deaktivieren
					hideLoadingDialog(activity);

					// Rendering starts only if checkPdfs agrees, but the remaining PDFs are
					// fetched and the move to the start page happens either way.
					if (getEcontroller().checkPdfs()) {
						// PDF-Rendering nun möglich
						eController.startRendering(descriptorMap);
					}

					// restliche PDFs laden
					eController.getOtherPdfs(EreaderFlipController.this, new EpaperDirFactory().getEpaperPdfDir(eController.getEpaper().getId()),
							getInitPage(), getLastPageNumber());
					// getInitPage has already clamped the target, so an out-of-range start page
					// opens page 1 instead.
					moveToThisPage(getCurrentPage(), getInitPage());
				}

			}
		});
	}

	/**
	 * Removes leftover children first so that reopening never stacks two layers; the layer spans
	 * the full width and wraps its height.
	 */
	private void initPdfWrapper() {

		RelativeLayout.LayoutParams mainEreaderLayerParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		if (pdfWrapper.getChildCount() > 0) {
			// vorhandene Views entfernen
			new UiHelperClass().removeViews(pdfWrapper);
		}

		pdfWrapper.addView(mainEreaderLayer, mainEreaderLayerParams);
	}

	public boolean isFirstPage() {
		return getCurrentPage() == 1;
	}

	/**
	 * With no controller both sides are -1, so this returns true.
	 */
	public boolean isLastPage() {
		return getCurrentPage() == getLastPageNumber();
	}

	/**
	 * Does nothing for a null activity; otherwise it hides the dialog wrapper on the main thread,
	 * if that view exists.
	 */
	public void hideLoadingDialog(final Activity act) {
		if (act != null) {
			final android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				public void run() {
					View epaperWrapper = act.findViewById(R.id.fragment_dialog_wrapper);
					if (epaperWrapper != null) {
						epaperWrapper.setVisibility(View.GONE);
					}
				}
			});

		}
	}

	/**
	 * The multiplier is stored in the MuPDFSettings singleton, so it applies to all rendering, not
	 * just this view.
	 */
	private void setMultiplierForZoom(float multiplier) {
		getLogger().debug("set MultiplierForZoom - rufe  MuPDFSettings.getInstance().setAdditionalZoomMultiplier mit Wert " + multiplier + " auf.");
		MuPDFSettings.getInstance().setAdditionalZoomMultiplier(multiplier);
	}

	/**
	 * setzt Zoom für Landscape
	 */
	private void setZoomForLandscape() {
		// Any device that is not a smartphone gets the tablet limit.
		if (!Device.getInstance().isSmartphone()) {
			setMultiplierForZoom(maxZoomOnLandscapeTablet);
		} else {
			setMultiplierForZoom(maxZoomOnLandscapeSmartphone);
		}
	}

	/**
	 * setzt Zoom für Portrait
	 */
	private void setZoomForPortrait() {
		if (!Device.getInstance().isSmartphone()) {
			setMultiplierForZoom(maxZoomOnPortraitTablet);
		} else {
			setMultiplierForZoom(maxZoomOnPortraitSmartphone);
		}
	}

	/**
	 * setzt den Zoom abhängig von der Geräteorientierung
	 */
	private void setZoomOnOrientation() {
		// Orientation comes from Device here, not from isLandscape below, which compares this
		// view's width and height.
		if (Device.getInstance().isLandscape()) {
			getLogger().debug("das Gerät ist landscape, setze maxZoom");
			setZoomForLandscape();
		} else {
			getLogger().debug("das Gerät ist portrait, setze maxZoom");
			setZoomForPortrait();
		}

	}

	/**
	 * Holt Breite und Höhe aller PDFs und legt für jede Seite den
	 * Descriptor an
	 */
	private boolean ensureAllPDFFiles() {
		// Returns false when either size map is missing or any page fails. For example, a page
		// with no width entry makes Float.valueOf(null) throw, so the exception is logged and
		// openEreader closes the reader.
		try {
			heightPdfs = eController.getEpaper().getEpaperData().getPdfHeight();
			widthPdfs = eController.getEpaper().getEpaperData().getPdfWidth();

			if (heightPdfs == null || widthPdfs == null) {
				return false;
			}

			// Pages run from 1 through the page list index inclusive, which is the same range
			// canChangePage accepts.
			for (int i = 1; i <= getLastPageNumber(); i++) {
				ensurePDFFile(i);
			}
		} catch (Exception e) {
			Logger.getLogger(UiHelperClass.class).panic(e);
			return false;
		}

		return true;
	}

	/**
	 * Prüft für eine gegebene Seite, ob das PDF existiert und legt den
	 * Descriptor an
	 * 
	 * @param i
	 *            Seite, die geprüft werden soll
	 */
	private void ensurePDFFile(int i) {
		// A descriptor is built even when the PDF is not on disk yet; it then gets an empty path,
		// which pdfIsDownloaded or storeAndRenderPdf set later.
		final File pdf = new EpaperDirFactory().getEpaperPdf(eController.getEpaper().getId(), i);

		int pageNumber = i;

		// The file name is the page number plus ".jpg", so page 3 becomes the thumbnail dir
		// followed by "3.jpg".
		String pathToPreview = new EpaperDirFactory().getEpaperThumbnailDir(eController
				.getEpaper().getId()) + pageNumber + ".jpg";
		BitmapHolder thumbnailBitmap = new BitmapHolder(pathToPreview);
		thumbnailBitmap.setPage(i);

		// Both sizes are stored as strings keyed by page number and parsed here; for example,
		// "595" and "842" give a point of 595 by 842.
		PointF size = new PointF(Float.valueOf(widthPdfs.get(i)), Float.valueOf(heightPdfs.get(i)));
		String pdfPath = pdf.exists() ? pdf.getAbsolutePath() : "";
		PageDescriptor page = new PageDescriptor(pdfPath, pageNumber, thumbnailBitmap, size);

		// Cache-Bitmap setzen
		page.getPreviewImage()
				.setPathToFinalBitmap(
						new EpaperDirFactory().getEpaperCacheDir(eController.getEpaper().getId())
								+ pageNumber + ".jpg");

		// A repeated call for the same page replaces the earlier descriptor.
		descriptorMap.put(i, page);
	}

	/**
	 * Runs when openEreader fails, so every step tolerates a missing layer or wrapper. Order:
	 * unregister, release the layer and slider bitmaps, empty the wrapper, delete a half-created
	 * directory, stop the downloads, then clear notifications and the render, zoom and event
	 * queues.
	 */
	public void closeEreader() {

		// Epaper deregistrieren
		new CurrentEpaper().clear();

		// delete binded resources from mainEreaderLayer
		if (mainEreaderLayer != null) {
			// release resources
			mainEreaderLayer.releasePageViewRessources(mainEreaderLayer.getCurrentPageView());
			mainEreaderLayer.closeAllLayers();
		}

		// recycle slider bitmaps
		slider.reycleBitmaps();

		// remove view from wrapper
		if (pdfWrapper != null) {
			uiHelperClass.hideView(pdfWrapper);
			pdfWrapper.removeAllViews();
		}

		// Verzeichnis mit PDFs löschen, wenn das ePaper fehlerhaft erstellt wurde
		// (=> keine Zuordnung in den SharedPrefs)
		if (eController != null && eController.getEpaper() != null) {
			final int epaperId = eController.getEpaper().getId();

			// A missing id is only logged; cleanup continues with that id.
			if (epaperId <= 0) {
				getLogger().panic("Hier fehlt die ePaperId");
			}

			final String ePaperPath = SharedPrefsController.getInstance().readEpaperPath(epaperId);
			final File ePaperDir = new File(new EpaperDirFactory().getEpaperBasePath(epaperId));

			// The directory is removed only when the prefs hold no path for this id and the base
			// directory exists, meaning the epaper was never registered completely.
			if (TextUtils.isEmpty(ePaperPath) && ePaperDir.isDirectory()) {
				getLogger().error("Das Epaper (" + epaperId
						+ ") war nicht in den Prefs vorhanden, das Verzeichnis wurde aber angelegt. Daher löschen");

				// Verzeichnis löschen
				FileSystemHelper.getInstance().deleteFolder(ePaperDir);
			}
		}

		if (eController != null) {
			// Downloader für die restlichen PDFs stoppen
			getLogger().debug("Downloader für die restlichen Pdfs stoppen");
			eController.stopPdfDownloader();
		}

		if (eController != null && eController.getEpaper().getDownloadTask() != null) {
			// Interrupts the thread of a running full-PDF download; startFullPdfDownload then
			// treats a dead thread as free to restart.
			eController.getEpaper().getDownloadTask().interrupt();
		}

        SystemInterface.deleteAllNotifications(getContext());

		// hide loader
		uiHelperClass.hideView(findViewById(R.id.loader));

		// clear the cache queue
		CacheQueue.getInstance().clear();

		// clear zoom queue
		ZoomQueue.getInstance().clear();

		// clear event cache
		EventOmitter.get().clear();

	}

	/**
	 * Refresht den Ereader: setzt den Zoom zurück, blendet den Slider aus und
	 * zeichnet danach die interaktiven Layer neu.
	 */
	public void refreshEreader() {

		// falls das Gerät beim Aufruf des ePapers in Querformat gedreht ist
		setZoomOnOrientation();
		// Reset together with the zoom, since the visible area of the old layout no longer
		// applies.
		visibleRect = null;

		getLogger().debug("refresh ereader für die Seite: " + getCurrentPage());

		if (mainEreaderLayer == null) {
			getLogger().error("Konnte nicht refreshen, da mainEreaderLayer -> " + mainEreaderLayer + ". Das kann schon mal passieren, wenn der Ereader gerade geöffnet wird.");
			return;
		}

		// Resets to zoom 1.0 and hides the slider first, because enableInteractiveLayer below
		// draws nothing while the slider is shown.
		requestLayout();
		// go back to zoom level
		mainEreaderLayer.setZoom(1.0f);
		mainEreaderLayer.requestLayout();
		// hide slider
		slider.hideSlider();

		// refresh ereader after short delay
		postDelayed(new Runnable() {
			@Override
			public void run() {

				// Each flag is true when that view is absent, so layers are redrawn only when no
				// overlay, no index and no slider is on screen 200 ms later.
				boolean overlay = findViewWithTag(getResources().getString(R.string.overlay)) == null;
				boolean index = findViewWithTag(getResources().getString(R.string.index)) == null;
				boolean sliderHidden = !slider.isShown();

				if (overlay && index && sliderHidden) {
					Logger.getLogger(this).debug("in refreshEreader");

					PageView pageView = mainEreaderLayer.getCurrentPageView();
					if (pageView != null) {
						// Pending patches from the old layout are dropped before the layers are
						// redrawn.
						pageView.clearPatchQueue();
					}
					enableInteractiveLayer();
				}
			}
		}, 200);
	}

	/**
	 * Returns -1 without a controller; getPageDescriptor then finds nothing for it.
	 */
	public int getCurrentPage() {
		int currentPage;

		if (eController == null) {
			getLogger().error("Kann aktuelle Seite nicht bestimmen: eController ist null!");
			currentPage = -1;
		} else {
			currentPage = eController.getMcurrent();
		}

		return currentPage;
	}

	private int getLastPageNumber() {
		int pageNumber;

		if (eController == null || eController.getEpaper() == null) {
			getLogger().error("Kann keine letzte Seite bestimmen: entweder eController oder das ePaper sind null!");
			pageNumber = -1;
		} else {
			// The page list index serves as the number of the last page.
			pageNumber = eController.getEpaper().getEpaperData().getPageListIndex();
		}

		return pageNumber;
	}

	/**
	 * Shows the wrapper, then redraws the interactive layers 20 ms later on the main thread. It
	 * does this only when the rendered descriptor is the current page's PDF, or when the current
	 * page's PDF is not on disk yet.
	 */
	@Override
	public void onBackgroundRenderStart(PageDescriptor descriptor) {
		if (activity == null || mainEreaderLayer == null || eController == null 
				|| eController.getEpaper() == null || descriptor == null) {
			Logger.getLogger(this).panic("Fehler onBackgroundRenderStart: activity -> " + activity +
					" mainEreaderLayer -> " + mainEreaderLayer + " eController ->  " + eController + 
					" eController.getEpaper() -> " + (eController != null ? eController.getEpaper() : null)
					+ " descriptor -> " + descriptor);
			return;
		}
		final String pageUri = descriptor.getUri();
		Logger.getLogger(this).debug("in onBackgroundRenderStart " + descriptor.getUri());
		
		uiHelperClass.showView(pdfWrapper);

		File pdf = new EpaperDirFactory().getEpaperPdf(eController.getEpaper().getId(), getCurrentPage());
		// Pages are matched by absolute path, so a descriptor still holding an empty path never
		// matches.
		if (pdf.getAbsolutePath().equals(pageUri)) {
			// Layer im UI-Thread zeichnen
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					enableInteractiveLayer();
				}
			}, 20); 

		}
		else {
			if (!pdf.exists()) {
				handler.postDelayed(new Runnable() {
	
					@Override
					public void run() {
						enableInteractiveLayer();
					}
				}, 20); 
			}
		}

	}

	/**
	 * Ends a page move only when the finished render belongs to the current page; renders of
	 * neighbouring or cached pages leave isMoving set.
	 */
	@Override
	public void onBackgroundRenderEnd(PageDescriptor descriptor) {

		final String pageUri = descriptor.getUri();
		Logger.getLogger(this).debug("in onBackgroundRenderEnd " + descriptor.getUri());
		
		if (eController.getEpaper() == null) {
			getLogger().panic("ePaper ist null: wir haben ein Problem ... ");
			return;
		}

		File pdf = new EpaperDirFactory().getEpaperPdf(eController.getEpaper().getId(), getCurrentPage());
		if (pdf.getAbsolutePath().equals(pageUri)) {
			uiHelperClass.showView(pdfWrapper);
			isMoving = false;
		}
	}

	@Override
	public void onHQRenderStart(PageDescriptor descriptor) {

	}

	@Override
	public void onScroll(PageDescriptor page) {
		isScrolling = true;
	}

	@Override
	public void onScrolled(PageDescriptor page) {
		Logger.getLogger(this).debug("in onScrolled");

		// The first scroll end after moveToThisPage only clears isMoving. isScrolling stays true
		// until the next scroll end, so a page flip is not reported as finished scrolling.
		if (isMoving) {
			getLogger().info("onScrolled - isMoving: " + isMoving + " daher keine Layers neu zeichnen.");
			isMoving = false;
			return;
		}

		isScrolling = false;
	}

	@Override
	public void onPageVisibilityChange(RectF rect, float aspectRatio) {

		// Keeps its own copy of the rectangle; refreshEreader and openEreader reset it to null.
		visibleRect = new RectF(rect);

	}

	@Override
	public void onPageClick(PageDescriptor page, PointF clickPoint, MotionEvent e) {
		// Clicks reach the current page view only while interactive layers are switched on.
		if (!InteractiveLayerManager.isLayerOn(getContext())) {
			getLogger().info("Es sind keine interaktiven Layer an, daher werden die Klicks nicht weitergereicht.");
			return;
		}

		// get current pageviews
		PageView pageView = mainEreaderLayer.getCurrentPageView();

		// delegate to active object
		pageView.onPageClick(clickPoint);

	}



	/**
	 * Both bounds are inclusive; with 24 pages, 1 and 24 pass while 0 and 25 are rejected.
	 */
	private boolean canChangePage(int destinationPageNumber) {
		final int lowerBound = 1;
		final int upperBound = eController.getEpaper().getEpaperData().getPageListIndex();
		return destinationPageNumber <= upperBound && destinationPageNumber >= lowerBound;
	}

	/**
	 * @param p
	 *            Seitenzahl
	 * 
	 * @return PageDescriptor für Seite p, oder null, falls keine Seite mit
	 *         dieser Seitenzahl existiert
	 */
	public PageDescriptor getPageDescriptor(int p) {
		// Returns null for a page without a descriptor, including the -1 of a missing controller.
		PageDescriptor pageDescriptor = descriptorMap.get(Integer.valueOf(p));

		return pageDescriptor;
	}

	public PageDescriptor getCurrentPageDescriptor() {
		// Seite, die angezeigt wird
		int currentPage = getCurrentPage();

		return getPageDescriptor(currentPage);
	}

	public boolean isLandscape() {
		// Float division: a square view is not landscape, and a view with width but zero height
		// gives Infinity, so it counts as landscape.
		return (float) getWidth() / getHeight() > 1f;
	}

	/**
	 * Layers and slider are closed first, so the index is the only overlay shown.
	 */
	@Override
	public void showIndex() {
		// first close all Layers
		closeLayers();
		// close slider
		if (getSlider().isShown())
			openCloseSlider();
		// show index
		mainEreaderLayer.showIndex(this, eController.getEpaper().getEpaperData().getRessortIndexMap());
	}

	@Override
	public void showSlider() {
		// first close all Layers
		closeLayers();
		// open slider
		openCloseSlider();
	}

	public void openSearchLayer(String searchText, Integer mediaID) {
		EreaderSearcher ereaderSearcher = new EreaderSearcher();
		ereaderSearcher.openSearchLayer(this, searchText, mediaID);
	}

	/**
	 * Öffnet oder schließt den Epaper-Slider
	 */
	public void openCloseSlider() {
		// Does nothing until openEreader's posted runnable has created the layer and configurator.
		// The browse buttons are always switched opposite to the slider.
		if (mainEreaderLayer != null && slider != null && configurator != null) {
			if (!slider.isShown()) {
				slider.showSlider();
				hideBrowseButtons();
			} else {
				slider.hideSlider();
				showBrowseButtons();
			}
		}
	}

	/**
	 * Wechselt auf Seite destinationPageNumber
	 * 
	 * @param currentPageNumber
	 *            Seitenzahl der aktuellen Seite
	 * @param destinationPageNumber
	 *            Seitenzahl der Seite, zu der gewechselt werden soll
	 */
	public void moveToThisPage(final int currentPageNumber, final int destinationPageNumber) {
		// currentPageNumber is only logged; the move depends on the destination alone.
		getLogger().debug("moveToThisPage(" + currentPageNumber + ", " + destinationPageNumber + ")");

		fadeOut = false;

		// Prüfen, ob auf eine neue Seite gewechselt werden kann
		if (!canChangePage(destinationPageNumber)) {
			getLogger().error("Konnte nicht auf diese Seite wechseln: destinationPageNumber -> " + destinationPageNumber);
			return;
		}

		// The flag and the controller's current page are set before nextPage, so render callbacks
		// that compare against getCurrentPage already see the destination.
		isMoving = true;
		eController.setMcurrent(destinationPageNumber);
		slider.hideSlider();

		mainEreaderLayer.nextPage(destinationPageNumber);

		showBrowseButtons();

	}

	@Override
	public void onResult(final ArrayList<SearchTaskResult> hits, boolean withDPad) {

		final String color = getResources().getString(R.color.highlightingColor);
		final int margin = (int) getResources().getDimension(R.dimen.margin_search_result);

		// These fields are static, so the colour and margin apply to every PageView, not only the
		// one drawn here.
		PageView.highlightColor = color;
		PageView.highlightMargin = margin;

		// highlight on current active pageView
		mainEreaderLayer.drawSearchResults(hits, null, -1);
	}


	/**
	 * Called with a page number as text. An unparsable value leaves pageNum at 0, which has no
	 * descriptor, so the call is logged and ignored.
	 */
	public void pdfIsDownloaded(String page) {
		Logger.getLogger(EreaderFlipController.class).info("pdfIsDownloaded ( " + page + " )");

		// PDF zur CacheQueue hinzufügen
		int pageNum = 0;

		try {
			pageNum = Integer.valueOf(page);
		} catch (NumberFormatException e) {
			getLogger().error(e);
		}

		PageDescriptor pageDescriptor = descriptorMap.get(pageNum);

		if (pageDescriptor == null) {
			getLogger().error("Fehler in pdfIsDownloaded: pageDescriptor -> " + pageDescriptor);
			return;
		}

		// Fills the path that ensurePDFFile left empty, so that later render callbacks match this
		// page by path.
		pageDescriptor.setUri(new EpaperDirFactory().getEpaperPdf(eController.getEpaper().getId(), pageNum).getAbsolutePath());

		// Queues a background render with no callback, unlike storeAndRenderPdf, which passes its
		// caller's callback.
		CacheQueue
				.getInstance()
				.add(new RenderTask(ApplicationWrapper.get(), new EpaperDirFactory().getEpaperPdf(eController.getEpaper().getId(), pageNum).getAbsolutePath(),
						pageNum, eController.getEpaper().getId(), null, CacheQueue.getInstance(), pageDescriptor));
	}

	public void closeLayers() {
		if (mainEreaderLayer == null) {
			getLogger().panic("konnte Layers nicht schließen, da mainEreaderLayer == null");
			return;
		}

		mainEreaderLayer.closeAllLayers();
	}

	/**
	 * Zeigt auf der jeweils aktiven Seite die Blätterbuttons an
	 */
	protected void showBrowseButtons() {
		if (configurator == null) {
			getLogger().error("Konnte Blätterbuttons nicht anzeigen.");
		} else {
			configurator.show();
		}
	}

	/**
	 * Versteckt auf der jeweils aktiven Seite die Blätterbuttons
	 */
	protected void hideBrowseButtons() {
		if (configurator == null) {
			getLogger().error("Konnte Blätterbuttons nicht ausblenden.");
		} else {
			configurator.hide();
		}
	}

	@Override
	public void enableInteractiveLayer() {
		try {
			if (mainEreaderLayer == null) {
				getLogger().error("Fehler beim Einschalten der interaktiven Bereich, da mainEreaderLayer == null");
				return;
			}

			// Layers are drawn only while the slider is hidden; any exception is logged rather
			// than passed on.
			if (!slider.isShown()) {
				mainEreaderLayer.drawInteractiveLayers();
			}
		} catch (Exception e) {

			getLogger().error(e);
		}
	}

	@Override
	public void disableInteractiveLayer() {
		try {
			if (mainEreaderLayer == null) {
				getLogger().error("Fehler beim Ausschalten der interaktiven Bereich, da mainEreaderLayer == null");
				return;
			}
			mainEreaderLayer.hideInteractiveLayers();
		} catch (Exception e) {

			getLogger().error(e);
		}
	}

	public void goToLastPagegUrl() {
		// The relative URL from the property "ereader.gotoLastPageUrl" is turned into a full URL
		// before the activity leaves the reader.
		final String urlToLoad = BaseClass.getInstance().buildBaseUrl(FcmsProperties.getInstance().getString("ereader.gotoLastPageUrl"));
		activity.getBackToParentActivity(urlToLoad);
	}

	/*
	 * Getter und Setter
	 */

	public void setActvity(EreaderActivity act) {
		activity = act;
	}

	public MainEreaderLayer getMainEreaderLayer() {
		return mainEreaderLayer;
	}

	public void setEpaperController(EpaperController ePaperController) {
		eController = ePaperController;

	}

	public EpaperController getEcontroller() {
		return eController;
	}

	public Slider getSlider() {
		return slider;
	}

	public EreaderActivity getActivity() {
		return activity;
	}

	public Loader getLoader() {
		return loader;
	}

	public void setBrochures(List<String> brochures) {
		this.brochures = brochures;
	}

	public List<String> getBrochures() {
		return brochures;
	}

	@Override
	public void finished(final Brochure brochures) {
	}

	@Override
	public void notifyUser() {
	    SystemInterface.showToast(
				getContext(),
                StringUtilities.replaceStringPattern(getResources().getString(R.string.brochure_notify_toast),
                        "bibliothek_reg", getResources().getString(R.string.final_name_bibliothek)),
                Toast.LENGTH_LONG);

	}

	/**
	 * @return visibleRect (Sichtbarer Bereich in der View)
	 */
	public RectF getVisibleRect() {
		return visibleRect;
	}

	private Logger getLogger() {
		return Logger.getLogger(this);
	}

	public void setInitPage(Integer initPage) {
		this.initPage = initPage;
	}

	private Integer getInitPage() {
		// For example, initPage 40 on a 32-page epaper gives 1.
		return canChangePage(initPage.intValue()) == true ? initPage : Integer.valueOf(1);
	}

	public Map<Integer, PageDescriptor> getDescriptorMap() {
		return descriptorMap;
	}

	public boolean isFadeOut() {
		return fadeOut;
	}

	public void setFadeOut(boolean fadeOut) {
		this.fadeOut = fadeOut;
	}

	public boolean isLayer() {
		return isLayer;
	}

	public void setIsLayer(boolean isLayer) {
		this.isLayer = isLayer;
	}

	public boolean isScrolling() {
		return isScrolling;
	}

	/**
	 * Check ob Seite ein Panorama ist
	 * 
	 * @param pageNumber
	 * @return boolean
	 */
	public boolean panoramaCheck(int pageNumber) {
		// Only a stored "true" (case ignored) marks a panorama; a missing entry or any exception
		// leaves it false.
		boolean isPanorama = false;

		try {
			isPanorama = Boolean.parseBoolean(eController.getEpaper().getEpaperData().getIsPanorama().get(pageNumber));
		} catch (Exception e) {
			getLogger().error(e);
		}

		return isPanorama;
	}

	/**
	 * Speichert das PDF der aktuellen Seite und rendert danach die gegebene
	 * Seite, falls sie noch nicht gerendert ist
	 *
	 * @param pageNumber
	 */
	public void storeAndRenderPdf(final ICallable renderCallback, final int pageNumber) {

		final Context applicationContext = getContext().getApplicationContext();
		final EpaperController epaperController = eController;

		// callback is called, when a pdf is downloaded
		ICallback callback = new ICallback() {
			// Runs once the page's PDF is on disk. An already rendered page calls renderCallback
			// directly; otherwise a render task carrying that callback is pushed to the cache
			// queue.
			@Override
			public void notify(Object... params) {
				// The PDF is on disk now: the descriptor gets its path (zoom patches and search
				// hits look the page up by it), as pdfIsDownloaded does for the other pages.
				descriptorMap.get(pageNumber).setUri(new EpaperDirFactory().getEpaperPdf(eController.getEpaper().getId(), pageNumber).getAbsolutePath());
				if (epaperController.isRendered(pageNumber)) {
					// this page is rendered
					if (renderCallback != null) {
						renderCallback.run(pageNumber, null, null);
					}

					return;
				}

				// put task to the cachequeue
				CacheQueue.getInstance().push(
						new RenderTask(ApplicationWrapper.get(), new EpaperDirFactory().getEpaperPdf(
								eController.getEpaper().getId(), pageNumber).getAbsolutePath(),
								pageNumber, eController.getEpaper().getId(), renderCallback, CacheQueue.getInstance(), descriptorMap.get(pageNumber)));


			}
		};

		// check if pdf is already downloaded and store it otherwise
		// callback is called, when a pdf is downloaded
		getEcontroller().storeCurrentPdf(eController.getEpaper().getEpaperData().getPdfUrl().get(pageNumber),
				new EpaperDirFactory().getEpaperPdfDir(eController.getEpaper().getId()), pageNumber, callback);
	}

	@Override
	public void startFullPdfDownload(final ProgressListEntry entry) {

		final Context context = getContext();
		// Without permission the method returns after asking; the download must be started again
		// once it is granted. Both calls use request code 101 (FragmentActivity takes only 8 bits).
		if (!BaseActivity.isPermissionGranted(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			BaseActivity.requestPermission((Activity) context, Manifest.permission.WRITE_EXTERNAL_STORAGE,
			AlertDialogHandler.getSimpleAlertDialog(context, context.getResources().getString(R.string.label_name) + " informiert:",
			"Sie wollen die PDF-Datei der Ausgabe speichern, dafür braucht die App im nächsten Schritt Ihre Erlaubnis.", "OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					BaseActivity.doPermissionRequest((Activity) context,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					101);
				}
			}), 101);
			return;
		}
		// Reached only with the permission granted. A live download thread blocks a second start;
		// a failed start shows a toast.
		final Epaper epaper = getEcontroller().getEpaper();
		if (epaper == null) {
			getLogger().panic("Fehler beim Start des kompletten PDFs: controller -> " + epaper);
			return;
		}
		if (epaper.getDownloadTask() != null) {
			// A task whose thread is still alive counts as running; otherwise a new download
			// is started.
			if (epaper.getDownloadTask().isAlive()) {
				// download already started
				SystemInterface.showToast(context, "Download-Vorgang läuft bereits", Toast.LENGTH_SHORT);
				return;
			}
		}
		// download just begins
		boolean successfull = epaper.downloadFullPDF(eController, entry);
		if (!successfull) {
			SystemInterface.showToast(context, context.getResources().getString(R.string.open_ePaper_error_not_from_disk), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void reloadPdfPage() {
		PageReloader pageReloader = new PageReloader();
		pageReloader.doReload(this);

	}

	@Override
	public void search() {
		EreaderSearcher ereaderSearcher = new EreaderSearcher();
		ereaderSearcher.showSearchInputDialog(this);
	}

	@Override
	public void goToBookmarks() {
		new BookmarkActivityStarter().start(this);
	}

	@Override
	public void goToOfflineLib() {
		final String urlToLoad = FcmsProperties.getInstance().getString("offlineCache.urls.epaper");
		getActivity().getBackToParentActivity(urlToLoad);
	}

	@Override
	public void close() {
		// An empty URL is passed, unlike goToOfflineLib and goToLastPagegUrl, which pass a target
		// URL.
		getActivity().getBackToParentActivity("");
		
	}
}
