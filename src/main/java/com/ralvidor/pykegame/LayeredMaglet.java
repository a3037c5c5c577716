package com.ralvidor.pykegame;

import com.ralvidor.SoftKeyManager;
import com.ralvidor.maglet.Maglet;
import com.ralvidor.maglet.MagletGameCanvas;
import com.ralvidor.ui.RalvidorGraphics;
import com.ralvidor.ui.RalvidorImage;

/**
 * Events go to a stack of layers from the top down. A modal layer stops an event from reaching the
 * layers below it. Pushes and removals are only flagged, and run_layer_log applies them after each
 * event.
 */
public abstract class LayeredMaglet extends Maglet
{
	public abstract void changeRootLayer(int root_layer);
	
    /** No bit gameLayer value, will not be sent to the game layers */
    public static final int GAME_VK_NONE = -1;
    
	/** The last time when the game state was updated using tick() method */
    public long last_tick_timestamp;
    
    /** Number of milliseconds from the last time that game state was updated using tick method */
    public int delta_time_accumulator;
    
    /** Number of milliseconds that has passed since the last tick */
    public int delta_time;
    
    /** 
     * Number of milliseconds that has passed since the last tick, without applying
     * any cropping, for time based operations that need the real elapsed time.
     **/
    public int delta_time_without_crop;
    
    public static MagletGameCanvas GAME_CANVAS;
    
    
    /** Flag to indicate whether this maglet is shutted down or not */
    public boolean shutted_down;
    
    /** Whether the layer has been initialized or not already */
    public boolean initialized;
    
    /**
     * There are at most 10 entries, counting those flagged for insertion or removal; push_layer
     * past that throws.
     */
    public LayerStackInfo [] layer_stack;
    public int layer_stack_size; 
    
    
    public SoftKeyManager softKeyManager;
    public RalvidorLayer softKeyOwner;
    public boolean updateSoftKeys;
    
    public RalvidorImage fullscreenBackbuffer;
    public RalvidorGraphics fullscreenBackbufferGraphics;
    public boolean repaintFullscreenBackbuffer;
    
    /** Number of times each key down event is delivered to a layer */
    public int lastGetGameKeyRepeat;
    
	/**
	 * Constructor of the application 
	 */
	public LayeredMaglet ()
	{
		shutted_down = false;
		initialized = false;
		// Entries are made once and reused. Removal moves an entry to the free end rather than
		// dropping it.
		layer_stack = new LayerStackInfo[10];
		for (int i = 0; i < 10; i++)
		{
			layer_stack[i] = new LayerStackInfo();
		}
		layer_stack_size = 0;
		
		// getInstance must already return this maglet while it is being constructed.
		GAME_CANVAS = getInstance().getMagletGameCanvas();
	}
	
	public abstract void pre_process_event (int type, int param, int param2, Object object);
	public abstract void post_process_event (int type, int param, int param2, Object object);
	public abstract void process_event_init ();
	
