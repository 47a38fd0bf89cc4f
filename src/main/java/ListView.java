/*
 * Shows a scrolling list of Item rows on a MIDP screen or, when built with a name array, a
 * three-letter name editor. In list mode scrollStart..scrollEnd are the inclusive indexes of the
 * rows drawn, visibleCount is how many fit, and focusIndex marks the row that gets keys and the
 * blinking cursor. addItem and scrollToTop reset all three, and moveUp, moveDown and scrollToIndex
 * move them. In name mode moveUp and moveDown change the letter under caretIndex, handleKey moves
 * the caret, and confirming the last letter hands control to app.controller with the parent view.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ListView {
    protected ListView parent;

    protected String title;

    /**
     * -1 when no row has focus, as after clear.
     */
    protected int focusIndex;

    private Vector items;

    protected Micro app;


    protected Font titleFont;

    protected Font itemFont;

    private Font smallFont;

    protected int top;

    /**
     * Left x of the title, scroll icons and cursor; public, and set to 8 in name mode.
     */
    public int left;

    protected int spacing;

    /**
     * Rows are drawn from this x, seven pixels right of left.
     */
    private int indent;

    /**
     * Inclusive index of the first row drawn; scrollEnd is the last, and -1 after clear so paint
     * draws none.
     */
    private int scrollStart;


    private int scrollEnd;

    /**
     * Rows that fit below the title; addItem recomputes it from the rows' heights.
     */
    private int visibleCount;

    private int width;

    private int height;

    /**
     * Cursor animation frame, 0..30, advanced once per paint that draws the focused row.
     */
    private int blinkFrame;

    private boolean inputMode;

    private static final int nameLength = 3;

    /**
     * Letter being edited, 0..nameLength - 1.
     */
    private int caretIndex;

    /**
     * The caller's array, edited in place and returned by getNameChars; paint reads three bytes
     * from it.
     */
    private byte[] nameChars = null;

    public ListView(String titleText, Micro micro, ListView parentView, byte[] initialName) {
        title = titleText;

        focusIndex = -1;

        items = new Vector();

        app = micro;

        parent = parentView;

        width = app.view.getWidth();

        height = app.view.getHeight();

        // Screens narrower than 128 pixels use the small font for rows too. TextLine is configured
        // through static calls, so each new ListView sets it again.
        titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        if (width >= 128) {
            itemFont = Font.getFont(
                    Font.FACE_PROPORTIONAL,
                    Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        } else {
            itemFont = smallFont;
        }
        TextLine.setFont(smallFont);
        TextLine.setWidth(width, height);

        top = 1;

        if (width <= 100) {
            left = 6;
        } else {
            left = 9;
        }


        // Screens 100 pixels tall or less drop the title.
        if (height <= 100) {
            title = "";
        }

        indent = left + 7;

        spacing = 4;

        blinkFrame = 0;

        // A first estimate from the height and the item font; addItem replaces it.
        if (!title.equals("")) {
            visibleCount = (height - top * 2 - 10 - titleFont
                    .getBaselinePosition()) / (itemFont.getBaselinePosition()
                    + spacing);
        } else {
            visibleCount = (height - top * 2 - 10) /
                           (itemFont.getBaselinePosition() + spacing);
        }
        // A non-null name array switches to name mode, where the list rows are not used.
        if (initialName != null) {
            inputMode = true;
            caretIndex = 0;
            left = 8;
            nameChars = initialName;
        } else {
            inputMode = false;
        }
    }

    /**
     * Focus goes to the first selectable row among the first visibleCount rows, or to row 0 if
     * there is none, and the window shows rows 0..min(size - 1, visibleCount - 1). In name mode
     * only the caret goes back to the first letter.
     */
    public void scrollToTop() {
        if (!inputMode) {
            if (items == null) {
                return;
            }

            focusIndex = 0;
            int i = 0;
            for (i = 0; i < items.size(); i++) {
                if (i >= visibleCount) {
                    break;
                }
                if (((Item) items.elementAt(i)).isSelectable()) {
                    focusIndex = i;
                    break;
                }
            }
            scrollStart = 0;

            scrollEnd = items.size() - 1;

            if (scrollEnd > visibleCount - 1) {
                scrollEnd = visibleCount - 1;
            }
        } else {
            caretIndex = 0;
        }
    }

    /**
     * Example: 10 rows, visibleCount 4, row 9 selectable give focus 9, scrollStart 6 and scrollEnd
     * 9. The search stops before row 0, and with no selectable row focus stays on the last row.
     */
    public void scrollToBottom() {
        focusIndex = items.size() - 1;
        for (int i = items.size() - 1; i > 0; i--) {
            if (((Item) items.elementAt(i)).isSelectable()) {
                focusIndex = i;
                break;
            }
        }
        scrollStart = items.size() - visibleCount;

        if (scrollStart < 0) {
            scrollStart = 0;
        }

        scrollEnd = items.size() - 1;

        if (scrollEnd > focusIndex + visibleCount) {
            scrollEnd = focusIndex + visibleCount;
        }
    }

    /**
     * visibleCount is rebuilt from scratch. Starting below the title, each row before the new one
     * adds its height, and the count grows by one while the running y stays above height - top * 2
     * - 40. The new row itself is not measured. Each call also resets focus and scrolling through
     * scrollToTop.
     */
    public void addItem(Item it) {
        int y = top;
        visibleCount = 1;
        items.addElement(it);
        if (!title.equals("")) {
            y = titleFont.getBaselinePosition() + 2;
        }
        if (height < 100) {
            y++;
        } else {
            y += 4;
        }
        for (int i = 0; i < items.size() - 1; i++) {
            if (((Item) items.elementAt(i)).isSelectable() == true) {
                y += itemFont.getBaselinePosition() + spacing;
            } else {
                // Non-selectable rows take the taller of the text line and sprite 5, plus spacing;
                // paint uses the same rule, so the measured and drawn heights match.
                y += ((TextLine.getBaseline() < Canvas2.spriteHeights[5]) ?
                      Canvas2.spriteHeights[5] :
                      TextLine.getBaseline()) +
                     spacing;
            }
            if (y > height - top * 2 - 40) {
                break;
            }
            visibleCount++;
        }
        scrollToTop();
    }

    public void moveDown() {
        if (!inputMode) {
            if (items.size() == 0) {
                return;
            }
            // When focus sits on a non-selectable row, the window slides down one row and focus
            // moves to its new bottom row, unless the window already ends at the last row.
            if (!(((Item) items.elementAt(focusIndex)).isSelectable())) {
                if (scrollEnd >= items.size() - 1) {
                    return;
                }
                scrollEnd++;
                focusIndex = scrollEnd;
                scrollStart++;
                return;
            } else {
                focusIndex++;
            }
            //borders of list
            if (focusIndex > items.size() - 1) {
                focusIndex = items.size() - 1;
                return;
            }
            //search for selectable items forwards
            boolean b = false;
            int i;
            // The search runs one row past the window, if there is one, so a selectable row just
            // below the window can take focus.
            for (i = focusIndex; i <= scrollEnd + 1 && i < items.size(); i++) {
                if (((Item) items.elementAt(i)).isSelectable()) {
                    b = true;
                    break;
                }
            }
            // With no selectable row found, the window scrolls one row if more rows follow; at the
            // end of the list, focus steps back to where it was.
            if (b) {
                //if found, then...
                focusIndex = i;
            } else {
                //if not found, then...
                if (scrollEnd < items.size() - 1) {
                    //if there are more items, then...
                    scrollEnd++;
                    scrollStart++;
                } else {
                    //if no more items, then...
                    focusIndex--;
                }
            }
            // After scrolling, focus is put on the window's new last row.
            if (focusIndex > scrollEnd) {
                //if focusIndex moves out of border of view, then...
                scrollStart++;
                scrollEnd++;
                if (scrollEnd > items.size() - 1) {
                    scrollEnd = items.size() - 1;
                }
                focusIndex = scrollEnd;
            }
        } else {
            // cycles the character through space and 'Z'..'A'
            if (nameChars[caretIndex] == 32) {
                nameChars[caretIndex] = 90;
            } else {
                // Example: 'B' (66) becomes 'A' (65); then 65 - 1 = 64 falls below 65 and turns
                // into a space.
                nameChars[caretIndex]--;
                if (nameChars[caretIndex] < 65) {
                    nameChars[caretIndex] = 32;
                }
            }
        }
    }

    /**
     * Mirror of moveDown for list mode: focus moves to the previous selectable row within the
     * window, and if there is none the window scrolls up one row when it can.
     */
    public void moveUp() {
        if (!inputMode) {
            if (items.size() == 0) {
                return;
            }
            Item it = (Item) items.elementAt(focusIndex);
            focusIndex--;

            //borders of list
            if (focusIndex < 0) {
                focusIndex = 0;
                return;
            }
            //search for selectable items backwards
            boolean b = false;
            int i;
            for (i = focusIndex; i >= scrollStart; i--) {
                if (((Item) items.elementAt(i)).isSelectable()) {
                    b = true;

                    break;
                }
            }

            if (b) {
                focusIndex = i;
                //if found, then...
                if (focusIndex < scrollStart) {
                    //if focusIndex moves out of border of view, then...
                    scrollStart--;

                    if (scrollStart < 0) {
                        focusIndex = 0;
                        scrollStart = 0;
                    }

                    if (items.size() > visibleCount - 1) {
                        scrollEnd--;
                    }

                }
            } else {
                if (scrollStart > 0) {
                    //if there are more items, then...
                    scrollStart--;

                    // scrollEnd follows scrollStart only when the list holds at least visibleCount
                    // rows.
                    if (items.size() > visibleCount - 1) {
                        scrollEnd--;
                    }
                } else {
                    //if no more items, then...
                    focusIndex++;
                }
            }
        } else {
            // cycles the character through space and 'A'..'Z'
            if (nameChars[caretIndex] == 32) {
                nameChars[caretIndex] = 65;
            } else {
                nameChars[caretIndex]++;
                // Example: 'Z' (90) plus 1 is 91, past 90, so it becomes a space; a space becomes
                // 'A'.
                if (nameChars[caretIndex] > 90) {
                    nameChars[caretIndex] = 32;
                }
            }
        }
    }

    /**
     * In list mode the key goes to the first selectable row at or after focusIndex, and with focus
     * -1 keys are dropped. In name mode key 1 confirms a letter, 2 moves right and 3 moves left,
     * both clamped to 0..2; other keys do nothing.
     */
    public void handleKey(int key) {
        if (!inputMode) {
            if (focusIndex == -1) {
                return;
            }
            for (int i = focusIndex; i < items.size(); i++) {
                Item item = (Item) items.elementAt(i);
                if (item != null && item.isSelectable()) {
                    item.handleKey(key);
                    return;
                }
            }
        } else {
            switch (key) {

                case 1:
                    // Confirming the last letter passes parent to the controller with false as the
                    // second argument.
                    if (caretIndex == nameLength - 1) {
                        app.controller.onViewChanged(parent, false);
                    } else {
                        caretIndex++;
                    }
                    break;

                case 2:
                    caretIndex++;
                    if (caretIndex > nameLength - 1) {
                        caretIndex = nameLength - 1;
                    }
                    break;

                case 3:
                    caretIndex--;
                    if (caretIndex < 0) {
                        caretIndex = 0;
                    }
                    break;
            }
        }
    }

    /**
     * In name mode each letter is centred at left plus i times the width of 'W', plus one pixel,
     * with a '^' one font height below the letter under the caret.
     */
    protected void paint(Graphics g) {
        if (inputMode) {
            g.setColor(0x000000 | 0x14 | 0x0);
            g.setFont(titleFont);
            int y = top;
            g.drawString("输入名称", left, y,
                         Graphics.TOP | Graphics.LEFT);
            y += titleFont.getHeight();
            y += spacing * 4;
            g.setFont(itemFont);
            for (int i = 0; i < nameLength; i++) {
                g.drawChar((char) nameChars[i],
                           left + (i * itemFont.charWidth('W') + 1), y,
                           Graphics.TOP | Graphics.HCENTER);
                if (i == caretIndex) {
                    g.drawChar('^', left + (i * itemFont.charWidth('W') + 1),
                               y + itemFont.getHeight(),
                               Graphics.TOP | Graphics.HCENTER);
                }
            }
        } else {
            g.setColor(0x000000 | 0x0 | 0x0);
            int y = top;
            if (!title.equals("")) {
                g.setFont(titleFont);
                g.drawString(title, left, y,
                             Graphics.TOP | Graphics.LEFT);
                y += titleFont.getBaselinePosition() + 2;
            }

            // Icon 2 marks that rows are hidden above the window.
            if (scrollStart > 0) {
                app.view.drawIcon(g, 2, left - 3, y);
            }

            if (height < 100) {
                y += 1;
            } else {
                y += 4;
            }

            g.setFont(itemFont);

            for (int i = scrollStart; i < scrollEnd + 1; i++) {
                Item item = (Item) items.elementAt(i);

                g.setColor(0x000000 | 0x0 | 0x0);

                item.paint(g, y, indent);

                if ((i == focusIndex) && (item.isSelectable())) {

                    // The cursor image holds six frames per row. The clip exposes one cell, and
                    // the image is shifted so cell (blinkFrame % 6, blinkFrame / 6) lands in it;
                    // for example, blinkFrame 8 shows column 2 of row 1.
                    int newClipx = left - app.view.cursorWidth / 2;

                    int newClipy = y + itemFont.getBaselinePosition() / 2 -
                                   app.view.cursorHeight / 2;

                    g.setClip(newClipx, newClipy,
                              app.view.cursorWidth, app.view.cursorHeight);

                    g.drawImage(app.view.cursorImage,
                                newClipx -
                                app.view.cursorWidth * (blinkFrame % 6),
                                newClipy -
                                app.view.cursorHeight * (blinkFrame / 6),
                                Graphics.TOP | Graphics.LEFT);

                    // Restores the full-screen clip so later rows and icons are not cut off.
                    g.setClip(0, 0, width, height);

                    blinkFrame++;
                    if (blinkFrame > 30) {
                        blinkFrame = 0;
                    }
                }

                if (item.isSelectable()) {
                    y += itemFont.getBaselinePosition() + spacing;
                } else {
                    y += ((TextLine.getBaseline() < Canvas2.spriteHeights[5]) ?
                          Canvas2.spriteHeights[5] :
                          TextLine.getBaseline()) +
                         spacing;
                }
            }
            // Icon 3 marks rows hidden below; if it would run past the screen bottom it is pinned
            // to the bottom edge.
            if (items.size() > scrollEnd && scrollEnd != items.size() - 1) {
                if (y + Canvas2.spriteHeights[3] > height) {
                    app.view.drawIcon(g, 3, left - 3,
                               height - Canvas2.spriteHeights[3]);
                } else {
                    app.view.drawIcon(g, 3, left - 3, y - 2);
                }
            }
        }
    }

    public void setParent(ListView lv) {
        parent = lv;
    }

    public ListView getParent() {
        return parent;
    }

    public void clear() {
        // Focus -1 makes handleKey ignore keys until scrollToTop or an addItem sets it again.
        // scrollEnd -1 makes paint draw no rows.
        items.setSize(0);
        scrollStart = 0;
        scrollEnd = -1;
        focusIndex = -1;
    }

    public byte[] getNameChars() {
        return nameChars;
    }

    /**
     * Steps focus from where scrollToTop leaves it to index without checking selectability,
     * sliding the window one row each time focus passes scrollEnd. Example: with row 0 selectable,
     * visibleCount 4 and index 6, the window ends at 3..6 with focus 6.
     */
    public void scrollToIndex(int index) {
        scrollToTop();
        while (focusIndex < index) {
            focusIndex++;
            if (focusIndex > scrollEnd) {
                scrollStart++;
                scrollEnd++;
            }
        }
    }
}
