/*
 * Contract for a media stream as a player sees it: its properties and RTP state, whether it is
 * open, its buffered packets with the last key frame and codec configuration packets, client
 * receive settings, naming, and the map of streams it belongs to.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPStream;

import java.util.List;

public interface IMediaStream
{
	public WMSProperties getProperties();

	public RTPStream getRTPStream();

	public boolean isOpen();

	public AMFPacket getLastKeyFrame();

	public List<AMFPacket> getPlayPackets();

	public String getContextStr();

	public boolean isReceiveAudio();

	public boolean isReceiveVideo();

	public int getBufferTime();

	public int getSrc();

	public int getReceiveVideoFPS();

	public AMFPacket getVideoCodecConfigPacket(long timecode);

	public AMFPacket getAudioCodecConfigPacket(long timecode);

	public boolean isSendPlayStopLogEvent();

	public void setSendPlayStopLogEvent(boolean sendPlayStopLogEvent);

	public void notifyActionStop();

	public String getName();

	public int getClientId();

	public MediaStreamMap getStreams();
}
