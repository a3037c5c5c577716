/*
 * Paints the company name in white, centred on black; after INIT starts 50 ms ticks, TICK returns
 * true only while less than DURATION has passed since INIT, and every other event returns true.
 */
package com.ralvidor.ui;

import com.ralvidor.maglet.Maglet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The company splash: the company name on black for a fixed time.
 */
public class RalvidorSplash2 implements RalvidorSplashInterface {

	/** How long the splash is shown, in milliseconds. */
	private static final long DURATION = 2000;

	private long startTime;

	public boolean processEvent(int type, int paramInt1, int paramInt2, Object paramObj) {
		Maglet app = Maglet.getInstance();
		switch (type) {
		case Maglet.INIT:
			startTime = Maglet.currentTimeMillis();
			app.enableTickEvents(50);
			return true;
		case Maglet.TICK:
			// With startTime 1000, a tick at 2999 returns true and one at 3000 returns false.
			return Maglet.currentTimeMillis() - startTime < DURATION;
		case Maglet.PAINT:
			RalvidorGraphics g = (RalvidorGraphics) paramObj;
			g.setColor(0x000000);
			g.fillRect(0, 0, app.getWidth(), app.getHeight());
			g.setColor(0xffffff);
			// The anchor is the text's top, so subtracting the font height centres it vertically:
			// a 320-pixel screen with a 16-pixel font gives y 152.
			g.drawString("Ralvidor", app.getWidth() / 2,
					(app.getHeight() - Font.getDefaultFont().getHeight()) / 2,
					Graphics.TOP | Graphics.HCENTER);
			return true;
		}
		return true;
	}
}
