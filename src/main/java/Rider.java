/**
 * Fixed-point (16.16) physics and drawing for the rider and the bike.
 */
public class Rider {

    // ---- Physics tuning constants ----
    public static int timeStep;
    /**
     * All tuning fields are static, so setBikeClass or setGear on any Rider changes them for every
     * instance. They are 0 until setBikeClass runs; with invMassScale 0, initBodies gives every
     * invMass 0, and solveConstraints divides by invMass.
     */
    public static int gravity;

    /**
     * frictionA, frictionB and frictionC are read only by applyBounce. frictionA scales the spin a
     * body keeps, frictionB scales the spin gained from tangential speed, and frictionC scales the
     * tangential speed taken back from spin. setBikeClass gives them 0.7, 0.2 and 0.6 (45875,
     * 13107 and 0x9999) for every class.
     */
    public static int frictionA;
    public static int frictionB;
    public static int frictionC;

    /**
     * applyBounce uses these as the share of tangential and normal speed a body keeps after
     * touching terrain. 0x8000 is 0.5 and 19660 is about 0.3.
     */
    public static int tangentDamping;
    public static int normalDamping;

    /**
     * invMassScale multiplies each body's reciprocal mass, both in initBodies and again on every
     * applyControls call. initBodies copies rodStiffness and rodDamping into each rod's x and
     * angle, so a later change reaches the rods only after resetPose.
     */
    public static int invMassScale;
    public static int rodStiffness;
    public static int rodDamping;
    /**
     * 1.75, 1.0 and 0.5 in 16.16. Indexed by a body's sizeIndex (0 to 2), and the chosen value is
     * copied into body.radius.
     */
    public static int[] radii = {7 << 14, 4 << 14, 2 << 14};

    /**
     * maxSpin clamps body 2's spin in solveConstraints. torqueDecay is the fraction of driveTorque
     * lost on each solveConstraints call; 0x1999 is about 0.1, so about 0.81 of the torque is left
     * after one integrate.
     */
    public static int maxSpin;
    public static int torqueDecay;

    /**
     * Both are 16.16 values, so GEAR_1's 1000 << 16 is 1000.0. While accelerating, driveTorque
     * falls by torqueStep per step, and maxTorque bounds how far negative it is allowed to start a
     * step.
     */
    public static int maxTorque;
    public static int torqueStep;

    /**
     * brakeFactor is the fraction of wheel spin removed per braking step in applyControls.
     * brakeOffset lowers the brake friction and damping used in applyBounce. leanForce is the full
     * lean impulse, and rangeLimit is the balance magnitude at which that impulse falls to zero.
     */
    public static int brakeFactor;
    public static int brakeOffset;
    public static int leanForce;
    public static int rangeLimit;

    /**
     * currentBuf and nextBuf alternate between states 0 and 1. During integrate, states 2 and
     * 3 hold changes and state 4 a probe state. State 5 is the snapshot used by saveState,
     * loadState and resetPose.
     */
    private int currentBuf = 0;
    /**
     * nextBuf is always the other of 0 and 1 from currentBuf. integrate writes the candidate state
     * into nextBuf, and solveIterations swaps the two only when it accepts a sub-step.
     */
    private int nextBuf = 1;

    /**
     * Set only when collide reports a hit of 0 or 1, and read by applyBounce, which
     * solveIterations calls only after collisionCheck returned 1.
     */
    private int contactBody = -1;

    /**
     * Six bodies, each with six state slots indexed as described at currentBuf. Bodies 1 and 2
     * carry spin and angle and are drawn as the wheels; body 0 is the camera anchor.
     */
    public StrokeState[] bodies;
    /**
     * Ten springs. Each reuses a TickTask, with x as stiffness, angle as damping and y as rest
     * length, as set in initBodies.
     */
    private TickTask[] rods;

    /**
     * Goes negative while accelerating, by up to about maxTorque. It decays in solveConstraints and
     * drives body 2's spin.
     */
    private int driveTorque = 0;
    /**
     * Supplies the start and flag positions, the terrain contacts with their hit vector, progress,
     * and drawing of the track.
     */
    private LevelLoader board;

    /**
     * Copied from board.hitX and board.hitY after every collide call, hit or not. applyBounce
     * normalises them in place.
     */
    private int contactDx = 0;
    private int contactDy = 0;

    /**
     * collapsed is set in solveIterations when the wheel spacing leaves its band. It switches off
     * four rods and applyControls and makes step return 3. tailTouched is set when body 5 meets
     * terrain and makes step return 5.
     */
    private boolean collapsed = false;
    private boolean tailTouched = false;

    /**
     * Ranges from 0 to 65536 with 32768 as centre. Leaning back lowers it, leaning forward raises
     * it, and drawSkeleton blends poses from it.
     */
    private int lean = 32768;
    /**
     * 0x0CCC is about 0.05 in 16.16.
     */
    private final int leanStep = 0x0CCC;
    /**
     * At the end of each solveConstraints call, set to plus or minus body 5's velocity deviation
     * from the mean of all six bodies. applyControls tapers the lean impulse with it.
     */
    private int balance = 0;
    /**
     * Set by pause and cleared by resume and resetPose. While it is set, setLeanInput is ignored
     * and step takes its controls from computeControls instead.
     */
    private boolean frozen = false;
    /**
     * The drawing copy. loadState fills it from state 5, and the draw methods read positions
     * from it, not from the live bodies.
     */
    TickTask[] drawStates = new TickTask[6];

    {
        // One draw copy per body, with the same index as in bodies.
        for (int i = 0; i < 6; i++) {
            drawStates[i] = new TickTask();
        }
    }

    // ---- Gear and drawing detail ----

    public int gearMode = 0;
    /**
     * riderDetail picks the detailed pose tables and stroke drawing in drawSkeleton. bikeDetail
     * turns on drawHead and the red crank colour and turns off drawArms.
     */
    public boolean riderDetail = false;
    public boolean bikeDetail = false;

    // ---- State constants used with setDetailFlags ----
    public static final int STATE_NONE = 1;
    /**
     * NONE to BOTH form a two-bit mask in which BOTH is BIKE_DETAIL | RIDER_DETAIL.
     */
    public static final int NONE = 0;
    public static final int BIKE_DETAIL = 1;
    public static final int RIDER_DETAIL = 2;
    public static final int BOTH = 3;

    // ---- Bike class ----
    public static int bikeClass = 0;

    // ---- Lean / direction flags ----
    private boolean accelerating = false;
    /**
     * Per-step control flags. step copies them from the axis flags at its start, or
     * computeControls derives them while frozen.
     */
    private boolean braking = false;
    private boolean leaningBack = false;
    private boolean leaningForward = false;

    // ---- Axis flags ----
    private boolean hasPosX = false;
    /**
     * Set by setLeanInput from the signs of its input. step maps positive x to accelerating,
     * negative x to braking, negative y to leaning back and positive y to leaning forward.
     */
    private boolean hasNegX = false;
    private boolean hasNegY = false;
    private boolean hasPosY = false;

    // Gear
    public static final int GEAR_0 = 0;
    /**
     * These values also serve as bike class indices for setBikeClass and for the colour and tyre
     * choices in drawTyres and drawWheels.
     */
    public static final int GEAR_1 = 1;
    public static final int GEAR_2 = 2;
    public static final int GEAR_3 = 3;
    public static final int GEAR_4 = 4;
    public static final int GEAR_5 = 5;

    /**
     * Set in solveIterations when a wheel first passes the finish flag; only resetPose clears it.
     */
    private boolean finishReached = false;
    /**
     * Set when body 1 meets terrain. It is cleared by resetPose and whenever step reports the bike
     * as before the start flag.
     */
    public boolean frontContact = false;

    /**
     * When lookAhead is false, getCameraX and getCameraY zero their filters each call, so the
     * camera follows body 0 exactly.
     */
    private boolean lookAhead = true;
    private int lookAheadX = 0;
    private int lookAheadY = 0;
    /**
     * 10.0 in 16.16, the same value setLookAheadLimit(128) produces.
     */
    private int lookAheadLimit = 10 << 16;

    // ---- Pose tables ----

    private final int[][] detailedPose = {
            {183500, -52428},
            {262144, -163840},
            {406323, -65536},
            {445644, -39321},
            {235929, 39321},
            {16384, -144179},
            {13107, -78643},
            {288358, 81920}
    };

    /**
     * Each of the eight rows is one skeleton point relative to body 0. drawSkeleton multiplies
     * column 0 by the perpendicular (px, py) and column 1 by the axis (dx, dy). Back tables are
     * blended toward the neutral table below centre lean, and the neutral table toward the forward
     * table above it.
     */
    private final int[][] detailedBackPose = {
            {190054, -111411},
            {308019, -235929},
            {334233, -114688},
            {393216, -58982},
            {262144, 98304},
            {65536, -124518},
            {13107, -78643},
            {288358, 81920}
    };

    private final int[][] detailedForwardPose = {
            {157286, 13107},
            {294912, -13107},
            {367001, 91750},
            {406323, 190054},
            {347340, 72089},
            {39321, -98304},
            {13107, -52428},
            {294912, 81920}
    };

