/*
 * The base for all screen widgets. It holds the bounds, a name, a command prefix and an ordered
 * child list, and leaves drawing, touch handling and click reaction to subclasses. addChild links
 * each child both ways, so a child can report to its parent through onChildClick. Static helpers
 * turn button ids into label text, taken from a built-in table or from labels loaded out of the
 * local database. Another helper builds the " k" suffix that dialogs append to their command
 * prefix.
 */
package HH.com.widget;

import HH.com.main.GameView;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import java.util.Hashtable;
import java.util.Vector;

public abstract class Widget {
	public String name;

	public String type;

	/**
	 * Command prefix that subclasses set in configure and put in front of each command they send.
	 */
	public String prefix;

	public int width;

	public int height;

	public int y;

	public int x;

	public String text = "";

	public String subtext = "";

	public Widget parent;

	/**
	 * Holds Widget objects only; each read casts them back from the raw Vector.
	 */
	public Vector children = new Vector();

	/**
	 * The index is the button id passed to buttonLabel.
	 */
	private static String[] buttonLabels = new String[] { "确定",
		"返回",
		"取消",
		"开始挂机",
		"停止挂机",
		"技能挂机",
		"副官挂机",
		"训练场", 
		"设置挂机", 
		"高级训练场（推荐）", 
		"普通训练场", 
		"开始训练", 
		"装备", 
		"属性", 
		"心法", 
		"称号", 
		"成就", 
		"试穿", 
		"卸除", 
		"基本", 
		"战斗", 
		"社会", 
		"海战", 
		"设置", 
		"升级", 
		"当前称号", 
		"成就称号", 
		"剧情称号", 
		"活动称号", 
		"其他称号", 
		"查看", 
		"武器装备", 
		"辅助物品", 
		"强化物品", 
		"材料物品", 
		"任务物品", 
		"随从物品",
		"给人", 
		"丢弃", 
		"使用", 
		"合成", 
		"自己使用", 
		"副官使用", 
		"饮用", 
		"打开宝箱", 
		"背包扩充", 
		"吸收人物", 	
		"吸收副官", 
		"吸收坐骑", 
		"阅读", 
		"兑换银币", 	
		"砸开彩蛋", 
		"合成弹珠", 
		"合鱼泡帽", 
		"换洗髓丹", 
		"副官", 
		"坐骑", 
		"恶魔契约", 
		"查看属性", 
		"设置跟随", 
		"查看技能", 
		"设置参战", 
		"使用道具", 
		"设置职位", 
		"解雇副官", 
		"升级", 
		"融合", 
		"解雇", 
		"自动寻路", 
		"放弃任务", 
		"当前任务", 
		"可接任务", 
		"定时任务", 
		"每日任务", 
		"飞行", 
		"购买", 
		"热卖道具", 
		"辅助道具", 
		"装备强化", 
		"副官强化", 
		"坐骑道具", 
		"时装", 
		"元宝充值", 
		"金币充值", 
		"绑定手机", 
		"暂不绑定", 
		"兑换", 
		"排行类型", 
		"游戏好友", 
		"黑名单", 
		"寻找朋友", 
		"发送消息", 
		"查看资料", 
		"去好友处", 
		"使用物品", 
		"拉黑名单", 
		"删除好友", 
		"详细信息", 
		"加为好友", 
		"查看信息", 
		"输入名称", 	
		"删黑名单", 
		"加黑名单", 
		"银币单价", 
		"元宝单价", 
		"取消出售", 
		"开始摆摊", 
		"摊位改名", 
		"取消摆摊", 
		"买一个", 
		"买多个", 
		"查看物品", 
		"加好友", 
		"留言", 
		"结婚", 
		"师徒", 
		"结拜", 
		"更换", 
		"互动", 
		"参与聊天", 
		"互",	
		"线",	
		"队",	
		"区",	
		"私",	
		"团",	
		"系",	
		"客",	
		"查看队员", 
		"队伍聊天", 
		"解散队伍", 
		"取消跟随", 
		"取消参战", 
		"取消职位", 
		"骑乘", 
		"取消骑乘", 
		"开除出队", 
		"离开队伍", 
		"申请入团", 
		"邀请入团" };

