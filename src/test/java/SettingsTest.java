/*
 * Moves each of six settings one step RIGHT and saves them. It then checks that the LevelLoader
 * statics, record 1 of "GDTRStates" and the running race all show the change. In the stored
 * record, the first five bytes and byte 14 must all be 1.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SettingsTest {
    @Test
    public void savedSettingsApplyToTheRaceAndAreStored() throws Exception {
        Micro m = Emu.start();
        Emu.choose("设置>");
        String[] options = {"透视图:", "阴影效果:", "玩家细节:", "摩托车细节:", "操作:", "前视图:"};
        for (String option : options) {
            // Scrolls to each row by its label, so the order of the rows on screen does not
            // matter.
            m.controller.currentScreen.scrollToIndex(Emu.rows().indexOf(option));
            Emu.press(Emu.RIGHT);
        }
        Emu.choose("保存设置");
        assertEquals("主菜单", Emu.title());
        assertFalse(LevelLoader.perspective);
        assertFalse(LevelLoader.shadows);
        byte[] saved = RecordStore.openRecordStore("GDTRStates", false).getRecord(1);
        assertArrayEquals(new byte[] {1, 1, 1, 1, 1}, Arrays.copyOf(saved, 5));
        assertEquals(1, saved[14]);

        Emu.startRace();
        // The race must read the saved settings: getDetailFlags reaching 0 within two seconds, and
        // lookAhead off.
        Emu.waitFor(() -> m.rider.getDetailFlags() == 0, 2000);
        assertFalse((Boolean) Emu.get(m.rider, "lookAhead"));
        // Under the saved control scheme, key '1' must set hasPosX but not hasNegY. The 100 ms
        // sleep gives the game time to handle the press before the fields are read.
        m.view.keyPressed('1');
        Emu.sleep(100);
        assertTrue("方案 2: key 1 accelerates", (Boolean) Emu.get(m.rider, "hasPosX"));
        assertFalse("方案 2: key 1 does not lean", (Boolean) Emu.get(m.rider, "hasNegY"));
        m.view.keyReleased('1');
        assertFalse((Boolean) Emu.get(m.rider, "hasPosX"));
    }
}