    /**
     * The plain tables drive the line-drawn rider used when riderDetail is false; rows 5 to 7
     * match the detailed tables except in row 7.
     */
    private final int[][] plainPose = {
            {183500, -39321},
            {262144, -131072},
            {393216, -65536},
            {458752, -39321},
            {294912, 6553},
            {16384, -144179},
            {13107, -78643},
            {288358, 85196}
    };

    private final int[][] plainBackPose = {
            {190054, -91750},
            {255590, -235929},
            {334233, -114688},
            {393216, -42598},
            {301465, 6553},
            {65536, -78643},
            {13107, -78643},
            {288358, 85196}
    };

    private final int[][] plainForwardPose = {
            {157286, 13107},
            {294912, -13107},
            {367001, 104857},
            {406323, 176947},
            {347340, 72089},
            {39321, -98304},
            {13107, -52428},
            {288358, 85196}
    };

    /**
     * 0.7, 0.5 and 0.8. drawSkeleton blends entry mirror with entry mirror + 1, so 0 to 1 below
     * centre lean and 1 to 2 above, and passes the result to drawStroke.
     */
    private int[][] hipOffsets = {{45875}, {32768}, {52428}};

    /**
     * resetPose places the bodies at the board's start, and saveState then copies them into
     * snapshot state 5, so the first loadState draws the bike there.
     */
    public Rider(LevelLoader board) {
        this.board = board;
        this.resetPose(true);
        this.frozen = false;
        this.saveState();
        collapsed = false;
    }

    // ---- Detail flags and setup ----

    public int getDetailFlags() {
        // Inverse of setDetailFlags: bikeDetail gives BIKE_DETAIL (bit 1), riderDetail gives
        // RIDER_DETAIL (bit 2), and both give BOTH.
        if (riderDetail && bikeDetail) return BOTH;
        if (bikeDetail) return BIKE_DETAIL;
        if (riderDetail) return RIDER_DETAIL;
        return NONE;
    }

    /**
     * Both flags are cleared first, so any bit absent from flags turns its detail off; only bits 1
     * and 2 are read.
     */
    public void setDetailFlags(int flags) {
        riderDetail = false;
        bikeDetail = false;
        if ((flags & RIDER_DETAIL) != 0) riderDetail = true;
        if ((flags & BIKE_DETAIL) != 0) bikeDetail = true;
    }

    /**
     * The gear is stored only in gearMode. The bike class tuning is always reset to GEAR_1 here,
     * which also rebuilds the pose.
     */
    public void setGear(int gear) {
        gearMode = gear;
        // timeStep 1310 is about 0.02 and gravity is 25.0 in 16.16; both are static and shared by
        // every Rider. setBikeClass already calls resetPose, so the call below repeats it with the
        // same tuning.
        timeStep = 1310;
        gravity = 25 << 16;
        setBikeClass(GEAR_1);
        resetPose(true);
    }

    public void setBikeClass(int index) {
        bikeClass = index;
        // These values are set before the switch and apply to every class.
        frictionA = 45875;
        frictionB = 13107;
        frictionC = 0x00009999;

        // invMassScale is 20.0, rodDamping 4.0, and torqueDecay about 0.1.
        invMassScale = 20 << 16;
        rodDamping = 4 << 16;
        torqueDecay = 0x00001999;
        // Every other bike class, including GEAR_0, GEAR_4 and GEAR_5, takes this default tuning.
        switch (index) {
            case GEAR_1:
                tangentDamping = 0x00008000;
                normalDamping = 0x00008000;
                maxSpin = 17 << 16;
                maxTorque = 1000 << 16;
                torqueStep = 50 << 16;
                brakeFactor = 0x00001999;
                brakeOffset = 26214;
                leanForce = 26214;
                rangeLimit = 5 << 16;
                rodStiffness = 300 << 16;
                break;
            case GEAR_2:
                tangentDamping = 0x00008000;
                normalDamping = 0x00008000;
                maxSpin = 20 << 16;
                maxTorque = 1150 << 16;
                torqueStep = 53 << 16;
                brakeFactor = 0x00001999;
                brakeOffset = 26214;
                leanForce = 39321;
                rangeLimit = 5 << 16;
                rodStiffness = 330 << 16;
                break;
            case GEAR_3:
                tangentDamping = 0x00008000;
                normalDamping = 0x00008000;
                maxSpin = 22 << 16;
                maxTorque = 1200 << 16;
                torqueStep = 54 << 16;
                brakeFactor = 0x00001999;
                brakeOffset = 26214;
                leanForce = 1 << 16;
                rangeLimit = 20 << 16;
                rodStiffness = 330 << 16;
                break;
            default:
                tangentDamping = 19660;
                normalDamping = 19660;
                maxSpin = 17 << 16;
                maxTorque = 800 << 16;
                torqueStep = 50 << 16;
                brakeFactor = 0x00000147;
                brakeOffset = 0x00000000;
                leanForce = 32768;
                rangeLimit = 5 << 16;
                rodStiffness = 300 << 16;
                break;
        }
        // The bodies are rebuilt because invMass and the rod stiffness and damping are copied from
        // invMassScale, rodStiffness and rodDamping at init.
        resetPose(true);
    }

    public void resetPose(boolean reset) {
        // initBodies must run first, because the shadow range below reads state 5, which it
        // writes.
        this.initBodies(this.board.getStartX(), this.board.getStartY());
        this.driveTorque = 0;
        this.balance = 0;
        this.collapsed = false;
        this.tailTouched = false;
        this.finishReached = false;
        this.frontContact = false;
        this.frozen = false;
        // Reads state 5, which initBodies has just set to the start position. 6 * (1 << 14) is
        // 1.5, so the shadow range runs from body 2's x - 0.25 to body 1's x + 0.25.
        this.board.track.setShadowRange(this.bodies[2].states[5].x + 6 * (1 << 14) - radii[0], this.bodies[1].states[5].x - 6 * (1 << 14) + radii[0]);
    }

    public void shiftBodies(boolean up) {
        // Shifting by 1 << 16 and then << 1 gives plus or minus 2.0 in 16.16.
        int delta = (up ? (1 << 16) : ((-1) << 16)) << 1;
        for (int i = 0; i < 6; i++) {
            // All six states move, so the snapshot and scratch states stay consistent with the
            // live state. Only y changes.
            for (int j = 0; j < 6; j++) {
                bodies[i].states[j].y += delta;
            }
        }
    }

    /**
     * Initializes the six bodies and the ten springs between them at the given start position.
     */
    private void initBodies(int x, int y) {
        // The arrays and their elements are created once and reset in place on later calls, so
        // repeated resets allocate nothing new.
        if (this.bodies == null) {
            this.bodies = new StrokeState[6];
        }
        if (this.rods == null) {
            this.rods = new TickTask[10];
        }

        // Each case sets size, mass and both offsets, so nothing carries over from the previous
        // body; the default case is not reached because i runs from 0 to 5.
        int size = 0, mass = 0, offsetX = 0, offsetY = 0, extra = 0;
        for (int i = 0; i < 6; i++) {
            // invInertia is reset to 0 for each body and only case 2 sets it.
            int invInertia = 0;
            switch (i) {
                case 0:
                    size = 1;
                    // Masses in 16.16: 360448 is 5.5, 98304 is 1.5, 229376 is 3.5 and 294912 is
                    // 4.5. 7 * (1 << 15) is 3.5, so bodies 1 and 2 start 7.0 apart.
                    mass = 360448;
                    offsetX = 0;
                    offsetY = 0;
                    break;
                case 1:
                    size = 0;
                    mass = 98304;
                    offsetX = 7 * (1 << 15);
                    offsetY = 0;
                    break;
                case 2:
                    size = 0;
                    mass = 360448;
                    offsetX = -(7 * (1 << 15));
                    offsetY = 0;
                    invInertia = 21626;
                    break;
                case 3:
                    size = 1;
                    mass = 229376;
                    offsetX = 2 * (1 << 16);
                    offsetY = 3 * (1 << 16);
                    break;
                case 4:
                    size = 1;
                    mass = 229376;
                    offsetX = -(2 * (1 << 16));
                    offsetY = 3 * (1 << 16);
                    break;
                case 5:
                    size = 2;
                    mass = 294912;
                    offsetX = 0;
                    offsetY = 5 * (1 << 16);
                    break;
                default:
                    break;
            }

            if (this.bodies[i] == null) {
                this.bodies[i] = new StrokeState();
            }
            this.bodies[i].reset();
            this.bodies[i].radius = radii[size];
            this.bodies[i].sizeIndex = size;
            // 2^48 / mass >> 16 equals 2^32 / mass, the 16.16 reciprocal of mass, which is
            // then scaled by invMassScale. For example, mass 360448 (5.5) gives 11915, and times
            // 20 that is about 3.64.
            this.bodies[i].invMass = (int) ((long) (int) (281474976710656L / mass >> 16) * invMassScale >> 16);
            // The position goes both to currentBuf and to the snapshot state 5, which resetPose
            // reads right after.
            this.bodies[i].states[currentBuf].x = x + offsetX;
            this.bodies[i].states[currentBuf].y = y + offsetY;
            this.bodies[i].states[5].x = x + offsetX;
            this.bodies[i].states[5].y = y + offsetY;
            this.bodies[i].invInertia = invInertia;
        }

        // Ten rods, with fields used as relaxPair reads them: x is stiffness, angle is
        // damping, y is rest length.
        for (int i = 0; i < 10; i++) {
            if (this.rods[i] == null) {
                this.rods[i] = new TickTask();
            }
            this.rods[i].resetState();
            this.rods[i].x = rodStiffness;
            this.rods[i].angle = rodDamping;
        }

        // Rest lengths match the exact distances between the initial offsets. For example, rod 2
        // joins body 0 at (0, 0) to body 3 at (2, 3), and the square root of 13 is about 3.606, or
        // 236293. relaxPair measures with approxHypot, so its readings differ slightly from these.
        this.rods[0].y = 229376;
        this.rods[1].y = 229376;
        this.rods[2].y = 236293;
        this.rods[3].y = 236293;
        this.rods[4].y = (4 << 16);
        this.rods[5].y = 219814;
        this.rods[6].y = 219814;
        this.rods[7].y = 185363;
        this.rods[8].y = 185363;
        this.rods[9].y = (5 << 16);
        // Rod 5's damping is 0.7 of rodDamping. Rods 5 and 6 get 0.1 (6553) of rodStiffness, and
        // rods 7 to 9 get 1.1 (72089) of it.
        this.rods[5].angle = (int) (rodDamping * 45875L >> 16);
        this.rods[6].x = (int) (6553L * rodStiffness >> 16);
        this.rods[5].x = (int) (6553L * rodStiffness >> 16);
        this.rods[9].x = (int) (72089L * rodStiffness >> 16);
        this.rods[8].x = (int) (72089L * rodStiffness >> 16);
        this.rods[7].x = (int) (72089L * rodStiffness >> 16);
    }

