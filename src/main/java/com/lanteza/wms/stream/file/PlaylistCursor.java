/*
 * Holds one write control and one results object, both created with the cursor and returned on
 * each call, so settings made through a getter persist across reads.
 */
package com.lanteza.wms.stream.file;

public class PlaylistCursor
{
	private PlaylistWriteControl writeControl = new PlaylistWriteControl();
	private PlaylistReaderWriteResults writeResults = new PlaylistReaderWriteResults();

	public PlaylistWriteControl getWriteControl()
	{
		return writeControl;
	}

	public PlaylistReaderWriteResults getWriteResults()
	{
		return writeResults;
	}
}
