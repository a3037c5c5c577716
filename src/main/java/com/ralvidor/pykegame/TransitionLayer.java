/*
 * Swaps the whole layer stack for one new layer while showing a loading screen. startTransition
 * pushes this layer above the others, and each tick then advances a state machine. It flags every
 * other layer for removal, then runs the new layer's init steps a time slice per tick. It then
 * pushes the new layer and finally flags itself for removal. Between ticks, paint fills the screen
 * and, during initialization, draws a progress bar from init_step.
 */
package com.ralvidor.pykegame;

import com.ralvidor.Font;
import com.ralvidor.RalvidorGame;
import com.ralvidor.RalvidorStringBuffer;
import com.ralvidor.maglet.Maglet;
import com.ralvidor.slic.Spr;
import com.ralvidor.ui.RalvidorGraphics;

public class TransitionLayer extends RalvidorLayer
{
    public static final int STATE_1_REMOVE_LAYERS = 1;
    
    public static final int STATE_2_INITIALIZE_NEW_LAYER = 2;
    
    public static final int STATE_3_ADD_LAYER = 3;
    
    public static final int STATE_4_DESTROY_SELF = 5;
    
    /**
     * Current step of the transition, one of the STATE_ constants; tick moves it forward and paint
     * reads it.
     */
    public int state;
    
    public int init_step;
    
    public boolean initialize_layer;
    
    public boolean destroy_when_removing_layers;
    
    public int fill_color;
    
    public int progress_border_color = 0xffffff;
    
    public int progress_fill_color = 0xffffff;
    
    public Font font;
    
    public Spr sprite;
    
    /**
     * Milliseconds of init work done per tick before control returns so the bar can repaint; the
     * constructor sets it to 100.
     */
    public int loading_bar_refresh_threshold = 0;
    
    public TransitionLayer (RalvidorGame maglet)
    {
        super(maglet);
        
        loading_bar_refresh_threshold = 100;
        
    }
    
    public RalvidorLayer newLayer;
    
    public void startTransition (RalvidorLayer newLayer, boolean initialize_layer, boolean destroy_when_removing_layers)
    {
        this.newLayer = newLayer;
        this.initialize_layer = initialize_layer;
        this.destroy_when_removing_layers = destroy_when_removing_layers;
        state = STATE_1_REMOVE_LAYERS;
        init_step = 0;
        // All modal flags are set, so while this layer is on the stack the layers under it get no
        // keys, ticks or pause/resume, and painting starts from this layer.
        maglet.push_layer(this, true, true, true, true, LayerStackInfo.LAYER_Z_ORDER_OVER);
    }
    
    public void paint (RalvidorGraphics ig)
    {
        // States other than 1 to 3, including STATE_4_DESTROY_SELF, paint nothing.
        switch (state)
        {
        case STATE_2_INITIALIZE_NEW_LAYER:
        case STATE_3_ADD_LAYER:
        case STATE_1_REMOVE_LAYERS:
            ig.setColor(fill_color);
            ig.fillRect(0, 0, maglet.get_width(), maglet.get_height());
            if (state == STATE_2_INITIALIZE_NEW_LAYER)
            {
                paint_progress_bar(ig, newLayer.getNumberOfInitSteps());
            }
            break;
        }
    }
    
    public void paint_progress_bar (RalvidorGraphics ig, int number_of_init_steps)
    {
        int w, h, bww, whh, x, y, iww, psf;
        w = maglet.get_width();
        h = maglet.get_height();
        bww = (w * 75) / 100; /* Border width */
        whh = Math.max(h / 25, 5); /* Border height, minimum 5 pixels */
        x = (w - bww) / 2;
        y = (h - whh) / 2; /* does not take in consideration the room for the sprite */
        // Percentage done, with zero steps counted as complete; e.g. w=240, h=300 gives bww=180,
        // whh=12, x=30, y=144, and init_step 3 of 12 gives psf=25 and iww=45.
        psf = number_of_init_steps > 0 ? (100 * init_step) / number_of_init_steps : 100;
        if (psf > 100)
        {
            psf = 100;
        }
        if (psf < 0)
        {
            psf = 0;
        }
        iww = (bww * psf) / 100; /* Inner fill width */
        ig.setColor(progress_border_color);
        ig.drawRect(x - 1, y - 1, bww + 2, whh + 2);
        ig.setColor(progress_fill_color);
        ig.fillRect(x, y, iww, whh);
        if (iww < bww) /* Clear the unfilled part of the bar */
        {
            ig.setColor(fill_color);
            ig.fillRect(x + iww, y, bww - iww, whh);
        }
        if (font != null)
        {
            RalvidorStringBuffer msb = RalvidorStringBuffer.global_buffer;
            msb.clear();
            msb.append(psf);
            msb.append('%');
            font.paint_chars(ig, msb.chars, 0, msb.length, x + (bww - font.get_chars_width(msb.chars, 0, msb.length)) / 2, y + whh + 1);
        }
        if (sprite != null)
        {
            sprite.paint(ig, x + bww / 2, y + whh + sprite.get_max_curr_seq_frame_h());
        }
    }
    
    public boolean tick (int delta_time)
    {
        if (sprite != null)
        {
            sprite.calc(Math.min (delta_time, 100));
        }
        switch (state)
        {
        case STATE_1_REMOVE_LAYERS:
            // remove_layer only flags entries, so the stack size and indices stay stable during
            // this loop; entries are compacted later by run_layer_log.
            for (int i = 0; i < maglet.layer_stack_size; i++)
            {
                RalvidorLayer layer = maglet.layer_stack[i].layer;
                if (layer != this)
                {
                    maglet.remove_layer(layer, destroy_when_removing_layers);
                }
            }
            if (maglet.slic != null) {
                  maglet.slic.cleanup();
            }
            state = STATE_2_INITIALIZE_NEW_LAYER;
            break;
        case STATE_2_INITIALIZE_NEW_LAYER:
            int nis = newLayer.getNumberOfInitSteps();
            // The move to STATE_3 is only checked at the start of a tick, so one tick paints the
            // bar at 100% before the layer is added.
            if (init_step >= nis)
            {
                state = STATE_3_ADD_LAYER;
            }
            int t = (int)Maglet.currentTimeMillis();
            // Runs steps until the threshold has passed; with a 100 ms threshold and 30 ms steps,
            // four steps run (ending at 30, 60, 90, 120).
            do
            {
                if (init_step >= nis)
                {
                    break;
                }
                RalvidorGame.debugInitStep = init_step;
                newLayer.init(init_step++);
            }
            while ((int)Maglet.currentTimeMillis() - t < loading_bar_refresh_threshold);
            break;
        case STATE_3_ADD_LAYER:
            maglet.push_layer(newLayer, false, false, false, false, LayerStackInfo.LAYER_Z_ORDER_DEFAULT);
            maglet.repaintFullscreenBackbuffer = true;
            state = STATE_4_DESTROY_SELF;
            // Clears only paint modality, so the layers beneath are painted again while keys,
            // ticks and pause/resume stay blocked.
            maglet.set_layer_modality(this, true, false, true, true);
            // Re-entering tick runs STATE_4 in this same tick, so run_layer_log applies the
            // insertion and this layer's removal together.
            tick(delta_time);
            break;

        case STATE_4_DESTROY_SELF:
            maglet.remove_layer(this, false);
            break;
        }
        // Always reporting a change makes processEvent invalidate the screen after every tick this
        // layer receives.
        return true;
    }
}
