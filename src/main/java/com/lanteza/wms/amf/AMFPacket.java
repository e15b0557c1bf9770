/*
 * Holds one media packet: a type code, a source id, and a payload whose size is fixed at
 * construction. Callers set the absolute timecode and the sequence number later; both start at 0.
 */
package com.lanteza.wms.amf;

public class AMFPacket
{
	private int type;
	private int src;
	private byte[] data;
	private long absTimecode = 0;
	private long seq = 0;

	public AMFPacket(int type, int src, int size)
	{
		this.type = type;
		this.src = src;
		this.data = new byte[size];
	}

	public int getType()
	{
		return type;
	}

	public int getSize()
	{
		return data.length;
	}

	public byte[] getData()
	{
		return data;
	}

	public int getFirstByte()
	{
		// The mask gives 0 to 255, so a byte such as 0x97 is not sign-extended. An empty payload
		// yields 0 instead of throwing.
		return data.length > 0 ? data[0] & 0xFF : 0;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecode(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}
}
