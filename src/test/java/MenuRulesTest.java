/*
 * The menu rules the menus rest on: Config's selection, scrolling and actions, and MenuItem's
 * word wrapping, on menus built by hand in the running game.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuRulesTest {
    static Config menu;

    /**
     * The menus here are built inside the running game, so it is started once, with its record
     * store in memory and sound off, before any test.
     */
    @BeforeClass
    public static void begin() {
        Play.begin("memory", false);
    }

    static MenuItem text(String text) {
        // Wraps to the current menu's width, so menu must be set before this is called.
        return new MenuItem(text, menu.wrapWidth, 0);
    }

    static int add(int kind, String text, int code) {
        return menu.addItem(new MenuItem[] {text(text)}, kind, code, 0);
    }

    static int scroll() {
        return (Integer) Play.field(menu, "scrollPos");
    }

    @Test
    public void selectionSkipsTextItemsAndStopsAtTheEnds() {
        // Kind 0 items are text and cannot be selected, while kind 1 items can. The first
        // selectable item is selected on adding, hence 1. Key 2 then moves down to 3, past the
        // text at 2, and stops at the last item.
        menu = new Config("Test", -1);
        add(0, "text", 0);
        add(1, "first", 14);
        add(0, "text", 0);
        add(1, "second", 14);
        assertEquals(1, menu.selected);
        menu.onKeyPress(2);
        assertEquals(3, menu.selected);
        menu.onKeyPress(2);
        assertEquals(3, menu.selected);
        // Key 1 moves up, and the second press stays at 1 because item 0 is text.
        menu.onKeyPress(1);
        menu.onKeyPress(1);
        assertEquals(1, menu.selected);

        // Selecting a text item leaves the selection where it was.
        menu.selectItem(0);
        assertEquals(1, menu.selected);

        menu = new Config("Test", -1);
        add(1, "a", 14);
        add(1, "b", 14);
        add(1, "c", 14);
        // Removing the selected last item moves the selection to the item before it. Removing an
        // item above it shifts its index down, from 1 to 0.
        menu.selectItem(2);
        menu.removeItem(2);
        assertEquals(1, menu.selected);
        menu.removeItem(0);
        assertEquals(0, menu.selected);
        assertEquals("b", Play.itemText(menu, 0));

        menu = new Config("Test", -1);
        add(1, "a", 14);
        add(0, "text", 0);
        add(1, "b", 14);
        // With a, text, b: removing a leaves b, still selected, at 1. Removing b leaves only text,
        // so nothing is selected.
        menu.selectItem(2);
        menu.removeItem(0);
        assertEquals(1, menu.selected);
        menu.removeItem(1);
        assertEquals(-1, menu.selected);
    }

    @Test
    public void aTallTextIsScrolledThroughBeforeTheNextItemIsSelected() {
        menu = new Config("Test", -1);
        add(1, "first", 14);
        StringBuilder tall = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            tall.append("line\n");
        }
        add(0, tall.toString(), 0);
        add(1, "last", 14);
        // The 40-line text is taller than the view, so a down press from item 0 keeps it selected
        // and scrolls 20 instead.
        menu.onKeyPress(2);
        assertEquals(0, menu.selected);
        assertEquals(20, scroll());
        // presses counts the press above, and the cap of 100 makes a menu that never reaches the
        // last item fail instead of hanging.
        int presses = 1;
        while (menu.selected == 0 && presses++ < 100) {
            menu.onKeyPress(2);
        }
        assertTrue(presses > 5);
        assertEquals(2, menu.selected);
        int bottom = scroll();
        menu.onKeyPress(2);
        assertEquals(bottom, scroll());
        menu.onKeyPress(1);
        assertEquals(bottom - 20, scroll());
        // Going back up takes at most as many presses as going down, and it ends at the top.
        while (menu.selected == 2 && presses-- > 0) {
            menu.onKeyPress(1);
        }
        assertEquals(0, menu.selected);
        assertEquals(0, scroll());
    }

    @Test
    public void softKeysRunTheirCodeOrTheSelectedItemsUnlessItIsDisabled() {
        menu = new Config("Test", -1);
        menu.setAction(0, "Select", 0, 0);
        menu.addItem(new MenuItem[] {text("off"), text("on"), text("auto")}, 2, 14, -1);
        add(1, "plain", 15);
        // Key 6 queues nothing, since only action 0 is set, so queueId stays -1.
        menu.onKeyPress(6);
        assertEquals(-1, Play.field(menu, "queueId"));
        // Keys 3 and 4 step the three-frame item in opposite directions and wrap, from 2 to 0
        // here. The change queues a command.
        menu.onKeyPress(3);
        assertEquals(2, menu.getItemFrame(0));
        assertNotEquals(-1, Play.field(menu, "queueId"));
        Play.settle();
        menu.onKeyPress(4);
        assertEquals(0, menu.getItemFrame(0));
        Play.settle();
        // Key 5, bound to action 0, steps the selected item's frame too, from 0 to 1.
        menu.onKeyPress(5);
        assertEquals(1, menu.getItemFrame(0));
        Play.settle();

        menu.selectItem(1);
        menu.setItemEnabled(1, false);
        int queued = (Integer) Play.field(menu, "queueId");
        // Key 5 queues nothing once the selected item is disabled.
        menu.onKeyPress(5);
        assertEquals(queued, Play.field(menu, "queueId"));

        menu.setAction(1, "Help", 1, 3);
        menu.onKeyPress(6);
        Play.menu(3);
    }

    @Test
    public void menuItemsWrapAtSpacesHyphensAndNewlinesWithinTheirWidth() {
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // One pixel wider than "aaa bbb", so that fits on a line but " ccc" does not.
        int width = font.stringWidth("aaa bbb") + 1;
        assertArrayEquals(new String[] {"aaa bbb", "ccc"}, new MenuItem("aaa bbb ccc", width, 0).lines);
        assertArrayEquals(new String[] {"ab", "", "cd"}, new MenuItem("ab\n\ncd", width, 0).lines);
        // Too narrow for "aaaa-b", so the line breaks after the hyphen.
        assertArrayEquals(new String[] {"aaaa-", "bbbb"}, new MenuItem("aaaa-bbbb", font.stringWidth("aaaa-b"), 0).lines);
        // A word with no break point is cut where the width runs out, at four a's per line. Its
        // height is three lines times the font height.
        MenuItem word = new MenuItem("aaaaaaaaaa", font.stringWidth("aaaa") + 1, 0);
        assertArrayEquals(new String[] {"aaaa", "aaaa", "aa"}, word.lines);
        assertEquals(3 * font.getHeight(), word.height);
    }

    @Test
    public void anIconNarrowsTheLinesBesideItAndMakesTheItemAtLeastItsHeight() {
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int width = font.stringWidth("aaa bbb") + 1;
        assertArrayEquals(new String[] {"aaa bbb"}, new MenuItem("aaa bbb", width, 0).lines);
        // The fourth argument 83 makes "aaa bbb" wrap into two lines. The height is the larger of
        // two lines and 12, and even empty text is 12 high.
        MenuItem beside = new MenuItem("aaa bbb", width, 0, 83);
        assertArrayEquals(new String[] {"aaa", "bbb"}, beside.lines);
        assertEquals(Math.max(2 * font.getHeight(), 12), beside.height);
        assertEquals(12, new MenuItem("", width, 0, 83).height);
    }
}