    public void setVisibleRange(int left, int right) {
        this.board.setVisibleRange(left, right);
    }

    /**
     * Unlike setLeanInput, this runs even while frozen.
     */
    public void clearLeanFlags() {
        this.hasNegY = false;
        this.hasPosY = false;
        this.hasNegX = false;
        this.hasPosX = false;
    }

    // ---- Lean input ----

    public void setLeanInput(int dx, int dy) {
        // While frozen, input is dropped and the axis flags keep their last values.
        if (this.frozen) {
            return;
        }
        this.hasNegY = false;
        this.hasPosY = false;
        this.hasNegX = false;
        this.hasPosX = false;
        if (dx > 0) {
            this.hasPosX = true;
        } else if (dx < 0) {
            this.hasNegX = true;
        }
        if (dy > 0) {
            this.hasPosY = true;
        } else if (dy < 0) {
            this.hasNegY = true;
        }
    }

    // ---- Pause / resume ----

    public synchronized void pause() {
        // Synchronized with step, so a step never runs during the reset. The pose is rebuilt at
        // the start before frozen is set.
        this.resetPose(true);
        this.frozen = true;
    }

    public synchronized void resume() {
        this.frozen = false;
    }

    public boolean isPaused() {
        return this.frozen;
    }

    // ---- Controls ----

    /**
     * Derives the lean and accelerating flags from the direction between bodies 1 and 2.
     * Used while paused.
     */
    private void computeControls() {
        // This is the direction from body 2 to body 1; only the sign of its normalised y is used
        // below.
        int dx = this.bodies[1].states[currentBuf].x - this.bodies[2].states[currentBuf].x;
        int dy = this.bodies[1].states[currentBuf].y - this.bodies[2].states[currentBuf].y;
        int len = approxHypot(dx, dy);
        int ny = (int) (((long) dy << 32) / len >> 16);

        // A ny of exactly 0 leaves the previous lean flags unchanged.
        this.braking = false;
        // ny comes from approxHypot, so it is only roughly unit length, but its sign matches dy.
        if (ny < 0) {
            this.leaningBack = true;
            this.leaningForward = false;
        } else if (ny > 0) {
            this.leaningForward = true;
            this.leaningBack = false;
        }

        // cross is 1 when body 2's y and vx offsets from body 0 share a sign, with zero
        // counting as negative.
        int tailDy = this.bodies[2].states[currentBuf].y - this.bodies[0].states[currentBuf].y;
        int tailDvx = this.bodies[2].states[currentBuf].vx - this.bodies[0].states[currentBuf].vx;
        int cross = (tailDy > 0 ? 1 : -1) * (tailDvx > 0 ? 1 : -1) > 0 ? 1 : 0;
        // accelerating ends up true exactly when cross is 1 while leaning forward, or cross is 0
        // while leaning back.
        if ((cross == 0 || !this.leaningForward) && (cross != 0 || !this.leaningBack)) {
            this.accelerating = false;
        } else {
            this.accelerating = true;
        }
    }

    private void applyControls() {
        if (this.collapsed) {
            return;
        }

        // (nx, ny) points from body 2 to body 1 with roughly unit length; approxHypot can be off
        // by a few percent.
        int dx = this.bodies[1].states[currentBuf].x - this.bodies[2].states[currentBuf].x;
        int dy = this.bodies[1].states[currentBuf].y - this.bodies[2].states[currentBuf].y;
        int len = approxHypot(dx, dy);
        int nx = (int) (((long) dx << 32) / len >> 16);
        int ny = (int) (((long) dy << 32) / len >> 16);

        // The check happens before the subtraction, so driveTorque can overshoot by one torqueStep.
        // With GEAR_1 values it stops at -1050, ignoring decay.
        if (this.accelerating && this.driveTorque >= -maxTorque) {
            this.driveTorque -= torqueStep;
        }

        if (this.braking) {
            // Braking also drops any stored drive torque, so braking and accelerating in the same
            // step end with driveTorque at 0.
            this.driveTorque = 0;
            // Brake: slow down both wheels
            this.bodies[1].states[currentBuf].spin =
                    (int) (this.bodies[1].states[currentBuf].spin * (65536L - brakeFactor) >> 16);
            this.bodies[2].states[currentBuf].spin =
                    (int) (this.bodies[2].states[currentBuf].spin * (65536L - brakeFactor) >> 16);
            // Spins below 0.1 (6553) are set to 0, and that covers every negative spin as well.
            if (this.bodies[1].states[currentBuf].spin < 6553) {
                this.bodies[1].states[currentBuf].spin = 0;
            }
            if (this.bodies[2].states[currentBuf].spin < 6553) {
                this.bodies[2].states[currentBuf].spin = 0;
            }
        }

        // Default inverse masses, overridden while leaning
        this.bodies[0].invMass = (int) (11915L * invMassScale >> 16);
        // 11915, 18724, 43690 and 14563 are the same 2^32 / mass values initBodies uses, so
        // every step restores the initial inverse masses before leaning substitutes others.
        this.bodies[0].invMass = (int) (11915L * invMassScale >> 16);
        this.bodies[4].invMass = (int) (18724L * invMassScale >> 16);
        this.bodies[3].invMass = (int) (18724L * invMassScale >> 16);
        this.bodies[1].invMass = (int) (43690L * invMassScale >> 16);
        this.bodies[2].invMass = (int) (11915L * invMassScale >> 16);
        this.bodies[5].invMass = (int) (14563L * invMassScale >> 16);

        // leaningBack is tested first, so if both lean flags are set, the back masses win. Leaning
        // back makes body 2 heavier (10082 is about 2^32 / 6.5) and body 4 heavier (mass 4.5).
        // Leaning forward makes body 1 heavier (26214 is 2^32 / 2.5) and body 3 heavier.
        if (this.leaningBack) {
            this.bodies[0].invMass = (int) (18724L * invMassScale >> 16);
            this.bodies[4].invMass = (int) (14563L * invMassScale >> 16);
            this.bodies[3].invMass = (int) (18724L * invMassScale >> 16);
            this.bodies[1].invMass = (int) (43690L * invMassScale >> 16);
            this.bodies[2].invMass = (int) (10082L * invMassScale >> 16);
        } else if (this.leaningForward) {
            this.bodies[0].invMass = (int) (18724L * invMassScale >> 16);
            this.bodies[4].invMass = (int) (18724L * invMassScale >> 16);
            this.bodies[3].invMass = (int) (14563L * invMassScale >> 16);
            this.bodies[1].invMass = (int) (26214L * invMassScale >> 16);
            this.bodies[2].invMass = (int) (11915L * invMassScale >> 16);
        }

        // Lean returns to centre
        if (!this.leaningBack && !this.leaningForward) {
            // Outside 0.4 to 0.6, lean moves back by leanStep (about 0.05) per step; inside
            // that band it snaps to 0.5.
            if (this.lean < 0x00006666) {
                this.lean += leanStep;
            } else if (this.lean > 0x00009999) {
                this.lean -= leanStep;
            } else {
                this.lean = 0x00008000;
            }
        } else {
            // (perpX, perpY) is (nx, ny) turned a quarter turn. Both lean blocks below can run in
            // one step when both flags are set.
            int perpX = -ny;
            int perpY = nx;

            if (this.leaningBack && this.balance > -rangeLimit) {
                // Example with GEAR_1: rangeLimit 5.0 and balance -2.0 give scale (5 - 2) / 5 =
                // 0.6, so the force is 0.4 * 0.6 = 0.24. When balance reaches -rangeLimit, the
                // enclosing test stops the push altogether.
                int scale = 65536;
                if (this.balance < 0) {
                    scale = (int) (((long) (rangeLimit - (this.balance < 0 ? -this.balance : this.balance)) << 32) / rangeLimit >> 16);
                }
                int force = (int) ((long) leanForce * scale >> 16);
                int forceX = (int) ((long) perpX * force >> 16);
                int forceY = (int) ((long) perpY * force >> 16);
                int ex = (int) ((long) nx * force >> 16);
                int ey = (int) ((long) ny * force >> 16);

                // Above centre, lean moves by 0x666 (about 0.025) per step, otherwise by
                // leanStep; it is clamped at 0.
                if (this.lean > 0x00008000) {
                    this.lean = this.lean - 0x00000666 < 0 ? 0 : this.lean - 0x00000666;
                } else {
                    this.lean = this.lean - leanStep < 0 ? 0 : this.lean - leanStep;
                }

                // These change velocities directly, not forces. Bodies 4 and 3 get equal and
                // opposite perpendicular pushes, and body 5 is pushed against the wheel axis
                // direction.
                this.bodies[4].states[currentBuf].vx -= forceX;
                this.bodies[4].states[currentBuf].vy -= forceY;
                this.bodies[3].states[currentBuf].vx += forceX;
                this.bodies[3].states[currentBuf].vy += forceY;
                this.bodies[5].states[currentBuf].vx -= ex;
                this.bodies[5].states[currentBuf].vy -= ey;
            }

            // Mirror of leaning back: the force tapers as balance grows positive, lean rises up
            // to 65536, and the signs are swapped.
            if (this.leaningForward && this.balance < rangeLimit) {
                int scale = 65536;
                if (this.balance > 0) {
                    scale = (int) (((long) (rangeLimit - this.balance) << 32) / rangeLimit >> 16);
                }
                int force = (int) ((long) leanForce * scale >> 16);
                int forceX = (int) ((long) perpX * force >> 16);
                int forceY = (int) ((long) perpY * force >> 16);
                int ex = (int) ((long) nx * force >> 16);
                int ey = (int) ((long) ny * force >> 16);

                // Below centre, lean rises by the larger leanStep, and above centre by 0x666. A
                // lean forward from a back lean therefore returns to centre faster than it moves
                // past it.
                if (this.lean > 0x00008000) {
                    this.lean = this.lean + 0x00000666 < 65536 ? this.lean + 0x00000666 : 65536;
                } else {
                    this.lean = this.lean + leanStep < 65536 ? this.lean + leanStep : 65536;
                }

                this.bodies[4].states[currentBuf].vx += forceX;
                this.bodies[4].states[currentBuf].vy += forceY;
                this.bodies[3].states[currentBuf].vx -= forceX;
                this.bodies[3].states[currentBuf].vy -= forceY;
                this.bodies[5].states[currentBuf].vx += ex;
                this.bodies[5].states[currentBuf].vy += ey;
            }
        }
    }

