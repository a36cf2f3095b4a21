/*
 * Callback taking a tap's canvas x, y position and a click index.
 */
package com.sytero.hotwatch;

public interface OnClickListner {
	public void OnCanvasClick ( int x, int y, int clickIndex);
}
