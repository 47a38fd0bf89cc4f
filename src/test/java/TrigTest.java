/*
 * Checks Trig's fixed-point functions against known angles. ONE is 1.0 with 16 fraction bits, and
 * STEP is the error allowed, in Trig's angle units.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrigTest {
    private static final int ONE = 1 << 16, STEP = 2048;

    @Test
    public void atan2GivesTheAngleOfEachQuadrant() {
        // atan2 takes y first: (1, 1) gives PI/4 and (1, -1) gives 3PI/4. A negative y gives the
        // matching negative angles.
        assertEquals(Trig.PI / 4, Trig.atan2(ONE, ONE), STEP);
        assertEquals(3 * Trig.PI / 4, Trig.atan2(ONE, -ONE), STEP);
        assertEquals(-3 * Trig.PI / 4, Trig.atan2(-ONE, -ONE), STEP);
        assertEquals(-Trig.PI / 4, Trig.atan2(-ONE, ONE), STEP);
        // When x is 2 or 0, far smaller than y, the result must equal HALF_PI or -HALF_PI exactly.
        assertEquals(Trig.HALF_PI, Trig.atan2(ONE, 2));
        assertEquals(-Trig.HALF_PI, Trig.atan2(-ONE, 0));
    }

    @Test
    public void sinAndCosHaveTheSignsOfTheirQuadrant() {
        int[] angles = {Trig.PI / 4, 3 * Trig.PI / 4, -3 * Trig.PI / 4, -Trig.PI / 4};
        int[] sinSigns = {1, 1, -1, -1};
        int[] cosSigns = {1, -1, -1, 1};
        for (int i = 0; i < 4; i++) {
            assertTrue(Integer.signum(Trig.sin(angles[i])) == sinSigns[i]);
            assertTrue(Integer.signum(Trig.cos(angles[i])) == cosSigns[i]);
            // At 45 degrees the magnitude should be about 0.7071 × 65536, or 46340, within 1700.
            assertEquals(46340, Math.abs(Trig.sin(angles[i])), 1700);
        }
        // Adding TWO_PI must give the same sine, so whole turns wrap around.
        assertEquals(Trig.sin(Trig.PI / 4), Trig.sin(Trig.PI / 4 + Trig.TWO_PI));
    }
}
