/*
 * Rides the first track by holding UP from the start and collects every message shown on the way.
 * It then checks the result screen's time row, the "1.AAA" ranking row and the "1/3" completion
 * row.
 */
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class RaceTest {
    @Test
    public void rideFromStartToTheResultScreen() {
        Micro m = Emu.start();
        Emu.startRace();
        Emu.waitFor(() -> "入门".equals(Emu.message()), 2000);
        Set<Object> seen = new HashSet<>();
        m.view.keyPressed(Emu.UP);
        // seen.add returns false once a message repeats, so the wait ends only when a repeated
        // message comes while the result screen is showing. The limit is 90 seconds.
        Emu.waitFor(() -> !seen.add(Emu.message()) && Emu.atResult(), 90000);
        m.view.keyReleased(Emu.UP);
        assertTrue(seen.toString(), seen.contains("完美") || seen.contains("完成"));
        Emu.choose("确定");
        List<String> rows = Emu.rows();
        assertTrue(rows.toString(), rows.get(0).startsWith("时间:") && rows.get(1).startsWith("1.AAA"));
        assertTrue(rows.toString(), rows.contains("完成度: 1/3"));
    }
}
