/*
 * Loads a sprite's sequences from a resource file: each sequence has per-frame anchor XY, resource
 * ID and cut ID, plus an optional program of shorts. create reads the whole stream, calls Slic for
 * every frame's resource, and sets initialized only after everything has been read. destroy drops
 * the arrays and clears the flag.
 */
package com.ralvidor.slic;

import com.ralvidor.maglet.Maglet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class SprInfo {

    public boolean initialized = false;
    public short[][] progs;
    public short[][] frameXY;
    public short[][] frameResID;
    public short[][] frameCutID;

    // resID сылки на ID ресов в ресInfo
    // cutID - ID куска соответствующего ресинфо ресурса с координатами и
    // размером кусочка

    private String filename;

    SprInfo(String filename) {
        this.filename = filename;
    }

    /**
     * The format is big-endian shorts: a sequence count, then for each sequence a frame count,
     * four words per frame, a program length and the program words.
     */
    void create(Slic slic) throws IOException {
        InputStream is = Maglet.getInstance().getResourceInputStream(filename);
        DataInputStream dis = new DataInputStream(is);
        short seqCount = dis.readShort();
        progs = new short[seqCount][];
        frameXY = new short[seqCount][];
        frameResID = new short[seqCount][];
        frameCutID = new short[seqCount][];
        for (int i = 0; i < seqCount; i++) {
            short frameCount = dis.readShort();
            frameXY[i] = new short[frameCount << 1];
            frameResID[i] = new short[frameCount];
            frameCutID[i] = new short[frameCount];
            for (int j = 0; j < frameCount; j++) {
                this.frameXY[i][(j << 1)] = dis.readShort();
                this.frameXY[i][((j << 1) + 1)] = dis.readShort();
                this.frameResID[i][j] = dis.readShort();
                this.frameCutID[i][j] = dis.readShort();
                // Called for every frame, including those with resource ID 0; the returned value
                // is not kept.
                slic.getResInfo(this.frameResID[i][j]);
            }
            short progCount = dis.readShort();
            // A zero-length program leaves progs[i] null, which Spr.setSeq treats as no program.
            if (progCount != 0) {
                this.progs[i] = new short[progCount];
                for (int j = 0; j < progCount; j++) {
                    this.progs[i][j] = dis.readShort();
                }
            }
        }
        is.close();
        // Reached only if every read succeeds; an IOException leaves this flag false.
        initialized = true;
    }

    /**
     * Clears the arrays without releasing the resources that create requested.
     */
    void destroy() {
        progs = null;
        frameXY = null;
        frameResID = null;
        frameCutID = null;
        initialized = false;
    }
}
