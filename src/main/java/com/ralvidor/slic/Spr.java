/*
 * Plays a sprite animation from a per-sequence instruction program of shorts held by an SprInfo
 * that is obtained from and released to Slic. setSeq loads a sequence's program and runs calc(0)
 * so that instant instructions take effect at once. Each later calc(actDelta) spends elapsed time
 * on WAIT instructions and executes any others until time runs out or the program ends. The
 * program can change the frame, visibility and destroy flag, or call back into Slic. paint draws
 * the current frame's cut region, and the size getters read the same cut records.
 */
package com.ralvidor.slic;

import com.ralvidor.ui.RalvidorGraphics;
import com.ralvidor.ui.RalvidorImage;

import java.util.Random;

public class Spr {
    protected Slic slic;
    protected SprInfo info;
    protected int sprInfoID;
    protected int seqID;
    protected int frameID;
    /**
     * Time still unspent during the current calc; a WAIT that completes passes its excess on to
     * the next WAIT.
     */
    protected int actDelta;
    /**
     * Instruction words of the current sequence, each opcode followed by its operands; null when
     * the sequence has no program.
     */
    protected short[] progData;
    protected int progPC;
    /**
     * Time accumulated toward the WAIT at progPC, kept across calc calls until the wait completes.
     */
    protected int progDelta;
    protected int progR0, progR1, progR2, progR3;
    /**
     * Set by nextProg to keep calc's loop running; left false by any opcode that does not advance.
     */
    protected boolean progCont;
    private boolean isProgramDone;
    protected boolean show;
    /**
     * Opcodes as stored in progData. PROG_HOLD and unknown values match no case in calc, so
     * execution stops there without advancing.
     */
    public static final int PROG_WAIT = 0;
    public static final int PROG_HOLD = 1;
    public static final int PROG_NEXT_FRAME = 2;
    public static final int PROG_PLAY_SOUND = 3;
    public static final int PROG_GOTO_CODE = 4;
    public static final int PROG_GOTO_FRAME = 5;
    public static final int PROG_CALLBACK = 6;
    public static final int PROG_SHOW = 7;
    public static final int PROG_HIDE = 8;
    /**
     * Set only by the DESTROY opcode and cleared by init; nothing in this class reads it.
     */
    protected boolean queueDestroy;
    public static final int PROG_DESTROY = 9;
    private static Random random = new Random();
    /**
     * Offsets into a four-word cut record laid out x, y, width, height, the same layout paint
     * reads.
     */
    private final int WIDTH_PARAMETER = 2;
    private final int HEIGHT_PARAMETER = 3;

    public Spr(Slic slic, int sprInfoID) {
        this.slic = slic;
        init(sprInfoID);
    }

    /**
     * progData is nulled so that any later calc returns at once.
     */
    public void destroy() {
        slic.releaseSprInfo(sprInfoID);
        progData = null;
    }

    public void changeSprite(int newSprInfoID) {
        // Requesting the current sprite keeps the running sequence, frame and program position.
        if (sprInfoID == newSprInfoID) {
            return;
        }
        slic.releaseSprInfo(sprInfoID);
        init(newSprInfoID);
    }

    /**
     * Every reset goes through setSeq(0), so sequence 0 must exist when sprInfoID is not 0.
     */
    private void init(int sprInfoID) {
        this.sprInfoID = sprInfoID;
        info = slic.getSprInfo(sprInfoID);
        show = true;
        queueDestroy = false;
        frameID = 0;
        progPC = 0;
        setSeq(0);
    }

    public int getSeq() {
        return seqID;
    }

    public int getSeqCount() {
        if (info != null) {
            return info.progs.length;
        }
        return 0;
    }

    public void setSeq(int seqID) {
        this.seqID = seqID;
        // Sprite ID 0 means no data. A sequence with a null or empty program leaves progData null
        // and marks the program done.
        if ((sprInfoID != 0) && (info.progs != null) && (info.progs.length > 0)
                && (info.progs[seqID] != null)
                && (info.progs[seqID].length > 0)) {
            progData = info.progs[this.seqID];
        } else {
            progData = null;
        }
        frameID = 0;
        progPC = 0;
        progDelta = 0;
        progR0 = progR1 = progR2 = progR3 = 0;
        isProgramDone = (progData == null) || (progData.length == 0);
        // Runs instant instructions up to the first WAIT, so the first frame and visibility are
        // right before any time passes.
        calc(0);
    }

