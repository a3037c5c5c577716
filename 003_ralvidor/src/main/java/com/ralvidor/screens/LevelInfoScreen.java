package com.ralvidor.screens;

import com.ralvidor.BitmapFont;
import com.ralvidor.CharBuffer;
import com.ralvidor.DataStream;
import com.ralvidor.GameText;
import com.ralvidor.RalvidorGame;
import com.ralvidor.TextScreen;
import com.ralvidor.graphics.Graphics;
import com.ralvidor.maglet.Maglet;
import com.ralvidor.pykegame.LayeredMaglet;
import com.ralvidor.pykegame.Screen;

import java.io.InputStream;

/**
 * Shows the best results recorded for a level and lets the player
 * browse through the levels of the current world.
 */
public class LevelInfoScreen extends TextScreen
{
    /**
     * Set by any key press on this screen. While false, key releases are ignored, so a release
     * left over from the previous screen does nothing.
     */
    public boolean inputArmed;

    public BitmapFont font;

    public boolean hasTiki;
    public boolean hasBonusWord;
    public String levelTitle;

    /**
     * Highest level index that can be browsed. loadLevel wraps ids into 0..levelCount, so after
     * enter() it stays within 0..LEVEL_COUNT-1.
     */
    public int levelCount;

    public LevelInfoScreen( RalvidorGame c ) 
    { 
        super(c);
        backLabel = " Back";

        // Store the font to use
        font = c.menuHost;
    }

    public void enter( Screen host )
    {
        super.enter( host );

        // Ignore key releases until a key goes down on this screen
        inputArmed = false;

        // Levels reached in the current world
        levelCount = game.scores.getLevelCount( game.currentWorld ) + 1;

        // Every level is available in this mode
        if ( RalvidorGame.trialMode )
            levelCount = GameText.LEVEL_COUNT;

        // Example: with 2 levels reached, levelCount is 3, and ids 0..3 can be browsed starting at
        // 3.
        if ( levelCount < GameText.LEVEL_COUNT )
            // Show the next level to play
            loadLevel( levelCount );
        else
        {
            // All levels reached: start from the first one
            levelCount = GameText.LEVEL_COUNT - 1;
            loadLevel( 0 );
        }
    }

    public void close()
    {
        super.close();
    }

    public void paint( Graphics g )
    {
        super.paint( g );

        int x0, x1;

        // Get access to the string building routine
        CharBuffer buf = CharBuffer.shared;

        // Draw level score and stats over content area
        x0 = contentTop; x1 = contentLeft;
        // currentLevel is set by loadLevel, so the stats always follow the level being browsed.
        int n = game.currentLevel, m = game.currentWorld;
                                        
        buf.clear(); buf.appendString( "Level #" );
        // Level ids are 0-based, so index 0 shows as "Level #1".
        buf.appendInt( n+1 );
        font.draw( g, buf.chars, 0, buf.length, x1, x0 );
        x0 += font.lineHeight;

        buf.clear();
        buf.appendString( levelTitle );
        font.drawWrapped( g, buf.chars, 0, buf.length, x1, x0, contentWidth );
        // Remember the title row so the margin icons can be centred beside it.
        int titleY = x0;
        x0 += font.lineHeight;

        x0 += font.lineHeight * font.lineGap;

        // Draw best score, best average and best time
        buf.clear(); 
        buf.appendString( "Best score: " );
        // Scores of six digits or more go on a new indented line after the label.
        if ( game.scores.getBestScore( n, m ) > 99999 )
            buf.appendString("\n  ");
        buf.appendInt( (int)game.scores.getBestScore( n, m ) );
        font.draw( g, buf.chars, 0, buf.length, x1, x0 );
        x0 += font.lineHeight * font.lineGap;

        buf.clear(); buf.appendString( "Best average: " );
        // The best average is kept in tenths: 57 shows as "5.7".
        int num = game.scores.getBestAverage( n, m );
        buf.appendInt( num/10 ); buf.append( '.' ); buf.appendInt( num%10 );
        font.draw( g, buf.chars, 0, buf.length, x1, x0 );
        x0 += font.lineHeight * font.lineGap;

        if ( hasTiki )
        {
            buf.clear(); buf.appendString( "Best tiki rise: " );
            buf.appendInt( game.scores.getBestTikiRise( n, m ) );
            font.draw( g, buf.chars, 0, buf.length, x1, x0 );
            x0 += font.lineHeight * font.lineGap;
        }

        if ( hasBonusWord )
        {
            buf.clear(); buf.appendString( "Bonus word:\n  " );
            buf.appendString( game.scores.isBonusFound( n, m ) ? "Found" : "Not Found" );
            font.draw( g, buf.chars, 0, buf.length, x1, x0 );
            x0 += font.lineHeight * font.lineGap;
        }

        buf.clear(); buf.appendString( "Best time: " );
        game.formatTime( (int)game.scores.getBestTime( n, m ), buf );
        font.draw( g, buf.chars, 0, buf.length, x1, x0 );
        x0 += font.lineHeight * font.lineGap;

        // Draw icons in the margins beside the title when levels can be browsed
        if ( levelCount > 0 )
        {
            int ix, gap;

            // Centre the tiki icon in the left margin between x and contentLeft. Example: x 0,
            // contentLeft 20, icon width 12 gives ix 4.
            ix = x + (contentLeft - x - game.tikiIcon.getWidth())/2;
            // Width of the right margin, from the content's right edge to x + cursorX; the bonus
            // icon is centred in it.
            gap = x + cursorX - contentLeft - contentWidth;
            int ix2 = contentLeft + contentWidth +
                    (gap - game.bonusIcon.getWidth())/2;
            // Both icons are centred vertically on the single title line, even if the title wraps.
            game.tikiIcon.draw( g, ix, titleY + (font.lineHeight
                    - game.tikiIcon.getHeight())/2 );
            game.bonusIcon.draw( g, ix2, titleY + (font.lineHeight
                    - game.bonusIcon.getHeight())/2 );
        }
    }

