/*
 * Holds a fixed-capacity character buffer for text typed on key-based input. Letters are
 * uppercased and any character outside VALID_CHARS becomes defaultChar. keyDown works in multi-tap
 * style through lastChangeTime: within selectionTimeThreshold ms of a change, pressing a key again
 * cycles the last character through that key's letters instead of appending. paint runs the same
 * timing test to show that last character unmasked and to hide the cursor, and keyUp toggles
 * whether the field is selected and takes keys.
 */
package com.ralvidor;

import com.ralvidor.ui.RalvidorGraphics;

public final class TextField {
    public TextField  self;
    /**
     * Only the first length entries are the text; the array size is capacity.
     */
    public char [] value;
    public int length;
    public int capacity;
    public boolean selected;

    // data
    public Font font;
    public int selectedColor, unselectedColor, borderColor;
    public boolean isPassword;
    public char passwordHideCharacter = '@';
    public char cursorCharacter = '_';

    // text input methods
    public long lastChangeTime;
    /**
     * Milliseconds after lastChangeTime during which a non-empty selected field treats its last
     * character as still being edited.
     */
    public long selectionTimeThreshold = 1250;

    // valid characters
    public static final String VALID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ.,@_- 0123456789";
    public char defaultChar = '-';

    public TextField(int capacity) {
        self=this;
        this.capacity = capacity;
        value = new char[capacity];
        length = 0;
    }

    public void setLayout(Font font, int selectedColor, int unselectedColor, int borderColor, boolean isPassword) {
        this.font = font;
        this.selectedColor = selectedColor;
        this.unselectedColor = unselectedColor;
        this.borderColor = borderColor;
        this.isPassword = isPassword;
    }

    /**
     * One pixel of padding above and below the font line height; 0 until setLayout supplies a
     * font.
     */
    public int getHeight() {
        if (font != null)
            return 1 + font.line_height + 1;
        return 0;
    }

    /**
     * Replaces the contents and keeps at most capacity characters. It returns false if any
     * non-lowercase character was replaced or the string was too long. For example, "ab#" gives
     * "AB-" and returns false, while "ab" gives "AB" and returns true.
     */
    public boolean setValue(String string) {
        boolean valueSucc = true;
        length = 0;
        for (int i = 0; i < string.length() && i < capacity; i++) {
            char c = string.charAt(i);
            char newChar = getValidChar(c);
            value[length++] = newChar;
            if ((c < 'a' || c > 'z') && c != newChar)
                valueSucc = false;
        }

        if (string.length() > capacity)
            valueSucc = false;

        return valueSucc;
    }

    /**
     * Lowercase a-z are shifted to uppercase first, so they always pass; anything else not in
     * VALID_CHARS maps to defaultChar.
     */
    public char getValidChar(char c) {
        if (c >= 'a' && c <= 'z')
            c = (char)(c - 'a' + 'A');

        for (int i = 0; i < VALID_CHARS.length(); i++)
            if (c == VALID_CHARS.charAt(i))
                return c;
        return defaultChar;
    }

    public void paint(RalvidorGraphics gfx, int x, int y, int width) {
        int height = 1 + font.line_height + 1;
        // Mirrors the editing test in keyDown, so the drawing matches how the next key press will
        // be handled.
        boolean editing = selected && length>0
                && System.currentTimeMillis() <= (lastChangeTime + selectionTimeThreshold);

        // draw background rectangle
        gfx.setColor(selected ? selectedColor : unselectedColor);
        gfx.fillRect(x, y, width, height);

        // draw border
        gfx.setColor(borderColor);
        gfx.drawRect(x, y, width, height);

        x += 1;
        y += 1;
        width -= 2;

        // paint text
        if (isPassword) {
            // Fits as many mask characters as the inner width allows, capped at length. With width
            // 20, mask width 4 and spacer 1, at most 4 are drawn. While editing, one slot is given
            // up so the last typed character shows plainly.
            int numChars = Math.min(width / (font.get_char_width(passwordHideCharacter) + font.data.spacer_x), length);
            if (editing) numChars--;
            for (int i = 0; i < numChars; i++)
                x += font.paint_char(gfx, passwordHideCharacter, x, y);
            if (editing)
                x += font.paint_char(gfx, value[length - 1], x, y);
        } else {
            // Drops leading characters until the rest fits, so the end of the text, where typing
            // happens, stays visible.
            int start = 0;
            while (start < length && font.get_chars_width(value, start, length - start) > width)
                start++;
            x += font.paint_chars(gfx, value, start, length - start, x, y);
        }

        // paint cursor
        if (selected && length < capacity && !editing)
            x += font.paint_char(gfx, cursorCharacter, x, y);
    }

