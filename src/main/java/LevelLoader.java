/*
 * Loads race tracks from the levels.mrg resource and answers collision queries against the loaded
 * one. The constructor reads the per-category offset index. loadTrack then skips to a track's
 * offset, lets the Spline parse it and calls setTrack, which builds one 16.16 unit normal per
 * segment and finds the start and finish indexes. Callers work at twice the Spline's scale, so
 * public methods shift by one bit on the way in and out. updatePosition must run before collide,
 * because it moves the static segStart..segEnd window that collide scans; that window and
 * trackOffsets are shared by every instance.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads track offsets from levels.mrg, loads one track as a Spline, keeps a unit normal per
 * segment and tests the rider's point against nearby segments.
 */
public class LevelLoader { 

    public static final int CATEGORY_FIRST = 0;
    public static final int CATEGORY_SECOND = 1;
    public static final int CATEGORY_THIRD = 2;

    public static final int STATE_OFF = 0;
    public static final int STATE_ON = 1;

    /**
     * Read by collide, which subtracts 65536 from the rider's y, in track scale, while this is
     * true.
     */
    public static boolean perspective = true;

    public static boolean shadows = true;

    /**
     * Row i holds the unit normal of the segment from point i to point i + 1; rows past
     * track.count are spare capacity.
     */
    private int[][] normals = null;

    public Spline track = null;

    /**
     * Per rider size (0..2), the squared outer contact radius that collide compares with a squared
     * distance; innerRadiusSq holds the squared inner radius.
     */
    private int[] radiusSq = new int[3];

    private int[] innerRadiusSq = new int[3];

    public int levelCategory = CATEGORY_FIRST;

    public int trackIndex = -1;

    public String[][] trackNames = new String[3][];
    /**
     * Static, so offsets read by one instance are used by every instance's readTrackData; indexed
     * [category][track].
     */
    private static int[][] trackOffsets = new int[3][];

    /**
     * Largest x among the track's interior points, in the Spline's own scale, not doubled.
     */
    public int maxX;


    /**
     * Row count of normals; the array only grows, so a shorter track reuses it.
     */
    private int normalCapacity = 0;

    /**
     * First and last point of the window that collide scans; segStartX and segEndX cache their x
     * values for updatePosition's next comparison.
     */
    private static int segStart = 0;
    private static int segEnd = 0;

    private static int segStartX = 0;
    private static int segEndX = 0;

    /**
     * Normal, or sum of normals, of the last contact collide reported; left unchanged when it
     * returns 2.
     */
    public int hitX;
    public int hitY;

    public LevelLoader() {
        for (int i = 0; i < 3; i++) {
            // Each value is ((radii[i] ± 19660) >> 1) squared in 16.16 fixed point. For
            // example, a scale of 65536 gives 42598, and 42598 * 42598 >> 16 = 27688.
            radiusSq[i] = (int) (((((long) ((Rider.radii[i] + 19660) >>
                    1) * ((Rider.radii
                    [i] + 19660) >>
                    1)) >>
                    16)));
            innerRadiusSq[i] = (int) (((((long) ((Rider.radii[i] - 19660) >>
                    1) * ((Rider.radii
                    [i] - 19660) >>
                    1)) >> 16)));
        }
        // An index that fails to read is ignored here, leaving the arrays as far as they were
        // filled.
        try {
            readLevelIndex();
        } catch (IOException ignored) {
        }

        loadNextTrack();
    }

    /**
     * Class.getResourceAsStream resolves a name without a leading slash relative to the class's
     * package, so a slash is added to look the file up from the classpath root.
     */
    public InputStream openResource(String fileName) {
        InputStream in = null;
        if (fileName.charAt(0) == '/') {
            in = getClass().getResourceAsStream(fileName);
        } else {
            in = getClass().getResourceAsStream(new StringBuffer()
                    .append("/")
                    .append(fileName).toString());
        }

        return in;
    }

