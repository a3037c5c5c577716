/*
 * Runs the title screen and its menus. init loads resources across staged calls. show either waits
 * for a first key behind a press-any-key prompt or opens the main menu. showMenu fills option-id
 * arrays for the main, instructions and extra menus and opens them in the shared menuWindow.
 * window_confirm_option sends menu picks by menuMode, and sends system-window answers by
 * systemMessageMode, which is set just before each prompt. window_key_up opens help text for the
 * highlighted item. maglet.lastSelectionId, loadMethod and gameMode are set here for other layers
 * and windows to read.
 */
package com.ralvidor.kahuna;

import com.ralvidor.K;
import com.ralvidor.RalvidorGame;
import com.ralvidor.RalvidorStringBuffer;
import com.ralvidor.Window;
import com.ralvidor.pykegame.RalvidorLayer;
import com.ralvidor.ui.RalvidorGraphics;
import com.ralvidor.ui.RalvidorImage;

import javax.microedition.midlet.MIDlet;

public class MainMenuLayer extends RalvidorLayer
{
    /**
     * Held in menuMode; NONE means no menu has been shown since show, which makes showMenu slide
     * the window in instead of growing it.
     */
    public static final int MENU_MODE_NONE = 0;
    public static final int MENU_MODE_MAIN = 1;
    public static final int MENU_MODE_INSTRUCTIONS = 2;
    public static final int MENU_MODE_EXTRA = 3;
    public static final int MENU_MODE_BUY_MORE_GAMES = 11;
    /**
     * Both are filled from application properties, url again when a buy is confirmed.
     */
    String url;
    String buySetup;

    /**
     * Held in systemMessageMode, so the confirm callback knows which question the system window
     * answered.
     */
    public static final int MESSAGE_MODE_MESSAGE = 0;
    public static final int MESSAGE_MODE_CONFIRM_OVERWRITE = 1;
    public static final int MESSAGE_MODE_CONFIRM_EXIT = 2;
    public static final int MESSAGE_MODE_CONFIRM_BUY = 11;
    public static final int MESSAGE_MODE_SOUND_PROMPT = 12;

    public int menuMode;
    /**
     * Option-id lists for menuWindow; the main menu fills at most all 8 slots (30, 35, 36, 89, 41,
     * 37, 33, 26), the instructions menu all 10, and the extra menu 4 of 6.
     */
    public int menuItems[];
    public int instructionsItems[];
    public int extraItems[];
    /**
     * Positions in extraItems of the volume and audio-mode labels, recorded by showMenu so a
     * confirm can swap in the new label id.
     */
    public int volumeMenuItemIndex;
    public int audioModeMenuItemIndex;
    public int systemMessageMode;
    public RalvidorImage title;
    public RalvidorImage textPlate;

    public MainMenuLayer(RalvidorGame controller)
    {
        super(controller);
        if (this.menuMode != MENU_MODE_NONE)
        {
            this.left_softkey_label = " Back";
        }

        this.menuItems = new int[8];
        this.instructionsItems = new int[10];
        this.extraItems = new int[6];
    }

    /**
     * init acts on stages 0, 2, 3 and 4; any other stage number does nothing.
     */
    public int getNumberOfInitSteps()
    {
        return 6;
    }

    public void init(int stage)
    {
        switch (stage)
        {
            case 0:
                this.maglet.helpWindow.setTitle(this.maglet.systemFont, null);
                this.maglet.helpWindow.setuptNoOptions();
                break;
            case 2:
                this.title = RalvidorGame.loadRalvidorImage(K.title);
                break;
            case 3:
                this.textPlate = RalvidorGame.loadRalvidorImage(K.textPlate);
                break;
            case 4:
                this.maglet.setMusic(K.titleMusic);
                break;
        }
    }

    /**
     * Releases the music set during init stage 4.
     */
    public void destroy()
    {
        this.maglet.releaseMusic();
    }

