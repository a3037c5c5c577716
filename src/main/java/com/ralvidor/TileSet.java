package com.ralvidor;

import com.ralvidor.ui.RalvidorGraphics;
import com.ralvidor.ui.RalvidorImage;

/**
 * The tiles of a tile map: equal cuts of one image, numbered from 0 left to
 * right, then row by row.
 */
public class TileSet {

	/**
	 * Width of a tile.
	 */
	public int tw;

	/**
	 * Height of a tile.
	 */
	public int th;

	private final RalvidorImage image;

	/**
	 * @param image the tiles, side by side
	 * @param tw    width of a tile
	 * @param th    height of a tile
	 */
	public TileSet(RalvidorImage image, int tw, int th) {
		this.image = image;
		this.tw = tw;
		this.th = th;
	}

	/**
	 * Paints a tile with its top left corner at (x, y).
	 */
	public void paint(RalvidorGraphics g, int x, int y, byte tile) {
		int perRow = image.getWidth() / tw;
		// The byte is read as 0 to 255. Example: image width 64 and tw 16 give 4 tiles per row, so
		// tile 6 comes from column 2, row 1.
		image.drawRegion(g, x, y, tw, th, ((tile & 0xff) % perRow) * tw, ((tile & 0xff) / perRow) * th);
	}
}
