/*
 * Maps GestureDetector events to two page callbacks: a confirmed single tap calls setPageClick and
 * a double tap calls setPageDoubleTap. Both return true even when the callback is null, so the
 * gesture counts as consumed either way.
 */
package de.pelsavia.framework.module.ereader.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class ClickAndDoubleClickListener extends GestureDetector.SimpleOnGestureListener {

	public interface ClickAndDoubleClickCallback {
		
		public void setPageClick(MotionEvent e);
		
		public void setPageDoubleTap(MotionEvent e);
		
	}
	
	ClickAndDoubleClickCallback callback = null;

	public ClickAndDoubleClickListener(ClickAndDoubleClickCallback callback) {
		this.callback = callback;
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		if(callback!=null) {
			callback.setPageDoubleTap(e);
		}
		
		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		if(callback!=null) {
			callback.setPageClick(e);
		}
		
		return true;
	}

}
