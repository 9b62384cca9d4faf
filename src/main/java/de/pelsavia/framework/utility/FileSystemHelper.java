package de.pelsavia.framework.utility;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import de.pelsavia.framework.core.Logger;
import de.pelsavia.framework.utility.web.FcmsUri;
import de.pelsavia.webapp.fnp.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.text.DecimalFormat;
import java.util.Locale;

/**
 * Stateless file helper. Failures are logged rather than thrown, so callers see empty, null, -1 or
 * 0 results instead of exceptions.
 */
public class FileSystemHelper extends BasicClass {
	
	/**
	 * Every call returns a new instance, and no state is shared between them.
	 */
	public static FileSystemHelper getInstance() {
		return new FileSystemHelper();
	}
	
	/**
	 * Schreibt einen Text in eine Datei
	 * 
	 * @param inputStream
	 * @param fileToCreate
	 */
	public void writeStringToFile(InputStream inputStream, File fileToCreate) {
		// getFilePath supplies the directory with a trailing slash, because the overload below
		// joins directory and name by plain concatenation.
		writeStringToFile(inputStream, getFilePath(fileToCreate), fileToCreate.getName());
	}
	/**
	 * Schreibt einen Text in eine Datei
	 * 
	 * @param inputStream
	 * @param directory
	 * @param nameOfFile
	 */
	public void writeStringToFile(InputStream inputStream, String directory, String nameOfFile) {
		FileOutputStream fos = null;
		
		try {
			// Inhalt des InputStreams in die Datei schreiben
			if (inputStream != null) {
				// With an empty directory or file name, nothing is written and no file is created.
				if (TextUtils.isEmpty(directory) || TextUtils.isEmpty(nameOfFile)) {
					return;
				}

				// The directory must end with a separator, e.g. "/sdcard/x/" + "a.txt"; without it
				// the name is glued onto the last folder name.
				fos = new FileOutputStream(directory + nameOfFile);

				// The whole stream is buffered in memory in 1024-byte chunks, then written in one
				// call.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int len;
				while ((len = inputStream.read(buf)) != -1) {
					baos.write(buf, 0, len);
				}
				fos.write(baos.toByteArray());

			}

		} catch (FileNotFoundException fnfe) {
			Logger.getLogger(FileSystemHelper.class).error("Fehler beim Schreiben " + fnfe);
		} catch (MalformedURLException me) {
			Logger.getLogger(FileSystemHelper.class).error("Fehler beim Schreiben " + me);
		} catch (IOException e) {
			Logger.getLogger(FileSystemHelper.class).error("Fehler beim Schreiben " + e);
		} finally {
			if (inputStream != null) {
				try {
					if (fos != null) {
						fos.close();
					}
					inputStream.close();
				} catch (IOException e) {
					Logger.getLogger(FileSystemHelper.class).error("Fehler beim Schreiben " + e);
				}
			}
		}
	}

	/**
	 * Liest ein Textdokument aus einem File aus.
	 * 
	 * @param fileToRead
	 */
	public String readStringFromFile(File fileToRead) {

		BufferedReader bfr = null;
		// Stays empty for a null or missing file and after a read error, so "" can also mean
		// failure.
		String stringFromFile = "";
		StringBuilder sb;
		String str;

		try {

			// Existiert die Datei nicht, wird ein leerer String geliefert
			if (fileToRead == null || !fileToRead.exists()) {
				return stringFromFile;
			}

			bfr = new BufferedReader(new FileReader(fileToRead));
			sb = new StringBuilder();
			while ((str = bfr.readLine()) != null) {
				// readLine drops line terminators and none are re-added, so "a\nb" comes back as
				// "ab".
				sb.append(str);
			}
			stringFromFile = sb.toString();
			bfr.close();

		} catch (FileNotFoundException fnfe) {
			Logger.getLogger(FileSystemHelper.class).error("Fehler beim Lesen " + fnfe);
		} catch (IOException e) {
			Logger.getLogger(FileSystemHelper.class).error("Fehler beim Lesen " + e);
		} finally {
			if (bfr != null) {
				try {
					bfr.close();
				} catch (IOException e) {
					Logger.getLogger(FileSystemHelper.class).error("Fehler beim Lesen " + e);
				}
			}
		}

		return stringFromFile;

	}
	/**
	 * Löscht das aktuelle Verzeichnis und alle darunterhängenden, sofern man
	 * alle Berechtigungen dazu hat.
	 * 
	 * @param fileOrFolder
	 */
	public void deleteFolder(File fileOrFolder) {
		/* Feststellen ob es die Datei ueberhaupt gibt */
		try {
			// A null or missing path only logs; nothing is thrown.
			if (fileOrFolder != null && fileOrFolder.exists()) {

				/* Wenn es ein Verzeichnis ist...... */
				if (fileOrFolder.isDirectory()) {
					/* Ordnerinhalt holen */
					if (fileOrFolder.listFiles() == null) {
						// An unreadable directory (listFiles null) is only renamed, not deleted.
						this.renameFile(fileOrFolder);
						return;
					}

					File[] ordnerInhalt = fileOrFolder.listFiles();
					// Children go first because a directory can only be deleted once it is empty.
					for (File folderContent : ordnerInhalt) {
						/* Recursiv rein nach unten */
						deleteFolder(folderContent);
					}
					/* Loeschen */
					File fileToDelete = this.renameFile(fileOrFolder);
					fileToDelete.delete();

				}

				// For a plain file this renames and then deletes; the returned path is never null.
				File fileToDelete = this.renameFile(fileOrFolder);
				if (fileToDelete != null) {
					fileToDelete.delete();
				}
			} else {
				getLogger().error("Konnte Folder/File nicht löschen");
			}

		} catch (Exception e) {
			getLogger().error(e);
		}
	}

