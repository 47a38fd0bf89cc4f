/*
 * Defines a row a ListView can focus, drive with keys and paint.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A row of a ListView: MenuItem, TextLine and the menu role of TickTask.
 */
public interface Item {
    boolean isSelectable();

    void handleKey(int key);

    void paint(Graphics g, int y, int x);
}
