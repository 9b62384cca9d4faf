/*
 * Shows full-screen video for the browser in one of two ways. When reflection on the engine's
 * custom view yields a video Uri, it inflates a native VideoView layout into the activity root,
 * then pauses and hides the web view and plays the video. Otherwise it adds the engine's own view
 * to the web view. onHideCustomView undoes whichever path isNative records, and the close button,
 * playback completion and media errors all lead there. The action bar is hidden on show and shown
 * again on hide.
 */
package de.pelsavia.framework.module.mainbrowser.layout;

import android.app.ActionBar;
import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import de.pelsavia.framework.core.BaseActivity;
import de.pelsavia.framework.module.mainbrowser.skeleton.BaseWebChromeClient;
import de.pelsavia.framework.module.mainbrowser.skeleton.FcmsBrowser;
import de.pelsavia.webapp.fnp.R;

import java.lang.reflect.Field;

/**
 * Diese Klasse dient dem Browser zur Erstellung der Video-View
 * 
 * className: MainWebChromeClient.java
 * 
 */
public class MainWebChromeClient extends BaseWebChromeClient implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {

	/**
	 * Kept only on the HTML path, so onHideCustomView can detach the engine's view from whatever
	 * parent it ended up in.
	 */
	private View videoView;
	/**
	 * Set on every show before either path runs, and notified by both hide paths.
	 */
	private CustomViewCallback callback;
	private VideoView video;
	private Button fullScreenCloser = null;
	/**
	 * root is cleared by closeVideoView and fetched again on each show. vp is inflated once and
	 * then reused.
	 */
	private ViewGroup root, vp;
	/**
	 * Selects which teardown onHideCustomView runs.
	 */
	private boolean isNative = false;
	private boolean isFullScreen = false;
	private FcmsBrowser webView;
	private ActionBar actionBar;

	
	/**
	 * The web view's context must be an Activity, because onShowCustomView casts it.
	 */
	public MainWebChromeClient(FcmsBrowser webView) {
		super(webView.getContext());
		this.webView = webView;
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {

		getLogger().debug("onShowCustomView()");

		try {

			if (webView == null) {
				getLogger().panic("Es wurde keine WebView gesetzt");
			} else {
				this.isFullScreen = true;
				this.callback = callback;
				Activity act = (Activity) webView.getContext();

				// May be null, in which case showActionBar does nothing.
				this.actionBar = act.getActionBar();
				showActionBar(false);

				this.root = BaseActivity.getRoot(act);
				// Null whenever reflection fails, which sends the view down the HTML path.
				Uri uri = this.getVideoUrl(view);

				if (uri == null) {
					getLogger().error("Uri " + uri);
					this.isNative = false;
					super.onShowCustomView(view, callback);
					this.videoView = view;
					if (vp == null) {
						// inflate with a non-null root attaches the layout to webView and returns
						// webView itself, so vp refers to the web view and the engine's view
						// becomes its child.
						vp = (ViewGroup) LayoutInflater.from(view.getContext()).inflate(R.layout.video_html, webView);
					}
					this.vp.addView(view);
				} else {
					getLogger().error("Uri " + uri);
					showNativeVideoView(act, uri);
				}
			}

		} catch (Exception e) {
			getLogger().panic(e + "Die View war eine " + view);
		}
	}

	private void showNativeVideoView(Activity act, Uri uri) {
		this.isNative = true;

		// With a root given, the layout is attached to root, so the ids below are looked up under
		// root.
		LayoutInflater.from(act).inflate(R.layout.video_native, root);

		video = (VideoView) root.findViewById(R.id.video);
		RelativeLayout videoWrapper = (RelativeLayout) root.findViewById(R.id.videoWrapper);
		videoWrapper.setOnClickListener(new View.OnClickListener() {

			// fängt Klicks ab, damit sie nicht an darunterliegende Views gelangen
			@Override
			public void onClick(View v) {
			}
		});

		video.setVideoURI(uri);
		MediaController mController = new MediaController(act);
		video.setMediaController(mController);
		mController.setAnchorView(video);

		video.requestFocus();
		// Playback starts in onPrepared, only once the media is ready.
		video.setOnPreparedListener(this);
		video.setOnErrorListener(this);
		video.setOnCompletionListener(this);

		fullScreenCloser = (Button) root.findViewById(R.id.videoClose);
		fullScreenCloser.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MainWebChromeClient.this.onHideCustomView();
			}
		});

		// closeVideoView reverses both steps.
		webView.onPause();
		webView.setVisibility(View.INVISIBLE);

	}

	/**
	 * The finally block restores the action bar, notifies the engine and resumes the web view even
	 * if the removal throws. It also resets the native fields so the next show starts fresh.
	 */
	private void closeVideoView() {
		getLogger().debug("closeVideoView");

		try {
			root.removeView(root.findViewById(R.id.videoWrapper));
		} catch (Exception e) {
			getLogger().error(e);
		} finally {
			showActionBar(true);
			callback.onCustomViewHidden();
			webView.onResume();
			webView.setVisibility(View.VISIBLE);
			this.isNative = false;
			video = null;
			fullScreenCloser = null;
			root = null;
		}
	}

	/**
	 * Any exception, such as a failed cast or a missing class or field, is swallowed and gives
	 * null.
	 */
	private Uri getVideoUrl(View view) {
		Uri uri = null;
		try {

			FrameLayout fl = (FrameLayout) view;
			// 1. Get the VideoSurface View
			String cName = "android.webkit.HTML5VideoFullScreen$VideoSurfaceView";
			Class<?> cl = Class.forName(cName);
			Field vPlayer = cl.getDeclaredField("this$0"); // That's the name of the outer class pointer inside of each non static inner class
			vPlayer.setAccessible(true);

			// 2. Get the outer HTML5VideoFullScreen instance
			Object vp = vPlayer.get(fl.getFocusedChild());

			// 3. Get the "mUri" field declared in the superclass of the outer class
			Field mUri = vPlayer.getType().getSuperclass().getDeclaredField("mUri");
			mUri.setAccessible(true);

			// 4. Read the "mUri" value of that instance
			uri = (Uri) mUri.get(vp);
		} catch (Exception e) {
		}
		
		return uri;
	}

	@Override
	public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
		// The requested orientation is ignored.
		onShowCustomView(view, callback);
	}

	@Override
	public void onHideCustomView() {
		getLogger().debug("onHideCustomView()");
		try {

			this.isFullScreen = false;

			if (isNative) {
				closeVideoView();
			} else {
				if (callback == null) {
					getLogger().panic("Wir haben keine callback-Referenz");
				} else {
					// The parent check skips removal when the view is already detached.
					if (this.videoView != null && this.videoView.getParent() != null) {
						((ViewGroup) this.videoView.getParent()).removeView(this.videoView);
					}
					callback.onCustomViewHidden();
					showActionBar(true);
				}
			}
		} catch (Exception e) {
			getLogger().error(e);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		getLogger().debug("onError");
		mp.reset();
		onHideCustomView();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		getLogger().debug("onCompletion");
		mp.reset();
		onHideCustomView();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		getLogger().debug("onPrepared");
		video.start();
	}

	private void showActionBar(boolean display) {
		if (this.actionBar != null) {
			if (display) {
				this.actionBar.show();
			} else {
				actionBar.hide();
			}
		}
	}

	/**
	 * True from onShowCustomView until onHideCustomView.
	 */
	public boolean isFullScreen() {
		return isFullScreen;
	}
}
