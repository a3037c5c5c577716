/*
 * Shows a full-screen prompt that lets the player turn sound on or off, driven by Maglet messages
 * passed to processEvent. INIT records the start time and enables ticks. Each TICK requests a
 * repaint and steps a three-frame wave animation. PAINT draws the current choice, and KEYDOWN maps
 * the key to a game action. Left or right changes the choice; fire or the left softkey hands it to
 * RalvidorSound2 and sets state to STATE_EXIT, which the next tick acts on. All fields are static,
 * so every instance shares one state, one selection and one app.
 */
package com.ralvidor.ralvidorSound.ui;

import com.ralvidor.maglet.Maglet;
import com.ralvidor.ralvidorSound.RalvidorSound2;
import com.ralvidor.ui.RalvidorGraphics;
import com.ralvidor.ui.RalvidorImage;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class RalvidorSoundPrompt 
{
	public static final byte STATE_RUNNING = 0;
	public static final byte STATE_EXIT = 1;
	
	/**
	 * Starts at STATE_RUNNING through the default zero value; only keyDown moves it to STATE_EXIT,
	 * and callers watch it through getState.
	 */
	private static byte state;
	
	private static final int wave_1 = 0;
    private static final int wave_2 = 1;
    private static final int wave_3 = 2;
    private static final int red_circle = 3;
    private static final int yellow_circle = 4;
    private static final int grey_speaker = 5;
    private static final int yellow_speaker = 6;
    /**
     * Source rectangles in the sprite sheet, indexed by the constants above: entry i is (xPos[i],
     * yPos[i], width[i], height[i]). For example, grey_speaker is 18x22 at (122,0), and
     * yellow_speaker is the 18x19 region just below it at (122,22).
     */
    private static final int xPos[] = {0, 17, 36, 56, 87, 122, 122};
    private static final int yPos[] = {0, 0, 0, 7, 6, 0, 22};
    private static final int width[] = {17, 19, 20, 31, 35, 18, 18};
    private static final int height[] = {41, 41, 41, 31, 35, 22, 19};
    
    /**
     * Milliseconds that must build up in deltaTime before the wave advances one frame.
     */
    private static final int MAX_DELTA = 400;
    private static int animationState = 0;
    
    // Animation States
    private static final int STATE_ANIMATION_WAVE1 = 0;
    private static final int STATE_ANIMATION_WAVE2 = 1;
    private static final int STATE_ANIMATION_WAVE3 = 2;
    
    /**
     * Loaded once when the class initializes; tick sets spImage to null on exit.
     */
    private static  RalvidorImage spImage = RalvidorImage.loadRalvidorImage("/sound_prompt.png");
    private static RalvidorImage soundImage = RalvidorImage.loadRalvidorImage("/sound.png");
    private static  RalvidorImage onImage = RalvidorImage.loadRalvidorImage("/on.png");
    private static  RalvidorImage offImage = RalvidorImage.loadRalvidorImage("/off.png");
    private static  RalvidorImage okImage = RalvidorImage.loadRalvidorImage("/ok.png");
    
    public static final int SELECTION_SOUND_OFF = 1;
    public static final int SELECTION_SOUND_ON = 0;
    
    /**
     * Milliseconds built up since the last wave frame change, fed by tick from lastTime.
     */
    private static  int deltaTime;
    private static  long lastTime;
    /**
     * Defaults to false, so the sound-off layout is shown until the player presses left.
     */
    private static  boolean soundEnabled; 
    private static Maglet app;
    private static int selectedIndex;
    
	public boolean processEvent(int msg, int param0, int param1, Object arg) 
	{ 
	   int actionId;
	   
	   switch (msg)
	   {
		 // tick
		 case Maglet.TICK:
			 return tick();
		 
		 // paint
		 case Maglet.PAINT:
			 paint((RalvidorGraphics)arg);
			return true;
		 
		 // opened: start ticking
		 case Maglet.INIT:
			 // Resets the clock so that the first tick's delta leaves out the time before the
			 // prompt opened.
			 lastTime = System.currentTimeMillis();
			 app.enableTickEvents(10);			 
			 return true; 
		 
		 // focused
		 case Maglet.RESUME: 
			 // Resets the clock after a pause so that the paused time does not count toward the
			 // animation.
			 lastTime = System.currentTimeMillis();
			 return true;
		 
		 // key down
		 case Maglet.KEYDOWN:
			actionId = app.getGameAction(param0);
			return keyDown(actionId);
		}
	   
	   return false;
   }
	
	public RalvidorSoundPrompt(Maglet app)
	{
		// Writes a static field, so the app of the most recently built prompt is used by all of
		// them.
		this.app = app;
	}
	
	private final void paint(RalvidorGraphics g )
	{
		
		
		// Each slot is centred on a quarter of the screen, using that speaker's own size. On a
		// 240-pixel-wide screen the left x is 60-9=51 and the right x is 180-9=171.
		int leftCircleX = (app.getWidth())/(4) - width[yellow_speaker]/(2);
		int leftCircleY = (app.getHeight()/2) - height[yellow_speaker]/(2);
		
		 
		int rightCircleX = app.getWidth()*3/4 - width[grey_speaker]/(2);
		int rightCircleY = (app.getHeight())/(2) - height[grey_speaker]/(2);
		
		// Centres the combined width of the "sound" and on/off images. The text sits one
		// yellow_circle height (35) above the middle, and the OK image sits 35 below it.
		int textX = app.getWidth()/2 - (soundImage.getWidth() + onImage.getWidth())/2;
		int textY = app.getHeight()/2 - height[yellow_circle];
		
		int okX = app.getWidth()/2 - okImage.getWidth()/2;
		int okY = app.getHeight()/2 + height[yellow_circle];
		
		g.setColor(0x000000);
		g.fillRect(0, 0, app.getWidth(), app.getHeight());
		
		soundImage.draw(g, textX, textY);
		
		okImage.draw(g, okX, okY);
		
		switch(animationState)
		{
			case STATE_ANIMATION_WAVE1:
				 // Draws the wave frame directly to the right of the left speaker, centred
				 // vertically on the screen.
				 spImage.drawRegion(g, leftCircleX+width[yellow_speaker],(app.getHeight()/2) - height[wave_1]/(2), width[wave_1], height[wave_1], xPos[wave_1], yPos[wave_1]);
				break;
			case STATE_ANIMATION_WAVE2:
				 spImage.drawRegion(g, leftCircleX+width[yellow_speaker],(app.getHeight()/2) - height[wave_2]/(2), width[wave_2], height[wave_2], xPos[wave_2], yPos[wave_2]);
				break;
			case STATE_ANIMATION_WAVE3:
				 spImage.drawRegion(g, leftCircleX+width[yellow_speaker],(app.getHeight()/2) - height[wave_3]/(2), width[wave_3], height[wave_3], xPos[wave_3], yPos[wave_3]);
				break;
			default:
				break;
				 
		}
	
		// On: the yellow speaker and yellow circle go in the left slot, and the grey speaker and
		// red circle go in the right. Each circle is shifted left by half its speaker's width.
		if(soundEnabled == true)
		{
			 spImage.drawRegion(g, leftCircleX,leftCircleY, width[yellow_speaker], height[yellow_speaker], xPos[yellow_speaker], yPos[yellow_speaker]);
			spImage.drawRegion(g, leftCircleX - width[yellow_speaker]/2,(app.getHeight()/2) - height[yellow_circle]/(2), width[yellow_circle], height[yellow_circle], xPos[yellow_circle], yPos[yellow_circle]);
			
			 spImage.drawRegion(g, rightCircleX,rightCircleY, width[grey_speaker], height[grey_speaker], xPos[grey_speaker], yPos[grey_speaker]);
			 spImage.drawRegion(g, rightCircleX - width[grey_speaker]/2,(app.getHeight()/2) - height[red_circle]/(2), width[red_circle], height[red_circle], xPos[red_circle], yPos[red_circle]);
			
			onImage.draw(g, textX + soundImage.getWidth(), textY);
		}
		else if(soundEnabled == false)
		{
			 // Off: the images swap slots, but each speaker keeps the y computed from its own
			 // height (rightCircleY comes from grey_speaker, leftCircleY from yellow_speaker).
			 spImage.drawRegion(g, leftCircleX,rightCircleY, width[grey_speaker], height[grey_speaker], xPos[grey_speaker], yPos[grey_speaker]);
			 spImage.drawRegion(g, rightCircleX,leftCircleY, width[yellow_speaker], height[yellow_speaker], xPos[yellow_speaker], yPos[yellow_speaker]);
			 
			 spImage.drawRegion(g, leftCircleX - width[grey_speaker]/2,(app.getHeight()/2) - height[red_circle]/(2), width[red_circle], height[red_circle], xPos[red_circle], yPos[red_circle]);
			 spImage.drawRegion(g, rightCircleX - width[yellow_speaker]/2 -2,(app.getHeight()/2) - height[yellow_circle]/(2), width[yellow_circle], height[yellow_circle], xPos[yellow_circle], yPos[yellow_circle]);
			
			offImage.draw(g, textX + soundImage.getWidth(), textY);
		}
		 
		
		// White strip one default-font line high at the bottom, labelled for the left softkey.
		g.setColor(0xffffff);
		g.fillRect(0, app.getHeight()-Font.getDefaultFont().getHeight(), app.getWidth(), app.getHeight());
		
		g.setColor(0);
		g.drawString(" OK", 0, app.getHeight()-Font.getDefaultFont().getHeight(), Graphics.TOP | Graphics.LEFT);
	}
	
	
	/**
	 * Returns true only for the four handled actions. Fire and the left softkey both commit the
	 * current choice.
	 */
	private final boolean keyDown(int actionID)
	{
		switch(actionID)
		{
			// confirm the selection and leave the prompt
			case Maglet.ML_VK_FIRE:
				state = STATE_EXIT;
				RalvidorSound2.setSoundEnabled(soundEnabled);
				return true;
			// select the right speaker (sound off)
			case Maglet.ML_VK_RIGHT:
				soundEnabled = false;
				return true;
			// select the left speaker (sound on)
			case Maglet.ML_VK_LEFT:
				soundEnabled = true;
				return true;
			case Maglet.ML_VK_SOFTKEY_LEFT:
				state = STATE_EXIT;
				RalvidorSound2.setSoundEnabled(soundEnabled);
				return true;
		}
		return false;
	}

	public final static int getState() 
	{
		return state;
	}

	private final boolean tick()
	{
		long timeNow;
		timeNow = System.currentTimeMillis();
		// Adds the milliseconds since the previous tick.
		deltaTime = deltaTime + ((int) (timeNow - lastTime));
		lastTime = timeNow;
		
		switch(state)
		{
			case STATE_RUNNING:
				 // Repaints on every running tick so that both the animation and a changed
				 // selection appear.
				 app.invalidateScreen();
				 // Cycles WAVE1, WAVE2, WAVE3, then back to WAVE1. Setting deltaTime to 0 drops
				 // any overshoot: with 150 ms ticks the total reaches 150, 300, then 450, the
				 // frame advances, and the count restarts at 0.
				 if(deltaTime >= MAX_DELTA)
				 {
					 switch(animationState)
					 {
					 	case STATE_ANIMATION_WAVE1:
					 		deltaTime = 0;
					 		animationState = STATE_ANIMATION_WAVE2;
					 		break;
					 	case STATE_ANIMATION_WAVE2:
					 		deltaTime = 0;
					 		animationState = STATE_ANIMATION_WAVE3;
					 		break;
					 	case STATE_ANIMATION_WAVE3:
					 		deltaTime = 0;
					 		animationState = STATE_ANIMATION_WAVE1;
					 		break;
					 }
				 }
				return true; 		
			case STATE_EXIT:
				// Once the prompt has exited, passes 0 to enableTickEvents and releases the sprite
				// sheet.
				app.enableTickEvents(0);
				spImage = null;
				return true;
		}
		return false;
	}
}
