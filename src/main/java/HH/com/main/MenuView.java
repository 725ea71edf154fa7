package HH.com.main;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Vector;

/**
 * Menu screen.
 *
 * <p>Displays a scrollable list of {@link RichTextLine} items parsed from
 * {@code <menu(...)...>} command strings. Supports key and touch input,
 * scrolling, item selection, nested sub-menus, and a small two-row panel
 * drawn when {@code mode == 2}.
 *
 * <p>Menu items are defined using the format
 * {@code |[<command>]<display_text>} within the command string.
 * Tag prefixes control layout: {@code (s)} for an auto-sized menu, {@code (w)}
 * for the small panel, {@code (l:cmd)} / {@code (r:cmd)} for left/right
 * soft-key actions, {@code (c)} to reset the start screen on confirm,
 * {@code (b)} for a back button, {@code (sel:N)} for default selection.
 *
 * <p>The {@code lineList} / {@code lineCodes} statics support the line-selector
 * screen, allowing the player to pick which server line to enter and showing
 * the load status of each line.
 *
 * <p>The {@code subMenu} pointer supports two-level navigation.
 */
public final class MenuView extends ScreenBase {
    /** Comma-separated line status codes, one group per server entry. */
    static String lineList;

    /** Per-line status codes (0=server, 1=busy, 2=full, 3=good, 4=maint). */
    static String lineCodes;

    /** Status indicator characters used in the line selector display. */
    private static char[] statusKeys = {'a', ':', '1', '8', '<'};

    /** Chinese labels corresponding to each status indicator character. */
    private static String[] statusLabels = {"列表服务器", "繁忙", "爆满", "良好", "维护中"};

    /** Parent menu when this is a sub-menu; null for top-level menus. */
    private MenuView parentMenu;

    /** Top y-coordinate of the menu bounding box. */
    private int top;

    /** Bottom boundary y-coordinate of the menu bounding box. */
    private int bottom;

    /** X-coordinate of the title text. */
    private int textX = 10;

    /** The clickable menu item rows. */
    public RichTextLine[] items;

    /** Optional title bar rich text displayed above the item rows. */
    private RichTextLine titleItem;

    /** Pixel height of the title bar. */
    private float titleHeight;

    /** Whether the title was marked with '#' (shifts the box up by the title height). */
    private boolean isTitled;

    /** Total height of the title and all menu items combined (used for scroll limits). */
    private int contentHeight;

    /** Last selected item index (initially from the {@code (sel:N)} tag). */
    private int defaultSelection;

    /** Current scroll offset in pixels (negative = scrolled down). */
    private int scrollOffset;

    /** Smooth-scroll target offset the current offset moves towards. */
    private int scrollTarget;

    /** Currently highlighted item index. */
    private int selectedIndex;

    /** Menu rendering mode (-1=default, 1=auto-sized, 2=little panel). */
    private int mode = -1;

    /** Pixel width of the menu bounding box. */
    private int width;

    /** Left margin of the item rows. */
    private int margin;

    /** Sub-menu shown when the player picks a grouped action. Null if inactive. */
    private MenuView subMenu;

    /** Group char controlling menu stacking ('a'-'y'), or 0 for top-level. */
    private char groupChar;

    /** Action string triggered by the left key. Null if unused. */
    private String leftAction;

    /** Action string triggered by the right key. Null if unused. */
    private String rightAction;

    /** Soft-key labels; entries 1 and 3 are drawn. */
    private String[] buttonLabels;

    /** {@code |[}-separated sub-option strings for grouped menus. */
    private String[] subOptions;

    /**
     * Set by {@code (c)}: confirming resets the start screen state, and
     * cancelling does not step back through the menu group.
     */
    private boolean isCancelable;

    /** X-coordinate of the little-panel's top-left corner (mode 2). */
    private int littleX = 0;

    /** Y-coordinate of the little-panel's top-left corner (mode 2). */
    private int littleY = 0;

    /** Currently highlighted row in the little panel (0 or 1). */
    private int littleSelection = 0;

    /** Set by (nonum): the items' labels carry no "N." prefix. */
    private boolean noNumbers;

    /** Whether the menu has a "back" button (set by {@code (b)}). */
    private boolean hasBackButton;

    /** Touch X-coordinate, initialised to -1; not read in this class. */
    private float touchStartX = -1;

    /** Touch Y-coordinate, initialised to -1; not read in this class. */
    private float touchStartY = -1;

    /**
     * Pops saved menu strings until it reaches one with no "(g:" tag, or one whose group char is
     * below the given group. Entries at the same or a deeper level are discarded. The entry found
     * is queued for display again and pushed back so it stays the current level. If the stack runs
     * empty, a "?" query is sent and input is unlocked.
     */
    private static void advanceGroup(MenuView menu, char group) {
        String prev;
        while (true) {
            prev = null;
            if (GameView.menuStack.empty()) break;
            prev = (String) GameView.menuStack.pop();
            int n = prev.indexOf("(g:");
            if (n >= 0 && prev.charAt(n + 3) >= group) continue;
            break;
        }
        if (prev != null) {
            GameView.pendingLines.addElement(prev);
            GameView.menuStack.push(prev);
            // Matches only 'c', 'e', ... 'w': groups an even distance from 'a', excluding 'a' and
            // 'y' themselves.
            if (group > 'a' && group < 'y' && (group - 'a') % 2 == 0) {
                if (menu != null) {
                    if (!menu.hasBackButton) GameView.handleCommand(menu.title + "?");
                } else GameView.handleCommand("?");
            }
        } else {
            if (menu != null) GameView.handleCommand(menu.title + "?");
            else GameView.handleCommand("?");
            GameView.inputLocked = false;
        }
    }

