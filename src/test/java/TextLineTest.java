/*
 * Wraps every prefix of TickTask.RANKINGS_TEXT. Each line must fit the allowed width, and the
 * lines joined must give back the prefix exactly, so wrap neither drops nor adds characters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class TextLineTest {
    @Test
    public void wrapSplitsTextIntoLinesThatFitTheScreen() {
        Micro m = Emu.start();
        Font font = Font.getFont(64, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Every length of the text, so that a break falls at each place, one before the end too.
        for (int n = 1; n <= TickTask.RANKINGS_TEXT.length(); n++) {
            String text = TickTask.RANKINGS_TEXT.substring(0, n);
            StringBuilder joined = new StringBuilder();
            for (TextLine line : TextLine.wrap(text, m)) {
                String part = (String) Emu.get(line, "text");
                // The allowed width is the view width less 35, plus one full-width space, so a
                // line may run past the margin by at most one such character.
                assertTrue(font.stringWidth(part) <= m.view.getWidth() - 35 + font.charWidth('　'));
                joined.append(part);
            }
            assertEquals(text, joined.toString());
        }
        // The full text needs more than three lines, while a single character stays on one.
        assertTrue(TextLine.wrap(TickTask.RANKINGS_TEXT, m).length > 3);
        assertEquals(1, TextLine.wrap("短", m).length);
    }
}