    public void show()
    {
        // Resetting menuMode makes the next showMenu use the slide-in transition; with pressAnyKey
        // set, the menu waits for key_down instead.
        this.menuMode = MENU_MODE_NONE;
        if (!this.maglet.pressAnyKey)
        {
            this.showMenu(MENU_MODE_MAIN);
        }
        this.maglet.playMusic();
    }

    public void paintBackBuffer(RalvidorGraphics g)
    {
        int w = maglet.get_width();
        int h = maglet.get_height();
        this.title.draw(g, (w - this.title.getWidth()) / 2, (h - this.title.getHeight()) / 2);
    }

    public void paint(RalvidorGraphics g)
    {
        int w = maglet.get_width();
        int h = maglet.get_height();

        if (this.maglet.pressAnyKey)
        {
            RalvidorStringBuffer buffer = RalvidorStringBuffer.global_buffer;
            buffer.clear();
            this.maglet.strings.append_string(76, buffer);

            int w2 = this.maglet.systemFont.get_chars_width(buffer.chars, 0, buffer.length);
            int x2 = (w - w2) / 2;
            // The prompt baseline sits two line heights above the bottom edge.
            int y2 = h - this.maglet.systemFont.line_height * 2;

            // the plate image holds three parts: left cap, middle tile, right cap
            int tw = this.textPlate.getWidth() / 3;
            int th = this.textPlate.getHeight();
            // Middle tiles needed to cover the text width, rounded up; with tw 10 and w2 35, 3
            // tiles leave a remainder of 5, so 4 are drawn.
            int tcount = w2 / tw;
            if (w2 % tw > 0)
            {
                tcount ++;
            }
            // Starts one cap width to the left and shifts left by half the overhang so the text
            // stays centred; with x2 100, tw 10, tcount 4 and w2 35 this gives 100 - 10 - 2 = 88.
            int x3 = x2 - tw - (tw * tcount - w2) / 2;
            int y3 = y2 - (th - this.maglet.systemFont.line_height) / 2;
            // The source x offsets 0, tw and 2*tw pick the left cap, the middle tile and the right
            // cap.
            this.textPlate.drawRegion(g, x3, y3, tw, th, 0, 0);
            x3 += tw;
            for (int i = 0; i < tcount; ++i, x3 += tw)
            {
                this.textPlate.drawRegion(g, x3, y3, tw, th, tw, 0);
            }
            this.textPlate.drawRegion(g, x3, y3, tw, th, tw * 2, 0);

            this.maglet.systemFont.paint_chars(g, buffer.chars, 0, buffer.length, x2, y2);
        }
    }

    public boolean tick(int delta)
    {
        return this.maglet.tickBubbles(delta);
    }

    public boolean key_up(int gameAction, int keyCode)
    {
        return false;
    }

    public boolean key_down(int gameAction, int keyCode)
    {
        // The first key press removes the prompt and opens the main menu; the event is not
        // reported as consumed.
        if (this.maglet.pressAnyKey)
        {
            this.showMenu(MENU_MODE_MAIN);
            this.maglet.pressAnyKey = false;
        }
        return false;
    }

