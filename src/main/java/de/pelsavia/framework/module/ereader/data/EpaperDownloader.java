/*
 * Downloads an ePaper's configuration and its numbered thumbnail and PDF files into per-ePaper
 * folders whose paths come from EpaperDirFactory. start fetches the AndroidConfig JSON, recreates
 * the ePaper folder, stores the JSON plus a download timestamp there, and builds the Epaper from
 * that JSON. The static download methods then fetch files named 1.jpg, 2.jpg and so on, and skip
 * any that already exist, so a later run fetches only the files that are still missing. The
 * Context-based thumbnail download reports progress to a ProgressBar and stops when the
 * EpaperOpeningRunnable reports a stop; the list-based methods poll the current thread's interrupt
 * flag instead.
 */
package de.pelsavia.framework.module.ereader.data;

import android.app.Activity;
import android.content.Context;
import android.widget.ProgressBar;

import de.pelsavia.framework.core.Logger;
import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.FileSystemHelper;
import de.pelsavia.framework.utility.web.webservice.FcmsWebservice;
import de.pelsavia.framework.utility.web.webservice.HttpRequest;
import de.pelsavia.webapp.fnp.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Klasse mit der Aufgabe das ePaper und dessen Thumbnail-Seiten herunterzuladen
 */
public class EpaperDownloader extends BasicClass 
{
	
	/**
	 * Read only by start, to find the eReader base path; the static methods build instances with a
	 * null context just to reach the progress bar helpers.
	 */
	private Context context;
	
	public EpaperDownloader(Context context) {
		this.context = context;
	}