    // ---- Physics step ----

    public synchronized int step() {
        // The axis flags are sampled once here, so input that changes during a step takes effect
        // on the next call.
        this.accelerating = hasPosX;
        this.braking = hasNegX;
        this.leaningBack = hasNegY;
        this.leaningForward = hasPosY;
        // While frozen, computeControls overrides the sampled flags.
        if (this.frozen) {
            this.computeControls();
        }
        Canvas2.advance();
        this.applyControls();
        int result = this.solveIterations(timeStep);
        // Results are ranked: 5 (tail contact or a failed sub-step) beats 3 (collapsed), which
        // beats 4 (body 1 before the start flag). Otherwise the solver's 0, 1 or 2 is returned.
        if (result == 5 || this.tailTouched) {
            return 5;
        }
        if (this.collapsed) {
            return 3;
        }
        if (this.isBeforeStart()) {
            this.frontContact = false;
            return 4;
        }
        return result;
    }

    // ---- Queries ----

    public boolean isBeforeStart() {
        // This reads the accepted state currentBuf, after solveIterations has swapped buffers for
        // the last accepted sub-step.
        if (this.bodies[1].states[currentBuf].x < this.board.getStartFlagX()) {
            return true;
        }
        return false;
    }

    public boolean isPastFinish() {
        // solveIterations calls this right after integrate, so it tests the candidate state in
        // nextBuf. It is true once either body 1 or body 2 is beyond the finish flag's x.
        if (this.bodies[1].states[nextBuf].x <= this.board.getFinishFlagX() && this.bodies[2].states[nextBuf].x <= this.board.getFinishFlagX()) {
            return false;
        }
        return true;
    }

    // ---- Iteration solver ----

    private int solveIterations(int limit) {
        // solveIterations only ever returns 0, 1, 2 or 5. Since reached holds the value of
        // finishReached at entry, the branch below can tell a crossing found in this call from one
        // found earlier.
        boolean reached = this.finishReached;
        // hi is the time already accepted within this step and lo is the end of the sub-step being
        // tried; both are 16.16 values up to limit.
        int hi = 0;
        int lo = limit;
        while (hi < limit) {
            // integrate always starts from currentBuf and writes nextBuf, so a rejected sub-step
            // is dropped by retrying with a smaller lo.
            this.integrate(lo - hi);
            int status;
            // Once finishReached was set before this call, collisions are always checked and the
            // finish flag is no longer consulted.
            if (reached || !this.isPastFinish()) {
                status = this.collisionCheck(nextBuf);
            } else {
                status = 3;
            }
            if (reached || !this.finishReached) {
                if (status == 0) {
                    // A hard contact halves the trial length. From hi 0 with limit 1310, lo goes
                    // 655, 327, 163, 81 and then 40; since 40 is below 65 (about 0.001), the call
                    // returns 5.
                    lo = hi + lo >> 1;
                    if ((lo - hi < 0 ? -(lo - hi) : lo - hi) < 65) {
                        return 5;
                    }
                } else {
                    // On the first crossing the sub-step is halved without being accepted. The
                    // next pass then lands in the outer else: it returns 1 if the shorter sub-step
                    // still crosses and 2 if it does not, without swapping buffers.
                    if (status == 3) {
                        this.finishReached = true;
                        lo = hi + lo >> 1;
                    } else {
                        // Soft contact: bounce and recheck until the body is clear (2). A hard
                        // contact during this loop ends the step with 5.
                        if (status == 1) {
                            int retry;
                            do {
                                this.applyBounce(nextBuf);
                                retry = this.collisionCheck(nextBuf);
                                if (retry == 0) {
                                    return 5;
                                }
                            } while (retry != 2);
                        }
                        // The sub-step is accepted. The remaining time up to limit becomes the
                        // next trial, and the buffer swap makes nextBuf the current state.
                        hi = lo;
                        lo = limit;
                        currentBuf = currentBuf == 1 ? 0 : 1;
                        nextBuf = nextBuf == 1 ? 0 : 1;
                    }
                }
            } else if (status == 3) {
                // Reached only when finishReached turned true during this call.
                return 1;
            } else {
                return 2;
            }
        }
        // Collapse check
        int dist = (int) ((long) (this.bodies[1].states[currentBuf].x - this.bodies[2].states[currentBuf].x) * (this.bodies[1].states[currentBuf].x - this.bodies[2].states[currentBuf].x) >> 16)
                + (int) ((long) (this.bodies[1].states[currentBuf].y - this.bodies[2].states[currentBuf].y) * (this.bodies[1].states[currentBuf].y - this.bodies[2].states[currentBuf].y) >> 16);
        if (dist < 15 << 16) {
            this.collapsed = true;
        }
        if (dist > 70 << 16) {
            this.collapsed = true;
        }
        return 0;
    }

