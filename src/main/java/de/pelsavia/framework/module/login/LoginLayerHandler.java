/*
 * Manages a full-screen login overlay that is inflated into a root view and then slid in and out
 * over the page. initUI must run before show, hide or any header helper, because they all
 * dereference layoutWrapper. show makes the overlay visible on the UI thread with a wait spinner,
 * then on a background thread asks SessionWebService for the session, passing a LoginOpenCheck
 * that fills loginContent with the matching screen. hide slides the overlay away and clears that
 * content after a short delay. The isShown flag is shared by loadContent, toggleLogin and
 * onLoginLayerEvent to decide whether a request closes the overlay or opens it.
 */
package de.pelsavia.framework.module.login;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.pelsavia.framework.core.GlobalState;
import de.pelsavia.framework.core.IEventDistributor;
import de.pelsavia.framework.module.session.SessionWebService;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.ICallback;
import de.pelsavia.framework.utility.ui.OfflineUserFeedback;
import de.pelsavia.framework.utility.ui.UiHelperClass;
import de.pelsavia.webapp.fnp.R;

public class LoginLayerHandler extends BasicClass {

    private ViewGroup layoutWrapper;
    private ViewGroup loginContent;
    /**
     * Set true inside show's UI runnable but reset only in hide's delayed runnable, so for about
     * 210 ms after hide is called it still reads true.
     */
    private boolean isShown = false;
    private Activity act;
    private ViewGroup rootView = null;
    private ICallback loginCallback;

    public LoginLayerHandler(Activity act, ViewGroup rootView){
        this.act = act;
        this.rootView = rootView;
    }

