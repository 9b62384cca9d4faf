package de.pelsavia.framework.module.ereader.data;

import android.text.TextUtils;

import de.pelsavia.framework.module.ereader.ui.EreaderFlipController;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.SharedPrefsController;

import java.io.File;

/**
 * Laedt ePaper lokal oder vom Server und oeffnet sie im eReader
 */
public class EpaperLoader extends BasicClass
{
	
	/**
	 * Liegt ein ePaper im lokalen Filesystem vor?
	 * @param ePaperId
	 * @return boolean
	 */
	public boolean isLocalAvailable(int ePaperId)
	{
		// Returns false for ids that are not positive. It only checks that the stored path is an
		// existing directory; its contents are not examined.
		boolean available = false;
		
		if (ePaperId <= 0)
		{
			getLogger().panic("epaperId ist ungültig: '" + ePaperId + "'");
		}
		else
		{
			String folder = SharedPrefsController.getInstance().readEpaperPath(ePaperId);

			
			if (TextUtils.isEmpty(folder)) {
				getLogger().debug("Das ePaper (" + ePaperId + ") hat einen leeren Pfad in den Prefs stehen");
			}
			else
			{
				
				File epaperDir = new File(folder);
				
				if (!epaperDir.isDirectory()) {
					getLogger().debug("Das Verzeichnis (" + epaperDir.getAbsolutePath() + ") des ePaper ist nicht vorhanden");
				}
				else
				{
					getLogger().debug("Das ePaper (" + ePaperId + ") liegt im FS bereits (" + epaperDir.getAbsolutePath() + ")");
					available = true;
				}
			}
		}
		
		return available;
	}


	
	/**
	 * in den Prefs steht offensichtlich schon ein Pfad zu einem ePaper, von dem nun alle Daten geladen werden sollen
	 * 
	 * @param ePaperId
	 * @param ereader
	 * @param epaperOpeningRunnable	damit man auf kill überprüfen kann
	 * @return
	 */
	public boolean loadFromLocal(final int ePaperId, final EreaderFlipController ereader, final EpaperOpeningRunnable epaperOpeningRunnable)
	{
		// Returns false when the runnable is null or stopped, the id is invalid, loading fails or
		// stop was requested during the thumbnail download. ereader must not be null.
		boolean worked = false;
		getLogger().debug("loadFromLocal(" + ePaperId + ")");
		
		if (epaperOpeningRunnable == null || epaperOpeningRunnable.getStatus()) {
			// kill command
		}
		else
		{ 
			// Fehlerbehandlung
			if (ePaperId <= 0)
			{
				getLogger().panic("epaperId ist ungültig: '" + ePaperId + "'");
			}
			else
			{
				// ePaper laden
				Epaper ep = Epaper.loadEpaper(ePaperId);
				// Fetches only the thumbnails missing from disk. A null ep is logged and ignored
				// there.
				EpaperDownloader.downloadThumbs(ereader.getActivity(), ep, epaperOpeningRunnable);
				
				if (ep == null) {
					getLogger().error("Fehler beim Laden von Epaper " + ePaperId);
				} 
				else
				{
					// Checked again because the thumbnail download can take long.
					if (epaperOpeningRunnable.getStatus()) {
						// kill command
					}
					else
					{
						openEreader(ep, ereader);
						worked = true;
					}
				}
			}
		}

		return worked;
	}
	

	
	/**
	 * Nicht lokal vorhandene ePaper vom Server runterladen
	 * @param ePaperId
	 * @param ereader
	 * @return
	 */
	public Epaper getEpaper(int ePaperId, EreaderFlipController ereader)
	{
		// Returns null when the download or loading fails.
		EpaperDownloader ltd = new EpaperDownloader(ereader.getActivity());
		Epaper ep = ltd.start(ePaperId);
		
		return ep;
	}

	
	
	/**
	 * ePaper im eReader öffnen
	 * 
	 * @param ePaper
	 * @param ereader
	 * @return
	 */
	public boolean openEreader(Epaper ePaper, EreaderFlipController ereader)
	{
		boolean worked = true;
		
		try {
			// EpaperController 
			EpaperController epaperController = new EpaperController(ePaper, ereader.getActivity());
			// The ePaper needs the back reference to its controller before the eReader opens.
			epaperController.getEpaper().setEpaperController(epaperController);
			epaperController.setMcurrent(1);
			
			// in ereader setzen
			ereader.setEpaperController(epaperController);
			// Opened last, once the controller is fully set up. Any exception leads to a false
			// return.
			ereader.openEreader();
		} catch (NullPointerException e) {
			getLogger().panic(e);
			worked = false;
		} catch (Exception e) {
			getLogger().panic(e);
			worked = false;
		}
		
		return worked;
	}

}
