/*
 * Play-side handle whose only operation returns the stream it belongs to.
 */
package com.lanteza.wms.stream;

public interface IMediaStreamPlay
{
	public IMediaStream getParent();
}