    public void initUI() {
        LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null parent leaves the wrapper without layout params from the XML root,
        // which is why fill-parent params are set explicitly below.
        layoutWrapper = (ViewGroup) inflater.inflate(R.layout.login_wrapper, null);

        loginContent = (ViewGroup) layoutWrapper.findViewById(R.id.login_content);

        ViewGroup.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutWrapper.setLayoutParams(layoutParams);

        // The empty listener makes the wrapper clickable, so taps on bare parts of the overlay are
        // consumed instead of passing through to the views beneath it.
        layoutWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                /*
                 * Event nur regestrieren um Navigation zu unterbinden
				 */
            }
        });

        // Each call of initUI inflates and adds another wrapper and repoints the fields at it.
        rootView.addView(layoutWrapper);
    }

    public void hide() {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Animation slideIn = AnimationUtils.loadAnimation(act, R.anim.login_screen_anim_slide_up_to_top);
                layoutWrapper.startAnimation(slideIn);
                // This is the same container as the loginContent field, looked up again from the
                // wrapper.
                final ViewGroup content = (ViewGroup) layoutWrapper.findViewById(R.id.login_content);
                // Clearing and hiding are deferred 210 ms so the slide-up animation started above
                // can play on a still-visible wrapper.
                layoutWrapper.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        content.removeAllViews();
                        isShown = false;
                        layoutWrapper.setVisibility(View.GONE);
                    }
                }, 210);
            }
        });
    }

    public void show() {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                layoutWrapper.setVisibility(View.VISIBLE);

                // Keeps the overlay above any children added to rootView after initUI.
                rootView.bringChildToFront(layoutWrapper);

                Animation slideIn = AnimationUtils.loadAnimation(act, R.anim.login_screen_anim_slide_in_from_top);
                layoutWrapper.startAnimation(slideIn);
                isShown = true;

                adjustArrowSize();
                adjustHeader(act.getResources().getString(R.string.login_userdata));
                toogleWaitInfo(true);
            }
        });
        // The session fetch runs on its own thread; when show is called off the UI thread it may
        // start before the overlay is actually visible.
        new Thread(new Runnable() {
            @Override
            public void run() {
                new SessionWebService(new LoginOpenCheck(act, LoginLayerHandler.this)).fetch();
            }
        }).start();

    }

    private void adjustArrowSize() {
        ImageView view = (ImageView) layoutWrapper.findViewById(R.id.login_header_arrow);
        // The color resource is read as a string and parsed; MULTIPLY mode tints the arrow's
        // pixels with that color.
        view.setColorFilter(Color.parseColor(view.getResources().getString(R.color.login_header_arrow_back)), PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Logout runs on a background thread; LoginOpenCheck.loggedOut then hides the overlay, shows a
     * toast and reports false to the login callback.
     */
    protected void doLogout() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                new SessionWebService(new LoginOpenCheck(act, LoginLayerHandler.this)).logout();
            }
        }).start();
    }

    protected void removeContent() {
        // View changes are posted to the UI thread, so this may be called from worker threads such
        // as session callbacks.
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loginContent.setVisibility(View.INVISIBLE);
                loginContent.removeAllViews();
                loginContent.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Only hides the arrow and text; passing true leaves them as they are and does not make them
     * visible again.
     */
    protected void adjustArrowAndText(boolean shouldBeVisible) {
        ImageView arrow = (ImageView) layoutWrapper.findViewById(R.id.login_header_arrow);
        TextView txt = (TextView) layoutWrapper.findViewById(R.id.login_header_text_back);

        if (!shouldBeVisible) {
            arrow.setVisibility(View.INVISIBLE);
            txt.setVisibility(View.INVISIBLE);
            txt.setText("");
        }
    }

    protected void adjustHeader(String name) {
        TextView txt = (TextView) layoutWrapper.findViewById(R.id.login_header_text_back);
        txt.setText("");
        txt.setText(name);
    }

    /**
     * Showing recolors the spinner with mainColor each time; hiding uses INVISIBLE, so the
     * indicator keeps its place in the layout.
     */
    protected void toogleWaitInfo(boolean show) {
        if (show) {
            ProgressBar bar = (ProgressBar) layoutWrapper.findViewById(R.id.pleaseWait_progress);
            new UiHelperClass().setColorOnProgressbarCircle(bar, getContext().getString(R.color.mainColor));
            layoutWrapper.findViewById(R.id.pleaseWait).setVisibility(View.VISIBLE);
        } else {
            layoutWrapper.findViewById(R.id.pleaseWait).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Hides the Login-Layer
     *
     * @return true, if successfully hidden; false otherwise
     */
    public boolean toggleLogin() {
        // Returns true only when the overlay was shown and hiding has started, not when the
        // animation has finished; a closed overlay gives false and nothing happens.
        boolean toggled = true;

        if (isShown) {
            hide();
        } else {
            toggled = false;
        }

        return toggled;
    }

    /**
     * life-cycle-event-listener
     *
     * @param event the event
     */
    public void onLoginLayerEvent(IEventDistributor.Event event) {
        // Both events only close an open overlay; any other event, or any event while closed, is
        // ignored.
        if (isShown) {
            if (event == IEventDistributor.Event.NavigationOpened) {
                hide();
            } else if (event == IEventDistributor.Event.OverflowTriggered) {
                hide();
            }
        }
    }

    /**
     * Soll den Login-Screen anzeigen oder ausblenden
     *
     * @param type  der Wert muss 'view' sein
     * @param value muss 'loginLayer' sein
     * @return true wenn der Inhalt geladen werden kann
     */
    public boolean loadContent(String type, String value) {
        // value must not be null, since isEmpty is called on it. Example: ("VIEW", "LoginLayer")
        // with the overlay closed and the device online calls show and returns true; ("view",
        // "other") returns false without logging.
        boolean loaded = false;
        if (!"view".equalsIgnoreCase(type)) {
            getLogger().error("Der Type '" + type + "' wird nicht unterstützt");
        } else if (value.isEmpty()) {
            getLogger().error("Das angegebene Value ist leer");
        } else {
            if ("loginlayer".equalsIgnoreCase(value)) {
                if (isShown) {
                    hide();
                } else {
                    if (!GlobalState.getInstance().isOnline()) {
                        //offline
                        OfflineUserFeedback.show(getContext());
                        // Returns true although no overlay opens, so the caller treats the offline
                        // request as handled.
                        return true;
                    }
                    show();
                }
                loaded = true;
            }
        }
        return loaded;
    }

    public void informAboutLogState(boolean isLoggedIn) {
        // With no callback registered, login state changes are only logged at debug level.
        if (loginCallback == null) {
            getLogger().debug("Kein Login-Callback registriert.");
        } else {
            loginCallback.notify(isLoggedIn);
        }
    }

    protected Context getContext() {
        return act;
    }

    public ViewGroup getLoginContent() {
        return loginContent;
    }

    public void setLoginCallback(ICallback loginCallback) {
        this.loginCallback = loginCallback;
    }

}
