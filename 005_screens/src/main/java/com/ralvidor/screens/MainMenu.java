package com.ralvidor.screens;

import com.ralvidor.CharBuffer;
import com.ralvidor.GameConstants;
import com.ralvidor.RalvidorGame;
import com.ralvidor.MenuScreen;
import com.ralvidor.graphics.Graphics;
import com.ralvidor.graphics.Image;
import com.ralvidor.maglet.Maglet;
import com.ralvidor.pykegame.LayeredMaglet;
import com.ralvidor.pykegame.Screen;

/**
 * Provides the logic behind the main menu for this game.
 */
public class MainMenu extends Screen {
    
    /**
     * Sized for the longest list switchMenu builds: seven main entries when a profile exists.
     */
    public int[] menuItems;
    /**
     * Exactly ten entries are written in state 2, so this array has no spare room for another
     * item.
     */
    public int[] submenuItems;
    /**
     * State 3 writes four entries: scores, the score filter, the time filter and back.
     */
    public int[] statsItems;
    
    /** <code>state</code> keeps track of which menu is showing. */
    public int state;
    
    /**
     * <code>pendingAction</code> keeps track of what the confirmation
     * screen was opened for.
     */
    public int pendingAction;
    
    /** <code>scoreSlot</code> contains the index of the score in the stats menu */
    public int scoreSlot;

    /** <code>timeSlot</code> contains the index of the time in the stats menu */
    public int timeSlot;
    
    /** The logo image. */
    public Image logo;
    
    /** A sprite strip with the left, middle and right pieces of the prompt frame. */
    public Image tikiSprite;

    public MainMenu(RalvidorGame game) {
        super(game);
        if (state != 0)
            backLabel = " Back";
        
        // Create arrays to hold the menu items
        menuItems = new int[8];
        submenuItems = new int[10];
        statsItems = new int[6];
    }

    /**
     * Runs one initialization step of this screen.
     *
     * @param id The index of the step.
     */
    public void initItem(int id) {
        // Steps 1 and 5 fall to the default case and do nothing. Step 4 runs only after the logo
        // and sprite steps have loaded their images.
        switch (id) {
            case 0: // Prepare the help screen
                game.helpScreen.setTitle(game.font,null);
                game.helpScreen.prepare();
                break;
            case 2: // Initialize the logo
                logo = RalvidorGame.loadImage(GameConstants.LOGO_IMAGE);
                break;
            case 3: // Initialize the tiki sprite
                tikiSprite = RalvidorGame.loadImage(GameConstants.TIKI_IMAGE);
                break;
            case 4:
                game.setScreenState(GameConstants.MENU_STATE);
                break;
            default:
                break;
        }
    }
    
    /** Returns the number of initialization steps. */
    public int getItemCount() {
        // Covers ids 0 to 5. Raising this without adding cases only adds empty steps.
        return 6;
    }

    /** Destroys the main menu. */
    public void destroy() {
        game.unloadMenu();
    }
    
    /** Initializes this screen. */
    public void onEnter() {
        // If we're not doing the fade thing, load the menu
        state = 0;
        // State is reset first so switchMenu plays the opening transition and ignores
        // lastSelected. While fading, the menu is built later by onPointerDown.
        if (!game.fading)
            switchMenu(1);
        game.menuEntered();
    }
    
    /** Draws the logo. */
    public void drawLogo(Graphics g) {
        int screenWidth = ((LayeredMaglet) game).getScreenWidth();
        int screenHeight = ((LayeredMaglet) game).getScreenHeight();
        
        // Centers the logo. For example, a 240 wide screen and a 200 wide logo give x = 20.
        logo.draw(g,(screenWidth-logo.getWidth())/2,(screenHeight-logo.getHeight())/2);
    }
    
