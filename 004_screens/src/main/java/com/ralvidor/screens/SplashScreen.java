/*
 * Runs the game's own setup steps first and then its own: loading the splash image and clearing
 * the start time. paint centres the image on a filled screen. tick starts the clock on the first
 * tick and moves the game to state 4 after 4000 ms; any key press moves it there at once.
 */
package com.ralvidor.screens;

import com.ralvidor.RalvidorGame;
import com.ralvidor.graphics.Canvas;
import com.ralvidor.graphics.Sprite;
import com.ralvidor.maglet.Maglet;
import com.ralvidor.pykegame.Curtain;
import com.ralvidor.pykegame.LayeredMaglet;

public class SplashScreen extends Curtain {
	public Sprite splashImage;
	public long startTime;

	public SplashScreen(RalvidorGame game) {
		super(game);
	}

	public void setupStep(int stepNum) {
		int gameSetupSteps = game.gameSetupStepCount();
		if (stepNum < gameSetupSteps) {
			game.runGameSetupStep(stepNum);
		} else {
			// Step numbers past the game's steps count from 0: step 0 loads the image and step 1
			// clears startTime.
			switch (stepNum - gameSetupSteps) {

			case 0:
				splashImage = RalvidorGame.loadImage("/corp_splash_associate.png");
				break;

			case 1:
				startTime = 0;

			case 2:
				break;

			}

		}

	}

	public int getSetupStepCount() {
		return 2 + (game.gameSetupStepCount());
	}

	public void destroy() {
		splashImage = null;
	}

	public void paint(Canvas canvas) {
		int sw = ((LayeredMaglet) game).screenWidth();
		int sh = ((LayeredMaglet) game).screenHeight();

		int y = (sh - splashImage.getHeight()) / 2;
		 
		canvas.setColor(0);
		canvas.fillRect(0,0, sw,sh);
		splashImage.draw(canvas, (sw - splashImage.getWidth()) / 2, y);
	}

	public boolean tick(int f) {
		// Zero means not started, so the four-second wait counts from the first tick, not from
		// setup.
		if (startTime == 0)
			startTime = Maglet.currentTimeMillis();
		if (Maglet.currentTimeMillis() > startTime + 4000)
			game.setState(4);
		return false;
	}

	public boolean keyPressed(int key, int code) {
		game.setState(4);
		return true;
	}

}
