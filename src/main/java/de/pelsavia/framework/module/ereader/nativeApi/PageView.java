/*
 * Displays one page as a RelativeLayout that stacks four quarter tiles, a full-size preview image,
 * an optional search highlight view and zoom patch views, with further layers handled by an
 * InteractiveLayerManager. The first onLayout calls setPdfPage, which shows a low-quality preview
 * bitmap at once and asks the EreaderFlipController for a normal-quality render. That result is
 * read from disk on a worker thread and handed back on the UI thread to setBackgroundBitmap, which
 * splits it into the tiles and hides the preview. addForegroundRendering renders the visible part
 * through the shared ZoomQueue and adds it as a patch only if the visible area has not moved
 * meanwhile. Bitmaps that arrive after the controller's current page has changed are recycled
 * instead of shown.
 */
package de.pelsavia.framework.module.ereader.nativeApi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import de.pelsavia.framework.core.ApplicationWrapper;
import de.pelsavia.framework.core.Logger;
import de.pelsavia.framework.module.ereader.render.CacheQueue;
import de.pelsavia.framework.module.ereader.render.ICallable;
import de.pelsavia.framework.module.ereader.render.RenderTask;
import de.pelsavia.framework.module.ereader.render.ZoomQueue;
import de.pelsavia.framework.module.ereader.ui.EreaderFlipController;
import de.pelsavia.framework.module.ereader.ui.InteractiveLayerManager;
import de.pelsavia.framework.module.ereader.ui.MainEreaderLayer;
import de.pelsavia.framework.module.ereader.ui.PatchQueue;
import de.pelsavia.framework.utility.BitmapUtils;

/**
 * Shows a single page made of a preview image, four full quality tiles,
 * zoom patches, search highlights and interactive layers.
 */
@SuppressLint("ViewConstructor")
public class PageView extends RelativeLayout
{
	private static final int BACKGROUND_COLOR = 0xFFFFFFFF;
	/**
	 * Highlight paint colour used while highlightColor is empty.
	 */
	private static final int HIGHLIGHT_COLOR = 0x802572AC;
	/**
	 * Colour string given to Color.parseColor for search boxes; an empty string selects
	 * HIGHLIGHT_COLOR. Shared by every PageView.
	 */
	public static String highlightColor = "";
	/**
	 * Page-unit margin added on each side of every search box before it is scaled to the view.
	 */
	public static int highlightMargin = 0 ;
	
	protected final Context context;

	/**
	 * Volatile because the worker threads started in setBitmap and addForegroundRendering read it.
	 */
	protected volatile PageDescriptor descriptor;
	/**
	 * Viewport size of the parent; it becomes the page size of blank pages and the rectangle that
	 * getCurrentPatchArea translates.
	 */
	private Point parentUISize;
	/**
	 * Quarter tiles of the normal-quality bitmap: 0 top-left, 1 bottom-left, 2 top-right, 3
	 * bottom-right, the same order onLayout places them in.
	 */
	private OpaqueImageView[] entireImageView;
	private OpaqueImageView entirePreviewImageView;
	private View searchView;
	/**
	 * Highlight rectangles in page coordinates, scaled to the view width when drawn.
	 */
	private RectF[] searchBoxesArray;
	private boolean isPageRendered = false;
	/**
	 * Set once normal-quality tiles are shown; while false, setupBackground hides the preview
	 * view.
	 */
	private boolean hasPagePreview = false;
	private boolean isPageBlank;
	private EreaderFlipController renderListener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * View size and patch rectangle recorded by addForegroundRendering; onLayout clears both when
	 * the view size changes, and a pending patch result then adds no view.
	 */
	private Point sizePatchView;
	private Rect rectPatchArea;
	/**
	 * While true, setBackgroundBitmap ignores every bitmap; setPdfPage resets it to false.
	 */
	private boolean stopped = false;
	private PatchQueue patchQueue = new PatchQueue();
	private InteractiveLayerManager layerManager = null;
	/**
	 * False until setPdfPage runs; onLayout starts loading on the first layout while it is false.
	 */
	private boolean areImagesAdded = false;
	

	public PageView(Context c, Point parentSize, PageDescriptor desc, EreaderFlipController listener) {
		super(c);
		context = c;
		parentUISize = parentSize;
		// Tiles are added before the preview, so the preview is drawn above them while it is
		// visible.
		ensureOpaqueViews();
		descriptor = desc;
		renderListener = listener;
		layerManager = new InteractiveLayerManager(this);
	}

