package com.ralvidor.screens;

import com.ralvidor.RalvidorGame;
import com.ralvidor.graphics.Graphics;
import com.ralvidor.graphics.Image;
import com.ralvidor.maglet.Maglet;
import com.ralvidor.pykegame.LayeredMaglet;
import com.ralvidor.pykegame.Screen;

/**
 * The <code>SplashScreen</code> is very simple and simply draws an image on
 * the screen for a determined amount of time.
 */
public class SplashScreen extends Screen {
    
    public Image splashImage;
    public long startTime;
    
    public SplashScreen(RalvidorGame game) {
        super(game);
    }
    
    /** Runs one initialization step; the game's own steps come first. */
    public void initItem(int id) {
        int count = game.getGameItemCount();
        
        // Before this execute the game's steps
        if (id < count)
            game.initGameItem(id);
        else
            switch (id-count) {
                case 0:
                    // Load the splash image
                    splashImage = RalvidorGame.loadImage("/corp_splash_associate.png");
                    break;
                case 1:
                    startTime = 0;
                    break;
            }
    }
    
    /** Returns the number of initialization steps. */
    public int getItemCount() {
        return 2+game.getGameItemCount();
    }

    /**
     * Free's up resources allocated by this screen.
     */
    public void destroy() {
        splashImage = null;
    }
    
    /** Draw the splash image! */
    public void draw(Graphics g) {
        int screenWidth = ((LayeredMaglet) game).getScreenWidth();
        int screenHeight = ((LayeredMaglet) game).getScreenHeight();
        int y = (screenHeight-splashImage.getHeight())/2;

        // Clear the screen
        g.setColor(0);
        g.fillRect(0,0,screenWidth,screenHeight);
        
        // Draw a centered part
        splashImage.draw(g,(screenWidth-splashImage.getWidth())/2,y);
    }
    
    /**
     * Switches to the main menu once 4 seconds have passed.
     */
    public boolean update(int frameTime) {
        if (startTime == 0)
            startTime = Maglet.currentTimeMillis();
        
        // If it's been long enough, switch to the menu
        if (Maglet.currentTimeMillis() > startTime+4000L)
            game.switchScreen(4);
        
        return false;
    }
    
    /**
     * Switches to the main menu right away.
     */
    public boolean onPointerDown(int x,int y) {
        game.switchScreen(4);
        
        return true;
    }
}
