package de.pelsavia.framework.module.mainbrowser.offlinecache;

import android.content.Context;

import de.pelsavia.framework.core.Logger;
import de.pelsavia.framework.module.ereader.render.RenderQueue;
import de.pelsavia.framework.module.mainbrowser.skeleton.FcmsBrowser;
import de.pelsavia.framework.utility.ICallback;
import de.pelsavia.framework.utility.SharedPrefsController;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * 
 * className: OfflineCacheQueue.java
 * 
 */
public class OfflineCacheQueue extends RenderQueue {

	private ICallback callback;

	/**
	 * Startet das Warteschlangen-System
	 * 
	 * @param context Der Context, in der die Activity ausgeführt wird
	 * @param cacheWebView Das WebView, für welches das Caching gelten soll
	 * @param cacheUrls Eine Liste von Urls, deren Inhalte heruntergeladen und im File-System gespeichert werden sollen
	 * @param callback Callback-Interface, um die aufrufende Instanz zu verständigen, wenn alles abgeschlossen ist
	 */
	public void start(final Context context, final FcmsBrowser cacheWebView, final List<String> cacheUrls, final ICallback callback) {
		// For a null or empty list, the callback fires at once and no timestamp is stored.
		if (cacheUrls == null || cacheUrls.isEmpty()) {
			Logger.getLogger(OfflineCacheQueue.class).info("Kein Caching - Es sind keine Cache-Urls vorhanden.");
			this.callback = callback;
			triggerCallback();
		} else {
			this.callback = callback;
			// Each start builds a new queue, so tasks still pending from an earlier start are
			// dropped.
			this.queue = new LinkedBlockingDeque<Runnable>();
			for (String url : cacheUrls) {
				Logger.getLogger(OfflineCacheQueue.class).debug("Füge " + url + " zur OCacheQueue hinzu");
				add(new OfflineCacheTask(context, cacheWebView, url, this));
			}

			go();
		}
	}

	private void triggerCallback() {
		if (callback != null) {
			callback.notify(null);
		}
	}

	/**
	 * push, remove, clear and started are deliberately empty. Only add, go and finished drive the
	 * queue.
	 */
	@Override
	public void push(Runnable r) {
	}

	@Override
	public void add(Runnable r) {
		this.queue.add(r);
	}

	/**
	 * Runs one task synchronously on the caller's thread. The next task starts only when that task
	 * reports finished. An empty queue stores the timestamp and then notifies the callback.
	 */
	@Override
	public void go() {
		Logger.getLogger(OfflineCacheQueue.class).debug("go");
		Runnable r = this.queue.poll();

		if (r == null) {
			storeTimestamp();
			triggerCallback();

		} else {
			r.run();
		}
	}

	@Override
	public void remove(Runnable r) {
	}

	@Override
	public void clear() {
	}

	@Override
	public void started(Runnable r) {
	}

	/**
	 * If a task never calls finished, the queue stops here and the callback never fires.
	 */
	@Override
	public void finished(Runnable r) {
		Logger.getLogger(OfflineCacheQueue.class).debug("finished ( " + r + " )");
		go();
	}

	/**
	 * Speichert ab, wann der letzte Cache-Vorgang abgeschlossen wurde
	 * 
	 */
	private void storeTimestamp() {
		Logger.getLogger(OfflineCacheQueue.class).debug("storeTimestamp");
		// Stored as epoch milliseconds in string form.
		SharedPrefsController.getInstance().writeValue(SharedPrefsController.GlobalePrefs.BIB_OFFLINE_CACHING, String.valueOf(Calendar.getInstance().getTimeInMillis()));
	}
}
