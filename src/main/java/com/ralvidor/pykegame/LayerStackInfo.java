/*
 * One layer-stack entry: the layer, status and z_order bytes with named values declared here, and
 * flags marking it modal for keys, painting, ticks and pause/resume.
 */
package com.ralvidor.pykegame;

public class LayerStackInfo {
	public static final int LAYER_ACTIVE = 0;
	public static final int LAYER_FLAGED_FOR_INSERTION = 1;
	public static final int LAYER_FLAGED_FOR_REMOVAL = 2;
	
	public static final byte LAYER_Z_ORDER_UNDER = -1;
	public static final byte LAYER_Z_ORDER_DEFAULT = 0;
	public static final byte LAYER_Z_ORDER_OVER = LAYER_Z_ORDER_DEFAULT + 1;
	public static final byte LAYER_Z_ORDER_OS_LEVEL = 100;
	public byte status;
	public RalvidorLayer layer;
	public byte z_order;
	public boolean is_key_modal;
	public boolean is_paint_modal;
	public boolean is_tick_modal;
	public boolean is_pause_resume_modal;
}