    /**
     * With preserve_frame, frameID, progPC and progDelta carry over into the new program. If the
     * old position is past its end, the program counts as done. calc is not run here.
     */
    public void set_seq_ex(int seqID, boolean preserve_frame) {
        if (!preserve_frame) {
            setSeq(seqID);
            return;
        }
        this.seqID = seqID;
        if ((sprInfoID != 0) && (info.progs != null) && (info.progs.length > 0)
                && (info.progs[this.seqID] != null)
                && (info.progs[this.seqID].length > 0)) {
            progData = info.progs[this.seqID];
        } else {
            progData = null;
        }
        isProgramDone = (progData == null) || (progData.length == 0)
                || (progPC >= progData.length);
    }

    public int get_frame() {
        return frameID;
    }

    public void set_frame(int frameID) {
        if (sprInfoID != 0) {
            // The frame wraps by the sequence's frame count; with 4 frames, set_frame(6) gives
            // frame 2.
            this.frameID = frameID % info.frameCutID[seqID].length;
        }
    }

    public static final String commandToString(int command) {
        switch (command) {
        case PROG_WAIT:
            return "WAIT";
        case PROG_HOLD:
            return "HOLD";
        case PROG_NEXT_FRAME:
            return "NEXT_FRAME";
        case PROG_PLAY_SOUND:
            return "PLAY_SOUND";
        case PROG_GOTO_CODE:
            return "GOTO_CODE";
        case PROG_GOTO_FRAME:
            return "GOTO_FRAME";
        case PROG_CALLBACK:
            return "CALLBACK";
        case PROG_SHOW:
            return "SHOW";
        case PROG_HIDE:
            return "HIDE";
        case PROG_DESTROY:
            return "DESTROY";
        }
        return "UNKNOWN";
    }

    /**
     * Loops over instructions while each one advances. It stops at a WAIT that is not yet
     * satisfied, at the program end, or at an opcode with no case.
     */
    public void calc(int actDelta) {
        if ((isProgramDone) || (progData == null) || (progData.length == 0)) {
            return;
        }
        this.actDelta = actDelta;
        do {
            progCont = false;
            switch (progData[progPC]) {
            case PROG_WAIT: {
                short progDur = progData[(progPC + 1)];
                // A wait of 0 is satisfied at once: progDelta 0 >= 0 skips it without using time.
                if (progDelta >= progDur) {
                    progDelta -= progDur;
                    nextProg(2);
                }

                else {
                    // Example: WAIT 100 with actDelta 130 gives progDelta 130, so 30 carries into
                    // actDelta and execution moves on. A following WAIT 50 then gets progDelta 30
                    // and stops the loop.
                    progDelta += this.actDelta;
                    this.actDelta = 0;
                    if (progDelta >= progDur) {
                        this.actDelta = (progDelta - progDur);
                        progDelta = 0; // the time left over goes on in actDelta
                        nextProg(2);
                    }

                }

                break;
            }

            case PROG_NEXT_FRAME:
                frameID += 1;
                if (frameID >= info.frameCutID[seqID].length) {
                    frameID = 0;
                }
                nextProg(1);
                break;

            case PROG_PLAY_SOUND:
                nextProg(2);
                break;

            case PROG_GOTO_FRAME:
                frameID = progData[(progPC + 1)];
                nextProg(2);
                break;

            case PROG_GOTO_CODE:
                // Jumps to an absolute word index; nextProg(0) then only checks bounds, so a
                // target past the end finishes the program.
                progPC = progData[(progPC + 1)];
                nextProg(0);
                break;

            case PROG_CALLBACK:
                // The word after the opcode is a count of further words; the program skips the
                // opcode, the count and that many words.
                slic.prgCb(this, (progPC + 3), progPC + 1, progData);
                nextProg(2 + progData[(progPC + 1)]);
                break;

            case PROG_SHOW:
                show = true;
                nextProg(1);
                break;

            case PROG_HIDE:
                show = false;
                nextProg(1);
                break;

            case PROG_DESTROY:
                queueDestroy = true;
                nextProg(1);
            }
        } while (progCont);
    }