    private void solveConstraints(int buf) {
        for (int i = 0; i < 6; i++) {
            StrokeState body = this.bodies[i];
            TickTask node = body.states[buf];
            // Forces and torque are rebuilt from zero on every call, so nothing carries over
            // between the two calls per integrate.
            node.fx = 0;
            node.fy = 0;
            node.torque = 0;
            // This term is divided by invMass here and multiplied by invMass in advanceState. So it
            // changes vertical velocity by -gravity * dt for every body, whatever its invMass.
            node.fy -= (int) (((long) gravity << 32) / body.invMass >> 16);
        }
        // These four rods join the wheels to the rest; once collapsed, the wheels are no longer
        // pulled along. Rods 6 and 5 use twice the force.
        if (!this.collapsed) {
            this.relaxPair(this.bodies[0], this.rods[1], this.bodies[2], buf, 1 << 16);
            this.relaxPair(this.bodies[0], this.rods[0], this.bodies[1], buf, 1 << 16);
            this.relaxPair(this.bodies[2], this.rods[6], this.bodies[4], buf, 2 << 16);
            this.relaxPair(this.bodies[1], this.rods[5], this.bodies[3], buf, 2 << 16);
        }
        this.relaxPair(this.bodies[0], this.rods[2], this.bodies[3], buf, 1 << 16);
        this.relaxPair(this.bodies[0], this.rods[3], this.bodies[4], buf, 1 << 16);
        this.relaxPair(this.bodies[3], this.rods[4], this.bodies[4], buf, 1 << 16);
        this.relaxPair(this.bodies[5], this.rods[8], this.bodies[3], buf, 1 << 16);
        this.relaxPair(this.bodies[5], this.rods[7], this.bodies[4], buf, 1 << 16);
        this.relaxPair(this.bodies[5], this.rods[9], this.bodies[0], buf, 1 << 16);
        TickTask drivenWheel = this.bodies[2].states[buf];

        // driveTorque decays by torqueDecay on every call, twice per integrate. It reaches only
        // body 2, through torque.
        this.driveTorque = (int) ((long) this.driveTorque * (65536 - torqueDecay) >> 16);
        drivenWheel.torque = this.driveTorque;
        // Body 2's spin is clamped to ±maxSpin before integrate uses it.
        if (drivenWheel.spin > maxSpin) {
            drivenWheel.spin = maxSpin;
        }
        if (drivenWheel.spin < -maxSpin) {
            drivenWheel.spin = -maxSpin;
        }
        // Sums are of velocities in the same buffer, after the rods but before any clamp below.
        int sumX = 0, sumY = 0;
        for (int i = 0; i < 6; i++) {
            sumX += this.bodies[i].states[buf].vx;
            sumY += this.bodies[i].states[buf].vy;
        }
        // six bodies in 16.16
        long bodyCount = 393216L;
        // Dividing by 6.0 gives the mean; for example, velocities summing to 12.0 give 2.0.
        sumX = (int) (((long) sumX << 32) / bodyCount >> 16);
        sumY = (int) (((long) sumY << 32) / bodyCount >> 16);
        int spread = 0;
        for (int j = 0; j < 6; j++) {
            int ddx = this.bodies[j].states[buf].vx - sumX;
            int ddy = this.bodies[j].states[buf].vy - sumY;
            spread = approxHypot(ddx, ddy);
            // A body deviating by more than 30.0 loses about one unit of deviation per call. With
            // two calls per integrate, a deviation of 40.0 drops to about 38.0.
            if (spread > 30 << 16) {
                ddx = (int) (((long) ddx << 32) / spread >> 16);
                ddy = (int) (((long) ddy << 32) / spread >> 16);
                this.bodies[j].states[buf].vx -= ddx;
                this.bodies[j].states[buf].vy -= ddy;
            }
        }
        // spread now holds only body 5's deviation, since body 5 is last in the loop. Its sign
        // comes from whether body 2's y and vx offsets from body 0 agree in sign, with zero
        // counting as positive.
        int tailDy = this.bodies[2].states[buf].y - this.bodies[0].states[buf].y;
        int tailDvx = this.bodies[2].states[buf].vx - this.bodies[0].states[buf].vx;
        if ((tailDy >= 0 ? 1 : -1) * (tailDvx >= 0 ? 1 : -1) > 0) {
            this.balance = spread;
        } else {
            this.balance = -spread;
        }
    }

    /**
     * This is the larger component times about 0.983 plus the smaller times about 0.431. For
     * example, (3.0, 4.0) gives about 5.23 against the exact 5.0, and (1.0, 0) gives about 0.98.
     * Arguments and result are 16.16.
     */
    public static int approxHypot(int dx, int dy) {
        int absX = dx < 0 ? -dx : dx;
        int absY = dy < 0 ? -dy : dy;
        int diffX, diffY;
        if (absX < absY) {
            diffX = absY;
            diffY = absX;
        } else {
            diffX = absX;
            diffY = absY;
        }
        return (int) (64448L * diffX >> 16) + (int) (28224L * diffY >> 16);
    }

    private void relaxPair(StrokeState bodyA, TickTask rod, StrokeState bodyB, int buf, int factor) {
        TickTask nodeA = bodyA.states[buf];
        TickTask nodeB = bodyB.states[buf];
        int dx = nodeA.x - nodeB.x;
        int dy = nodeA.y - nodeB.y;
        int dist = approxHypot(dx, dy);
        // Below 3 raw units the bodies nearly coincide, and the normalising divisions below are
        // skipped.
        if ((dist < 0 ? -dist : dist) < 3) {
            return;
        }

        // (normX, normY) points from B to A. When the rod is stretched, A gets a force toward B
        // and B an equal force toward A.
        int normX = (int) (((long) dx << 32) / dist >> 16);
        int normY = (int) (((long) dy << 32) / dist >> 16);
        // As set in initBodies, rod.y is the rest length, rod.x the stiffness and
        // rod.angle the damping.
        int excess = dist - rod.y;
        // Example: GEAR_1 stiffness 300.0 and a rod stretched by 0.1 give 30.0 along the normal
        // before damping and factor.
        int px = (int) ((long) normX * (int) ((long) excess * rod.x >> 16) >> 16);
        int py = (int) ((long) normY * (int) ((long) excess * rod.x >> 16) >> 16);
        // Damping term: the relative velocity along the spring, scaled by rod.angle, is added to
        // the stretch force.
        int dot = (int) ((long) ((int) ((long) normX * (nodeA.vx - nodeB.vx) >> 16)
                + (int) ((long) normY * (nodeA.vy - nodeB.vy) >> 16)) * rod.angle >> 16);

        px += (int) ((long) normX * dot >> 16);
        py += (int) ((long) normY * dot >> 16);
        px = (int) ((long) px * factor >> 16);
        py = (int) ((long) py * factor >> 16);

        // Equal and opposite additions, so the rods never change the sum of the forces.
        nodeA.fx -= px;
        nodeA.fy -= py;
        nodeB.fx += px;
        nodeB.fy += py;
    }


    /**
     * Writes a change, not a state. The position change is velocity * factor and the velocity
     * change is force * factor * invMass.
     */
    private void advanceState(int src, int dst, int factor) {
        // The fx and fy read here must come from a solveConstraints call on the same src buffer,
        // which integrate makes just before.
        for (int i = 0; i < 6; i++) {
            TickTask from = this.bodies[i].states[src];
            TickTask to = this.bodies[i].states[dst];
            to.x = (int) ((long) from.vx * factor >> 16);
            to.y = (int) ((long) from.vy * factor >> 16);
            int scaledFactor = (int) ((long) factor * this.bodies[i].invMass >> 16);
            to.vx = (int) ((long) from.fx * scaledFactor >> 16);
            to.vy = (int) ((long) from.fy * scaledFactor >> 16);
        }
    }

    private void blendState(int dst, int a, int b) {
        for (int i = 0; i < 6; i++) {
            TickTask ta = this.bodies[i].states[a];
            TickTask tb = this.bodies[i].states[b];
            TickTask td = this.bodies[i].states[dst];
            // Each field of ta is read before td is written, so dst may be the same state as a, as
            // in integrate's last blend.
            td.x = ta.x + (tb.x >> 1);
            td.y = ta.y + (tb.y >> 1);
            td.vx = ta.vx + (tb.vx >> 1);
            td.vy = ta.vy + (tb.vy >> 1);
        }
    }

    /**
     * Two-stage step over dt. State 2 gets the full-dt change from the current state and state
     * 4 the probe state, current + half of that. State 3 gets the half-dt change from the probe,
     * and nextBuf ends as current + half of state 2 + half of state 3.
     */
    private void integrate(int dt) {
        this.solveConstraints(currentBuf);
        this.advanceState(currentBuf, 2, dt);
        this.blendState(4, currentBuf, 2);
        this.solveConstraints(4);
        this.advanceState(4, 3, dt >> 1);
        this.blendState(4, currentBuf, 3);
        this.blendState(nextBuf, currentBuf, 2);
        this.blendState(nextBuf, nextBuf, 3);
        // Only bodies 1 and 2 carry angle and spin. invInertia is non-zero only for
        // body 2, so body 1's spin changes only through braking and applyBounce.
        for (int i = 1; i <= 2; i++) {
            // A single step from the current state: the angle advances by dt * spin. Spin changes
            // by dt * invInertia * torque, where torque is what solveConstraints(currentBuf)
            // stored at the start of this call.
            TickTask cur = this.bodies[i].states[currentBuf];
            TickTask nxt = this.bodies[i].states[nextBuf];
            nxt.angle = cur.angle + (int) ((long) dt * cur.spin >> 16);
            nxt.spin = cur.spin + (int) ((long) dt * (int) ((long) this.bodies[i].invInertia * cur.torque >> 16) >> 16);
        }
    }

    // ---- Collision detection ----