    public boolean keyDown(int commandID, int keyCode) {
        boolean editing = selected && length>0
                && System.currentTimeMillis() <= (lastChangeTime + selectionTimeThreshold);
        // idx is the slot to change: the last character while editing, else the next free slot. A
        // full buffer forces editing on the last slot so idx stays inside the array.
        int idx = editing ? length -1 : length;
        if (idx == capacity) {
            editing = true;
            idx--;
        }
        if (!selected)
            return false;

        // check if this key code has corresponding letters
        // if it does then our job is easy
        char [] letters = RalvidorStringBuffer.global_buffer.chars;
        int numLetters = RalvidorGame.get_key_letters(keyCode, letters, true);
        numLetters = validateKeys(letters, numLetters);
        if (numLetters > 0) {
            // A key with one letter has nothing to cycle, so editing ends at once and the next
            // press appends.
            if (numLetters == 1)
                lastChangeTime = 0; // force no selection
            else
              lastChangeTime = System.currentTimeMillis();

            if (editing) {
                int idxSelected = -1;
                // If the last character is one of this key's letters, it advances to the next one
                // with wrap-around. With letters A,B,C, 'B' becomes 'C' and 'C' becomes 'A'.
                for (int i = 0; i < numLetters; i++)
                    if (getValidChar(letters[i]) == value[idx])
                        idxSelected = i;
                if (idxSelected != -1) {
                    value[idx] = getValidChar(letters[(idxSelected + 1) % numLetters]);
                    return true;
                }
            } 
            
            if (editing) {
                // A different key while editing appends after the last character. In a full buffer
                // nothing is added, but the key still counts as handled.
                if (idx + 1 < capacity) {
                    value[idx + 1] = getValidChar(letters[0]);
                    length++;
                }
            } else {
                value[idx] = getValidChar(letters[0]);
                length++;
            }
            return true;
        } else {
            switch (commandID) {
                case 2: // backspace
                    if (length > 0)
                        length--;
                    // Ends editing so the character now last is not cycled by the next press.
                    lastChangeTime = 0;
                    return true;

                case 3: // select character
                    lastChangeTime = 0;
                    return true;

                // Cycles the edited character forward through VALID_CHARS, or appends the first
                // valid character.
                case 4:
                    lastChangeTime = System.currentTimeMillis();
                    if (editing)
                        cycleChar(idx, 1);
                    else {
                        value[idx] = VALID_CHARS.charAt(0);
                        length++;
                    }
                    return true;

                // Same as the case above but backwards, appending the last valid character when
                // not editing.
                case 5:
                    lastChangeTime = System.currentTimeMillis();
                    if (editing)
                        cycleChar(idx, -1);
                    else {
                        value[idx] = VALID_CHARS.charAt(VALID_CHARS.length() - 1);
                        length++;
                    }
                    return true;
            }
        }
        return false;
    }

    public boolean keyUp(int commandID, int keyCode) {
        if (commandID == 6) {
            char [] letters = RalvidorStringBuffer.global_buffer.chars;
            int numLetters = RalvidorGame.get_key_letters(keyCode, letters, true);
            numLetters = validateKeys(letters, numLetters);
            // A selected field leaves keys that carry letters to keyDown and does not toggle on
            // them.
            if (selected && numLetters != 0)
                return false;

            selected = !selected;
            return true;
        } else if (commandID == 1 && selected) {
            selected = false;
            return true;
        }
        return false;
    }

    /**
     * Steps value[idx] through VALID_CHARS with wrap-around. If the character is not found, it
     * lands on index dir, and -1 wraps to the last entry. For example, '9' at index 41 of 42 with
     * dir 1 becomes 42 % 42 = 0.
     */
    public void cycleChar(int idx, int dir) {
        // find current character in valid chars list
        char curChar = value[idx];
        int start = dir;
        for (int i = 0; i < VALID_CHARS.length(); i++) {
            if (curChar == VALID_CHARS.charAt(i)) {
                start = i + dir;
                break;
            }

        }

        // next character in order
        while (start < 0) start += VALID_CHARS.length();
        start %= VALID_CHARS.length();
        value[idx] = VALID_CHARS.charAt(start);
    }

    /**
     * Removes invalid entries in place by moving the last entry into the gap and rechecking that
     * index, so order is not kept. For example, [a,#,b] becomes [a,b] with count 2.
     */
    public int validateKeys(char [] letters, int numLetters) {
        for (int i = 0; i < numLetters; i++) {
            char c = letters[i];
            char newChar = getValidChar(c);
            if ((c < 'a' || c > 'z') && c != newChar) {
                letters[i] = letters[numLetters - 1];
                numLetters--;
                i--;
            }
        }
        return numLetters;
    }
}
