package com.quanolix.android.project;

import com.quanolix.android.Value;

// Implemented by points that provide a value.
public interface IPoint {
	/**
	 * Returns the point's current value.
	 */
	Value value();	
}
