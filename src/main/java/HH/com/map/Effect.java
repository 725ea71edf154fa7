package HH.com.map;

import HH.com.util.IconDrawer;
import HH.com.main.RichTextLine;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A short-lived number or text label that either follows a curve from curveTable or counts frames
 * down, optionally homing on a target.
 */
public final class Effect {
    int x;
    int y;

    int duration;

    int frameCounter;

    String text;
    RichTextLine label;
    boolean reverse;
    byte textAlign;

    int homing;

    int targetX;

    int targetY;

    private int tickDivisor;
    byte curveIndex;
    private static byte[][] curveTable;
    public Effect() {
        this.homing = 0;
        this.tickDivisor = 1;
        this.curveIndex = -1;
    }

    /**
     * Draws one frame and returns true when finished. A curve ends after its last (dx, dy) pair.
     * Otherwise frameCounter drops once every tickDivisor ticks and only exactly 0 ends the
     * effect, so it must start above 0.
     */
    public final boolean playStep(Canvas g, Paint paint,
                                  int ticks) {
        if (this.curveIndex >= 0) {
            if (this.reverse)
                this.x += curveTable[this.curveIndex][(this.frameCounter * 2)];
            else
                this.x -= curveTable[this.curveIndex][(this.frameCounter * 2)];

            this.y -= curveTable[this.curveIndex][(1 + this.frameCounter * 2)];

            this.frameCounter += 1;
        }

        if (this.text != null) {
            IconDrawer.drawNumber(g, paint, this.x, this.y,
                    this.text, this.textAlign);
        } else {
            this.label.drawClipped(g, 57, this.x, this.y, 1000);
        }

        boolean finished;
        if (this.curveIndex >= 0) {
            finished = this.frameCounter * 2 >= curveTable[this.curveIndex].length;
        } else {
            if ((ticks % this.tickDivisor) == 0) {
                // The counter is clamped to the larger remaining distance (1 when already there) so
                // each step moves at least one pixel and lands on target at 1. With dx 30 and
                // counter 10, x moves 3 per step.
                if (homing > 0) {
                    int dx = Math.abs(targetX - x);
                    int dy = Math.abs(targetY - y);
                    if (frameCounter > dx && frameCounter > dy) {
                        frameCounter = (dx > dy) ? dx : (dy > 0) ? dy : 1;
                    }
                    if (frameCounter > 0) {
                        x += (targetX - x) / frameCounter;
                        y += (targetY - y) / frameCounter;
                    }
                }
                frameCounter -= 1;
            }
            finished = this.frameCounter == 0;
        }
        return finished;
    }

    static {
        // Each row is a sequence of (dx, dy) pairs, so its length must be even.
        curveTable = new byte[][]{new byte[]{3, 9, 3, -9, 3, 6, 3, -6, 3,
                3, 3, -3, 3, 1, 3, -1, 3, -2, 3, -3},

                new byte[]{3, 12, 3, 9, 3, 6, 3, 3, 3, 0,

                        3, -3, 3, -6, 3, -9, 3, -12, 3, -15},

                new byte[]{6, 6, 5, 4, 3, 4, 3, 1, 3, 0,

                        3, -1, 2, -3, 2, -4, 1, -6, 1, -8},

                new byte[]{2, 3, 2, -3, 2, 2, 2, -2, 2, 1, 2, -1, 2, 0, 2,

                        0}};
    }
}
