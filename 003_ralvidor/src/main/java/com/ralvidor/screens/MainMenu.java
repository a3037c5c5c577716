/*
 * Runs the front-end menus. setStep loads the dialog, logo, tile strip and menu music during
 * staged start-up. start either leaves a tiled prompt overlay up or goes straight to the main
 * menu. showMenu rebuilds the shared menu screen's item list for the main, help or settings menu
 * and then records the new state; handleMenuAction uses that state to decide what a selected item
 * id means. Confirmations go through the shared popup screen, where pendingAction remembers which
 * question was asked so that the answer (id 42 accepts) can be acted on when the popup reports
 * back through the same handler.
 */
package com.ralvidor.screens;

import com.ralvidor.CharBuffer;
import com.ralvidor.GameText;
import com.ralvidor.RalvidorGame;
import com.ralvidor.TextScreen;
import com.ralvidor.graphics.Graphics;
import com.ralvidor.graphics.Sprite;
import com.ralvidor.pykegame.LayeredMaglet;
import com.ralvidor.pykegame.Screen;

import javax.microedition.midlet.MIDlet;

/**
 * Controls the initial 'front-end' display.
 */
public class MainMenu extends Screen
{
    /**
     * Ids of the loading steps that setStep handles; ids below STEP_COUNT with no case here, 1 and
     * 5, load nothing.
     */
    public static final int
        DIALOG_PART = 0,
        LOGO_PART = 2,
        TILE_PART = 3,
        MUSIC_PART = 4,
        STEP_COUNT = 6;

    /**
     * Values of state, which is assigned only in start and at the end of showMenu;
     * handleMenuAction switches on it to interpret the selected item id.
     */
    public static final int
        INTRO_STATE = 0,
        MAIN_MENU_STATE = 1,
        HELP_MENU_STATE = 2,
        SETTINGS_MENU_STATE = 3,
        EXIT_QUERY_STATE = 11;

    /**
     * Values of pendingAction, naming the confirmation the popup screen is currently asking about.
     */
    public static final int
        POPUP_NONE = 0,
        POPUP_NEW_GAME = 1,
        POPUP_EXIT = 2,
        POPUP_BUY_MORE = 11;

    public int state;

    /**
     * Backing arrays handed to the menu screen by showMenu; each is large enough for the most
     * items its menu adds (7 main, 9 help, 2 settings).
     */
    public int[] mainMenuItems;
    public int[] levelMenuItems;
    /**
     * digitValues holds the settings menu, and digitIndex is the slot of its sound entry, which is
     * rewritten after each toggle so the menu shows the new setting.
     */
    public int[] digitValues;
    public int digitIndex;
    public int pendingAction;

    public Sprite logo, tileStrip;

    public MainMenu( RalvidorGame c )
    {
        super(c);
        if ( state != INTRO_STATE )
            backLabel = " Back";

        // Initialise arrays
        mainMenuItems = new int[8];
        levelMenuItems = new int[10];
        digitValues = new int[6];
    }
        
    /**
     * Performs the single loading step with the given id; any id without a case does nothing.
     */
    public void setStep( int id )
    {
        switch ( id )
        {
        case DIALOG_PART:
            game.dialogScreen.setText( game.menuHost, null );
            game.dialogScreen.reset();
            break;

        case LOGO_PART:
            logo = RalvidorGame.loadImage( GameText.LOGO_IMAGE );
            break;

        case TILE_PART:
            tileStrip = RalvidorGame.loadImage( GameText.TILE_IMAGE );
            break;

        case MUSIC_PART:
            game.setCurrentTrack( GameText.MENU_TRACK );
            break;
        }
    }

    /**
     * Tells the loader how many step ids to pass to setStep.
     */
    public int getStepCount() { return STEP_COUNT; }

    public void destroy() {
        // Stop music
        game.stopTrack();
    }

    public void start() 
    {
        // Start intro screen
        state = INTRO_STATE;
        // With the overlay visible the menu is not shown yet; handleKeyDown shows it on the first
        // key press.
        if ( !game.overlayVisible ) 
            showMenu( MAIN_MENU_STATE );

        // Start music
        game.playCurrentTrack();
    }

    public void paintLogo( Graphics g )
    {
        // Centre logo on screen
        int sw = ((LayeredMaglet)game).getScreenWidth();
        int sh = ((LayeredMaglet)game).getScreenHeight();
        logo.draw( g, (sw - logo.getWidth())/2, (sh - logo.getHeight())/2 );
    }