	/**
	 * ePaper komplett herunterladen
	 * @param ePaperId
	 * @return
	 */
	public Epaper start(int ePaperId) 
	{
		// Stays null on every failure path (bad id, failed request, folders not created, Epaper
		// not loadable), so callers treat null as the one error signal.
		Epaper ePaper = null;
		
		
		if (ePaperId <= 0) 
		{
			getLogger().error("ePaperId fehlerhaft)");
		}
		else
		{
			FcmsWebservice ws = new FcmsWebservice();
			HttpRequest req = new HttpRequest();
			
			String url = ws.buildUrl("epaper", "AndroidConfig", String.valueOf(ePaperId));
			
			JSONObject androidConfig = req.getJson(url);
			if (androidConfig == null)
			{
				getLogger().error("Abfrage der androidConfig (ePaperId " + ePaperId + ") fehlerhaft");
			}
			else 
			{
				// eReader Base path auslesen und setzen
				EpaperDirFactory edf = new EpaperDirFactory();
				// Stored on the shared BaseClass singleton before any ePaper folder path below is
				// resolved.
				BaseClass.getInstance().setEreaderBasePath(edf.findEreaderBasePath(context));
				
				EpaperDirFactory dirs = new EpaperDirFactory();
				
				// ePaper Verzeichnis neu erstellen
				File ePaperDir = new File(new EpaperDirFactory().getEpaperBasePath(ePaperId));
				// Wiping the folder first matters because the download methods skip any file that
				// already exists, so old thumbnails or PDFs would otherwise survive a fresh
				// download.
				FileSystemHelper.getInstance().deleteFolder(ePaperDir);
				
				// ePaper Basis Verzeichnisse anlegen
				if (!dirs.createFolders(ePaperId))
				{
					getLogger().error("Verzeichnisse konnte nicht angelegt werden");
				}
				else
				{
					// Daten in FS hinterlegen
					InputStream androidConfigInputStream = new ByteArrayInputStream(androidConfig.toString().getBytes());
					
					Date date = new Date();
					// The timestamp is written as decimal milliseconds since the epoch.
					InputStream currentTimestampInputStream = new ByteArrayInputStream(String.valueOf(date.getTime()).getBytes());
					
					// Both files are written before Epaper.loadEpaper runs, so they stay on disk
					// even if loading then fails.
					FileSystemHelper.getInstance().writeStringToFile(androidConfigInputStream, dirs.getEpaperJson(ePaperId));	
					FileSystemHelper.getInstance().writeStringToFile(currentTimestampInputStream, dirs.getEpaperTimestamp(ePaperId));	
					
					// ePaper erstellen
					ePaper = Epaper.loadEpaper(ePaperId, androidConfig);	
					if (ePaper == null)
					{
						getLogger().error("Fehler beim Laden des ePaper " + ePaperId);
					}
				}
			}
		}

		return ePaper;
	}

	
	/**
	 * Thumbnails des ePapers herunterladen
	 * @param context
	 * @param ePaper
	 * @param epaperOpeningRunnable
	 */
	protected static void downloadThumbs(Context context, Epaper ePaper, EpaperOpeningRunnable epaperOpeningRunnable)
	{
		// Missing arguments only log and return without downloading anything.
		if (ePaper == null || context == null || epaperOpeningRunnable == null) 
		{
			Logger.getLogger(EpaperDownloader.class).panic("Abbruch Thumbs Download: ePaper -> " + ePaper + "; context -> " + context);
		}
		else if (epaperOpeningRunnable.getStatus())
		{
			Logger.getLogger(EpaperDownloader.class).debug("Download-Vorgang der Thumbs wurde unterbrochen");
		}
		else
		{ 
			int ePaperId 		= ePaper.getId();
			EpaperDirFactory ed = new EpaperDirFactory();
			
			// Requires context to be an Activity; if the view is not found the bar is null, and
			// both progress helpers then do nothing.
			ProgressBar progressBar = (ProgressBar) ((Activity) context).findViewById(R.id.progresBar_epaper_dialog);
			
			
			// Anzahl bereits vorhandener Thumbs ermitteln, um Progressbarzu befuellen
			int numberOfAvailableThumbs = 0;
			try {
				// listFiles returns null for a missing folder, so the exception is caught and the
				// count stays 0; with 5 of 20 thumbnails on disk the bar starts at 5 of 20.
				numberOfAvailableThumbs = new File(ed.getEpaperThumbnailDir(ePaper.getId())).listFiles().length;
			} catch (final Exception e) {
				Logger.getLogger(EpaperDownloader.class).error("Fehler beim Auslesen der Thumns-Anzahl: ePaper-id -> " + ePaperId);
			}

			
			// Progressbar initialisieren
			int maximumNumberOfThumbs = ePaper.getEpaperData().getThumbUrl().size();
			// A throwaway instance is needed only because the progress helpers are instance
			// methods.
			new EpaperDownloader(null).initProgressbar(progressBar, numberOfAvailableThumbs, maximumNumberOfThumbs);
			
			// Alle Thumbs herunterladen oder Fortschritt ignorieren
			for (int i = 1; i <= ePaper.getEpaperData().getThumbUrl().size(); i++) 
			{
				// The stop flag is checked before each file, so a stop request ends the loop after
				// the current download at the latest.
				if (epaperOpeningRunnable.getStatus() )
				{
					Logger.getLogger(EpaperDownloader.class).debug("Download-Vorgang der Thumbs wurde unterbrochen");
					return;
				}
				else
				{
					// Kopie des Zaehlers fuer die Verwendung im Runnable
					final int innerCounter = i;
					
					String url = ePaper.getEpaperData().getThumbUrl().get(i);
					// Files are named by the 1-based counter, e.g. i = 3 gives 3.jpg, the same
					// naming getFiles uses when starting at 1.
					File thumb = new File(ed.getEpaperThumbnailDir(ePaperId), String.valueOf(i) + ".jpg");
					
					if (thumb.exists())
					{
						// Progress is set to the list position, not incremented, so an existing
						// file moves the bar just like a fresh download.
						new EpaperDownloader(null).changeStatusProgressBar(progressBar, innerCounter);
					}
					else
					{
						try {
							new HttpRequest().getFile(url,
										ed.getEpaperThumbnailDir(ePaperId),
										String.valueOf(i) + ".jpg",
										null, null);
							// Reached only when getFile returned without throwing; a failed
							// download is logged and the bar does not move for that position.
							new EpaperDownloader(null).changeStatusProgressBar(progressBar, innerCounter);
						} catch (final Exception e) {
							Logger.getLogger(EpaperDownloader.class).error("Konnte File nicht herunterladen: " + 
							url + " Exception: " + e);
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Thread.isInterrupted does not clear the interrupt flag, so getFiles sees the same interrupt
	 * state on each of its checks.
	 */
	public static void downloadThumbs(int ePaperId, List thumbUrls)
	{
		if (thumbUrls == null) 
		{
			Logger.getLogger(EpaperDownloader.class).panic("Abbruch Thumbs Download: Grund: thumbUrls -> " + thumbUrls + " vom ePaper mit der Id: " + ePaperId);
		}
		else if (Thread.currentThread().isInterrupted())
		{
			Logger.getLogger(EpaperDownloader.class).debug("Download-Vorgang der Thumbs wurde unterbrochen");
		}
		else
		{ 
			EpaperDirFactory dirFactory = new EpaperDirFactory();
			File dir = new File(dirFactory.getEpaperThumbnailDir(ePaperId));
			
			getFiles(dir, thumbUrls, 1, "jpg");
		}
	}
	
	
	/**
	 * Same flow as the list-based thumbnail download, but the files land in the PDF folder as
	 * 1.pdf, 2.pdf and so on.
	 */
	public static void downloadPdfFiles(int ePaperId, List thumbUrls)
	{
		if (thumbUrls == null) 
		{
			Logger.getLogger(EpaperDownloader.class).panic("Abbruch Thumbs Download: Grund: thumbUrls -> " + thumbUrls + " vom ePaper mit der Id: " + ePaperId);
		}
		else if (Thread.currentThread().isInterrupted())
		{
			Logger.getLogger(EpaperDownloader.class).debug("Download-Vorgang der Thumbs wurde unterbrochen");
		}
		else
		{ 
			EpaperDirFactory dirFactory = new EpaperDirFactory();
			File dir = new File(dirFactory.getEpaperPdfDir(ePaperId));
			
			getFiles(dir, thumbUrls, 1, "pdf");
		}
	}

	
	/**
	 * Zieldatei und Downloaddir erstellen, Endung vorgeben, Datei herunterladen
	 * 
	 * @param dir
	 * @param thumbUrls
	 * @param fileCounter
	 * @param endung
	 */
	private static void getFiles(File dir, List thumbUrls, int fileCounter, String endung) 
	{
		// fileCounter advances on every path (bad entry, existing file, any download attempt), so
		// the name stays tied to the list position: starting at 1, index 0 gives 1.jpg and index 4
		// gives 5.jpg.
		for (int i = 0; i < thumbUrls.size(); i++) 
		{
			String url = "";
			
			if (Thread.currentThread().isInterrupted())
			{
				Logger.getLogger(EpaperDownloader.class).debug("Download-Vorgang der Thumbs wurde unterbrochen");
				return;
			}
			else
			{
				try {
					url = (String) thumbUrls.get(i);
				} catch (final ClassCastException e) {
					// A non-String entry only skips its file number; later entries keep their own
					// numbers.
					Logger.getLogger(EpaperDownloader.class).error("Abbruch Thumbs Download: Grund: + " + e.getClass() + ", Url -> " + thumbUrls.get(i));
					fileCounter++;
					continue;
				} 
				
				File next = new File(dir.getAbsolutePath(), fileCounter + "." + endung);
				Logger.getLogger(EpaperDownloader.class).debug("next: " + next.getAbsolutePath());
				
				
				if (next.exists()) 
				{
					Logger.getLogger(EpaperDownloader.class).debug("File war vorhanden");
					fileCounter++;
					continue;
				} else {
					try {
						HttpRequest req = new HttpRequest();
						// A failed download is only logged; since the skip check tests existence,
						// that number is fetched again on the next call.
						req.getFile((String) thumbUrls.get(i), dir.getAbsolutePath(),
								fileCounter + "." + endung, null, null);
					} catch (final Exception e) {
						Logger.getLogger(EpaperDownloader.class).error("Konnte File nicht herunterladen: " + 
								url + " Exception: " + e);
					}
				}
	
				fileCounter++;
			}
		}
	}
	
	
	private void changeStatusProgressBar(final ProgressBar progressBar, final int progress) {
		if (progressBar != null) {
			// post queues the update on the view's UI thread, so this can be called from the
			// download thread.
			progressBar.post(new Runnable() {
				public void run() {
					progressBar.setProgress(progress);
				}
			});
		}
	}
	
	
	private void initProgressbar(final ProgressBar progressBar, final int startValue, final int maxValue) {
		if (progressBar != null) {
			progressBar.post(new Runnable() {
				public void run() 
				{
					// Setting the maximum before the start value lets ProgressBar clamp startValue
					// against the new maximum rather than the old one.
					progressBar.setIndeterminate(false);
					progressBar.setProgress(0);
					progressBar.setMax(maxValue);
					progressBar.setProgress(startValue);
				}
			});
		}
	}
	

}