    /**
     * Per category the file holds an int count, then for each track an int offset and a name of up
     * to 40 bytes ending in a zero byte. The shown title comes from TickTask.TRACK_NAMES, not from
     * those bytes. A name with no zero byte within 40 leaves its entry null.
     */
    private void readLevelIndex() throws IOException {
        String fileName = "levels.mrg";
        InputStream in = openResource(fileName);
        DataInputStream din = new DataInputStream(in);
        byte[] nameBuffer = new byte[40];
        int[] numTracks = new int[3];
        try {
            for (int category = CATEGORY_FIRST; category < 3; category++) {
                numTracks[category] = din.readInt();
                trackOffsets[category] = new int[numTracks[category]];
                trackNames[category] = new String[numTracks[category]];
                for (int index = 0; index < numTracks[category]; index++) {
                    trackOffsets[category][index] = din.readInt();
                    for (int i = 0; i < 40; i++) {
                        nameBuffer[i] = din.readByte();
                        if (nameBuffer[i] == 0) {
                            trackNames[category][index] = TickTask.TRACK_NAMES[category][
                                    index];
                            break;
                        }
                    }
                }
            }
        } finally {
            din.close();
        }
    }

    /**
     * Only indexes at or past the array ends give "---"; an entry that stayed null comes back as
     * null.
     */
    public String getTrackName(int level, int index) {
        if (level < trackNames.length)
            if (index < trackNames[level].length)
                return (trackNames[level][index]);
        return ("---");
    }

    /**
     * Starting from trackIndex -1, the first call loads track 0.
     */
    public void loadNextTrack() {
        loadTrack(levelCategory, trackIndex + 1);
    }

    /**
     * Returns the index actually loaded, which is 0 after a wrap.
     */
    public int loadTrack(int level, int index) {
        levelCategory = level;
        trackIndex = index;
        // Going past the last track wraps to the first track of the category.
        if (trackIndex >= trackNames[levelCategory].length) {
            trackIndex = 0;
        }
        // readTrackData takes a 1-based category and index.
        readTrackData(levelCategory + 1, trackIndex + 1);
        return trackIndex;
    }

    /**
     * Opens a fresh stream on each call and skips from the file's start; skipBytes may skip fewer
     * bytes than asked, hence the loop. The Spline object is reused across tracks. An IOException
     * skips setTrack, so normals and the window are not rebuilt for this call.
     */
    private void readTrackData(int level, int index) {
        String fileName = "/levels.mrg";
        InputStream in = openResource(fileName);
        DataInputStream trackStream = new DataInputStream(in);
        try {
            int toSkip = trackOffsets[level - 1][index - 1];
            while (toSkip > 0) {
                toSkip -= trackStream.skipBytes(toSkip);
            }
            if (track == null) {
                track = new Spline();
            }
            track.load(trackStream);
            trackStream.close();
            setTrack(track);
        } catch (IOException ignored) {
        }
    }

    /**
     * Flag positions are returned at the caller's doubled scale.
     */
    public int getFinishFlagX() {
        return (track.points[track.endIndex][0] << 1);
    }

    public int getStartFlagX() {
        return (track.points[track.startIndex][0] << 1);
    }

    public int getStartX() {
        return (track.startX << 1);
    }

    public int getStartY() {
        return (track.startY << 1);
    }

    public int getProgress(int x) {
        return (track.progress(x >> 1));
    }

    public void setVisibleRange(int left, int right) {
        track.setVisibleRange(left, right);
    }

    public void drawPerspective(Canvas2 g, int x, int y) {
        if (g == null) {
            return;
        }
        g.setColor(0, 170, 0);
        track.drawPerspective(g, x >> 1, y >> 1);
    }

    public void draw(Canvas2 g) {
        g.setColor(0, 255, 0);
        track.draw(g);
    }