    private static String[] splitItems(String value, String delimiter) {
        HH.com.util.Tokenizer tk = new HH.com.util.Tokenizer(value, 0, delimiter);
        Vector v = new Vector();
        while (true) {
            String s = tk.nextToken();
            if (s == null) break;
            v.addElement(s);
        }
        String[] result;
        if (v.size() > 0) {
            result = new String[v.size()];
            v.copyInto(result);
        } else result = null;
        return result;
    }

    /**
     * Rows are laid out as in render: they start at top + scrollOffset + titleHeight and stack by
     * each item's total height. A row owns the range (rowTop, rowBottom]. With top=10, scroll 0,
     * title 25 and 40 px rows, y=75 hits row 0 and y=76 hits row 1. Points above the first row
     * return -1.
     */
    private int itemIndexAt(int targetY) {
        int idx = -1, prev = 0, lineBottom = -1, y = 0;
        int i = 0;
        for (; i < items.length; i++) {
            int lineTop = (int)(top + scrollOffset + y + titleHeight);
            lineBottom = (int)(top + scrollOffset + y + (int)items[i].getTotalHeight() + titleHeight);
            if (targetY > lineTop && targetY <= lineBottom) {
                idx = i;
                break;
            }
            y += (int)items[i].getTotalHeight();
            prev = i;
        }
        // The loop ran past the end, so i is set to the last index to allow the below-the-list
        // check.
        if (i >= items.length) i = prev;
        // Touches below the last row select the last row
        if (i == items.length - 1 && targetY > lineBottom) idx = items.length - 1;
        return idx;
    }

    /**
     * Display the server/line selection screen.
     * Each line entry is prefixed with its status key and shows its status label.
     */
    public static void showLineSelector() {
        if (lineCodes == null || lineCodes.length() == 0) {
            GameView.sendLogin();
            return;
        }

        StringBuffer sb = new StringBuffer("<menu(g:a)(b)>");
        sb.append("选线列表:");
        // Call this before the loop: it also rewrites lineCodes in sorted order, so
        // lineCodes.charAt(k) matches lineNums[k]. For example, "312" becomes "123" with lines [2,
        // 3, 1].
        int[] lineNums = MenuView.sortLineIndices();
        for (int k = 0; k < lineCodes.length(); k++) {
            // Each status char must be '0'-'4', since it indexes both statusKeys and statusLabels.
            // The ESC-prefixed command is sent unchanged by selectItem, because this menu has a
            // back button.
            sb.append("|[\u001bselectLine" + lineNums[k] + "]\u001b"
                    + statusKeys[lineCodes.charAt(k) - '0']
                    + lineNums[k] + "线("
                    + statusLabels[lineCodes.charAt(k) - '0'] + ")");
        }
        sb.append("|[\u001bupdateLine]刷新各线状态");
        GameView.pendingLines.addElement(sb.toString());
    }

    /**
     * Sort {@link #lineCodes} ascending by char value (status code) using
     * a selection sort.
     *
     * @return the rearranged line numbers (1-based) corresponding to the
     *         sorted lineCodes; may be unchanged if already sorted.
     */
    private static int[] sortLineIndices() {
        // This is a selection sort by status char, with line numbers (1-based) moved alongside.
        // minIdx is only read after it has been set to the minimum's line number.
        char[] codes = lineCodes.toCharArray();
        int[] lines = new int[lineCodes.length()];
        for (int i = 0; i < lines.length; i++)
            lines[i] = (i + 1);

        char minCode;
        int minIdx = 1, l;
        for (int i = 0; i < codes.length; i++) {
            minCode = codes[i];
            l = i;
            for (int m = i + 1; m < codes.length; m++)
                if (codes[m] < minCode) {
                    minIdx = lines[m];
                    minCode = codes[m];
                    l = m;
                }
            if (l != i) {
                char tmp = codes[i];
                codes[i] = codes[l];
                codes[l] = tmp;
                int tmpi = lines[i];
                lines[i] = minIdx;
                lines[l] = tmpi;
            }
        }
        lineCodes = new String(codes);

        return lines;
    }

