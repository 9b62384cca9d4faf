/*
 * Base for classes here that log, giving each instance its Logger.
 */
package de.pelsavia.framework.utility;

import de.pelsavia.framework.core.Logger;

public class BasicClass {

	public Logger getLogger() { return Logger.getLogger(this); }
}