    /**
     * left and right are the visible edges at the caller's scale. The window grows to the right
     * when right passes segEndX, grows to the left when left passes segStartX, and otherwise
     * shrinks to fit both edges. Example: with points at x 0, 10, 20, 30 just after setTrack and
     * right 25 in track scale, segEnd steps to 1, 2, 3 and stops at 30, the first point not left
     * of 25, so segEndX is 30.
     */
    public void updatePosition(int left, int right, int top) {
        // The shadow span is narrowed by 98304 on each side, then halved to track scale.
        track.setShadow(left + 98304 >> 1, right - 98304 >> 1, top >> 1);
        right >>= 1;
        left >>= 1;
        // Clamps indexes left over from an earlier, possibly longer, track.
        segEnd = segEnd < track.count - 1 ? segEnd : track.count - 1;
        segStart = segStart < 0 ? 0 : segStart;
        if (right > segEndX) {
            while (segEnd < track.count - 1 && right > (track
                    .points[++segEnd][0])) {
            }
        } else if (left < segStartX) {
            while (segStart > 0 && left < (track.points[--segStart][
                    0])) {
            }
        } else {
            while (segStart < track
                    .count && left >
                   (track.points[++
                                 segStart][
                    0])) {
            }
            // Steps back one, so segStart is the last point not to the right of the left edge.
            segStart = segStart > 0 ? segStart - 1 : 0;
            // Stops at the first point, going down, whose x is not beyond right. The step after
            // moves one point further so the segment crossing the right edge stays inside the
            // window, clamped to the last point.
            while (segEnd > 0 && right < (track
                    .points[--segEnd][0])) {
            }
            segEnd = (segEnd + 1) < (track
                                                   .count -
                                                   1) ?
                     segEnd + 1 :
                     track.count -
                     1;
        }
        segStartX = track.points[segStart][0];
        segEndX = track.points[segEnd][0];
    }

    /**
     * Normals use the wrapped next point, so the last row holds the segment from the last point
     * back to the first. Example: a segment from (0, 0) to (65536, 0) gives nx 0 and ny 65536; if
     * approxHypot returns 65536, the stored normal is (0, 65536), a unit vector in 16.16.
     */
    public void setTrack(Spline spline) {
        maxX = Integer.MIN_VALUE;
        track = spline;
        int n = track.count;
        // Drops the old array and requests a collection before allocating the larger one; capacity
        // is at least 100 rows.
        if (normals == null || normalCapacity < n) {
            normals = null;
            System.gc();
            normalCapacity = n < 100 ? 100 : n;
            normals = new int[normalCapacity][2];
        }
        segStart = 0;
        segEnd = 0;
        segStartX = track.points[segStart][0];
        segEndX = track.points[segEnd][0];
        for (int i = 0; i < n; i++) {
            int u0 = track.points[(i + 1) % n][0] - track
                    .points[i][0];
            int v0 = track.points[(i + 1) % n][1] - track
                    .points[i][1];
            // The first and last points are left out of maxX.
            if (i != 0 && i != n - 1) {
                maxX = maxX < track.points[i][0] ?
                       track.points[i][0] :
                       maxX;
            }
            int nx = -v0;
            int ny = u0;
            int len = Rider.approxHypot(nx, ny);
            normals[i][0] = (int) ((((long) nx << 32) / len) >> 16);
            normals[i][1] = (int) ((((long) ny << 32) / len) >> 16);
            // These are set only while still 0. startIndex becomes the index after the first point
            // whose x exceeds track.startX.
            if (track.startIndex == 0 && (track.points[i][0] >
                                                       track.startX)) {
                track.startIndex = i + 1;
            }
            // endIndex becomes the first point whose x exceeds track.finishX; getFinishFlagX reads
            // it.
            if (track.endIndex == 0 && track.points[i][0] >
                                                     track.finishX) {
                track.endIndex = i;
            }
        }
        // Zero window edges make the next updatePosition take its grow-right branch for any
        // positive right edge.
        segStart = 0;
        segEnd = 0;
        segStartX = 0;
        segEndX = 0;
    }