    /**
     * Parse a {@code <menu(...)...>} command string and build the menu item
     * display list. Handles all tag variants (title, items, group, layout).
     *
     * @param text    the command string (including {@code <menu...>} wrapper)
     * @param isNormal true for the primary menu stack, false for sub-menus
     * @return this menu instance, ready for rendering and input handling
     */
    public MenuView load(String text, boolean isNormal) {
        margin = 20;
        width = GameView.screenWidth - margin * 2 - 10;
        int len = GameMessageScreen.findTagEnd(text);

        char alignChar = 'l';
        noNumbers = false;
        boolean randomShuffle = false;

        int offset = 5;
        // offset starts after "<menu". Each pass moves past the next ')'; when none is left,
        // indexOf gives -1, offset becomes 0 and the loop stops.
        while (offset > 0 && offset < len) {
            if (text.startsWith("(c:", offset)) {
                String raw = text.substring(offset + 3, text.indexOf(')', offset));
                Vector options = new Vector();
                HH.com.util.Tokenizer tk = new HH.com.util.Tokenizer(raw, 0, "|[");
                while (true) {
                    String s = tk.nextToken();
                    if (s == null) break;
                    // Later tokens lost their '[' to the "|[" delimiter; the sub-menu needs it back.
                    options.addElement(options.size() == 0 ? s : "[" + s);
                }
                if (options.size() > 0) {
                    subOptions = new String[options.size()];
                    options.copyInto(subOptions);
                }
            } else if (text.startsWith("(x:", offset)) {
                title = text.substring(offset + 3, text.indexOf(')', offset));
            } else if (text.startsWith("(sel:", offset)) {
                selectedIndex = defaultSelection = Integer.parseInt(text.substring(offset + 5, text.indexOf(")", offset)));
            } else if (text.startsWith("(g:", offset)) {
                groupChar = text.charAt(offset + 3);
            } else if (text.startsWith("(s)", offset)) {
                // 1000 is a marker; after the items are built it is replaced by the widest item's
                // width.
                width = 1000;
                margin = 17;
                mode = 1;
            } else if (text.startsWith("(w)", offset)) {
                mode = 2;
            } else if (text.startsWith("(nonum)", offset)) {
                noNumbers = true;
            } else if (text.startsWith("(ran)", offset)) {
                randomShuffle = true;
            } else if (text.startsWith("(t:", offset)) {
                // The alignment letter is the second character after "(t:". Only 'l', 'c' and 'r'
                // change textX, and only when a title exists.
                alignChar = text.charAt(offset + 4);
            } else if (text.startsWith("(l:", offset)) {
                leftAction = text.substring(offset + 3, text.indexOf(')', offset));
            } else if (text.startsWith("(r:", offset)) {
                rightAction = text.substring(offset + 3, text.indexOf(')', offset));
            } else if (text.startsWith("(c)", offset)) {
                isCancelable = true;
            } else if (text.startsWith("(b)", offset)) {
                hasBackButton = true;
            } else if (text.startsWith("(line:", offset)) {
                lineList = text.substring(offset + 6, text.indexOf(')', offset));
            } else if (text.startsWith("(sel:", offset)) {
                defaultSelection = Integer.parseInt(text.substring(offset + 5, text.indexOf(")", offset)));
            } else {
                text.startsWith("(u", offset);
            }
            offset = text.indexOf(")", offset) + 1;
        }

        // An untagged normal menu starts a fresh menu stack. 'X' is treated as ungrouped but
        // leaves the stack alone. Any other group char records this text so advanceGroup can
        // return to it.
        if (groupChar == 0) {
            if (isNormal) GameView.menuStack.removeAllElements();
        } else if (groupChar == 'X') groupChar = 0;
        else GameView.pushMenu(text, groupChar);
        offset = len + 1;
        int titleEnd;
        if (!text.startsWith("|[", offset)) {
            titleEnd = text.indexOf("|[", offset);
            String titleRaw = text.substring(len + 1, titleEnd);
            // A leading '#' marks a titled menu; the box is later shifted up by the title height.
            if (titleRaw.charAt(0) == '#') {
                titleRaw = titleRaw.substring(1);
                isTitled = true;
            }
            titleItem = RichTextLine.parseLines(titleRaw, titleRaw.length(), width, 16);
            titleHeight = titleItem.getTotalHeight();
            if (titleHeight < 25) titleHeight = 25;
            contentHeight += titleHeight;
            switch (alignChar) {
            case 'l':
                textX = margin + 3;
                break;
            case 'c':
                textX = margin + (width - titleItem.width) / 2;
                break;
            case 'r':
                textX = margin + (width - titleItem.width) - 3;
                break;
            }
        } else {
            titleEnd = offset;
            titleItem = null;
        }
        // The first token keeps its leading '[' while later tokens lose it to the "|[" delimiter.
        // So the '[' before the first ']' gives 1 or 0 at the command extraction below, and both
        // cases read the command up to ']'.
        String itemsRaw = text.substring(titleEnd + 1);
        String[] splitItems = MenuView.splitItems(itemsRaw, "|[");
        items = new RichTextLine[splitItems.length];
        if (randomShuffle) {
            // This only swaps the item at ticks % count with the first item. Numbering is applied
            // afterwards, so numbers follow the swapped order.
            int ri = (GameView.ticks % items.length);
            String picked = splitItems[ri];
            splitItems[ri] = splitItems[0];
            splitItems[0] = picked;
        }
        int itemCount = 0;
        for (int i = 0; i < splitItems.length; i++) {
            int closeBracket = splitItems[i].indexOf(']');
            String itemText = splitItems[i].substring(closeBracket + 1);
            if (noNumbers == false) {
                itemCount++;
                // This "N." prefix is what selectItem strips with indexOf(".") + 1 when it reads
                // the item's label.
                itemText = itemCount + "." + itemText;
            }
            items[i] = RichTextLine.parseWide("" + itemText, itemText.length(), width);
            items[i].label = splitItems[i].substring(splitItems[i].lastIndexOf('[', closeBracket) + 1, closeBracket);
            // An item whose first line holds 0x18 drops its continuation lines; the height below
            // is measured after the cut.
            for (int ci = 0; ci < items[i].encoded.length(); ci++) {
                if (items[i].encoded.charAt(ci) == (char)0x18) {
                    items[i].next = null;
                    break;
                }
            }
            contentHeight += items[i].getTotalHeight();
        }
        top = 10;
        // The box is content plus 30 px, clamped to [60, screenHeight - 20]; for example, content
        // 200 gives bottom 230.
        bottom = contentHeight + 10 + 20;
        if (bottom < 60) bottom = 60;
        if (bottom > GameView.screenHeight - 20) bottom = GameView.screenHeight - 20;
        if (width == 1000) {
            width = items[0].width;
            for (int i = 0; i < items.length; i++) {
                if (width < items[i].width) width = items[i].width;
            }
            // Auto-sized menus sit at the bottom of the screen: with screenHeight 480 and content
            // 100, top is 345 and bottom 450.
            top = GameView.screenHeight - contentHeight - 5 - 30;
            bottom = top + contentHeight + 5;
        }
        for (int i = 0; i < items.length; i++)
            items[i].highlighted = true;
        // Only entries 1 and 3 of the result are drawn. With a back button, the cancel entry
        // carries the ESC back command.
        if (hasBackButton) buttonLabels = GameMessageScreen.splitBracketed("[]{ok}确定", "[\u001bback]{del}返回");
        else buttonLabels = GameMessageScreen.splitBracketed("[]{ok}确定", "[]{del}返回");
        if (subOptions != null) buttonLabels[1] = "操作";
        // Sub-menus are not pushed; they are ticked, touched and drawn through the parent's
        // subMenu field.
        if (isNormal) ScreenBase.push(this);
        if (isTitled) {
            top -= titleHeight;
            bottom -= titleHeight;
        }
        if (mode == 2) {
            littleX = 10;
            littleY = GameView.screenHeight - 116;
        }
        bottom -= 10;

        return this;
    }

