/*
 * Returns the string argument unchanged; the integer key plays no part.
 */
package com.lanteza.util;

public class JSON
{
	public static String indexOf(String str, int key)
	{
		return str;
	}
}
