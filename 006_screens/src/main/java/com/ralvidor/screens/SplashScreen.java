/*
 * Splash screen that also runs the game's loading phases. Its phase count is the game's count plus
 * two: the first phases go to game.runLoadPhase, then the splash image loads, and then the timer
 * is cleared. Once updates begin, it shows the image centred on black and moves to game state 4
 * after four seconds or at the first key press.
 */
package com.ralvidor.screens;

import com.ralvidor.RalvidorGame;
import com.ralvidor.graphics.Graphics;
import com.ralvidor.graphics.Image;
import com.ralvidor.maglet.Maglet;
import com.ralvidor.pykegame.LayeredMaglet;
import com.ralvidor.pykegame.Screen;

/**
 * Splash Screen Class
 */
public class SplashScreen extends Screen {

	public long startTime;
	
	public Image splashImage;
	
	public SplashScreen(RalvidorGame game) {
		super(game);
	}
	
	public void setPhase(int phase) {
		int gamePhaseCount = game.getLoadPhaseCount();
		if (phase < gamePhaseCount) {
			game.runLoadPhase(phase);
			return;
		}
		
		// Phases after the game's own are numbered from 0 here.
		switch (phase - gamePhaseCount) {

		case 0:
			splashImage = RalvidorGame.loadImage("/corp_splash_associate.png");
			break;

		case 1:
			startTime = 0L;

			break;			
		}
	}
	
	public int getPhaseCount() {
		return 2 + game.getLoadPhaseCount();
	}
	
	public void destroy() {
		splashImage = null;
	}
	
	public void paint(Graphics g) {
		int width = ((LayeredMaglet) game).getScreenWidth();
		int height = ((LayeredMaglet) game).getScreenHeight();
		
		// center image vertically
		int y = (height - splashImage.getHeight()) / 2;
		
		// draw background
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		
		// center splash image
		splashImage.draw(g, (width - splashImage.getWidth()) / 2, y);
	}

	public boolean onUpdate(int delta) {
		
		// A startTime of 0 means timing has not started, so the four seconds count from the first
		// update rather than from loading.
		if (startTime == 0L) {
			startTime = Maglet.currentTimeMillis();
		}
		
		if (Maglet.currentTimeMillis() > startTime + 4000L) {
			game.setState(4);
		}
		return false;
	}
	
	public boolean onKeyPressed(int keyCode, int modifiers) {
		game.setState(4);
		return true;
	}
}
