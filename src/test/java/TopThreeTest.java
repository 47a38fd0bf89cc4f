/*
 * Finishes the first race, takes the first-place name entry and types a new name with the keys. It
 * then opens ScoreStore for level 0, track 0 to check that column 0 begins with that name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TopThreeTest {
    @Test
    public void aTopThreeTimeIsStoredUnderTheEnteredName() {
        Emu.start();
        Emu.startRace();
        Emu.rideToResult();
        assertTrue(Emu.rows().toString(), Emu.rows().contains("第一名！"));
        Emu.choose("姓名 - AAA");
        assertEquals("输入名称", Emu.title());
        // Starting from "AAA": UP makes the first letter B, RIGHT moves to the second letter, two
        // UPs make it C, and two FIREs finish. That gives "BCA", the prefix checked below.
        Emu.press(Emu.UP, Emu.RIGHT, Emu.UP, Emu.UP, Emu.FIRE, Emu.FIRE);
        assertEquals("完成!", Emu.title());
        Emu.choose("确定");
        ScoreStore scores = new ScoreStore();
        scores.open(0, 0);
        assertTrue(scores.formatTimes(0)[0].startsWith("BCA "));
        scores.close();
    }
}