	/**
	 * Appends the current millis to the absolute path, e.g. "/a/b" at 12345 ms becomes
	 * "/a/b12345". The new path is returned even if the rename fails.
	 */
	private File renameFile(File fileToDelete) {
		File toBeDeleted = new File(fileToDelete.getAbsolutePath()
				+ System.currentTimeMillis());
		// just to make sure..
		fileToDelete.renameTo(toBeDeleted);
		return toBeDeleted;
	}

	/**
	 * Methode zum prüfen ob Lese- und Schreibberechtigungen auf die SD Karte
	 * vorliegen
	 * 
	 * @return (boolean) Liefert false, wenn keine Berechtigungen zum beschreiben
	 *         und lesen vorhanden.
	 */
	public boolean checkReadWriteExternalStorage() {
		// Only MEDIA_MOUNTED counts as usable; read-only and every other state give false.
		boolean result = false;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// Aktuell "Mounted" (mit Rechten bestückt) - neue Daten können
			// geschrieben werden.
			result = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// Nur lesen, nicht mit Nutzbarer Berechtigung. Da hilft nur Neuinstallation
			// Bei Settings im Internal Storage usw. solte das Problem nicht auftreten.
		}
		return result;

	}

	/**
	 * Methode welche den aktuellen Wert des freien unbelegten Speicherplatzes auf der SD
	 * Karte zurückgibt.
	 * 
	 * @return
	 */
	public double getSizeOfExternalStorage() {
		// Stays -1 if StatFs fails; otherwise the free space in GB, rounded to two decimals.
		double result = -1;
		double availableMb = -1;

		try {
			StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
			// Free bytes = available blocks × block size, e.g. 1,000,000 × 4096 = 4,096,000,000
			// bytes, which gives 3.81 GB.
			double totalBlocks = statFs.getAvailableBlocks();
			double sizeOfBlocks = statFs.getBlockSize();
			availableMb = totalBlocks * sizeOfBlocks;
			result = availableMb;

			/* Runden auf GB */
			result = roundDouble(result);
		} catch (Exception e) {
			getLogger().error(e);
		}

		return result;
	}
	
	/**
	 * Methode welche den aktuellen Wert des freien unbelegten Speicherplatzes
	 * im internen Speicher zurückgibt.
	 * 
	 * @return
	 */
	public double getSizeOfInternalStorage() {
		double result = -1;
		double availableMb = -1;

		try {

			File path = Environment.getDataDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			// The cast to double makes the product double arithmetic, so it cannot overflow long.
			availableMb = (double) blockSize * availableBlocks;
			result = availableMb;

			/* Runden auf GB */
			result = roundDouble(result);

		} catch (Exception e) {
			getLogger().error(e);
		}

		return result;
	}

	/**
	 * Berechnet die aktuelle Ordnergroesse
	 * 
	 * @param dir
	 * @return Die aktuelle Ordnergroesse, -1 im Fehlerfall.
	 */
	public long getDirSize(File dir, boolean exploreSubFolders) {
		// -1 when dir is missing or not a directory, 0 for an empty one. Subfolders are left out
		// entirely when exploreSubFolders is false.
		long size = -1;
		File[] files = dir.listFiles();
		if (dir.exists() && dir.isDirectory() && files != null) {
			size = 0;
			for (File file : files) {
				if (file.isDirectory() && exploreSubFolders) {
					size += getDirSize(file, exploreSubFolders);
				} else if (!file.isDirectory()) {
					size += file.length();
				}
			}
		}
		return size;
	}

	/**
	 * Methode zum String formatieren auf Gb
	 * 
	 * @param aktMbValue
	 * @return
	 */
	private double roundDouble(double aktMbValue) {
		try {
			// The input is bytes despite the name; dividing by 1024³ gives GB.
			aktMbValue = aktMbValue / 1024 / 1024 / 1024; // auf GigaByte
															// konvertieren.

			DecimalFormat myFormatter = (DecimalFormat) DecimalFormat
					.getInstance(Locale.ENGLISH);
			// ENGLISH keeps '.' as the decimal mark for parseDouble. At 1000 GB or more the output
			// gets a ',' grouping ("1,234.00"), the parse fails, and the unrounded value is
			// returned.
			myFormatter.applyPattern("#,###,##0.00");
			String aktWertFormatted = myFormatter.format(aktMbValue);

			aktMbValue = Double.parseDouble(aktWertFormatted);

		} catch (NumberFormatException e) {
			// Ungerundeten Wert beibehalten
		}

		return aktMbValue;
	}

	/**
	 * Diese Methode speichert einen Bitmap direkt als bestimmten Pfad ab.
	 * 
	 * @param path
	 * @param bitmapToSave
	 */
	public void savePng(File path, Bitmap bitmapToSave) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			// PNG is lossless, so the quality value 90 has no effect.
			bitmapToSave.compress(Bitmap.CompressFormat.PNG, 90, out);
			// out is nulled after a successful close, so the block below closes only after an
			// exception.
			out.close();
			/*
			 * Bereits geschlossen, daher nicht erneut schliessen
			 */
			out = null;
		} catch (Exception e) {
			this.getLogger().panic(e);
		}
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
				this.getLogger().panic(e);
			}
		}
	}

	/**
	 * Liefert den Verzeichnispfad des Files mit abschliessendem Slash.
	 * 
	 * @param file
	 * @return
	 */
	public static String getFilePath(File file) {
		// A directory gives its own path plus a slash. A file gives the part up to its last "/",
		// e.g. "/sdcard/a/b.txt" becomes "/sdcard/a/". A non-existent path counts as a file.
		if (file.isDirectory()) {
			return FcmsUri.ensureTrailingSlash(file.getAbsolutePath());
		} else {
			String aktUrl = new String(file.getAbsolutePath());
			if (aktUrl.endsWith("/")) {
				return file.getAbsolutePath();
			} else {
				return FcmsUri.ensureTrailingSlash(file.getAbsolutePath().substring(0,
						file.getAbsolutePath().lastIndexOf("/")));
			}
		}
	}

	/**
	 * Returns true if the directory was created.
	 * 
	 * @param dirToCreateKonzept
	 */
	public boolean makeDir(String dirToCreateKonzept) {

		boolean result = false;
		if (!TextUtils.isEmpty(dirToCreateKonzept)) {
			File root = new File(dirToCreateKonzept);
			// mkdirs also returns false when the directory already exists.
			result = root.mkdirs();

		}

		return result;
	}
	
	/**
	 * Diese Methode liest die übergebene Datei ein und gibt das Byte-Array
	 * dieser Datei zurück. Sollte scheitern die Byte-Array-Erstellung, wird
	 * null zurück gegeben.
	 * 
	 * @param fileToRead
	 *            - die zu lesende Datei - darf nicht null sein
	 * @return
	 */
	private byte[] readFileInByteArray(File fileToRead) {
		FileInputStream inputStream = null;
		ByteArrayOutputStream outStream = null;
		byte[] fileInByte = null;
		try {
			inputStream = new FileInputStream(fileToRead);
			outStream = new ByteArrayOutputStream();

			int i;
			// do this until you meet the -1 value(= end of file).
			while ((i = inputStream.read()) != -1) {
				outStream.write(i);
			}
			fileInByte = outStream.toByteArray();
			inputStream.close();
			outStream.close();
		} catch (Exception e) {
			getLogger().error(e);
		} finally {
			/* Im Finally auch "sauber" schließen. */

			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e1) {
					getLogger().error(e1);
				}

			}
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {
					getLogger().error(e);
				}

			}
		}
		// null after any failure.
		return fileInByte;
	}

	/**
	 * Diese Methode nimmt die übergebene source-File und speichert sie als
	 * Base64-String in das result-File ab.
	 * 
	 * @param source
	 *            - das zu lesende File - darf nicht null sein.
	 * @param result
	 *            - das File, in welches die Base64-String-Bytes des source-Files
	 *            gespeichert wird.
	 */
	public void saveFileAsBase64EncodedString(File source, File result) {

		if (source != null && result != null) {

			/* FileToByteArray */
			byte[] byteFile = this.readFileInByteArray(source);

			if (byteFile == null) {
				getLogger().error(
						"Konnte File nicht als String (Base64) speichern - array war null.");
			} else {
				// Base64.DEFAULT breaks the output into lines; the characters are ASCII, so
				// getBytes keeps them unchanged.
				String encodedFileBasdedBase64 = Base64.encodeToString(
						byteFile, Base64.DEFAULT);

				InputStream inputStream = new ByteArrayInputStream(
						encodedFileBasdedBase64.getBytes());

				this.writeStringToFile(inputStream, result);

			}

		} else {
			getLogger().panic(
					"Konnte File nicht als String (Base64) speichern- source oder result war null.");
		}

	}

	/**
	 * Diese Methode ermittelt alle File-Objekte im übergebenen Pfad und
	 * sortiert diese in der Reihenfolge ihres Namens auf. Der Verzeichnispfad
	 * darf nicht null und nicht leer sein.
	 * 
	 * @param myPathToFiles
	 *            - der Pfad zu den Files.
	 * @return
	 */
	public File[] getSortedThumbFileList(String myPathToFiles) {
		// Stays null for a null or empty path and when the path is not a directory or cannot be
		// listed.
		File[] sortedList = null;

		if (myPathToFiles != null && !myPathToFiles.isEmpty()) {

			File directory = new File(myPathToFiles);

			File[] unSortedfiles = directory.listFiles();
			if (directory.isDirectory() && unSortedfiles != null) {
				sortedList = new File[unSortedfiles.length];
				for (int i = 0; i < unSortedfiles.length; i++) {
					// Every entry must be named "<n>.jpg" with n running from 1 to the file count,
					// e.g. "3.jpg" lands at index 2. Other names or out-of-range numbers throw
					// here uncaught.
					int resultInt = Integer.valueOf(unSortedfiles[i].getName()
							.split(".jpg")[0]);

					sortedList[resultInt - 1] = unSortedfiles[i];
				}

			} else {
				getLogger().panic(
						"Thumb-Folder wurde nicht als Directory erkannt: "
								+ myPathToFiles);
			}

		}

		return sortedList;
	}

	/**
	 * Diese Methode errechnet die Anzahl der Files im übergebenen Verzeichnis.
	 * Der Pfad darf nicht null oder leer sein.
	 * 
	 * @param pathToDir
	 * @return
	 */
	public int getFileNumberInDir(String pathToDir) {
		// 0 for an empty directory and for every error. Subdirectories are counted as entries.
		int result = 0;
		if (pathToDir != null && !pathToDir.isEmpty()) {
			try {
				File file = new File(pathToDir);
				if (!file.exists()) {
					getLogger()
							.error("Konnte keine Dateianzahl im Dir berechnen, da File nicht vorhanden war.");
				} else if (!file.isDirectory()) {
					getLogger()
							.error("Konnte keine Dateianzahl im Dir berechnen, da File kein Directory ist");
				} else {
					result = file.listFiles().length;
				}
			} catch (Exception e) {
				getLogger().error(e);
			}
		} else {
			getLogger()
					.error("Konnte keine Dateianzahl im Dir berechnen, da mit dem Pfad etwas nicht stimmt.");
		}
		return result;
	}
	
	/**
	 * Diese Methode schaut im übergebenen Pfad nach der pdf-Datei und startet
	 * die Anzeige.
	 * 
	 * @param context 
	 * @param localPath
	 * @param fileName
	 */
	public void openPdfFile(Context context, String localPath, String fileName) {
		if (localPath != null && fileName != null) {
			try {

				File pdfFile = new File(localPath, fileName);
				Intent i = new Intent();
				i.setAction(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.fromFile(pdfFile), "application/pdf");
				// NEW_TASK lets this start from a non-Activity context.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			} catch (ActivityNotFoundException e) {
				SystemInterface.showToast(
						context,
						context.getResources().getString(
								R.string.open_pdf_error), Toast.LENGTH_LONG);
				getLogger().error(e);
			}
		}

	}

	/**
	 * Diese Methode prüft, ob das übergebene FileObject exisiert.
	 * @param dirName
	 * @param fileName
	 * @return
	 */
	public boolean doesFileExist(String dirName, String fileName) {
		boolean result = false;
		if (dirName != null && fileName != null) {
			File f = new File(dirName, fileName);
			if (f != null && f.exists()) {
				result = true;
			}
		}
		return result;
	}
}
