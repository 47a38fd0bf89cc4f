/*
 * Represents one row of a settings menu and its chosen value. Key 1 reports a click to the
 * listener. On a setting row, keys 2 and 3 step selectedIndex up or down, or flip a toggle, and
 * report only when the value really changes. A choice row also builds a submenu ListView with one
 * plain child per label; labels past visibleLimit are shown locked, and a child picked there comes
 * back through selectChild. consumeClicked lets the listener tell a key-1 click from a value
 * change.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Either a plain label (plain true) or a "title:" setting row. A setting row is a toggle or a
 * choice from labels with a submenu of plain children. As their GameHost, it receives their
 * selection through selectChild.
 */
public class MenuItem implements Item, GameHost {

    private String[] labels;

    /**
     * Index into labels; for a toggle, 0 and 1 pick between the two value texts.
     */
    protected int selectedIndex;

    /**
     * Highest label index shown unlocked in the submenu; larger indexes get a lock icon.
     */
    private int visibleLimit;

    protected String title;

    private GameHost listener;

    private ListView menu = null;

    private ListView parentView = null;

    private boolean isToggle;

    private boolean clicked = false;

    /**
     * Text drawn after the title: the chosen label, or for a toggle one of two fixed texts.
     */
    private String valueText;

    private Micro app = null;

    /**
     * Plain submenu rows, one per label, whose listener is this item; null for plain rows and
     * toggles.
     */
    private MenuItem[] children = null;

    /**
     * Used only when painting a plain row: locked shifts the text right to make room for a lock
     * icon, and smallLock picks icon 8 over icon 9.
     */
    private boolean locked;


    private boolean smallLock;


    private boolean plainItem;

    /**
     * With plain true, the row is a label row that ignores index, labels and toggle. Otherwise an
     * index outside labels wraps through setSelectedIndex, and a toggle skips the submenu, so menu
     * and children stay null.
     */
    public MenuItem(String label,
                    int index,
                    GameHost listener,
                    String[] labels, boolean toggle,
                    Micro micro, ListView parentView, boolean plain) {
        app = micro;
        if (plain == true) {
            plainItem = true;
            title = label;
            this.listener = listener;
            smallLock = true;
            locked = false;
        } else {
            plainItem = false;
            title = new StringBuffer().append(label).append(":").toString();
            selectedIndex = index;
            this.listener = listener;
            this.labels = labels;
            // A null labels array becomes one empty label, so updateValue has an entry to read.
            if (this.labels == null) {
                this.labels = new String[] {""};
            }
            visibleLimit = this.labels.length - 1;
            isToggle = toggle;
            setSelectedIndex(index);
            if (toggle == true) {
                if (selectedIndex == 1) {
                    valueText = "关";
                } else {
                    valueText = "开";
                }
            } else {
                // parentView is the view the submenu returns to.
                this.parentView = parentView;
                updateValue();
                buildChildren();
            }
        }
    }

    public void setLockState(boolean locked, boolean smallLock) {
        this.locked = locked;
        this.smallLock = smallLock;
    }

    /**
     * Shrinking the labels clamps selectedIndex and visibleLimit to the new last index; the
     * submenu is rebuilt as a new ListView.
     */
    public void setLabels(String[] labels) {
        this.labels = labels;
        if (selectedIndex > labels.length - 1) {
            selectedIndex = labels.length - 1;
        }
        if (visibleLimit > labels.length - 1) {
            visibleLimit = labels.length - 1;
        }
        updateValue();
        buildChildren();
    }

    /**
     * Each call replaces menu and children. Children beyond visibleLimit start locked with the
     * small icon. ListView.addItem resets the submenu's focus to its top on each call.
     */
    public void buildChildren() {
        menu = new ListView(title, app, parentView, null);
        children = new MenuItem[labels.length];
        for (int i = 0; i < children.length; i++) {
            if (i > visibleLimit) {
                children[i] = new MenuItem(labels[i],
                        0, this, null,
                        false, app, parentView, true);
                children[i].setLockState(true, true);
            } else {
                children[i] = new MenuItem(labels[i],
                        0, this, null,
                        false, app, parentView, true);
            }
            menu.addItem(children[i]);
        }
    }

    public void setParentView(ListView parentView) {
        this.parentView = parentView;
    }

    public void setTitle(String label) {
        if (plainItem == false) {
            title = new StringBuffer().append(label).append(":").toString();
        } else {
            title = label;
        }
    }

    public boolean isSelectable() {
        return true;
    }

