package com.ralvidor;

import com.ralvidor.pykegame.RalvidorLayer;
import com.ralvidor.pykegame.WindowData;
import com.ralvidor.ui.RalvidorGraphics;

/**
 * A window is used to show the user frameable content. 
 * An instance of this class can be created to show a window.
 * In order to destroy, use the close method.
 * 
 */
public class Window extends RalvidorLayer {
    // Window Types
    public static final int WINDOW_TYPE_FILL = 0;
    public static final int WINDOW_TYPE_PYKE = 1;

    // Exact vs Filling
    public static final int WINDOW_BOUNDS_EXACT = 0;
    public static final int WINDOW_BOUNDS_FLOOR = 1;
    public static final int WINDOW_BOUNDS_CEIL = 2;
    public static final int WINDOW_BOUNDS_ROUND = 3;

    // Transitions
    public static final int WINDOW_TRANSITION_INSTANT = 0;
    public static final int WINDOW_TRANSITION_GROWTH = 1;
    public static final int WINDOW_TRANSITION_SLIDE = 2;    

    // Directions
    public static final int WINDOW_FROM_EAST = 0;
    public static final int WINDOW_FROM_WEST = 1;
    public static final int WINDOW_FROM_NORTH = 2;
    public static final int WINDOW_FROM_SOUTH = 3;

    public int windowType;

    // dimensions
    public int x, y, w, h;
    public int center_x, center_y, center_w, center_h;

    // receives window callbacks
    public RalvidorLayer listener;

    // rectangular fill (non-pyke style windows)
    public int borderColor, fillColor;
    public int borderSize;

    // optional, pyke-style windows
    public WindowData windowData;

    // general
    public int innerMarginSize;

    // title
    public Font titleFont;
    public int titleId;
    public String titleString;
    public int titleVGap;

    // transitions
    public int transition;
    public int transitionDuration;
    public int transitionProgress;
    public int transitionParam1, transitionParam2;
    public boolean transitionOnClose;

    // misc.
    public boolean closing;

    // handler properties
    public boolean keyModal;
    public boolean paintModal;
    public boolean tickModal;
    public boolean pauseResume;

    public Window(RalvidorGame maglet) {
        super(maglet);
    }

    /**
     * Opens the window layer.
     * 
     * @param listener an instance of RalvidorLayer to whom this object can send callbacks. May be set to null to ignore.
     */
    public void open(RalvidorLayer listener) {
        this.listener = listener;
        keyModal = true; // prevent lower layers from receiving keys
        paintModal = false; // allow lower layers to be painted
        tickModal = false; // allow lower layers to be ticked
        pauseResume = false; // don't remove/re-add the window on pause/resume

        closing = false; // just in case it was previously set
        transitionProgress = 0;
        
        // trigger a repaint when not transiting or when growing
        if (!isTransiting() || transition == WINDOW_TRANSITION_GROWTH)
            maglet.repaintFullscreenBackbuffer = true;

        // keyModal, paintModal, tickModal and pauseResume must be set before this push, because
        // the layer stack takes its handling from them.
        maglet.push_layer(this, keyModal, paintModal, tickModal, pauseResume, (byte) 0);
    }

    public void close() {
        // if no transition, then remove this layer after all the window close callback
        // otherwise, we will wait until the transition finishes before removing and then trigger the callback
        maglet.repaintFullscreenBackbuffer = true;
        closing = true;
        transitionProgress = 0;
        // Rechecked because the bounds may have changed since setupTransition. A growth that
        // starts at the final size becomes instant.
        validateTransition();
        // Without a close transition the layer goes at once. Otherwise tick calls _close when the
        // reversed transition ends.
        if (!isTransiting() || !transitionOnClose)
            _close();
    }

    public void _close() {
        closing = false;
        maglet.remove_layer(this, false);
        // The listener is called only after the layer has been removed.
        if (listener != null) listener.window_closed(this);
    }

    public void setSizeAndCenter(int width, int height, int boundsAnchor) {
        setBounds((maglet.get_width() - width) / 2, (maglet.get_height() - height) / 2, width, height, boundsAnchor);
    }

