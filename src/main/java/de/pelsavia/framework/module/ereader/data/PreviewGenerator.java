/*
 * Starts a background thread that downloads an ePaper preview image, stores a Base64 copy of it,
 * then hides the Loader and shows its toast. generate checks its inputs and shows the loader
 * before handing the work to PreviewGeneratorTask.
 */
package de.pelsavia.framework.module.ereader.data;

import de.pelsavia.framework.module.ereader.ui.Loader;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.FileSystemHelper;
import de.pelsavia.framework.utility.web.webservice.HttpRequest;

import java.io.File;

/**
 * 
 * Lädt das Previewbild eines ePapers im Hintergrund und speichert es.
 * 
 */
public class PreviewGenerator extends BasicClass {

	public void generate(String url, File preview, int ePaperId, Loader loader) {
		// A null url or null preview logs a panic and starts no thread, so the loader is neither
		// shown nor hidden.
		if (url != null && preview != null) {
			if (loader != null) {
				loader.showLoader(Loader.OpenType.PREVIEW_GENERATION);
			}
			PreviewGeneratorTask task = new PreviewGeneratorTask(url, preview,
					loader, ePaperId);
			new Thread(task).start();
		} else {
			this.getLogger().panic(
					"Konnte kein Preview generieren, da Initialisierung fehlschlug.");
		}
	}

	
	
	/**
	 * An inner, non-static class, so it can log through the enclosing PreviewGenerator.
	 */
	class PreviewGeneratorTask implements Runnable {

		private int ePaperId = 0;

		private File preview = null;

		private String url = "";

		private Loader loader = null;

		private String nameOfPreview = "";

		public PreviewGeneratorTask(String url, File preview,
				Loader loader, int ePaperId) {
			super();
			this.url = url;
			this.preview = preview;
			this.loader = loader;
			this.ePaperId = ePaperId;
			this.nameOfPreview = preview.getName();
		}

		@Override
		public void run() {

			try {
				this.storeFirstPreview(this.url, this.nameOfPreview, this.ePaperId);
			} catch (Exception e) {
				PreviewGenerator.this.getLogger().error("Fehler beim Erstellen des Previewbildes.");
				PreviewGenerator.this.getLogger().error(e);
			}
			
			// Runs even when the download failed, because the exception is caught above; it
			// encodes whatever file preview points to.
			FileSystemHelper
			.getInstance()
			.saveFileAsBase64EncodedString(preview,
					new EpaperDirFactory().getPreviewStringFile(ePaperId));

            // The loader is hidden and its toast shown after both steps, whatever their outcome.
            if (this.loader != null) {
                this.loader.hideLoader();
                this.loader.showToastToUser();
            }

        }

		private void storeFirstPreview(String pdfUrl, String nameOfPreview, int id) throws Exception {
			// Stores the download in the ePaper's data folder under the name taken from the
			// preview file.
			new HttpRequest().getFile(pdfUrl, new EpaperDirFactory().getEpaperDataPath(id), nameOfPreview, null, null);
		}
	}

}
