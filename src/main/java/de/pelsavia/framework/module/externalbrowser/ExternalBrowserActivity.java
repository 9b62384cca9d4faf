/*
 * Shows a web page inside this app in a BaseWebView with close, back, forward and home controls.
 * onCreate first marks the push identified by the "pushId" extra as opened, then picks the url
 * from the launching intent, sets the layout, calls super and lets initUI configure the WebView,
 * wire the buttons and load the url. onNewIntent repeats the url choice and reloads the existing
 * WebView. openInExternWebView is the entry point that builds the extras map and starts this
 * activity.
 */
package de.pelsavia.framework.module.externalbrowser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.pelsavia.framework.core.BaseActivity;
import de.pelsavia.framework.module.mainbrowser.skeleton.BaseWebView;
import de.pelsavia.framework.module.mainbrowser.skeleton.BaseWebViewClient;
import de.pelsavia.framework.module.mainbrowser.skeleton.FcmsBrowser;
import de.pelsavia.framework.module.push.counting.PushCountingWebService;
import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.ResultCode;
import de.pelsavia.framework.utility.SystemInterface;
import de.pelsavia.framework.utility.web.BaseJavascriptInterface;
import de.pelsavia.framework.utility.web.UrlLoader;
import de.pelsavia.webapp.fnp.R;

import java.util.HashMap;
import java.util.Map;

public class ExternalBrowserActivity extends BaseActivity {
	
	private String url = "";
	private BaseWebView webView = null;
	
	@Override
	public void onCreate(Bundle savedInstanceBundle) {
		
		// When the intent has no extras, getExtras() returns null and the call throws; the catch
		// only logs, so the page still opens.
		try{
			PushCountingWebService pcWebService = new PushCountingWebService();
			pcWebService.setOpened(getApplicationContext(), getIntent().getExtras().getString("pushId"));
			
		}catch(Exception e){
			getLogger().panic("Konnte keine PushCount-Webservice starten. Extras -> " + getIntent().getExtras());
		}
		setUrl(getIntent());
		
		setContentView(R.layout.webview_extern);
		
		super.onCreate(savedInstanceBundle);

		initUI();
	}
	
	/**
	 * Precedence is "url", then "pushedUrl", then the base domain. For example, extras holding
	 * both "url" and "pushedUrl" load the "url" value; extras holding neither, or no extras at
	 * all, load the base domain.
	 */
	private void setUrl(Intent intent){
		if((intent != null) && (intent.getExtras() != null)){
			if(intent.getExtras().getString("url") != null){
				this.url = intent.getExtras().getString("url");
				
			}else if(intent.getExtras().getString("pushedUrl") != null){
				this.url = intent.getExtras().getString("pushedUrl");
			}else{
				this.url = BaseClass.getInstance().getBaseDomainWithScheme();
			}
			
		}else{
			this.url = BaseClass.getInstance().getBaseDomainWithScheme();
		}
	}

