package com.ralvidor.pykegame;

import com.ralvidor.RalvidorGame;
import com.ralvidor.Window;
import com.ralvidor.ui.RalvidorGraphics;

/**
 * Base class for layers: every hook is a no-op or returns false or 0, so a subclass overrides only
 * the hooks it needs.
 */
public class RalvidorLayer
{
    public RalvidorGame maglet;
    
	public String left_softkey_label;
	public String right_softkey_label;
    /**
     * Initialize a layer
     * @param maglet
     */
    public RalvidorLayer (RalvidorGame maglet)
    {
        this.maglet = maglet;
        // Labels start as empty strings rather than null, so they can be used before a subclass
        // sets them.
        left_softkey_label = "";
        right_softkey_label = "";
    }
    
    /**
     * Initialize every thing necessary about the layer by running all init steps at once.
     */
    public void init_fully ()
    {
        // The step count is read on every pass and steps run in order 0..n-1. With the default
        // count of 0, init is never called.
        for (int i = 0; i < getNumberOfInitSteps(); i++)
        {
            init(i);
        }
    }
    
    /**
     * If your layer is going to be initialized over more than one tick call, you should override this method
     * @param step
     */
    public void init (int step)
    {
        
    }
    
    /**
     * If your layer is going to be initialized over more than one tick call, you should override this method
     * Also you should override init method, to initialize only piece of your layer every step, the transition
     * layer runs the steps over its ticks and paints a progress bar in between.
     */
    public int getNumberOfInitSteps ()
    {
        // Zero means a single step is never run, either here or by the transition layer, which
        // then adds the layer at once and shows its bar at 100%.
        return 0;
    }
    
    /**
     * Release resources if this layer is no longer needed
     */
    public void destroy ()
    {
    }
    
    /**
     * Will be called once before showing
     */
    public void show ()
    {
        
    }
    
    /**
     * Pause the layer, this is a good time to release resources
     * @return Whether any thing has changed or not
     */
    public boolean pause ()
    {
        return false;
    }
    
    /**
     * Resume the layer, this is a good time to restore removed resources
     * @return
     */
    public boolean resume ()
    {
        return false;
    }
    
    /** This method is called when the size of the screen is changed. You should also call invalidateScreen
    to have the screen repainted/composited
    */
    public void sizeChange ()
    {
    }
    
    public void paint (RalvidorGraphics ig)
    {
        
    }
    
    public void paintBackBuffer (RalvidorGraphics ig)
    {
    	
    }
    
    /**
     * The transition layer returns true here on every tick. The meaning of false is left to the
     * caller.
     */
    public boolean tick (int delta_time)
    {
        return false;
    }
    
    public boolean key_down (int gameKeyEvent, int key)
    {
        return false;
    }
    
    public boolean key_up (int gameKeyEvent, int key)
    {
        return false;
    }
    
    /**
     * The window hooks are empty, so a layer that ignores windows needs no overrides.
     */
    public void window_closed (Window window)
    {
        
    }
    
    public void window_key_down (Window window, int gameKeyEvent, int key)
    {
    	
    }
    
    public void window_key_up (Window window, int gameKeyEvent, int key)
    {
    	
    }
    
    public void window_confirm_option (Window window, int gameKeyEvent, int key, int option)
    {
        
    }
}
