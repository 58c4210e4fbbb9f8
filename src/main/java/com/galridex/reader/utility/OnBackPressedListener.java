/*
 * Declares a single method, doBack, that returns a boolean for implementers to supply.
 */
package com.galridex.reader.utility;

public interface OnBackPressedListener 
{
	public boolean doBack();
}
