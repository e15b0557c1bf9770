/*
 * Splits each packet's payload into chunks of at most 1400 bytes and writes each chunk as one RTP
 * packet, optionally framed for RTSP interleaving. Each instance keeps one 16-bit sequence counter
 * that starts at 1 and is shared by every packet it writes.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class RTPPacketizerGeneric implements IRTPPacketizer
{
	private static final int MAX_PAYLOAD = 1400;

	private int sequence = 1;

	public int getNextSequence()
	{
		return sequence;
	}

	public int handleAMFPacket(OutputStream out, IMediaStream stream, RTPTrack track, AMFPacket packet, long playTC)
	{
		int writeLen = 0;
		byte[] data = packet.getData();
		try
		{
			// An empty payload writes nothing and returns 0.
			for(int offset = 0; offset < data.length; offset += MAX_PAYLOAD)
			{
				int len = Math.min(MAX_PAYLOAD, data.length - offset);
				boolean last = offset + len == data.length;
				// Leaves room for 4 interleave bytes plus the 12-byte RTP header. Without
				// interleaving only 12 + len bytes are filled, which is why the write below uses
				// position() instead of the array length.
				ByteBuffer buffer = ByteBuffer.allocate(16 + len);
				if(track.isInterleaved())
					buffer.put((byte)'$').put((byte)track.getChannel()).putShort((short)(12 + len));
				// Version 2 header with no padding, extension or CSRCs. The marker bit is set only
				// on the final chunk: 3000 bytes become chunks of 1400, 1400 and 200, with the
				// marker on the third.
				buffer.put((byte)0x80).put((byte)((last ? 0x80 : 0) | track.getPayloadType())).putShort((short)sequence);
				// Converts playTC from milliseconds to clock ticks; 1000 ms at 90000 Hz gives
				// 90000. The long result is truncated to 32 bits.
				buffer.putInt((int)(playTC * track.getClockRate() / 1000)).putInt(track.getSSRC()).put(data, offset, len);
				out.write(buffer.array(), 0, buffer.position());
				writeLen += buffer.position();
				// Wraps from 65535 back to 0.
				sequence = (sequence + 1) & 0xFFFF;
			}
		}
		catch(IOException e)
		{
			// A failed write is logged, and the bytes counted before it are returned, so callers
			// see a short count instead of an exception.
			WMSLoggerFactory.getLogger(RTPPacketizerGeneric.class).error("RTP write failed: " + e, e);
		}
		return writeLen;
	}

	public int flushPackets(OutputStream out, IMediaStream stream, RTPTrack track)
	{
		try
		{
			out.flush();
		}
		catch(IOException e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerGeneric.class).error("RTP flush failed: " + e, e);
		}
		return 0;
	}
}
