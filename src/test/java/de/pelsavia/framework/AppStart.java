package de.pelsavia.framework;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import de.pelsavia.framework.core.BaseActivity;
import de.pelsavia.framework.module.startup.StartUpActivity;
import de.pelsavia.framework.utility.SharedPrefsController;
import de.pelsavia.standin.PublisherServer;

/**
 * The start (README): the stand-in server and the app under Robolectric. The host creates the
 * application from the manifest and starts the launcher; AppHost starts each activity the app asks
 * for. Each screen reached is saved to target/screens/ and its texts are printed.
 * <p>
 * -Dsteps="step;step;..." then plays the user's and the page's part, one step after the other:
 * link:URL (the page's link: the WebViewClient is asked, as the engine would), js:method(a,b)
 * (the page calls the JavaScript interface "Android"), click:viewId, swipe:viewId (right to left),
 * type:viewId=text, item:[listId:]text (taps the row of a menu or settings list that shows the text);
 * a viewId is the app's or else Android's (list, button1), or else the text a view without id
 * shows, looked up in a shown dialog first; start:startCode:targetCode:key=value&key=value (a screen
 * of another part, such as the reader's menu, starts an activity through BaseActivity.startActivity
 * with these extras), back, wait:millis (time passes for the app too), loaded:[URL] (the engine has
 * loaded a page in the web view that was given a URL last), offline, background (the user leaves
 * the app and returns), launch (the task ends, the user starts the app again), server:stop,
 * server:start, push:key=value,... (GCM delivers a push with these extras), notification (the user
 * taps the latest notification), permission:allow or permission:deny (the user answers the
 * system's request for a permission), wifi (the device joins a Wi-Fi network), tap:x,y[,2] (a finger
 * taps the screen, twice with 2), frames:millis (the display draws, e.g. while a menu slides in),
 * date:yyyy-mm-dd (the user picks the day in the shown date picker),
 * scroll:dy (the user
 * scrolls the page), away:seconds (the user leaves the app that long: its stored pause time lies
 * that far back), video (the page's video goes full screen), pull (the user pulls the page down
 * to refresh it). item: also taps the entry of a bar (the bottom menu) that shows the text.
 * -Dserver=none: the app starts with no server running (server:start starts it later).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private int count = 0;
    private PublisherServer server;
    private final AppHost host = new AppHost();
    private int toasts = 0;

    @Test
    public void start() throws IOException {
        File[] earlier = new File("target/screens").listFiles();
        for (File screen : earlier == null ? new File[0] : earlier) {
            screen.delete();
        }
        if (!"none".equals(System.getProperty("server"))) {
            startServer();
        }
        try {
            host.onScreen = this::show;
            host.onOtherApp = AppStart::showOtherApp;
            // Robolectric reports 0 free bytes; the e-paper download needs free space.
            ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
            ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 1000000, 1000000);
            host.launch(StartUpActivity.class);
            Activity top = host.settle(3000);
            int seen = server == null ? 0 : server.requests().size();
            for (String step : System.getProperty("steps", "").split(";")) {
                if (!step.isBlank()) {
                    System.out.println("-> " + step);
                    play(top, step.trim());
                    top = host.settle(3000);
                    System.out.println("   Aufgabe: " + host.task().stream().map(a -> a.getClass().getSimpleName()).collect(Collectors.joining(" > ")));
                    printNotifications();
                    if (server != null) {
                        List<String> requests = server.requests();
                        requests.subList(seen, requests.size()).forEach(r -> System.out.println("   Server: " + r));
                        seen = requests.size();
                    }
                }
            }
        } finally {
            if (server != null) {
                server.stop();
            }
        }
    }

    private void startServer() throws IOException {
        try {
            server = PublisherServer.start(8080);
        } catch (BindException e) {
            System.out.println("Der Server läuft schon auf Port 8080.");
        }
    }

    private void play(Activity top, String step) throws IOException {
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        WebView web = webView(top.getWindow().getDecorView());
        if (step.equals("background")) {
            host.backgroundAndReturn();
        } else if (step.equals("launch")) {
            host.closeAll();
            host.launch(StartUpActivity.class);
        } else if (step.equals("server:stop")) {
            server.stop();
            server = null;
        } else if (step.equals("server:start")) {
            startServer();
        } else if (step.startsWith("link:")) {
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, arg);
        } else if (step.startsWith("js:")) {
            call(shadowOf(web).getJavascriptInterface("Android"), arg);
        } else if (step.startsWith("click:")) {
            view(top, arg).performClick();
        } else if (step.startsWith("swipe:")) {
            swipe(view(top, arg));
        } else if (step.startsWith("loaded:")) {
            // the engine has loaded a page (the given URL or the one asked for) in the web view
            // that was given a URL last
            WebView last = DeviceWebView.lastLoaded();
            String page = arg.isEmpty() ? shadowOf(last).getLastLoadedUrl() : arg;
            // the engine enters the page in its history
            shadowOf(last).pushEntryToHistory(page);
            shadowOf(last).getWebViewClient().onPageFinished(last, page);
        } else if (step.startsWith("tap:")) {
            tap(top, arg.split(","));
        } else if (step.startsWith("frames:")) {
            frames(top.getWindow().getDecorView(), Long.parseLong(arg));
        } else if (step.startsWith("type:")) {
            String[] field = arg.split("=", 2);
            ((TextView) view(top, field[0])).setText(field[1]);
        } else if (step.equals("offline")) {
            // the device loses its network, the system tells the app
            shadowOf(top.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
            top.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        } else if (step.startsWith("item:")) {
            // the display draws frames while a menu slides in, then the finger taps the row of
            // the list named (item:listId:text) or of any shown list (item:text)
            frames(top.getWindow().getDecorView(), 1000);
            String[] list = arg.split(":", 2);
            View named = list.length > 1 ? view(top, list[0]) : null;
            if (!(named instanceof ListView ? AppHost.clickItem((ListView) named, list[1])
                    : named instanceof ViewGroup ? clickEntry((ViewGroup) named, list[1]) : item(top.getWindow().getDecorView(), arg))) {
                throw new IllegalArgumentException(step);
            }
        } else if (step.startsWith("scroll:")) {
            web.scrollBy(0, Integer.parseInt(arg));
        } else if (step.startsWith("away:")) {
            host.top().pause().stop();
            SharedPrefsController.getInstance().writeValue(SharedPrefsController.GlobalePrefs.TIME_ONPAUSE,
                    String.valueOf(System.currentTimeMillis() - Long.parseLong(arg) * 1000));
            host.top().restart().resume();
        } else if (step.equals("video")) {
            shadowOf(web).getWebChromeClient().onShowCustomView(new FrameLayout(top), () -> System.out.println("   (Video geschlossen)"));
        } else if (step.equals("pull")) {
            // the pull's end: the layout calls its listener, where the page lets it refresh
            SwipeRefreshLayout pull = (SwipeRefreshLayout) view(top, "webView_pull");
            if (pull.isEnabled()) {
                ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
            }
        } else if (step.startsWith("start:")) {
            String[] codes = arg.split(":", 3);
            Map<String, String> extras = new HashMap<>();
            for (String pair : codes.length > 2 ? codes[2].split("&") : new String[0]) {
                extras.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
            BaseActivity.startActivity(top, Integer.parseInt(codes[0]), Integer.parseInt(codes[1]), extras);
        } else if (step.equals("back")) {
            // the back key goes to a shown dialog first
            Dialog dialog = AppHost.dialog(top);
            if (dialog != null) {
                dialog.onBackPressed();
            } else {
                top.onBackPressed();
            }
        } else if (step.startsWith("wait:")) {
            AppHost.pass(Long.parseLong(arg));
        } else if (step.startsWith("date:")) {
            String[] day = arg.split("-");
            DatePickerDialog picker = (DatePickerDialog) AppHost.dialog();
            picker.updateDate(Integer.parseInt(day[0]), Integer.parseInt(day[1]) - 1, Integer.parseInt(day[2]));
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else if (step.startsWith("push:")) {
            Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
            for (String extra : arg.split(",")) {
                push.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
            }
            System.out.println("   <- " + (AppHost.deliverPush(push) ? "zugestellt" : "nicht zugestellt: Empfänger ausgeschaltet"));
        } else if (step.equals("wifi")) {
            AppHost.wifi();
        } else if (step.equals("notification")) {
            AppHost.tapLatestNotification();
        } else if (step.equals("permission:allow") || step.equals("permission:deny")) {
            AppHost.answerPermissions(top, arg.equals("allow"));
        } else {
            throw new IllegalArgumentException(step);
        }
    }

    /**
     * A finger swipes across the view from right to left (to the next page), then the display
     * draws frames for a second while the view settles.
     */
    public static void swipe(View view) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 6; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, down + i * 10, action, view.getWidth() * (0.9f - i * 0.13f), view.getHeight() / 2f, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        View root = view.getRootView();
        Canvas frame = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(frame);
        }
    }

    /** The display draws its frames for millis (animations such as a sliding menu run in draw). */
    private static void frames(View root, long millis) {
        Canvas frame = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (long i = 0; i < millis; i += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(frame);
        }
    }

    /** A finger taps the screen at x,y (twice for x,y,2); then the gesture's timeouts pass. */
    private static void tap(Activity top, String[] xy) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < (xy.length > 2 ? Integer.parseInt(xy[2]) : 1); i++, down += 150) {
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                MotionEvent event = MotionEvent.obtain(down, down + action * 50, action, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), 0);
                top.getWindow().getDecorView().dispatchTouchEvent(event);
                event.recycle();
            }
        }
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view of that id name (the app's, else Android's, e.g. button1), in the shown dialog first. */
    /** Taps the entry of a bar that shows the text; false if none does. */
    private static boolean clickEntry(ViewGroup bar, String text) {
        for (int i = 0; i < bar.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            AppHost.texts(bar.getChildAt(i), texts);
            if (texts.contains(text)) {
                return bar.getChildAt(i).performClick();
            }
        }
        return false;
    }

    private static View view(Activity top, String name) {
        int id = top.getResources().getIdentifier(name, "id", top.getPackageName());
        id = id != 0 ? id : top.getResources().getIdentifier(name, "id", "android");
        Dialog dialog = AppHost.dialog(top);
        View found = dialog == null ? null : id != 0 ? dialog.findViewById(id) : shown(dialog.getWindow().getDecorView(), name);
        return found != null ? found : id != 0 ? top.findViewById(id) : shown(top.getWindow().getDecorView(), name);
    }

    /** The view below that shows the text, for views without an id. */
    private static View shown(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the row of a list (also one scrolled out of sight) that shows the text. */
    private static boolean item(View view, String text) {
        if (view instanceof ListView && view.isShown()) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                List<String> texts = new ArrayList<>();
                AppHost.texts(row, texts);
                if (texts.contains(text)) {
                    if (list.getOnItemClickListener() != null) {
                        list.performItemClick(row, i, list.getItemIdAtPosition(i));
                    } else {
                        row.performClick();
                    }
                    return true;
                }
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (item(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Calls method(a,b) on the interface with the page's arguments, converted to the parameter types. */
    private static void call(Object bridge, String call) {
        String name = call.substring(0, call.indexOf('('));
        String inner = call.substring(call.indexOf('(') + 1, call.lastIndexOf(')')).trim();
        String[] args = inner.isEmpty() ? new String[0] : inner.split(",");
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    String a = args[i].trim().replaceAll("^['\"]|['\"]$", "");
                    Class<?> type = method.getParameterTypes()[i];
                    values[i] = type == int.class || type == Integer.class ? Integer.valueOf(a)
                            : type == boolean.class || type == Boolean.class ? Boolean.valueOf(a)
                            : type == String[].class ? a.split("\\|")
                            : type == int[].class ? Arrays.stream(a.split("\\|")).mapToInt(Integer::parseInt).toArray() : a;
                }
                try {
                    method.setAccessible(true);
                    Object result = method.invoke(bridge, values);
                    System.out.println("   <- " + result);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                return;
            }
        }
        throw new IllegalArgumentException(call);
    }

    private static void webViews(View view, List<WebView> found) {
        if (view instanceof WebView && view.getVisibility() == View.VISIBLE) {
            found.add((WebView) view);
        } else if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                webViews(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    private final List<Notification> notified = new ArrayList<>();

    /** Prints the notifications posted since the last step. */
    private void printNotifications() {
        for (Notification n : AppHost.notifications()) {
            if (!notified.contains(n)) {
                notified.add(n);
                System.out.println("   Benachrichtigung: " + n.extras.getString(Notification.EXTRA_TITLE) + " | " + n.extras.getString(Notification.EXTRA_TEXT));
            }
        }
    }

    private static WebView webView(View view) {
        if (view instanceof WebView && shadowOf((WebView) view).getWebViewClient() != null) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void showOtherApp(Intent intent) {
        boolean asks = PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction());
        System.out.println((asks ? "== the system asks (permission:allow|deny): " : "== another app: ")
                + intent.getAction() + " " + intent.getDataString() + " " + intent.getType());
        if ("file".equals(intent.getScheme())) {
            System.out.println("   Datei: " + new File(intent.getData().getPath()).length() + " Bytes");
        }
        for (String key : intent.getExtras() == null ? Collections.<String>emptySet() : intent.getExtras().keySet()) {
            Object value = intent.getExtras().get(key);
            System.out.println("   " + key + "=" + (value instanceof String[] ? Arrays.toString((String[]) value) : value));
        }
    }

    private void show(Activity activity) {
        String name = ++count + "-" + activity.getClass().getSimpleName();
        save(activity.getWindow().getDecorView(), name);
        List<WebView> webViews = new ArrayList<>();
        webViews(activity.getWindow().getDecorView(), webViews);
        webViews.forEach(web -> System.out.println("   Seite: " + web.getUrl()));
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("   Toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog dialog = AppHost.dialog(activity);
        if (dialog != null) {
            save(dialog.getWindow().getDecorView(), name + "-dialog");
        }
    }

    private static void save(View view, String name) {
        List<String> texts = new ArrayList<>();
        AppHost.texts(view, texts);
        File file = new File("target/screens", name + ".png");
        System.out.println("== " + name + " (" + file + ")");
        texts.forEach(t -> System.out.println("   " + t));
        WebView web = webView(view);
        if (web != null && shadowOf(web).getLastLoadedUrl() != null) {
            System.out.println("   (WebView: " + shadowOf(web).getLastLoadedUrl() + ")");
        }
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