	public abstract void draw(Canvas canvas, Paint paint);

	public final void addChild(Widget child) {
		// Sets the back link that subclasses use to report clicks upward.
		child.parent = this;
		children.add(child);
	}

	public final void drawChildren(Canvas canvas, Paint paint) {
		// Children are drawn in insertion order, so a later child paints over an earlier one.
		for (int i = 0; i < children.size(); i++) {
			((Widget) children.elementAt(i)).draw(canvas, paint);
		}
	}

	protected final boolean containsPoint(int x, int y) {
		// The range is half-open: with x=10 and width 5, columns 10 to 14 are inside and 15 is
		// not.
		return (x >= this.x) && (x < this.x + width) && (y >= this.y)
				&& (y < this.y + height);
	}

	protected final boolean containsPoints(int x1, int y1, int x2, int y2) {
		// Both the start point and the end point of a gesture must fall inside.
		return containsPoint(x1, y1) && containsPoint(x2, y2);
	}

	public abstract void onChildClick(Widget child);

	public abstract boolean handleTouch(int x1, int y1, int x2, int y2, int action);

	protected final boolean touchChildren(int x1, int y1, int x2, int y2, int action) {
		// Children are asked in insertion order, the reverse of drawing order, and the first one
		// that returns true ends the loop.
		for (int i = 0; i < children.size(); i++) {
			Widget child = (Widget) children.elementAt(i);
			if (child.handleTouch(x1, y1, x2, y2, action))
				return true;
		}
		return false;
	}

	/**
	 * Ids 0 to 139 come from the built-in table. Higher ids are looked up in customLabels, so 200
	 * reads key "btn200" and gives null if that key was never loaded.
	 */
	public static String buttonLabel(int id) {
		// A negative id fails on the array lookup; ConfirmDialog tests for -1 before calling.
		if (id < buttonLabels.length)
			return buttonLabels[id];
		else
			return (String) Widget.customLabels.get("btn" + id);
	}

	/**
	 * Shared by every widget and filled by loadButtonLabels, with keys such as "btn200".
	 */
	public static Hashtable customLabels = new Hashtable();

	/**
	 * Searches only direct children and returns the first one with the name, or null. Children
	 * without a name are passed over.
	 */
	public final Widget findChild(String name) {
		for (int i = 0; i < children.size(); i++) {
			Widget child = (Widget) children.elementAt(i);
			if (name.equals(child.name))
				return child;
		}
		return null;
	}

	/**
	 * 从本地数据库的RMS表中读取以btn开头的自定义按钮文字（btnVer除外）
	 */
	public static void loadButtonLabels() {
		String query = "SELECT * FROM RMS";
		try {
			GameView.database = GameView.host.openOrCreateDatabase("HH",
					Context.MODE_PRIVATE, null);
			// Creating the table when it is missing lets a fresh install read zero rows instead of
			// failing.
			GameView.database
					.execSQL("create table IF NOT EXISTS RMS(key varchar(50), value varchar(1000))");

			Cursor cursor = GameView.database.rawQuery(query, null);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					String key = cursor.getString(cursor.getColumnIndex("key"));
					String value = cursor.getString(cursor
							.getColumnIndex("value"));
					if (key.startsWith("btn") && !"btnVer".equals(key))
						Widget.customLabels.put(key, value);
				} while (cursor.moveToNext());
			}
			if (cursor != null)
				cursor.close();

			GameView.database.close();
		} catch (Exception e) {
			// Labels stored before the failure stay in customLabels.
			Log.v("run time", "at readDocument " + e.toString());
		}
	}

	public static String keySuffix(int id) {
		// Example: 3 gives " k3", leading space included.
		return " k" + String.valueOf(id);
	}
}
