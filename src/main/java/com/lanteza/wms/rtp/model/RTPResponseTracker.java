/*
 * Counts the bytes of one queued response, the expected size and the amount sent so far, and
 * carries a free-form info map. The counters are package-private so RTPWriteListener can update
 * them.
 */
package com.lanteza.wms.rtp.model;

import java.util.HashMap;
import java.util.Map;

public class RTPResponseTracker
{
	long size = 0;
	long sent = 0;
	private Map<String, Object> info = new HashMap<String, Object>();

	public long getSize()
	{
		return size;
	}

	public long getSent()
	{
		return sent;
	}

	public void putInfo(String key, Object value)
	{
		info.put(key, value);
	}

	public Object getInfo(String key)
	{
		return info.get(key);
	}
}
