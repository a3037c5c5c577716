/*
 * Reveals a level's results one line at a time, in pages chosen by mode: 0 shows the time plus
 * optional tiki and bonus-word lines, 1 the found words, 2 letter and length statistics with the
 * total, and 4 two closing messages. update advances scrollIndex on a fixed timer until it reaches
 * the page's scrollLimit, and drawChars skips every row not yet below scrollIndex, so paint can
 * always draw the whole page. After a key press, a key release leaves the current page only once
 * it has finished; stepping from mode 2 to mode 3 closes the screen.
 */
package com.ralvidor.screens;

import com.ralvidor.BitmapFont;
import com.ralvidor.CharBuffer;
import com.ralvidor.RalvidorGame;
import com.ralvidor.TextScreen;
import com.ralvidor.graphics.Graphics;
import com.ralvidor.pykegame.Screen;

/**
 * Shows the results of a completed level page by page, revealing
 * one line at a time.
 */
public class ResultsScreen extends TextScreen
{
    public int mode;
    public boolean inputArmed;
    public boolean needsChangePageConfirmation;
    public boolean finished;

    public BitmapFont font;

    /**
     * scrollLimit is the number of rows on the page, scrollIndex the rows revealed so far, and
     * scrollAccum the milliseconds stored up towards the next reveal, one every scrollInterval.
     */
    public int scrollLimit, scrollIndex, scrollInterval, scrollAccum;

    /**
     * True only for the word list, which pauses after each full screen of words.
     */
    public boolean listMode;

    // Game maglet holding the level results
    public WordGameMaglet levelInfo;

    public ResultsScreen( RalvidorGame c, WordGameMaglet gameMaglet, BitmapFont f ) 
    { 
        super(c);

        // Store the game maglet to use for scoring
        levelInfo = gameMaglet;

        font = f;
        scrollInterval = 200; 
    }

    public void enter( Screen host )
    {
        super.enter( host );

        // Wait for a fresh key press
        inputArmed = false;

        // Every entry starts again from the first results page.
        setMode( 0 );
    }

    public void close()
    {
        super.close();
    }

    public void nextMode()
    {
        // A key press does nothing until every line of the current page has been revealed.
        if ( finished )
            setMode( mode + 1 );
    }

    public void setMode( int v )
    {
        mode = v; finished = false;
        scrollIndex = 0; scrollAccum = 0; 
        needsChangePageConfirmation = false; listMode = false;
        switch ( v )
        {
        case 0:
            // The row counts here must match what paint draws: two rows for the time, then three
            // more (a blank row, a label and a value) for each optional section, so a level with
            // both tiki and bonus word gives 8.
            boolean bonus = levelInfo.grid.bonusWord != null && 
                    levelInfo.grid.bonusWord.length() > 0;

            // Start scrolling intro text
            scrollLimit = 2;
            if ( bonus )
                scrollLimit += 3;
            if ( levelInfo.grid.hasTiki )
                scrollLimit += 3;

            break;

        case 1:
            scrollLimit = levelInfo.wordCount;
            listMode = true;
            break;

        case 2:
            scrollLimit = 10;
            break;

        case 4:
            scrollLimit = 3;
            break;

        default:
            // Any mode without a page, including 3, which nextMode reaches from 2, closes the
            // screen.
            close();
            break;
        }
    }

