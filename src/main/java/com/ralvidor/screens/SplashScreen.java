/*
 * Runs the game's loading steps during the splash's own initialisation, then loads and displays a
 * centred splash image. The first tick starts a four-second timer; when it runs out, or on any key
 * press, root layer 4 takes over.
 */
package com.ralvidor.screens;

import com.ralvidor.RalvidorGame;
import com.ralvidor.ui.RalvidorGraphics;
import com.ralvidor.ui.RalvidorImage;
import com.ralvidor.maglet.Maglet;
import com.ralvidor.pykegame.RalvidorLayer;

/**
 * Starts the game initialisation process.
 */
public class SplashScreen extends RalvidorLayer
{
    public RalvidorImage splashImage;
    public long startTime;

    public SplashScreen( RalvidorGame c )
    {
        super(c);
    }

    public void init( int part )
    {
        final int CORP_IMAGE = 0;
        final int SET_TIMER =  1;

        int loadStepCount = maglet.getLoadStepCount();
        // The first init parts go to the game's loading steps; the two splash steps come after
        // them, which is why the count adds 2.
        if ( part < loadStepCount )
        {
            maglet.loadStep( part );
            return;
        }

        switch ( part - loadStepCount )
        {
        case CORP_IMAGE:
            splashImage = RalvidorGame.loadRalvidorImage( "/corp_splash_associate.png" );
            break;

        case SET_TIMER:
            // Zero marks the timer as not started, so the countdown begins on the first tick
            // instead of while loading.
            startTime = 0;
            break;
        }
    }

    public int getNumberOfInitSteps() { return 2 + maglet.getLoadStepCount(); }

    public void destroy() {
        // Free splash image
        splashImage = null;
    }

    public void paint( RalvidorGraphics g )
    {
        // Centre logo on screen
        int sw = maglet.get_width();
        int sh = maglet.get_height();

        int sy = (sh - splashImage.getHeight())/2;
        // Fills the screen with colour 0 first so the area around a smaller image is covered.
        g.setColor( 0 );
        g.fillRect( 0, 0, sw, sh );
        splashImage.draw( g, (sw - splashImage.getWidth())/2, sy );
    }

    public boolean tick( int dt )
    {
        if ( startTime == 0 )
            startTime = Maglet.currentTimeMillis();

        // Check if we should continue
        if ( Maglet.currentTimeMillis() > startTime + 4000 )
            maglet.changeRootLayer( 4 );
        return false;
    }

    public boolean key_down( int gameKeyEvent, int key )
    {
        maglet.changeRootLayer( 4 );
        return true;
    }
}
