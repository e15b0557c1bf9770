/*
 * Holds one write listener, created with the session and returned on every call.
 */
package com.lanteza.wms.rtp.model;

public class RTPSession
{
	private RTPWriteListener writeListener = new RTPWriteListener();

	public RTPWriteListener getRTPWriteListener()
	{
		return writeListener;
	}
}
