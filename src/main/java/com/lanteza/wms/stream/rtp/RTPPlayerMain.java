/*
 * Command-line driver that replays an FLV file as interleaved RTP into an output file. It opens
 * the reader, sets up a video and an audio track on one session, then loops every 50 ms. In live
 * mode each round first publishes the file's tags up to the elapsed time into a published stream;
 * then the player writes whatever is due, and the bytes are recorded with the session's write
 * listener. At the end it prints the counters and the next sequence numbers.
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
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPlayerMain
{
	public static void main(String[] args) throws Exception
	{
		if(args.length < 2)
			exit("usage: RTPPlayerMain <in.flv> <out.rtp> [vod|live] [playLenMs]");
		// Any third argument other than "live" means on-demand play.
		boolean live = args.length > 2 && args[2].equals("live");
		MediaReaderFLV reader = null;
		long duration = 0;
		try
		{
			reader = new MediaReaderFLV(args[0]);
			// exit ends the JVM, so the code below never runs with a null reader.
			duration = reader.getDuration();
		}
		catch(IOException e)
		{
			exit("error: " + e.getMessage());
		}

		String name = new File(args[0]).getName();
		MediaStreamMap streams = new MediaStreamMap();
		RTPSession session = new RTPSession();
		RTPStream rtpStream = new RTPStream(session, live);
		// Both tracks use a 90000 Hz clock: video is payload type 96 on channel 0, audio is 97 on
		// channel 2.
		rtpStream.setVideoTrack(new RTPTrack(new RTPPacketizerGeneric(), 96, 90000, true, 0));
		rtpStream.setAudioTrack(new RTPTrack(new RTPPacketizerGeneric(), 97, 90000, true, 2));
		MediaStream stream = new MediaStream(name, streams);
		stream.setRTPStream(rtpStream);
		RTPPlayer player = new RTPPlayer(new MediaStreamLivePlay(stream));
		// init runs before streaming starts, so the player begins from a full reset.
		player.init(stream, streams);

		MediaStream published = null;
		PlaylistCursor publishCursor = new PlaylistCursor();
		if(live)
		{
			// The published stream has the same name as the player's stream and is registered in
			// the shared map, where getStream finds it by name; the player's own stream is never
			// added to the map.
			published = new MediaStream(name, streams);
			streams.addStream(published);
		}
		else
		{
			rtpStream.setMediaReader(reader);
			// The optional fourth argument, in ms, overrides the file's duration as the play
			// length.
			rtpStream.setVODPlayLen(args.length > 3 ? Double.parseDouble(args[3]) : duration);
		}
		rtpStream.setStreamStarted(true);

		RTPWriteListener writeListener = session.getRTPWriteListener();
		// Eight counters filled by play, printed below as byte and packet pairs for audio, video,
		// data and dropped video.
		long counters[] = new long[8];
		long startTime = System.currentTimeMillis();
		OutputStream out = new BufferedOutputStream(new FileOutputStream(args[1]));
		while(stream.isOpen())
		{
			// Elapsed wall-clock ms serve as the publish clock: each tag is published once its
			// timecode is reached.
			long publishTC = System.currentTimeMillis() - startTime;
			if(live)
			{
				List<AMFPacket> packets = new ArrayList<AMFPacket>();
				// The reader keeps its offset between calls, so raising the limit each round
				// publishes only the tags between the old and new limits, each once.
				publishCursor.getWriteControl().setMaxTC(publishTC);
				reader.writePackets(packets, publishCursor, publishCursor.getWriteControl(), publishCursor.getWriteResults(), null, published);
				for(AMFPacket packet : packets)
					published.addPacket(packet);
			}
			int writeLen = player.play(out, null, null, null, counters);
			writeListener.onQueue(writeLen);
			// Everything produced is reported as written at once, so the tracker queue empties
			// every round.
			writeListener.onWrite(writeLen);
			// Live play ends once the whole file is published and a round writes nothing;
			// on-demand play ends when the stream is closed.
			if(live && publishTC > duration && writeLen == 0)
				break;
			// Paces the loop, so each round sends what became due in the last 50 ms.
			Thread.sleep(50);
		}
		out.close();
		System.out.printf("audio %d bytes in %d packets, video %d bytes in %d packets, data %d bytes in %d packets, dropped video %d bytes in %d packets%n", counters[0], counters[1], counters[2], counters[3], counters[4], counters[5], counters[6], counters[7]);
		System.out.println("next video sequence " + player.getNextVideoSequence() + ", next audio sequence " + player.getNextAudioSequence());
	}

	/**
	 * Prints to stderr and exits with status 1; it never returns.
	 */
	private static void exit(String message)
	{
		System.err.println(message);
		System.exit(1);
	}
}