	/**
	 * Writes into the existing Point when there is one instead of replacing it.
	 */
	public void setParentSize(int width, int height) {
		if (parentUISize == null) {
			parentUISize = new Point();
		}
		parentUISize.x = width;
		parentUISize.y = height;
	}

	public void setListener(EreaderFlipController c) {
		renderListener = c;
	}
	
	private void setupBackground() {
		if (hasPagePreview == false) {
			if (entirePreviewImageView != null) {
				entirePreviewImageView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns the view to a blank state: without a descriptor an empty one is made, search
	 * highlights stop drawing because isPageBlank is true, a missing page size falls back to the
	 * parent size and recorded patch geometry is dropped.
	 */
	private void initialize() {
		if (descriptor == null) {
			descriptor = new PageDescriptor("", 0, null, parentUISize);
		}
		isPageBlank = true;
		if (descriptor.getPageSize() == null) {
			// Blank pages take the size of the parent
			descriptor.setPageSize(parentUISize);
		}
		setupBackground();
		sizePatchView = null;
		rectPatchArea = null;
	}

	/**
	 * Recycles both background bitmaps and nulls the image views, so later setBackgroundBitmap
	 * calls log an error and return. Any exception, including a ClassCastException from a drawable
	 * that is not a BitmapDrawable, is logged through panic and not rethrown.
	 */
	public void releaseResources() {
		try {
			recycleEntireImageView();
			recycleEntirePreviewImage();
			clearPatchQueue();
			initialize();
		} catch (Exception e) {
			Logger.getLogger(PageView.class).panic(e);
		}
	}

	/**
	 * NORMAL quality is split into four tiles that replace the preview; any other quality goes
	 * into the single preview view and hides the tiles and the patches. Nothing happens for a null
	 * bitmap, while stopped, or for a preview once isPageRendered is set.
	 */
	public void setBackgroundBitmap(Bitmap bmp, boolean isPreviewBitmap, CacheQueue.Quality quality) {
		try {
			 if ((isPageRendered && isPreviewBitmap) || bmp == null ||
				  stopped) {
			 	return;
			 }
			if (entireImageView == null || entirePreviewImageView == null) {
				getLogger().error("setBackgroundBitmap abgebrochen, da entireImageView -> " + entireImageView + 
						", entirePreviewImageView -> " + entirePreviewImageView);
				return;
			} else {
				if (quality == CacheQueue.Quality.NORMAL) {
					Bitmap[] bm = new Bitmap[4];

					// For a 1000 x 1400 bitmap hw is 500 and hh 700, giving four 500 x 700 tiles
					// at (0,0), (0,700), (500,0) and (500,700); with an odd size such as 1001
					// wide, integer halving leaves the last column out of every tile.
					int w = bmp.getWidth();
					int h = bmp.getHeight();
					int hw = w / 2;
					int hh = h / 2;
					bm[0] = Bitmap.createBitmap(bmp, 0, 0, hw, hh);
					bm[1] = Bitmap.createBitmap(bmp, 0, hh, hw, hh);
					bm[2] = Bitmap.createBitmap(bmp, hw, 0, hw, hh);
					bm[3] = Bitmap.createBitmap(bmp, hw, hh, hw, hh);
					for (int i = 0; i < 4; ++i) {
						if (bm[i] != null) {
							entireImageView[i].setImageBitmap(bm[i]);
						}
					}
					changeVisiblityEntireImageView(true);
					entirePreviewImageView.setVisibility(View.GONE);
					// Drops the layout's own background colour behind the tiles.
					setBackgroundColor(Color.TRANSPARENT);
					if (renderListener != null && quality == CacheQueue.Quality.NORMAL) {
						renderListener.onBackgroundRenderEnd(descriptor);
					}
					hasPagePreview = true;
				} else {
					entirePreviewImageView.setImageBitmap(bmp);
					entirePreviewImageView.setVisibility(View.VISIBLE);
					changeVisiblityEntireImageView(false);
					// Zoom patches are cleared whenever a lower-quality bitmap replaces the tiles.
					clearPatchQueue();
				}
			}
		} catch (Exception e) {
			getLogger().error(e);
		}
	}

	/**
	 * INVISIBLE rather than GONE, so the tiles keep their layout slots.
	 */
	private void changeVisiblityEntireImageView(boolean enable) {
		if (entireImageView != null) {
			for (int i = 0; i < 4; ++i) {
				if (entireImageView[i] != null) {
					if (enable) {
						entireImageView[i].setVisibility(VISIBLE);
					} else {
						entireImageView[i].setVisibility(INVISIBLE);
					}
				}
			}
		}
	}

	/**
	 * Builds the four tiles through setEntirePreviewImageViewLayout and then the preview view,
	 * which scales its bitmap with FIT_START.
	 */
	private void ensureOpaqueViews() {
		setEntirePreviewImageViewLayout();
		entirePreviewImageView = new OpaqueImageView(context);
		entirePreviewImageView.setScaleType(ImageView.ScaleType.FIT_START);
		addView(entirePreviewImageView);
	}

	private void setEntirePreviewImageViewLayout() {
		entireImageView = new OpaqueImageView[4];
		for (int i = 0; i < 4; ++i) {
			OpaqueImageView bm = new OpaqueImageView(context);
			entireImageView[i] = bm;
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, 0, 0, 0);
			bm.setLayoutParams(layoutParams);
			bm.setPadding(0, 0, 0, 0);
			// FIT_XY stretches each tile to the quarter rectangle onLayout gives it.
			bm.setScaleType(ImageView.ScaleType.FIT_XY);
			addView(bm);
		}
	}

	/**
	 * Marks the page as loaded and not blank, notifies the listener, shows the preview bitmap,
	 * then requests a normal-quality render. The page number captured here lets setBitmap drop
	 * results that arrive after the controller moved to another page.
	 */
	public void setPdfPage() {
		areImagesAdded = true;
		stopped = false;
		isPageBlank = false;
		if (descriptor != null && renderListener != null) {
			renderListener.onBackgroundRenderStart(descriptor);
			final int page = renderListener.getCurrentPage();
			// LOW quality reads the bitmap on the calling thread.
			setBitmap(renderListener, descriptor.getPreviewImage().getPreviewBitmap(), page, CacheQueue.Quality.LOW);

			// Start render normal quality in background
			renderListener.storeAndRenderPdf(new ICallable() {
				@Override
				public void run(int id, String pathToBitmap,
								RenderTask renderTask) {
					// Set the bitmap on the UI thread
					post(new Runnable() {
						@Override
						public void run() {
							setBitmap(renderListener,  descriptor.getPreviewImage().getPathTofinalBitmap(), page, CacheQueue.Quality.NORMAL);
						}
					});
				}
			}, page);
		}
	}

	/**
	 * LOW quality reads from disk synchronously; any other quality reads on a new thread and posts
	 * the result back, then shows search results. In both branches a bitmap for a page that is no
	 * longer current is recycled instead of shown; a null read in the LOW branch is passed on and
	 * setBackgroundBitmap ignores it.
	 */
	private void setBitmap(EreaderFlipController listener, String pathToBmp, int page, final CacheQueue.Quality qual) {
		final BitmapUtils bmpUtils = new BitmapUtils();
		final EreaderFlipController listenerP = listener;
		final int pageP = page;
		if (CacheQueue.Quality.LOW.equals(qual)) {
			final Bitmap bm = bmpUtils.getBitmapFromDisk(pathToBmp);
			if (listenerP.getCurrentPage() == pageP) {
				setBackgroundBitmap(bm, true, qual);
			} else if (bm != null) {
				bm.recycle();
			}
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					final Bitmap bm = bmpUtils.getBitmapFromDisk(pathToBmp);
					if (bm == null) {
						getLogger().error("Konnte das Bitmap nicht setzen, da es nicht vorhanden war.");
					} else {
						post(new Runnable() {
							@Override
							public void run() {
								if (listenerP.getCurrentPage() == pageP) {
									// Passes true as isPreviewBitmap, so the isPageRendered check
									// in setBackgroundBitmap applies to normal quality too.
									setBackgroundBitmap(bm, true, qual);
									showSearchResults();
								} else {
									bm.recycle();
								}
							}
						});
					}
				}
			}).start();
		}
	}
	
	/**
	 * After a 400 ms delay, redraws the existing highlight view or creates one, adds it above the
	 * page at 40% alpha and requests a layout so onLayout sizes it to the whole view.
	 */
	private void showSearchResults() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (searchView != null) {
					searchView.invalidate();
				} else {
					final Paint paint = new Paint();
					if (searchView == null) {
						searchView = new View(context) {
							@Override
							protected void onDraw(Canvas canvas) {
								super.onDraw(canvas);
								// Maps page coordinates to view pixels: a 540-pixel-wide view over
								// a 1080-wide page gives 0.5, so a box left edge of 100 with
								// margin 4 is drawn at 48.
								final float scale = ((float) getWidth()) / descriptor.getPageSize().x;
								if (!isPageBlank && searchBoxesArray != null) {
									if (highlightColor.isEmpty()) {
										paint.setColor(HIGHLIGHT_COLOR);
									} else {
										paint.setColor(Color.parseColor(highlightColor));
									}
									for (RectF r : searchBoxesArray) {
										canvas.drawRect(
												(r.left-highlightMargin) * scale,
												(r.top-highlightMargin) * scale,
												(r.right+highlightMargin) * scale,
												(r.bottom+highlightMargin) * scale,
												paint);
									}
								}
							}
						};
						addView(searchView);
					}
					searchView.setAlpha(0.4f);
					requestLayout();
				}
			}
		}, 400);
	}
	
	/**
	 * Without a constraint the descriptor's page size is used; EXACTLY and AT_MOST both take the
	 * full size offered, so an AT_MOST limit is always filled.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = 0;
		int heightSize = 0;
		switch (MeasureSpec.getMode(widthMeasureSpec)) {
		case MeasureSpec.UNSPECIFIED:
			widthSize = descriptor.getPageSize().x;
			break;
		case MeasureSpec.EXACTLY:
		case MeasureSpec.AT_MOST:
			widthSize = MeasureSpec.getSize(widthMeasureSpec);
			break;
		}
		switch (MeasureSpec.getMode(heightMeasureSpec)) {
		case MeasureSpec.UNSPECIFIED:
			heightSize = descriptor.getPageSize().y;
			break;
		case MeasureSpec.EXACTLY:
		case MeasureSpec.AT_MOST:
			heightSize = MeasureSpec.getSize(heightMeasureSpec);
			break;
		}
		setMeasuredDimension(widthSize, heightSize);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Coordinates are relative to this view. The halves are floats cast at each edge, so a
		// 1001-pixel width splits at 500 and the right tiles span 500 to 1001.
		float width = (right - left);
		float height = (bottom - top);
		float hw = width / 2;
		float hh = height / 2;
		
		// Layout EntireImage
		if (entireImageView != null) {
			if (entireImageView[0] != null) {
				entireImageView[0].layout(0, 0, (int) hw, (int) hh);
			}
			if (entireImageView[1] != null) {
				entireImageView[1].layout(0, (int) hh, (int) hw, (int) height);
			}
			if (entireImageView[2] != null) {
				entireImageView[2].layout((int) hw, 0, (int) width, (int) hh);
			}
			if (entireImageView[3] != null) {
				entireImageView[3].layout((int) hw, (int) hh, (int) width, (int) height);
			}
		}
		
		// Layout EntirePreviewImage
		if (entirePreviewImageView != null) {
			entirePreviewImageView.layout(0, 0, (int) width, (int) height);
		}
		if (searchView != null) {
			searchView.layout(0, 0, (int) width, (int) height);
		}

		// A size change makes the recorded patch geometry stale; clearing it makes a pending patch
		// result skip adding its view.
		if (sizePatchView != null)
		{
			if (sizePatchView.x != width || sizePatchView.y != height)
			{
				sizePatchView = null;
				rectPatchArea = null;
			}
		}

		layerManager.layout((int) width, (int) height);

		// The first layout starts page loading, once the view has its size.
		if (!areImagesAdded) {
			setPdfPage();
		}
	}


	/**
	 * Stores the boxes and redraws; the highlight view is only created for non-null boxes, and an
	 * existing view given null stays but draws nothing.
	 */
	public void setSearchBoxes(RectF[] searchBoxes) {
		searchBoxesArray = searchBoxes;
		if (searchView != null) {
			searchView.invalidate();
		} else if (searchBoxes != null) {
			showSearchResults();
		}
	}
	 
	/**
	 * Removes the highlight view but keeps searchBoxesArray, so a later showSearchResults draws
	 * the same boxes again.
	 */
	public void deleteSearchBoxes(){
		if (searchView != null) {
			removeView(searchView);
			searchView = null;
			invalidate();
		}
	}
	
	/**
	 * Translates the parent rectangle into this view's coordinates by subtracting the view's left
	 * and top: a 1080 x 1920 parent with the view at left -200, top -300 gives (200, 300, 1280,
	 * 2220).
	 */
	@NonNull
	private Rect getCurrentPatchArea() {
		Rect patchArea = new Rect(0, 0, parentUISize.x, parentUISize.y);
		Rect viewArea = new Rect(getLeft(), getTop(), getRight(), getBottom());
		patchArea.set(patchArea.left - viewArea.left,
				patchArea.top - viewArea.top,
				patchArea.right - viewArea.left,
				patchArea.bottom - viewArea.top);
		return patchArea;
	}

	/**
	 * Records the view size and visible area, then on a worker thread builds a zoom-patch
	 * RenderTask for that area, pushes it to the shared ZoomQueue and posts onHQRenderStart. The
	 * callback drops the result if another task was queued meanwhile (size above one); otherwise
	 * it resets the queue and, on the UI thread, adds the bitmap as a patch only if the area is
	 * unchanged, the main layer is stable and the patch geometry was not cleared.
	 */
	public void addForegroundRendering() {
		getLogger().debug("addForegroundRendering");

		final ZoomQueue queue = ZoomQueue.getInstance();

		if (renderListener == null) {
			getLogger().error("Konnte das Rendering des sichtbaren Bereichs nicht durchführen, da die Referenz auf den Controller fehlt.");
		} else {
			final Rect viewArea = new Rect(getLeft(), getTop(), getRight(), getBottom());
			final Point patchViewSize = new Point(viewArea.width(), viewArea.height());
			final Rect patchArea = getCurrentPatchArea();
			sizePatchView = patchViewSize;
			rectPatchArea = patchArea;
			new Thread(new Runnable() {
				@Override
				public void run() {
					final MainEreaderLayer mainEreaderLayer = renderListener.getMainEreaderLayer();

					RenderTask task = new RenderTask(
							ApplicationWrapper.get(),
							descriptor.getUri(),
							renderListener.getEcontroller().getMcurrent(),
							renderListener.getEcontroller().getEpaper().getId(),
							new ICallable() {
								@Override
								public void run(int id,
												String pathToBitmap,
												RenderTask renderTask) {
									try {
										BitmapUtils bmpUtils = new BitmapUtils();
										final Bitmap bm = bmpUtils.getBitmapFromDisk(pathToBitmap);
										if (queue.getSize() > 1) {
											getLogger().info("Ein neuer Rendertask wurde in der Zwischenzeit gestartet, Patch nicht anzeigen.");
										} else {
											queue.reset();
											((Activity) getContext()).runOnUiThread(new Runnable() {
												@Override
												public void run() {
													try {
														// The area captured before rendering must still
														// match, or the patch would land on a view that has
														// moved since the request.
														if (comparePatchAreas(getCurrentPatchArea(), patchArea) == false) {
															getLogger().debug("Abbruch, der sichtbare Bereich hat sich geändert.");
														} else if (mainEreaderLayer == null) {
															getLogger().debug("Abbruch, kein Patch setzen, da fehlende Referenzen.");
														} else if (mainEreaderLayer.isStable() == false) {
															// An unstable main layer discards all patches
															// instead of adding one.
															patchQueue.clear();
														} else {
															final OpaqueImageView view = new OpaqueImageView(context);
															// setVisiblity only after setting the bitmap
															if (rectPatchArea == null) {
																patchQueue.clear();
															} else {
																view.setVisibility(View.INVISIBLE);
																// Laid out directly at the patch rectangle, since
																// onLayout does not position patch views.
																view.layout(rectPatchArea.left, rectPatchArea.top,
																		rectPatchArea.right, rectPatchArea.bottom);
																addView(view);
																view.setImageBitmap(bm);
																view.setVisibility(View.VISIBLE);
																layerManager.requestFocus();
																// The new patch is pushed, then the queue is trimmed
																// with removeAllItemsExceptFirst.
																patchQueue.push(view);
																patchQueue.removeAllItemsExceptFirst();
															}
														}
													} catch (Exception e) {
														getLogger().error(e);
													}
												}
											});
										}
									} catch (Exception e) {
										Logger.getLogger(PageView.class).error(e);
									}
								}
							}, queue, descriptor);
					// Passes the whole view size, then the offset and size of the visible area
					// within it.
					task.setDimensions(patchViewSize.x, patchViewSize.y, patchArea.left, patchArea.top,
							patchArea.width(), patchArea.height());
					task.setZoomPatch(true);

					queue.push(task);

					// Process result of renderTask in run methode of the callable
					// The line will be the last called operation in this method
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							renderListener.onHQRenderStart(descriptor);
						}
					});
				}
			}).start();

		}
	}

	/**
	 * Null on either side counts as a mismatch; otherwise all four edges must be equal.
	 */
	private boolean comparePatchAreas(Rect currentPatchArea, Rect oldPatchArea) {
		if (currentPatchArea == null || oldPatchArea == null) {
			return false;
		} else {
			return currentPatchArea.equals(oldPatchArea);
		}
	}

	/**
	 * Recycles the preview bitmap and drops the reference, but the view stays among the children.
	 */
	private void recycleEntirePreviewImage() {
		Logger.getLogger(PageView.class).debug("recycleEntirePreviewImage");
		if (entirePreviewImageView != null) {
			Drawable d = entirePreviewImageView.getDrawable();
			if (d != null) {
				Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
				if (bitmap != null) {
					bitmap.recycle();
				}
			}
			entirePreviewImageView.setImageBitmap(null);
			entirePreviewImageView = null;
		}
	}

	/**
	 * Recycles each tile bitmap and drops the array, but the tile views stay among the children.
	 */
	private void recycleEntireImageView() {
		Logger.getLogger(PageView.class).debug("recycleEntireImageView");
		if (entireImageView == null) {
			Logger.getLogger(PageView.class).debug("Konnte kein Bitmap von entireImageView entsorgen: entireImageView -> " + entireImageView);
		} else {
			changeVisiblityEntireImageView(false);
			for (int i = 0; i < 4; ++i) {
				if (entireImageView[i] != null) {
					Drawable d = entireImageView[i].getDrawable();
					if (d != null) {
						Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
						if (bitmap != null) {
							bitmap.recycle();
						}
					}
					entireImageView[i].setImageBitmap(null);
				}
			}
			entireImageView = null;
		}
	}

	public PageDescriptor getPageDescriptor() {
		return descriptor;
	}

	/**
	 * Reports the view as opaque, letting the framework skip drawing whatever lies behind it.
	 */
	@Override
	public boolean isOpaque() {
		return true;
	}
	
	/**
	 * Unlike recycleEntireImageView, removes the tile views from the layout and does not recycle
	 * their bitmaps.
	 */
	public void resetEntireImageView(){
		try {
			if (entireImageView != null) {
				for (int i = 0; i < 4; ++i) {
					if (entireImageView[i] != null) {
						entireImageView[i].setImageBitmap(null);
						removeView(entireImageView[i]);
						entireImageView[i] = null;
					}
				}
			}
			entireImageView = null;
		} catch (Exception e) {
			Logger.getLogger(PageView.class).error(e);
		}
	}
	
	/**
	 * Removes the preview view from the layout without recycling its bitmap.
	 */
	public void resetEntirePreviewImageView(){
		try {
			if (entirePreviewImageView != null) {
				entirePreviewImageView.setImageBitmap(null);
				removeView(entirePreviewImageView);
				entirePreviewImageView = null;
			}
		} catch (Exception e) {
			Logger.getLogger(PageView.class).error(e);
		}
	}

	public void clearPatchQueue() {
		patchQueue.clear();
	}

	// ******** Interative Layer calls ********
	// ****************************************

	public void hideUrlContentLayer() {
		if (layerManager != null) {
			layerManager.hideUrlContentLayer();
		}
	}

	public void drawInteractiveLayers() {
		if (layerManager != null) {
			layerManager.draw();
		}
	}

	public void hideInteractiveLayers() {
		if (layerManager != null) {
			layerManager.hide();
		}
	}

	public void onPageClick(PointF p) {
		if (layerManager != null) {
			layerManager.checkClickPoint(p);
		}
	}

	// ******** Interative Layer calls ********
	// ****************************************

	public EreaderFlipController getRenderListener() {
		return renderListener;
	}

	private Logger getLogger() {
		return Logger.getLogger(this);
	}
}
