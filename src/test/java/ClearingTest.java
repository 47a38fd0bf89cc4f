/*
 * Checks that clearing the leaderboard deletes every record store except GDTRStates, and that a
 * full reset ends the MIDlet. After the reset, the saved record must hold default progress and the
 * name AAA.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ClearingTest {
    @Test
    public void clearDeletesTimesAndResetRelocksAndEnds() throws Exception {
        Micro m = Emu.start();
        Emu.storeTime(1, 2, "XYZ", 1234);
        Emu.choose("设置>");
        Emu.choose("清除排行榜记录>");
        assertEquals("确认清除", Emu.title());
        Emu.choose("是");
        assertEquals("设置", Emu.title());
        // The score store written by storeTime is gone; only GDTRStates remains.
        assertEquals(Arrays.asList("GDTRStates"), Arrays.asList(RecordStore.listRecordStores()));

        // Opens a level and changes the first settings row before the reset, so the record check
        // below shows values that were reset.
        m.controller.trackLimits[1] = 0;
        m.controller.currentScreen.scrollToIndex(0);
        Emu.press(Emu.RIGHT);
        Emu.choose("清除排行榜记录>");
        Emu.choose("完全重置>");
        assertEquals("确认重置", Emu.title());
        Emu.choose("是");
        Emu.waitFor(() -> m.destroyed, 5000);
        assertFalse(Micro.running);
        RecordStore states = RecordStore.openRecordStore("GDTRStates", false);
        byte[] saved = states.getRecord(1);
        assertEquals(0, saved[0]);
        assertArrayEquals(new byte[] {0, 0, 0, -1, -1}, Arrays.copyOfRange(saved, 5, 10));
        assertArrayEquals("AAA".getBytes(), Arrays.copyOfRange(saved, 16, 19));

        // Clearing a suite that has no record stores at all.
        states.closeRecordStore();
        RecordStore.deleteRecordStore("GDTRStates");
        // Clearing with no record stores at all must not throw.
        new ScoreStore().deleteAll();
    }
}
