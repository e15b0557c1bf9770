/*
 * A Properties map with one extra lookup for booleans. A missing key yields the default; otherwise
 * the trimmed text counts as true only if it equals "true", ignoring case.
 */
package com.lanteza.wms.application;

import java.util.Properties;

public class WMSProperties extends Properties
{
	public boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		String value = getProperty(name);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}
}
