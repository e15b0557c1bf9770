/*
 * Contract for writing media packets as RTP. handleAMFPacket writes one packet stamped with play
 * time playTC and returns the bytes written, flushPackets pushes buffered output, and
 * getNextSequence gives the sequence number the next packet will carry.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public interface IRTPPacketizer
{
	public int getNextSequence();

	public int handleAMFPacket(OutputStream out, IMediaStream stream, RTPTrack track, AMFPacket packet, long playTC);

	public int flushPackets(OutputStream out, IMediaStream stream, RTPTrack track);
}
