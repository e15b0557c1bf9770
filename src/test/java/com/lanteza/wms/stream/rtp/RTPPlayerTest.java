/*
 * Drives RTPPlayer end to end into a byte buffer. Helpers build the session and tracks as
 * RTPPlayerMain does, write a synthetic FLV file or publish synthetic packets every 40 ms, and
 * parse the interleaved output back into frames, reading the channel, sequence, timecode and
 * payload at fixed offsets. The tests cover live start and resume, a target sequence, on-demand
 * throttling and peeking, reset handling, sequence reporting, frame dropping for a lagging client,
 * debug logging, closed or unpublished streams, FLV validation and packet splitting.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPWriteListener;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerGeneric;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.file.MediaReaderFLV;
import com.lanteza.wms.stream.live.LivePlayer;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RTPPlayerTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private MediaStreamMap streams = new MediaStreamMap();
	private RTPSession session = new RTPSession();
	private RTPStream rtpStream;
	private MediaStream stream;
	private RTPPlayer player;
	private ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * Indexes follow RTPPlayerMain's printout: 6 and 7 are dropped video bytes and packets.
	 */
	private long counters[] = new long[8];

	private void start(boolean live)
	{
		rtpStream = new RTPStream(session, live);
		rtpStream.setVideoTrack(new RTPTrack(new RTPPacketizerGeneric(), 96, 90000, true, 0));
		rtpStream.setAudioTrack(new RTPTrack(new RTPPacketizerGeneric(), 97, 90000, true, 2));
		stream = new MediaStream("test", streams);
		stream.setRTPStream(rtpStream);
		player = new RTPPlayer(new MediaStreamLivePlay(stream));
		player.init(stream, streams);
		rtpStream.setStreamStarted(true);
	}

	private void startVOD(long fileLen) throws IOException
	{
		File file = folder.newFile();
		DataOutputStream data = new DataOutputStream(new FileOutputStream(file));
		data.writeBytes("FLV");
		// The rest of the header is version 1, flags 5 and header size 9, then the zero
		// previous-tag size, so the first tag sits at offset 13.
		data.write(new byte[] {1, 5, 0, 0, 0, 9, 0, 0, 0, 0});
		// fileLen 1000 gives 26 timecodes and 52 tags, with video before audio at each timecode.
		for(long tc = 0; tc <= fileLen; tc += 40)
		{
			for(int type = 9; type >= 8; type--)
			{
				// Tag type in the high byte and 10 bytes of data.
				data.writeInt(type << 24 | 10);
				// Shifted left by 8 so that readTimecode's rotation gives tc back.
				data.writeInt((int)(tc << 8));
				// Three stream-id bytes, then 10 data bytes: 0xAF for audio, 0x17 for a key frame
				// at whole seconds, otherwise 0x27. A second byte of 1 means no tag is a sequence
				// header.
				data.write(new byte[] {0, 0, 0, (byte)(type == 8 ? 0xAF : tc % 1000 == 0 ? 0x17 : 0x27), 1, 0, 0, 0, 0, 0, 0, 0, 0});
				// Previous tag size: 11 header bytes plus 10 data bytes.
				data.writeInt(21);
			}
		}
		data.close();
		start(false);
		rtpStream.setMediaReader(new MediaReaderFLV(file.getPath()));
	}

	private static AMFPacket packet(int type, long tc, int firstByte, int secondByte)
	{
		AMFPacket packet = new AMFPacket(type, 0, 10);
		packet.getData()[0] = (byte)firstByte;
		packet.getData()[1] = (byte)secondByte;
		packet.setAbsTimecode(tc);
		return packet;
	}

	private MediaStream publish(long toTC)
	{
		MediaStream published = new MediaStream("test", streams);
		streams.addStream(published);
		// A second byte of 0 makes these two the codec configurations, which get no seq.
		// publish(200) then adds timecodes 0 to 160, 10 packets with seq 0 to 9.
		published.addPacket(packet(9, 0, 0x17, 0));
		published.addPacket(packet(8, 0, 0xAF, 0));
		publish(published, 0, toTC);
		return published;
	}

	private static void publish(MediaStream published, long fromTC, long toTC)
	{
		for(long tc = fromTC; tc < toTC; tc += 40)
		{
			published.addPacket(packet(9, tc, tc % 1000 == 0 ? 0x17 : 0x27, 1));
			published.addPacket(packet(8, tc, 0xAF, 1));
		}
	}

	private int play()
	{
		return player.play(out, null, null, null, counters);
	}

	private List<byte[]> frames()
	{
		byte[] bytes = out.toByteArray();
		List<byte[]> frames = new ArrayList<byte[]>();
		for(int i = 0; i < bytes.length; )
		{
			// Each frame is '$', the channel, a 2-byte length, then that many bytes.
			int end = i + 4 + ((bytes[i + 2] & 0xFF) << 8 | bytes[i + 3] & 0xFF);
			frames.add(Arrays.copyOfRange(bytes, i, end));
			i = end;
		}
		return frames;
	}

	private static int seq(byte[] frame)
	{
		// Bytes 6 and 7 hold the RTP sequence, after the 4 interleave bytes.
		return (frame[6] & 0xFF) << 8 | frame[7] & 0xFF;
	}

	private static long timecode(byte[] frame)
	{
		// There are 90 ticks per ms at 90000 Hz, so 90000 gives 1000.
		return ((frame[8] & 0xFFL) << 24 | (frame[9] & 0xFF) << 16 | (frame[10] & 0xFF) << 8 | frame[11] & 0xFF) / 90;
	}

	@Test
	public void livePlaySendsCodecConfigFirstThenOnlyNewPackets()
	{
		start(true);
		MediaStream published = publish(200);
		int writeLen = play();
		assertEquals(out.size(), writeLen);
		List<byte[]> frames = frames();
		assertEquals(5, frames.size());
		// Byte 1 is the channel (0 video, 2 audio), and the payload starts at byte 16, after 4
		// interleave bytes and the 12-byte RTP header. The first two frames must be the video and
		// audio configs.
		assertEquals(0, frames.get(0)[1]);
		assertEquals(0x17, frames.get(0)[16]);
		assertEquals(0, frames.get(0)[17]);
		assertEquals(2, frames.get(1)[1]);
		assertEquals((byte)0xAF, frames.get(1)[16]);
		assertEquals(0, frames.get(1)[17]);

		out.reset();
		// Adds timecodes 200 and 240; the next play must send just those 4 packets, starting at
		// 200.
		publish(published, 200, 280);
		play();
		assertEquals(4, frames().size());
		assertEquals(200, timecode(frames().get(0)));
	}

	@Test
	public void livePlayStartsAtTheTargetSequence()
	{
		start(true);
		publish(400);
		// Audio packets have odd seq, 2*tc/40 + 1, so 13 is the audio packet at 240. Seq 13 to 19
		// are 7 packets, following the 2 configs.
		player.setRTPTargetAudioPacketSeq(13);
		play();
		List<byte[]> frames = frames();
		assertEquals(2 + 7, frames.size());
		assertEquals(240, timecode(frames.get(2)));
	}

	@Test
	public void vodPlayIsThrottledAndEndsAtThePlayLength() throws Exception
	{
		startVOD(1000);
		// Play length 600 on a 1000 ms file. The first immediate play sends only 2 frames; the
		// rest must arrive as time passes.
		rtpStream.setVODPlayLen(600);
		play();
		assertEquals(2, frames().size());
		// Runs up to 100 rounds of 50 ms, stopping once play closes the stream.
		for(int i = 0; i < 100 && stream.isOpen(); i++)
		{
			Thread.sleep(50);
			play();
		}
		assertFalse(stream.isOpen());
		List<byte[]> frames = frames();
		assertEquals(31, frames.size());
		assertEquals(600, timecode(frames.get(30)));
	}

	@Test
	public void peekReturnsPacketsUpToTheLengthAndLeavesTheReader() throws Exception
	{
		startVOD(1000);
		// The range 0 to 200 ms covers 6 timecodes, 12 packets, and the following play must still
		// start at 0.
		List<AMFPacket> packets = player.peekVODPackets(rtpStream, 200);
		assertEquals(12, packets.size());
		assertEquals(200, packets.get(11).getAbsTimecode());
		play();
		assertEquals(2, frames().size());
		assertEquals(0, timecode(frames().get(0)));
	}

	@Test
	public void resetVODThrottlingGoesOnFromTheLastTimecode() throws Exception
	{
		startVOD(3000);
		play();
		rtpStream.setPaused(true);
		// Pauses for 1.5 s; after resetVODThrottling, the assertions bound the last sent timecode
		// from 480 up to, but not including, 1000.
		Thread.sleep(1500);
		rtpStream.setPaused(false);
		player.resetVODThrottling(0);
		play();
		assertTrue(rtpStream.getVODLastTimeTC() >= 480);
		assertTrue(rtpStream.getVODLastTimeTC() < 1000);
	}

	@Test
	public void nextSequencesFollowThePacketizers()
	{
		start(true);
		publish(200);
		// The packetizer's counter is 1 before anything is sent.
		assertEquals(1, player.getNextVideoSequence());
		play();
		int video = 0;
		int audio = 0;
		for(byte[] frame : frames())
		{
			// Channel 0 is video and any other channel audio. The last seq seen on each track,
			// plus 1, must equal the reported next sequence.
			if(frame[1] == 0)
				video = seq(frame);
			else
				audio = seq(frame);
		}
		assertEquals(video + 1, player.getNextVideoSequence());
		assertEquals(audio + 1, player.getNextAudioSequence());
	}

	@Test
	public void interleavedClientThatFallsBehindDropsVideoFrames()
	{
		start(true);
		MediaStream published = publish(200);
		RTPWriteListener writeListener = session.getRTPWriteListener();
		writeListener.onQueue(play());
		// Only 1 byte of the first response is marked written, so that response stays queued.
		writeListener.onWrite(1);
		publish(published, 200, 3200);
		writeListener.onQueue(play());
		// 3000 ms have been published with no drops yet.
		assertEquals(0, counters[7]);
		publish(published, 3200, 3400);
		play();
		// After 200 ms more, 5 video packets of 10 bytes each must be dropped.
		assertEquals(5, counters[7]);
		assertEquals(50, counters[6]);
	}

	@Test
	public void debugLoggingLogsTimecodeLines()
	{
		final List<LogRecord> records = new ArrayList<LogRecord>();
		Handler handler = new Handler()
		{
			public void publish(LogRecord record)
			{
				// Keeps only FINE records from the logger with the empty name, which
				// WMSLoggerFactory returns for a null class.
				if(record.getLoggerName().isEmpty() && record.getLevel() == Level.FINE)
					records.add(record);
			}

			public void flush()
			{
			}

			public void close()
			{
			}
		};
		Logger root = Logger.getLogger("");
		Logger playerLogger = Logger.getLogger(LivePlayer.class.getName());
		Level rootLevel = root.getLevel();
		root.addHandler(handler);
		root.setLevel(Level.FINE);
		playerLogger.setLevel(Level.FINE);
		try
		{
			start(true);
			// publish(0) adds only the codec configs.
			MediaStream published = publish(0);
			for(long tc = 0; tc < 1600; tc += 40)
			{
				publish(published, tc, tc + 40);
				play();
			}
		}
		finally
		{
			root.removeHandler(handler);
			root.setLevel(rootLevel);
			// Setting null makes the player logger inherit its level again; the root level is
			// restored as well.
			playerLogger.setLevel(null);
		}
		// Publishing one timecode per round for 40 rounds must yield 60 FINE records.
		assertEquals(40 + 10 + 10, records.size());
	}

	@Test
	public void livePlaySendsNothingWhenNotPublishedOrClosed()
	{
		start(true);
		// No published stream exists yet, so nothing is sent.
		assertEquals(0, play());
		publish(200);
		stream.notifyActionStop();
		assertEquals(0, play());
		assertEquals(0, out.size());
	}

	@Test
	public void resetPlayStreamResetsThePlayer()
	{
		start(true);
		MediaStream published = publish(200);
		play();
		out.reset();
		// Once this flag is set, the next play must clear it and start again with the video
		// config.
		rtpStream.setResetPlayStream(true);
		publish(published, 200, 280);
		play();
		assertFalse(rtpStream.isResetPlayStream());
		assertEquals(0x17, frames().get(0)[16]);
		assertEquals(0, frames().get(0)[17]);
	}

	@Test(expected = IOException.class)
	public void readerRefusesAFileThatIsNotFLV() throws Exception
	{
		File file = folder.newFile();
		// The 15 bytes pass the length check, so the signature check is what rejects the file.
		Files.write(file.toPath(), "NOT AN FLV FILE".getBytes());
		new MediaReaderFLV(file.getPath());
	}

	@Test
	public void packetizerCutsLargePacketsWithTheMarkerOnTheLast()
	{
		RTPPacketizerGeneric packetizer = new RTPPacketizerGeneric();
		// Passing a null stream works because this packetizer never reads it.
		int writeLen = packetizer.handleAMFPacket(out, null, new RTPTrack(packetizer, 96, 90000, true, 0), new AMFPacket(9, 0, 3000), 1000);
		List<byte[]> frames = frames();
		assertEquals(out.size(), writeLen);
		assertEquals(3, frames.size());
		assertEquals(16 + 1400, frames.get(0).length);
		assertEquals(16 + 200, frames.get(2).length);
		assertEquals(96, frames.get(0)[5]);
		assertEquals(96, frames.get(1)[5]);
		assertEquals((byte)(0x80 | 96), frames.get(2)[5]);
		// 3000 bytes split into 1400, 1400 and 200 with seq 1, 2 and 3. The marker is only on the
		// last chunk, and 1000 ms is encoded as 90000 ticks.
		assertEquals(3, seq(frames.get(2)));
		assertEquals(1000, timecode(frames.get(2)));
		assertEquals(4, packetizer.getNextSequence());
	}
}