    /**
     * Process key input for this menu and any active sub-menu.
     *
     * <p>The sub-menu chain is checked first: cancel closes the open sub-menu
     * and confirm sends the combined command. Button handling includes OK
     * (confirms selection), cancel, left/right keys, and numeric keys 1-9.
     */
    @Override
    public void tick() {
        // Cancel or confirm acts at the first menu in the chain that has a sub-menu open. Only the
        // deepest menu receives the remaining keys. The confirmed command is parent title + parent
        // item command + sub-item command.
        MenuView target = this;
        while (target.subMenu != null) {
            MenuView next = target.subMenu;
            if (HH.com.util.TouchInput.isCancelPressed() || HH.com.util.TouchInput.isBackPressed()) {
                target.subMenu = null;
                return;
            }
            if (HH.com.util.TouchInput.isFirePressed() || HH.com.util.TouchInput.isOkPressed()) {
                GameView.handleCommand(target.title + target.items[target.selectedIndex].label + target.subMenu.items[target.subMenu.selectedIndex].label);
                target.subMenu = null;
                HH.com.util.TouchInput.clearKeys();
                HH.com.util.TouchInput.clearTouch();
                ScreenBase.pop(target);
                return;
            }
            target = next;
        }

        int numberKey = HH.com.util.TouchInput.getNumberKey();

        if (HH.com.util.TouchInput.isCancelPressed() || HH.com.util.TouchInput.isBackPressed()) {
            // Cancel steps back through the menu group unless the menu has (c), or has a back
            // button at group 'a' or ungrouped.
            if (!(target.isCancelable || (target.hasBackButton && target.groupChar <= 'a'))) {
                advanceGroup(target, target.groupChar);
            }
            ScreenBase.pop(target);
            HH.com.util.TouchInput.clearKeys();
            HH.com.util.TouchInput.clearTouch();
            return;
        }
        // Number keys 1-9 pick items 0-8 directly; indexes past the end are ignored by selectItem.
        if (numberKey > 0 && numberKey <= 9) {
            target.selectItem(numberKey - 1);
            if (GameView.stage.visible) {
                GameView.stage.visible = false;
                ScreenBase.pop(GameView.stage.box);
            }
            HH.com.util.TouchInput.clearKeys();
            HH.com.util.TouchInput.clearTouch();
        } else if (HH.com.util.TouchInput.isFirePressed() || HH.com.util.TouchInput.isOkPressed()) {
            HH.com.util.TouchInput.clearKeys();
            HH.com.util.TouchInput.clearTouch();
            if (target.isCancelable) {
                StartScreen.screenState = 0;
                GameView.waitTimer = 60;
            }
            target.selectItem(target.selectedIndex);
            // When the stage is showing, confirming hides it and drops its box.
            if (GameView.stage.visible) {
                GameView.stage.visible = false;
                ScreenBase.pop(GameView.stage.box);
            }
            HH.com.util.TouchInput.clearKeys();
            HH.com.util.TouchInput.clearTouch();
        } else if (HH.com.util.TouchInput.isLeftPressed() || HH.com.util.TouchInput.isLeftAltPressed()) {
            if (target.leftAction != null) {
                GameView.handleCommand(target.leftAction);
                ScreenBase.pop(target);
            }
        } else if (HH.com.util.TouchInput.isRightPressed() || HH.com.util.TouchInput.isRightAltPressed()) {
            if (target.rightAction != null) {
                GameView.handleCommand(target.rightAction);
                ScreenBase.pop(target);
            }
        }
    }

