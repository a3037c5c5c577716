/*
 * Paints a row-major grid of tile indices at an offset inside a clipped screen rectangle, then
 * extends it outward by cycling its edge rows and columns until the clip edge is reached. Each
 * outward strip spans only the grid's own width or height, so the area above and right of the grid
 * is filled separately with one tile. The clip is pushed at the start and popped at the end, so
 * drawing outside the given rectangle is cut off.
 */
package com.ralvidor;

import com.ralvidor.ui.RalvidorGraphics;

public class RepeatableTileMap {

    public TileSet tiles;
    public int nRow;
    public int nCol;
    public byte[] map;

    public int offsetX;
    public int offsetY;

    public int repeatableTopRows;
    public int repeatableBottomRows;
    public int repeatableLeftCols;
    public int repeatableRightCols;

    public void paint(RalvidorGraphics g, int screenX, int screenY, int screenW, int screenH) {
        RalvidorGame.pushClip(g);
        g.clipRect(screenX, screenY, screenW, screenH);

        for (int row = 0; row < nRow; row++) {
            for (int col = 0; col < nCol; col++) {
                // map holds one tile index per cell, row by row, indexed row * nCol + col.
                tiles.paint(g, screenX + offsetX + col * tiles.tw, screenY + offsetY + row * tiles.th, map[row * nCol + col]);
            }
        }

        // paint top rows
        if (repeatableTopRows > 0) {
            // Rows above the grid cycle from row repeatableTopRows - 1 back to row 0: with 2
            // repeatable rows the strips upward are rows 1, 0, 1, 0 until y reaches the top of the
            // clip.
            int row = repeatableTopRows - 1;
            int y = screenY + offsetY;
            while (y > screenY) {
                y -= tiles.th;
                for (int col = 0; col < nCol; col++) {
                    tiles.paint(g, screenX + offsetX + col * tiles.tw, y, map[row * nCol + col]);
                }
                row--;
                if (row < 0) {
                    row = repeatableTopRows - 1;
                }
            }
        }

        // paint bottom rows
        if (repeatableBottomRows > 0) {
            // Below the grid the last repeatableBottomRows rows repeat in order: with nRow 5 and 2
            // repeatable, rows 3, 4, 3, 4.
            int row = nRow - repeatableBottomRows;
            int y = screenY + offsetY + (nRow - 1) * tiles.th;
            while (y < screenY + screenH) {
                y += tiles.th;
                for (int col = 0; col < nCol; col++) {
                    tiles.paint(g, screenX + offsetX + col * tiles.tw, y, map[row * nCol + col]);
                }
                row++;
                if (row >= nRow) {
                    row = nRow - repeatableBottomRows;
                }
            }
        }

        // paint left cols
        if (repeatableLeftCols > 0) {
            // Columns to the left and right repeat the same way along x and span only the grid's
            // rows.
            int col = repeatableLeftCols - 1;
            int x = screenX + offsetX;
            while (x > screenX) {
                x -= tiles.tw;
                for (int row = 0; row < nRow; row++) {
                    tiles.paint(g, x, screenY + offsetY + row * tiles.th, map[row * nCol + col]);
                }
                col--;
                if (col < 0) {
                    col = repeatableLeftCols - 1;
                }
            }
        }

        // paint right cols
        if (repeatableRightCols > 0) {
            int col = nCol - repeatableRightCols;
            int x = screenX + offsetX + (nCol - 1) * tiles.tw;
            while (x < screenX + screenW) {
                x += tiles.tw;
                for (int row = 0; row < nRow; row++) {
                    tiles.paint(g, x, screenY + offsetY + row * tiles.th, map[row * nCol + col]);
                }
                col++;
                if (col >= nCol) {
                    col = nCol - repeatableRightCols;
                }
            }
        }

        // paint top-right corner
        // as we only repeat left or right, up and down, the corner has to be repeated separately
        if (repeatableRightCols > 0 && repeatableTopRows > 0) {
            // Uses the tile of the top row's last column; rows start one tile above the grid and
            // stop once a row lies wholly above the clip, and columns start just right of the
            // grid.
            byte corner = map[nCol - 1];
            int y = screenY + offsetY - tiles.th;
            int x;
            while (y > screenY - tiles.th) {
                x = screenX + offsetX + nCol * tiles.tw;
                while (x < screenX + screenW) {
                    tiles.paint(g, x, y, corner);
                    x += tiles.tw;
                }
                y -= tiles.th;
            }
        }

        RalvidorGame.popClip(g);
    }
}