    /**
     * On a toggle, key 2 acts only from 1 and key 3 only from 0, so a repeated press does nothing.
     * On a choice, stepping past either end clamps without reporting. Plain rows answer key 1
     * only.
     */
    public void handleKey(int key) {
        if (plainItem == false) {
            switch (key) {
                case 1:
                    clicked = true;
                    listener.selectChild(this);
                    break;
                case 2:
                    if (isToggle == true) {
                        if (selectedIndex == 1) {
                            selectedIndex = 0;
                            valueText = "开";
                            listener.selectChild(this);
                        }
                        return;
                    }

                    // Example: with 3 labels at index 2, the index becomes 3, is clamped back to 2
                    // and no report is sent.
                    selectedIndex++;
                    if (selectedIndex > labels.length - 1) {
                        selectedIndex = labels.length - 1;
                    } else {
                        listener.selectChild(this);
                    }
                    updateValue();

                    break;
                case 3:
                    if (isToggle == true) {
                        if (selectedIndex == 0) {
                            selectedIndex = 1;
                            valueText = "关";
                            listener.selectChild(this);
                        }
                        return;
                    }

                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = 0;
                    } else {
                        updateValue();
                        listener.selectChild(this);
                    }
                    updateValue();
                    break;
            }

        } else {
            switch (key) {
                case 1:
                    listener.selectChild(this);
                    break;

            }
        }

    }

    private void updateValue() {
        valueText = labels[selectedIndex];
    }

    /**
     * Icons are centred on the text line by offsetting y by half the font height minus half the
     * icon height.
     */
    public void paint(Graphics g, int y, int indent) {

        if (plainItem == false) {
            int x = indent;
            g.drawString(title, x, y, Graphics.TOP | Graphics.LEFT);
            x += g.getFont().stringWidth(title);

            // A selection past visibleLimit gets the lock icon between title and value.
            if (selectedIndex > visibleLimit && isToggle == false) {
                app.view.drawIcon(g, 8, x + 1, y - Canvas2.spriteHeights[8] / 2 +
                                                 g.getFont().getHeight() /
                                                 2);
                x += Canvas2.spriteWidths[8] + 1;
            }

            x += 2;

            g.drawString(valueText, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            int x = indent;
            if (locked == false) {
                g.drawString(title, x, y, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString(title, x + Canvas2.spriteWidths[8] + 3, y, Graphics.TOP |
                        Graphics.LEFT);
                if (smallLock == true) {
                    app.view.drawIcon(g, 8, x, y -
                                                     Canvas2.spriteHeights[8] /
                                                     2 +
                                                     g.getFont()
                                                     .getHeight() /
                                                     2);
                } else {
                    app.view.drawIcon(g, 9, x, y -
                                                     Canvas2.spriteHeights[9] /
                                                     2 +
                                                     g.getFont()
                                                     .getHeight() /
                                                     2);
                }
            }
        }
    }

    /**
     * Clamps only from above, then relocks the children: a small lock past the limit and no lock
     * otherwise. Toggles have no submenu, so for them only the value is stored.
     */
    public void setVisibleLimit(int value) {
        visibleLimit = value;
        if (visibleLimit > labels.length - 1) {
            visibleLimit = labels.length - 1;
        }

        if (menu != null) {
            for (int i = 0; i < children.length; i++) {
                if (i > visibleLimit) {
                    children[i].setLockState(true, true);
                } else {
                    children[i].setLockState(false, false);
                }
            }
        }
    }

    public int getVisibleLimit() {
        return visibleLimit;
    }

    public int getMaxIndex() {
        return labels.length - 1;
    }

    public String[] getLabels() {
        return labels;
    }

    /**
     * Out-of-range values wrap to the other end. Example: with 3 labels, 3 becomes 0 and -1
     * becomes 2.
     */
    public void setSelectedIndex(int i) {
        selectedIndex = i;
        if (selectedIndex > labels.length - 1) {
            selectedIndex = 0;
        }
        if (selectedIndex < 0) {
            selectedIndex = labels.length - 1;
        }
        updateValue();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public ListView getMenu() {
        return menu;
    }

    /**
     * No-op GameHost callbacks; this item acts only on selectChild.
     */
    public void onViewChanged(ListView lv, boolean goBack) {
    }

    public void onShow() {
    }

    /**
     * Called by a submenu child: it records that child's index, goes back to parentView, then
     * reports to this item's own listener. An unknown item leaves the selection unchanged but still
     * goes back.
     */
    public void selectChild(Item menuItem) {
        for (int i = 0; i < children.length; i++) {
            if (menuItem == children[i]) {
                selectedIndex = i;
                updateValue();
                break;
            }
        }

        listener.onViewChanged(parentView, true);
        listener.selectChild(this);
    }

    /**
     * Returns true once after a key-1 press on a setting row, then false until the next such
     * press.
     */
    public boolean consumeClicked() {
        if (clicked) {
            clicked = false;
            return true;
        }
        return clicked;
    }
}
