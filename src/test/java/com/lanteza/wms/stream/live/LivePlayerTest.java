/*
 * Checks testVideoFrame against filter bits and FLVUtils.isVideoKeyFrame against first data bytes.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LivePlayerTest
{
	@Test
	public void videoFrameFilterKeepsTheFrameTypesOfItsBits()
	{
		// A null stream works here because the constructor only stores it and resets state.
		LivePlayer player = new LivePlayer(null);
		assertTrue(player.testVideoFrame(0x07, 0x37));
		assertTrue(player.testVideoFrame(0x03, 0x27));
		// 0x37 is frame type 3, which needs bit 2, and 0x03 lacks that bit.
		assertFalse(player.testVideoFrame(0x03, 0x37));
		assertTrue(player.testVideoFrame(0x01, 0x17));
		assertFalse(player.testVideoFrame(0x01, 0x27));
		// A filter of 0 admits no frame type.
		assertFalse(player.testVideoFrame(0x00, 0x17));

		AMFPacket packet = new AMFPacket(9, 0, 2);
		packet.getData()[0] = 0x17;
		assertTrue(FLVUtils.isVideoKeyFrame(packet));
		packet.getData()[0] = 0x27;
		assertFalse(FLVUtils.isVideoKeyFrame(packet));
	}
}
