/*
 * Listener with two no-argument callbacks marking a protocol's begin and end.
 */
package com.fenvalio.android.core;

public interface OnBaseProtocolListener
{
	public void onProtocolBegin();
	public void onProtocolEnd();
}