    // Returns 0 for a contact inside the inner radius, 1 for a contact
    // in the outer ring, 2 for no contact.
    public int collide(TickTask node, int sizeIndex) {
        // The point comes from (x, y). A segment counts only when its normal has a negative dot
        // product with (vx, vy). An inner-radius hit returns at once, while
        // outer-ring normals are summed.
        int numHits = 0;
        int result = 2;
        // Halves the rider position to track scale.
        int px = node.x >> 1;
        int py = node.y >> 1;
        if (perspective) {
            py -= 65536;
        }
        int hitX = 0;
        int hitY = 0;
        // Only segments inside the updatePosition window are tested, segment i joining points i
        // and i + 1.
        for (int i = segStart; i < segEnd; i++) {
            int x0 = track.points[i][0];
            int y0 = track.points[i][1];
            int x1 = track.points[i + 1][0];
            int y1 = track.points[i + 1][1];
            // Skips segments whose x span lies more than radiusSq[sizeIndex] away from px on
            // either side.
            if (px - radiusSq[sizeIndex] <= x1 &&
                px + radiusSq[sizeIndex] >= x0) {
                // Projects the point onto the segment. With d = p1 - p0 = (-u, -v), mag is |d|^2
                // and dot is (p - p0)·d, both in 16.16, and vert = dot / mag is the position along
                // the segment. Example: p0 (0, 0), p1 (131072, 0) and p (65536, 32768) give mag
                // 262144, dot 131072 and vert 32768, so c is (65536, 0) and dSquared is 16384.
                int u = x0 - x1;
                int v = y0 - y1;
                int mag = (int) ((((long) u * u) >> 16)) +
                          (int) ((((long) v * v) >> 16));
                int dot = (int) (((((long) (px - x0) * -u) >> 16))) +
                          (int) (
                                  ((((long) (py - y0) * -v) >> 16)));
                int vert = 0;
                // For a near zero-length segment the division is avoided; vert takes an extreme
                // value that the clamps below turn into 0 or 65536, one of the endpoints.
                if ((mag < 0 ? -mag : mag) >= 3) {
                    vert = (int) (((((long) dot << 32) / mag) >> 16));
                } else {
                    vert = ((dot > 0 ? 1 : -1) *
                            (mag > 0 ? 1 : -1)) * Integer.MAX_VALUE;
                }
                // Clamping to 0..65536 keeps the nearest point on the segment rather than on its
                // extended line.
                if (vert < 0) {
                    vert = 0;
                }
                if (vert > 64 * 1024) {
                    vert = 64 * 1024;
                }
                int cx = x0 + (int) (((((long) vert * -u) >> 16)));
                int cy = y0 + (int) (((((long) vert * -v) >> 16)));
                int dx = px - cx;
                int dy = py - cy;
                long dSquared = ((((long) dx * dx) >> 16)) +
                                ((((long) dy * dy) >> 16));
                // 0 inside the inner radius, 1 between the inner and outer radii, 2 beyond the
                // outer radius.
                int region = (dSquared < radiusSq[sizeIndex]) ?
                      ((dSquared >= innerRadiusSq[sizeIndex]) ? 1 : 0) :
                      2;
                // A negative dot product of normal and velocity means the rider moves against the
                // normal; only then does a contact count.
                if (region == 0 &&
                    (((int) ((((long) normals[i][0] * node.vx) >> 16))) +
                     (int) ((((long) normals[i][1] * node.vy) >> 16))) <
                    0) {
                    this.hitX = normals[i][0];
                    this.hitY = normals[i][1];
                    return 0;
                }
                if (region == 1 &&
                    (((int) ((((long) normals[i][0] * node.vx) >> 16))) +
                     (int) ((((long) normals[i][1] * node.vy) >> 16))) <
                    0) {
                    // Outer-ring normals are added up, so contacts at a joint give one combined
                    // direction.
                    numHits++;
                    result = 1;
                    if (numHits == 1) {
                        hitX = normals[i][0];
                        hitY = normals[i][1];
                    } else {
                        hitX += normals[i][0];
                        hitY += normals[i][1];
                    }
                }
            }
        }
        if (result == 1) {
            // If the summed normal does not oppose the velocity, the outer contacts are dropped
            // and the fields keep their old values.
            if ((((int) ((((long) hitX * node.vx) >> 16))) +
                 (int) ((((long) hitY * node.vy) >> 16))) >= 0) {
                return 2;
            }
            this.hitX = hitX;
            this.hitY = hitY;
        }
        return result;
    }
}
