package de.pelsavia.framework.utility;

/**
 * Implemented by the side that waits for a download. The download reports progress, polls
 * isRunning to stop, and may interrupt the thread from getThread.
 */
public interface ICallbackFromDownload  {
	
	/**
	 * Der Fortschritt wird an das 
	 * Download-Objekt zurückgegeben. 
	 * 
	 * @param progress
	 */
	public void doProgess(int progress);

	/**
	 * Das Download-Objekt prüft, ob der Callback sich anfordert
	 * zu beenden
	 * @return
	 */
	public boolean isRunning();

	/**
	 * Das Thread, welches auf den Download wartet, 
	 * soll in das Objekt mitgegeben werden, um es ggf.
	 * (im Fehlerfall, z.B. OutOfMemoryError) zu unterbrechen.
	 * @return
	 */
	public Thread getThread();
}