    public void paint( Graphics g )
    {
        // Paint the prompt text over a tiled backdrop
        int screenWidth = ((LayeredMaglet)game).getScreenWidth();
        int screenHeight = ((LayeredMaglet)game).getScreenHeight();

        // The prompt sits on a three-slice backdrop: a left cap, enough middle tiles to cover the
        // text width, then a right cap.
        if ( game.overlayVisible )
        {
            CharBuffer cb = CharBuffer.shared;
            cb.clear();
            game.stringTable.fill( 76, cb );

            // Measure text
            int tw = game.menuHost.measure( cb.chars, 0, cb.length );
            int tx = (screenWidth - tw)/2;
            int ty = screenHeight - 2 * game.menuHost.lineHeight;

            // The strip image holds three equal frames side by side, which are the left cap, the
            // middle and the right cap.
            int width = tileStrip.getWidth()/3;
            int height = tileStrip.getHeight();
            // Rounds up so the middle tiles cover the whole text: with a tile width of 10 and a
            // text width of 45, 45/10 gives 4 and the remainder adds one more, so rep is 5.
            int rep = tw/width;
            if ( tw%width > 0 )
                ++rep;

            // Centres the tiled middle over the text and steps back one cap width: with width 10,
            // rep 5 and tw 45 the middle spans 50, so sx = tx - (10 + 5/2) = tx - 12.
            int sx = tx - (width + (width*rep - tw)/2); 
            // Centres the strip's height on the text line.
            int sy = ty - (height - game.menuHost.lineHeight)/2;
            
            int x = sx;
            tileStrip.drawRegion( g, x, sy, width, height, 0, 0 );
            x += width;

            for ( int i = 0; i < rep; ++i )
            {
                tileStrip.drawRegion( g, x, sy, width, height, width, 0 );
                x += width;
            }
            tileStrip.drawRegion( g, x, sy, width, height, 2*width, 0 );

            game.menuHost.draw( g, cb.chars, 0, cb.length, tx, ty );
        }
    }

    public boolean update( int dt )
    {
        // The screen keeps running for as long as the game reports it cannot exit.
        return game.canExit( dt );
    }

    public boolean handleKeyUp( int key, int repeat )
    {
        return false;
    }

    public boolean handleKeyDown( int key, int repeat )
    {
        // Any key press dismisses the prompt overlay and brings up the main menu; the key itself
        // is not consumed.
        if ( game.overlayVisible )
        {
            showMenu( MAIN_MENU_STATE );
            game.overlayVisible = false;
        }
        return false;
    }

