/*
 * Resource tables; a fonts index is the filename_id FontData.init uses to pick its image.
 */
package com.ralvidor.pykegame;

public class GameData {
	public static final String[] fonts = {
                "/smallfont.png",
                "/smallfontSelect.png"
	};
	
	public static final String[] windows=  {
                "/windowSmall.png"
	};
	
	public static final int[] pykegame_init_variables = {
	};
	
	public static final String[] sound_data_filenames = {
	};
}
