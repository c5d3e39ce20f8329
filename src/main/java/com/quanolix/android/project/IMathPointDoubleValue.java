package com.quanolix.android.project;

// Implemented by points that provide a numeric value.
public interface IMathPointDoubleValue {
	/**
	 * Returns the point's value as a number for calculations; may throw when no number is
	 * available.
	 */
	double getMathValue() throws Exception;		
}
