/*
 * Checks two parsing helpers of GameMessageScreen: where a tag ends, and how bracketed command and
 * label texts split into a four-slot array.
 */
package HH.com.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The stage's parsing rules that menus, boxes and chat lines rest on. */
public class StageRulesTest {
	@Test
	public void tagEndSkipsOptionBrackets() {
		// The '>' at index 7 sits inside the parenthesized option, so the end found is the '>' at
		// index 9.
		assertEquals(9, GameMessageScreen.findTagEnd("<pmg(a:>)>text>"));
		assertEquals(4, GameMessageScreen.findTagEnd("<msg>a"));
		assertEquals(-1, GameMessageScreen.findTagEnd("plain"));
	}

	@Test
	public void bracketedPairsSplitIntoCommandsAndLabels() {
		// Each text fills two slots, the bracket's content as command and the rest as label; a
		// text without brackets gets an empty command.
		assertArrayEquals(new String[] { "", "{ok}确定", "\u001bback", "{del}返回" },
				GameMessageScreen.splitBracketed("[]{ok}确定", "[\u001bback]{del}返回"));
		String[] one = GameMessageScreen.splitBracketed("[x]继续", "");
		assertArrayEquals(new String[] { "x", "继续", null, null }, one);
		assertArrayEquals(new String[] { "", "label", null, null }, GameMessageScreen.splitBracketed("label", null));
		// PetCommandPanel compares an empty command with == ""
		assertSame("", GameMessageScreen.splitBracketed("[]a", null)[0]);
	}
}
