/*
 * Changes the track in the start menu, goes back and exits. It then checks that the saved record
 * holds the new track at byte 11.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitSavesTheSettingsAndEndsTheMidlet() throws Exception {
        Micro m = Emu.start();
        Emu.choose("开始游戏>");
        m.controller.currentScreen.scrollToIndex(Emu.rows().indexOf("赛道:"));
        // RIGHT on the 赛道 row moves the track from 0 to 1, and BACK leaves the menu.
        Emu.press(Emu.RIGHT, Emu.BACK);
        Emu.choose("退出游戏");
        Emu.waitFor(() -> m.destroyed, 5000);
        // Slot 11, the selected track, is written by no save but the one at exit.
        RecordStore store = RecordStore.openRecordStore("GDTRStates", false);
        assertEquals(1, store.getRecord(1)[11]);
    }
}
