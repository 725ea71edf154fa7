/*
 * A slide-in panel of nine task buttons that docks on the right edge (positive states) or the left
 * edge (negative states), with state 0 meaning it follows a drag. handleTouch turns touches into a
 * state change, a row selection or a new scroll target. draw then advances the slide and scroll
 * animations by one step, renders the panel, rows and arrows, and runs the selected task once 600
 * ms have passed since the press. The selection is shared with GameView through pressedButton and
 * pressTime, and the state through sidebarState.
 */
package HH.com.main;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import HH.com.map.MapScene;
import HH.com.util.ResourceCache;
import HH.com.util.TouchInput;

public final class TaskSidebar {
    /**
     * State codes: magnitude 1 is hidden, 2 opening, 3 opened and 4 closing, the sign picks the
     * side, and 0 is dragging. draw switches on the literal values, so these fields must keep the
     * same numbers.
     */
    private int STATE_DRAGGING;
    private int STATE_HIDDEN;
    private int STATE_OPENING;
    private int STATE_OPENED;
    private int STATE_CLOSING;
    private int STATE_HIDDEN_LEFT;
    private int STATE_OPENING_LEFT;
    private int STATE_OPENED_LEFT;
    private int STATE_CLOSING_LEFT;
    /**
     * Nine tasks in total, of which five rows fit in the clipped list area.
     */
    private int taskCount;
    private int visibleCount;
    /**
     * -1 means no selection. A tap sets it, and it is reset after the task runs.
     */
    private int selectedIndex;
    private int gap;
    private int panelWidth;
    private int panelHeight;
    private int panelX;
    private int panelY;
    private int upArrowY;
    private int listTop;
    private int taskX;
    private int taskWidth;
    private int taskHeight;
    private int upArrowX;
    private int upWidth;
    private int padding;
    private int arrowX;
    private int arrowY;
    private int arrowOffset;
    private int arrowSize;
    /**
     * x, y, width and height of the edge strip where the open panel sits. x is set on each draw to
     * the docked side's screen edge.
     */
    private int[] hitRects;
    /**
     * y of the first row's top. It ranges from listTop - 192 (last row in the fifth slot) up to
     * listTop.
     */
    private int scrollY;
    private int targetScrollY;
    /**
     * panelX from the previous frame, used to detect that a drag has stopped.
     */
    private int previousOffset;
    private Bitmap icon;
    public int state;

    public TaskSidebar() {
        STATE_HIDDEN = 1;
        STATE_OPENING = 2;
        STATE_OPENED = 3;
        STATE_CLOSING = 4;
        STATE_HIDDEN_LEFT = -1;
        STATE_OPENING_LEFT = -2;
        STATE_OPENED_LEFT = -3;
        STATE_CLOSING_LEFT = -4;
        taskCount = 9;
        visibleCount = 5;
        selectedIndex = -1;
        gap = 10;
        panelWidth = 44;
        panelHeight = 294;
        taskWidth = 38;
        taskHeight = 38;
        upWidth = 13;
        padding = 9;
        arrowOffset = 25;
        arrowSize = 32;
        icon = ResourceCache.loadBitmap("su_taskicon");
        // The state is read from GameView.sidebarState here and written back on every draw, so the
        // docking side carries over to a new sidebar.
        state = GameView.sidebarState;
        STATE_DRAGGING = 0;

        panelY = (GameView.screenHeight - panelHeight) / 2;
        // Centres the arrows and five rows vertically. With 294 px, the spare space is (294 - 190
        // - 60 - 18) / 2 = 13, so upArrowY = panelY + 13 and listTop = panelY + 32.
        upArrowY = panelY
                + (panelHeight - visibleCount * taskHeight - gap * (visibleCount + 1) - padding * 2) / 2;
        listTop = upArrowY + padding + gap;
        arrowY = (GameView.screenHeight - arrowSize) / 2;
        // Only y and size are fixed here; x depends on the docked side.
        hitRects = new int[4];
        hitRects[1] = panelY;
        hitRects[2] = panelWidth;
        hitRects[3] = panelHeight;
        scrollY = listTop;
        targetScrollY = listTop;
    }

