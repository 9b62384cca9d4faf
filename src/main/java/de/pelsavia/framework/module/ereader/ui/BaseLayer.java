/*
 * Abstract overlay that inflates its own layout, puts itself on top of a parent view group and
 * takes itself off again. Subclasses inflate with inflateLayout, then call addLayoutToParent with
 * the id of a wrapper in that layout, and later call closeAndResetting. When the parent is an
 * EreaderFlipController, adding calls setIsLayer(true) on it and removing calls setIsLayer(false),
 * so the two calls are meant to come in pairs.
 */
package de.pelsavia.framework.module.ereader.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.RelativeLayout;

import de.pelsavia.framework.core.Logger;
import de.pelsavia.framework.module.mainbrowser.layout.MainWebViewClient;
import de.pelsavia.framework.module.mainbrowser.skeleton.BaseWebView;
import de.pelsavia.framework.module.mainbrowser.skeleton.FcmsBrowser;

public abstract class BaseLayer extends RelativeLayout {

	public BaseLayer(Context context) {
		super(context);
		
		//Layout selber muss alle Klicks üebernehmen, damit nicht in den unterliegenden Bereich geklickt wird
		setOnClickListener(view -> {});
	}
	
	protected void inflateLayout(int layout) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot true, the inflated views become direct children of this layer.
		inflater.inflate(layout, BaseLayer.this, true);
	}
	
	protected void closeAndResetting() {
		// Children go first, then the layer leaves its parent; the cast below expects any parent
		// to be a RelativeLayout.
		removeAllViews();
		
		RelativeLayout parent = (RelativeLayout)getParent();
		if(parent != null) {
			parent.removeView(this);
			if(parent instanceof EreaderFlipController) {
				((EreaderFlipController)parent).setIsLayer(false);
			}
		}
	}
	
	/**
	 * The shared defaults from BaseWebView are applied first; the lines after them override those
	 * settings with multiple windows, file access, overview mode and wide viewport.
	 */
	protected void initWebView(FcmsBrowser myWebView) {
		WebSettings webset = myWebView.getSettings();
		BaseWebView.setDefaultSettings(webset, myWebView.getContext());
		webset.setSupportMultipleWindows(true);
		webset.setAllowFileAccess(true);
		webset.setLoadWithOverviewMode(true);
		webset.setUseWideViewPort(true);
		myWebView.setWebViewClient(new MainWebViewClient());
	}
	
	/**
	 * Requires inflateLayout first: baseLayoutToAdd must name a RelativeLayout inside this layer
	 * with RelativeLayout.LayoutParams, or the lookup and cast fail.
	 */
	protected void addLayoutToParent(ViewGroup parent, int baseLayoutToAdd) {
		if(parent == null) {
			getLogger().error("Konnte Layer nicht zum Parent adden: parent -> " + parent);
		} else {
			if(parent instanceof EreaderFlipController) {
				((EreaderFlipController)parent).setIsLayer(true);
			}
			
			RelativeLayout wrapper = (RelativeLayout)findViewById(baseLayoutToAdd);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) wrapper.getLayoutParams();
			lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			wrapper.setLayoutParams(lp);
			
			parent.addView(BaseLayer.this);
		}
	}
	
	protected Logger getLogger() {
		return Logger.getLogger(this);
	}
	
	protected abstract void init(Context context, AttributeSet attrs, int defStyleAttr);
	
	protected abstract void initLayoutToAdd();
}
