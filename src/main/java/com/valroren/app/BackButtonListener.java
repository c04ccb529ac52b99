/*
 * Contract for a component that is asked first whether to handle a back press.
 */
package com.valroren.app;

public interface BackButtonListener
{
	public boolean onBackPressed();
}