    public final void draw(Canvas canvas, Paint paint) {
        // Move the list towards its scroll target by 10 pixels per frame
        if (scrollY != targetScrollY) {
            if (scrollY > targetScrollY) {
                scrollY = scrollY - 10;
                // Clamping stops overshoot. For example, 105 moving towards 100 steps to 95 and is
                // then set to 100.
                if (scrollY <= targetScrollY) {
                    scrollY = targetScrollY;
                }
            } else {
                scrollY = scrollY + 10;
                if (scrollY >= targetScrollY) {
                    scrollY = targetScrollY;
                }
            }
        }

        int i;
        // Position the panel; positive states dock it right, negative states dock it left
        switch (state) {
            // While dragging, the panel follows TouchInput.dragEndX. When x is unchanged between
            // two frames, the drag counts as released and the panel opens on the half of the
            // screen it stopped in.
            case 0:
                previousOffset = panelX;
                panelX = TouchInput.dragEndX;
                if (panelX == previousOffset) {
                    if (panelX >= GameView.screenWidth / 2) {
                        state = 3;
                    } else {
                        state = -3;
                    }
                    TouchInput.clearTouch();
                }
                break;
            case 1:
                panelX = GameView.screenWidth;
                break;
            case 2:
                // Moves a quarter of the width (44 / 4 = 11 px) per frame, so a full slide takes
                // four frames before it clamps to the docked position.
                panelX = panelX - panelWidth / 4;
                if (panelX <= GameView.screenWidth - panelWidth) {
                    panelX = GameView.screenWidth - panelWidth;
                    state = 3;
                }
                break;
            case 3:
                panelX = GameView.screenWidth - panelWidth;
                break;
            case 4:
                panelX = panelX + panelWidth / 4;
                if (panelX >= GameView.screenWidth) {
                    panelX = GameView.screenWidth;
                    state = 1;
                }
                break;
            case -4:
                panelX = panelX - panelWidth / 4;
                if (panelX <= -panelWidth) {
                    panelX = -panelWidth;
                    state = -1;
                }
                break;
            case -1:
                panelX = -panelWidth;
                break;
            case -2:
                panelX = panelX + panelWidth / 4;
                if (panelX >= 0) {
                    panelX = 0;
                    state = -3;
                }
                break;
            case -3:
                panelX = 0;
                break;
        }

        // Insets the rows by (44 - 38) / 2 = 3 px and the arrows by (44 - 13) / 2 = 15 px so they
        // sit centred in the panel.
        taskX = panelX + (panelWidth - taskWidth) / 2;
        upArrowX = panelX + (panelWidth - upWidth) / 2;
        // States 0 to 4 put the pull arrow left of the panel and the hit strip at the right edge.
        // States -4 to -1 mirror this at x 0. Any other value leaves both unchanged.
        if (state < 0 || state > 4) {
            if (state >= -4 && state <= 0) {
                arrowX = panelX + panelWidth + gap;
                hitRects[0] = 0;
            }
        } else {
            arrowX = panelX - gap - arrowOffset;
            hitRects[0] = GameView.screenWidth - panelWidth;
        }

        GameView.sidebarState = state;
        canvas.drawBitmap(ResourceCache.loadBitmap("su_bg"), panelX, panelY, paint);
        canvas.save();
        // Clips to five rows, (38 + 10) * 5 = 240 px tall, so rows scrolled outside are hidden.
        canvas.clipRect(taskX, listTop, taskX + taskWidth, listTop + (taskHeight + gap) * 5);
        for (i = 0; i < taskCount; i++) {
            // Only the selected row shows the pressed image, and only while its press is pending.
            if (selectedIndex == i && GameView.pressedButton == 3) {
                canvas.drawBitmap(ResourceCache.loadBitmap("su_task_1"), taskX, scrollY
                        + (taskHeight + gap) * i, paint);
            } else {
                canvas.drawBitmap(ResourceCache.loadBitmap("su_task"), taskX, scrollY
                        + (taskHeight + gap) * i, paint);
            }
            // Draw the i-th 40x40 frame of the icon strip
            int x = taskX - 1;
            int y = scrollY + (taskHeight + gap) * i - 1;
            canvas.save();
            canvas.clipRect(x, y, x + 40, y + 40);
            // Shifting the strip left by i * 40 puts frame i under the clip, one pixel above and
            // left of the row.
            canvas.drawBitmap(icon, x - i * 40, y, paint);
            canvas.restore();
        }
        canvas.restore();
        i = 0;
        // While hidden on either side, the pull arrow wobbles, its offset cycling through 0 to 3
        // px and changing every two ticks.
        if (state == 1 || state == STATE_HIDDEN_LEFT) {
            i = GameView.ticks / 2 % 4;
        }

        // The arrow points the way the panel moves, or would move next. State 0 draws no arrow.
        if (state == 1 || state == 2 || state == STATE_OPENED_LEFT
                || state == STATE_CLOSING_LEFT) {
            canvas.drawBitmap(ResourceCache.loadBitmap("su_left"), arrowX - i, arrowY, paint);
        } else if (state == 4 || state == 3 || state == STATE_HIDDEN_LEFT
                || state == STATE_OPENING_LEFT) {
            canvas.drawBitmap(ResourceCache.loadBitmap("su_right"), i + arrowX, arrowY, paint);
        }
        canvas.drawBitmap(ResourceCache.loadBitmap("su_up"), upArrowX, upArrowY, paint);
        canvas.drawBitmap(ResourceCache.loadBitmap("su_down"), upArrowX, listTop
                + (taskHeight + gap) * visibleCount, paint);
        // Run the selected task once the highlight has been shown for 600 ms
        if (System.currentTimeMillis() - GameView.pressTime >= 600L
                && GameView.pressedButton == 3) {
            // Row 5 opens the settings dialog directly. The other rows pass a command string to
            // GameView.handleCommand.
            switch (selectedIndex) {
                case 0:
                    GameView.handleCommand("\u001cfra8");
                    break;
                case 1:
                    GameView.handleCommand("\u001cfra9");
                    break;
                case 2:
                    GameView.handleCommand("\u001cfra16");
                    break;
                case 3:
                    GameView.handleCommand("\u001cfra11");
                    break;
                case 4:
                    GameView.handleCommand("\u001cfra12");
                    break;
                case 5:
                    MapScene.sendSettingsDialog();
                    break;
                case 6:
                    GameView.handleCommand("\u001cfra7");
                    break;
                case 7:
                    GameView.handleCommand("\u001cfra14");
                    break;
                case 8:
                    GameView.handleCommand("\u001cfra10");
                    break;
            }
            // Clearing both values makes each press run its task once, even when the index matched
            // no case.
            GameView.pressedButton = 0;
            selectedIndex = -1;
        }
    }

