/*
 * Heap reports memory figures as text. logHeap writes native-heap and JVM-heap figures to the
 * debug log, tagged with the caller's class name, while the getters each return one figure. Every
 * figure is divided by 1048576 to turn bytes into megabytes, then formatted by getFormatter.
 * getTotalRamSize takes its byte count from getTotalMemory, which reads the first line of
 * /proc/meminfo.
 */
package de.pelsavia.framework.utility;

import android.os.Debug;

import de.pelsavia.framework.core.Logger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;

public class Heap {

	public void logHeap(Class clazz) {
		// Native heap size and its free part are converted to megabytes, so 8388608 bytes becomes
		// 8.00.
		Double available = new Double(Debug.getNativeHeapSize()) / 1048576.0;
		Double free = new Double(Debug.getNativeHeapFreeSize()) / 1048576.0;
		DecimalFormat df = getFormatter();


		getLogger().debug(
				"Memory - debug. =================================");
		getLogger().debug(
				"debug.heap native: allocated " + getAllocatedNativeHeap() + " MB of "
						+ df.format(available) + " MB (" + df.format(free)
						+ " MB free) in ["
						+ clazz.getName().replaceAll("com.myapp.android.", "")
						+ "]");
		// totalMemory is the heap the JVM has reserved so far, maxMemory is its upper limit, and
		// freeMemory is the unused part of the reserved heap.
		getLogger().debug(
				"debug.memory: allocated: "
						+ df.format(new Double(Runtime.getRuntime()
								.totalMemory() / 1048576.0))
						+ " MB of "
						+ df.format(new Double(Runtime.getRuntime().maxMemory() / 1048576.0))
						+ " MB ("
						+ df.format(new Double(Runtime.getRuntime().freeMemory() / 1048576.0))
						+ "MB free)");

	}
	
	public String getAllocatedNativeHeap(){
		Double allocated = new Double(Debug.getNativeHeapAllocatedSize())
		/ new Double((1048576));
		DecimalFormat df = getFormatter();
		return df.format(allocated);
		
	}

	/**
	 * Methode zum ermitteln des tatsächlich vorhandenen RAM auf dem
	 * aktuellen Device
	 * @return
	 */
	public String getTotalRamSize() {
		
		long totalRam = getTotalMemory();
		
		// When getTotalMemory fails it gives -1, which turns into a tiny negative value here
		// rather than a real size.
		Double totalRamInMb = new Double(totalRam) / 1048576.0;
		
		DecimalFormat df = getFormatter();
		return df.format(totalRamInMb);
	}
	
	/**
	 * Methode zum Rückgabe des gemappten RAM auf dem Device,
	 * anders als bei der Methode getTotalRamSize wird hier nur der 
	 * maximal fuer die App verfuegbare Speicher berechnet.
	 * @return
	 */
	public String getTotalAppRamSize(){
		Double totalInMb =  Runtime.getRuntime().maxMemory() / 1048576.0;
		DecimalFormat df = getFormatter();
		return df.format(totalInMb);
	}
	

	private DecimalFormat getFormatter() {
		// The default locale decides the separators, so 1536.5 prints as "1,536.50" under an
		// English locale; output always has exactly two decimals.
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);
		df.setMinimumFractionDigits(2);
		return df;
	}
	
	/**
	 * Methode welche den verfügbaren RAM (RamSize eines Devices) ermittelt
	 * @return
	 */
	private long getTotalMemory() {
	    String memInfoPath = "/proc/meminfo";// 系统内存信息文件
	    String firstLine;
	    String[] arrayOfString;
	    long initial_memory = -1;

	    try {
	        FileReader localFileReader = new FileReader(memInfoPath);
	        BufferedReader localBufferedReader = new BufferedReader(
	        		localFileReader, 8192);
	        firstLine = localBufferedReader.readLine();// 读取meminfo第一行，系统总内存大小

	        // The first line looks like "MemTotal: 2048000 kB", so index 1 holds the kilobyte
	        // count; 2048000 times 1024 gives 2097152000 bytes.
	        arrayOfString = firstLine.split("\\s+");

	        initial_memory = Integer.valueOf(arrayOfString[1]).intValue() * 1024L;// 获得系统总内存，单位是KB，乘以1024转换为Byte
	        localBufferedReader.close();

	    } catch (IOException e) {
	        initial_memory = -1;
	    }
	    return initial_memory;
	}
	
	/**
	 * Logger
	 * @return
	 */
	private static Logger getLogger() {
		return Logger.getLogger(Heap.class);
	}
	
}