	private boolean ignoreNextKeyUp = false;
    public final boolean processEvent (int type, int param, int param2, Object object)
    {
        if (shutted_down)
        {
            return false;
        }
        // Events before INIT are dropped because softKeyManager, which PAINT and get_height need,
        // does not exist yet.
        if (!initialized && type != INIT)
        {
            return false;
        }
        if (type == PAINT && fullscreenBackbuffer != null && repaintFullscreenBackbuffer)
        {
        	fullscreenBackbufferGraphics.setClip(0, 0, get_width(), get_height());
        }

        boolean consumed = false;
        pre_process_event(type, param, param2, object);
        
        switch (type)
        {
            case INIT:
            {
            	// This is created before process_event_init, so get_height works inside it.
            	softKeyManager = new SoftKeyManager(theGameCanvas);
            	
                process_event_init();
                // The first tick's delta is measured from INIT.
                last_tick_timestamp = Maglet.currentTimeMillis();
                enableTickEvents(20);
                consumed = true;
                initialized = true;
                break;
            }
            case SHUTDOWN:
            {
            	
                // remove_layer only flags entries, so the stack is not shifted while this loop
                // walks it.
                for (int i = layer_stack_size - 1; i >= 0; i--)
                {
                    if (layer_stack[i].status != LayerStackInfo.LAYER_ACTIVE)
                    {
                        continue;
                    }
                    remove_layer(layer_stack[i].layer, true);
                }
                shutted_down = true;
                consumed = true;
                break;
            }
            case PAUSE:
            {
            	// A key up may arrive after the pause without its key down, so the next one is ignored
            	ignoreNextKeyUp = true;
            	
                for (int i = layer_stack_size - 1; i >= 0; i--)
                {
                    if (layer_stack[i].status != LayerStackInfo.LAYER_ACTIVE)
                    {
                        continue;
                    }
                    // Walking stops after a pause-modal layer, so the layers below it are not
                    // paused.
                    consumed |= layer_stack[i].layer.pause();
                    if (layer_stack[i].is_pause_resume_modal)
                    {
                        break;
                    }
                }
                break;
            }
            case RESUME:
            {
                for (int i = layer_stack_size - 1; i >= 0; i--)
                {
                    if (layer_stack[i].status != LayerStackInfo.LAYER_ACTIVE)
                    {
                        continue;
                    }
                    consumed |= layer_stack[i].layer.resume();
                    if (layer_stack[i].is_pause_resume_modal)
                    {
                        break;
                    }
                }
                // The paused time is dropped so it does not arrive as one huge tick.
                consume_delta_time();
                break;
            }
            case TICK:
            {
                long time_stamp = Maglet.currentTimeMillis();
                /* Increase the delta time since the last tick */
                delta_time_accumulator += (int)(time_stamp - last_tick_timestamp);
                last_tick_timestamp = time_stamp;
                // Layers tick only once 50 ms have gathered, and the delta is capped at 100. A 180
                // ms gap gives delta_time 100 and delta_time_without_crop 180.
                if (delta_time_accumulator >= 50) /* 20 frames per second (50ms = 1/20 s) */
                {
                    delta_time_without_crop = delta_time_accumulator;
                    
                    if (delta_time_accumulator > 100)
                    {
                        /* Maximum delta time */
                        delta_time_accumulator = 100;
                    }
                    delta_time = delta_time_accumulator;
                    for (int i = layer_stack_size - 1; i >= 0; i--)
                    {
                        if (layer_stack[i].status != LayerStackInfo.LAYER_ACTIVE)
                        {
                            continue;
                        }
                        consumed |= layer_stack[i].layer.tick(delta_time);
                        if (layer_stack[i].is_tick_modal)
                        {
                            break;
                        }
                    }
                    
                    // Time past the 50 ms threshold is not carried into the next tick.
                    delta_time_accumulator = 0;
                }
                break;
            }
            case PAINT:
            {
            	int startLayer;
            	RalvidorGraphics ig = (RalvidorGraphics)object;
            	
            	// Soft keys are painted before the clip is narrowed to the area above their
            	// labels.
            	updateSoftKeyLabels();
            	softKeyManager.paint(ig);
            	
            	ig.setClip(0, 0, get_width(), get_height());
            	// This finds the topmost active paint-modal layer; the back buffer is painted from
            	// it upward. With none, the loop ends at -1, which becomes 0 below.
            	for (startLayer = layer_stack_size - 1; startLayer >= 0; startLayer--)
                {
                    if (layer_stack[startLayer].status != LayerStackInfo.LAYER_ACTIVE)
                    {
                        continue;
                    }
                    if (layer_stack[startLayer].is_paint_modal)
                    {
                        break;
                    }
                }
                startLayer = startLayer < 0 ? 0 : startLayer;
                
                if (fullscreenBackbuffer != null)
        		{
	                if (repaintFullscreenBackbuffer)
	                {
		                for (int i = startLayer; i < layer_stack_size; i++)
		                {
		                    if (layer_stack[i].status != LayerStackInfo.LAYER_ACTIVE)
		                    {
		                        continue;
		                    }
		                    layer_stack[i].layer.paintBackBuffer(fullscreenBackbufferGraphics);
		                }
		                repaintFullscreenBackbuffer = false;
	                }
	                fullscreenBackbuffer.draw(ig, 0, 0);
        		}
                // Only the top entry's layer is painted directly, whatever its status. The stack
                // must not be empty at PAINT.
                layer_stack[layer_stack_size - 1].layer.paint(ig);
                
                break;
            }
            case KEYUP:
            case UNCLICK:
            {
            	// Skip the key up that follows a pause without its key down
            	if (ignoreNextKeyUp)
            	{
            		ignoreNextKeyUp = false;
            		break;
            	}
            	
                int game_key = get_game_key(type, param, param2, object);
                if (game_key == GAME_VK_NONE)
                {
                    break;
                }
                for (int i = layer_stack_size - 1; i >= 0; i--)
                {
                    if (layer_stack[i].status != LayerStackInfo.LAYER_ACTIVE)
                    {
                        continue;
                    }
                    // Only real keys pass their key code; pointer events pass -1.
                    consumed |= layer_stack[i].layer.key_up(game_key, type == KEYUP ? param : -1);
                    if (layer_stack[i].is_key_modal)
                    {
                        break;
                    }
                }
                break;
            }
            case KEYDOWN:
            case CLICK:
            case MOVEMENT:
            {
            	// Any key down cancels the pending skip, since its key up is now expected.
            	ignoreNextKeyUp = false;
            	
                int game_key = get_game_key(type, param, param2, object);
                if (game_key == GAME_VK_NONE)
                {
                    break;
                }
                for (int i = layer_stack_size - 1; i >= 0; i--)
                {
                    if (layer_stack[i].status != LayerStackInfo.LAYER_ACTIVE)
                    {
                        continue;
                    }
                    // Each layer receives the key down lastGetGameKeyRepeat times; at 0, no layer
                    // sees it.
                    for (int j = 0; j < lastGetGameKeyRepeat; j++)
                    {
                        consumed |= layer_stack[i].layer.key_down(game_key, type == KEYDOWN ? param : -1);
                    }
                    if (layer_stack[i].is_key_modal)
                    {
                        break;
                    }
                }
                break;
            }
            
            default:
            {
            	consumed = false;
            	break;
            }
            
        }
        
        post_process_event(type, param, param2, object);
        
        // Changes flagged during dispatch take effect only now. Any change counts as consumed and
        // causes a repaint.
        consumed |= run_layer_log();
        // There is no invalidate after PAINT, which would loop, or after SHUTDOWN.
        if (consumed && type != PAINT && type != SHUTDOWN)
        {
        	//Repaint after we are done if needed and we have a reason to do so
            invalidateScreen();
        }
        return consumed;
    }
    
