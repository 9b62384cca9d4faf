/*
 * Downloads the complete PDF of one ePaper into a folder under the public Downloads directory,
 * showing progress in a list entry and a notification. run executes on a worker thread and calls
 * preExecute, download and onPostExecute in that order. Each UI change is posted to the main
 * looper through one Handler, because the views belong to the main thread. The volatile isRunning
 * flag is shared between the worker and the cancel button's click listener, and the fields e, path
 * and fileName carry download's outcome to onPostExecute. The task passes itself to
 * HttpRequest.getFile as the callback, so it supplies doProgess, isRunning and getThread.
 */
package de.pelsavia.framework.module.ereader.data;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.pelsavia.framework.module.ereader.activity.EreaderActivity;
import de.pelsavia.framework.module.navigation.view.listentry.ProgressListEntry;
import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.FileSystemHelper;
import de.pelsavia.framework.utility.ICallbackFromDownload;
import de.pelsavia.framework.utility.Json;
import de.pelsavia.framework.utility.SystemInterface;
import de.pelsavia.framework.utility.UtilsMap;
import de.pelsavia.framework.utility.ui.UiHelperClass;
import de.pelsavia.framework.utility.web.webservice.HttpRequest;
import de.pelsavia.webapp.fnp.R;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

public class FullPdfDownloadTask extends BasicClass implements Runnable, ICallbackFromDownload {
	
	private ProgressListEntry entry = null;
	private String path = null;
	private String fileName = null;
	private Context context = null;
	private EpaperController eController = null;
	/**
	 * Holds the failure from download; onPostExecute opens the file only while this stays null. A
	 * missing download URL stores a bare Exception here, which blocks that step.
	 */
	private Exception e = null;
	/**
	 * The next progress percentage at which doProgess refreshes the notification; it starts at 10
	 * and rises by 10 each time it is reached.
	 */
	private int counter = 10;
	/**
	 * Recorded on the main thread before the icon is hidden, so resetUi can restore it afterwards.
	 */
	private int iconVisibleState;
	/**
	 * Volatile because the cancel listener clears it on the main thread while the worker reads it
	 * in download and onPostExecute.
	 */
	private volatile boolean isRunning = false;
	private int idOfNotification = 0;
	
	private Handler handler = null;

	public FullPdfDownloadTask(ProgressListEntry entry, EpaperController controller) {
		super();
		this.context = controller.getContext();
		this.entry = entry;
		this.eController = controller;
		// Uses the ePaper id plus one, so ePaper 42 gets notification 43, apart from the 42 that
		// PdfDownloadTask takes from the same id.
		this.idOfNotification = controller.getEpaper().getId() + 1;
		
		// Bound to the main looper, so runnables posted from the worker run on the UI thread.
		handler = new Handler(Looper.getMainLooper());
	}

	@Override
	public void run() {
		// Set before preExecute so that download treats the task as running; cancelling clears it,
		// and download and onPostExecute then skip their normal path.
		isRunning = true;
		this.preExecute();
		this.download();
		this.onPostExecute();
		isRunning = false;
	}

	private void preExecute() {
		// Captured here because the click listener later runs on the main thread, where
		// Thread.currentThread would no longer be the worker.
		final Thread worker = Thread.currentThread();
		try {
			
			// Posted rather than run inline, so download starts without waiting for this UI setup.
			handler.post(() -> {
				
				View root = entry.getRoot();
				UiHelperClass helper = new UiHelperClass();
				TextView tv = (TextView) root.findViewById(R.id.list_entry_text);
				View iconView = root.findViewById(R.id.list_entry_icon);
				iconVisibleState = iconView.getVisibility();
				ProgressBar pb = (ProgressBar) root.findViewById(R.id.mProgressbar);
				View button = root.findViewById(R.id.mButton);
				helper.hideView(iconView);
				tv.setText("");
				tv.setText("Fortschritt: ");
				pb.setProgress(0);
				helper.showView(pb);
				// Cancel interrupts the worker, clears isRunning and posts the reset of the entry
				// and the notification.
				button.setOnClickListener(view -> {
					worker.interrupt();
					isRunning = false;
					onCancelled();
				});
				helper.showView(button);
			});
			
		} catch (Exception e) {
			this.getLogger().error(e);
		}

	}

