import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitSavesTheSettingsAndEndsTheMidlet() throws Exception {
        Micro m = Emu.start();
        Emu.choose("退出游戏");
        Emu.waitFor(() -> m.destroyed, 5000);
        assertFalse(Micro.running);
        RecordStore store = RecordStore.openRecordStore("GDTRStates", false);
        assertEquals(19, store.getRecord(1).length);
    }
}