    /**
     * Checks the bodies except 3 and 4 against the terrain. Returns:
     * 0 = hard contact, 1 = soft contact, 2 = no contact
     */
    private int collisionCheck(int buf) {
        // Bodies are tested in the order 0, 1, 2, 5. A hard hit returns at once, so later bodies
        // are not tested and their contact flags are not updated in that call.
        int result = 2;
        int maxX = this.bodies[1].states[buf].x < this.bodies[2].states[buf].x
                ? this.bodies[2].states[buf].x : this.bodies[1].states[buf].x;
        maxX = maxX < this.bodies[5].states[buf].x
                ? this.bodies[5].states[buf].x : maxX;
        int minX = this.bodies[1].states[buf].x < this.bodies[2].states[buf].x
                ? this.bodies[1].states[buf].x : this.bodies[2].states[buf].x;
        minX = minX < this.bodies[5].states[buf].x
                ? minX : this.bodies[5].states[buf].x;
        // Before testing, the board is given the x span of bodies 1, 2 and 5, widened by 1.75 on
        // each side, together with body 5's y.
        this.board.updatePosition(minX - radii[0], maxX + radii[0], this.bodies[5].states[buf].y);

        int dx = this.bodies[1].states[buf].x - this.bodies[2].states[buf].x;
        int dy = this.bodies[1].states[buf].y - this.bodies[2].states[buf].y;
        int len = approxHypot(dx, dy);
        int nx = (int) (((long) dx << 32) / len >> 16);
        int ny = (int) (((long) dy << 32) / len >> 16);

        for (int j = 0; j < 6; j++) {
            if (j != 4 && j != 3) {
                TickTask node = this.bodies[j].states[buf];
                if (j == 0) {
                    // While body 0 is tested, it is moved 1.0 along (-ny, nx), the perpendicular
                    // of the wheel axis; the shift is undone right after the test.
                    node.x += (int) ((long) -ny * 65536 >> 16);
                    node.y += (int) ((long) nx * 65536 >> 16);
                }
                // sizeIndex (0 to 2) is passed to the board.
                int hit = this.board.collide(node, this.bodies[j].sizeIndex);
                if (j == 0) {
                    node.x -= (int) ((long) -ny * 65536 >> 16);
                    node.y -= (int) ((long) nx * 65536 >> 16);
                }
                // These are overwritten after every body tested, hit or not.
                this.contactDx = this.board.hitX;
                this.contactDy = this.board.hitY;
                if (j == 5 && hit != 2) {
                    this.tailTouched = true;
                }
                if (j == 1 && hit != 2) {
                    this.frontContact = true;
                }
                // Hit 2 leaves result alone, so a soft hit on any tested body still makes the
                // return value 1.
                switch (hit) {
                    case 0:
                        this.contactBody = j;
                        return 0;
                    case 1:
                        this.contactBody = j;
                        result = 1;
                        break;
                }
            }
        }
        return result;
    }

    /**
     * Pushes the touching body out along the contact direction and
     * reflects its velocity and spin with friction and damping.
     */
    private void applyBounce(int buf) {
        // contactBody and contactDx and contactDy must come from the collisionCheck just before;
        // the contact vector is normalised in place below.
        StrokeState body = this.bodies[this.contactBody];
        TickTask node = body.states[buf];
        // The body is first moved out by 0.05 (3276) of the raw contact vector.
        node.x += (int) (this.contactDx * 3276L >> 16);
        node.y += (int) (this.contactDy * 3276L >> 16);

        int friction1, friction2, friction3;
        int damp1, damp2;

        // A nearly stopped wheel while braking uses fixed brake coefficients, reduced by
        // brakeOffset, instead of the bike class's.
        if (this.braking && (this.contactBody == 2 || this.contactBody == 1) && node.spin < 6553) {
            friction1 = frictionA - brakeOffset;
            friction2 = 13107;
            friction3 = 39321;
            damp1 = 26214 - brakeOffset;
            damp2 = 26214 - brakeOffset;
        } else {
            friction1 = frictionA;
            friction2 = frictionB;
            friction3 = frictionC;
            damp1 = tangentDamping;
            damp2 = normalDamping;
        }

        // Example in 16.16: a vector (0, -2.0) becomes about (0, -1.02), since approxHypot reads
        // its length as about 1.97.
        int contactLen = approxHypot(this.contactDx, this.contactDy);
        this.contactDx = (int) (((long) this.contactDx << 32) / contactLen >> 16);
        this.contactDy = (int) (((long) this.contactDy << 32) / contactLen >> 16);

        int vx = node.vx;
        int vy = node.vy;
        // dotN is minus the velocity along the contact normal. dotT is minus the velocity along
        // (-contactDy, contactDx), the tangent used to rebuild velocity below.
        int dotN = -(((int) ((long) vx * this.contactDx >> 16)) + ((int) ((long) vy * this.contactDy >> 16)));
        int contactDyNeg = -this.contactDy;
        int dotT = -(((int) ((long) vx * contactDyNeg >> 16)) + ((int) ((long) vy * this.contactDx >> 16)));

        // radius converts between spin and surface speed: tangential speed is divided by it to feed
        // spin, and spin is multiplied by it to feed tangential speed.
        int newSpin = ((int) ((long) friction1 * node.spin >> 16)) - (int) ((long) friction2 * (int) (((long) dotT << 32) / body.radius >> 16) >> 16);
        int newTangent = ((int) ((long) damp1 * dotT >> 16)) - (int) ((long) friction3 * (int) ((long) node.spin * body.radius >> 16) >> 16);
        // The normal component is reversed and scaled by damp2. For example, -4.0 along the normal
        // with damp2 0.5 becomes +2.0. With zero spin, the tangential component keeps its sign,
        // scaled by damp1.
        int normal = -((int) ((long) damp2 * dotN >> 16));
        int tangentX = (int) ((long) -newTangent * contactDyNeg >> 16);
        int tangentY = (int) ((long) -newTangent * this.contactDx >> 16);
        int normalX = (int) ((long) -normal * this.contactDx >> 16);
        int normalY = (int) ((long) -normal * this.contactDy >> 16);

        // Velocity is replaced, not added to. For GEAR_1 braking on a nearly stopped wheel,
        // friction1 is 0.7 - 0.4 = 0.3.
        node.spin = newSpin;
        node.vx = tangentX + normalX;
        node.vy = tangentY + normalY;
    }

    // ---- Camera / UI helpers ----

    public void setLookAhead(boolean enabled) {
        this.lookAhead = enabled;
    }

    public void setLookAheadLimit(int value) {
        // This yields value * 10 / 128 in 16.16. For example, 128 gives 10.0 and 64 gives 5.0.
        this.lookAheadLimit = (int) (((long) (int) (655360L * (value << 16) >> 16) << 32) / 8388608L >> 16);
    }

    public int getCameraX() {
        // Low-pass filter: filter = velocity / 24 + 0.875 * filter, settling at velocity / 3. A
        // steady vx of 6.0 settles at 2.0.
        if (this.lookAhead) {
            this.lookAheadX = (int) (((long) this.drawStates[0].vx << 32) / 1572864L >> 16)
                    + (int) (this.lookAheadX * 57344L >> 16);
        } else {
            this.lookAheadX = 0;
        }
        // The filter is clamped to plus or minus lookAheadLimit. It updates on every call, so
        // calling this twice per frame advances it twice.
        this.lookAheadX = this.lookAheadX < this.lookAheadLimit ? this.lookAheadX : this.lookAheadLimit;
        this.lookAheadX = this.lookAheadX < -this.lookAheadLimit ? -this.lookAheadLimit : this.lookAheadX;
        // + binds tighter than the shifts, so this is (x + lookAheadX) * 4 >> 16. For example, x
        // 10.0 with look-ahead 2.0 gives 48.
        return this.drawStates[0].x + this.lookAheadX << 2 >> 16;
    }

    /**
     * This is the same filter and clamp as getCameraX, applied to the vertical velocity.
     */
    public int getCameraY() {
        if (this.lookAhead) {
            this.lookAheadY = (int) (((long) this.drawStates[0].vy << 32) / 1572864L >> 16)
                    + (int) (this.lookAheadY * 57344L >> 16);
        } else {
            this.lookAheadY = 0;
        }
        this.lookAheadY = this.lookAheadY < this.lookAheadLimit ? this.lookAheadY : this.lookAheadLimit;
        this.lookAheadY = this.lookAheadY < -this.lookAheadLimit ? -this.lookAheadLimit : this.lookAheadY;
        return this.drawStates[0].y + this.lookAheadY << 2 >> 16;
    }

    public int getProgress() {
        // Normally progress follows the leading wheel, the larger x of bodies 1 and 2; once
        // collapsed it follows body 0.
        int support = this.drawStates[1].x < this.drawStates[2].x
                ? this.drawStates[2].x : this.drawStates[1].x;
        return !this.collapsed ? this.board.getProgress(support) : this.board.getProgress(this.drawStates[0].x);
    }

    public void saveState() {
        // saveState and loadState lock the same bodies array, so a copy into the snapshot is never
        // interleaved with a copy out of it.
        synchronized (this.bodies) {
            for (int i = 0; i < 6; i++) {
                this.bodies[i].states[5].x = this.bodies[i].states[currentBuf].x;
                this.bodies[i].states[5].y = this.bodies[i].states[currentBuf].y;
                this.bodies[i].states[5].angle = this.bodies[i].states[currentBuf].angle;
            }

            // Only body 0's velocity and body 2's spin are kept, which is what getCameraX,
            // getCameraY and drawing read from drawStates.
            this.bodies[0].states[5].vx = this.bodies[0].states[currentBuf].vx;
            this.bodies[0].states[5].vy = this.bodies[0].states[currentBuf].vy;
            this.bodies[2].states[5].spin = this.bodies[2].states[currentBuf].spin;
        }
    }

    public void loadState() {
        // Copies the snapshot into drawStates for drawing.
        synchronized (this.bodies) {
            // Only the fields saveState filled are copied; the other drawStates fields keep
            // earlier values.
            for (int i = 0; i < 6; i++) {
                this.drawStates[i].x = this.bodies[i].states[5].x;
                this.drawStates[i].y = this.bodies[i].states[5].y;
                this.drawStates[i].angle = this.bodies[i].states[5].angle;
            }

            this.drawStates[0].vx = this.bodies[0].states[5].vx;
            this.drawStates[0].vy = this.bodies[0].states[5].vy;
            this.drawStates[2].spin = this.bodies[2].states[5].spin;
        }
    }

