/*
 * Wraps a java.util.logging Logger: debug maps to FINE, info to INFO, and error to SEVERE with the
 * throwable attached.
 */
package com.lanteza.wms.logging;

import com.lanteza.wms.stream.IMediaStream;

import java.util.logging.Level;
import java.util.logging.Logger;

public class WMSLogger
{
	private Logger logger;

	public WMSLogger(Logger logger)
	{
		this.logger = logger;
	}

	public boolean isDebugEnabled()
	{
		// Callers can test this before building a costly debug string.
		return logger.isLoggable(Level.FINE);
	}

	public void debug(String message)
	{
		logger.fine(message);
	}

	public void info(String message)
	{
		logger.info(message);
	}

	public void error(String message, Throwable t)
	{
		logger.log(Level.SEVERE, message, t);
	}

	public void info(String message, IMediaStream stream, String event, String category, int status, String context)
	{
		// Joins the event fields with single spaces and prefixes the message only when it is
		// non-null; the stream must be non-null because its name is read. For example, a null
		// message gives "play stream 200 ctx name".
		logger.info((message == null ? "" : message + " ") + event + " " + category + " " + status + " " + context + " " + stream.getName());
	}
}
