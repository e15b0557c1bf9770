/*
 * Declares an empty class with no fields or methods.
 */
package com.lanteza.wms.amf;

public class AMFObj
{
}