    /**
     * Select a menu item by index and dispatch the corresponding action.
     *
     * <p>Behavior branches on item content:
     * <ul>
     *   <li>If the item text contains a 0x18 marker, either a follow-up menu
     *       or select command is queued from the encoded actions, or, when the
     *       menu has sub-options, a sub-menu with those options is opened.</li>
     *   <li>If the menu has a back button, a command starting with '1' picks
     *       a server (logging in or showing the line selector), and commands
     *       starting with 0x1b or 0x1c are sent as they are.</li>
     *   <li>Otherwise executes the item's command string via handleCommand.</li>
     * </ul>
     *
     * @param index the zero-based index into {@link #items}
     */
    public void selectItem(int index) {
        if (index >= 0 && index < items.length) {
            defaultSelection = selectedIndex = index;
            RichTextLine item = items[defaultSelection];
            // A 0x18 marker means the item opens a follow-up menu, a select command or a
            // sub-option menu. If the first line lacks it, continuation lines are searched, and a
            // marker at their position 0 is not counted.
            int si = item.encoded.indexOf((char)0x18);
            RichTextLine subItem;
            if (si < 0) {
                subItem = item;
                while (subItem.next != null) {
                    subItem = subItem.next;
                    si = subItem.encoded.indexOf((char)0x18);
                    if (si > 0) {
                        break;
                    }
                }
            } else {
                subItem = item;
            }
            if (si > 0) {
                if (subOptions == null) {
                    RichTextLine lineNode;
                    // Joins the continuation lines into the first line's encoded text so the
                    // label, marker and actions can be read as one string.
                    for (lineNode = item; lineNode.next != null; lineNode = lineNode.next) {
                        item.encoded += lineNode.next.encoded;
                    }
                    si = item.encoded.indexOf((char)0x18);
                    if (item.encoded.charAt(si + 1) != 's') {
                        StringBuffer sb;
                        sb = new StringBuffer("<menu");
                        // The follow-up menu is placed one group level deeper than this one, so
                        // cancelling it returns here.
                        if (groupChar >= 'a') {
                            sb.append("(g:");
                            sb.append((char)(groupChar + 1));
                            sb.append(")");
                        }

                        sb.append(">");
                        sb.append(item.encoded.substring(noNumbers ? 0 : item.encoded.indexOf(".") + 1, si));
                        if (item.encoded.indexOf(";", si + 1) < 0) {
                            item.encoded.length();
                        }
                        String[] dynItem = HH.com.util.Tokenizer.split(item.encoded.substring(si + 1), ";");
                        for (int i = 0; i < dynItem.length; i++) {
                            if (dynItem[i].length() > 0) {
                                // actionChar is read before trimming. Entries not starting with
                                // 'a'-'r' are "[cmd]label" pairs. Other entries are runs of
                                // single-letter actions, named from prefs or else from
                                // actionNames[c - 'a'].
                                char actionChar = dynItem[i].charAt(0);
                                dynItem[i] = dynItem[i].trim();
                                if (actionChar < 'a' || actionChar >= 's') {
                                    String itemStr = dynItem[i];
                                    int bracketPos = itemStr.indexOf("]");
                                    sb.append("|[");
                                    if (title != null) sb.append(title);
                                    sb.append(item.label);
                                    sb.append(" ");
                                    sb.append(itemStr.substring(1, bracketPos));
                                    sb.append("]");
                                    sb.append(itemStr.substring(bracketPos + 1));
                                } else {
                                    for (int m = 0; m < dynItem[i].length(); m++) {
                                        char c = dynItem[i].charAt(m);
                                        String name = (String)GameView.prefs.get("" + c);
                                        if (name == null || name.equals("")) name = HH.com.util.ResourceCache.actionNames[c - 'a'];
                                        sb.append("|[");
                                        if (title != null) sb.append(title);
                                        sb.append(item.label);
                                        sb.append(" ");
                                        sb.append(c);
                                        sb.append("]");
                                        sb.append(name);
                                    }
                                }
                            }
                        }
                        GameView.pendingLines.addElement(sb.toString());
                    } else {
                        int pipe = item.encoded.indexOf("|", si + 2);
                        String target;
                        if (pipe == -1) {
                            target = item.encoded.substring(si + 2).trim();
                        } else {
                            target = item.encoded.substring(si + 2, pipe);
                        }
                        String cmd = "<r>select" + target + ",";
                        if (title != null) cmd = cmd + title;
                        cmd = cmd + item.label;
                        GameView.pendingLines.addElement(cmd);
                    }
                    ScreenBase.pop(this);
                    return;
                } else {
                    StringBuffer sb = new StringBuffer("<menu(s)(nonum)>");
                    // 'z' lists every sub-option. Otherwise each char picks one: '0'-'9' map to
                    // 0-9 and 'a'-'z' to 10-35, so "02b" gives options 0, 2 and 11.
                    if (subItem.encoded.charAt(si + 1) == 'z') {
                        for (int i = 0; i < subOptions.length; i++) {
                            sb.append('|');
                            sb.append(subOptions[i]);
                        }
                    } else {
                        // Each following char picks a sub-option: '0'-'9' then 'a'-'z'
                        for (int i = si + 1; i < subItem.encoded.length(); i++) {
                            int code = subItem.encoded.charAt(i);
                            char sc;
                            if (code >= 'a') {
                                sc = (char)((code - 'a') + 10);
                            } else sc = (char)(code - '0');
                            if (sc >= 0 && sc < 36) {
                                sb.append('|');
                                sb.append(subOptions[sc]);
                            }
                        }
                    }
                    // isNormal is false, so the menu stack is not cleared and the sub-menu is not
                    // pushed as a screen.
                    subMenu = (new MenuView()).load(sb.toString(), false);
                    subMenu.parentMenu = this;
                    return;
                }
            }
            if (hasBackButton) {
                // In back-button menus, a command starting with '1' is a server entry with its
                // address after the '1'. Its line codes are the comma-separated group at the same
                // index in lineList. A lone "0" means there is no line to pick, so login starts at
                // once.
                if (item.label.charAt(0) == '1') {
                    GameView.serverAddress = item.label.substring(1);
                    lineCodes = HH.com.util.Tokenizer.split(MenuView.lineList, ",")[defaultSelection];
                    StartScreen.serverName = item.encoded.substring(item.encoded.indexOf(".") + 1).trim();
                    if (lineCodes.length() == 1 && lineCodes.charAt(0) == '0') {
                        GameView.lastServerId = title;
                        GameView.loginTimer = 133;
                        GameView.sendLogin();
                    } else {
                        showLineSelector();
                    }
                    ScreenBase.pop(this);
                } else if (item.label.charAt(0) == '\u001c' || item.label.charAt(0) == '\u001b') {
                    GameView.handleCommand(item.label);
                    ScreenBase.pop(this);
                }
            } else {
                String cmd;
                // As a sub-menu, the command combines the parent title, the parent's selected item
                // and this menu's selectedIndex item, and both menus close.
                if (parentMenu != null) {
                    cmd = parentMenu.title + parentMenu.items[parentMenu.selectedIndex].label + items[selectedIndex].label;
                    ScreenBase.pop(parentMenu);
                    parentMenu.subMenu = null;
                    parentMenu = null;
                } else cmd = title + item.label;
                // An empty command is not dispatched.
                if (cmd.length() > 0) GameView.handleCommand(cmd);
                subMenu = null;
                ScreenBase.pop(this);
            }
        }
    }

