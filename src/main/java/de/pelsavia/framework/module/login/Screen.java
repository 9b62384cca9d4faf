/*
 * Base for the login layer's screens. show() swaps the layer's content on the UI thread, then
 * calls the subclass's initLayout() and addEventOnBack() around the header updates. Subclasses
 * also get helpers for inflating layouts, reading screen-name strings, hiding the keyboard and
 * resolving back URLs. The context comes from the LoginLayerHandler and is cast to Activity in
 * several places, so the handler must belong to an Activity.
 */
package de.pelsavia.framework.module.login;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import de.pelsavia.framework.core.BaseActivity;
import de.pelsavia.framework.module.mainbrowser.OverviewPageBrowserActivity;
import de.pelsavia.framework.module.mainbrowser.view.MainBrowserActivity;
import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.ResultCode;
import de.pelsavia.webapp.fnp.R;

import java.util.HashMap;
import java.util.Map;

public abstract class Screen extends BasicClass {
	protected LoginLayerHandler screen = null;
	protected Context context = null;
	protected ViewGroup parent = null;
	protected String back = null;
	protected String name = null;
	protected boolean isBack = false;

	protected Screen(LoginLayerHandler screen, ViewGroup parent, String back, String name, boolean isBack) {
		this.screen = screen;
		this.context = screen.getContext();
		this.parent = parent;
		this.back = back;
		this.name = name;
		this.isBack = isBack;
	}

	protected void show() {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The screen whose name matches the password string keeps the wait indicator
				// running; every other screen turns it off here.
				if (!name.equals(getPassString())) {
					Screen.this.screen.toogleWaitInfo(false);
				}
				// Old views are cleared before initLayout() adds new ones, and the back handler is
				// attached only after the header has been adjusted.
				Screen.this.screen.removeContent();
				initLayout();
				Screen.this.screen.adjustArrowAndText(isBack);
				Screen.this.screen.adjustHeader(name);
				addEventOnBack();
			}
		});
	}

	protected abstract void initLayout();

	protected abstract void addEventOnBack();

	/**
	 * The layout is inflated without a parent, so the XML gives its root no layout params;
	 * match-parent RelativeLayout params are set here instead.
	 */
	protected ViewGroup inflateLayout(int layoutId) {
		ViewGroup root = (ViewGroup) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(layoutId, null);
		root.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		return root;
	}

	protected View getBackButton() {
		return ((Activity) context).findViewById(R.id.login_header_back_wraper);
	}
	
	protected String getLogString() {
		return context.getResources().getString(R.string.login_log);
	}
	
	protected String getRegString() {
		return context.getResources().getString(R.string.login_reg);
	}
	
	protected String getPassString() {
		return context.getResources().getString(R.string.login_pass);
	}
	
	protected String getUserdataString() {
		return context.getResources().getString(R.string.login_userdata);
	}

	/**
	 * When the field loses focus, it is cleared and the soft keyboard is hidden; a null field is
	 * only logged.
	 */
	protected void setOnFocusChangedListener(final EditText input) {
		if (input == null) {
			getLogger().panic("Fehler beim Setzen des OnFocusChangedListeners: input -> " + input);
		} else {
			input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						toggleKeyboard(input);
					}
				}
			});
		}
	}

	private void toggleKeyboard(EditText input) {
		input.clearFocus();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
	}

	/**
	 * The layer is hidden first. The URL goes to a new main browser activity under the key
	 * urlToLoadInMainBrowser, with a result code for the calling Activity, or NO_RESULTCODE when
	 * the context is not one. This context parameter shadows the field.
	 */
	protected void loadUrlInMainBrowser(Context context, String url) {
		this.screen.hide();
		
		Map<String, String> data = new HashMap<>();
		data.put("urlToLoadInMainBrowser", url);
		if (context instanceof OverviewPageBrowserActivity) {
			((MainBrowserActivity) context).loadContent("url", url);
		} else if (context instanceof Activity) {
			BaseActivity.startActivity(context, 
					ResultCode.getInstance().getResultCode((Activity) context), ResultCode.MAINBROWSER_ACTIVITY, data);
		} else {
			BaseActivity.startActivity(context, ResultCode.NO_RESULTCODE, ResultCode.MAINBROWSER_ACTIVITY, data);
		}
		
	}
	
	/**
	 * True only for null, empty or the text null, because inspectUrl() maps exactly these to an
	 * empty string.
	 */
	protected boolean shouldShowNativeForm(String url) {
		url = inspectUrl(url);
		return "".equals(url);
	}
	
	/**
	 * Anything not starting with http is treated as a path, so /login/ goes through buildBaseUrl()
	 * while an https address comes back unchanged.
	 */
	protected String inspectUrl(String back) {
		if (back == null || back.isEmpty() || "null".equals(back)) {
			back = "";
		} else if (!back.startsWith("http")) {
			back = BaseClass.getInstance().buildBaseUrl(back);
		}
		return back;
    }

}
