/*
 * Shows a wrapped text message one page at a time and, on its last page, a scrolling list of
 * options given by string ids. setupMessage and setupOptions fill the shared state, open resets
 * the page and the selection, and paint and the key handlers read and change currentLine,
 * selectedOptionIndex and topOption. Page size comes from getLinesPerPage, which reserves a
 * control line on inner pages and room for the visible options on the last one. Key presses move
 * the selection, key releases turn pages or confirm, and the listener then sees each key.
 */
package com.ralvidor;

import com.ralvidor.pykegame.RalvidorLayer;
import com.ralvidor.ui.RalvidorGraphics;

public class MessageWindow extends Window {

    public MessageWindow(RalvidorGame maglet) {
        super(maglet);

        left_softkey_label = " Back";
    }

    public Font font;

    /**
     * Message text is the slice of this array from message_offset for message_length chars; the
     * reference is stored as given.
     */
    public char[] message;
    public int message_offset;
    public int message_length;

    public int messageLinesCount;

    public int currentLine;
    /**
     * Lines kept free below the message on pages that are not the last; setupMessage sets it to 1.
     */
    public int controlLinesCount;

    public int visibleOptionCount;
    public int selectedOptionIndex;
    public int escapeOptionIndex;
    public int defaultOptionIndex;
    public int optionsCount;
    public int optionsOffset;
    public int[] optionsId;
    /**
     * Option id, not index, of the current selection; updateSelectedOptionId refreshes it after
     * each change of selectedOptionIndex.
     */
    public int selectedOptionId;

    public boolean closeOnConfirmOption;

    public int topOption; // first visible option index

    /**
     * Set by key_down and cleared by open, so key_up can drop a release whose press came before
     * this window opened.
     */
    public boolean receivedKeyDown;

    /**
     * Sizes the window to fit visibleOptionCount option lines and the widest option or title,
     * reading center_w and center_h after first taking oversized bounds. The new height is (h -
     * center_h) + visibleOptionCount * line_height and the new width is (w - center_w) + widest
     * text, e.g. h 2000, center_h 1960, line height 20 and 3 options give 40 + 60 = 100. The
     * message text is not measured.
     */
    public void pack(boolean center) {
        setBounds(0, 0, 2000, 2000, WINDOW_BOUNDS_EXACT);

        int heightMargin = center_h - font.line_height * visibleOptionCount;

        int widthMargin = 0;

        RalvidorStringBuffer buffer = RalvidorStringBuffer.global_buffer;
        int w;
        for (int i = 0; i < optionsCount; i++) {
            buffer.clear();
            maglet.strings.append_string(optionsId[optionsOffset + i], buffer);
            w = font.get_chars_width(buffer.chars, 0, buffer.length);
            if (w > widthMargin) {
                widthMargin = w;
            }
        }

        buffer.clear();
        if (titleString != null) {
            buffer.append(titleString);
        }
        // The title may be a literal, a string id, or both appended; titleId -1 means no id.
        if (titleId != -1) {
            maglet.strings.append_string(titleId, buffer);
        }
        w = font.get_chars_width(buffer.chars, 0, buffer.length);
        if (w > widthMargin) {
            widthMargin = w;
        }

        widthMargin = center_w - widthMargin;

        setSizeAndCenter(this.w - widthMargin, h - heightMargin, center ? WINDOW_BOUNDS_CEIL : WINDOW_BOUNDS_EXACT);
    }

    public void setupMessage(Font font, char[] chars, int offset, int len) {
        this.font = font;

        message = chars;
        message_offset = offset;
        message_length = len;

        // updatePageCount returns without change while font is null, so the font must be set
        // before it runs.
        controlLinesCount = 1;
        updatePageCount();
    }

    public void setupOptions(int[] ids, int offset, int count, int default_option, int escape_option, int visibleCount, boolean showHelp) {
        optionsId = ids;
        optionsOffset = offset;
        optionsCount = count;

        // Both arguments are option ids; an id not in the list maps to index 0.
        defaultOptionIndex = getOptionIndex(default_option);
        escapeOptionIndex = getOptionIndex(escape_option);

        visibleOptionCount = visibleCount;

        selectedOptionIndex = defaultOptionIndex;
        updateSelectedOptionId();

        if (optionsCount > 0 && showHelp) {
            right_softkey_label = "Help ";
        } else {
            right_softkey_label = "";
        }
        maglet.updateSoftKeys = true;
    }

    public void setuptNoOptions() {
        // Zero options also makes visibleOptionCount 0, so the last page gives all its rows to the
        // message.
        setupOptions(null, 0, 0, 0, 0, 0, false);
    }

    public void updateCenterDimension() {
        super.updateCenterDimension();

        // The wrap width center_w may have changed, so the line count is redone, which also
        // returns to the first line.
        updatePageCount();
    }