    public void setBounds(int x, int y, int w, int h, int boundsAnchor) {
        // get the actual size and center it as much as possible
        switch (windowType) {
            case WINDOW_TYPE_PYKE:
                // Fill windows, EXACT bounds and a pyke window without data keep the given bounds
                // unchanged.
                if (windowData == null || boundsAnchor == WINDOW_BOUNDS_EXACT)
                    break;
                int marginW = windowData.wnw + windowData.wne;
                int marginH = windowData.hnw + windowData.hsw;

                // make sure it's filling the exact size
                // take out margins
                int tw = w - marginW;
                int th = h - marginH;

                // now calculate the amount of perfect blocks we have here
                int excessW = tw % windowData.wn;
                int excessH = th % windowData.hw;

                int tbw = boundsAnchor;
                int tbh = boundsAnchor;
                // ROUND picks FLOOR when the excess is under half a block: an excess of 3 with wn
                // 8 rounds down.
                if (boundsAnchor == WINDOW_BOUNDS_ROUND) {
                    tbw = (excessW < windowData.wn / 2) ? WINDOW_BOUNDS_FLOOR : WINDOW_BOUNDS_CEIL;
                    tbh = (excessH < windowData.hw / 2) ? WINDOW_BOUNDS_FLOOR : WINDOW_BOUNDS_CEIL;
                }

                // snap the window to whole blocks
                if (tbw == WINDOW_BOUNDS_FLOOR) {
                    w -= excessW;
                    x += excessW / 2;
                } else if (excessW != 0) {
                    w += windowData.wn - excessW;
                    x -= (windowData.wn - excessW) / 2;
                }
                
                if (tbh == WINDOW_BOUNDS_FLOOR) {
                    h -= excessH;
                    y += excessH / 2;
                } else if (excessH != 0) {
                    h += windowData.hw - excessH;
                    y -= (windowData.hw - excessH) / 2;
                }
                break;

            case WINDOW_TYPE_FILL:
            default:
                break;
        }

        // set dimensions
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        updateCenterDimension();
    }

    public void setupFillRect(int borderColor, int fillColor, int borderSize, int innerMarginSize) {
        this.windowType = WINDOW_TYPE_FILL;
        this.borderColor = borderColor;
        this.fillColor = fillColor;
        this.borderSize = borderSize;
        this.innerMarginSize = innerMarginSize;
        updateCenterDimension();
    }

    public void setupPykeWindow(WindowData windowData, int innerMarginSize) {
        this.windowType = WINDOW_TYPE_PYKE;
        this.windowData = windowData;
        this.innerMarginSize = innerMarginSize;
        updateCenterDimension();
    }

    public void setupTransition(int transition, int transitionDuration, int transitionParam1, int transitionParam2, boolean transitionOnClose) {
        this.transition = transition;
        this.transitionDuration = transitionDuration;
        this.transitionProgress = 0;
        this.transitionParam1 = transitionParam1;
        this.transitionParam2 = transitionParam2;
        this.transitionOnClose = transitionOnClose;
        validateTransition();
    }

    /**
     * Makes sure the transition data is right.
     */
    public void validateTransition() {
        switch (transition) {
            case WINDOW_TRANSITION_GROWTH:
                // The comparison uses the current w and h, so bounds must be set before the
                // transition is validated.
                if (transitionParam1 == w && transitionParam2 == h)
                    transition = WINDOW_TRANSITION_INSTANT;
                break;

            case WINDOW_TRANSITION_SLIDE:
                // nothing to do here
                break;
        }
    }

    public boolean isTransiting() {
        // A transitionDuration of 0 or less means the window is never transiting.
        return transitionProgress < transitionDuration && transition != WINDOW_TRANSITION_INSTANT;
    }

    public void setTitle(Font titleFont, int titleId) {
        this.titleFont = titleFont;
        this.titleId = titleId;
        this.titleString = null;
        // titleId -1 marks a string title; the gap is half a line. The center area shrinks by one
        // line plus this gap.
        titleVGap = titleFont.line_height / 2;
        updateCenterDimension();
        RalvidorGame.maglet.repaintFullscreenBackbuffer = true;
    }
    
    /**
     * Instead of referencing the resource id for the title,
     * you may also specify an actual string for the title.
     */
    public void setTitle(Font titleFont, String titleString) {
        this.titleFont = titleFont;
        this.titleString = titleString;
        this.titleId = -1;
        titleVGap = titleFont.line_height / 2;
        updateCenterDimension();
        RalvidorGame.maglet.repaintFullscreenBackbuffer = true;
    }

    /**
     * Example for a fill window: w 100, borderSize 2 and innerMarginSize 4 give center_w 88 and
     * center_x of x + 6.
     */
    public void updateCenterDimension() {
        // center content of window
        switch (windowType) {
            case WINDOW_TYPE_FILL:
                center_x = x + borderSize + innerMarginSize;
                center_y = y + borderSize + innerMarginSize;
                center_w = w - 2 * (borderSize + innerMarginSize);
                center_h = h - 2 * (borderSize + innerMarginSize);
                break;
            
            case WINDOW_TYPE_PYKE:
                if (windowData != null) {
                    center_x = x + windowData.ww + innerMarginSize;
                    center_y = y + windowData.hn + innerMarginSize;
                    center_w = w - windowData.ww - windowData.we - 2 * innerMarginSize;
                    center_h = h - windowData.hn - windowData.hs - 2 * innerMarginSize;
                }
                break;
        }

        // account for title in center content
        if (titleExists()) {
            int titleHeight = titleFont.line_height + titleVGap;
            center_h -= titleHeight;
            center_y += titleHeight;
        }
    }

    public boolean tick(int elapsed) {
        if (isTransiting()) {
            // Progress is clamped so that paintFrame's interpolation never passes the final
            // rectangle.
            transitionProgress += elapsed;
            if (transitionProgress > transitionDuration)
                transitionProgress = transitionDuration;

            // finish closing once the transition is done
            if (closing && !isTransiting())
                _close();
            else if (!closing && !isTransiting())
                maglet.repaintFullscreenBackbuffer = true;

            // Returns true while a transition is in progress, false otherwise.
            return true;
        }
        return false;
    }

