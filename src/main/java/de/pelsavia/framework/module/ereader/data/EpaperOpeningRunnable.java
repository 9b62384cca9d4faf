/*
 * Opens one ePaper in the eReader, using the local copy when the stored path points to an existing
 * folder and downloading it otherwise. run checks the volatile stop flag between steps and quits
 * quietly once it is set. If a local load fails, the stored folder is deleted and the user is sent
 * back to the parent activity with an error toast. Without a local copy it needs to be online; it
 * then downloads the ePaper and its thumbnails and opens the eReader. EpaperLoader and
 * EpaperDownloader get this object and poll getStatus, and success ends with stop() and the
 * callback.
 */
package de.pelsavia.framework.module.ereader.data;

import android.text.TextUtils;
import android.widget.Toast;

import de.pelsavia.framework.core.GlobalState;
import de.pelsavia.framework.core.Logger;
import de.pelsavia.framework.module.ereader.ui.EreaderFlipController;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.FileSystemHelper;
import de.pelsavia.framework.utility.ICallback;
import de.pelsavia.framework.utility.SharedPrefsController;
import de.pelsavia.framework.utility.SystemInterface;
import de.pelsavia.webapp.fnp.R;

import java.io.File;

public class EpaperOpeningRunnable extends BasicClass implements Runnable {

	private int epaperId	= 0;
	private EreaderFlipController controller = null;
	private ICallback callback = null;
	/**
	 * volatile so a stop() made on another thread is seen by the thread running run().
	 */
	private volatile boolean stop = false;

	public EpaperOpeningRunnable(EreaderFlipController controller, int epaperId, ICallback callback) {
		this.controller = controller;
		this.epaperId = epaperId;
		this.callback = callback;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() 
	{
		// loads the ePaper from local storage or from the server and opens it in the eReader
		EpaperLoader el = new EpaperLoader();		

		if (stop) {
			// stop was requested
		} else if (el.isLocalAvailable(epaperId)) {

			if (el.loadFromLocal(epaperId, controller, this)) {
				// ePaper loaded and opened
				if (stop) {
					// stop was requested
				} 
				else {
					getLogger().debug("Epaper wurde offensichtlich erfolgreich im eReader geladen");
					// After a successful open the flag is set as well, so getStatus also reports
					// true once the work is done.
					stop();
					triggerCallback();
				}
			} 
			else 
			{
				if (stop) {
					// stop was requested
				} 
				else 
				{
					getLogger().error("Obwohl das ePaper als lokalvorhanden erkannt wurde, klappt das Laden nicht. Evtl. liegen im FS kaputte Daten");
	
					String prefsFolder = SharedPrefsController.getInstance()
							.readEpaperPath(epaperId);
					File epaperDir = new File(prefsFolder);
	
					// The folder is deleted only when the stored path is non-empty and still a
					// directory; the user is sent back in either case.
					if (!TextUtils.isEmpty(prefsFolder) && new File(prefsFolder).isDirectory()) {
						getLogger()
								.panic("Das Epaper ("
										+ epaperId
										+ ") scheint kaputte Daten im ePaper-Verzeichnis ("
										+ prefsFolder
										+ ") liegen zu haben. Daher das Verzeichnis löschen.");
						// lokale Daten löschen
						FileSystemHelper.getInstance()
								.deleteFolder(epaperDir);
					}
	
					getLogger().error("Fehler beim Laden des lokalen ePapers: '"
							+ epaperId + "'");
					// Going back to the list comes before the toast, and both use the controller's
					// activity and context.
					controller.getActivity().getBackToParentActivity("");
					SystemInterface.showToast(
							controller.getContext(),
							controller.getContext().getResources()
									.getString(
											R.string.open_ePaper_error),
							Toast.LENGTH_LONG);
				}
			}
		} else {
			if (stop) {
				// stop was requested
			} 
			else 
			{
				// The online check guards only the download path; a local copy opens without a
				// connection.
				if (!GlobalState.getInstance().isOnline()) {
					// zurück zur Liste
					controller.getActivity().getBackToParentActivity("");
					
					SystemInterface.showToast(
						controller.getContext(),
						controller.getContext().getResources().getString(R.string.open_ePaper_offline),
						Toast.LENGTH_LONG);
				} 
				else
				{
					if (stop) {
						// stop was requested
					} 
					else 
					{
						// ePaper laden
						Epaper ePaper = el.getEpaper(epaperId, controller);
						
						// On a null result only the error is logged; there is no navigation, toast
						// or callback.
						if (ePaper == null) {
							getLogger().error("Fehler beim Laden des gerade heruntergeladenen ePapers: '"+ epaperId + "'");
						}
						else
						{
							if (stop) {
								// stop was requested
							} 
							else 
							{
								// Passing this lets the thumbnail loop stop between files when
								// stop() is called.
								EpaperDownloader.downloadThumbs(controller.getContext(), ePaper, this);
								
								if (stop) {
									// stop was requested
								} 
								else 
								{
									Logger.getLogger(this).info("Alle Thumbs wurden heruntergeladen - öffne nun eReader");
									new EpaperLoader().openEreader(ePaper, controller);
									stop();
									triggerCallback();
								}
							}
						}
					}
				}
			}
		}
	}
	
	private void triggerCallback() {
		if (callback != null)
		{
			// The callback gets no payload; it only signals that the ePaper was opened.
			callback.notify(null);
		}
	}

	/**
	 * trigger stop
	 */
	public void stop()
	{
		stop = true;
	}
	
	/**
	 * get stop status
	 * 
	 * @returns boolean	stopped
	 */
	public boolean getStatus()
	{
		return stop;
	}

	

}
