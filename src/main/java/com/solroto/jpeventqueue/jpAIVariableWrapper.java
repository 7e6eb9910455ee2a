package com.solroto.jpeventqueue;

/**
 * One script value handed to the engine with an event: a number or a string.
 */
public class jpAIVariableWrapper {
	public final boolean bIsNumber;
	public final float nNumber;
	public final String sString;

	public jpAIVariableWrapper(int nValue) {
		bIsNumber = true;
		nNumber = nValue;
		sString = null;
	}

	public jpAIVariableWrapper(String sValue) {
		bIsNumber = false;
		nNumber = 0;
		sString = sValue;
	}

	@Override
	public String toString() {
		if (!bIsNumber) return sString;
		return nNumber == (int) nNumber ? Integer.toString((int) nNumber) : Float.toString(nNumber);
	}
}
