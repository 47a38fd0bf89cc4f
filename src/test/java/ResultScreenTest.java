/*
 * Finishes the first track, then checks both choices on the result screen. "重新开始" must ride
 * trackIndex 0 again and "下一关" must move the board to trackIndex 1. Each is confirmed by waiting
 * for an active race whose message is that track's name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResultScreenTest {
    @Test
    public void restartRidesTheSameTrackAndNextTheNextOne() {
        Micro m = Emu.start();
        Emu.startRace();
        Emu.rideToResult();
        Emu.choose("确定");
        assertTrue(Emu.rows().toString(), Emu.rows().contains("返回到开始游戏"));
        Emu.choose("重新开始: 入门");
        Emu.waitFor(() -> m.view.gameActive && "入门".equals(Emu.message()), 5000);
        assertEquals(0, m.board.trackIndex);
        Emu.rideToResult();
        Emu.choose("确定");
        Emu.choose("下一关: 短程");
        Emu.waitFor(() -> m.view.gameActive && "短程".equals(Emu.message()), 5000);
        assertEquals(1, m.board.trackIndex);
    }
}
