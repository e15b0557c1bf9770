/*
 * Formats an int as zero-padded lowercase hex or as right-aligned decimal, at least len characters
 * wide; for example, intToHexStr(255, 4) gives "00ff".
 */
package com.lanteza.util;

public class StringUtils
{
	public static String intToHexStr(int value, int len)
	{
		return String.format("%0" + len + "x", value);
	}

	public static String intToStr(int value, int len)
	{
		return String.format("%" + len + "d", value);
	}
}