    private void drawHead(Canvas2 canvas, int dx, int dy) {
        // Each angle is the direction from body 3 or body 4 to body 0, in Trig's angle units.
        int angleA = Trig.atan2(this.drawStates[0].x - this.drawStates[3].x, this.drawStates[0].y - this.drawStates[3].y);
        int angleB = Trig.atan2(this.drawStates[0].x - this.drawStates[4].x, this.drawStates[0].y - this.drawStates[4].y);
        int mx = (this.drawStates[0].x >> 1) + (this.drawStates[3].x >> 1);
        int my = (this.drawStates[0].y >> 1) + (this.drawStates[3].y >> 1);
        int mx2 = (this.drawStates[0].x >> 1) + (this.drawStates[4].x >> 1);
        int my2 = (this.drawStates[0].y >> 1) + (this.drawStates[4].y >> 1);
        int ox = -dy;
        int oy = dx;
        // The disc sits at the midpoint of bodies 0 and 3, moved 1.0 along the perpendicular and
        // 0.5 back along the axis. The box sits at the midpoint of bodies 0 and 4, moved 1.0 along
        // the perpendicular and 2.0 back.
        int hx = mx + ((int) ((long) ox * 65536 >> 16) - (int) ((long) dx * 32768 >> 16));
        int hy = my + ((int) ((long) oy * 65536 >> 16) - (int) ((long) dy * 32768 >> 16));
        int ex = mx2 + ((int) ((long) ox * 65536 >> 16) - (int) ((long) dx * 131072 >> 16));
        int ey = my2 + ((int) ((long) oy * 65536 >> 16) - (int) ((long) dy * 131072 >> 16));
        // Positions are converted to screen units by << 2 >> 16, four per world unit.
        canvas.drawBox(ex << 2 >> 16, ey << 2 >> 16, angleB);
        canvas.drawDisc(hx << 2 >> 16, hy << 2 >> 16, angleA);
    }

    private void drawFrame(Canvas2 canvas) {
        canvas.setColor(128, 128, 128);
        // drawLine receives unscaled 16.16 coordinates, while drawDot, drawBox and drawTyre
        // receive values already converted with << 2 >> 16.
        canvas.drawLine(this.drawStates[3].x, this.drawStates[3].y, this.drawStates[1].x, this.drawStates[1].y);
    }

    private void drawTyres(Canvas2 canvas) {
        int flag1 = 1;
        int flag2 = 1;
        // GEAR_1 clears only the first tyre flag; GEAR_2 and GEAR_3 clear both.
        switch (bikeClass) {
            case GEAR_1:
                flag1 = 0;
                break;
            case GEAR_2:
            case GEAR_3:
                flag2 = 0;
                flag1 = 0;
                break;
            default:
                break;
        }
        // flag1 goes with body 2's tyre and flag2 with body 1's.
        canvas.drawTyre(this.drawStates[2].x << 2 >> 16, this.drawStates[2].y << 2 >> 16, flag1);
        canvas.drawTyre(this.drawStates[1].x << 2 >> 16, this.drawStates[1].y << 2 >> 16, flag2);
    }

    private void drawWheels(Canvas2 canvas) {
        int radius = this.bodies[1].radius;
        // Ring radii are 0.9 and 0.7 of body 1's radius. Below, radius + radius << 2 >> 16 is
        // (2 * radius * 4) >> 16.
        int r1 = (int) ((long) radius * 58982 >> 16);
        int r2 = (int) ((long) radius * 45875 >> 16);
        canvas.setColor(0, 0, 0);
        if (Micro.paused) {
            canvas.drawDot(this.drawStates[1].x << 2 >> 16, this.drawStates[1].y << 2 >> 16, radius + radius << 2 >> 16);
            canvas.drawDot(this.drawStates[1].x << 2 >> 16, this.drawStates[1].y << 2 >> 16, r1 + r1 << 2 >> 16);
            canvas.drawDot(this.drawStates[2].x << 2 >> 16, this.drawStates[2].y << 2 >> 16, radius + radius << 2 >> 16);
            canvas.drawDot(this.drawStates[2].x << 2 >> 16, this.drawStates[2].y << 2 >> 16, r2 + r2 << 2 >> 16);
        }

        // Five spokes per wheel, 72 degrees apart
        int vx = r1;
        int vy = 0;
        int angle = this.drawStates[1].angle;
        int cosA = Trig.cos(angle);
        int sinA = Trig.sin(angle);
        // (ax, ay) is the first spoke: r1 along the x axis, rotated by body 1's angle.
        int ax = (int) ((long) cosA * vx >> 16) + (int) ((long) -sinA * vy >> 16);
        int ay = (int) ((long) sinA * vx >> 16) + (int) ((long) cosA * vy >> 16);
        int step72 = 82354; // 72 degrees
        int stepCos = Trig.cos(step72);
        int stepSin = Trig.sin(step72);
        // Each spoke is the previous one rotated by step72. Rounding builds up across the four
        // rotations.
        for (int s = 0; s < 5; s++) {
            canvas.drawLine(this.drawStates[1].x, this.drawStates[1].y, this.drawStates[1].x + ax, this.drawStates[1].y + ay);
            int t = ax;
            ax = (int) ((long) stepCos * ax >> 16) + (int) ((long) -stepSin * ay >> 16);
            ay = (int) ((long) stepSin * t >> 16) + (int) ((long) stepCos * ay >> 16);
        }
        // Body 2's spokes also use length r1, not r2.
        int angle2 = this.drawStates[2].angle;
        int cosB = Trig.cos(angle2);
        int sinB = Trig.sin(angle2);
        int bx = (int) ((long) cosB * vx >> 16) + (int) ((long) -sinB * vy >> 16);
        int by = (int) ((long) sinB * vx >> 16) + (int) ((long) cosB * vy >> 16);
        for (int s = 0; s < 5; s++) {
            canvas.drawLine(this.drawStates[2].x, this.drawStates[2].y, this.drawStates[2].x + bx, this.drawStates[2].y + by);
            int t = bx;
            bx = (int) ((long) stepCos * bx >> 16) + (int) ((long) -stepSin * by >> 16);
            by = (int) ((long) stepSin * t >> 16) + (int) ((long) stepCos * by >> 16);
        }
        // Class 0 draws no hub dots; classes 1 and 2 draw them red and classes above 2 blue.
        if (bikeClass > 0) {
            canvas.setColor(255, 0, 0);
            if (bikeClass > 2) {
                canvas.setColor(100, 100, 255);
            }
            canvas.drawDot(this.drawStates[2].x << 2 >> 16, this.drawStates[2].y << 2 >> 16, 4);
            canvas.drawDot(this.drawStates[1].x << 2 >> 16, this.drawStates[1].y << 2 >> 16, 4);
        }
    }

