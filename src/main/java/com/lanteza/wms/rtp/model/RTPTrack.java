/*
 * Describes one RTP output track: the packetizer that writes its packets, the payload type, the
 * clock rate, whether output is interleaved on a channel, and a synchronization source id.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;

import java.util.Random;

public class RTPTrack
{
	private IRTPPacketizer rtpPacketizer;
	private int payloadType;
	private int clockRate;
	private boolean interleaved;
	private int channel;
	/**
	 * A random 32-bit SSRC is chosen per instance, so two tracks of one stream almost surely
	 * differ. A negative value is fine because the packetizer writes it as raw bits with putInt.
	 */
	private int ssrc = new Random().nextInt();

	public RTPTrack(IRTPPacketizer rtpPacketizer, int payloadType, int clockRate, boolean interleaved, int channel)
	{
		this.rtpPacketizer = rtpPacketizer;
		this.payloadType = payloadType;
		this.clockRate = clockRate;
		this.interleaved = interleaved;
		this.channel = channel;
	}

	public IRTPPacketizer getRTPPacketizer()
	{
		return rtpPacketizer;
	}

	public int getPayloadType()
	{
		return payloadType;
	}

	public int getClockRate()
	{
		return clockRate;
	}

	public boolean isInterleaved()
	{
		return interleaved;
	}

	public int getChannel()
	{
		return channel;
	}

	public int getSSRC()
	{
		return ssrc;
	}
}
