/*
 * Drives Rider directly on a LevelLoader, with no screens, and checks the codes that step returns:
 * 4 before the start line, 1 or 2 at the finish, 5 for leaning back over the tail and 3 for
 * leaning forward on a steep ramp.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RiderTest {
    private final LevelLoader board = new LevelLoader();
    private final Rider rider = new Rider(board);

    /**
     * Prepares a ride on the given level, track and bike class. The track is loaded before the
     * class is set and the pose reset.
     */
    private void ready(int level, int track, int bikeClass) {
        rider.setGear(1);
        rider.resume();
        board.loadTrack(level, track);
        rider.setBikeClass(bikeClass);
        rider.resetPose(true);
    }

    /** Steps with the given input until a result other than 0 and 4 comes. */
    private int rideUntilResult(int dx, int dy) {
        // Returns 0 if 3000 steps pass with no final result. No assertion below accepts 0, so a
        // ride that never ends fails the test.
        for (int i = 0; i < 3000; i++) {
            rider.setLeanInput(dx, dy);
            int result = rider.step();
            if (result != 0 && result != 4) {
                return result;
            }
        }
        return 0;
    }

    @Test
    public void beforeTheStartLineTheStepGivesFour() {
        ready(0, 0, 0);
        assertEquals(4, rider.step());
    }

    @Test
    public void crossingTheFinishGivesOneOrTwo() {
        ready(0, 0, 0);
        int result = rideUntilResult(1, 0);
        assertTrue("result " + result, result == 1 || result == 2);
    }

    @Test
    public void leaningBackOverTheTailCrashesWithFive() {
        ready(0, 0, 0);
        // Same dx as the finish test, but dy -1 must end in 5 before the finish is reached.
        assertEquals(5, rideUntilResult(1, -1));
    }

    @Test
    public void leaningForwardOnASteepRampCollapsesWithThree() {
        // Level 2 ridden with class 2 and dy 1 must end in 3.
        ready(2, 0, 2);
        assertEquals(3, rideUntilResult(1, 1));
    }
}