    public void paintBackBuffer(RalvidorGraphics graphics) {
        // paint into the back buffer once no longer transiting
        if (!isTransiting())
            paintFrame(graphics);
    }

    public void paint(RalvidorGraphics graphics) {
        // while transiting, the frame is painted every frame instead of into the back buffer
        if (isTransiting())
            paintFrame(graphics);
    }

    public void paintFrame(RalvidorGraphics graphics) {
        // get screen dimensions
        int screenW = maglet.get_width();
        int screenH = maglet.get_height();
        int titleHeight = 0;
        if (titleExists())
            titleHeight = titleFont.line_height + titleVGap;

        int tw = w, th = h, tx = x, ty = y;
        if (isTransiting()) {
            // assume we're growing up by default and flip if we're closing
            int progress = transitionProgress;
            if (closing)
                progress = transitionDuration - progress;

            switch (transition) {
                case WINDOW_TRANSITION_GROWTH:
                    // Growth goes from transitionParam1 by transitionParam2 to w by h. Example:
                    // from 20 to 100 at half of the duration gives 60, and tx moves by 20 to stay
                    // centered.
                    tw = transitionParam1 + ((w - transitionParam1) * progress / transitionDuration);
                    th = transitionParam2 + ((h - transitionParam2) * progress / transitionDuration);
                    tx += (w - tw)/2;
                    ty += (h - th)/2;
                    break;

                case WINDOW_TRANSITION_SLIDE:
                    // For a slide, transitionParam1 is one of the WINDOW_FROM_ directions; other
                    // values leave the window in place.
                    switch (transitionParam1) {
                        case WINDOW_FROM_EAST:
                            tx = screenW - ((screenW - x) * progress / transitionDuration);
                            break;

                        case WINDOW_FROM_WEST:
                            tx = -w + ((w + x) * progress / transitionDuration);
                            break;

                        case WINDOW_FROM_NORTH:
                            ty = -h + ((h + y) * progress / transitionDuration);
                            break;

                        case WINDOW_FROM_SOUTH:
                            ty = screenH - ((screenH - y) * progress / transitionDuration);
                            break;
                    }
                    break;
            }
        }

        int tcx = center_x, tcy = center_y, tcw = center_w, tch = center_h; // center variables

        // The center is recomputed from the animated rectangle, because the stored center fields
        // hold only the final one.
        switch (windowType) {
            case WINDOW_TYPE_FILL:
                tcx = tx + borderSize + innerMarginSize;
                tcy = ty + borderSize + innerMarginSize;
                tcw = tw - 2 * (borderSize + innerMarginSize);
                tch = th - 2 * (borderSize + innerMarginSize);
                break;

            case WINDOW_TYPE_PYKE:
                if (windowData != null) {
                    tcx = tx + windowData.ww + innerMarginSize;
                    tcy = ty + windowData.hn + innerMarginSize;
                    tcw = tw - windowData.ww - windowData.we - 2 * innerMarginSize;
                    tch = th - windowData.hn - windowData.hs - 2 * innerMarginSize;
                }
                break;
        }

        tch -= titleHeight;
        tcy += titleHeight;

        switch (windowType) {
            case WINDOW_TYPE_FILL:
                graphics.setColor(borderColor);
                for (int i = 0; i < borderSize; i++)
                    graphics.drawRect(tx + i, ty + i, tw - i - i, th - i - i);

                graphics.setColor(fillColor);
                graphics.fillRect(tx + borderSize, ty + borderSize, tw - (borderSize*2), th - (borderSize*2));
                break;

            case WINDOW_TYPE_PYKE:
                windowData.draw_frame(graphics, tx, ty, tw, th);
                // The center piece covers the title band and the inner margins too, so both are
                // added back here.
                windowData.draw_center_piece(graphics, tcx - innerMarginSize, tcy - titleHeight - innerMarginSize,
                                             tcw + 2 * innerMarginSize, tch + titleHeight + 2 * innerMarginSize);
                break;
        }

        // draw title
        if ((!isTransiting() || (transition == WINDOW_TRANSITION_SLIDE && transitionParam2 != 0)) && titleExists()) {
            RalvidorStringBuffer buf = RalvidorStringBuffer.global_buffer;
            // The shared buffer is cleared first, because other painting code builds text in it
            // too.
            buf.clear();
            if (titleString != null)
                buf.append(titleString);
            if (titleId != -1)
                maglet.strings.append_string(titleId, buf);
            int width = titleFont.get_chars_width(buf.chars, 0, buf.length);
            // Centered horizontally, in the band reserved above the content area.
            titleFont.paint_chars(graphics, buf.chars, 0, buf.length, tx + (tw - width) / 2, tcy - titleFont.line_height - titleVGap);
        }
    }

    public boolean titleExists() {
        return titleFont != null && (titleId != -1 || titleString != null);
    }
}
