/*
 * Reads FLV tags in order from a file into AMF packets. The constructor checks the signature and
 * finds the first tag from the header size. writePackets reads tags up to a maximum timecode and
 * advances an offset and sequence counter, which getStreamPosition and setStreamPosition copy out
 * and back. getDuration reads the timestamp of the last tag.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

public class MediaReaderFLV implements IMediaReader
{
	/**
	 * Byte offset of the next unread tag and the seq that tag will receive.
	 */
	private static class StreamPosition implements IMediaReaderStreamPosition
	{
		long offset;
		long seq;
	}

	private RandomAccessFile file;
	private StreamPosition position = new StreamPosition();

	public MediaReaderFLV(String path) throws IOException
	{
		file = new RandomAccessFile(path, "r");
		// Needs at least the 9-byte header plus the first 4-byte previous-tag size. The file is
		// closed before throwing so the handle is not left open.
		if(file.length() < 13 || file.read() != 'F' || file.read() != 'L' || file.read() != 'V')
		{
			file.close();
			throw new IOException(path + " is not an FLV file");
		}
		file.seek(5);
		// The header size at bytes 5 to 8, plus 4 for the zero previous-tag size, gives the first
		// tag's offset: a 9-byte header puts it at 13.
		position.offset = file.readInt() + 4;
	}

	private long readTimecode() throws IOException
	{
		int timestamp = file.readInt();
		// An FLV timestamp is 24 bits followed by an extended high byte; rotating right by 8 moves
		// that byte to the top. Bytes 00 00 28 00 read as 0x2800 give 40, and the mask keeps the
		// result unsigned.
		return ((timestamp >>> 8) | (timestamp << 24)) & 0xFFFFFFFFL;
	}

	public long getDuration() throws IOException
	{
		file.seek(file.length() - 4);
		// The last 4 bytes hold the full size of the last tag, and stepping back that far from the
		// end lands 4 bytes into that tag, exactly at its timestamp. For example, the size is 21
		// for an 11-byte header and 10 bytes of data. writePackets seeks before every read, so
		// moving the pointer here is harmless.
		file.seek(file.length() - file.readInt());
		return readTimecode();
	}

	public IMediaReaderStreamPosition getStreamPosition()
	{
		StreamPosition streamPosition = new StreamPosition();
		streamPosition.offset = position.offset;
		streamPosition.seq = position.seq;
		return streamPosition;
	}

	public void setStreamPosition(IMediaReaderStreamPosition streamPosition)
	{
		// Accepts only positions made by this class; any other implementation throws
		// ClassCastException.
		StreamPosition savedPosition = (StreamPosition)streamPosition;
		position.offset = savedPosition.offset;
		position.seq = savedPosition.seq;
	}

	public void writePackets(List<AMFPacket> packets, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeBuffer, IMediaStream stream)
	{
		try
		{
			// Reads only while a whole 11-byte tag header remains, and stops at end of file.
			while(position.offset + 11 <= file.length())
			{
				file.seek(position.offset);
				int typeSize = file.readInt();
				long timecode = readTimecode();
				// A tag past the limit stays unread and the offset is unchanged, so the next call
				// starts with it.
				if(timecode > writeControl.getMaxTC())
					break;
				// The high byte holds the tag type in its low 5 bits, and the low 24 bits hold the
				// data size.
				AMFPacket packet = new AMFPacket((typeSize >>> 24) & 0x1F, 0, typeSize & 0xFFFFFF);
				// Skips the 3-byte stream id.
				file.skipBytes(3);
				file.readFully(packet.getData());
				packet.setAbsTimecode(timecode);
				packet.setSeq(position.seq++);
				packets.add(packet);
				// Advances past the 11-byte tag header, the data and the 4-byte trailing
				// previous-tag size: 25 bytes for 10 bytes of data.
				position.offset += 15 + packet.getSize();
			}
		}
		catch(IOException e)
		{
			// On a read error, including a truncated last tag, packets already appended stay in
			// the list and the offset stays at the failed tag.
			WMSLoggerFactory.getLogger(MediaReaderFLV.class).error("FLV read failed: " + e, e);
		}
	}
}
