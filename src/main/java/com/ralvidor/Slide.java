/*
 * Moves an integer from a start value to an end value over a duration in milliseconds: tick
 * advances progress and get reads the current value. The value is computed from progress on each
 * read, so restart and init_reverse only change progress, the end points or the duration.
 */
package com.ralvidor;

public class Slide {
    public static final int MAX_SUPPORTED_DEGREE = 2;
    public static final int LAST = MAX_SUPPORTED_DEGREE;
    /**
     * init_ex sets only x[0] as the start and x[LAST] as the end.
     */
    public int x[] = new int[MAX_SUPPORTED_DEGREE+1];
    public int progress;
    public int duration;
    // mode specifies different formula for the slide
    public int mode;

    // consider supporting more function than 1st degree polynomial
    public static final int MODE_LINEAR = 1;

    public Slide() {
    }

    public void init(int x1, int x2, int duration)
    {
        init_ex(x1, x2, duration, MODE_LINEAR);
    }

    public void init_ex(
            int x1, int x2, int duration,
            int mode) {
        this.duration = duration;
        progress = 0;
        this.mode = mode;
        x[0] = x1;
        x[LAST] = x2;
    }

    public void restart() {
        progress = 0;
    }

    public void init_reverse() {
        // Goes back from the current value to the old start, taking as long as has elapsed: 0 to
        // 100 over 400 ms, reversed at progress 100, becomes 25 to 0 over 100 ms.
        init_ex(get(), x[0], progress, mode);
    }

    public void clear() {
        for (int i=0; i<(MAX_SUPPORTED_DEGREE+1); i++) {
            x[i] = 0;
        }
        progress = 0;
        duration = 0;
        mode = MODE_LINEAR;
    }

    public boolean tick(int ms) {
        // Returns true on the call that reaches the end and false on every call after; progress
        // never passes duration.
        if (progress == duration) {
            return false;
        } else {
            progress += ms;
            if (progress > duration) {
                progress = duration;
            }
            return true;
        }
    }

    public boolean tick_till_end() {
        return tick(duration);
    }

    public boolean is_done() {
        return progress == duration;
    }

    public int getStart() {
        return getP(x, 0);
    }

    public int get() {
        return getP(x, progress);
    }

    public int getDestination() {
        return getP(x, duration);
    }

    private int getP(int x[], int t) {
        int y = 0;

        // A zero duration gives the start value and avoids dividing by zero.
        if (duration == 0) {
            y = x[0];
        } else {
            switch (mode) {
                case MODE_LINEAR:
                    // Integer division truncates: 0 to 100 over 400 ms at t 150 gives 15000 / 400
                    // = 37.
                    y = x[0] + (x[LAST] - x[0]) * t / duration;
                    break;
            }
        }

        return y;
    }
};
