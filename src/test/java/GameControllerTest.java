/*
 * Drives GameController directly, one controller per test, over a shared running MIDlet and a
 * GDTRStates store emptied before each test. It checks progress unlocking, refusal of locked
 * choices, saving and reloading of settings, the name that unlocks everything, defaults when the
 * store didn't open, and time formatting.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class GameControllerTest {
    private static Micro m;

    @BeforeClass
    public static void startHost() {
        m = Emu.start();
    }

    /** Each test starts from an empty GDTRStates, as on a first run. */
    @Before
    public void clearSavedState() throws Exception {
        // true creates the store if it is missing, so the wipe works on a first run.
        RecordStore store = RecordStore.openRecordStore("GDTRStates", true);
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        while (records.hasNextElement()) {
            store.deleteRecord(records.nextRecordId());
        }
    }

    private static GameController fresh() {
        GameController c = new GameController(m);
        // Parts 1 to 7 are loaded in order, as at startup; part 1 opens the store.
        for (int part = 1; part <= 7; part++) {
            c.loadPart(part);
        }
        return c;
    }

    private static MenuItem option(GameController c, String name) {
        return (MenuItem) Emu.get(c, name);
    }

    /** Selects level and track as the start menu would and confirms a finished run. */
    private static void finish(GameController c, int level, int track) {
        // The level option's visible limit is raised to at least this level, but never lowered.
        option(c, "levelOption").setVisibleLimit(Math.max(level, option(c, "levelOption").getVisibleLimit()));
        option(c, "levelOption").setSelectedIndex(level);
        // The track option shows only the tracks open for this level.
        option(c, "trackOption").setVisibleLimit(c.trackLimits[level]);
        option(c, "trackOption").setSelectedIndex(track);
        ((ScoreStore) Emu.get(c, "scores")).open(level, track);
        c.setRaceTime(500);
        // Confirms the finished run through okCommand.
        c.selectChild((Item) Emu.get(c, "okCommand"));
    }

    @Test
    public void finishingATrackOpensTheNextAndNeverLowersTheLimit() {
        GameController c = fresh();
        finish(c, 0, 0);
        // Finishing track 0 opens track 1; finishing it again with 2 already open leaves 2.
        assertEquals(1, c.trackLimits[0]);
        c.trackLimits[0] = 2;
        finish(c, 0, 0);
        assertEquals(2, c.trackLimits[0]);
    }

    @Test
    public void finishingALevelsLastTrackOpensTheNextLevelAndABikeClass() {
        GameController c = fresh();
        c.trackLimits[0] = 2;
        finish(c, 0, 2);
        // The last track of level 0 raises classLimit to 1, opens track 0 of level 1 (from -1) and
        // selects level 1.
        assertEquals(1, c.classLimit);
        assertEquals(0, c.trackLimits[1]);
        assertEquals(1, option(c, "levelOption").getSelectedIndex());
        assertEquals(1, option(c, "classOption").getVisibleLimit());
        c.classLimit = 2;
        c.trackLimits[2] = 2;
        finish(c, 2, 2);
        // From classLimit 2, the top level's last track raises it to 3 and shows all 4 class
        // labels.
        assertEquals(3, c.classLimit);
        assertEquals(4, option(c, "classOption").getLabels().length);
        assertEquals(2, option(c, "levelOption").getSelectedIndex());
    }

    @Test
    public void replayingALevelsLastTrackKeepsTheLevelsAboveOpen() {
        GameController c = fresh();
        c.trackLimits[0] = 2;
        option(c, "levelOption").setVisibleLimit(2);
        finish(c, 0, 2);
        assertEquals(2, option(c, "levelOption").getVisibleLimit());
    }

    @Test
    public void aLockedLevelTrackOrClassIsRefused() {
        GameController c = fresh();
        for (String name : new String[] {"levelOption", "trackOption", "classOption"}) {
            c.setScreen((ListView) Emu.get(c, "startMenu"), false);
            option(c, name).setSelectedIndex(1);
            // With one option on a locked choice, start must open the 提示 screen. The index goes
            // back to 0 so that each pass tests only one option.
            c.selectChild((Item) Emu.get(c, "startCommand"));
            assertEquals(name, "提示", c.currentScreen.title);
            option(c, name).setSelectedIndex(0);
        }
    }

    @Test
    public void settingsAndTheNameAreWrittenAndReadBack() {
        GameController c = fresh();
        option(c, "perspectiveOption").setSelectedIndex(1);
        option(c, "controlOption").setSelectedIndex(2);
        System.arraycopy("QWE".getBytes(), 0, (byte[]) Emu.get(c, "playerName"), 0, 3);
        // saveSettings writes to the store, and a fresh controller must read the same values back.
        c.saveSettings();
        GameController again = fresh();
        assertEquals(1, option(again, "perspectiveOption").getSelectedIndex());
        assertEquals(2, option(again, "controlOption").getSelectedIndex());
        assertArrayEquals("QWE".getBytes(), (byte[]) Emu.get(again, "playerName"));
    }

    @Test
    public void theSpecialNameUnlocksEverything() {
        GameController c = fresh();
        // Saving the name RKE makes the next load open every class, level and track.
        System.arraycopy("RKE".getBytes(), 0, (byte[]) Emu.get(c, "playerName"), 0, 3);
        c.saveSettings();
        GameController again = fresh();
        assertEquals(3, again.classLimit);
        assertEquals(2, again.levelLimit);
        assertArrayEquals(new byte[] {2, 2, 2}, again.trackLimits);
    }

    /** With GDTRStates not opened in stage 1, loading goes on with the defaults and saving writes nothing. */
    @Test
    public void aStoreThatDidNotOpenLeavesTheDefaults() {
        GameController c = new GameController(m);
        c.loadPart(1);
        // Cleared after part 1 to act as a store that didn't open.
        Emu.set(c, "recordStore", null);
        Emu.set(c, "storeOpen", false);
        for (int part = 2; part <= 7; part++) {
            c.loadPart(part);
        }
        assertArrayEquals(new byte[] {0, -1, -1}, c.trackLimits);
        assertArrayEquals("AAA".getBytes(), (byte[]) Emu.get(c, "playerName"));
        c.saveSettings();
        // recordId stays -1, so nothing was written.
        assertEquals(-1, Emu.get(c, "recordId"));
    }

    @Test
    public void formatTimeShowsMinutesSecondsAndHundredths() throws Exception {
        Method format = GameController.class.getDeclaredMethod("formatTime", long.class);
        format.setAccessible(true);
        GameController c = fresh();
        // 12345 hundredths is 2 min 3.45 s with a leading space. Minutes have no cap: 600005
        // hundredths gives 100:00.05.
        assertEquals(" 02:03.45", format.invoke(c, 12345L));
        assertEquals(" 100:00.05", format.invoke(c, 600005L));
    }
}
