/*
 * Rides into a crash with accelerate and left held. It expects the 失败 message, then 入门, with track
 * 0 still loaded and the rider's point 5 back within 10 pixels of the track start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CrashTest {
    @Test
    public void aCrashShowsFailureAndRestartsTheTrack() {
        Micro m = Emu.start();
        Emu.startRace();
        m.view.keyPressed(Emu.UP);
        m.view.keyPressed(Emu.LEFT);
        Emu.waitFor(() -> "失败".equals(Emu.message()), 10000);
        m.view.keyReleased(Emu.LEFT);
        m.view.keyReleased(Emu.UP);
        Emu.waitFor(() -> "入门".equals(Emu.message()), 5000);
        assertEquals(0, m.board.trackIndex);
        int dx = m.rider.bodies[0].states[5].x - m.board.getStartX();
        // The same shift as Canvas2.drawLine turns the 16.16 distance into pixels.
        assertTrue("rider back at the start", Math.abs(dx << 2 >> 16) < 10);
    }
}
