/*
 * Maps stored integer codes to point kinds and builds each kind by reflection, unwrapping
 * constructor failures so callers get the underlying exception.
 */
package com.quanolix.android.project;

import com.quanolix.android.MFCInputStream;

import java.lang.reflect.InvocationTargetException;

/**
 * List of point types used in projects and CLPs.
 *
 */
public enum PointType
{
	Null,
	Boolean,List,Edit,
	Drop,Link,Time,
	Layout,Outlook,Math,
	Logic,Sketch,Custom,
	File,Telegram,
	;
	final public static PointType fromInt(int i)
	{
		for(PointType pt : values()) if(pt.ordinal()==i) return pt;
		return Null;
	}
	
	public Point create(Project p,MFCInputStream d) throws Exception
	{
		if(this==Null) return null;
		try{
			// The class name is the constant's name plus "Point", for example Edit gives
			// EditPoint, and only its first public constructor is tried.
			return (Point)Class.forName("com.quanolix.android.project."+toString()+"Point").getConstructors()[0].newInstance(p,d);
		}catch(InvocationTargetException e){
			Throwable t=e.getCause();
			if(t!=null && t instanceof Exception) throw (Exception)t;
			throw e;
		}
	}
}
