/*
 * Draws a softkey bar along the bottom of the screen with up to three command labels: left, right
 * and middle. Each slot pairs a Command with a visible flag that is true only while that command
 * is non-null. setSoftKeys clears all three slots and then fills left and right, while setSoftKey
 * accepts only positions 1 and 2. Colours are clamped into 0 to 0xFFFFFF, and the bar height
 * equals the default font height.
 */
package com.ralvidor;

import com.ralvidor.ui.RalvidorGraphics;
import com.ralvidor.maglet.Maglet;
import com.ralvidor.maglet.MagletGameCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class SoftKeyManager {
    private int backgroundColor;
    private int textColor;
    /**
     * Bar height in pixels, taken from the default font; paint and getLabelHeight both use it.
     */
    private int height;
    private Command leftCommand;
    private Command rightCommand;
    private Command middleCommand;
    private Font font;
    private Displayable displayable;
    /**
     * Each flag is true only while its command is set; paint draws only labels whose flag is true.
     */
    private boolean leftVisible;
    private boolean rightVisible;
    private boolean middleVisible;
    private static final Font defaultFont = Font.getDefaultFont();

    public SoftKeyManager(MagletGameCanvas canvas) {
        this.displayable = null;
        this.middleVisible = false;
        this.leftVisible = false;
        this.rightVisible = false;
        this.font = defaultFont;

        // Defaults are black text on a white bar in the default font.
        this.setTextColor(0);
        this.height = defaultFont.getHeight();
        this.setBackgroundColor(0xFFFFFF);
    }

    /**
     * Fills a strip at the bottom of the screen and draws each label at its top edge: left label
     * anchored at x 0, right label anchored at the right edge, middle label centred. For example,
     * on a 240x320 screen with 16 pixel text, the strip covers y 304 to 319. Always returns true.
     */
    public boolean paint(RalvidorGraphics g) {
        int w = Maglet.getInstance().getWidth();
        int h = Maglet.getInstance().getHeight();

        g.setColor(this.backgroundColor);

        g.fillRect(0, h - this.height, w, this.height);

        g.getGraphics().setFont(this.font);
        g.setColor(this.textColor);

        int leftX = 0;
        int rightX = w;
        int y = h - this.height;
        int centerX = w / 2;
        if (this.leftVisible) {
            g.drawString(this.leftCommand.getLabel(), leftX, y, Graphics.TOP | Graphics.LEFT);
        }

        if (this.rightVisible) {
            g.drawString(this.rightCommand.getLabel(), rightX, y, Graphics.TOP | Graphics.RIGHT);
        }

        if (this.middleVisible) {
            g.drawString(this.middleCommand.getLabel(), centerX, y, Graphics.TOP | Graphics.HCENTER);
        }

        return true;
    }

    public void setBackgroundColor(int color) {
        this.backgroundColor = this.clampColor(color);
    }

    public void setTextColor(int color) {
        this.textColor = this.clampColor(color);
    }

    public int getLabelHeight() {
        return this.height;
    }

    public boolean setSoftKeys(Command left, Command right) {
        boolean result = true;
        // All three slots are cleared first, so any middle command is dropped too. The right key
        // is set only if setting the left one succeeded.
        this.clearSoftKeys();
        if (result) {
            result = this.setSoftKey(left, 1);
        }

        if (result) {
            result = this.setSoftKey(right, 2);
        }

        return result;
    }

    public boolean setSoftKeys(String left_label, String right_label) {
        // The left key becomes a SCREEN command with priority 2, and the right key an ITEM command
        // with priority 3.
        return this.setSoftKeyLabelsWithPriority(left_label, Command.SCREEN, (short)2, right_label, Command.ITEM, (short)3);
    }

    public boolean setSoftKeyLabelsWithPriority(String left_label, int left_type, short left_priority, String right_label, int right_type, short right_priority) {
        Command left = new Command(left_label, left_type, left_priority);
        Command right = new Command(right_label, right_type, right_priority);
        return this.setSoftKeys(left, right);
    }

    /**
     * Returns false and changes nothing for position 0 or any value other than 1 and 2. A null
     * command empties the slot and hides its label.
     */
    public boolean setSoftKey(Command command, int position) {
        Command overwrite = null;
        boolean result = true;

        try {
            boolean _displayable_contains_overwrite = true;
            switch(position) {
                case 0:
                    result = false;
                    break;
                case 1:
                    overwrite = this.leftCommand;
                    _displayable_contains_overwrite = this.leftVisible;
                    this.leftCommand = command;
                    this.leftVisible = command != null;
                    break;
                case 2:
                    overwrite = this.rightCommand;
                    _displayable_contains_overwrite = this.rightVisible;
                    this.rightCommand = command;
                    this.rightVisible = command != null;
                    break;
                default:
                    result = false;
            }
        } catch (NullPointerException e) {
            result = false;
        }

        overwrite = null;
        System.gc();
        return result;
    }

    public void clearSoftKeys() {
        // Counts the steps begun, so the log message shows which clear raised the exception.
        int operationOrder = 0;

        try {
            ++operationOrder;
            this.clearSoftKey(0);
            ++operationOrder;
            this.clearSoftKey(1);
            ++operationOrder;
            this.clearSoftKey(2);
        } catch (IllegalArgumentException e) {
            System.out.println(new StringBuffer().append("!!!SoftKeyManager.clearSoftKeys()[").append(String.valueOf(operationOrder)).append("] : Invalid position constant.").toString());
        }

    }

    /**
     * Unknown positions throw the exception from invalidPositionError. The old command is removed
     * from displayable only when one is attached and the slot was visible.
     */
    public void clearSoftKey(int position) {
        Command removed = null;
        boolean displayable_contained_removed = true;
        switch(position) {
            case 0:
                removed = this.middleCommand;
                displayable_contained_removed = this.middleVisible;
                this.middleCommand = null;
                this.middleVisible = false;
                break;
            case 1:
                removed = this.leftCommand;
                displayable_contained_removed = this.leftVisible;
                this.leftCommand = null;
                this.leftVisible = false;
                break;
            case 2:
                removed = this.rightCommand;
                displayable_contained_removed = this.rightVisible;
                this.rightCommand = null;
                this.rightVisible = false;
                break;
            default:
                throw this.invalidPositionError(position);
        }

        if (displayable_contained_removed && this.displayable != null) {
            this.displayable.removeCommand(removed);
        }

        removed = null;
        System.gc();
    }

    /**
     * Out-of-range values go to the nearer bound, e.g. 0x1000000 becomes 0xFFFFFF and -5 becomes
     * 0.
     */
    private int clampColor(int color) {
        if (color > 16777215) {
            color = 16777215;
        }

        if (color < 0) {
            color = 0;
        }

        return color;
    }

    /**
     * Builds the exception thrown by clearSoftKey, with the rejected position in its message.
     */
    private IllegalArgumentException invalidPositionError(int pos) {
        return new IllegalArgumentException(new StringBuffer().append("The position '").append(String.valueOf(pos)).append("' is not valid.\n").append("Valid positions lie within the range of 0 to ").append(String.valueOf(3)).append(".\n").append("Using the constants prefixed with 'POSITION_' is recommended.").toString());
    }
}
