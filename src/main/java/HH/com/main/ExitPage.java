/*
 * Builds the exit screen's lines once in the constructor and registers the page through
 * ScreenBase.push. After that, tick reads keys and reset reads soft-key taps, while render centres
 * the lines vertically. Both OK paths go through openExitUrl, which clears GameView.running only
 * if the view activity starts. Cancel and back clear it directly.
 */
package HH.com.main;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;

import HH.com.util.TextRenderer;
import HH.com.util.TouchInput;

import java.util.Vector;

/**
 * Page shown on quitting: the stored quit note, or a default notice, in lines of eight characters.
 * OK opens the exit web page and ends the game; cancel or back ends it at once.
 */
public final class ExitPage extends ScreenBase {
    /**
     * One entry per drawn row. It is never null after construction, but it can be empty.
     */
    private String[] items;

    public ExitPage() {
        int i = 0;
        String note = (String) GameView.settings.get("quitNote");
        if (note != null) {
            // Split the note into lines of eight characters
            items = new String[(note.length() + 7) / 8];
            for (; i < items.length; i++) {
                if (i * 8 + 8 >= note.length()) {
                    items[i] = note.substring(i * 8);
                    break;
                }
                items[i] = note.substring(i * 8, i * 8 + 8);
            }
        } else {
            items = new String[3];
            items[0] = "访问手机游戏专业网站";
            items[1] = "下载更多免费";
            items[2] = "精彩游戏和实用程序";
        }
        ScreenBase.push(this);
    }

    private static void openExitUrl() {
        try {
            Uri uri = Uri.parse("http://games.example/td/cexitds2.jsp?ver=" + GameView.instance.getVersion(null));
            Intent intent = new Intent("android.intent.action.VIEW", uri);

            // If parsing or starting the activity throws, the exception is swallowed and running
            // stays true, so the exit page remains on screen.
            GameView.host.startActivity(intent);
            GameView.running = false;
            return;
        } catch (Exception e) {
            return;
        }
    }

    @Override
    public final byte parseLine(String line) {
        // The page reads no data, so both parse hooks report 0.
        return 0;
    }

    @Override
    public final byte parseAll(Vector lines) {
        return 0;
    }

    @Override
    public final void tick() {
        if (TouchInput.isOkPressed()) {
            openExitUrl();
        } else if (TouchInput.isCancelPressed() || TouchInput.isBackPressed()) {
            GameView.running = false;
        }
    }

    @Override
    public final void render(Canvas canvas, Paint paint) {
        canvas.drawColor(-16777216);
        // Starts half the lines above the centre. With 3 lines, integer division gives 3 / 2 = 1,
        // so drawing starts one font height above the middle.
        int y = GameView.screenHeight / 2 - items.length / 2 * GameView.fontHeight;
        for (int line = 0; line < items.length; line++) {
            TextRenderer.drawText(canvas, items[line], GameView.screenWidth / 2, y, 17, -1, paint);
            y += GameView.fontHeight;
        }

        TextRenderer.drawSoftKeys(canvas, paint, "确定", "取消");
    }

    @Override
    public final void reset() {
        // Mirrors tick but for taps on the soft keys. The touch is cleared afterwards so a later
        // call does not act on it again.
        if (TouchInput.isOkTouched()) {
            openExitUrl();
        } else if (TouchInput.isCancelTouched()) {
            GameView.running = false;
        }
        TouchInput.clearTouch();
    }
}