    /**
     * Render the menu: background, panel, title, items, and then any open
     * sub-menu on top. In "little" mode (mode == 2), only the small panel
     * with its two rows is drawn.
     */
    @Override
    public void render(Canvas g, Paint paint) {
        MenuView current = this;
        while (true) {
            // Little mode draws only its panel and returns, so no sub-menu is drawn over it.
            if (current.mode == 2) {
                int x = current.littleX;
                int y = current.littleY;
                int sel = current.littleSelection;
                g.drawBitmap(HH.com.util.ResourceCache.loadBitmap("littlemenu"), x, y, paint);
                g.drawBitmap(HH.com.util.ResourceCache.loadBitmap("littlebar"), x + 3, y + 5 + sel * 33, paint);
                Bitmap word;
                if (sel == 0) {
                    g.save();
                    // The littleword bitmap holds 18 px strips drawn through a 77x18 clip, and
                    // rows are 33 px apart. Row 0 shows strip 0 when selected and strip 1
                    // otherwise; row 1 shows strip 2 when selected and strip 3 otherwise.
                    g.clipRect(x + 20, y + 7, x + 20 + 77, y + 7 + 18);
                    g.drawBitmap(HH.com.util.ResourceCache.loadBitmap("littleword"), x + 20, y + 7, paint);
                    g.restore();
                    g.save();
                    g.clipRect(x + 20, y + 7 + 33, x + 20 + 77, y + 7 + 33 + 18);
                    word = HH.com.util.ResourceCache.loadBitmap("littleword");
                    g.drawBitmap(word, x + 20, y + 7 + 33 - 54, paint);
                    g.restore();
                } else if (sel == 1) {
                    g.save();
                    g.clipRect(x + 20, y + 7, x + 20 + 77, y + 7 + 18);
                    g.drawBitmap(HH.com.util.ResourceCache.loadBitmap("littleword"), x + 20, (y + 7) - 18, paint);
                    g.restore();
                    g.save();
                    g.clipRect(x + 20, y + 7 + 33, x + 20 + 77, y + 7 + 33 + 18);
                    word = HH.com.util.ResourceCache.loadBitmap("littleword");
                    g.drawBitmap(word, x + 20, y + 7 + 33 - 36, paint);
                    g.restore();
                }
                return;
            }
            // The map backdrop is drawn only in default mode.
            if (HH.com.map.MapScene.mapBitmap != null && current.mode < 0) {
                g.drawBitmap(HH.com.map.MapScene.mapBitmap, 0, 0, paint);
            }
            if (current.top > 10) {
                HH.com.util.IconDrawer.drawPlainPanel(g, paint, 0, current.top - 9, current.width + current.margin + 17, current.bottom - current.top + 20, "rect2");
            } else if (current.isTitled) {
                HH.com.util.IconDrawer.drawTitledPanel(g, paint, (int)(current.top - 10 + current.titleHeight), GameView.screenWidth, current.bottom - current.top + 20, "rect2", 1);
            } else {
                HH.com.util.IconDrawer.drawTitledPanel(g, paint, current.top - 7, GameView.screenWidth, current.bottom - current.top + 20, "rect2", 1);
            }
            if (current.titleItem != null) {
                if (current.isTitled) {
                    current.titleItem.drawClipped(g, -1, current.textX, (int)(current.top + current.titleHeight + (current.contentHeight - current.titleHeight)), (int)(current.bottom + current.titleHeight + (current.contentHeight - current.titleHeight)));
                } else {
                    current.titleItem.drawClipped(g, -1, current.textX, current.top, current.bottom);
                }
            }
            float itemY = current.top + current.titleHeight;
            // Eases 20 px per frame without overshooting: from offset 0 to target -50 it goes -20,
            // -40, -50.
            if (current.scrollOffset != current.scrollTarget) {
                if (current.scrollOffset > current.scrollTarget) {
                    current.scrollOffset -= 20;
                    if (current.scrollOffset < current.scrollTarget) current.scrollOffset = current.scrollTarget;
                } else {
                    current.scrollOffset += 20;
                    if (current.scrollOffset > current.scrollTarget) current.scrollOffset = current.scrollTarget;
                }
                int y = 0;
                int lineY = -1, lineBottom = -1;
                // Finds the selected row's top and bottom while scrolling. The selection moves one
                // row per frame to stay in view.
                for (int i = 0; i <= current.selectedIndex; i++) {
                    lineY = (int)(current.scrollOffset + y + current.titleHeight);
                    lineBottom = (int)(current.scrollOffset + y + (int)current.items[i].getTotalHeight() + current.titleHeight);
                    if (current.isTitled) {
                        lineY -= current.titleHeight;
                        lineBottom -= current.titleHeight;
                    }
                    y += (int)current.items[i].getTotalHeight();
                }
                // Keep the selection inside the visible area while scrolling
                if (lineY < 0) {
                    if (current.selectedIndex < current.items.length - 1)
                        ++current.selectedIndex;
                } else if (lineBottom > current.bottom && current.selectedIndex > 0) --current.selectedIndex;
            }
            g.save();
            // The clip starts 3 px below the title so scrolled rows never cover it.
            g.clipRect(0, current.top + current.titleHeight + 3, GameView.screenWidth, current.bottom);
            paint.setColor(0xFFA98ECE);
            for (int i = 0; i < current.items.length; i++) {
                if (current.top > 10) {
                    HH.com.util.IconDrawer.drawPlainPanel(g, paint, current.margin - 10, (int)itemY + current.scrollOffset, current.width + current.margin, (int)current.items[i].getTotalHeight(), "");
                    // The highlight is inset 10 px from the row's top and bottom.
                    if (current.selectedIndex == i) g.drawRect(current.margin, current.scrollOffset + (10.0F + itemY), current.width + current.margin, current.scrollOffset + ((int)current.items[i].getTotalHeight() + itemY - 10.0F), paint);
                } else {
                    HH.com.util.IconDrawer.drawPlainPanel(g, paint, current.margin - 10, (int)itemY + current.scrollOffset, GameView.screenWidth - current.margin, (int)current.items[i].getTotalHeight(), "");
                    if (current.selectedIndex == i) g.drawRect(current.margin, current.scrollOffset + (10.0F + itemY), GameView.screenWidth - current.margin, current.scrollOffset + ((int)current.items[i].getTotalHeight() + itemY - 10.0F), paint);
                }
                current.items[i].draw(g, 48, current.margin, (int)(current.scrollOffset + itemY));
                itemY += current.items[i].getTotalHeight();
            }
            g.restore();
            if (current.buttonLabels != null) {
                HH.com.util.TextRenderer.drawSoftKeys(g, paint, current.buttonLabels[1], current.buttonLabels[3]);
            }
            if (current.subMenu == null) {
                return;
            }
            MenuView next = current.subMenu;
            current = next;
        }
    }

