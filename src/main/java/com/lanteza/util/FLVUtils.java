/*
 * Checks whether a packet's first data byte carries FLV frame type 1, a key frame: 0x17 does, 0x27
 * does not.
 */
package com.lanteza.util;

import com.lanteza.wms.amf.AMFPacket;

public class FLVUtils
{
	public static boolean isVideoKeyFrame(AMFPacket packet)
	{
		return (packet.getFirstByte() >> 4) == 1;
	}
}