    /**
     * Returns false when the touch was not used by the sidebar. The open panel lies on the hit
     * strip: a tap on its rows selects a task and an up or down drag scrolls it, while a sideways
     * drag on the strip slides the panel shut.
     */
    public final boolean handleTouch() {
        // Set to false below when none of the touch cases apply.
        boolean flag = true;

        // While the panel is open, a drag through the middle of the screen, between the two edge
        // strips, hands the panel to state 0, so draw makes it follow the finger.
        if (TouchInput.isDraggedIn(panelWidth + gap, panelY, GameView.screenWidth
                - (panelWidth + gap) * 2, panelHeight)
                && (state == STATE_OPENED || state == STATE_OPENED_LEFT)) {
            state = 0;
        } else if ((state == STATE_OPENED || state == STATE_OPENED_LEFT)
                && TouchInput.isTapped(taskX, listTop, taskWidth, (taskHeight + gap) * 5)) {
            // Each row takes 48 px. With two rows scrolled off (scrollY = listTop - 96), a tap 10
            // px below listTop gives 106 / 48 = row 2.
            selectedIndex = (TouchInput.touchY - scrollY) / (taskHeight + gap);
            GameView.pressTime = System.currentTimeMillis();
            GameView.pressedButton = 3;
            TouchInput.clearTouch();
        } else if (TouchInput.isTapped(hitRects)) {
            if (state == STATE_HIDDEN) {
                state = STATE_OPENING;
            } else if (state == STATE_HIDDEN_LEFT) {
                state = STATE_OPENING_LEFT;
            }
            TouchInput.clearTouch();
        } else if (TouchInput.isDraggedIn(hitRects) && TouchInput.getSwipeUp() == 0
                && TouchInput.getSwipeDown() == 0) {
            if (state == STATE_OPENED) {
                state = STATE_CLOSING;
            } else if (state == STATE_OPENED_LEFT) {
                state = STATE_CLOSING_LEFT;
            }
            TouchInput.clearTouch();
        } else if (TouchInput.isDraggedIn(panelX, panelY, panelWidth, panelHeight)) {
            if (state == STATE_OPENED || state == STATE_OPENED_LEFT) {
                int offset = TouchInput.getSwipeUp();
                if (offset != 0) {
                    targetScrollY = scrollY - offset;
                    // The list may move up until the last row fills the fifth slot, at listTop - 4
                    // * 48. A later down swipe is clamped at listTop.
                    if (targetScrollY < listTop - (taskCount - visibleCount)
                            * (taskHeight + gap)) {
                        targetScrollY = listTop - (taskCount - visibleCount)
                                * (taskHeight + gap);
                    }
                }
                offset = TouchInput.getSwipeDown();
                if (offset != 0) {
                    targetScrollY = scrollY + offset;
                    if (targetScrollY > listTop) {
                        targetScrollY = listTop;
                    }
                }
                TouchInput.clearTouch();
            } else {
                // Drags on a panel that is not fully open are left to the caller.
                flag = false;
            }
        } else {
            flag = false;
        }

        return flag;
    }
}
