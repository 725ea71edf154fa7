package HH.com.map;

import HH.com.main.GameView;
import HH.com.main.MenuView;
import HH.com.main.RichTextLine;
import HH.com.main.ScreenBase;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Vector;

/** 出售物品对话框 */
public final class SellMenu extends ScreenBase {
    private boolean quantityTyped;
    /** 列出物品的菜单 */
    private MenuView itemList;
    /** 显示在出售物品对话框上方的文字 */
    private String shopText;
    private String commandText;
    /** 用来存放要出售的物品的编号和个数 */
    private String sellResult;
    /** 用来存放要出售的物品编号 */
    private int[] slotIds;
    /** 用来存放要出售的物品个数 */
    private int[] slotCounts;
    /** 设置要出售的道具的个数。若 销售个数==-1 表示销售全部，==0表示不销售 */
    private void setSellCount(int itemId, int quantity) {
        if ((quantityTyped) && (quantity == 0)) {
            GameView.pendingLines.addElement("<pmg>输入数量不能为0，请重新输入！");
        } else {
            // 在物品中找到要销量的物品
            for (int i = 0; i < slotIds.length; i++) {
                if (itemId == slotIds[i]) {
                    this.slotCounts[i] = quantity;
                    RichTextLine l = this.itemList.items[i];
                    int j = l.encoded.indexOf('.') + 1;
                    if (quantity == 0) {
                        if ((l.encoded.indexOf("\t\u0001") > 0)
                                || (l.encoded.indexOf("\t\09") > 0)) {
                            l.encoded = (l.encoded.substring(0, j) + l.encoded
                                    .substring(j + 5));
                        }
                        l.encoded = (l.encoded.substring(0, j) + "\t\u000135\t" + l.encoded
                                .substring(j));
                    } else {
                        if ((l.encoded.indexOf("\t\u0001") > 0)
                                || (l.encoded.indexOf("\t\09") > 0)) {
                            l.encoded = (l.encoded.substring(0, j) + l.encoded
                                    .substring(j + 5));
                        }
                        l.encoded = (l.encoded.substring(0, j) + "\t\u000134\t" + l.encoded
                                .substring(j));
                    }
                    break;
                }
            }
        }
        ScreenBase.push(this.itemList);
    }
    /** 销售信息等拼凑完成 */
    private void showSellConfirm() {
        StringBuffer msg = new StringBuffer();// 要出售的物品
        if (shopText.indexOf("yinhang") != -1) {
            msg.append("<pmg(c:["
                    + (char) 27
                    + "sellsure]{ok}确定|["
                    + (char) 27
                    + "sellback]{del}返回)>您要存储以下物品:"
                    + (char) 26);
        } else {
            msg
                    .append("<pmg(c:["
                            + (char) 27
                            + "sellsure]{ok}确定|["
                            + (char) 27
                            + "sellback]{del}返回)>您要卖出以下物品:"
                            + (char) 26);
        }
        StringBuffer itemsToSell = new StringBuffer(shopText);

        int cnt = 0;// 出售物品

        for (int i = 0; i < this.slotIds.length; i++) {
            if (slotCounts[i] == 0)
                continue;

            for (RichTextLine l = this.itemList.items[i]; l != null; l = l.next) {
                int j = l.encoded.indexOf((char) 24);
                if (j > 0) {
                    msg.append(l.encoded.substring(0, j));
                } else {
                    msg.append(l.encoded);
                }
            }

            msg.append(" ");
            if (slotCounts[i] < 0) {
                msg.append("全部");
            } else {
                msg.append(slotCounts[i]);
            }
            msg.append((char) 26);
            itemsToSell.append(slotIds[i]);
            itemsToSell.append(',');
            itemsToSell.append(slotCounts[i]);
            itemsToSell.append(';');
            cnt++;
        }

        if (cnt == 0) {
            msg.delete(0, msg.length());
            msg.append("<pmg(c:["
                    + (char) 27
                    + "sellsure]{ok}确定|["
                    + (char) 27
                    + "sellback]{del}返回)>您选择物品的数量为0,请重新选择");
        }
        GameView.pendingLines.addElement(msg.toString());
        itemsToSell.deleteCharAt(itemsToSell.length() - 1);
        this.sellResult = itemsToSell.toString();
    }

