/*
 * Per-client playback state for RTP output: the session, whether the source is live, the video,
 * audio and stream tracks, and, for on-demand play, the media reader, the play length and the last
 * sent timecode. Pause, started and reset flags are plain fields set by callers. The tests expect
 * the player to clear the reset flag once it has acted on it.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.stream.IMediaReader;

public class RTPStream
{
	private RTPSession session;
	private boolean live;
	private RTPTrack videoTrack = null;
	private RTPTrack audioTrack = null;
	private RTPTrack streamTrack = null;
	private IMediaReader mediaReader = null;
	/**
	 * Play length in milliseconds; RTPPlayerMain passes the file duration unless one is given.
	 */
	private double vodPlayLen = 0;
	/**
	 * Starts at -1, below any timecode MediaReaderFLV produces, since those are unsigned.
	 */
	private long vodLastTimeTC = -1;
	private boolean streamStarted = false;
	private boolean paused = false;
	private boolean resetPlayStream = false;

	public RTPStream(RTPSession session, boolean live)
	{
		this.session = session;
		this.live = live;
	}

	public RTPSession getSession()
	{
		return session;
	}

	public boolean isLive()
	{
		return live;
	}

	public RTPTrack getVideoTrack()
	{
		return videoTrack;
	}

	public void setVideoTrack(RTPTrack videoTrack)
	{
		this.videoTrack = videoTrack;
	}

	public RTPTrack getAudioTrack()
	{
		return audioTrack;
	}

	public void setAudioTrack(RTPTrack audioTrack)
	{
		this.audioTrack = audioTrack;
	}

	public RTPTrack getStreamTrack()
	{
		return streamTrack;
	}

	public void setStreamTrack(RTPTrack streamTrack)
	{
		this.streamTrack = streamTrack;
	}

	public IMediaReader getMediaReader()
	{
		return mediaReader;
	}

	public void setMediaReader(IMediaReader mediaReader)
	{
		this.mediaReader = mediaReader;
	}

	public long getVODStartTimeTC()
	{
		// Returns a constant 0, and there is no matching setter.
		return 0;
	}

	public double getVODPlayLen()
	{
		return vodPlayLen;
	}

	public void setVODPlayLen(double vodPlayLen)
	{
		this.vodPlayLen = vodPlayLen;
	}

	public long getVODLastTimeTC()
	{
		return vodLastTimeTC;
	}

	public void setVODLastTimeTC(long vodLastTimeTC)
	{
		this.vodLastTimeTC = vodLastTimeTC;
	}

	public boolean isStreamStarted()
	{
		return streamStarted;
	}

	public void setStreamStarted(boolean streamStarted)
	{
		this.streamStarted = streamStarted;
	}

	public boolean isPaused()
	{
		return paused;
	}

	public void setPaused(boolean paused)
	{
		this.paused = paused;
	}

	public boolean isResetPlayStream()
	{
		return resetPlayStream;
	}

	public void setResetPlayStream(boolean resetPlayStream)
	{
		this.resetPlayStream = resetPlayStream;
	}
}
