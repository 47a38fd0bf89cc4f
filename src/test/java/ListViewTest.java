/*
 * Checks ListView focus and scrolling over rows that can or can't be selected. It also checks that
 * painting stays within the rows, and that name entry cycles the letters and moves between them.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ListViewTest {
    private static Micro m;

    @BeforeClass
    public static void startHost() {
        m = Emu.start();
    }

    private static int field(ListView list, String name) {
        return (Integer) Emu.get(list, name);
    }

    private static MenuItem plain() {
        // A selectable row with label x.
        return new MenuItem("x", 0, m.controller, null, false, m, null, true);
    }

    @Test
    public void focusSkipsRowsThatCannotBeSelected() {
        ListView list = new ListView("t", m, null, null);
        list.addItem(new TextLine("a", m));
        list.addItem(plain());
        list.addItem(new TextLine("b", m));
        list.addItem(new TextLine("c", m));
        list.addItem(plain());
        // Focus starts at the first selectable row, index 1.
        assertEquals(1, field(list, "focusIndex"));
        list.moveDown();
        // moveDown skips the text rows 2 and 3; at the last selectable row it stays put.
        assertEquals(4, field(list, "focusIndex"));
        list.moveDown();
        assertEquals(4, field(list, "focusIndex"));
        list.moveUp();
        assertEquals(1, field(list, "focusIndex"));
    }

    @Test
    public void theWindowScrollsWithFocusAndOverText() {
        ListView list = new ListView("t", m, null, null);
        for (int i = 0; i < 30; i++) {
            list.addItem(plain());
        }
        for (int i = 0; i < 29; i++) {
            list.moveDown();
        }
        // At the bottom, the window ends on row 29 and starts visibleCount rows above the end.
        assertEquals(29, field(list, "scrollEnd"));
        assertEquals(30 - field(list, "visibleCount"), field(list, "scrollStart"));
        for (int i = 0; i < 29; i++) {
            list.moveUp();
        }
        assertEquals(0, field(list, "scrollStart"));

        ListView text = new ListView("t", m, null, null);
        text.addItem(plain());
        for (int i = 0; i < 30; i++) {
            text.addItem(new TextLine("line", m));
        }
        // Below the one selectable row, moveDown moves focus and the window start to row 1.
        text.moveDown();
        assertEquals(1, field(text, "focusIndex"));
        assertEquals(1, field(text, "scrollStart"));
    }

    @Test
    public void movingDownAtTheLastRowAndPaintingStayWithinTheRows() {
        Graphics g = Image.createImage(m.view.getWidth(), m.view.getHeight()).getGraphics();
        ListView last = new ListView("t", m, null, null);
        last.addItem(plain());
        last.addItem(new TextLine("a", m));
        last.moveDown();
        // With only text below, focus stays on row 0.
        assertEquals(0, field(last, "focusIndex"));

        ListView text = new ListView("t", m, null, null);
        text.addItem(new TextLine("a", m));
        text.addItem(new TextLine("b", m));
        text.moveDown();
        assertEquals(1, field(text, "scrollEnd"));
        text.paint(g);
        // Painting must not fail either with rows or after clear.
        text.clear();
        text.paint(g);
    }

    @Test
    public void nameEntryCyclesAToZAndSpace() {
        byte[] name = {'A', 'Z', ' '};
        ListView entry = new ListView("n", m, null, name);
        // Down on 'A' gives ' ', then 'Z'; up on 'Z' gives ' ', then 'A'.
        entry.moveDown();
        assertEquals(' ', name[0]);
        entry.moveDown();
        assertEquals('Z', name[0]);
        // Key 2 moves to the next letter and key 3 to the one before; both stop at the ends, so
        // the second 2 stays on index 2 and the third 3 stays on index 0.
        entry.handleKey(2);
        entry.moveUp();
        assertEquals(' ', name[1]);
        entry.moveUp();
        assertEquals('A', name[1]);
        entry.handleKey(2);
        entry.handleKey(2);
        entry.moveUp();
        assertEquals('A', name[2]);
        entry.handleKey(3);
        entry.handleKey(3);
        entry.handleKey(3);
        entry.moveUp();
        assertEquals(' ', name[0]);
    }
}
