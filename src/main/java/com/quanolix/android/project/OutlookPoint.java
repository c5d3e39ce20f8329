/*
 * Loads a point from the stream, then reads and discards one trailing boolean.
 */
package com.quanolix.android.project;

import com.quanolix.android.MFCInputStream;

public class OutlookPoint extends Point {
	public OutlookPoint(Project project, MFCInputStream mis) throws Exception {
		super(project, mis);

		mis.readBool(); // Unused flag...
	}
}
