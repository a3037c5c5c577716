/*
 * Animates a point by driving two independent Slide objects, one per axis, through the same calls,
 * so both axes share timing when set up by init.
 */
package com.ralvidor;

public class Slide2D {

    Slide x = new Slide();
    Slide y = new Slide();

    public Slide2D() {
    }

    public void init(
            int x1, int y1, int x2, int y2,
            int duration) {
        x.init(x1, x2, duration);
        y.init(y1, y2, duration);
    }

    public void init_ex(
            int x1, int y1, int x2, int y2,
            int duration,
            int xmode, int ymode) {
        x.init_ex(x1, x2, duration, xmode);
        y.init_ex(y1, y2, duration, ymode);
    }

    public void restart() {
        x.restart();
        y.restart();
    }

    public void init_reverse() {
        x.init_reverse();
        y.init_reverse();
    }

    public void clear() {
        x.clear();
        y.clear();
    }

    public boolean tick(int ms) {
        // The non-short-circuit | makes both axes tick on every call; with || the y axis would not
        // advance while x still moved. The result is true while either axis moved.
        return false | x.tick(ms) | y.tick(ms);
    }

    public boolean tick_till_end() {
        return false | x.tick_till_end() | y.tick_till_end();
    }

    public boolean is_done() {
        // Done only when both axes have reached their ends.
        return x.is_done() && y.is_done();
    }

    public int getXStart() {
        return x.getStart();
    }

    public int getYStart() {
        return y.getStart();
    }

    public int getX() {
        return x.get();
    }

    public int getY() {
        return y.get();
    }

    public int getDestinationX() {
        return x.getDestination();
    }

    public int getDestinationY() {
        return y.getDestination();
    }
};