    /** 
     * Translates an event into a game key, GAME_VK_NONE if the event is not delivered to the layers.
     **/
    public abstract int get_game_key (int type, int param, int param2, Object object);
    
    /**
     * Request the Maglet to shutdown
     */
    public void shutdown_application()
    {
        // Shutdown is queued rather than run here, so it happens between events.
        postEvent(SHUTDOWN, 0, 0, null, HIGH_PRIORITY);
    }
    
    public void consume_delta_time()
    {
    	delta_time_accumulator = 0;
    	last_tick_timestamp = Maglet.currentTimeMillis();
    }
    
    public int get_width ()
    {
    	return super.getWidth();
    }
    
    public int get_height ()
    {
    	// The height excludes the soft key labels. It needs softKeyManager, so it only works from
    	// INIT on.
    	return super.getHeight() - softKeyManager.getLabelHeight();
    }
    
    /**
     * Push a new layer to be the first layer that will receive key events, tick events and paint events
     * @param layer
     * @param key_modal if set to true above layers will not receive key events
     * @param paint_modal if set to true above layers will not be painted
     * @param tick_modal if set to true above layers will not be ticked
     * @param pause_resume_modal if set to true above layers will not be paused or resumed
     * @param z_order layers with a higher z_order stay above this layer
     */
    public void push_layer (RalvidorLayer layer, boolean key_modal, boolean paint_modal, boolean tick_modal, boolean pause_resume_modal, byte z_order)
    {
        // A new entry is flagged, not active: it gets no events, and is not placed by z_order,
        // until run_layer_log.
        LayerStackInfo hl = layer_stack[layer_stack_size];
        hl.layer = layer;
        hl.is_key_modal = key_modal;
        hl.is_paint_modal = paint_modal;
        hl.is_tick_modal = tick_modal;
        hl.is_pause_resume_modal = pause_resume_modal;
        hl.z_order = z_order;
        hl.status = LayerStackInfo.LAYER_FLAGED_FOR_INSERTION;
        layer_stack_size++;
    }
    
    /**
     * If you find that you want to change the layer modality during the game
     */
    public void set_layer_modality(RalvidorLayer layer, boolean key_modal, boolean paint_modal, boolean tick_modal, boolean pause_resume_modal)
    {
        for (int i = 0; i < layer_stack_size; i++)
        {
            if (layer_stack[i].layer == layer)
            {
                layer_stack[i].is_key_modal = key_modal;
                layer_stack[i].is_paint_modal = paint_modal;
                layer_stack[i].is_tick_modal = tick_modal;
                layer_stack[i].is_pause_resume_modal = pause_resume_modal;
            }
        }
    }
    
