/*
 * Play-side handle that stores the stream given at construction and returns it; the parent never
 * changes.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

public class MediaStreamLivePlay implements IMediaStreamPlay
{
	private IMediaStream parent;

	public MediaStreamLivePlay(IMediaStream parent)
	{
		this.parent = parent;
	}

	public IMediaStream getParent()
	{
		return parent;
	}
}
