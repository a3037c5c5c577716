/*
 * Atlas position, width and start/trail offsets of one font glyph.
 */
package com.ralvidor.pykegame;

public class FontCutData {
    public short x;
    public short y;
    public short w;
    public byte start;
    public byte trail;
}