    /**
     * Remove a layer from the layer stack and destroy it is required to do so
     * @param layer
     * @param destroy_layer
     */
    public void remove_layer (RalvidorLayer layer, boolean destroy_layer)
    {
        if(destroy_layer)
        {
            // The layer is destroyed at once but stays in the stack until run_layer_log. Being
            // flagged, it gets no more events. Only the topmost matching entry is flagged.
            layer.destroy();
        }
        for (int i = layer_stack_size - 1; i >= 0; i--)
        {
            /* This is the layer to be removed */
            if (layer_stack[i].layer == layer)
            {
                layer_stack[i].status = LayerStackInfo.LAYER_FLAGED_FOR_REMOVAL;
                break;
            }
        }
    }
    
    /**
     * Check whether the layer is created and accessible or not
     * @param layer
     * @return
     */
    public boolean is_layer_visible (RalvidorLayer layer)
    {
        // A layer still flagged for insertion or removal counts as not visible.
        for (int i = layer_stack_size - 1; i >= 0; i--)
        {
            if (layer_stack[i].status != LayerStackInfo.LAYER_ACTIVE)
            {
                continue;
            }
            if (layer == layer_stack[i].layer)
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Check whether the layer is on top of the stack or not
     * @param layer
     * @return
     */
    public boolean is_layer_on_top (RalvidorLayer layer)
    {
        // This looks at the top entry whatever its status, and throws on an empty stack.
        return layer_stack[layer_stack_size - 1].layer == layer;
    }
    
    /**
     * The layer stack is maintained by this class, the root layer is the one at the bottom of the stack
     * @return
     */
    public RalvidorLayer get_root_layer ()
    {
        if (layer_stack_size > 0)
        {
            return layer_stack[0].layer;
        }
        return null;
    }
    
    /**
     * The layer stack is maintained by this class, the top layer is the one that will receive
     * key events and tick events
     * @return
     */
    public RalvidorLayer get_top_layer ()
    {
        return layer_stack[layer_stack_size - 1].layer;
    }
    
    public boolean run_layer_log ()
    {
        boolean run = false;
        for (int i = 0; i < layer_stack_size; i++)
        {
            LayerStackInfo current_layer = layer_stack[i];
            if (current_layer.status == LayerStackInfo.LAYER_FLAGED_FOR_REMOVAL) // to be removed
            {
                run = true;
                current_layer.status = LayerStackInfo.LAYER_ACTIVE; // active
                // Later entries shift down and the removed one fills the freed end slot. Its
                // ACTIVE status is overwritten when push_layer reuses the slot.
                for (int j = i + 1; j < layer_stack_size; j++)
                {
                    layer_stack[j - 1] = layer_stack[j];
                }
                layer_stack_size--;
                layer_stack[layer_stack_size] = current_layer;
                // The same index is checked again, since it now holds the next entry.
                i--;
            }
            else if (current_layer.status == LayerStackInfo.LAYER_FLAGED_FOR_INSERTION) // to be shown
            {
                run = true;
                current_layer.status = LayerStackInfo.LAYER_ACTIVE; // active
                // show() is called before the layer is moved into z_order place.
                current_layer.layer.show();
                // The new entry sinks below entries with a higher z_order and stays above equal
                // ones. Inserting z 2 into z [0, 5] gives [0, 2, 5].
                for (int j = i; j > 0; j--)
                {
                    if (layer_stack[j - 1].z_order <= current_layer.z_order)
                    {
                        break;
                    }
                    LayerStackInfo t = layer_stack[j - 1];
                    layer_stack[j - 1] = layer_stack[j];
                    layer_stack[j] = t;
                }
            }
        }
        return run;
    }
    
    public void updateSoftKeyLabels()
    {
    	RalvidorLayer newSoftKeyOwner = null;
    	for (int i = layer_stack_size - 1; i >= 0; i--)
        {
            if (layer_stack[i].status != LayerStackInfo.LAYER_ACTIVE)
            {
                continue;
            }
            // The soft keys belong to the topmost active key-modal layer, or else to the bottom
            // one if it is active. With neither, the labels are blank.
            if (layer_stack[i].is_key_modal || i == 0)
            {
            	newSoftKeyOwner = layer_stack[i].layer;
            	break;
            }
        }
    	
    	// Labels are reset only when the owner changes. Set updateSoftKeys after the same owner
    	// changes its labels.
    	if (newSoftKeyOwner != softKeyOwner || updateSoftKeys)
    	{
    		updateSoftKeys = false;
    		if (newSoftKeyOwner == null)
    		{
    			softKeyManager.setSoftKeys("", "");
    		}
    		else
    		{
    			softKeyManager.setSoftKeys(newSoftKeyOwner.left_softkey_label, newSoftKeyOwner.right_softkey_label);
    		}
    		
    		softKeyOwner = newSoftKeyOwner;
    	}
    }
}
