package de.pelsavia.framework;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Picture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import de.pelsavia.webapp.fnp.R;

/**
 * Plays the system's part for the tests and the start: lets the main looper run while the app's
 * worker threads work, starts each activity the app asks for (or brings the running one to the
 * front where the intent asks for it), stops the one it covers and resumes the one beneath a
 * finished activity, and loads the pages of the start's offline cache as
 * the web engine would (loadPage). Nothing else.
 */
public final class AppHost {

    private static final Pattern RESOURCE = Pattern.compile("src=\"([^\"]+)\"|<link[^>]+href=\"([^\"]+)\"");
    /** The page each web view client was last given by loadPage. */
    private static final Map<WebViewClient, String> loaded = new WeakHashMap<>();

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    /** The host whose top screen is drawn while waiting, as the system draws each frame. */
    private static AppHost running;

    public AppHost() {
        running = this;
    }

    /** Called with each screen just before it is left, and with the last one. */
    public Consumer<Activity> onScreen = a -> { };

    /** Called with each intent for another app (mail, store, browser), which the host does not follow. */
    public Consumer<Intent> onOtherApp = i -> { };

    /** Runs the main looper until the condition holds or the time is up. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
            // the clock goes on as the real one did, so delayed messages (the app's, Picasso's) come due
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // a frame: animations that go on while drawing (drawer, scrollers) go on
            ActivityController<? extends Activity> top = running == null ? null : running.stack.peek();
            if (top != null) {
                View decor = top.get().getWindow().getDecorView();
                Object attachInfo = ReflectionHelpers.getField(decor, "mAttachInfo");
                if (attachInfo != null) {
                    ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
                }
                Picture frame = new Picture();
                decor.draw(frame.beginRecording(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1)));
                frame.endRecording();
            }
        }
    }

    /** Lets millis of time pass for the app: its clock (delayed and debounced work) and its worker threads. */
    public static void pass(long millis) {
        for (long passed = 0; passed < millis; passed += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            waitFor(() -> false, 50);
        }
    }