    /** Draws a little extra info on the bottom of the screen. */
    public void draw(Graphics g) {
        ((Maglet) game).resetIdle();
        ((Maglet) game).lastActivityTime = System.currentTimeMillis();
        
        int i;
        int screenWidth = ((LayeredMaglet) game).getScreenWidth();
        int screenHeight = ((LayeredMaglet) game).getScreenHeight();
        
        // Draw the fillers
        if (game.fading) {
            // We need temporary variables
            CharBuffer cb = CharBuffer.shared;
            // The buffer is shared with other drawing code, so it is emptied before the prompt
            // text is read into it.
            cb.clear();
            
            game.strings.get(76,cb);
            int width = game.font.stringWidth(cb.chars,0,cb.length);
            int textX = (screenWidth-width)/2;
            // The prompt sits two line heights above the bottom edge.
            int textY = (screenHeight-2*game.font.lineHeight);
            // The strip holds three equal frames side by side: left cap, middle, right cap.
            // tikiSprite must be loaded before drawing while fading.
            int spriteWidth = tikiSprite.getWidth()/3;
            int spriteHeight = tikiSprite.getHeight();
            
            // Rounds up so the middle tiles cover the whole text. For example, width 100 and
            // spriteWidth 16 give 6 remainder 4, so 7 tiles, 112 pixels.
            int count = width/spriteWidth;
            if (width%spriteWidth > 0)
                count++;

            // One cap width left of the text, minus half the overhang of the tiles. With the
            // numbers above: textX - 16 - 6.
            int x = textX-spriteWidth-(spriteWidth*count-width)/2;
            // Centers the sprite height on the text line.
            int y = textY-(spriteHeight-game.font.lineHeight)/2;

            // Draw the left side
            tikiSprite.drawRegion(g,x,y,spriteWidth,spriteHeight,0,0);
            x += spriteWidth;
            
            // Draw middle
            for (i = 0; i < count; i++) {
                // A source x of spriteWidth picks the middle frame.
                tikiSprite.drawRegion(g,x,y,spriteWidth,spriteHeight,spriteWidth,0);
                x += spriteWidth;
            }
            
            // Draw the right
            tikiSprite.drawRegion(g,x,y,spriteWidth,spriteHeight,spriteWidth*2,0);
            
            // Now draw the text
            game.font.drawChars(g,cb.chars,0,cb.length,textX,textY);
        }
    }
    
    /** Uses the game's default update. */
    public boolean update(int frameTime) {
        // Menu updating is left to the game.
        return game.updateMenu(frameTime);
    }
    
    public boolean onPointerUp(int x,int y) {
        return false;
    }

    /**
     * Any press while the prompt shows builds the main menu. Clearing fading afterwards stops draw
     * from painting the prompt.
     */
    public boolean onPointerDown(int x,int y) {
        // If we're still doing the fade thing, transition into the menu
        if (game.fading) {
            ((Maglet) game).clearInput();
            switchMenu(1);
            game.fading = false;
        }
        // Always returns false.
        return false;
    }
    