    private void drawSkeleton(Canvas2 canvas, int dx, int dy, int px, int py) {
        int mirror = 0;
        int blend = 65536;
        // Every pose point is placed relative to body 0's drawn position.
        int baseX = this.drawStates[0].x;
        int baseY = this.drawStates[0].y;
        int x7 = 0, y7 = 0, x6 = 0, y6 = 0;
        int x5 = 0, y5 = 0, x0 = 0, y0 = 0;
        int x1 = 0, y1 = 0, x2 = 0, y2 = 0;
        int x3 = 0, y3 = 0, x4 = 0, y4 = 0;

        // Exactly one of flat and fromTable is set in every branch below, and toTable is set
        // whenever fromTable is.
        int[][] flat = null;
        int[][] fromTable = null;
        int[][] toTable = null;
        if (this.riderDetail) {
            // blend runs from 0 to 1 over each half of lean: lean * 2 below centre and (lean -
            // 0.5) * 2 above. For example, lean 0x4000 (0.25) gives blend 0.5.
            if (this.lean < 32768) {
                fromTable = detailedBackPose;
                toTable = detailedPose;
                blend = (int) (this.lean * 131072L >> 16);
            } else if (this.lean > 32768) {
                mirror = 1;
                fromTable = detailedPose;
                toTable = detailedForwardPose;
                blend = (int) ((this.lean - 32768) * 131072L >> 16);
            } else {
                flat = detailedPose;
            }
        } else if (this.lean < 32768) {
            fromTable = plainBackPose;
            toTable = plainPose;
            blend = (int) (this.lean * 131072L >> 16);
        } else if (this.lean > 32768) {
            mirror = 1;
            fromTable = plainPose;
            toTable = plainForwardPose;
            blend = (int) ((this.lean - 32768) * 131072L >> 16);
        } else {
            flat = plainPose;
        }

        // All six tables have eight rows, so detailedPose.length bounds them all.
        for (int i = 0; i < detailedPose.length; i++) {
            int w;
            int u;
            if (fromTable != null) {
                w = (int) ((long) fromTable[i][0] * (65536 - blend) >> 16) + (int) ((long) toTable[i][0] * blend >> 16);
                u = (int) ((long) fromTable[i][1] * (65536 - blend) >> 16) + (int) ((long) toTable[i][1] * blend >> 16);
            } else {
                w = flat[i][0];
                u = flat[i][1];
            }
            // Example: at centre lean with plainPose row 4 (4.5, 0.1), the point is body 0 + 4.5 *
            // (px, py) + 0.1 * (dx, dy).
            int pointX = baseX + (int) ((long) px * w >> 16) + (int) ((long) dx * u >> 16);
            int pointY = baseY + (int) ((long) py * w >> 16) + (int) ((long) dy * u >> 16);
            switch (i) {
                case 0:
                    x0 = pointX;
                    y0 = pointY;
                    break;
                case 1:
                    x1 = pointX;
                    y1 = pointY;
                    break;
                case 2:
                    x2 = pointX;
                    y2 = pointY;
                    break;
                case 3:
                    x3 = pointX;
                    y3 = pointY;
                    break;
                case 4:
                    x4 = pointX;
                    y4 = pointY;
                    break;
                case 5:
                    x5 = pointX;
                    y5 = pointY;
                    break;
                case 6:
                    x6 = pointX;
                    y6 = pointY;
                    break;
                case 7:
                    x7 = pointX;
                    y7 = pointY;
                    break;
                default:
                    break;
            }
        }

        // At centre lean, blend stays 1.0 and mirror 0, so hipLerp is entry 1, which is 0.5.
        int hipLerp = (int) ((long) hipOffsets[mirror][0] * (65536 - blend) >> 16)
                + (int) ((long) hipOffsets[mirror + 1][0] * blend >> 16);
        // The detailed rider passes coordinates scaled by 4 but still in 16.16 to drawStroke;
        // drawArc gets screen units.
        if (this.riderDetail) {
            canvas.drawStroke(x5 << 2, y5 << 2, x0 << 2, y0 << 2, 1);
            canvas.drawStroke(x0 << 2, y0 << 2, x1 << 2, y1 << 2, 1);
            canvas.drawStroke(x1 << 2, y1 << 2, x2 << 2, y2 << 2, 2, hipLerp);
            canvas.drawStroke(x2 << 2, y2 << 2, x4 << 2, y4 << 2, 0);
            int angle = Trig.atan2(dx, dy);
            if (this.lean > 32768) {
                angle += 20588;
            }
            canvas.drawArc(x3 << 2 >> 16, y3 << 2 >> 16, angle);
        } else {
            canvas.setColor(0, 0, 0);
            canvas.drawLine(x5, y5, x0, y0);
            canvas.drawLine(x0, y0, x1, y1);
            canvas.setColor(0, 0, 128);
            canvas.drawLine(x1, y1, x2, y2);
            canvas.drawLine(x2, y2, x4, y4);
            canvas.drawLine(x4, y4, x7, y7);
            // (dot + dot << 2) >> 16 is (2.0 * 4) >> 16, so the dot radius is 8.
            int dot = 1 << 16;
            canvas.setColor(156, 0, 0);
            canvas.drawDot(x3 << 2 >> 16, y3 << 2 >> 16, (dot + dot << 2) >> 16);
        }
        canvas.setColor(0, 0, 0);
        // Points 7 and 6 are drawn in both modes, after the colour is reset to black.
        canvas.drawPoint(x7 << 2 >> 16, y7 << 2 >> 16);
        canvas.drawPoint(x6 << 2 >> 16, y6 << 2 >> 16);
    }

    private void drawArms(Canvas2 canvas, int dx, int dy, int px, int py) {
        int half = 0x00008000;
        // half is 0.5. These points hang off body 2 and are offset along the perpendicular (px,
        // py) and the axis (dx, dy) passed in from draw.
        int baseX = this.drawStates[2].x;
        int baseY = this.drawStates[2].y;
        int axleFrontX = baseX + (int) ((long) px * half >> 16);
        int axleFrontY = baseY + (int) ((long) py * half >> 16);
        int axleBackX = baseX - (int) ((long) px * half >> 16);
        int axleBackY = baseY - (int) ((long) py * half >> 16);
        // neck is 0.5 forward of body 0 along the axis, and seat is 2.0 behind the neck.
        int neckX = this.drawStates[0].x + (int) ((long) dx * 32768 >> 16);
        int neckY = this.drawStates[0].y + (int) ((long) dy * 32768 >> 16);
        int seatX = neckX - (int) ((long) dx * 131072 >> 16);
        int seatY = neckY - (int) ((long) dy * 131072 >> 16);
        int seatFrontX = seatX + (int) ((long) px * 65536 >> 16);
        int seatFrontY = seatY + (int) ((long) py * 65536 >> 16);
        int tubeX = seatX + (int) ((long) dx * (3 << 14) >> 16) + (int) ((long) px * (3 << 14) >> 16);
        int tubeY = seatY + (int) ((long) dy * (3 << 14) >> 16) + (int) ((long) py * (3 << 14) >> 16);
        int seatDotX = seatX + (int) ((long) px * half >> 16);
        int seatDotY = seatY + (int) ((long) py * half >> 16);
        int bx2 = this.drawStates[1].x;
        int by2 = this.drawStates[1].y;
        int bx1 = this.drawStates[4].x - (int) ((long) dx * (3 << 14) >> 16);
        int by1 = this.drawStates[4].y - (int) ((long) dy * (3 << 14) >> 16);
        int bx3 = bx1 - (int) ((long) px * half >> 16);
        int by3 = by1 - (int) ((long) py * half >> 16);
        int bx4 = bx1 - (int) ((long) dx * 131072 >> 16) + (int) ((long) px * 16384 >> 16);
        int by4 = by1 - (int) ((long) dy * 131072 >> 16) + (int) ((long) py * 16384 >> 16);
        int hipX = this.drawStates[3].x;
        int hipY = this.drawStates[3].y;
        int cx1 = hipX + (int) ((long) px * half >> 16);
        int cy1 = hipY + (int) ((long) py * half >> 16);
        int cx2 = hipX + (int) ((long) px * (7 << 14) >> 16) - (int) ((long) dx * half >> 16);
        int cy2 = hipY + (int) ((long) py * (7 << 14) >> 16) - (int) ((long) dy * half >> 16);
        canvas.setColor(50, 50, 50);
        canvas.drawDot(seatDotX << 2 >> 16, seatDotY << 2 >> 16, half + half << 2 >> 16);
        // When collapsed, the two lines to body 2 and the two to body 1 are skipped.
        if (!this.collapsed) {
            canvas.drawLine(axleFrontX, axleFrontY, seatFrontX, seatFrontY);
            canvas.drawLine(axleBackX, axleBackY, seatX, seatY);
        }
        canvas.drawLine(neckX, neckY, seatX, seatY);
        canvas.drawLine(neckX, neckY, hipX, hipY);
        canvas.drawLine(tubeX, tubeY, cx1, cy1);
        canvas.drawLine(cx1, cy1, cx2, cy2);
        if (!this.collapsed) {
            canvas.drawLine(hipX, hipY, bx2, by2);
            canvas.drawLine(cx2, cy2, bx2, by2);
        }
        canvas.drawLine(seatFrontX, seatFrontY, bx3, by3);
        canvas.drawLine(tubeX, tubeY, bx1, by1);
        canvas.drawLine(bx1, by1, bx4, by4);
        canvas.drawLine(bx3, by3, bx4, by4);
    }

    public void draw(Canvas2 canvas) {
        canvas.clear();
        // (dx, dy) is the roughly unit direction from body 4 to body 3, and (px, py) is its
        // quarter turn. All drawing helpers take their axis from these.
        int dx = this.drawStates[3].x - this.drawStates[4].x;
        int dy = this.drawStates[3].y - this.drawStates[4].y;
        int len = approxHypot(dx, dy);
        // If len is 0, the raw differences are used unnormalised.
        if (len != 0) {
            dx = (int) (((long) dx << 32) / len >> 16);
            dy = (int) (((long) dy << 32) / len >> 16);
        }
        int px = -dy;
        int py = dx;
        // When collapsed, the shadow range follows bodies 3 and 4, sorted so the smaller x comes
        // first.
        if (this.collapsed) {
            int xA = this.drawStates[4].x;
            int xB = this.drawStates[3].x;
            if (xA < xB) {
                int tmp = xB;
                xB = xA;
                xA = tmp;
            }
            this.board.track.setShadowRange(xB, xA);
        }
        // Drawing order sets layering: the perspective backdrop comes first, then head, tyres,
        // wheels, crank, frame, rider and arms, with board.draw last.
        if (LevelLoader.perspective) {
            this.board.drawPerspective(canvas, this.drawStates[0].x, this.drawStates[0].y);
        }
        if (this.bikeDetail) {
            this.drawHead(canvas, dx, dy);
        }
        if (!Micro.paused) {
            this.drawTyres(canvas);
        }
        this.drawWheels(canvas);
        if (this.bikeDetail) {
            canvas.setColor(170, 0, 0);
        } else {
            canvas.setColor(50, 50, 50);
        }
        // The crank is drawn at body 1 with radius radii[0], 1.75 world units or 7 screen units.
        canvas.drawCrank(this.drawStates[1].x << 2 >> 16, this.drawStates[1].y << 2 >> 16, radii[0] << 2 >> 16, Trig.atan2(dx, dy));
        if (!this.collapsed) {
            this.drawFrame(canvas);
        }
        this.drawSkeleton(canvas, dx, dy, px, py);
        if (!this.bikeDetail) {
            this.drawArms(canvas, dx, dy, px, py);
        }
        this.board.draw(canvas);
    }
}