    public void updatePageCount() {
        if (font != null) {
            messageLinesCount = font.get_chars_line_count(message, message_offset, message_length, center_w);
            currentLine = 0;
        }
    }

    public void open(RalvidorLayer parent) {
        super.open(parent);

        currentLine = 0;
        receivedKeyDown = false;

        // Each open starts at the default option. The top row is then clamped so the selection is
        // visible: 5 options, 3 visible and index 4 give min(4, 5 - 3) = 2, showing options 2 to
        // 4, and max with 0 covers lists shorter than the visible rows.
        selectedOptionIndex = defaultOptionIndex;

        // make sure top option is visible
        topOption = Math.max(0, Math.min(selectedOptionIndex, optionsCount - visibleOptionCount));
        updateSelectedOptionId();
    }

    public void open(RalvidorLayer parent, int initialSelection) {
        super.open(parent);

        currentLine = 0;
        receivedKeyDown = false;

        // Starts at the given option instead of defaultOptionIndex; an unknown id selects index 0.
        setSelection(initialSelection); // option id
    }

    public void setSelection(int i) {
        selectedOptionIndex = getOptionIndex(i);
        topOption = Math.max(0, Math.min(selectedOptionIndex, optionsCount - visibleOptionCount));
        updateSelectedOptionId();
    }

    public void updateSelectedOptionId() {
        if (optionsCount > 0) {
            // With no options the previous id is left unchanged.
            selectedOptionId = optionsId[optionsOffset + selectedOptionIndex];
        }
    }

    public int getOptionIndex(int option_id) {
        for (int i = 0; i < optionsCount; i++) {
            if (optionsId[optionsOffset + i] == option_id) {
                return i;
            }
        }
        // Unknown ids fall back to the first option, so the default, escape and initial selections
        // get a usable index whenever options exist.
        return 0;
    }

    public void paint(RalvidorGraphics g) {
        super.paint(g);

        // This call also clamps visibleOptionCount to the rows that fit, before the options loop
        // below reads it.
        int linesPerPage = getLinesPerPage();

        font.paint_chars(g, message, message_offset, message_length, center_x, center_y, center_w, currentLine, linesPerPage);

        RalvidorStringBuffer buffer = RalvidorStringBuffer.global_buffer;
        buffer.clear();

        // footer text on the bottom left, only when there are no options
        if ((isFirstPage() && !isLastPage()) || optionsCount != 0 || linesPerPage > messageLinesCount) {
            // nothing to paint
        } else {
            // Drawn only when there are no options, the message does not fit on one page, and this
            // is a later page or the last one.
            maglet.strings.append_string(100, buffer);
            font.paint_chars(g, buffer.chars, 0, buffer.length, center_x, center_y + center_h - font.line_height);
        }

        // While pages remain, string 98 is drawn right-aligned in the bottom row; options only
        // appear on the last page.
        if (!isLastPage()) {
            // more pages follow
            buffer.clear();
            maglet.strings.append_string(98, buffer);
            font.paint_chars(g,
                    buffer.chars, 0, buffer.length,
                    center_x + center_w - font.get_chars_width(buffer.chars, 0, buffer.length),
                    center_y + center_h - font.line_height);
        } else {
            if (optionsCount != 0) {
                int baseline;
                int x, y;
                int imageWidth, imageHeight;

                int option;
                // Options fill the bottom visibleOptionCount rows: with 3 visible, i = 0 starts 3
                // line heights above the bottom of the center area and i = 2 one line height above
                // it.
                for (int i = 0; i < visibleOptionCount; i++) {
                    option = topOption + i;

                    buffer.clear();
                    maglet.strings.append_string(optionsId[optionsOffset + option], buffer);

                    baseline = font.base_line;
                    x = center_x + (center_w - font.get_chars_width(buffer.chars, 0, buffer.length)) / 2;
                    y = center_y + center_h - font.line_height * (visibleOptionCount - i);

                    font.paint_chars(g, buffer.chars, 0, buffer.length, x, y);

                    if (option == selectedOptionIndex) {
                        // selected
                        // paint an icon before and after the text
                        imageWidth = maglet.menuIcon.getWidth();
                        imageHeight = maglet.menuIcon.getHeight();
                        // The icons sit just outside the center area on both sides, centered on
                        // the baseline height of the text.
                        maglet.menuIcon.draw(g, center_x - imageWidth, y + (baseline - imageHeight) / 2);
                        maglet.menuIcon.draw(g, center_x + center_w, y + (baseline - imageHeight) / 2);
                    }

                    if (i == visibleOptionCount - 1) {
                        // last visible option, paint arrow down if not end option
                        if (option < optionsCount - 1) {
                            maglet.arrowDown.draw(g, center_x + (center_w - maglet.arrowDown.getWidth()) / 2, y + baseline);
                        }
                    }

                    if (i == 0) {
                        // first visible option, paint arrow up if not first option
                        if (option > 0) {
                            maglet.arrowUp.draw(g, center_x + (center_w - maglet.arrowUp.getWidth()) / 2, y - maglet.arrowUp.getHeight());
                        }
                    }


                }
            }


        }
    }