    /**
     * Responds to events fired by the menu screens.
     *
     * @param menuScreen The screen wanting to notify you about an event.
     * @param type The type of event that occurred.
     * @param x The x coordinate of the event.
     * @param y The y coordinate of the event.
     */
    public void onMenuEvent(MenuScreen menuScreen,int type,int x,int y) {
         // lastSelected lets switchMenu restore the cursor when the same state is rebuilt.
         if (menuScreen == game.menuScreen) {
            // Get the current ID
            game.lastSelected = game.menuScreen.selectedId;
            
            switch (state) {
                case 1:
                    switch (game.menuScreen.selectedId) {
                        // Identical to item 35 except that it sets difficulty 1, which StatsScreen
                        // treats as the timed mode.
                        case 36:
                            game.playMode = 0;
                            game.difficulty = 1;
                            // With a profile, ask first
                            if (hasProfile()) {
                                game.confirmScreen.setTitle(game.font,null);
                                
                                // Mark that we want to login
                                pendingAction = 1;
                                game.showConfirm(44, this);
                            }
                            else
                                game.profileScreen.onEnter(this);
                            break;
                        case 35:
                            game.playMode = 0;
                            game.difficulty = 0;
                            // With a profile, ask first
                            if (hasProfile()) {
                                game.confirmScreen.setTitle(game.font,null);
                                
                                // Mark that we want to login
                                pendingAction = 1;
                                game.showConfirm(44, this);
                            }
                            else
                                game.profileScreen.onEnter(this);
                            break;
                        case 26:
                            game.confirmScreen.setTitle(game.font,null);
                            
                            // Accepting this confirmation shuts the application down.
                            pendingAction = 2;
                            game.showConfirm(45, this);
                            break;
                        case 33:
                            // Zero makes a later confirmation event fall through the switch and do
                            // nothing.
                            pendingAction = 0;
                            
                            game.showOption(0, this, 33);
                            break;
                        case 30:
                            // Item 30 is only listed when a profile exists.
                            game.playMode = 1;
                            game.switchScreen(3);
                            break;
                        case 37:
                            switchMenu(3);
                            break;
                        case 41:
                            switchMenu(2);
                            break;
                    }
                    break;
                case 2:
                    switch (game.menuScreen.selectedId) {
                        case 109:
                            pendingAction = 0;
                            game.showOption(108, this, 109);
                            break;
                        case 107:
                            pendingAction = 0;
                            game.showOption(106, this, 107);
                            break;
                        case 113:
                            pendingAction = 0;
                            game.showOption(112, this, 113);
                            break;
                        case 185:
                            pendingAction = 0;
                            game.showOption(184, this, 185);
                            break;
                        case 111:
                            pendingAction = 0;
                            game.showOption(110, this, 111);
                            break;
                        case 115:
                            pendingAction = 0;
                            game.showOption(114, this, 115);
                            break;
                        case 103:
                            pendingAction = 0;
                            game.showOption(102, this, 103);
                            break;
                        case 105:
                            pendingAction = 0;
                            game.showOption(104, this, 105);
                            break;
                            
                        case 77:
                            pendingAction = 0;
                            game.confirmScreen.setTitle(game.font,null);
                            // Load the text into the shared buffer
                            game.creditsBuffer.clear();
                            game.strings.get(101,game.creditsBuffer);
                            
                            // And show it
                            game.setSoftKey(game.creditsBuffer,"Right");
                            game.showText(game.creditsBuffer.chars, 0, game.creditsBuffer.length, this);
                            break;
                        case 27: // Back
                            switchMenu(1);
                            // Puts the cursor back on the entry that opened this submenu.
                            game.menuScreen.select(41);
                            break;
                    }
                    break;
                case 3:
                    switch (game.menuScreen.selectedId) {
                        case 50:
                        case 51:
                        case 52:
                        case 49:
                        case 53:
                            // Set the request state
                            game.cycleScoreFilter();
                            
                            // And update the current stat.
                            statsItems[scoreSlot] = game.getScoreFilter();
                            
                            if (state == 3)
                                game.menuScreen.refresh(true);
                            break;
                        case 58:
                        case 59:
                        case 57:
                            // Set the request state
                            game.cycleTimeFilter();
                            
                            // And update the current stat.
                            statsItems[timeSlot] = game.getTimeFilter();
                            
                            if (state == 3)
                                game.menuScreen.refresh(true);
                            break;
                        case 34:
                            game.switchScreen(5);
                            break;
                        case 27: // Back
                            switchMenu(1);
                            // Returns the cursor to the entry that opened the stats menu.
                            game.menuScreen.select(37);
                            break;
                    }
                    break;
            }
        }

        // Process messages from the confirmation screen
        if (menuScreen == game.confirmScreen) {
            // Only answer 42 acts. Any other answer leaves the menu as it is.
            switch (pendingAction) {
                case 1:
                    // Go to the profile screen, if there wasn't a
                    // cancellation
                    if (game.confirmScreen.selectedId == 42)
                        game.profileScreen.onEnter(this);
                    return;
                case 2:
                    if (game.confirmScreen.selectedId == 42)
                        ((LayeredMaglet) game).shutdown_application();
                    return;
            }
        }
    }
    
    /**
     * Responds to actions fired by the menu screens.
     * <p>
     * Action 7 shows the help message associated with the selected item.
     *
     * @param menuScreen The screen wanting to notify you about an event.
     * @param mode The type of action that occurred.
     * @param item The item selected by the user.
     */
    public void onMenuAction(MenuScreen menuScreen,int mode,int item){
        if (menuScreen == game.menuScreen) {
            switch (mode) {
                case 7: // Show the help message associated with the item.
                    int code = -1;
                    // Submenu items have no case here, so code stays -1 and no help is shown for
                    // them.
                    switch (game.menuScreen.selectedId) {
                        case 26:
                            code = 10;
                            break;
                        case 30:
                            code = 11;
                            break;
                        case 33:
                            code = 12;
                            break;
                        case 37:
                            code = 13;
                            break;
                        case 41:
                            code = 14;
                            break;
                        case 36:
                            code = 15;
                            break;
                        case 35:
                            code = 16;
                            break;
                        case 27: // Back
                            code = 17;
                            break;
                        case 58:
                        case 59:
                        case 57:
                            code = 18;
                            break;
                        case 49:
                        case 50:
                        case 51:
                        case 52:
                        case 53:
                            code = 19;
                            break;
                        case 34:
                            code = 20;
                            break;
                    }

                    if (code != -1) {
                        CharBuffer buffer = game.helpBuffer;
                        buffer.clear();
                        game.strings.get(code,buffer);
                        game.helpScreen.setText(game.font,buffer.chars,0,buffer.length);
                        game.helpScreen.onEnter(this);
                    }
                    break;
            }
        }
    }
    
