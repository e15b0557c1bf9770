/*
 * Wraps the JDK logger named after the class; a null class gets the logger with the empty name,
 * which is the root.
 */
package com.lanteza.wms.logging;

import java.util.logging.Logger;

public class WMSLoggerFactory
{
	public static WMSLogger getLogger(Class<?> cls)
	{
		return new WMSLogger(Logger.getLogger(cls == null ? "" : cls.getName()));
	}
}