    public boolean update( int dt )
    {
        return super.update( dt );
    }

    public boolean handleKeyDown( int key, int repeat )
    {
        inputArmed = true;
        switch ( key )
        {
        case 2:
        case 4:
            // Previous level
            loadLevel( game.currentLevel - 1 );
            break;

        case 3:
        case 5:
            // Next level
            loadLevel( game.currentLevel + 1 );
            break;
        }
        // Key presses are never reported as consumed; the action happens on release.
        return false;
    }

    public boolean handleKeyUp( int id, int repeat )
    {
        // Require input to be fully down first
        if ( !inputArmed )
            return false;

        switch ( id )
        {
        case 1:
            if ( game.currentState == 3 )
                game.setState( 4 );
            else
                // Exit now
                close();
            break;

        case 6:
            if ( game.currentState != 3 )
                game.setState( 3 );
            else
                {
                    // Reload the chosen level into the running game
                    WordGameMaglet gameMaglet = (WordGameMaglet)((LayeredMaglet)game).getActiveMaglet();
                    gameMaglet.grid.load( Maglet.openResource( 
                            GameText.levelPath( game.currentLevel, game.currentWorld ) ) );
                    close();
                }
            break;
        }
        // Once armed, every key release counts as consumed, even keys with no case.
        return true;
    }

    /**
     * Loads the summary of the given level, wrapping around at either end.
     */
    public boolean loadLevel( int id )
    {
        // Wrap at both ends: -1 becomes levelCount and levelCount + 1 becomes 0.
        if ( id < 0 )
            id = levelCount;
        if ( id > levelCount )
            id = 0;

        // The reads below must follow the level file's layout: title string, bonus word string,
        // then a flags value with bit 2 for the tiki.
        InputStream is = Maglet.openResource( 
                        GameText.levelPath( id, game.currentWorld ) );
        // This DataStream is shared through the game instance, so it is reopened on this level's
        // stream each time.
        DataStream ds = RalvidorGame.instance.dataStream;
        ds.open( is );

        // Store level number
        game.currentLevel = id;

        // Read level info from stream
        levelTitle = ds.readString();
        hasBonusWord = ds.readString().length() > 0;
        hasTiki = (ds.readFlags() & 2) != 0;
        // currentLevel and the fields are already updated even when this returns false.
        return ds.lastError == null;
    }
}