    /**
     * Switches the menu to the given state.
     *
     * @param newState The state of the new menu.
     */
    public void switchMenu(int newState) {
        ((Maglet) game).clearInput();
        
        int i = 0;
        // Captured before transitionOut and setItems change the size, so the new menu can grow
        // from the old one's size.
        int prevWidth = game.menuScreen.width;
        int prevHeight = game.menuScreen.height;
        
        // Transition menu out, if it's necessary
        if (((LayeredMaglet) game).isShowing(game.menuScreen))
            game.menuScreen.transitionOut();
        
        // Set the menu
        switch (newState) {
            case 1:
                boolean b = hasProfile();
                
                // lastSelected is reused only when rebuilding the current state. Otherwise the
                // cursor starts on 30 with a profile, or on 35 without one.
                int selected = newState == state ? game.lastSelected : (b ? 30 : 35);
                
                game.menuScreen.setTitle(game.font,null);
                
                if (b)
                    menuItems[i++] = 30;
                menuItems[i++] = 35;
                menuItems[i++] = 36;
                menuItems[i++] = 41;
                menuItems[i++] = 37;
                menuItems[i++] = 33;
                menuItems[i++] = 26;
                
                // Item 26 is passed as the back item, and the count is passed twice.
                game.menuScreen.setItems(menuItems,0,i,selected,26,i,true);
                break;
            case 2:
                // Only the first of the checks below can fire, so a fresh entry selects 103.
                selected = newState == state ? game.lastSelected : -1;

                game.menuScreen.setTitle(game.font,41);
                submenuItems[i++] = 103;
                if (selected == -1)
                    selected = 103;

                submenuItems[i++] = 105;
                if (selected == -1)
                    selected = 105;

                submenuItems[i++] = 107;
                if (selected == -1)
                    selected = 107;

                submenuItems[i++] = 109;
                if (selected == -1)
                    selected = 109;

                submenuItems[i++] = 111;
                if (selected == -1)
                    selected = 111;

                submenuItems[i++] = 113;
                if (selected == -1)
                    selected = 113;

                submenuItems[i++] = 115;
                if (selected == -1)
                    selected = 115;

                submenuItems[i++] = 185;
                if (selected == -1)
                    selected = 185;

                submenuItems[i++] = 77;
                if (selected == -1)
                    selected = 77;
        
                submenuItems[i++] = 27;
                if (selected == -1)
                    selected = 27;
        
                game.menuScreen.setItems(submenuItems,0,i,selected,27,i,false);
                break;
            case 3:
                selected = newState == state ? game.lastSelected : 34;

                game.menuScreen.setTitle(game.font,37);
                statsItems[i++] = 34;
        
                // Recorded so onMenuEvent can overwrite the score filter entry in place.
                scoreSlot = i;
                statsItems[i++] = game.getScoreFilter();
        
                // Recorded so onMenuEvent can overwrite the time filter entry in place.
                timeSlot = i;
                statsItems[i++] = game.getTimeFilter();
        
                statsItems[i++] = 27;
                
                game.menuScreen.setItems(statsItems,0,i,selected,27,i,true);
                break;
        }
        
        // Pick the starting mode
        game.menuScreen.setText(game.font,null,0,0);
        game.menuScreen.setStyle(GameConstants.MENU_STYLE);
        game.menuScreen.cursorHidden = false;
        // Transition the menu in
        if (state == 0)
            game.menuScreen.startTransition(2,500,0,0,true);
        else {
            // Start from the size of the last menu
            game.menuScreen.startTransition(1,500,prevWidth,prevHeight,false);
        }
        game.menuScreen.onEnter(this);
        
        // We're now in the new state
        state = newState;
    }
    
    /** Returns true if there's a profile. */
    public boolean hasProfile() {
        // Profile slot 1 decides whether the continue item and the confirmation prompts appear.
        return game.profiles.has(1);
    }
}