	/**
	 * Initialisiert die WebView und das Layout der externen Ansicht und lädt die Url.
	 */
	private void initUI() {
		webView = (BaseWebView) findViewById(R.id.externWebView); 
    	BaseWebView.setDefaultSettings(webView.getSettings(), this);
    	webView.getSettings().setBuiltInZoomControls(true);
    	webView.getSettings().setDisplayZoomControls(false);
		
    	// Returning true tells the WebView that UrlLoader has already handled the url, so the view
    	// does not load it itself; returning false lets the WebView navigate normally.
    	webView.setWebViewClient(new BaseWebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				getLogger().debug("shouldOverrideUrlLoading(" + url + ")");
				boolean result = false;
		    	
				UrlLoader urlLoader = new UrlLoader();
				
				if(urlLoader.handleUrl(view, url)){
					result = true;
					
				}else{
					result = false;
					getLogger().debug("Url wird in WebView geladen: " + url);
				}
				
				return result;
			}
		});
    	// Page scripts reach this interface under the global name "Android".
    	webView.addJavascriptInterface(new ExternalBrowserJavascriptInterface(webView), "Android");
    	
    	View externalWebViewRoot = findViewById(R.id.webView_extern_root);
    	
    	initLayout(externalWebViewRoot, webView);
    	
    	// Lade die Url.
		webView.loadUrl(url);
	}
	private void initLayout(View externalWebViewRoot, final FcmsBrowser webView){
		if((externalWebViewRoot != null) && (webView != null)){
			// Setting even an empty listener makes the root clickable, so taps that no child
			// handles end here.
			externalWebViewRoot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {	
				}
			});
			
			TextView close = (TextView) externalWebViewRoot.findViewById(R.id.webView_extern_close);
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goBack();
				}
			});
			
			ImageView back = (ImageView) externalWebViewRoot.findViewById(R.id.webView_extern_back);
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(webView.canGoBack()){
						webView.goBack();
					}
				}
			});
	
			ImageView homeBottomBar = (ImageView) externalWebViewRoot.findViewById(R.id.webView_extern_home);
			homeBottomBar.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					// The url passed on is the activity field chosen from the intent, not the page
					// the user has navigated to since. A toast reports when no external browser
					// accepts it.
					if(!BaseActivity.loadUrlInExternalBrowser(ExternalBrowserActivity.this, url)){
						SystemInterface.showToast(ExternalBrowserActivity.this, getResources().getString(R.string.error_message_intent_gohome_externalWebView), Toast.LENGTH_SHORT);
					}
				}
			});
			
			ImageView forward = (ImageView) externalWebViewRoot.findViewById(R.id.webView_extern_forward);
			forward.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(webView.canGoForward()){
						webView.goForward();
					}
				}
			});
		}
	}

	@Override
	public void goBack(){
		finish();
	}
	
	@Override
	protected void onNewIntent(final Intent intent){
		super.onNewIntent(intent);
		setUrl(intent);
		webView.loadUrl(url);
	}
	
	/**
     * Öffnet die angegebene Url in der externen Webview.
     * @param context der Context
     * @param url die Url
     */
    public boolean openInExternWebView(Context context, String url){
    	boolean result = false;
    	getLogger().debug("openInExternalWebView ( " + context + ", " + url + " )");
		// The result becomes true as soon as a non-empty url is found, before the start is
		// attempted.
		if((context != null) && (url != null)){
    		if(url.isEmpty()){
    			getLogger().error("Die angegebene Url ist leer");
    			
    		}else {
				result = true;
				
				String sUrl = url;	
				
				if(url.startsWith("extern://")){
					sUrl = url.replace("extern://", "http://");
				}

				Map<String, String> data;

				data = new HashMap<String, String>();
				data.put("url", sUrl);

				// The cast throws when the context is not an Activity. The fallback then starts
				// the same activity with ResultCode.MAINBROWSER_ACTIVITY in place of the code
				// derived from the context.
				try{
	    			BaseActivity.startActivity(context, ResultCode.getInstance().getResultCode((Activity) context), ResultCode.EXTERNALBROWSER_ACTIVITY, data);
				
				}catch(Exception e){
					getLogger().error(e);
					
					BaseActivity.startActivity(context, ResultCode.MAINBROWSER_ACTIVITY, ResultCode.EXTERNALBROWSER_ACTIVITY, data);
				}
			}
    		
    	}else{
    		getLogger().panic("Konnte Url nicht in externe Webview laden: context -> " + context + ", url -> " + url);
		}
		
		return result;
    }
	/**
	 * The class adds no members, so page scripts see only what BaseJavascriptInterface exposes.
	 */
	private class ExternalBrowserJavascriptInterface extends BaseJavascriptInterface{
		public ExternalBrowserJavascriptInterface(FcmsBrowser webView) {
			super(webView);
		}
	}
}
