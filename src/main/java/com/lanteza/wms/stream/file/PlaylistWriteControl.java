/*
 * Holds the maximum timecode a read may reach, 0 until set.
 */
package com.lanteza.wms.stream.file;

public class PlaylistWriteControl
{
	private long maxTC = 0;

	public long getMaxTC()
	{
		return maxTC;
	}

	public void setMaxTC(long maxTC)
	{
		this.maxTC = maxTC;
	}
}