    public void handleMenuAction( TextScreen dialog, int command, int x, int y )
    {
        if ( dialog == game.menuScreen )
        {
            // Remembered so that showMenu can restore this highlight when the same menu is
            // rebuilt.
            game.lastSelected = game.menuScreen.selectedId;

            switch ( state )
            {
            case MAIN_MENU_STATE:
                // Main menu options
                switch ( game.menuScreen.selectedId )
                {
                case 30:
                    // Item 30 is added by showMenu only when isUnlocked is true.
                    game.playMode = 1;
                    game.setState( 3 );
                    break;

                case 35:
                    game.playMode = 0;
                    game.currentWorld = 0;
                    // When the game is already unlocked, confirmation is asked first and the level
                    // menu opens only after the popup returns 42; otherwise the level menu opens
                    // at once.
                    if ( isUnlocked() )
                    {
                        // Ask for confirmation before choosing a level
                        game.popupScreen.setText( game.menuHost, null );
                        pendingAction = POPUP_NEW_GAME;
                        game.showMessage( 44, this );
                    }
                    else
                    {
                        game.levelSelectMenu.enter( this );
                    }
                    break;

                case 37: 
                    showMenu( SETTINGS_MENU_STATE ); 
                    break;

                case 41: 
                    showMenu( HELP_MENU_STATE ); 
                    break;

                case 33: 
                    pendingAction = POPUP_NONE;
                    // The page call passes the item id after the page id, the same pattern the
                    // help pages below use.
                    game.showPage( 0, this, 33 ); 
                    break;
                
                case 26:
                    // Exit, after confirmation
                    game.popupScreen.setText( game.menuHost, null );
                    // The application shuts down only if the popup later returns 42.
                    pendingAction = POPUP_EXIT;
                    game.showMessage( 45, this );
                    break;

                // Unlike the other confirmations, this one gives the popup a title and a literal
                // message instead of a string-table entry.
                case 89:
                    game.popupScreen.setText( game.menuHost, "Buy more games" );
                    pendingAction = POPUP_BUY_MORE;

                    // Show confirmation text
                    game.showString( "Are you sure?\n This will exit application.", this );
                    break;
                }
                break;
                
            case HELP_MENU_STATE:
                // Help menu commands
                switch ( game.menuScreen.selectedId )
                {
                // Item 27 returns to the main menu and then calls pressKey with the id of the item
                // that opened this submenu.
                case 27: 
                    showMenu( MAIN_MENU_STATE );
                    game.menuScreen.pressKey( 41 );
                    break;

                // Fills the controls text from string 94 and substitutes "Right" for its marker
                // before showing it.
                case 77:
                    // controls text
                    pendingAction = POPUP_NONE;
                    game.popupScreen.setText( game.menuHost, null );
                    game.textBuffer.clear();
                    game.stringTable.fill( 94, game.textBuffer );
                    game.replaceMarker( game.textBuffer, "Right" );
                    game.showText( game.textBuffer.chars, 0, game.textBuffer.length, this );
                    break;

                // Each help item id is paired with the page id one below it.
                case 96:
                    pendingAction = POPUP_NONE;
                    game.showPage( 95, this, 96 );
                    break;

                case 98:
                    pendingAction = POPUP_NONE;
                    game.showPage( 97, this, 98 );
                    break;

                case 100:
                    pendingAction = POPUP_NONE;
                    game.showPage( 99, this, 100 );
                    break;

                case 102:
                    pendingAction = POPUP_NONE;
                    game.showPage( 101, this, 102 );
                    break;

                case 104:
                    pendingAction = POPUP_NONE;
                    game.showPage( 103, this, 104 );
                    break;

                case 106:
                    pendingAction = POPUP_NONE;
                    game.showPage( 105, this, 106 );
                    break;

                case 108:
                    pendingAction = POPUP_NONE;
                    game.showPage( 107, this, 108 );
                    break;
                }
                break;
                
            case SETTINGS_MENU_STATE:
                // Settings menu event
                switch ( game.menuScreen.selectedId )
                {
                    case 27:
                        showMenu( MAIN_MENU_STATE );
                        game.menuScreen.pressKey( 37 );
                        break;

                    // Every sound entry toggles sound, then the settings slot is refreshed with
                    // the id getSoundMenuId now returns so the menu displays the new state.
                    case 49:
                    case 50:
                    case 51:
                    case 52:
                    case 53:
                        game.toggleSound();
                        digitValues[digitIndex] = game.getSoundMenuId();
                        if ( state == SETTINGS_MENU_STATE )
                            game.menuScreen.setWrapped( true );
                        break;

                    default:
                        break;
                    }
                break;
            }
        }

        // Process popup messages
        if ( dialog == game.popupScreen )
        {
            // pendingAction says which question the popup answered; only a selection of 42
            // triggers the action.
            switch ( pendingAction )
            {
            case POPUP_NEW_GAME:
                if ( game.popupScreen.selectedId == 42 )
                    game.levelSelectMenu.enter( this );
                break;

            case POPUP_EXIT:
                if ( game.popupScreen.selectedId == 42 )
                    ((LayeredMaglet)game).shutdown_application();
                break;

            case POPUP_BUY_MORE:
                // Open the buy link and leave the application
                if ( game.popupScreen.selectedId == 42 )
                {
                    // The buy URL is read again from the application properties before the
                    // platform is asked to open it; notifyDestroyed is called whether or not the
                    // request throws.
                    try
                    {
                        buyUrl = ((MIDlet)game).getAppProperty( "C2M-URL-en-GB" );
                        ((MIDlet)game).platformRequest( buyUrl );
                        ((MIDlet)game).notifyDestroyed();
                    }
                    catch ( Exception ex ) {}
                    ((MIDlet)game).notifyDestroyed();
                }
                break;                    
            }
        }
    }

    /**
     * Set from the application properties by showMenu and again when the buy link is accepted.
     */
    String buyUrl; String buySetup;
    
    public void handleMenuKey( TextScreen dialog, int command, int x )
    {
        if ( dialog == game.menuScreen )
        {
            switch ( command )
            {
            // Command 7 asks for an info popup describing the highlighted item, looked up by
            // mapping its item id to a string-table id.
            case 7:
                // Respond to infopopup request
                int id = -1;
                switch ( game.menuScreen.selectedId )
                {
                case 26: id = 10; break;
                case 27: id = 17; break;
                case 30: id = 11; break;
                case 33: id = 12; break;
                case 35: id = 16; break;
                case 37: id = 13; break;
                case 41: id = 14; break;
                case 49:
                case 50:
                case 51: 
                case 52:
                case 53: 
                    id = 19; 
                    break;

                case 57:
                case 58:
                case 59:
                    id = 18;
                    break;

                case 89: id = 25; break;
                }

                // Items with no mapping keep id -1, and no popup is shown for them.
                if ( id != -1 )
                {
                    CharBuffer b = game.itemBuffer;
                    b.clear();
                    game.stringTable.fill( id, b );
                    game.dialogScreen.setChars( game.menuHost, b.chars, 0, b.length );
                    game.dialogScreen.enter( this );
                }
                break;
            }
        }
    }

