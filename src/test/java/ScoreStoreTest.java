/*
 * Checks ScoreStore's three-place ranking per column, its text format and its storage. Times stay
 * in rank order, a better time pushes out the slowest, long times are capped, and a record written
 * for level 7 reads back after close and open. Each test opens a different track, so the tests
 * never share a store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScoreStoreTest {
    @BeforeClass
    public static void startHost() {
        Emu.start();
    }

    private static ScoreStore open(int track) {
        // Level 7 with track 3 gives the record store named "73", as the last test shows.
        ScoreStore scores = new ScoreStore();
        scores.open(7, track);
        return scores;
    }

    private static void insert(ScoreStore scores, String name, long time) {
        // Times are in hundredths of a second: 100 is shown as 00:01.00.
        scores.insertRecord(0, name.getBytes(), time);
    }

    @Test
    public void timesAreKeptInRankOrderAndATieRanksBelow() {
        ScoreStore scores = open(0);
        insert(scores, "CCC", 300);
        insert(scores, "AAA", 100);
        insert(scores, "BBB", 200);
        assertArrayEquals(new String[] {"AAA  00:01.00", "BBB  00:02.00", "CCC  00:03.00"}, scores.formatTimes(0));
        // A time equal to the second entry must get rank 2, and one equal to the third must get
        // rank 3.
        assertEquals(2, scores.findRank(0, 200));
        assertEquals(3, scores.findRank(0, 300));
        // Nothing was inserted into column 1, so its first row is null.
        assertNull(scores.formatTimes(1)[0]);
    }

    @Test
    public void aBetterTimeShiftsTheOthersDownAndDropsTheLast() {
        ScoreStore scores = open(1);
        insert(scores, "AAA", 100);
        insert(scores, "BBB", 200);
        insert(scores, "CCC", 300);
        // DDD at 150 goes between AAA and BBB and pushes CCC out. EEE at 400 is slower than all
        // three kept times, so it is not stored.
        insert(scores, "DDD", 150);
        insert(scores, "EEE", 400);
        assertArrayEquals(new String[] {"AAA  00:01.00", "DDD  00:01.50", "BBB  00:02.00"}, scores.formatTimes(0));
    }

    @Test
    public void longTimesAreCappedAndFormattedInMinutes() {
        ScoreStore scores = open(2);
        // 20000000 hundredths would be over 3333 minutes, but the expected text is "2796:10.00",
        // so the stored value is capped. 6005 is 60.05 seconds, shown as "01:00.05", and ranks
        // first.
        insert(scores, "AAA", 20000000L);
        insert(scores, "BBB", 6005);
        assertArrayEquals(new String[] {"BBB  01:00.05", "AAA  2796:10.00", null}, scores.formatTimes(0));
    }

    @Test
    public void theNinetySixByteRecordSurvivesCloseAndOpen() throws Exception {
        ScoreStore scores = open(3);
        insert(scores, "AAA", 100);
        scores.insertRecord(3, "ZZZ".getBytes(), 4321);
        scores.flush();
        scores.close();
        // Record 1 of store "73" must be 96 bytes long. Both columns, 0 and 3, must then read back
        // through a new ScoreStore.
        assertEquals(96, RecordStore.openRecordStore("73", false).getRecordSize(1));
        ScoreStore again = open(3);
        assertEquals("AAA  00:01.00", again.formatTimes(0)[0]);
        assertEquals("ZZZ  00:43.21", again.formatTimes(3)[0]);
    }
}
