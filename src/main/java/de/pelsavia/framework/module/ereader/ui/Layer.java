/*
 * Holds one interactive area of a page in PDF page units (position, size, icon URLs, content URL,
 * display mode) and builds the views that mark it on screen. generateLayout creates a fresh
 * RelativeLayout scaled by the zoom factor and gives it a stroked border that may fade out after a
 * delay. It stores that layout in the caller's map together with an icon view placed at the
 * layout's bottom-right corner. The Layer itself is not put into the map: it serves as the data
 * source, and of its own view state only its context and resources are used.
 */
package de.pelsavia.framework.module.ereader.ui;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import de.pelsavia.framework.core.Logger;
import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.module.ereader.nativeApi.PageView;
import de.pelsavia.framework.utility.BuildInfo;
import de.pelsavia.framework.utility.device.Device;
import de.pelsavia.framework.utility.web.ImageDownloader;
import de.pelsavia.webapp.fnp.R;

import java.util.ArrayList;
import java.util.Map;

public class Layer extends RelativeLayout {
    private String urlContent = ""; // Content URL
    /**
     * Only the first entry is used, as the icon. An empty list means no icon.
     */
    private ArrayList<String> urlIcons = null; // Icon URLs
    // Viewsize
    private int width = 0;
    private int height = 0;
    // X und Y Position des Ansichts
    private int xPos = 0;
    private int yPos = 0;
    private int displayMode = 0;
    /**
     * Filled only by generateRectF, in unscaled page units; null before that.
     */
    private RectF rectF = null;
    private boolean isParent = false;
    /**
     * The stored count that the getChildCount override returns, independent of any attached child
     * views.
     */
    private int childCount = 0;

    public Layer(Context context) {
        super(context);
        this.urlIcons = new ArrayList<>();
    }

