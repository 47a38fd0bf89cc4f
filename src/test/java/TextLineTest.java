import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class TextLineTest {
    @Test
    public void wrapSplitsTextIntoLinesThatFitTheScreen() {
        Micro m = Emu.start();
        String text = TickTask.TEXT_58;
        TextLine[] lines = TextLine.wrap(text, m);
        Font font = Font.getFont(64, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        StringBuilder joined = new StringBuilder();
        for (TextLine line : lines) {
            String part = (String) Emu.get(line, "text");
            assertTrue(font.stringWidth(part) <= m.view.getWidth() - 35 + font.charWidth('　'));
            joined.append(part);
        }
        assertTrue(lines.length > 3);
        assertEquals(text, joined.toString());
        assertEquals(1, TextLine.wrap("短", m).length);
    }
}
