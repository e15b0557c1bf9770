/*
 * Delivers stream packets to an RTP client, reading from a live source stream or, for VOD, from
 * the stream's media reader, and hands audio and video to the track packetizers.
 * play(OutputStream, ...) resolves the live source by name, or uses null for VOD, and calls
 * playAll. playAll first works out under lock which packets to send: it skips sequences already
 * sent, walks back for an instant-on start, and derives a video-frame filter from how far
 * interleaved writes lag behind. It then loops over the chosen packets, taking the lock again for
 * each one, and flushes the packetizers at the end. VOD reading uses a PlaylistCursor that
 * startVODStreaming creates lazily and that is throttled to wall-clock time through vodStartTC and
 * lastThrottleMillis; resetInternal clears all of this state.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.model.RTPResponseTracker;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPWriteListener;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.live.LivePlayer;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPlayer extends LivePlayer
{
	/**
	 * Highest audio packet sequence an instant-on start may begin at; -1 means no target, and
	 * resetInternal puts it back to -1.
	 */
	private long audioTargetSeq = -1;
	private long videoTargetSeq = -1;
	/**
	 * Wall-clock anchor for VOD throttling: media may be read up to vodStartTC plus the
	 * milliseconds elapsed since this time.
	 */
	private long lastThrottleMillis = -1;
	private long vodStartTC = -1;
	/**
	 * Last maximum timecode given to writeControl; when it is at least 0, peekVODPackets and
	 * resetVODThrottling continue from it instead of from vodStartTC.
	 */
	private long vodLastTC = -1;
	/**
	 * A null cursor means VOD reading has not started; startVODStreaming creates it and its write
	 * control, results and buffer together.
	 */
	private PlaylistCursor cursor = null;
	private long writeBuffer[] = null;
	private PlaylistWriteControl writeControl = null;
	private PlaylistReaderWriteResults writeResults = null;
	private long unusedCounter = 0;
	
	/**
	 * Timing snapshot used only for logging. The first 30 packets of each kind keep moving the
	 * baseline, so the baseline ends up at the 30th packet. Each later packet logs its drift from
	 * the baseline and its hitch, which is the gap to the previous timecode.
	 */
	private class PacketTimecodeDebug
	{
		long videoWallTime = -1;
		long videoFirstTC = -1;
		long videoLastTC = -1;
		int videoCount = 0;
	
		long audioWallTime = -1;
		long audioFirstTC = -1;
		long audioLastTC = -1;
		int audioCount = 0;
		/**
		 * Wall time of the previous playAll call, used to log the gap between calls.
		 */
		long lastWallTime = -1;
	}
	
	/**
	 * Null turns the timing logs off; init creates it when a boolean stream property is set or
	 * debug logging is enabled.
	 */
	private PacketTimecodeDebug timecodeDebug = null;
		
	/**
	 * Turns off key-frame waiting and enhanced seeking after the superclass init, so that the
	 * first video packet can be sent without waiting for a key frame.
	 */
	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		super.init(stream, streamMap);
		super.waitForKeyFrame = false;
		super.isEnhancedSeekCapable = false;
		super.isDebugLog  = WMSLoggerFactory.getLogger(LivePlayer.class).isDebugEnabled();
		if(stream != null)
		{
			WMSProperties props = stream.getProperties();
			if(props != null)
			{
				if(props.getPropertyBoolean(JSON.indexOf("", 479 / 148), false) || isDebugLog)
					timecodeDebug  = new PacketTimecodeDebug();
			}
		}
	}
		
	public RTPPlayer(IMediaStreamPlay mediaStreamPlay)
	{
		super(mediaStreamPlay);
	}

	/**
	 * Both start overloads report success without doing any work; packets are sent by the play
	 * overloads that take an OutputStream.
	 */
	public boolean play(IMediaStream stream)
	{
		return true;
	}

	public boolean play()
	{
		return true;
	}

	/**
	 * Sets the audio bound that the instant-on walk-back in playAll compares against packet
	 * sequences.
	 */
	public void setRTPTargetAudioPacketSeq(long seq)
	{
		this.audioTargetSeq = seq;
	}

	public void setRTPTargetVideoPacketSeq(long seq)
	{
		this.videoTargetSeq = seq;
	}

	/**
	 * Resolves tracks the same way as playAll: a single stream track carries both media, otherwise
	 * separate video and audio tracks are used. Returns 1 when there is no video packetizer.
	 */
	public int getNextVideoSequence()
	{
		IMediaStream mediaStream = super.stream.getParent();
		RTPStream playStream = mediaStream.getRTPStream();
		RTPTrack videoTrack = null;
    	RTPTrack audioTrack = null;
    	IRTPPacketizer videoPacketizer = null;
    	IRTPPacketizer audioPacketizer = null;
    	
		RTPTrack streamTrack = playStream.getStreamTrack();
		if(streamTrack != null)
		{
			videoTrack = streamTrack;
			audioTrack = streamTrack;
		}
		else
		{
			videoTrack = playStream.getVideoTrack();
			audioTrack = playStream.getAudioTrack();
		}
		if(videoTrack != null)
			videoPacketizer = videoTrack.getRTPPacketizer();
		if(audioTrack != null)
			audioPacketizer = audioTrack.getRTPPacketizer();
		
		
		return videoPacketizer==null?1:videoPacketizer.getNextSequence();
	}
	
	/**
	 * Same track resolution as getNextVideoSequence, but returns the audio packetizer's next
	 * sequence, or 1 when there is no audio packetizer.
	 */
	public int getNextAudioSequence()
	{
		IMediaStream mediaStream = super.stream.getParent();
		RTPStream playStream = mediaStream.getRTPStream();
		RTPTrack videoTrack = null;
    	RTPTrack audioTrack = null;
    	IRTPPacketizer videoPacketizer = null;
    	IRTPPacketizer audioPacketizer = null;
    	
		RTPTrack streamTrack = playStream.getStreamTrack();
		if(streamTrack != null)
		{
			videoTrack = streamTrack;
			audioTrack = streamTrack;
		}
		else
		{
			videoTrack = playStream.getVideoTrack();
			audioTrack = playStream.getAudioTrack();
		}
		if(videoTrack != null)
			videoPacketizer = videoTrack.getRTPPacketizer();
		if(audioTrack != null)
			audioPacketizer = audioTrack.getRTPPacketizer();
		
		
		return audioPacketizer==null?1:audioPacketizer.getNextSequence();
	}
	
	/**
	 * Clears the VOD cursor, throttle state and targets under the lock before the superclass
	 * reset, so the next VOD call creates a fresh cursor through startVODStreaming.
	 */
	protected void resetInternal(boolean doCleanup, boolean keepTrackerSeq)
	{
		synchronized(lock)
		{
			audioTargetSeq = -1;
			videoTargetSeq = -1;
			lastThrottleMillis = -1;
			vodStartTC = -1;
			vodLastTC = -1;
			cursor = null;
			writeBuffer = null;
			writeControl = null;
			writeResults = null;
			super.resetInternal(doCleanup, keepTrackerSeq);
		}
	}

	/**
	 * Does nothing while a cursor exists, so it is safe to call on every pass. Play length comes
	 * from the RTP stream, and buffer-fill waiting, instant-on and key-frame waiting are turned
	 * off for file reading.
	 */
	protected void startVODStreaming(RTPStream playStream)
	{
		synchronized(lock)
		{
			if(cursor == null)
			{
	            vodStartTC = playStream.getVODStartTimeTC();
	            vodLastTC = -1;
	            
	            super.playLen = playStream.getVODPlayLen();
	            
	        	cursor = new PlaylistCursor();

	        	writeBuffer = new long[8];
	        	writeControl = cursor.getWriteControl();
	        	writeResults = cursor.getWriteResults();
	        	
	        	super.waitForBufferFill = false;
	        	super.instantOn = false;
	        	super.waitForKeyFrame = false;
			}
		}
	}
	
	/**
	 * Reads the packets up to the current point plus playLen, then restores the reader's saved
	 * stream position. For example, with vodLastTC -1, vodStartTC 5000 and playLen 2000, the
	 * maximum timecode is 7000.
	 */
	public List<AMFPacket> peekVODPackets(RTPStream playStream, long playLen)
	{
		List<AMFPacket> peekPackets = new ArrayList<AMFPacket>();
		synchronized(lock)
		{
			startVODStreaming(playStream);
			
			long lastTC =  (vodLastTC>=0) ? (vodLastTC) : vodStartTC;
			writeControl.setMaxTC(lastTC + playLen);
			IMediaReader mediaReader = playStream.getMediaReader();
	        IMediaReaderStreamPosition streamPosition = mediaReader.getStreamPosition();
	        mediaReader.writePackets(peekPackets, cursor, writeControl, writeResults, writeBuffer, null);
	        mediaReader.setStreamPosition(streamPosition);
		}
		return peekPackets;
	}

	/**
	 * Moves the throttle base to vodLastTC when it is set, otherwise to the client's timecode, and
	 * sets the wall anchor 500 ms back. With clientLastTC 10000, the next immediate playAll reads
	 * up to 10500.
	 */
	public void resetVODThrottling(long clientLastTC)
	{
		synchronized(lock)
		{
	        vodStartTC = (vodLastTC>=0) ? (vodLastTC) : clientLastTC;
	        lastThrottleMillis = System.currentTimeMillis() - 500;
		}
	}
	
	/**
	 * Returns the number of bytes the packetizers wrote. The first phase, under one lock, picks
	 * the packet list, the start index and the video filter. The second phase sends one packet per
	 * lock hold. Any early exit or exception in the first phase returns 0.
	 */
	protected int playAll(IMediaStream currentStream, OutputStream outputStream, AMFObj data1, AMFObj data2, AMFObj data3, long counters[])
	{
    	int writeLen = 0;    	
		IMediaStream mediaStream = super.stream.getParent();
		if(!mediaStream.isOpen())
			return 0;
		
		if(super.playlistEnd)
			return 0;
				
		RTPStream playStream = mediaStream.getRTPStream();
		RTPSession playSession = playStream.getSession();
		
    	List<AMFPacket> playPackets = null;
    	AMFPacket lastKeyFrame = null;
    	boolean isLive = false;
    	
    	long lastTime = System.currentTimeMillis();

    	boolean isInterleaved = false; 
    	int audioPackets = 0;
    	int videoPackets = 0;
    	
    	IRTPPacketizer videoPacketizer = null;
    	IRTPPacketizer audioPacketizer = null;
    	
    	RTPTrack videoTrack = null;
    	RTPTrack audioTrack = null;

    	// A single stream track replaces both the video and the audio track. If either track is
    	// interleaved, write acknowledgements are used to measure lag.
    	RTPTrack streamTrack = playStream.getStreamTrack();
    	if(streamTrack != null)
    	{
    		videoTrack = streamTrack;
    		audioTrack = streamTrack;
    		
    	}
    	else
    	{
    		videoTrack = playStream.getVideoTrack();
    		audioTrack = playStream.getAudioTrack();
    	}
    	
    	if(videoTrack != null)
    	{
	    	videoPacketizer = videoTrack.getRTPPacketizer();
	    	if(videoTrack.isInterleaved())
	    		isInterleaved = true;
    	}

    	if(audioTrack != null)
    	{
	    	audioPacketizer = audioTrack.getRTPPacketizer();
	    	if(audioTrack.isInterleaved())
	    		isInterleaved = true;
    	}
    	
    	long lastPlayTC = -1;
		// A value of 0x07 sends every video packet without calling testVideoFrame. The narrower
		// masks 0x03, 0x01 and 0x00 are chosen as lag grows and are passed to testVideoFrame.
		int lastTCFilter = 0x07;
		boolean dropAudio = false;
		long lastTC = 0;
		AMFPacket videoKeyFrame = null;
		LiveTracker sendTracker = null;
		RTPWriteListener writeListener = null;
		// Key under which this source's LiveTracker is stored on, and found again from, RTP
		// response trackers.
		String trackerKey = Base64.split(13 * 15, "")+mediaStream.getSrc();
		int mapFirstIdx = 0;
		int packetCount = 0;
		// Stays true unless the first phase reaches its end with packets to send, so an exception
		// or an empty list gives a 0 return.
		boolean skipSend = true;
		
		synchronized(lock)
		{
			try
			{
				// A reset requested on the stream is carried out before any state is read, and the
				// flag is then cleared.
				if(playStream.isResetPlayStream())
				{
					resetInternal(true, false);
					playStream.setResetPlayStream(false);
				}

				isLive = playStream.isLive();
				boolean isPaused = playStream.isPaused();
				boolean isStreamStarted = playStream.isStreamStarted();
				
				// Nothing is sent while paused or before the stream starts; live play also needs a
				// resolved source stream.
				if(!isPaused && isStreamStarted && (!isLive || currentStream != null))
				{
					// init the throttle timer			
			    	if(lastThrottleMillis < 0)
			    		lastThrottleMillis = lastTime;

					if(isLive)
					{
						playPackets = getPlayPackets(currentStream);
						lastKeyFrame = currentStream.getLastKeyFrame();
					}
					else
					{
    	            	startVODStreaming(playStream);
    	            	
            			// get next throttle TC:  base TC + elapsed ms)
    	            	long throttleTC = vodStartTC + (lastTime - lastThrottleMillis);
    	    			writeControl.setMaxTC(throttleTC);
    	    			vodLastTC = throttleTC;

    	    			playPackets = new ArrayList<AMFPacket>();
    	    			playStream.getMediaReader().writePackets(playPackets, cursor, writeControl, writeResults, writeBuffer, null);
					}
					

					if(timecodeDebug != null)
					{
						// Gap since the previous call, or 0 on the first call.
						long drift = (timecodeDebug.lastWallTime >= 0) ? (lastTime - timecodeDebug.lastWallTime) : 0;
						timecodeDebug.lastWallTime = lastTime;
	
						long videoEndTC = 0;
						
						if(isLive && playPackets != null)
						{
							int lastPacketCount = playPackets.size();
							if(lastPacketCount > 0)
							{
								AMFPacket videoPacket = playPackets.get(lastPacketCount-1);
								// Takes the sequence number, not the timecode, of the newest live
								// packet.
								videoEndTC = videoPacket.getSeq();
							}
						}
						
						String str = Base64.split(-15 - 40, "")+(currentStream==null?(JSON.indexOf("", 43 * 33)):currentStream.getContextStr())+JSON.indexOf("", 47 * 35) + drift + Base64.split(11 + 83, "") + videoEndTC;
						
						if(isDebugLog)
							WMSLoggerFactory.getLogger(null).debug(str);
						else
							WMSLoggerFactory.getLogger(null).info(str);
					}
					

					// any packets to deliver?
					if(playPackets != null)
					{
						packetCount = playPackets.size();
						if(packetCount <= 0)
							super.bufferEmptyOnce = true;
						else
						{
							if(super.sendFirstKeyFrame)
							{
								super.lastReceiveAudio = mediaStream.isReceiveAudio();				
								super.lastReceiveVideo = mediaStream.isReceiveVideo();				
							}
							
							if(isInterleaved)
								writeListener = playSession.getRTPWriteListener();
							
							AMFPacket firstPacket = playPackets.get(0);
							
							// Waits until the list spans the buffer time, capped at
							// maximumLiveLatency. The first call only records a start time.
							// Without key-frame waiting, the wait ends once more than the capped
							// latency has passed. For example, a bufferTime of 3000 with a cap of
							// 2000 needs a span of 2000 ms.
							if(super.waitForBufferFill && super.sendFirstKeyFrame)
							{
								long bufferFillLatency = mediaStream.getBufferTime();
								bufferFillLatency = Math.min(bufferFillLatency, maximumLiveLatency);
								
								boolean doWaitForBuffer = true;
								if(super.waitForBufferFillStartTime == -1)
									super.waitForBufferFillStartTime = lastTime;
								else if(!super.waitForBufferKeyFrame && lastTime - super.waitForBufferFillStartTime > bufferFillLatency)
									doWaitForBuffer = false;
								
								if(doWaitForBuffer && bufferFillLatency > 0)
								{
									// need at least one buffer worth of packets to start
									long bufferLen = playPackets.get(packetCount-1).getAbsTimecode() - firstPacket.getAbsTimecode();
									if(bufferLen < bufferFillLatency)
										return 0;

									// When a key frame is required and the source has none, the
									// call returns 0 whenever the list holds more than two video
									// packets.
									if(super.waitForBufferKeyFrame && lastKeyFrame == null)
									{
										int videoCount = 0;
										for(int i=0; i<packetCount; i++)
										{
											AMFPacket p = playPackets.get(i);
											if(p.getType() == 9) // video
											{
												videoCount++;
												if(videoCount > 2)
													break;
											}
										}
										if(videoCount > 2)
											return 0;
									}
								}
							}
							
        	            	long firstPacketSeq = firstPacket.getSeq();

        	    			// skip over any packets we already sent
        	            	mapFirstIdx = 0;
        	            	// Skips packets already sent. For example, with lastSeq 105 and a
        	            	// first sequence of 100, sending starts at index 6. If nothing new is
        	            	// left, the call returns 0.
        	            	if(isLive)
        	            	{
	        	    			if(super.lastSeq == -1)
	        	    				mapFirstIdx = 0;
	        	    			else
	        	    				mapFirstIdx = (int)(super.lastSeq - firstPacketSeq + 1);
	        	    			if(mapFirstIdx < 0)
	        	    				mapFirstIdx = 0;
	        	    			if(mapFirstIdx >= packetCount)
	        	    				return 0;
        	            	}
        	            	
        	    			// Instant-on start scans audio and video packets from newest to
        	    			// oldest. trackerBufferTime becomes the span from the newest packet to
        	    			// the start point. Without targets, the start is the first packet
        	    			// older than the newest one. With targets, it is the first packet
        	    			// whose sequence is at or below every target that is set. Key frames
        	    			// seen during the scan become videoKeyFrame, and if no start is found
        	    			// the index falls back to 0.
        	    			if((!super.bufferEmptyOnce || super.waitForBufferFill) && (super.instantOn && super.sendFirstKeyFrame))
        	    			{
        	    				// walk back from the newest packet to find where to start
        						long bufferStartTC = -1;
        	    				mapFirstIdx = -1;
        	    				super.trackerBufferTime = 0;
	        	            	for(int i=packetCount-1; i>=0; i--)
	        	    			{
	        	    				AMFPacket p = playPackets.get(i);
	        	    				int pType = p.getType();
	        	    				if(pType != 9 && pType != 8)
	        	    					continue;
	        	    				
	        	    				long pktAbsTC = p.getAbsTimecode();
	        	    				long pktSeq = p.getSeq();
	        	    				if(bufferStartTC == -1)
	        	    				{
	        	    					bufferStartTC = pktAbsTC;
	        	    				}
	        	    				else
	        	    				{
	        	    					if(mapFirstIdx == -1)
	        	    						super.trackerBufferTime = bufferStartTC-pktAbsTC;
	        	    					
		            	    			if(mapFirstIdx == -1)
		            	    			{
		            	    				if(audioTargetSeq >= 0 || videoTargetSeq >= 0)
		            	    				{
		            	    					if((audioTargetSeq < 0 || pktSeq <= audioTargetSeq) && (videoTargetSeq < 0 || pktSeq <= videoTargetSeq))
		            	    						mapFirstIdx = i;
		            	    				}
		            	    				else
		            	    				{
		            	    					if(bufferStartTC-pktAbsTC > 0)
		            	    						mapFirstIdx = i;
		            	    				}
		            	    			}
	        	    				}

	        	    				if(pType == 9)
	        	            		{
	        	            			if(FLVUtils.isVideoKeyFrame(p))
	        	            			{
	        	            				videoKeyFrame = p;	            				
	        	            			}
	        	            		}
        	    					
	        	    				if(mapFirstIdx != -1)
	        	    					break;
	        	    			}
	        	            	
        	    				if(mapFirstIdx < 0)
        	    					mapFirstIdx = 0;
        	    			}
        	            	
                	    	// A live list that starts at index 0 with a sequence other than
                	    	// lastSeq + 1 means packets were missed, so video waits for the next
                	    	// key frame.
                	    	if(	isLive &&
                	    		mapFirstIdx == 0
                	    		&&
                	    		(
                	    			super.lastSeq != -1 &&
                	    			playPackets.get(mapFirstIdx).getSeq() != super.lastSeq + 1
                	    		)
                	    	  )
                			{
                    	       super.waitForKeyFrame = true;
                			}
	
							// Estimates lag from the last acknowledged tracker, counting only
							// trackers from this run (trackerSeq at least trackerStartSeq). The
							// acknowledged timecode is interpolated by bytes sent. For example,
							// with firstTC 1000, lastTC 2000 and 300 of 600 bytes sent, it is
							// 1500. With a last sent lastTC of 4000 and a buffer time of 0, the
							// lag is 2500.
							if(isInterleaved)
							{
								RTPResponseTracker tracker = writeListener.getLastTracker();
								LiveTracker liveTracker = (tracker == null) ? null : (LiveTracker)tracker.getInfo(trackerKey);

        	            		// last ack fragment was the first in LiveTracker: use LiveTracker timecode
        	            		// last ack fragment is in the middle of the lastSentLiveTracker: estimate fragment TC
								if(liveTracker != null && super.lastSentLiveTracker != null && liveTracker.trackerSeq >= super.trackerStartSeq)
								{
									long offset = tracker.getSent();
									long trackerLen = tracker.getSize();
									
		        	            	long liveTrackerTimecode = (liveTracker.lastTC - liveTracker.firstTC);
		        	            	liveTrackerTimecode = liveTracker.firstTC + (liveTrackerTimecode * offset / trackerLen);
									
									lastTC = super.lastSentLiveTracker.lastTC - liveTrackerTimecode - super.trackerBufferTime;
									
									// Each lag threshold turns on more dropping: audio first, then
									// progressively narrower video masks.
									if(lastTC > behindDropAudio)
										dropAudio = true;
									
									if(lastTC > behindDropKFrames)
										lastTCFilter = 0x00;
									else if(lastTC > behindDropPFrames)
										lastTCFilter = 0x01;
									else if(lastTC > behindDropDFrames)
										lastTCFilter = 0x03;

									if(super.lastTCFilter != lastTCFilter)
									{
										String str = JSON.indexOf("", 32 - -48)+trackerKey+JSON.indexOf("", 10 - 16)+super.lastTCFilter+""+lastTCFilter+JSON.indexOf("", 13 * 37)+lastTC+Base64.split(110 + 68, "")+super.lastSentLiveTracker.lastTC+JSON.indexOf("", 57 * 21)+liveTracker.lastTC+Base64.split(204 / 40, "")+(super.trackerBufferTime)+Base64.split(1633 / 246, "")+super.lastTC;
										WMSLoggerFactory.getLogger(LivePlayer.class).debug(str);
									}
									super.lastTCFilter = lastTCFilter;
									
									// The computed mask is still stored in the superclass, but all
									// video is sent.
									if(super.disableLowBandwidthThrottling)
										lastTCFilter = 0x07;
								}
							}
				    		
				    		super.lastTCOffset = lastTC;

				    		// A video FPS setting of -2 caps the mask at 0x03. A setting of -3
				    		// caps it at 0x01 and also requires a key frame.
				    		int videoPlayFPS = super.stream.getParent().getReceiveVideoFPS();
				    		if(videoPlayFPS < -1)
				    		{
				    			if(videoPlayFPS == -2 && lastTCFilter == 0x07)
				    			{
			    					lastTCFilter = 0x03;
				    			}
				    			else if(videoPlayFPS == -3 && (lastTCFilter == 0x07 || lastTCFilter == 0x03))
				    			{
			    					lastTCFilter = 0x01;
									super.waitForKeyFrame = true;
				    			}
				    		}

				    		skipSend = false;
						}
					}
				}
			}
    		catch (Exception e) 
    		{
    			// Logs the exception with its first stack frame; skipSend stays true, so the call
    			// returns 0.
    			String errorStr = Base64.split(61 * 61, "");
        		if(e != null)
        		{
        			StackTraceElement stackTrace[] = e.getStackTrace();
        			if(stackTrace!=null && stackTrace.length > 0)
        				errorStr = stackTrace[0].getClassName() + "" + stackTrace[0].getMethodName() + "" + stackTrace[0].getFileName() + "" + stackTrace[0].getLineNumber() + "";
        			
        			errorStr = e.toString() + Base64.split(63 * 33, "") + errorStr + "";
        		}
        		WMSLoggerFactory.getLogger(RTPPlayer.class).error(Base64.split(13 + 19, "")+ errorStr, e);
			}
		}
		
		if(skipSend)
			return 0;

		// Takes the lock again for each packet so other calls can run in between. A reset request
		// or the end of the list ends the loop through the flush path.
		long lastSeq = -1;
		int mapIdx = mapFirstIdx;
		while(true)
		{
			synchronized(lock)
			{
				boolean done = true;
				if(!playStream.isResetPlayStream() && mapIdx < packetCount)
				{
					AMFPacket p = playPackets.get(mapIdx);
		    		// When video reception is switched back on, sending resumes from a key frame.
		    		if(super.lastReceiveVideo != mediaStream.isReceiveVideo())
		    		{
		    			if(mediaStream.isReceiveVideo())
		    				super.waitForKeyFrame = true;
		    		}
					long filterTC = p.getAbsTimecode();
					long playTC = 0;
					
					int pType = p.getType();
					boolean handledPacket = false;
					switch(pType)
					{
						// Counter layout: indexes 0 and 1 hold audio bytes and count, 2 and 3
						// video, 4 and 5 data, and 6 and 7 hold filtered-out video.
						case 8: // audio
				    		if(!mediaStream.isReceiveAudio())
				    			break;
							if(dropAudio)
								break;

							playTC = filterTC;
				    		super.lastTC = playTC;
				    		super.lastAudioTC = playTC;
				    		counters[0] += p.getSize();
				    		counters[1]++;
							handledPacket = true;
							break;
						case 9: // video
				    		if(!mediaStream.isReceiveVideo())
				    			break;
							
							int videoFrameType = p.getFirstByte();
							boolean sendPacket = false;
							
							if(lastTCFilter == 0x07)
							{
								sendPacket = true;
							}
							else
							{
			    				sendPacket = testVideoFrame(lastTCFilter, videoFrameType);
							}

							if(sendPacket)
							{
								// While waiting for a key frame, non-key video is dropped without
								// being counted; the first key frame clears the wait.
								if(super.waitForKeyFrame)
								{
									if(!FLVUtils.isVideoKeyFrame(p))
										break;
									WMSLoggerFactory.getLogger(LivePlayer.class).debug(JSON.indexOf("", -40 - 48));
									super.waitForKeyFrame = false;
								}

								playTC = filterTC;
								super.lastTC = playTC;
								super.lastVideoTC = playTC;
					    		counters[2] += p.getSize();
					    		counters[3]++;
								handledPacket = true;
							}
							else
							{
					    		counters[6] += p.getSize();
					    		counters[7]++;
							}
							break;
						// Data and notify packets are counted and advance the timecodes, but only
						// audio and video reach the packetizers.
						case 15: // data
						case 18: // notify
							
							playTC = filterTC;
				    		super.lastTC = playTC;
				    		super.lastDataTC = playTC;
				    		counters[4] += p.getSize();
				    		counters[5]++;
							
							handledPacket = true;
							break;
						default:
					    	WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info(JSON.indexOf("", -15 - 1) + p.getType());
					    	break;
					}
					
					if(handledPacket)
					{
						// The first handled packet marks play as started and arms sendPlayStop.
						if(!super.sentPlayStart)
						{
							if(super.sendPlayStop)
								super.sendPlayStop = false;

							super.sentPlayStart = true;
							super.sendPlayStop = true;
						}

						// Covers the timecodes of the packets sent in this call, for lag
						// estimation on later calls.
						if(isInterleaved)
						{
				    		if(sendTracker == null)
				    		{
				    			sendTracker = new LiveTracker(this);
				    			sendTracker.firstTC = filterTC;
				    		}
				    		sendTracker.lastTC = filterTC;
						}
							
						// On the first send, live codec config for the key frame's timecode goes
						// out before the packet. trackerStartSeq is set so that only trackers from
						// this point count toward lag.
						if(super.sendFirstKeyFrame)
						{
							if(isLive && videoKeyFrame == null)
								videoKeyFrame = getLastKeyFrame(currentStream);

							if(!super.stream.getParent().isReceiveVideo())
								videoKeyFrame = null;
							
							if(videoKeyFrame != null)
							{
								if(super.sendFirstVideoFrame)
								{
									AMFPacket videoCodecPacket = null;
									
									if(isLive)
									{
										videoCodecPacket = currentStream.getVideoCodecConfigPacket(videoKeyFrame.getAbsTimecode());
										if(videoCodecPacket != null && videoPacketizer != null)
											writeLen += videoPacketizer.handleAMFPacket(outputStream, currentStream, videoTrack, videoCodecPacket, playTC);
									}
									
									super.sendFirstVideoFrame = false;
								}						
								
					    		counters[2] += videoKeyFrame.getSize();
			    				counters[3]++;
							}

							if(isInterleaved)
								super.trackerStartSeq = sendTracker.trackerSeq;

							super.sendFirstKeyFrame = false;
						}
						else if(super.lastReceiveAudio != mediaStream.isReceiveAudio())
						{
			    			AMFPacket audioInfoPacket = new AMFPacket(8, isLive?currentStream.getSrc():0, 0);
			    			if(audioInfoPacket != null)
			    			{
					    		counters[0] += 0;
			    				counters[1]++;
			    			}					
						}
						
						// The first audio or video packet of each kind is preceded by that
						// stream's codec config packet for the same timecode.
						if(super.sendFirstAudioFrame || super.sendFirstVideoFrame)
						{
							if(pType == 8 && super.sendFirstAudioFrame)
							{	
								AMFPacket audioInfoPacket = new AMFPacket(8, isLive?currentStream.getSrc():0, 0);
				    			if(audioInfoPacket != null)
				    			{
						    		counters[0] += 0;
				    				counters[1]++;
				    			}					
								AMFPacket audioCodecPacket = null;
								
								if(isLive)
								{
									audioCodecPacket = currentStream.getAudioCodecConfigPacket(p.getAbsTimecode());
									if(audioCodecPacket != null && audioPacketizer != null)
										writeLen += audioPacketizer.handleAMFPacket(outputStream, currentStream, audioTrack, audioCodecPacket, playTC);
								}
								
								super.sendFirstAudioFrame = false;
							}
							else if(pType == 9 && super.sendFirstVideoFrame)
							{
								AMFPacket videoCodecPacket = null;
								
								if(isLive)
								{
									videoCodecPacket = currentStream.getVideoCodecConfigPacket(p.getAbsTimecode());
									if(videoCodecPacket != null && videoPacketizer != null)
										writeLen += videoPacketizer.handleAMFPacket(outputStream, currentStream, videoTrack, videoCodecPacket, playTC);
								}
								
								super.sendFirstVideoFrame = false;
							}
						}
						
						if(pType == 9)
						{
							if(timecodeDebug != null)
							{
								long wallTime = System.currentTimeMillis();
								if(timecodeDebug.videoCount < 30)
								{
									timecodeDebug.videoWallTime = wallTime;
									timecodeDebug.videoFirstTC = playTC;
									timecodeDebug.videoLastTC = playTC;
									timecodeDebug.videoCount++;
								}
								else
								{
									String hex = StringUtils.intToHexStr(p.getFirstByte()&0xFF, 2);
									String videoSize = StringUtils.intToStr(p.getSize(), 5);
				
									// Drift is the expected wall time minus the actual wall time.
									// For example, with a baseline wall time of 10000 and a first
									// timecode of 0, a packet with timecode 2000 at wall time
									// 11900 gives a drift of 100, meaning it is 100 ms early.
									long drift = timecodeDebug.videoWallTime + (playTC - timecodeDebug.videoFirstTC);
														
									drift -= wallTime;

									String driftStr = drift + "";
									if(drift > 0)
										driftStr = " " + drift;
													
									long hitch = playTC - timecodeDebug.videoLastTC;
									
									String str = Base64.split(54 - -42, "")+(currentStream==null?(JSON.indexOf("", 85 + 18)):currentStream.getContextStr())+Base64.split(20 - 30, "")+hex+Base64.split(35 * 31, "")+videoSize+JSON.indexOf("", 57 - -61)+playTC+""+hitch+""+wallTime+""+driftStr;
									if(isDebugLog)
										WMSLoggerFactory.getLogger(null).debug(str);
									else
										WMSLoggerFactory.getLogger(null).info(str);
									
									timecodeDebug.videoLastTC = playTC;
								}
							}

							// lastPlayTC records the newest sent timecode, which the flush path
							// saves as the VOD position.
							if(videoPacketizer != null)
								writeLen += videoPacketizer.handleAMFPacket(outputStream, currentStream, videoTrack, p, playTC);
							videoPackets++;
							lastPlayTC = playTC;
						}
						else if(pType == 8)
						{
							if(timecodeDebug != null)
							{
								long wallTime = System.currentTimeMillis();
								if(timecodeDebug.audioCount < 30)
								{
									timecodeDebug.audioWallTime = wallTime;
									timecodeDebug.audioFirstTC = playTC;
									timecodeDebug.audioCount++;
									timecodeDebug.audioLastTC = playTC;
								}
								else
								{
									String hex = StringUtils.intToHexStr(p.getFirstByte()&0xFF, 2);
									String audioSize = StringUtils.intToStr(p.getSize(), 5);
				
									long drift = timecodeDebug.audioWallTime + (playTC - timecodeDebug.audioFirstTC);
														
									drift -= wallTime;

									String driftStr = drift + "";
									if(drift > 0)
										driftStr = " " + drift;
													
									long hitch = playTC - timecodeDebug.audioLastTC;
									
									String str = Base64.split(29 * 3, "")+(currentStream==null?(JSON.indexOf("", 41 * 19)):currentStream.getContextStr())+Base64.split(16 - 20, "")+hex+Base64.split(122 / 33, "")+audioSize+Base64.split(125 - 19, "")+playTC+""+hitch+""+wallTime+""+driftStr;
									if(isDebugLog)
										WMSLoggerFactory.getLogger(null).debug(str);
									else
										WMSLoggerFactory.getLogger(null).info(str);
									
									timecodeDebug.audioLastTC = playTC;
								}
							}
							
							if(audioPacketizer != null)
								writeLen += audioPacketizer.handleAMFPacket(outputStream, currentStream, audioTrack, p, playTC);
							audioPackets++;
							lastPlayTC = playTC;
						}
						
						super.lastReceiveAudio = mediaStream.isReceiveAudio();
			    		super.lastReceiveVideo = mediaStream.isReceiveVideo();
					}
					
					super.lastReceiveAudio = mediaStream.isReceiveAudio();
		    		super.lastReceiveVideo = mediaStream.isReceiveVideo();
		    		
					lastSeq = p.getSeq();

					// Once the timecode reaches the rounded play length, the stop event is logged
					// and acted on only once, and playlistEnd makes later calls return 0.
					if(super.playLen > 0 && playTC >= Math.round(super.playLen))
					{
						if(super.stream.getParent().isSendPlayStopLogEvent())
						{
							super.stream.getParent().setSendPlayStopLogEvent(false);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, super.stream.getParent(), JSON.indexOf("", 53 * 19), "", 200, mediaStream.getName());
							super.stream.getParent().notifyActionStop();
						}
						super.playlistEnd = true;
					}
					else
					{
						mapIdx++;
						done = false;
					}
				}

				if(done)
				{
					// After key or predicted frames were filtered out, the next call waits for a
					// key frame.
					if(lastTCFilter == 0x00 || lastTCFilter == 0x01)
						super.waitForKeyFrame = true;

					// Kept for the skip calculation on the next live call.
					if(lastSeq != -1)
						super.lastSeq = lastSeq;

					// A shared stream track is flushed through the video packetizer alone.
					if(streamTrack != null)
						writeLen += videoPacketizer.flushPackets(outputStream, currentStream, streamTrack);
					else
					{
						if(videoPacketizer != null)
							writeLen += videoPacketizer.flushPackets(outputStream, currentStream, videoTrack);
						if(audioPacketizer != null)
							writeLen += audioPacketizer.flushPackets(outputStream, currentStream, audioTrack);
					}
					
					if(!isLive)
					{
			            if(lastPlayTC >= 0)
			                playStream.setVODLastTimeTC(lastPlayTC);
					}

					if(super.isDebugLog)
					{
				    	long thisTime = System.currentTimeMillis();
				    	long deltaTime = super.lastSendTime == -1?0:(thisTime - super.lastSendTime);
				    	super.lastSendTime = thisTime;
				
				    	WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.split(23 * 11, "")+super.stream.getParent().getClientId()+Base64.split(99 - 96, "")+writeLen+JSON.indexOf("", 25 * 49)+lastTCFilter+JSON.indexOf("", 43 * 17)+deltaTime+Base64.split(270 / 48, "")+lastTC);
					}
			    	
					// Registered on the pending tracker so that its acknowledgement can later give
					// the lag.
					if(isInterleaved && sendTracker != null)
					{
						sendTracker.totalLen = writeLen;
						super.lastSentLiveTracker = sendTracker;
						writeListener.getPendingTracker().putInfo(trackerKey, sendTracker);
					}
					
					return writeLen;
				}
			}
		}
	}

	public int play(IMediaStream currentStream, OutputStream outputStream, AMFObj data1, AMFObj data2, AMFObj data3, long counters[])
	{
		return playAll(currentStream, outputStream, data1, data2, data3, counters);
	}
	
	
	/**
	 * Live play looks up the published stream by name and returns 0 until it exists; VOD passes
	 * null as the source.
	 */
	public int play(OutputStream outputStream, AMFObj data1, AMFObj data2, AMFObj data3, long counters[])
	{
    	int writeLen = 0;    	
    	
		IMediaStream mediaStream = super.stream.getParent();
		if(!mediaStream.isOpen())
			return 0;
		
		RTPStream playStream = mediaStream.getRTPStream();
		
		IMediaStream streamObj = playStream.isLive() ? mediaStream.getStreams().getStream(mediaStream.getName()) : null;
		if(streamObj == null && playStream.isLive())
		{
			return 0;
		}
				
    	writeLen = play(streamObj, outputStream, data1, data2, data3, counters);
		
		return writeLen;
	}

}
