/*
 * Displays a rich-text message centred in a panel and closes on a key press. tick pops the screen
 * and sends "lucky over" once stage has reached entries.size() - 2, and render draws only while
 * text is set. parseLine and parseAll take nothing and return 0, and reset only clears pending
 * touches.
 */
package HH.com.map;

import HH.com.main.GameView;
import HH.com.main.RichTextLine;
import HH.com.main.ScreenBase;
import HH.com.util.IconDrawer;
import HH.com.util.TouchInput;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Vector;

public final class LuckyScreen extends ScreenBase {
    public Vector entries = new Vector();
    private int counter = 0;
    private int step = 1;
    private int stage = 1;
    private short lastKey = -1;
    private int frameCount = 0;
    public String label;
    public RichTextLine text;

    @Override
    public final byte parseLine(String line) {
        return 0;
    }

    @Override
    public final byte parseAll(Vector lines) {
        return 0;
    }

    @Override
    public final void tick() {
        // stage starts at 1 and is not changed in this class, so with three or fewer entries the
        // first key press closes the screen.
        if (stage >= entries.size() - 2 && TouchInput.isAnyKeyPressed()) {
            pop(this);
            GameView.handleCommand("lucky over");
        }
    }

    @Override
    public final void reset() {
        TouchInput.clearTouch();
    }

    @Override
    public final void render(Canvas canvas, Paint paint) {
        // The text sits centred in a panel 20 px taller on each side.
        if (text != null) {
            int height = (int) text.getTotalHeight();
            int top = (GameView.screenHeight - height) / 2;
            IconDrawer.drawTitledPanel(canvas, paint, top - 20, GameView.screenWidth, height + 40, "rect2", 1);
            text.drawClipped(canvas, 0, (GameView.screenWidth - RichTextLine.getMaxWidth(text)) / 2, top, GameView.screenHeight);
        }
    }

}