    /**
     * Handle touch input for this menu: scroll, item selection, button
     * activation, and sub-menu input forwarding. When the little menu is
     * displayed (mode 2) a separate input path is used.
     */
    @Override
    public void reset() {
        // Tapping the lower half picks row 1 and the upper half row 0. Tapping a row that is
        // already selected runs its command.
        if (mode == 2) {
            if (HH.com.util.TouchInput.isTapped(littleX, littleY, HH.com.util.ResourceCache.loadBitmap("littlemenu").getWidth(), HH.com.util.ResourceCache.loadBitmap("littlemenu").getHeight())) {
                if (HH.com.util.TouchInput.touchY > littleY + HH.com.util.ResourceCache.loadBitmap("littlemenu").getHeight() / 2) {
                    if (littleSelection == 1) {
                        GameView.handleCommand(items[littleSelection].label);
                        HH.com.util.TouchInput.clearTouch();
                        HH.com.util.TouchInput.clearKeys();
                        ScreenBase.pop(this);
                    } else littleSelection = 1;
                } else {
                    if (littleSelection == 0) {
                        GameView.handleCommand(items[littleSelection].label);
                        HH.com.util.TouchInput.clearTouch();
                        HH.com.util.TouchInput.clearKeys();
                        ScreenBase.pop(this);
                    } else littleSelection = 0;
                    
                }
                HH.com.util.TouchInput.clearTouch();
                HH.com.util.TouchInput.clearKeys();
            }
            if (HH.com.util.TouchInput.isOkTouched()) {
                GameView.logMessage(items[littleSelection].label + "");
                GameView.handleCommand(items[littleSelection].label);
                HH.com.util.TouchInput.clearTouch();
                HH.com.util.TouchInput.clearKeys();
                ScreenBase.pop(this);
            }
            if (HH.com.util.TouchInput.isCancelTouched()) {
                GameView.handleCommand("?");
                HH.com.util.TouchInput.clearTouch();
                HH.com.util.TouchInput.clearKeys();
                ScreenBase.pop(this);
            }
            HH.com.util.TouchInput.clearTouch();
            HH.com.util.TouchInput.clearKeys();
            return;
        }
        // While a sub-menu is open, OK and cancel are handled here; other touches go to the
        // sub-menu.
        if (subMenu != null) {
            if (HH.com.util.TouchInput.isCancelTouched()) {
                subMenu = null;
                HH.com.util.TouchInput.clearTouch();
            } else if (HH.com.util.TouchInput.isOkTouched()) {
                GameView.handleCommand(title + items[selectedIndex].label + subMenu.items[subMenu.selectedIndex].label);
                subMenu = null;
                HH.com.util.TouchInput.clearTouch();
                ScreenBase.pop(this);
            } else subMenu.reset();
            HH.com.util.TouchInput.clearTouch();
            return;
        }
        if (HH.com.util.TouchInput.isOkTouched()) {
            HH.com.util.TouchInput.clearTouch();
            selectItem(selectedIndex);
            if (GameView.stage.visible) {
                GameView.stage.visible = false;
                ScreenBase.pop(GameView.stage.box);
            }
        } else if (HH.com.util.TouchInput.isCancelTouched()) {
            HH.com.util.TouchInput.clearTouch();
            if (isCancelable || (hasBackButton && groupChar <= 'a')) {
                ScreenBase.pop(this);
            } else {
                advanceGroup(this, groupChar);
                ScreenBase.pop(this);
            }
        } else if (!HH.com.util.TouchInput.isDraggedIn(margin, (int)(top + titleHeight), margin + width, bottom)) {
            if (HH.com.util.TouchInput.isTapped(margin, top + titleHeight, GameView.screenWidth - margin, bottom - 10)) {
                if (scrollTarget == scrollOffset) {
                    if (itemIndexAt(HH.com.util.TouchInput.touchY) == selectedIndex) {
                        selectItem(selectedIndex);
                        if (GameView.stage.visible) {
                            GameView.stage.visible = false;
                            ScreenBase.pop(GameView.stage.box);
                        }
                    } else selectedIndex = itemIndexAt(HH.com.util.TouchInput.touchY);
                } else scrollTarget = scrollOffset;
                HH.com.util.TouchInput.clearTouch();
            }
        } else {
            if (HH.com.util.TouchInput.getSwipeUp() != 0) {
                // Scrolls a page (visible height - title - 40, or 20 if that is not positive),
                // clamped so the content end meets the box bottom. With height 300, title 25 and
                // content 800, the target goes 0, -235, -470, then -500.
                if (contentHeight + scrollTarget > bottom - top) {
                    if (scrollTarget == scrollOffset) {
                        if (bottom - top - titleHeight - 40 > 0) scrollTarget -= bottom - top - titleHeight - 40;
                        else scrollTarget -= 20;
                    }
                    if (contentHeight + scrollTarget < bottom - top) scrollTarget = -(contentHeight - (bottom - top));
                }
                // At the limit the offset is pushed 60 px past the target, and render eases it
                // back for a bounce.
                if (scrollTarget == scrollOffset) scrollOffset -= 60;
            }
            if (HH.com.util.TouchInput.getSwipeDown() != 0) {
                if (scrollTarget < 0) {
                    if (scrollTarget == scrollOffset) {
                        if (bottom - top - titleHeight - 40 > 0) scrollTarget += bottom - top - titleHeight - 40;
                        else scrollTarget += 20;
                    }
                    // The target never goes above 0, the top of the list.
                    if (scrollTarget > 0) scrollTarget = 0;
                }
                if (scrollTarget == scrollOffset) scrollOffset += 60;
            }
            HH.com.util.TouchInput.clearTouch();
        }
        HH.com.util.TouchInput.clearTouch();
    }
}