    /**
     * Running off the end rewinds progPC to 0 but marks the program done, so it plays once until
     * setSeq starts it again.
     */
    protected void nextProg(int delta) {
        progPC += delta;
        if (progPC >= progData.length) {
            progPC = 0;
            progCont = false;
            isProgramDone = true;
        } else {
            progCont = true;
        }
    }

    public void paint(RalvidorGraphics g, int x, int y) {
        if ((show) && (sprInfoID != 0)) {
            // Resource ID 0 marks an empty frame that draws nothing.
            short resID = info.frameResID[seqID][frameID];
            if (resID == 0) {
                return;
            }
            ResInfo res = slic.resInfo[resID];
            RalvidorImage img = slic.images[res.imageID];
            // The frame's stored XY is an anchor subtracted from the drawing position.
            int offx = x - info.frameXY[seqID][(frameID << 1)];
            int offy = y
                    - info.frameXY[seqID][((frameID << 1) + 1)];
            // Cut records take four words each, so cut 3 starts at word 12 of res.cuts.
            int c = info.frameCutID[seqID][frameID] << 2;
            short cx = res.cuts[c];
            short cy = res.cuts[(c + 1)];
            short cw = res.cuts[(c + 2)];
            short ch = res.cuts[(c + 3)];
            img.drawRegion(g, offx, offy, cw, ch, cx, cy);
        }
    }

    public void randomize_frame() {
        if (sprInfoID != 0) {
            frameID = (rand() % info.frameCutID[seqID].length);
        }
    }

    public static int rand() {
        // Negative draws are negated before the caller applies its modulo.
        int n = random.nextInt();
        if (n < 0) {
            n = -n;
        }
        return n;
    }

    public boolean isProgramDone() {
        return isProgramDone;
    }

    public short get_curr_frame_w() {
        return get_frame_parameter(seqID, frameID, WIDTH_PARAMETER);
    }

    public short get_curr_frame_h() {
        return get_frame_parameter(seqID, frameID, HEIGHT_PARAMETER);
    }

    public short get_curr_frame_x() {
        return info.frameXY[seqID][(frameID << 1)];
    }

    public short get_curr_frame_y() {
        return info.frameXY[seqID][((frameID << 1) + 1)];
    }

    public short get_max_frame_w() {
        return get_max_frame_parameter(WIDTH_PARAMETER);
    }

    public short get_max_frame_h() {
        return get_max_frame_parameter(HEIGHT_PARAMETER);
    }

    public short get_max_curr_seq_frame_w() {
        return get_max_seq_frame_parameter(seqID, WIDTH_PARAMETER);
    }

    public short get_max_curr_seq_frame_h() {
        return get_max_seq_frame_parameter(seqID, HEIGHT_PARAMETER);
    }

    /**
     * Returns 0 for an empty frame. Each getResInfo here is matched by a releaseResInfo on the
     * same ID.
     */
    private short get_frame_parameter(int seq, int frame, int parameter) {
        short resID = info.frameResID[seq][frame];
        if (resID == 0) {
            return 0;
        }
        short cutID = info.frameCutID[seq][frame];
        short distance = slic.getResInfo(resID).cuts[((cutID << 2) + parameter)];
        slic.releaseResInfo(resID);
        return distance;
    }

    /**
     * Starts at 0, so a sequence with no frames yields 0.
     */
    private short get_max_seq_frame_parameter(int sequenceID, int parameter) {
        short maxDistance = 0;
        for (int j = 0; j < info.frameResID[sequenceID].length; j++) {
            short distance = get_frame_parameter(sequenceID, j, parameter);
            if (maxDistance < distance) {
                maxDistance = distance;
            }
        }
        return maxDistance;
    }

    /**
     * Takes the largest value over every frame of every sequence, through the per-sequence
     * maximum.
     */
    private short get_max_frame_parameter(int parameter) {
        short maxDistance = 0;
        for (int i = 0; i < getSeqCount(); i++) {
            short distance = get_max_seq_frame_parameter(i, parameter);
            if (maxDistance < distance) {
                maxDistance = distance;
            }
        }
        return maxDistance;
    }
}
