/*
 * Stores a time of 1234 for track 0, opens one bike class past the first, and checks the rankings
 * screen. The time must appear as "00:12.34" under "排量: 100", and "排量: 175" must show no records.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class RankingTest {
    @Test
    public void rankingsListTheTopThreePerBikeClass() {
        Micro m = Emu.start();
        Emu.storeTime(0, 0, "XYZ", 1234);
        ((MenuItem) Emu.get(m.controller, "classOption")).setVisibleLimit(1);
        Emu.choose("开始游戏>");
        Emu.choose("排行榜>");
        assertEquals(Arrays.asList("入门", "排量: 100", "1.XYZ  00:12.34", "返回"), Emu.rows());
        Emu.press(Emu.RIGHT);
        assertEquals(Arrays.asList("入门", "排量: 175", "没有得分记录", "返回"), Emu.rows());
        // A second RIGHT stays on 175 because the visible limit of 1 stops the class choice there.
        // LEFT then returns to 100.
        Emu.press(Emu.RIGHT);
        assertTrue(Emu.rows().contains("排量: 175"));
        Emu.press(Emu.LEFT);
        assertTrue(Emu.rows().contains("排量: 100"));
    }
}
