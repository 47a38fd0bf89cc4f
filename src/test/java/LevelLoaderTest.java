/*
 * Checks track titles and "---" outside the index, that loading wraps past the last track, and
 * that collide sorts a body's contact by height, direction and the perspective lift.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class LevelLoaderTest {
    private final LevelLoader loader = new LevelLoader();

    @After
    public void restoreView() {
        // perspective is static, so it is set back to true after every test in this JVM.
        LevelLoader.perspective = true;
    }

    @Test
    public void theIndexHoldsThreeTitledTracksPerLevel() {
        assertArrayEquals(new String[] {"入门", "短程", "斜坡"}, loader.trackNames[0]);
        assertArrayEquals(new String[] {"全速", "尖峰", "山顶"}, loader.trackNames[2]);
        assertEquals("---", loader.getTrackName(0, 3));
        assertEquals("---", loader.getTrackName(3, 0));
    }

    @Test
    public void loadingPastTheLastTrackWrapsToTheFirst() {
        assertEquals(2, loader.loadTrack(1, 2));
        // Track 3 of level 1 doesn't exist, so loadTrack falls back to track 0 and keeps level 1.
        assertEquals(0, loader.loadTrack(1, 3));
        assertEquals(0, loader.trackIndex);
        assertEquals(1, loader.levelCategory);
    }

    /** Track 1 starts flat at y 0; a body at x 30 px, y px pixels high, moving at vy. */
    private int collideAt(int px, int vy) {
        TickTask body = new TickTask();
        // 30 << 14 is 30 pixels, by the same four-times scale as Canvas2.drawLine.
        body.x = 30 << 14;
        body.y = px << 14;
        body.vy = vy;
        // The window is 7 pixels each side of the body.
        loader.updatePosition(body.x - (7 << 14), body.x + (7 << 14), body.y);
        return loader.collide(body, 0);
    }

    @Test
    public void collideSortsContactsIntoInnerRingAndNone() {
        LevelLoader.perspective = false;
        loader.loadTrack(0, 0);
        // Moving down at 4 pixels gives 0, at 7 gives 1 and at 12 gives 2; moving up at 7 gives 2.
        assertEquals(0, collideAt(4, -(1 << 16)));
        assertEquals(0, loader.hitX);
        assertEquals(1, collideAt(7, -(1 << 16)));
        assertEquals(2, collideAt(12, -(1 << 16)));
        assertEquals("moving away from the ground", 2, collideAt(7, 1 << 16));
        LevelLoader.perspective = true;
        // With perspective on, 12 pixels counts as 0.
        assertEquals("the view lifts the ground by 8 px", 0, collideAt(12, -(1 << 16)));
    }
}
