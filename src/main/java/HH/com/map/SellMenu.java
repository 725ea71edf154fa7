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
    public final byte parseLine(String paramString) {
        byte b = 1;
        if (paramString.startsWith("sellsure")) {
            GameView.handleCommand(this.sellResult);
            GameView.stage.activeMenu = null;
        } else {
            if (paramString.startsWith("sellback")) {
                ScreenBase.push(this.itemList);
            } else {
                if (paramString.startsWith("sells ")) {
                    if (paramString.equals("sells ?")) {
                        ScreenBase.pop(this.itemList);
                        GameView.stage.activeMenu = null;
                    } else {
                        int itemId;// 要出售的物品标识
                        char quantityType = paramString.charAt(paramString
                                .length() - 1);
                        itemId = Integer.parseInt(paramString.substring(6,
                                paramString.lastIndexOf(' ')));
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

                else if (paramString.startsWith("selln ")) {
                    int itemId;
                    int sellCount;
                    int k = paramString.lastIndexOf(' ');
                    itemId = Integer.parseInt(paramString.substring(6, k));

                    if ((k < paramString.length() - 1 && (!paramString
                            .endsWith("back")))) {
                        sellCount = Integer.parseInt(paramString.substring(k + 1));
                        quantityTyped = true;
                        setSellCount(itemId, sellCount);
                    } else {
                        ScreenBase.push(this.itemList);
                    }
                } else if (!paramString.startsWith("sell")) {
                    b = 0;
                }
            }
        }
        return b;
    }

    @Override
    public final byte parseAll(Vector paramVector) {
        return (byte) 0;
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
    public final void parseMenu(String paramString) {
        int j = paramString.indexOf(">");
        int i = 5;
        while (i > 0 && i < j) {
            if (paramString.startsWith("(x:", i)) {
                this.shopText = paramString.substring(i + 3,
                        paramString.indexOf(')', i));
            } else if (paramString.startsWith("(c:", i)) {
                this.commandText = paramString.substring(i, paramString
                        .indexOf(')', i) + 1);
            }
            i = paramString.indexOf(")", i) + 1;
        }

        if (this.commandText != null) {
            paramString = "<menu(x:" + (char) 27 + "sells )"
                    + this.commandText + ">"
                    + paramString.substring(j + 1);
            this.itemList = new MenuView();
            this.itemList.Load(paramString, true);

            int k = this.itemList.items.length;

            this.slotIds = new int[k];
            this.slotCounts = new int[k];

            for (i = 0; i < k; i++) {
                RichTextLine localRichTextLine = this.itemList.items[i];
                int m = localRichTextLine.encoded.indexOf('.') + 1;
                localRichTextLine.encoded = new StringBuilder(
                        String.valueOf(localRichTextLine.encoded.substring(0, m)))
                        .append(localRichTextLine.encoded.substring(m))
                        .append((char) 24).append('z').toString();
                localRichTextLine.width += 16;
                localRichTextLine.encoded = new StringBuilder(
                        String.valueOf(localRichTextLine.encoded.substring(0, m)))
                        .append(localRichTextLine.encoded.substring(m))
                        .append((char) 24).append('z').toString();
                this.slotIds[i] = Integer.parseInt(localRichTextLine.label);
            }
        }

        if (this.shopText == null)
            this.shopText = "sell ";
    }
}