    public void window_confirm_option(Window v, int gameKey, int keyCode, int optionId)
    {

        if (v == this.maglet.menuWindow)
        {
            // save selected item id
            maglet.lastSelectionId = this.maglet.menuWindow.selectedOptionId;
            // The same option id means different things per menu: 27 is back in both submenus, but
            // it returns to a different main-menu item.
            switch (this.menuMode)
            {
                case MENU_MODE_MAIN:
                    switch (this.maglet.menuWindow.selectedOptionId)
                    {
                        // resume the saved game
                        case 30:
                            // Resume sets loadMethod 1 before switching to root layer 3, while the
                            // new-game items set 0.
                            this.maglet.loadMethod = 1;
                            this.maglet.changeRootLayer(3);
                            break;

                        // Items 35 and 36 differ only in gameMode 0 or 1. If a save exists,
                        // confirmation 44 is asked first, and level selection then opens only on
                        // option 42 in the system-window branch below.
                        case 35:
                            this.maglet.loadMethod = 0;
                            this.maglet.gameMode = 0;
                            if (this.resumable())
                            {
                                this.maglet.systemWindow.setTitle(this.maglet.systemFont, null);
                                this.systemMessageMode = MESSAGE_MODE_CONFIRM_OVERWRITE;
                                this.maglet.showSystemConfirmation(44, this);
                            }
                            else
                            {
                                this.maglet.levelSelectWindow.open(this);
                            }
                            break;

                        case 36:
                            this.maglet.loadMethod = 0;
                            this.maglet.gameMode = 1;
                            if (this.resumable())
                            {
                                this.maglet.systemWindow.setTitle(this.maglet.systemFont, null);
                                this.systemMessageMode = MESSAGE_MODE_CONFIRM_OVERWRITE;
                                this.maglet.showSystemConfirmation(44, this);
                            }
                            else
                            {
                                this.maglet.levelSelectWindow.open(this);
                            }
                            break;

                        case 41:
                        {
                            this.showMenu(MENU_MODE_INSTRUCTIONS);
                            break;
                        }

                        case 37:
                            showMenu(MENU_MODE_EXTRA);
                            break;

                        case 33:
                            // Shows message string 0 with option 33 as its title.
                            this.systemMessageMode = MESSAGE_MODE_MESSAGE;
                            this.maglet.showSystemMessage(0, this, 33);
                            break;

                        // exit
                        case 26:
                            // Asks confirmation 45; the application shuts down only on option 42.
                            this.maglet.systemWindow.setTitle(this.maglet.systemFont, null);
                            this.systemMessageMode = MESSAGE_MODE_CONFIRM_EXIT;
                            this.maglet.showSystemConfirmation(45, this);
                            break;

                        case 89:
                            // Unlike the other prompts, this one passes a literal title and text
                            // instead of string ids.
                            this.maglet.systemWindow.setTitle(this.maglet.systemFont, "Buy more games");
                            this.systemMessageMode = MESSAGE_MODE_CONFIRM_BUY;
                            this.maglet.showSystemConfirmation("Are you sure?\n This will exit application.", this);
                            break;
                    }
                    break;

                case MENU_MODE_INSTRUCTIONS:
                    switch (this.maglet.menuWindow.selectedOptionId)
                    {
                        case 27:
                        {
                            // Returning highlights the instructions item, so the cursor lands
                            // where the user left the main menu.
                            this.showMenu(MENU_MODE_MAIN);
                            this.maglet.menuWindow.setSelection(41);
                            break;
                        }

                        case 77:
                            // The message is string 101 followed by whatever parseAppendString
                            // appends for "Right", taken from genericWindowBuffer.
                            this.systemMessageMode = MESSAGE_MODE_MESSAGE;
                            this.maglet.systemWindow.setTitle(this.maglet.systemFont, null);
                            this.maglet.genericWindowBuffer.clear();
                            this.maglet.strings.append_string(101, this.maglet.genericWindowBuffer);
                            maglet.parseAppendString(this.maglet.genericWindowBuffer, "Right");
                            this.maglet.showSystemMessage(this.maglet.genericWindowBuffer.chars, 0, this.maglet.genericWindowBuffer.length, this);
                            break;

                        case 103:
                            // Each instruction topic shows the text whose id is one below its
                            // option id and is titled by the option id; for example, 103 shows
                            // text 102.
                            this.systemMessageMode = MESSAGE_MODE_MESSAGE;
                            this.maglet.showSystemMessage(102, this, 103);
                            break;

                        case 105:
                            this.systemMessageMode = MESSAGE_MODE_MESSAGE;
                            this.maglet.showSystemMessage(104, this, 105);
                            break;

                        case 107:
                            this.systemMessageMode = MESSAGE_MODE_MESSAGE;
                            this.maglet.showSystemMessage(106, this, 107);
                            break;

                        case 109:
                            this.systemMessageMode = MESSAGE_MODE_MESSAGE;
                            this.maglet.showSystemMessage(108, this, 109);
                            break;

                        case 111:
                            this.systemMessageMode = MESSAGE_MODE_MESSAGE;
                            this.maglet.showSystemMessage(110, this, 111);
                            break;

                        case 113:
                            this.systemMessageMode = MESSAGE_MODE_MESSAGE;
                            this.maglet.showSystemMessage(112, this, 113);
                            break;

                        case 115:
                            this.systemMessageMode = MESSAGE_MODE_MESSAGE;
                            this.maglet.showSystemMessage(114, this, 115);
                            break;

                        case 185:
                            this.systemMessageMode = MESSAGE_MODE_MESSAGE;
                            this.maglet.showSystemMessage(184, this, 185);
                            break;

                    }
                    break;

                case MENU_MODE_EXTRA:
                    switch (this.maglet.menuWindow.selectedOptionId)
                    {
                        case 27:
                            // Back from the extra menu highlights item 37, the entry that opened
                            // it.
                            this.showMenu(MENU_MODE_MAIN);
                            this.maglet.menuWindow.setSelection(37);
                            break;

                        case 34:
                            // Option 34 switches the root to layer 5.
                            this.maglet.changeRootLayer(5);
                            break;

                        // volume
                        case 49:
                        case 50:
                        case 51:
                        case 52:
                        case 53:
                        {
                            // Ids 49 to 53 are the possible volume labels; after cycling, the
                            // current label id replaces its slot and pack(true) lays the window
                            // out again so the new text shows.
                            this.maglet.cycleVolume();
                            this.extraItems[this.volumeMenuItemIndex] = this.maglet.getVolumeLabelId();

                            if (this.menuMode == MENU_MODE_EXTRA)
                            {
                                this.maglet.menuWindow.pack(true);
                            }
                            break;
                        }

                        // audio mode
                        case 57:
                        case 58:
                        case 59:
                        {
                            // Ids 57 to 59 are the audio-mode labels, updated the same way as
                            // volume.
                            this.maglet.cycleAudioMode();
                            this.extraItems[this.audioModeMenuItemIndex] = this.maglet.getAudioModeLabelId();

                            if (this.menuMode == MENU_MODE_EXTRA)
                            {
                                this.maglet.menuWindow.pack(true);
                            }

                            break;
                        }
                    }
                    break;
            }
        }
        if (v == this.maglet.systemWindow)
        {
            // 42 is the "yes" option
            switch (this.systemMessageMode)
            {
                // A yes opens level selection for the gameMode chosen earlier; any other answer
                // leaves the main menu open.
                case MESSAGE_MODE_CONFIRM_OVERWRITE:
                    if (this.maglet.systemWindow.selectedOptionId == 42)
                    {
                        this.maglet.levelSelectWindow.open(this);
                    }
                    break;

                case MESSAGE_MODE_CONFIRM_EXIT:
                    if (this.maglet.systemWindow.selectedOptionId == 42)
                    {
                        maglet.shutdown_application();
                    }
                    break;

                case MESSAGE_MODE_CONFIRM_BUY:
                    // A yes asks the platform to open the URL property and then destroys the
                    // MIDlet. The notifyDestroyed after the try runs whether or not the property
                    // lookup or platformRequest throws.
                    if (this.maglet.systemWindow.selectedOptionId == 42)
                    {
                        try
                        {
                            url = ((MIDlet)this.maglet).getAppProperty("C2M-URL-en-GB");

                            ((MIDlet)this.maglet).platformRequest(url);
                            ((MIDlet)this.maglet).notifyDestroyed();
                        }
                        catch (Exception e)
                        {
                        }
                        ((MIDlet)this.maglet).notifyDestroyed();
                    }
                    break;
            }
        }
    }

