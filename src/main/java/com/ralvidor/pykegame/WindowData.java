/*
 * Loads and draws a nine-region window skin: one image plus the source rectangle (x, y, width,
 * height) of each of four corners, four borders and a center. init reads those 36 values from the
 * ".win" resource for a window index and must run before either draw method. draw_frame places the
 * corners at their natural size and tiles the borders between them. draw_center_piece tiles the
 * center region over the given area.
 */
package com.ralvidor.pykegame;

import com.ralvidor.RalvidorGame;
import com.ralvidor.RalvidorIO;
import com.ralvidor.maglet.Maglet;
import com.ralvidor.ui.RalvidorGraphics;
import com.ralvidor.ui.RalvidorImage;

import java.io.IOException;
import java.io.InputStream;

public class WindowData {
	public short xnw, ynw, wnw, hnw;
	public short xn, yn, wn, hn;
	public short xne, yne, wne, hne;
	public short xw, yw, ww, hw;
	public short xc, yc, wc, hc;
	public short xe, ye, we, he;
	public short xsw, ysw, wsw, hsw;
	public short xs, ys, ws, hs;
	public short xse, yse, wse, hse;
	
	public RalvidorImage windowImage;

	/**
	 * An IOException is swallowed, so on failure the fields keep whatever values they held before.
	 */
	public void init(int windowResIDIndex) {
		try {
			RalvidorImage img = RalvidorGame
					.loadRalvidorImage(GameData.windows[windowResIDIndex]);

			String filename = "/" + windowResIDIndex + ".win";
			InputStream in = Maglet.getInstance().getResourceInputStream(
					filename);
			init(in, img);
			in.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Values are read in a fixed order: northwest, north, northeast, west, center, east,
	 * southwest, south, southeast, each as x, y, w, h. Unsigned 16-bit values above 32767 become
	 * negative after the cast to short.
	 */
	public void init(InputStream in, RalvidorImage img) {
		RalvidorIO mio = new RalvidorIO();
		windowImage = img;
		mio.bind(in);
		xnw = (short) mio.read_u16();
		ynw = (short) mio.read_u16();
		wnw = (short) mio.read_u16();
		hnw = (short) mio.read_u16();
		xn = (short) mio.read_u16();
		yn = (short) mio.read_u16();
		wn = (short) mio.read_u16();
		hn = (short) mio.read_u16();
		xne = (short) mio.read_u16();
		yne = (short) mio.read_u16();
		wne = (short) mio.read_u16();
		hne = (short) mio.read_u16();
		xw = (short) mio.read_u16();
		yw = (short) mio.read_u16();
		ww = (short) mio.read_u16();
		hw = (short) mio.read_u16();
		xc = (short) mio.read_u16();
		yc = (short) mio.read_u16();
		wc = (short) mio.read_u16();
		hc = (short) mio.read_u16();
		xe = (short) mio.read_u16();
		ye = (short) mio.read_u16();
		we = (short) mio.read_u16();
		he = (short) mio.read_u16();
		xsw = (short) mio.read_u16();
		ysw = (short) mio.read_u16();
		wsw = (short) mio.read_u16();
		hsw = (short) mio.read_u16();
		xs = (short) mio.read_u16();
		ys = (short) mio.read_u16();
		ws = (short) mio.read_u16();
		hs = (short) mio.read_u16();
		xse = (short) mio.read_u16();
		yse = (short) mio.read_u16();
		wse = (short) mio.read_u16();
		hse = (short) mio.read_u16();
	}

	public void destroy() {
		windowImage = null;
	}
	
	/**
	 * Repeats the source rectangle across the destination box row by row and clips the last row
	 * and column. For example, dw = 10 and sw = 4 gives tile widths 4, 4 and 2, each drawn from
	 * the tile's top-left corner.
	 */
	public static void draw_tiled_image(RalvidorGraphics g, RalvidorImage img, int sx,
			int sy, int sw, int sh, int dx, int dy, int dw, int dh) {
		int sdy, sdh;
		// draw each row
		for (sdy = dy; sdy < dy + dh; sdy += sh) {
			// Compute clipped height of this image
			sdh = Math.min(sh, dy + dh - sdy);
			for (int sdx1 = dx; sdx1 < dx + dw; sdx1 += sw) {
				// Compute clipped width of this image
				int sdw = Math.min(sw, dx + dw - sdx1);
				if (sdw <= 0 || sdh <= 0)
					continue;
				// Draw the current tile
				img.drawRegion(g, sdx1, sdy, sdw, sdh, sx, sy);
			}
		}
	}


	/**
	 * These locals shadow the center-region fields. Only hc is used, as the height of the west and
	 * east borders between the north and south border rows.
	 */
	public void draw_frame(RalvidorGraphics g, int x, int y, int w, int h) {
		int wc = w - ww - we;
		int hc = h - hn - hs;
		// Draw northwest
		draw_tiled_image(g, windowImage, xnw, ynw, wnw, hnw, x, y, wnw, hnw);

		// Draw northeast corner
		draw_tiled_image(g, windowImage, xne, yne, wne, hne, x + w - wne, y,
				wne, hne);
		// Draw southwest corner
		draw_tiled_image(g, windowImage, xsw, ysw, wsw, hsw, x, y + h - hsw,
				wsw, hsw);
		// Draw southeast corner
		draw_tiled_image(g, windowImage, xse, yse, wse, hse, x + w - wse, y + h
				- hse, wse, hse);
		// Draw north border
		draw_tiled_image(g, windowImage, xn, yn, wn, hn, x + wnw, y, w - wnw
				- wne, hn);
		// Draw south border
		draw_tiled_image(g, windowImage, xs, ys, ws, hs, x + wsw, y + h - hs, w
				- wsw - wse, hs);
		// Draw west border
		draw_tiled_image(g, windowImage, xw, yw, ww, hw, x, y + hnw, ww, hc);
		// Draw east border
		draw_tiled_image(g, windowImage, xe, ye, we, he, x + w - we, y + hnw,
				we, hc);
	}

	/**
	 * Uses the center fields, not the locals from draw_frame.
	 */
	public void draw_center_piece(RalvidorGraphics g, int x, int y, int w, int h) {
		draw_tiled_image(g, windowImage, xc, yc, wc, hc, x, y, w, h);
	}
}
