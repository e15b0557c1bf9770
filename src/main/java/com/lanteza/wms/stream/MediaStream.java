/*
 * In-memory stream that keeps roughly the last ten seconds of published packets for players.
 * addPacket sets FLV sequence headers aside as codec configuration, numbers every other packet,
 * remembers the newest video key frame, and trims old packets. Readers get list snapshots.
 * notifyActionStop closes the stream, and several client settings return constants.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPStream;

import java.util.ArrayList;
import java.util.List;

public class MediaStream implements IMediaStream
{
	/**
	 * The counter is shared by every instance, so each stream gets its own src starting at 1.
	 */
	private static int nextSrc = 1;

	private String name;
	private MediaStreamMap streams;
	private int src = nextSrc++;
	private WMSProperties properties = new WMSProperties();
	private RTPStream rtpStream = null;
	private boolean open = true;
	private boolean sendPlayStopLogEvent = true;
	private List<AMFPacket> packets = new ArrayList<AMFPacket>();
	private long nextSeq = 0;
	private AMFPacket lastKeyFrame = null;
	private AMFPacket videoCodecConfig = null;
	private AMFPacket audioCodecConfig = null;

	public MediaStream(String name, MediaStreamMap streams)
	{
		this.name = name;
		this.streams = streams;
	}

	public void addPacket(AMFPacket packet)
	{
		byte[] data = packet.getData();
		// A second byte of 0 marks an FLV AVC or AAC sequence header; a payload of one byte never
		// qualifies.
		boolean sequenceHeader = data.length > 1 && data[1] == 0;
		// Type 9 with codec id 7 (AVC) is kept as the video config, and type 8 with sound format
		// 0xA (AAC) as the audio config. Each replaces the earlier one and gets neither a seq nor
		// a place in the packet list.
		if(sequenceHeader && packet.getType() == 9 && (data[0] & 0x0F) == 7)
			videoCodecConfig = packet;
		else if(sequenceHeader && packet.getType() == 8 && (data[0] & 0xF0) == 0xA0)
			audioCodecConfig = packet;
		else
		{
			// Only buffered packets are numbered: after both configs, video and audio at 0 ms get
			// seq 0 and 1.
			packet.setSeq(nextSeq++);
			if(packet.getType() == 9 && FLVUtils.isVideoKeyFrame(packet))
				lastKeyFrame = packet;
			packets.add(packet);
			// Drops the oldest packets while the span to the new one exceeds 10000 ms: adding
			// 10040 with 0 and 40 at the head removes only 0. The new packet itself always ends
			// the loop, so the list never empties.
			while(packet.getAbsTimecode() - packets.get(0).getAbsTimecode() > 10000)
				packets.remove(0);
		}
	}

	public List<AMFPacket> getPlayPackets()
	{
		// Returns a new list, so callers can iterate while packets are added; the packet objects
		// themselves are shared.
		return new ArrayList<AMFPacket>(packets);
	}

	public AMFPacket getLastKeyFrame()
	{
		return lastKeyFrame;
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		// Returns the latest video configuration, or null if none has arrived; the timecode is not
		// consulted.
		return videoCodecConfig;
	}

	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return audioCodecConfig;
	}

	public RTPStream getRTPStream()
	{
		return rtpStream;
	}

	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStream = rtpStream;
	}

	public MediaStreamMap getStreams()
	{
		return streams;
	}

	public String getName()
	{
		return name;
	}

	public int getClientId()
	{
		// The client id is the same value as src.
		return src;
	}

	public int getSrc()
	{
		return src;
	}

	public String getContextStr()
	{
		return name + "/" + src;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isOpen()
	{
		return open;
	}

	public void notifyActionStop()
	{
		// Only marks the stream closed; buffered packets stay, and nothing here reopens it.
		open = false;
	}

	public boolean isSendPlayStopLogEvent()
	{
		return sendPlayStopLogEvent;
	}

	public void setSendPlayStopLogEvent(boolean sendPlayStopLogEvent)
	{
		this.sendPlayStopLogEvent = sendPlayStopLogEvent;
	}

	public boolean isReceiveAudio()
	{
		return true;
	}

	public boolean isReceiveVideo()
	{
		return true;
	}

	public int getReceiveVideoFPS()
	{
		// This value and the 0 buffer time below are constants with no setters.
		return -1;
	}

	public int getBufferTime()
	{
		return 0;
	}
}
