/*
 * Returns the string argument unchanged; the integer key plays no part.
 */
package com.lanteza.util;

public class Base64
{
	public static String split(int key, String str)
	{
		return str;
	}
}
