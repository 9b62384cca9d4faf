/*
 * Process-wide throttling keyed by string ids, which stores each id's last call time from
 * SystemClock.elapsedRealtime. runFirst runs a task at once unless the same id was seen less than
 * delay ms earlier. runLast defers the task and runs only the last call of a burst. Both methods
 * share lastCalls.
 */
package de.pelsavia.framework.module.ereader.ui;

import android.os.Handler;
import android.os.SystemClock;

import java.util.HashMap;

public class EventOmitter {
	
	private static EventOmitter instance = null;
	
	private HashMap<String,Long> lastCalls = null;
	private Handler handler = null;
	
	private EventOmitter() {
		lastCalls = new HashMap<String,Long>();
		handler = new Handler();
	}
	
	public static EventOmitter get() {
		if(instance==null) {
			instance = new EventOmitter();
		}
		return instance;
	}
	
	public boolean runFirst(String id, Runnable r, long delay) {
		boolean executed = false;
		Long last = lastCalls.get(id);
		Long current = SystemClock.elapsedRealtime();
		if(last==null || current-last >= delay) {
			executed = true;
			r.run();
		}
		// The timestamp is updated even when the task was skipped. With delay 300 and calls at 0,
		// 200 and 400, only the first call runs: 200-0 and 400-200 are both below 300.
		lastCalls.put(id, current);
		return executed;
	}
	
	public void runLast(final String id, final Runnable r, final long delay) {
		long newTime = SystemClock.elapsedRealtime();
		lastCalls.put(id,newTime);
		
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				Long pastTime = lastCalls.get(id);
				long me = SystemClock.elapsedRealtime();
				if(pastTime!=null && me-pastTime >= delay) {
					r.run();
					lastCalls.put(id, SystemClock.elapsedRealtime());
				}
			}
		}, 10 + delay); // Addiere 10 Millisekunden für Rechnen und handeln.
	}
	
	public void clear() {
		instance.lastCalls.clear();
	}

}
