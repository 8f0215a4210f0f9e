/*
 * Contract for an adapter that can detach its observer.
 */
package com.dalnodex.callcard.adapter;

public interface ObservableAdapter {
	
	public void removeObserver();
	
}
