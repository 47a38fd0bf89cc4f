/*
 * Checks how MenuItem reacts to keys, how it wraps indexes and how it locks child rows. Every host
 * callback is recorded in `told`: selectChild records the item and onViewChanged records the
 * goBack flag, so each test can count or compare the callbacks. JUnit builds a new instance for
 * each test method, so every test starts with an empty `told` list. Emu.start runs only once for
 * the whole class.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuItemTest {
    private static Micro m;
    private final List<Object> told = new ArrayList<>();
    private final GameHost host = new GameHost() {
        public void selectChild(Item item) {
            told.add(item);
        }

        public void onViewChanged(ListView view, boolean goBack) {
            told.add(goBack);
        }
    };

    @BeforeClass
    public static void startHost() {
        m = Emu.start();
    }

    private MenuItem row(String[] labels, boolean toggle) {
        // All rows share the same title and host, so a test differs only in its labels and in
        // whether the row is a toggle.
        return new MenuItem("级别", 0, host, labels, toggle, m, null, false);
    }

    @Test
    public void aChoiceStepsAndStopsAtBothEndsTellingOnlyMoves() {
        MenuItem choice = row(new String[] {"a", "b", "c"}, false);
        // Key 3 at index 0 must not move the selection and must not call the host. Of the three
        // presses of 2, the first two go 0→1→2 and the third stops at 2, so only two callbacks are
        // recorded.
        choice.handleKey(3);
        assertEquals(0, choice.getSelectedIndex());
        choice.handleKey(2);
        choice.handleKey(2);
        choice.handleKey(2);
        assertEquals(2, choice.getSelectedIndex());
        assertEquals(2, told.size());
    }

    @Test
    public void aToggleOnlyFlipsTowardTheOtherValue() {
        MenuItem toggle = row(new String[] {"开", "关"}, true);
        // The toggle starts at 0, so key 2 changes nothing. The first key 3 flips it to 1 and the
        // second is ignored, which leaves one callback.
        toggle.handleKey(2);
        assertEquals(0, toggle.getSelectedIndex());
        toggle.handleKey(3);
        toggle.handleKey(3);
        assertEquals(1, toggle.getSelectedIndex());
        assertEquals(1, told.size());
    }

    @Test
    public void setSelectedIndexWrapsOutOfRangeValues() {
        MenuItem choice = row(new String[] {"a", "b", "c"}, false);
        // The test expects wrapping over the label count: with three labels, 3 becomes 0 and -1
        // becomes 2.
        choice.setSelectedIndex(3);
        assertEquals(0, choice.getSelectedIndex());
        choice.setSelectedIndex(-1);
        assertEquals(2, choice.getSelectedIndex());
    }

    @Test
    public void childrenPastTheVisibleLimitLockAndAChosenChildIsSelected() {
        MenuItem choice = row(new String[] {"a", "b", "c"}, false);
        MenuItem[] children = (MenuItem[]) Emu.get(choice, "children");
        // With a limit of 0, child 0 stays open and child 2 is locked. Asking for 9 is cut down to
        // the last index, 2, and that unlocks every child.
        choice.setVisibleLimit(0);
        assertFalse((Boolean) Emu.get(children[0], "locked"));
        assertTrue((Boolean) Emu.get(children[2], "locked"));
        choice.setVisibleLimit(9);
        assertEquals(2, choice.getVisibleLimit());
        assertFalse((Boolean) Emu.get(children[2], "locked"));
        // Key 1 on child 1 selects index 1 in the parent. `told` must then hold goBack true from
        // onViewChanged first, then the parent from selectChild, in that order.
        children[1].handleKey(1);
        assertEquals(1, choice.getSelectedIndex());
        assertEquals(Arrays.asList(true, choice), told);
    }
}