    public void window_key_up(Window v, int gameAction, int keyCode)
    {
        if (v == this.maglet.menuWindow)
        {
            switch (gameAction)
            {
                // show help for the selected item
                case 7:
                    int helpString = -1;
                    switch (this.maglet.menuWindow.selectedOptionId)
                    {
                        case 30:
                            helpString = 11;
                            break;
                        case 35:
                            helpString = 16;
                            break;
                        case 36:
                            helpString = 15;
                            break;
                        case 34:
                            helpString = 20;
                            break;
                        case 41:
                            helpString = 14;
                            break;
                        case 37:
                            helpString = 13;
                            break;
                        case 33:
                            helpString = 12;
                            break;
                        case 26:
                            helpString = 10;
                            break;

                        case 27:
                            helpString = 17;
                            break;

                        case 49:
                        case 50:
                        case 51:
                        case 52:
                        case 53:
                            helpString = 19;
                            break;

                        case 57:
                        case 58:
                        case 59:
                            helpString = 18;
                            break;

                        case 89:
                            helpString = 25;
                            break;

                    }
                    if (helpString != -1)
                    {
                        // Help text is built in helpWindowBuffer and shown in helpWindow on top of
                        // this layer.
                        RalvidorStringBuffer buffer = this.maglet.helpWindowBuffer;
                        buffer.clear();
                        this.maglet.strings.append_string(helpString, buffer);
                        this.maglet.helpWindow.setupMessage(this.maglet.systemFont, buffer.chars, 0, buffer.length);
                        this.maglet.helpWindow.open(this);
                    }
                    break;
            }
        }
    }

