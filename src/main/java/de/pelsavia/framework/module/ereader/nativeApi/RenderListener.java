/*
 * Callbacks for a page's background render start and end and its high-quality render start.
 */
package de.pelsavia.framework.module.ereader.nativeApi;

public interface RenderListener {
	void onBackgroundRenderStart(PageDescriptor pageDescriptor);
	void onBackgroundRenderEnd(PageDescriptor pageDescriptor);
	void onHQRenderStart(PageDescriptor pageDescriptor);
}
