/*
 * Base state for playing a live stream: tuning thresholds, flags and timecodes that resetState
 * returns to their starting values, and a tracker counter. The constructor and init both reset;
 * init also forgets the last sent tracker and restarts tracker numbering. Helpers read play
 * packets and the last key frame from a stream and test a video frame type against a bit filter.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;

public class LivePlayer
{
	/**
	 * Each tracker takes its number from the owning player's counter, which grows by one per
	 * tracker.
	 */
	public static class LiveTracker
	{
		public long firstTC = 0;
		public long lastTC = 0;
		public long trackerSeq;
		public long totalLen = 0;

		public LiveTracker(LivePlayer player)
		{
			trackerSeq = player.nextTrackerSeq++;
		}
	}

	protected IMediaStreamPlay stream;
	protected Object lock = new Object();
	protected boolean isDebugLog = false;
	protected boolean isEnhancedSeekCapable = false;
	protected boolean disableLowBandwidthThrottling = false;
	/**
	 * Default thresholds double from 1000 to 8000, alongside a latency cap of 10000; this class
	 * sets only their initial values.
	 */
	protected long behindDropDFrames = 1000;
	protected long behindDropPFrames = 2000;
	protected long behindDropKFrames = 4000;
	protected long behindDropAudio = 8000;
	protected long maximumLiveLatency = 10000;

	protected boolean waitForKeyFrame;
	protected boolean sendFirstKeyFrame;
	protected boolean sendFirstAudioFrame;
	protected boolean sendFirstVideoFrame;
	protected boolean instantOn;
	protected boolean waitForBufferFill;
	protected boolean waitForBufferKeyFrame;
	protected boolean bufferEmptyOnce;
	protected boolean playlistEnd;
	protected boolean lastReceiveAudio;
	protected boolean lastReceiveVideo;
	protected boolean sentPlayStart;
	protected boolean sendPlayStop;
	protected long lastSeq;
	protected long waitForBufferFillStartTime;
	protected long lastSendTime;
	protected double playLen;
	protected int lastTCFilter;
	protected long lastTC;
	protected long lastAudioTC;
	protected long lastVideoTC;
	protected long lastDataTC;
	protected long lastTCOffset;
	protected long trackerBufferTime;
	protected long trackerStartSeq;
	protected LiveTracker lastSentLiveTracker = null;
	/**
	 * resetState does not touch this counter, so only resetInternal with keepTrackerSeq false
	 * restarts numbering.
	 */
	private long nextTrackerSeq = 0;

	public LivePlayer(IMediaStreamPlay stream)
	{
		this.stream = stream;
		resetState();
	}

	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		// Does a full reset: the state, the last sent tracker and the tracker numbering.
		resetInternal(true, false);
	}

	protected void resetInternal(boolean doCleanup, boolean keepTrackerSeq)
	{
		resetState();
		// doCleanup forgets the last sent tracker; keepTrackerSeq lets new trackers keep counting
		// up.
		if(doCleanup)
			lastSentLiveTracker = null;
		if(!keepTrackerSeq)
			nextTrackerSeq = 0;
	}

	private void resetState()
	{
		waitForKeyFrame = true;
		sendFirstKeyFrame = true;
		sendFirstAudioFrame = true;
		sendFirstVideoFrame = true;
		instantOn = true;
		waitForBufferFill = false;
		waitForBufferKeyFrame = false;
		bufferEmptyOnce = false;
		playlistEnd = false;
		lastReceiveAudio = false;
		lastReceiveVideo = false;
		sentPlayStart = false;
		sendPlayStop = false;
		// MediaStream numbers packets from 0, so -1 sits before the first one.
		lastSeq = -1;
		waitForBufferFillStartTime = -1;
		lastSendTime = -1;
		playLen = -1;
		// 0x07 sets the bits for frame types 1, 2 and 3 in the format testVideoFrame reads, so
		// every type passes.
		lastTCFilter = 0x07;
		lastTC = 0;
		lastAudioTC = 0;
		lastVideoTC = 0;
		lastDataTC = 0;
		lastTCOffset = 0;
		trackerBufferTime = 0;
		trackerStartSeq = 0;
	}

	protected List<AMFPacket> getPlayPackets(IMediaStream stream)
	{
		return stream.getPlayPackets();
	}

	protected AMFPacket getLastKeyFrame(IMediaStream stream)
	{
		return stream.getLastKeyFrame();
	}

	protected boolean testVideoFrame(int filter, int firstByte)
	{
		// The frame type is the high nibble, and bit frameType - 1 of the filter admits it: 0x37
		// is type 3 and needs bit 2, which 0x07 has and 0x03 lacks. Type 0 is always rejected,
		// which also avoids a negative shift.
		int frameType = (firstByte >> 4) & 0x0F;
		return frameType > 0 && ((filter >> (frameType - 1)) & 0x01) != 0;
	}
}
