package com.ralvidor.screens;

import com.ralvidor.RalvidorGame;
import com.ralvidor.graphics.Graphics;
import com.ralvidor.graphics.Sprite;
import com.ralvidor.maglet.Maglet;
import com.ralvidor.pykegame.LayeredMaglet;
import com.ralvidor.pykegame.Screen;

/**
 * Starts the game initialisation process.
 */
public class SplashScreen extends Screen
{
    public Sprite splashImage;
    public long startTime;

    public SplashScreen( RalvidorGame c )
    {
        super(c);
    }

    public void setStep( int part )
    {
        final int CORP_IMAGE = 0;
        final int SET_TIMER =  1;

        int layerCount = game.getLayerCount();
        if ( part < layerCount )
        {
            game.loadStep( part );
            return;
        }

        switch ( part - layerCount )
        {
        case CORP_IMAGE:
            splashImage = RalvidorGame.loadImage( "/corp_splash_associate.png" );
            break;

        case SET_TIMER:
            startTime = 0;
            break;
        }
    }

    public int getStepCount() { return 2 + game.getLayerCount(); }

    public void destroy() {
        // Free splash image
        splashImage = null;
    }

    public void paint( Graphics g )
    {
        // Centre logo on screen
        int sw = ((LayeredMaglet)game).getScreenWidth();
        int sh = ((LayeredMaglet)game).getScreenHeight();

        int sy = (sh - splashImage.getHeight())/2;
        g.setColor( 0 );
        g.fillRect( 0, 0, sw, sh );
        splashImage.draw( g, (sw - splashImage.getWidth())/2, sy );
    }

    public boolean update( int dt )
    {
        if ( startTime == 0 )
            startTime = Maglet.currentTimeMillis();

        // Check if we should continue
        if ( Maglet.currentTimeMillis() > startTime + 4000 )
            game.setState( 4 );
        return false;
    }

    public boolean handleKeyDown( int key, int repeat )
    {
        game.setState( 4 );
        return true;
    }
}
