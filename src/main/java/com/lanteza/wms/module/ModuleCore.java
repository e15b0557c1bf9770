package com.lanteza.wms.module;

public class ModuleCore
{
}
