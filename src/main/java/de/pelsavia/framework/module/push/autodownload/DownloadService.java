/*
 * Starts an e-paper auto-download from an intent carrying the extras epaperId, pushId, type and
 * sound. It reports the push as opened, builds a Downloader and runs it on a new thread.
 * START_NOT_STICKY is returned on every path.
 */
package de.pelsavia.framework.module.push.autodownload;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import de.pelsavia.framework.core.Logger;
import de.pelsavia.framework.module.push.counting.PushCountingWebService;

public class DownloadService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getStringExtra("epaperId") != null) {
			// Runs before parsing, so a push whose epaperId is not numeric is still counted as
			// opened.
			new PushCountingWebService().setOpened(getApplicationContext(), intent.getStringExtra("pushId"));
			int ePaperId;
			String type;
			boolean sound;
			try {
				ePaperId = Integer.parseInt(intent.getStringExtra("epaperId"));
				type = intent.getStringExtra("type");
				// Sound defaults to true when the extra is missing.
				sound = intent.getBooleanExtra("sound", true);
			} catch (NumberFormatException e) {
				Logger.getLogger(DownloadService.class).panic(e);
				// A non-numeric epaperId is logged and no download starts.
				return Service.START_NOT_STICKY;
			}
			Downloader d = new Downloader(getApplicationContext(), ePaperId, type);
			d.setSound(sound);
			start(d);
		} else Logger.getLogger(DownloadService.class).error("Konnte den Auto-Download nicht starten, der Intent war null");
		return Service.START_NOT_STICKY;
	}

	private void start(Runnable t) {
		// Each start command gets its own thread, so the download does not block the service's
		// calling thread.
		Thread ta = new Thread(t);
		ta.start();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported.
		return null;
	}
}