    // ------------------------------------------------------------------------

    public void showMenu( int step )
    {
        int offset = 0;
        int index = 0;
        int lastIndex = game.menuScreen.cursorX;
        int cursorY = game.menuScreen.cursorY;

        // Hide menu before reconfiguring
        if ( ((LayeredMaglet)game).isShowing( game.menuScreen ) )
            game.menuScreen.hide();

        // After the switch the menu text is cleared and the hint set, and only then is the menu
        // entered, so every case must finish configuring items or text first.
        switch ( step )
        {
        case MAIN_MENU_STATE:
            {
                boolean unlocked = isUnlocked();

                // state still holds the menu shown before this call, because it is updated only at
                // the end; rebuilding the same menu restores the last highlighted item, otherwise
                // the first item is highlighted.
                if ( step == state )
                    index = game.lastSelected;
                else
                    index = unlocked ? 30 : 35;
                game.menuScreen.setText( game.menuHost, null );
                if ( unlocked )
                    mainMenuItems[offset++] = 30;

                mainMenuItems[offset++] = 35;

                // Show the buy link only when the application is set up for it
                try
                {
                    // getAppProperty returns null for a missing property, so indexOf throws and
                    // the exception handler leaves the buy item out; it is added only when the
                    // setup text contains "menu" and the URL is longer than two characters.
                    buyUrl = ((MIDlet)game).getAppProperty( "C2M-URL-en-GB" );
                    buySetup = ((MIDlet)game).getAppProperty( "C2M-BuySetup" );
                    if ( buySetup.indexOf( "menu" ) >= 0 && buyUrl.length() > 2 )
                    {
                        mainMenuItems[offset++] = 89;
                    }
                }
                catch ( Exception ex ) { }

                mainMenuItems[offset++] = 41;
                mainMenuItems[offset++] = 37;
                mainMenuItems[offset++] = 33;
                mainMenuItems[offset++] = 26;
                // Passes the filled length twice, with the highlighted id and 26, to the menu
                // screen.
                game.menuScreen.setItems( mainMenuItems, 0, offset, index, 26, offset, true );
            }
            break;

        case HELP_MENU_STATE:
            if ( step == state )
                index = game.lastSelected;
            else
                index = -1;
            // The help menu gets its title from string 41.
            game.menuScreen.setLabel( game.menuHost, 41 );

            // Populate help menu list
            levelMenuItems[offset++] = 96;
            // Only the first of these checks can fire, so when the help menu is newly opened the
            // first item, 96, is highlighted.
            if ( index == -1 ) index = 96;

            levelMenuItems[offset++] = 98;
            if ( index == -1 ) index = 98;

            levelMenuItems[offset++] = 100;
            if ( index == -1 ) index = 100;

            levelMenuItems[offset++] = 102;
            if ( index == -1 ) index = 102;

            levelMenuItems[offset++] = 104;
            if ( index == -1 ) index = 104;

            levelMenuItems[offset++] = 106;
            if ( index == -1 ) index = 106;

            levelMenuItems[offset++] = 108;
            if ( index == -1 ) index = 108;

            levelMenuItems[offset++] = 77;
            if ( index == -1 ) index = 77;

            levelMenuItems[offset++] = 27;
            if ( index == -1 ) index = 27;

            // items menu list
            game.menuScreen.setItems( levelMenuItems, 0, offset, index, 27, offset, false );
            break;

        case SETTINGS_MENU_STATE:
            if ( step == state )
                index = game.lastSelected;
            else
                index = game.getSoundMenuId();
            game.menuScreen.setLabel( game.menuHost, 37 );

            // on/off menu list
            digitIndex = offset;
            // Remembering this slot lets handleMenuAction overwrite the sound entry after a
            // toggle.
            digitValues[offset++] = game.getSoundMenuId();  // Sound on-off setting

            digitValues[offset++] = 27;

            game.menuScreen.setItems( digitValues, 0, offset, index, 27, offset, true );
            break;

        case EXIT_QUERY_STATE:
            game.menuScreen.setText( game.menuHost, "Are you sure? This will exit application." );
            break;
        }

        // Clear the menu text
        game.menuScreen.setChars( game.menuHost, null, 0, 0 );

        game.menuScreen.setHint( GameText.HINT_TEXT );

        // Configure menu
        game.menuScreen.needsUpdate = false;
        game.menuScreen.enter( this );
        // Assigned after the menu is entered, which keeps the step == state comparisons above
        // working against the previous menu.
        state = step;
    }

    public boolean isUnlocked()
    {
        // The game counts as unlocked when the save file has flag 1 set.
        return game.saveFile.hasFlag( 1 );
    }
}
