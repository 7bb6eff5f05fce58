/*
 * A small replacement for Motorola's com.hellomoto.fullscreen.FullCn, a phone maker's
 * class that no registry serves, written from its callers: a full-screen Canvas whose
 * key events reach KEYPRESSED and KEYRELEASED.
 */
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {
	public abstract void KEYPRESSED(int keyCode);

	public abstract void KEYRELEASED(int keyCode);

	protected void keyPressed(int keyCode) {
		KEYPRESSED(keyCode);
	}

	protected void keyReleased(int keyCode) {
		KEYRELEASED(keyCode);
	}
}