	private void download() {
		int epaperId = this.eController.getEpaper().getId();
		this.getLogger().debug("Download für die ePaperId " + epaperId + " angefordert");
		// The target is Downloads/<label_name>/ with a trailing separator, and the file is named
		// after the ePaper id, for example 42.pdf.
		path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString()
				+ File.separator + eController.getContext().getResources().getString(R.string.label_name)
				+ File.separator;
		fileName = String.valueOf(epaperId) + ".pdf";
		// An existing file skips every network call. onPostExecute then finds e null and the file
		// present, so it opens the file directly.
		if (!this.doesPdfExists(path, fileName) && this.isRunning) {
			JSONObject urlObj;
			try {
				urlObj = new HttpRequest()
						.getJson(BaseClass
								.getInstance()
								.buildBaseUrl(
										"_fWS/json/epaper/" + String.valueOf(epaperId)
												+ "/generateDownload"));
				// A null response only shows a toast and leaves e null, so onPostExecute resets
				// the UI and opens only a file that already exists.
				if(urlObj == null) {
					SystemInterface.showToast(eController.getContext(),
							"Fehler beim Abruf der PDF-Daten",
							Toast.LENGTH_SHORT);
				} else {
					Map<String, Object> pdfFiles = new Json()
							.decode(urlObj.toString());
					
					// Reads the nested data.absolutDownloadUrl entry from the decoded JSON map;
					// null is reported to the user as not logged in.
					String url = UtilsMap.getString("data", "absolutDownloadUrl", pdfFiles);
					
					if(url == null) {
						SystemInterface.showToast(context, context.getResources().getString(
								R.string.download_pdf_error_user_is_not_logged_in), Toast.LENGTH_LONG);
						this.e = new Exception();
					} else {
						// A malformed URL string throws MalformedURLException here, which is an
						// IOException and so gets the I/O error toast below.
						URL urlOfPdf = new URL(url);
						if(this.isRunning) {
							// isRunning is checked again because the user may have cancelled
							// during the JSON request.
							new HttpRequest().getFile(urlOfPdf.toString(), path, fileName, null, this);
						}
					}
				}
			} catch (IOException ioe) {
				this.e = ioe;
				SystemInterface.showToast(context, context.getResources().getString(
						R.string.download_pdf_error_io), Toast.LENGTH_LONG);
			} catch (Exception e) {
				this.e = e;
				this.getLogger().error(e);
				SystemInterface.showToast(context, context.getResources().getString(
						R.string.download_pdf_error), Toast.LENGTH_LONG);
			}
			
		}
	}

	private boolean doesPdfExists(String path, String fileName) {
		return new FileSystemHelper().doesFileExist(path, fileName);
	}

	private void onPostExecute() {
		// Reached when the cancel button cleared isRunning; the entry and the notification are
		// reset through the posted path.
		if(!this.isRunning) {
			this.onCancelled();
		} else {
			try {
				
				handler.post(() -> {
					
					this.resetUi();
					this.resetNotifications();
					// Success needs both no recorded error and the file on disk; the toast names
					// the file and its Download/<label_name> folder.
					if (this.e == null && this.doesPdfExists(this.path, this.fileName)) {
						SystemInterface.showToast(
								this.context,
								"Das PDF " + this.fileName + " liegt unter Download"
										+ File.separator
										+ this.context.getResources().getString(R.string.label_name)
										+ ".", Toast.LENGTH_LONG);
						new FileSystemHelper().openPdfFile(this.eController.getContext(), this.path,
								this.fileName);
					} 
				});
				
			} catch (Exception e) {
				this.getLogger().error(e);
			}
		}
		
	}

	@Override
	public void doProgess(int progress) {
		try {
			handler.post(() -> {
				
				View root = entry.getRoot();
				ProgressBar pb = (ProgressBar) root.findViewById(R.id.mProgressbar);
				pb.setIndeterminate(false);
				pb.setMax(100);
				pb.setProgress(progress);
				// Updates the notification only when progress equals the next 10 % step. Progress
				// 10 shows 10 of 100 and moves counter to 20, while 11 to 19 change only the bar.
				if (progress == counter && counter <= 100) {
					PendingIntent resumeIntent = SystemInterface
							.getPendingIntentToResumeToActivity((Activity) this.context,
									EreaderActivity.class);					
					SystemInterface.generateNotifiaction(context, idOfNotification,
							resumeIntent, "Lade PDF für "
									+ this.eController.getEpaper().getEpaperData().getEdition(),
							"Download-Prozess läuft",
							R.drawable.ic_action_download, counter, 100);
					counter = counter + 10;
				}
			});
			
		} catch (Exception e) {
			this.getLogger().error(e);
		}
		
	}
	
	/**
	 * Posts the reset because it is called both from the click listener and from the worker in
	 * onPostExecute.
	 */
	private void onCancelled() {
		try {
			handler.post(() -> {
				
				resetUi();
				this.resetNotifications();
				
			});
			
		} catch (Exception e) {
			this.getLogger().error(e);
		}
		
	}
	
	private void resetUi() {
		View root = entry.getRoot();
		UiHelperClass helper = new UiHelperClass();
		View iconView = root.findViewById(R.id.list_entry_icon);
		// Any state except GONE is restored as shown, so an icon that was INVISIBLE comes back
		// visible.
		if(this.iconVisibleState != View.GONE) {
			helper.showView(iconView);
		} else {
			helper.goneView(iconView);
		}
		ProgressBar pb = (ProgressBar) root.findViewById(R.id.mProgressbar);
		helper.hideView(pb);
		View button = root.findViewById(R.id.mButton);
		helper.hideView(button);
		TextView textCaption = (TextView) root
				.findViewById(R.id.list_entry_text);
		textCaption.setText("");
		textCaption.setText(entry.getTitle());
	}
	
	private void resetNotifications() {
		// Kill Notification
		SystemInterface.cancelNotification(this.context, this.idOfNotification);
	}

	@Override
	public Thread getThread() {
		// Returns whichever thread calls this method, not a stored reference to the worker.
		return Thread.currentThread();
	}

	@Override
	public boolean isRunning() {
		return this.isRunning;
	}

}
