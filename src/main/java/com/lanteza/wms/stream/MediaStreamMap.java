/*
 * Name-keyed registry of streams. Adding a stream whose name is already present replaces the
 * earlier one, and an unknown name yields null.
 */
package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

public class MediaStreamMap
{
	private Map<String, IMediaStream> streams = new HashMap<String, IMediaStream>();

	public IMediaStream getStream(String name)
	{
		return streams.get(name);
	}

	public void addStream(IMediaStream stream)
	{
		streams.put(stream.getName(), stream);
	}
}