    public void paint( Graphics g )
    {
        super.paint( g );

        int y0, i;

        // Get access to the string building routine
        CharBuffer buf = CharBuffer.shared;

        // Draw level score and stats over content area
        y0 = 0;
        final int lines = contentHeight/font.lineHeight;
        // Vertically centres the rows actually shown, at most one screenful.
        int midY = (contentHeight - font.lineHeight * Math.min( scrollLimit, lines ))/2;
        
        // Selects which screenful of words to show: with 5 rows per screen and scrollIndex 7, col
        // = 6/5 = 1, so words 5 and 6 are drawn on rows 0 and 1.
        int col = scrollIndex == 0 ? 0 : (scrollIndex-1)/lines;
        switch ( mode )
        {
        case 0:
            boolean bonusWord = levelInfo.grid.bonusWord != null &&
                    levelInfo.grid.bonusWord.length() > 0;
            drawMessage( g, 81, y0++, midY );
            buf.clear(); game.formatTime( levelInfo.elapsed, buf );
            drawChars( g, buf.chars, 0, buf.length, y0++, midY );
            
            if ( levelInfo.grid.hasTiki )
            {
                ++y0;
                drawMessage( g, 82, y0++, midY );
                buf.clear(); buf.appendInt( levelInfo.grid.percent );
                buf.append( '%' );
                drawChars( g, buf.chars, 0, buf.length, y0++, midY );
            }

            if ( bonusWord )
            {
                ++y0;
                drawMessage( g, 83, y0++, midY );
                drawLine( g, 
                        levelInfo.bonusEarned 
                        ? "Found" 
                        : "Not Found", y0++, midY );
            }
            break;
            
        case 1:
            final int count = levelInfo.wordCount;
            for ( i = col * lines; i < scrollIndex && i < count; ++i )
            {
                buf.clear();
                appendEscaped( buf, levelInfo.foundWords[i].chars, 0, 
                        levelInfo.foundWords[i].length );
                drawChars( g, buf.chars, 0, buf.length, i - col * lines, midY );
            }
            break;

        case 2:
            drawMessage( g, 84, y0++, midY );

            buf.clear(); 
            buf.appendInt( levelInfo.grid.letterCount );
            drawChars( g, buf.chars, 0, buf.length, y0++, midY );
            drawLine( g, "x", y0++, midY );
            drawLine( g, "Average", y0++, midY );
            drawLine( g, "Length", y0++, midY );
            buf.clear();
            // The length sum is shifted left by 8 to form an 8-bit fixed-point average, printed
            // with two decimals.
            buf.appendFixed( (levelInfo.grid.lengthSum<<8)/levelInfo.grid.wordsCounted, 8, 2 );
            drawChars( g, buf.chars, 0, buf.length, y0++, midY );

            i = 0;
            ++y0;
            drawMessage( g, 86, y0++, midY );
            buf.clear();
            buf.appendInt( levelInfo.grid.getTotal() + i );
            drawChars( g, buf.chars, 0, buf.length, y0++, midY );
            break;

        case 4:
            drawMessage( g, 87, y0++, midY );
            ++y0;
            drawMessage( g, 88, y0++, midY );
            break;
        }
    }

    public boolean update( int dt )
    {
        // Update dialog text scroller
        super.update( dt );
        if ( !finished )
        {
            int lines = contentHeight/font.lineHeight;
            scrollAccum += dt;
            // Adds one row per whole interval that has passed: with an interval of 200 and dt of
            // 450, two rows are revealed and 50 ms carry over.
            while ( scrollAccum > scrollInterval )
            {
                // Advance time and scroll
                scrollAccum -= scrollInterval;
                // While the word list waits for confirmation the time is still used up, so it does
                // not later burst out many rows at once.
                if ( !needsChangePageConfirmation || !listMode )
                    ++scrollIndex;
                else
                    continue;

                // In the word list, pause after each full page
                if ( listMode && scrollIndex % lines == 0 )
                    needsChangePageConfirmation = (scrollIndex < scrollLimit);
            }
        }
        // Computed on every call, so a page counts as finished as soon as the reveal count reaches
        // the limit.
        finished = scrollIndex >= scrollLimit;
        return true;
    }

    public boolean handleKeyDown( int id, int repeat )
    {
        // Wait for first key release
        inputArmed = true; return false;
    }

    public boolean handleKeyUp( int key, int repeat )
    {
        // Ignores a release whose key went down before this screen was entered.
        if ( !inputArmed )
            return false;

        // Resume scrolling and move on when the page is complete
        needsChangePageConfirmation = false;
        nextMode();

        return true;
    }

    public void drawLine( Graphics g, String s, int row, int baseY )
    {
        // Build string from passed chars
        CharBuffer b = CharBuffer.shared;
        b.clear(); b.appendString( s );
        drawChars( g, b.chars, 0, b.length, row, baseY );
    }

    public void drawMessage( Graphics g, int id, int row, int baseY )
    {
        // Build string from the string table
        CharBuffer b = CharBuffer.shared;
        b.clear();

        game.stringTable.fill( id, b );
        drawChars( g, b.chars, 0, b.length, row, baseY );
    }

    /**
     * Draws one centred line at row, but only once the scroller has revealed that row.
     */
    public void drawChars( Graphics g, char[] s, int start, int length,
                                       int row, int baseY )
    {
        // Check if line should be revealed
        if ( scrollIndex <= row )
            return;

        // Draw centred text
        int x, w;

        // Measure text
        w = font.measure( s, start, length );
        x = contentLeft + (contentWidth - w)/2;
        font.draw( g, s, start, length, x,
                contentTop + row * font.lineHeight + baseY );
    }

    /**
     * Copies count characters starting at pos, writing a U or u after each Q or q.
     */
    private void appendEscaped( CharBuffer buf, char[] s, int pos, int count )
    {
        // Add string to end of the buffer, spelling Q out as QU
        for ( int i = 0, n = count; i < n; ++i )
        {
            char c = s[pos + i];
            buf.append( c ); 
            if ( c == 'Q' )
                buf.append( 'U' );
            if ( c == 'q' )
                buf.append( 'u' );
        }
    }
}