    public Layer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.urlIcons = new ArrayList<>();
    }

    public Layer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.urlIcons = new ArrayList<>();
    }

    /**
     * Builds the area's rectangle from xPos/yPos and width/height. Example: x 100, y 50 with size
     * 200 by 80 gives (100, 50, 300, 130).
     */
    public void generateRectF() {
        try {
            this.rectF = new RectF();
            rectF.set(xPos, yPos, xPos + width, yPos + height);
        } catch (Exception e) {
            this.getLogger().error(e);
        }
    }

    /**
     * Must run on the UI thread because it creates views. Every coordinate is multiplied by
     * zoomFactor and truncated to int: x 100, y 50 with size 200 by 80 at zoom 1.5 gives bounds
     * (150, 75, 450, 195) and size 300 by 120. Any exception is logged and the map gets no entry
     * for this layer.
     */
    public synchronized void generateLayout(Map<RelativeLayout,ImageView> map, Context context, double zoomFactor, PageView pageView, boolean fadeOut) {
        try {
            RelativeLayout result = new RelativeLayout(context);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (width * zoomFactor), (int) (height * zoomFactor));
            // layout must be called before generateIconForLayout, because initLayout reads this
            // layout's right and bottom to place the icon.
            result.layout((int) (xPos * zoomFactor), (int) (yPos * zoomFactor), (int) ((xPos + width) * zoomFactor), (int) ((yPos + height) * zoomFactor));
            result.setLayoutParams(lp);
            makeBorder(result, fadeOut);
            // The value is null when there is no icon, so code reading the map has to accept null
            // icon views.
            map.put(result,generateIconForLayout(result));
        } catch (Exception e) {
            getLogger().panic(e);
        }
    }
    private void makeBorder(RelativeLayout layout,boolean fadeOut) {
        // No border is drawn unless ereader.layerBorder is enabled and the caller did not request
        // fadeOut.
        if (FcmsProperties.getInstance().getBool("ereader.layerBorder") && !fadeOut) {
            if (!FcmsProperties.getInstance().getBool("ereader.layerBorderFadeOut")) {
                // With ereader.layerBorderFadeOut off, the border stays permanently.
                ShapeDrawable border = getBorderDrawable();
                setBorderDrawable(layout,border);
            } else if (FcmsProperties.getInstance().getBool("ereader.layerBorderFadeOut") && !fadeOut) {
                final ShapeDrawable border = getBorderDrawable();
                setBorderDrawable(layout,border);
               // Runs on the main looper after the configured delay. Below API 17 the border is
               // removed outright; otherwise its alpha is animated to 0 over the configured
               // duration, so the layout keeps an invisible drawable.
               new Handler(Looper.getMainLooper()).postDelayed(() -> {
                   try {
                   if (new BuildInfo().getAndroidVersion() < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                       setBorderDrawable(layout,null);
                   } else {
                       ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(border,
                               PropertyValuesHolder.ofInt("alpha", 0));
                       animator.setTarget(border);
                       animator.setDuration(layout.getResources().getInteger(R.integer.interactive_layer_fadeout_duration));
                       animator.start();
                   }
                   }catch(Exception e) {
                       getLogger().error(e);
                   }
                },layout.getResources().getInteger(R.integer.interactive_layer_fadeout_delay));
            }
        }
    }

    private ShapeDrawable getBorderDrawable() {
        ShapeDrawable border = new ShapeDrawable();
        Paint paint = border.getPaint();
        // Color.parseColor throws IllegalArgumentException for an unparseable ereader.layerColor
        // value, and generateLayout's catch then drops this layer.
        paint.setColor(Color.parseColor(FcmsProperties.getInstance().getString("ereader.layerColor")));
        paint.setStyle(Paint.Style.STROKE);
        int strokeWidth = getStrokeWidth();
        paint.setStrokeWidth(strokeWidth);
        return border;
    }

    @SuppressWarnings("deprecation")
    private void setBorderDrawable(View layout, ShapeDrawable border) {
        // setBackground exists only from API 16, so older versions use the deprecated
        // setBackgroundDrawable.
        if (new BuildInfo().getAndroidVersion() < Build.VERSION_CODES.JELLY_BEAN) {
            layout.setBackgroundDrawable(border);
        } else {
            layout.setBackground(border);
        }
    }

    private int getStrokeWidth() {
        int strokeWidth;
        if (Device.getInstance().isSmartphone()) {
            // getDimension returns pixels as a float, and the cast truncates them.
            strokeWidth = (int) getContext().getResources().getDimension(R.dimen.strokeWidth_smartphones);
        } else {
            strokeWidth = (int) getContext().getResources().getDimension(R.dimen.strokeWidth_tablets);
        }
        return strokeWidth;
    }

    /**
     * Returns null when layer is null, the icon list is empty, or anything throws, including a
     * null list set through setUrlIcons. Otherwise it returns a new ImageView sized and placed by
     * initLayout, with ImageDownloader loading its image from the first URL.
     */
    public synchronized ImageView generateIconForLayout(RelativeLayout layer) {
        ImageView view = null;
        try {
            if (layer != null && !urlIcons.isEmpty()) {
                view = new ImageView(layer.getContext());
                String iconUrl = urlIcons.get(0);
                initLayout(view, layer);
                ImageDownloader loader = new ImageDownloader();
                loader.load(layer.getContext(), iconUrl, view, null);
            }
        } catch (Exception e) {
            this.getLogger().error(e);
            view = null;
        }
        return view;
    }

    private void initLayout(ImageView imageView, RelativeLayout layer) {
        final int dimens = (int) layer.getContext().getResources().getDimension(R.dimen.epaper_icon_size);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(dimens, dimens);
        imageView.setLayoutParams(layoutParams);
        imageView.setAdjustViewBounds(true);
        // Pins the icon to the layer's bottom-right corner, inset 2 px on the right and 5 px at
        // the bottom. Example: right 450, bottom 195 and icon size 40 give (410, 155, 448, 190).
        imageView.layout(layer.getRight() - dimens, layer.getBottom() - dimens, layer.getRight() - 2, layer.getBottom() - 5);
    }

    /**
     * Logs the given rectangle. A null argument causes an exception that is caught and logged as
     * an error.
     */
    public void printValue(RectF rectF) {
        try {
            getLogger().debug("Koodinaten: " + rectF.left + "/" + rectF.top + "/" + rectF.right + "/" + rectF.bottom);
            getLogger().debug("====================================================================================");
        } catch (Exception e) {
            getLogger().error(e);
        }
    }

    private Logger getLogger() {
        return Logger.getLogger(this);
    }

    public String getUrlContent() {
        return urlContent;
    }

    public int getDisplayMode() {
        return displayMode;
    }

    public void setUrlContent(String urlContent) {
        this.urlContent = urlContent;
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    public void setUrlIcons(ArrayList<String> urlIcons) {
        this.urlIcons = urlIcons;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setXpos(int xPos) {
        this.xPos = xPos;
    }

    public void setYpos(int yPos) {
        this.yPos = yPos;
    }

    public RectF getRectF() {
        return rectF;
    }

    public boolean isParent() {
        return isParent;
    }

    public void setParent(boolean parent) {
        isParent = parent;
    }

    @Override
    public int getChildCount() {
        return childCount;
    }

    public void setChildCount(int childCount) {
        this.childCount = childCount;
    }
}