    /** The next activity the app asked for, or null when it asked for none within the time. */
    public static Intent nextStarted(long millis) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, millis);
        return next[0];
    }

    public Activity launch(Class<? extends Activity> launcher) {
        return open(new Intent(RuntimeEnvironment.getApplication(), launcher));
    }

    /**
     * Starts the activity of the intent on top of the current one, as the system would; where the
     * intent or the launch mode asks for a running instance (see running), that one gets the
     * intent in onNewIntent instead.
     */
    @SuppressWarnings("unchecked")
    public Activity open(Intent intent) {
        ActivityController<? extends Activity> previous = stack.peek();
        Class<? extends Activity> type;
        try {
            ActivityController<? extends Activity> running = running(intent);
            if (running != null) {
                return toFront(running, intent);
            }
            type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (previous != null) {
            onScreen.accept(previous.get());
            previous.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        shadowOf(controller.get()).setIsTaskRoot(previous == null);
        stack.push(controller.setup());
        if (previous != null) {
            previous.stop();
            if (previous.get().isFinishing()) {
                previous.destroy();
                stack.remove(previous);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * The running instance that gets the intent: the one REORDER_TO_FRONT or CLEAR_TOP with
     * SINGLE_TOP brings to the front, or the top one for SINGLE_TOP or a singleTop launch mode;
     * else null.
     */
    private ActivityController<? extends Activity> running(Intent intent) throws PackageManager.NameNotFoundException {
        int flags = intent.getFlags();
        boolean clearTop = (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
        boolean singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || RuntimeEnvironment.getApplication()
                .getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
        boolean reorder = !clearTop && (flags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0;
        for (ActivityController<? extends Activity> c : stack) {
            if (c.get().getClass().getName().equals(intent.getComponent().getClassName()) && !c.get().isFinishing()) {
                return reorder || clearTop && singleTop || singleTop && c == stack.peek() ? c : null;
            }
        }
        return null;
    }

    /**
     * The system's part for a running activity brought to the front: it gets the intent
     * (onNewIntent) while stopped, the top one pauses, the target restarts and resumes, then the
     * one it covers stops; with CLEAR_TOP the activities above it are destroyed instead.
     */
    private Activity toFront(ActivityController<? extends Activity> target, Intent intent) {
        ActivityController<? extends Activity> previous = stack.peek();
        onScreen.accept(previous.get());
        if (previous == target) {
            target.pause().newIntent(intent).resume();
        } else {
            List<ActivityController<? extends Activity>> above = new ArrayList<>();
            for (ActivityController<? extends Activity> c : stack) {
                if (c == target) {
                    break;
                }
                above.add(c);
            }
            target.newIntent(intent);
            previous.pause();
            stack.remove(target);
            stack.push(target.restart().resume());
            previous.stop();
            for (ActivityController<? extends Activity> c : above) {
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || c.get().isFinishing()) {
                    c.destroy();
                    stack.remove(c);
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return target.get();
    }

    /**
     * Follows the app until it asks for no further activity within quietMillis: opens what it
     * starts and returns to the activity beneath one that finished. Returns the top activity.
     */
    public Activity settle(long quietMillis) {
        while (true) {
            Intent[] started = new Intent[1];
            waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                    || pageToCache() != null, quietMillis);
            Intent next = started[0];
            if (next == null && pageToCache() != null) {
                loadPage(pageToCache());
                continue;
            }
            if (next != null && next.getComponent() == null) {
                onOtherApp.accept(next);
                continue;
            }
            if (next != null) {
                open(next);
                continue;
            }
            ActivityController<? extends Activity> top = stack.peek();
            if (top != null && top.get().isFinishing() && stack.size() > 1) {
                onScreen.accept(top.get());
                top.pause().stop().destroy();
                stack.pop();
                stack.peek().restart().resume();
                continue;
            }
            if (top != null) {
                onScreen.accept(top.get());
            }
            return top == null ? null : top.get();
        }
    }

    /** The offline cache's web view of the top activity while it has a page not yet loaded, else null. */
    private WebView pageToCache() {
        ActivityController<? extends Activity> top = stack.peek();
        WebView cache = top == null ? null : top.get().findViewById(R.id.cacheWebView);
        if (cache == null || shadowOf(cache).getLastLoadedUrl() == null) {
            return null;
        }
        return shadowOf(cache).getLastLoadedUrl().equals(loaded.get(shadowOf(cache).getWebViewClient())) ? null : cache;
    }

    /**
     * The web engine's part for the page the web view was last given (the engine under Robolectric
     * loads nothing): fetches it and fires onPageStarted, onLoadResource for the page and for each
     * file it names (src, stylesheet href), then onPageFinished, as the engine does while it loads.
     */
    public static void loadPage(WebView view) {
        String url = shadowOf(view).getLastLoadedUrl();
        loaded.put(shadowOf(view).getWebViewClient(), url);
        System.out.println("   (Web-Engine lädt " + url + ")");
        // each callback goes to the client set at that moment, as in the engine
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        shadowOf(view).getWebViewClient().onLoadResource(view, url);
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            InputStream in = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream();
            Matcher m = RESOURCE.matcher(in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
            while (m.find()) {
                String file = new URL(new URL(url), m.group(1) != null ? m.group(1) : m.group(2)).toString();
                shadowOf(view).getWebViewClient().onLoadResource(view, file);
            }
        } catch (IOException e) {
            shadowOf(view).getWebViewClient().onReceivedError(view, WebViewClient.ERROR_CONNECT, e.toString(), url);
        }
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's task ends: every activity is closed. */
    public void closeAll() {
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> top = stack.pop();
            top.pause().stop().destroy();
        }
    }

    /** The user leaves the app and comes back to it. */
    public void backgroundAndReturn() {
        ActivityController<? extends Activity> top = stack.peek();
        top.pause().stop();
        top.restart().resume();
    }

    public ActivityController<? extends Activity> top() {
        return stack.peek();
    }

    /** The activities of the app's task, bottom first. */
    public List<Activity> task() {
        List<Activity> task = new ArrayList<>();
        stack.descendingIterator().forEachRemaining(c -> task.add(c.get()));
        return task;
    }

    /**
     * GCM's part: hands the push to the app's enabled receiver for it (from the manifest) and
     * starts each service the receiver asks for. False when no enabled receiver takes it.
     */
    public static boolean deliverPush(Intent push) {
        Application app = RuntimeEnvironment.getApplication();
        push.setPackage(app.getPackageName()).addCategory(app.getPackageName());
        boolean delivered = false;
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(push, 0)) {
            ComponentName name = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            if (app.getPackageManager().getComponentEnabledSetting(name) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                ((BroadcastReceiver) create(name)).onReceive(app, new Intent(push).setComponent(name));
                delivered = true;
            }
        }
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildService(((Service) create(service.getComponent())).getClass(), service).create().startCommand(0, 1);
        }
        return delivered;
    }

    /** The device joins a Wi-Fi network. */
    public static void wifi() {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
    }

    /** The shown notifications, oldest first. */
    public static List<Notification> notifications() {
        List<Notification> all = new ArrayList<>(shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications());
        all.sort(Comparator.comparingLong(n -> n.when));
        return all;
    }

    /** The user taps the latest notification: its content intent is sent. */
    public static void tapLatestNotification() {
        List<Notification> all = notifications();
        try {
            all.get(all.size() - 1).contentIntent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object create(ComponentName name) {
        try {
            return Class.forName(name.getClassName()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The user answers the activity's last permission request in the system's dialog: Android
     * grants the permissions or not (after a denial it tells the app to explain before it asks
     * again) and hands the answer to the activity's onRequestPermissionsResult.
     */
    public static void answerPermissions(Activity activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        for (String permission : request.requestedPermissions) {
            if (allow) {
                shadowOf(activity.getApplication()).grantPermissions(permission);
            } else {
                shadowOf(activity.getApplication()).denyPermissions(permission);
            }
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, !allow);
        }
        // the system's answer, which also ends the request so that the activity may ask again
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown dialog, or null. */
    public static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** The shown dialog of the activity, or null. */
    public static Dialog dialog(Activity activity) {
        Dialog d = dialog();
        Context context = d == null ? null : d.getContext();
        while (context instanceof ContextWrapper && context != activity) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context == activity ? d : null;
    }

    /** Clicks the row of the activity's list that shows the text (e.g. a preference's title). */
    public static void clickRow(Activity activity, String text) {
        if (!clickItem(activity.findViewById(android.R.id.list), text)) {
            throw new IllegalArgumentException("Keine Zeile " + text);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row of the list (a menu, a settings screen) that shows the text; false if none does. */
    public static boolean clickItem(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            List<String> texts = new ArrayList<>();
            texts(row, texts);
            if (texts.contains(text)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return true;
            }
        }
        return false;
    }

    /** The texts of all shown TextViews below the view. */
    public static void texts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