    @Override
    public final byte parseLine(String line) {
        byte result = 1;
        if (line.startsWith("sellsure")) {
            GameView.handleCommand(this.sellResult);
            GameView.stage.activeMenu = null;
        } else {
            if (line.startsWith("sellback")) {
                ScreenBase.push(this.itemList);
            } else {
                if (line.startsWith("sells ")) {
                    if (line.equals("sells ?")) {
                        ScreenBase.pop(this.itemList);
                        GameView.stage.activeMenu = null;
                    } else {
                        int itemId;// 要出售的物品标识
                        char quantityType = line.charAt(line
                                .length() - 1);
                        itemId = Integer.parseInt(line.substring(6,
                                line.lastIndexOf(' ')));
                        if (quantityType == 'a') {
                            quantityTyped = false;
                            setSellCount(itemId, -1);
                        } else if (quantityType == 'n') {
                            GameView.pendingLines
                                    .addElement("<input(num)(x:"
                                            + (char) 27
                                            + "sell"
                                            + 'n'
                                            + ' '
                                            + itemId
                                            + ' '
                                            + ")>请输入数量：");
                        } else if (quantityType == 'x') {
                            quantityTyped = false;
                            setSellCount(itemId, 0);
                        } else {
                            if (quantityType == 'o') {
                                showSellConfirm();
                            }
                        }
                    }
                }

                else if (line.startsWith("selln ")) {
                    int itemId;
                    int sellCount;
                    int k = line.lastIndexOf(' ');
                    itemId = Integer.parseInt(line.substring(6, k));

                    if ((k < line.length() - 1 && (!line
                            .endsWith("back")))) {
                        sellCount = Integer.parseInt(line.substring(k + 1));
                        quantityTyped = true;
                        setSellCount(itemId, sellCount);
                    } else {
                        ScreenBase.push(this.itemList);
                    }
                } else if (!line.startsWith("sell")) {
                    result = 0;
                }
            }
        }
        return result;
    }

    @Override
    public final byte parseAll(Vector lines) {
        return 0;
    }

    @Override
    public final void tick() {
    }

    @Override
    public final void render(Canvas g, Paint paint) {
    }

    @Override
    public final void reset() {
    }
    // 解析(x:...)和(c:...)标签，并生成物品列表菜单
    public final void parseMenu(String line) {
        int tagEnd = line.indexOf(">");
        int i = 5;
        while (i > 0 && i < tagEnd) {
            if (line.startsWith("(x:", i)) {
                this.shopText = line.substring(i + 3,
                        line.indexOf(')', i));
            } else if (line.startsWith("(c:", i)) {
                this.commandText = line.substring(i, line
                        .indexOf(')', i) + 1);
            }
            i = line.indexOf(")", i) + 1;
        }

        if (this.commandText != null) {
            line = "<menu(x:" + (char) 27 + "sells )"
                    + this.commandText + ">"
                    + line.substring(tagEnd + 1);
            this.itemList = new MenuView();
            this.itemList.load(line, true);

            int count = this.itemList.items.length;

            this.slotIds = new int[count];
            this.slotCounts = new int[count];

            for (i = 0; i < count; i++) {
                RichTextLine item = this.itemList.items[i];
                int textStart = item.encoded.indexOf('.') + 1;
                item.encoded = new StringBuilder(
                        String.valueOf(item.encoded.substring(0, textStart)))
                        .append(item.encoded.substring(textStart))
                        .append((char) 24).append('z').toString();
                item.width += 16;
                item.encoded = new StringBuilder(
                        String.valueOf(item.encoded.substring(0, textStart)))
                        .append(item.encoded.substring(textStart))
                        .append((char) 24).append('z').toString();
                this.slotIds[i] = Integer.parseInt(item.label);
            }
        }

        if (this.shopText == null)
            this.shopText = "sell ";
    }
}