    /**
     * Rebuilds menuWindow for a mode. Reopening the same mode restores lastSelectionId; switching
     * modes picks that mode's first choice. menuMode is assigned only at the end, so every check
     * here compares against the previous mode.
     */
    public void showMenu(int mode)
    {
        int index = 0;
        // The size is read before closing so the growth transition can start from the previous
        // window size.
        int lastWindowWidth = this.maglet.menuWindow.w, lastWindowHeight = this.maglet.menuWindow.h;
        int defaultSelection = 0;
        boolean resumable=true;
        if (this.maglet.is_layer_visible(this.maglet.menuWindow))
        {
            this.maglet.menuWindow._close();
        }
        switch (mode)
        {
            case MENU_MODE_MAIN:
                resumable = this.resumable();
                if (mode == this.menuMode)
                {
                    defaultSelection = this.maglet.lastSelectionId;
                }
                else
                {
                    // A new main menu highlights resume when a save exists, otherwise the first
                    // new-game item.
                    defaultSelection = resumable ? 30 : 35;
                }
                this.maglet.menuWindow.setTitle(this.maglet.systemFont, null);
                if (resumable)
                {
                    this.menuItems[index++] = 30;
                }
                this.menuItems[index++] = 35;
                this.menuItems[index++] = 36;
            try
            {
                // the buy item is offered only when the application properties ask for it
                url = ((MIDlet)this.maglet).getAppProperty("C2M-URL-en-GB");
                buySetup = ((MIDlet)this.maglet).getAppProperty("C2M-BuySetup");
                // getAppProperty gives null for an absent property, and the exception from using
                // it is caught, so the buy item is left out. Otherwise it needs "menu" in the
                // setup value and a URL longer than 2 characters.
                if(buySetup.indexOf("menu") >= 0 && url.length() >2)
                {
                this.menuItems[index++] = 89;
                }
            }
            catch (Exception e)
            {
            }

                this.menuItems[index++] = 41;
                this.menuItems[index++] = 37;
                this.menuItems[index++] = 33;
                this.menuItems[index++] = 26;
                this.maglet.menuWindow.setupOptions(this.menuItems, 0, index, defaultSelection, 26, index, true);
                break;

            case MENU_MODE_INSTRUCTIONS:
                if (mode == this.menuMode)
                {
                    defaultSelection = this.maglet.lastSelectionId;
                }
                else
                {
                    // -1 marks "no default yet", so the first appended item wins; after 103 is
                    // taken, the later checks never fire.
                    defaultSelection = -1;
                }
                this.maglet.menuWindow.setTitle(this.maglet.systemFont, 41);
                this.instructionsItems[index++] = 103;
                if(defaultSelection == -1)defaultSelection = 103;
                this.instructionsItems[index++] = 105;
                if(defaultSelection == -1)defaultSelection = 105;
                this.instructionsItems[index++] = 107;
                if(defaultSelection == -1)defaultSelection = 107;
                this.instructionsItems[index++] = 109;
                if(defaultSelection == -1)defaultSelection = 109;
                this.instructionsItems[index++] = 111;
                if(defaultSelection == -1)defaultSelection = 111;
                this.instructionsItems[index++] = 113;
                if(defaultSelection == -1)defaultSelection = 113;
                this.instructionsItems[index++] = 115;
                if(defaultSelection == -1)defaultSelection = 115;
                this.instructionsItems[index++] = 185;
                if(defaultSelection == -1)defaultSelection = 185;
                this.instructionsItems[index++] = 77;
                if(defaultSelection == -1)defaultSelection = 77;
                this.instructionsItems[index++] = 27;
                if(defaultSelection == -1)defaultSelection = 27;
                this.maglet.menuWindow.setupOptions(this.instructionsItems, 0, index, defaultSelection, 27, index, false);
                break;

            case MENU_MODE_EXTRA:
                if (mode == this.menuMode)
                {
                    defaultSelection = this.maglet.lastSelectionId;
                }
                else
                {
                    defaultSelection = 34;
                }
                this.maglet.menuWindow.setTitle(this.maglet.systemFont, 37);
                this.extraItems[index++] = 34;
                // With this order, the volume label is at index 1 and the audio-mode label is at
                // index 2.
                this.volumeMenuItemIndex = index;
                this.extraItems[index++] = this.maglet.getVolumeLabelId();
                this.audioModeMenuItemIndex = index;
                this.extraItems[index++] = this.maglet.getAudioModeLabelId();
                this.extraItems[index++] = 27;
                this.maglet.menuWindow.setupOptions(this.extraItems, 0, index, defaultSelection, 27, index, true);
                break;

            case MainMenuLayer.MESSAGE_MODE_CONFIRM_BUY:
               // In this mode only the title is changed; no setupOptions call is made.
               this.maglet.menuWindow.setTitle(this.maglet.systemFont, ("Are you sure? This will exit application."));

                break;
        }
        this.maglet.menuWindow.setupMessage(this.maglet.systemFont, null, 0, 0);
        this.maglet.menuWindow.pack(K.windowPackPolicy);
        // The menu window stays open after a pick, so submenus and prompts can replace or overlay
        // it.
        this.maglet.menuWindow.closeOnConfirmOption = false;
        if (this.menuMode == MENU_MODE_NONE)
        {
            this.maglet.menuWindow.setupTransition(Window.WINDOW_TRANSITION_SLIDE, 500, Window.WINDOW_FROM_EAST, 0, true);
        }
        else
        {
            // Later switches grow from the previous menu's size instead of sliding in again.
            this.maglet.menuWindow.setupTransition(Window.WINDOW_TRANSITION_GROWTH, 500, lastWindowWidth, lastWindowHeight, false);
        }
        this.maglet.menuWindow.open(this);
        this.menuMode = mode;
    }

    public void sizeChange()
    {
        // do nothing
    }

    public boolean resumable()
    {
        // A save counts as resumable when file entry 1 exists; this decides the resume item and
        // the overwrite prompt.
        return this.maglet.fileSystem.exists(1);
    }

}