    public boolean tick(int ms) {
        return super.tick(ms);
    }

    public boolean key_down(int key, int keyCode) {

        receivedKeyDown = true;

        boolean handled;

        switch (key) {
            case 4:
                // move selection up, wrapping to the last option
                if (topOption == selectedOptionIndex) {
                    topOption--;
                }
                selectedOptionIndex--;
                if (selectedOptionIndex < 0) {
                    selectedOptionIndex = optionsCount - 1;
                    // Wrapping to the last option puts it on the bottom row, e.g. 5 options with 3
                    // visible give topOption 2.
                    topOption = Math.max(0, Math.min(selectedOptionIndex, optionsCount - visibleOptionCount));
                }
                updateSelectedOptionId();
                handled = true;
                break;

            case 5:
                // move selection down, wrapping to the first option
                if (topOption == selectedOptionIndex - visibleOptionCount + 1) {
                    topOption++;
                }
                selectedOptionIndex++;
                if (selectedOptionIndex >= optionsCount) {
                    selectedOptionIndex = 0;
                    topOption = Math.max(0, Math.min(selectedOptionIndex, optionsCount - visibleOptionCount));
                }
                updateSelectedOptionId();
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        // The listener sees every key, handled or not, after the selection has changed.
        if (listener != null) {
            listener.window_key_down(this, key, keyCode);
        }
        return handled;
    }

    public boolean key_up(int key, int keyCode) {

        // Such a release is not passed to the listener either.
        if (!receivedKeyDown) {
            return false;
        }

        boolean handled;

        switch (key) {
            case 1:
                // pick the escape option
                selectedOptionIndex = escapeOptionIndex;
                updateSelectedOptionId();

                if (optionsCount != 0 && listener != null) {
                    listener.window_confirm_option(this, key, keyCode, selectedOptionId);
                }

                if (closeOnConfirmOption || optionsCount == 0) {
                    close();
                }
                handled = true;
                break;

            case 2:
                // previous page
                if ((!isFirstPage() || isLastPage()) && optionsCount == 0) {
                    // Without options the last page holds one line more than inner pages, so one
                    // is added first: with 10 rows and 1 control line, inner pages hold 9 lines
                    // and the last holds 10, and +1 then -10 steps back 9.
                    if (isLastPage()) {
                        currentLine++;
                    }
                    currentLine -= getLinesPerPage();
                    if (currentLine < 0) {
                        currentLine = 0;
                    }
                }
                handled = true;
                break;

            case 3:
                // With options this key does nothing; otherwise it falls through to act like key
                // 6.
                if (optionsCount != 0) {
                    handled = true;
                    break;
                }
                // fall through
            case 6:
                if (!isLastPage()) {
                    // next page
                    currentLine += getLinesPerPage();
                    // A step that lands past the end is undone, so currentLine stays inside the
                    // message.
                    if (currentLine >= messageLinesCount) {
                        currentLine -= getLinesPerPage();
                    }
                } else {
                    // On the last page the highlighted option is confirmed; the window closes only
                    // if closeOnConfirmOption is set.
                    if (optionsCount != 0 && listener != null) {
                        listener.window_confirm_option(this, key, keyCode, selectedOptionId);
                    }

                    if (closeOnConfirmOption && optionsCount != 0) {
                        close();
                    }
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (listener != null) {
            listener.window_key_up(this, key, keyCode);
        }
        return handled;
    }

    public int getLinesPerPage() {
        // Rows in the center area, e.g. center_h 100 and line_height 20 give 5.
        int maxNumOfLinesInOnePage = (center_h / font.line_height);
        // can't paint more than maxNumOfLinesInOnePage
        if (visibleOptionCount > maxNumOfLinesInOnePage) {
            // This clamps the field itself, so every later read of visibleOptionCount sees the
            // reduced value.
            visibleOptionCount = maxNumOfLinesInOnePage;
        }

        int lines = maxNumOfLinesInOnePage - controlLinesCount;

        // Example: 5 rows, 1 control line and 2 options give inner pages 4 lines, and a page
        // reaching the end 4 + 1 - 2 = 3, leaving the bottom 2 rows for the options.
        if (currentLine + lines >= messageLinesCount) {
            // last page leaves room for the options instead of the control line
            lines = lines + controlLinesCount - visibleOptionCount;
        }
        return lines;
    }

    public boolean isFirstPage() {
        // Both page tests call getLinesPerPage, so they depend on currentLine and
        // visibleOptionCount at the time of the call.
        return currentLine < getLinesPerPage();
    }

    public boolean isLastPage() {
        return currentLine + getLinesPerPage() >= messageLinesCount;
    }
};
