package com.ralvidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ralvidor.ui.RalvidorGraphics;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * The tile map's wrapping: the repeatable rows and columns at its edges are
 * painted over and over out to the edges of the area, in the clip of the area.
 */
public class RepeatableTileMapTest {

	/** Tile painted at "x,y", and the clip it was painted in. */
	final Map<String, Integer> tiles = new HashMap<String, Integer>();
	final Map<String, String> clips = new HashMap<String, String>();

	/** Graphics that keep only their clip. */
	final RalvidorGraphics g = new RalvidorGraphics(null) {
		// Starts as a 200 by 200 clip, so the test can see that paint restores it.
		int x = 0, y = 0, w = 200, h = 200;

		public void setClip(int cx, int cy, int cw, int ch) {
			x = cx;
			y = cy;
			w = cw;
			h = ch;
		}

		public void clipRect(int cx, int cy, int cw, int ch) {
			// The new clip is the overlap of the old clip and the given rectangle.
			int right = Math.min(x + w, cx + cw), bottom = Math.min(y + h, cy + ch);
			setClip(Math.max(x, cx), Math.max(y, cy), right - Math.max(x, cx), bottom - Math.max(y, cy));
		}

		public int getClipX() {
			return x;
		}

		public int getClipY() {
			return y;
		}

		public int getClipWidth() {
			return w;
		}

		public int getClipHeight() {
			return h;
		}
	};

	final RepeatableTileMap map = new RepeatableTileMap();

	@Before
	public void mapOf3x3() {
		// The static clip arrays are reset, so clipDepth starts at 0 in each test.
		RalvidorGame.clipXs = new int[4];
		RalvidorGame.clipYs = new int[4];
		RalvidorGame.clipWidths = new int[4];
		RalvidorGame.clipHeights = new int[4];
		RalvidorGame.clipDepth = 0;
		// Tiles of 10 pixels: 3 by 3 at offset 30 covers 30 to 60 both ways.
		map.tiles = new TileSet(null, 10, 10) {
			public void paint(RalvidorGraphics gfx, int x, int y, byte tile) {
				tiles.put(x + "," + y, Integer.valueOf(tile));
				clips.put(x + "," + y, gfx.getClipX() + "," + gfx.getClipY() + "," + gfx.getClipWidth() + ","
						+ gfx.getClipHeight());
			}
		};
		map.nCol = 3;
		map.nRow = 3;
		// Tiles 1 to 9 row by row, so a painted value names its row and column.
		map.map = new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9};
		map.offsetX = 30;
		map.offsetY = 30;
	}

	int at(int x, int y) {
		return tiles.get(x + "," + y).intValue();
	}

	@Test
	public void repeatsItsEdgeRowsAndColumnsOutToTheEdgesOfTheArea() {
		map.repeatableTopRows = 2;
		map.repeatableBottomRows = 1;
		map.repeatableLeftCols = 2;
		map.repeatableRightCols = 1;
		map.paint(g, 0, 0, 80, 70); // the map covers 30..60 both ways
		assertEquals(1, at(30, 30));
		assertEquals(9, at(50, 50));
		// upwards from the last repeatable top row: rows 1, 0, 1
		assertEquals(5, at(40, 20));
		assertEquals(2, at(40, 10));
		assertEquals(5, at(40, 0));
		assertEquals(8, at(40, 60));
		assertEquals(8, at(40, 70)); // the row that reaches the edge
		// leftwards: columns 1, 0, 1
		assertEquals(5, at(20, 40));
		assertEquals(4, at(10, 40));
		assertEquals(5, at(0, 40));
		assertEquals(6, at(60, 40));
		assertEquals(6, at(70, 40));
		// the top right corner repeats the map's top right tile; no other corner is filled
		assertEquals(3, at(70, 0));
		assertEquals(3, at(60, 20));
		assertNull(tiles.get("0,0"));
		assertNull(tiles.get("70,60"));
		for (String clip : clips.values()) {
			// Every tile is painted in the area's clip, 0,0,80,70.
			assertEquals("0,0,80,70", clip);
		}
		assertEquals(0, RalvidorGame.clipDepth);
		assertEquals(200, g.getClipWidth()); // the clip is given back
	}

	@Test
	public void withoutRepeatsOnlyTheMapIsPaintedAndOffsetsMoveIt() {
		map.offsetX = 5;
		map.offsetY = -5;
		// The area's origin 10,20 plus offsets 5,-5 puts tile 1 at 15,15 and tile 9 at 35,35.
		map.paint(g, 10, 20, 100, 100);
		// With no repeat counts set, only the nine map tiles are painted.
		assertEquals(9, tiles.size());
		assertEquals(1, at(15, 15));
		assertEquals(9, at(35, 35));
		assertEquals("10,20,100,100", clips.get("15,15"));
	}
}
