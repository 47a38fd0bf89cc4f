/*
 * Draws a loading bar while the game loads, and after that draws one frame of the race at a time.
 * Rider draws the scene through the drawing methods below, and the menus or the race clock and
 * timed message are then painted over it. While no race is running, key presses go to
 * GameController. During a race, keys become lean input for Rider, either through the digit tables
 * of the chosen scheme or through game actions. prepareFrame must run before any drawing method,
 * because they all draw into the Graphics it stores.
 */
import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's view: the loading screen, the race drawn for Rider and Spline, the menus drawn by
 * GameController, timed messages and the keys. World pixels are y up; a point (x, y) is shown at
 * (x + offsetX, offsetY - y).
 */
public class Canvas2 extends Canvas {
    /**
     * Cell sizes of /sprites.png, whose cells stand side by side in one row: 2 and 3 the scroll
     * arrows, 5 to 7 the place medals, 8 and 9 the small and large locks.
     */
    public static int[] spriteWidths = {1, 1, 7, 7, 1, 10, 10, 10, 7, 10};
    /**
     * Read index by index with spriteWidths: cell 9 is 10 wide and 12 high.
     */
    public static int[] spriteHeights = {1, 1, 4, 4, 1, 10, 10, 10, 8, 12};

    public Image cursorImage;
    public int cursorWidth = 9, cursorHeight = 9;

    /**
     * False sends key presses to GameController and paints the menus over the scene; true turns
     * keys into lean input and shows the clock.
     */
    public boolean gameActive = false;

    // Rider steps counted by advance; the flags wave with it.
    private static int steps = 0;

    // Digit keys 0 to 9 per control scheme: dx (1 accelerate, -1 brake) and dy (-1 back, 1 forward).
    private static final int[][] digitX = {
        {0, 1, 1, 1, 0, 0, 0, -1, -1, -1},
        {0, 1, 0, 0, -1, 0, 0, 0, 0, 0},
        {0, 0, 0, 1, 0, 0, -1, 0, 0, 0}};
    /**
     * Indexed as digitY[scheme][digit], like digitX: in scheme 0, key 3 gives dx 1 and dy 1.
     */
    private static final int[][] digitY = {
        {0, -1, 0, 1, -1, 0, 1, -1, 0, 1},
        {0, 0, 0, 0, 0, -1, 1, 0, 0, 0},
        {0, 0, 0, 0, -1, 1, 0, 0, 0, 0}};

    private Micro micro;
    private Rider rider;
    private GameController controller;
    private Image sprites;
    private Graphics graphics;
    /**
     * Screen position of the world origin, recomputed from the rider's camera every race frame.
     */
    private int offsetX, offsetY;
    /**
     * Any value above 0 keeps the loading bar on screen and drops every key.
     */
    private int splashStep = 0;
    private int scheme = 0;
    /**
     * The last held direction on each axis, kept so that releasing one key clears only its own
     * axis.
     */
    private int inputX = 0, inputY = 0;

    private Timer timer = new Timer();
    private String message = null;
    /**
     * Bumped by every showMessage, so only the newest timer id matches in onTimer.
     */
    private int messageId = 0;

    public Canvas2(Micro micro) throws IOException {
        this.micro = micro;
        setFullScreenMode(true);
        // createImage throws IOException if a resource can't be read, and the constructor passes
        // it on.
        sprites = Image.createImage("/sprites.png");
        cursorImage = Image.createImage("/cursor.png");
    }

    public void setRider(Rider rider) {
        this.rider = rider;
    }

    public void setController(GameController controller) {
        this.controller = controller;
    }

    public void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    public void setSplashStep(int step) {
        splashStep = step;
        repaint();
        // serviceRepaints blocks until the pending paint is done, so the new progress shows before
        // the caller carries on loading.
        serviceRepaints();
    }

    public void setControlScheme(int scheme) {
        this.scheme = scheme;
    }

    /**
     * This view draws both detail levels, so bits 1 and 2 are kept as asked.
     */
    public int resolveDetailFlags(int flags) {
        // Keeps the low two bits only, for example 7 becomes 3.
        return flags & 3;
    }

    public static void advance() {
        // A static count; only drawFlag reads it.
        steps++;
    }

    protected void paint(Graphics g) {
        int w = getWidth(), h = getHeight();
        if (splashStep > 0 || controller == null) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, w, h);
            g.setColor(0);
            g.drawRect(w / 8, h / 2 - 4, w * 3 / 4, 8);
            // The fill is (w*3/4)*stage/LAST_STAGE wide, worked left to right: with w 240 at stage
            // 2 of 4 it is 180*2/4 = 90 pixels.
            g.fillRect(w / 8, h / 2 - 4, w * 3 / 4 * Micro.stage / Micro.LAST_STAGE, 8);
        } else {
            // The race scene is drawn under the menus too, where GameController's raster lets it
            // show through.
            prepareFrame(g);
            rider.loadState();
            // These offsets put the camera point at the screen centre: sx(cameraX) = w/2 and
            // sy(cameraY) = h/2.
            offsetX = w / 2 - rider.getCameraX();
            offsetY = h / 2 + rider.getCameraY();
            // Maps screen columns 0 to w back to world x, so Rider can skip whatever falls
            // outside.
            rider.setVisibleRange(-offsetX, w - offsetX);
            rider.draw(this);
            if (!gameActive) {
                // Returns straight after the menus, so the clock and the message appear only
                // during a race.
                controller.paint(g);
                return;
            }
            // Read once into a local because onTimer can null the field between the test and the
            // draw.
            String text = message;
            if (text != null) {
                g.setColor(0);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
                g.drawString(text, w / 2, h / 4, Graphics.TOP | Graphics.HCENTER);
            }
            // The race clock in hundredths; 0 until Micro sets startTime.
            long start = micro.startTime;
            g.setColor(0);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            // Elapsed milliseconds divided by 10 give hundredths: 12345 ms shows as 1234.
            g.drawString(controller.formatTime(start == 0 ? 0 : (System.currentTimeMillis() - start) / 10), w / 2, 0, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public void prepareFrame(Graphics g) {
        graphics = g;
        // Resets the clip to the full screen, since drawIcon narrows it, and stores g for every
        // drawing method below.
        g.setClip(0, 0, getWidth(), getHeight());
    }

    public void showMessage(String text, int millis) {
        message = text;
        // The delay is in milliseconds; each call gets a new id, so an earlier timer can no longer
        // clear this message.
        timer.schedule(new TickTask(++messageId, micro), millis);
    }

    public void onTimer(int taskId) {
        // A stale id leaves the newer message up but still repaints.
        if (taskId == messageId) {
            message = null;
        }
        repaint();
    }

    public void enterPause() {
        inputX = 0;
        inputY = 0;
        // Zeroes held input so that a key held at pause time doesn't keep leaning the rider
        // afterwards.
        rider.clearLeanFlags();
    }

    public void leavePause() {
        enterPause();
        repaint();
    }

    public void resetView() {
        leavePause();
    }

    protected void keyPressed(int keyCode) {
        handleInput(keyCode, true);
    }

    protected void keyReleased(int keyCode) {
        handleInput(keyCode, false);
    }

    private void handleInput(int keyCode, boolean down) {
        if (splashStep > 0 || controller == null) {
            return;
        }
        if (!gameActive) {
            if (down) {
                // Only presses reach the controller; releases are dropped while the menus are up.
                controller.handleKey(keyCode);
                repaint();
            }
            return;
        }
        // Key codes -7 and -11 pause on press; their release does nothing.
        if (keyCode == -7 || keyCode == -11) {
            if (down) {
                micro.pauseGame();
            }
            return;
        }
        int dx = 0, dy = 0;
        if (keyCode >= '0' && keyCode <= '9') {
            // keyCode - '0' indexes the digit: in scheme 1, key 5 gives dx 0 and dy -1.
            dx = digitX[scheme][keyCode - '0'];
            dy = digitY[scheme][keyCode - '0'];
        } else {
            // Other keys use their game action: UP accelerates, DOWN brakes, LEFT and RIGHT lean
            // back and forward.
            switch (getGameAction(keyCode)) {
                case UP: dx = 1; break;
                case DOWN: dx = -1; break;
                case LEFT: dy = -1; break;
                case RIGHT: dy = 1; break;
                default: break;
            }
        }
        // Releasing a key takes back only the directions it set.
        if (dx != 0) {
            // Hold UP (inputX 1) and LEFT (inputY -1), then release UP: inputX goes to 0 and
            // inputY stays -1. A key mapped to 0, 0 changes nothing.
            inputX = down ? dx : 0;
        }
        if (dy != 0) {
            inputY = down ? dy : 0;
        }
        // Sent on both press and release, so Rider always holds the current pair.
        rider.setLeanInput(inputX, inputY);
    }

    // ---- Menus ----

    public void drawIcon(Graphics g, int cell, int x, int y) {
        // The clip is saved here and restored at the end, so the caller's clip survives.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        int sx = 0;
        // The cell's left edge in the sheet is the sum of the widths before it: cell 5 starts at
        // 1+1+7+7+1 = 17.
        for (int i = 0; i < cell; i++) {
            sx += spriteWidths[i];
        }
        // clipRect intersects with the current clip, so only the cell's rectangle is painted.
        g.clipRect(x, y, spriteWidths[cell], spriteHeights[cell]);
        // The whole sheet is drawn shifted left by sx, which puts the chosen cell at x.
        g.drawImage(sprites, x - sx, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }

    public void drawHighlight(Graphics g, int cell, int x, int y) {
        drawIcon(g, cell, x, y);
    }

    // ---- Race drawing, world coordinates with y up ----
    // As in Rider, an angle a is the direction (sin a, cos a): from +y toward +x, clockwise.

    private int sx(int x) {
        return x + offsetX;
    }

    private int sy(int y) {
        // The y axis is flipped: world y up becomes screen y down.
        return offsetY - y;
    }

    public void clear() {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, getWidth(), getHeight());
    }

    public void setColor(int r, int g, int b) {
        graphics.setColor(r, g, b);
    }

    /**
     * Takes full-scale 16.16 world values.
     */
    public void drawLine(int x1, int y1, int x2, int y2) {
        // Shifting left 2 and right 16 scales by four: 1.0 (65536) becomes 4 pixels.
        graphics.drawLine(sx(x1 << 2 >> 16), sy(y1 << 2 >> 16), sx(x2 << 2 >> 16), sy(y2 << 2 >> 16));
    }

    /**
     * A circle of diameter d centred on the point.
     */
    public void drawDot(int x, int y, int d) {
        // drawArc takes the top-left corner of the bounding square, hence the centre minus d/2.
        graphics.drawArc(sx(x) - d / 2, sy(y) - d / 2, d, d, 0, 360);
    }

    public void drawPoint(int x, int y) {
        graphics.fillRect(sx(x) - 1, sy(y) - 1, 2, 2);
    }

    public void drawTyre(int x, int y, int flag) {
        // Tyre radius in pixels, scaled the same way as drawLine.
        int r = Rider.radii[0] << 2 >> 16;
        drawDot(x, y, r + r);
        if (flag == 0) {
            // Flag 0 adds an inner ring 2 pixels narrower.
            drawDot(x, y, r + r - 2);
        }
    }

    public void drawCrank(int x, int y, int r, int angle) {
        drawDot(x, y, r + r);
        // The spoke ends r pixels along the angle: at angle 0 with r 6 it ends at (x, y+6).
        graphics.drawLine(sx(x), sy(y), sx(x + (r * Trig.sin(angle) >> 16)), sy(y + (r * Trig.cos(angle) >> 16)));
    }

    public void drawBox(int x, int y, int angle) {
        int s = Trig.sin(angle), c = Trig.cos(angle);
        int[] px = new int[4], py = new int[4];
        for (int i = 0; i < 4; i++) {
            // Local corners of a 10 by 6 box, in order (-5,-3), (5,-3), (5,3), (-5,3).
            int u = (i == 0 || i == 3) ? -5 : 5;
            int v = i < 2 ? -3 : 3;
            // Rotates (u, v) by the angle. At angle 0 (s 0, c 1.0) a corner lands at (x - v, y +
            // u), so the long side points up.
            px[i] = sx(x + (u * s - v * c >> 16));
            py[i] = sy(y + (u * c + v * s >> 16));
        }
        // Triangles 0-1-2 and 0-2-3 together fill the four-corner box.
        graphics.fillTriangle(px[0], py[0], px[1], py[1], px[2], py[2]);
        graphics.fillTriangle(px[0], py[0], px[2], py[2], px[3], py[3]);
    }

    public void drawDisc(int x, int y, int angle) {
        // Saves the current colour, because the spoke is drawn white and the caller's colour must
        // come back.
        int color = graphics.getColor();
        graphics.fillArc(sx(x) - 4, sy(y) - 4, 8, 8, 0, 360);
        graphics.setColor(0xFFFFFF);
        graphics.drawLine(sx(x), sy(y), sx(x + (4 * Trig.sin(angle) >> 16)), sy(y + (4 * Trig.cos(angle) >> 16)));
        graphics.setColor(color);
    }

    public void drawArc(int x, int y, int angle) {
        // Trig.PI stands for 180 degrees; the long cast keeps angle*180 from overflowing.
        int degrees = (int) ((long) angle * 180 / Trig.PI);
        // Negated because fillArc turns counterclockwise while these angles turn clockwise; 180
        // degrees gives a half disc.
        graphics.fillArc(sx(x) - 4, sy(y) - 4, 8, 8, -degrees, 180);
    }

    public void drawStroke(int x1, int y1, int x2, int y2, int kind) {
        // Default width 1.0 (1 << 16).
        drawStroke(x1, y1, x2, y2, kind, 1 << 16);
    }

    /**
     * A limb between two 16.16 pixel points; width 1.0 is four pixels thick.
     */
    public void drawStroke(int x1, int y1, int x2, int y2, int kind, int width) {
        int color = graphics.getColor();
        // Kind 0, kind 1 and any other kind each get their own colour; the caller's colour is
        // restored at the end.
        graphics.setColor(kind == 0 ? 0x000080 : kind == 1 ? 0x202020 : 0x3030C0);
        // Half the thickness in 16.16: width 1.0 gives 2.0, so the band is 4 pixels across.
        int half = (int) ((long) width * 2);
        int len = Rider.approxHypot(x2 - x1, y2 - y1);
        int nx = 0, ny = 0;
        // A zero-length limb keeps nx and ny at 0, so only the end disc shows.
        if (len != 0) {
            // The normal (-dy, dx) scaled to length half, with long products to avoid overflow.
            // For dx 10.0 and dy 0 this gives nx 0 and ny 2.
            nx = (int) (-(long) (y2 - y1) * half / len) >> 16;
            ny = (int) ((long) (x2 - x1) * half / len) >> 16;
        }
        // The ends are 16.16 pixels, so they are not scaled by four as in drawLine.
        int ax = x1 >> 16, ay = y1 >> 16, bx = x2 >> 16, by = y2 >> 16;
        // The two triangles cover the band from one end to the other.
        graphics.fillTriangle(sx(ax + nx), sy(ay + ny), sx(ax - nx), sy(ay - ny), sx(bx + nx), sy(by + ny));
        graphics.fillTriangle(sx(ax - nx), sy(ay - ny), sx(bx - nx), sy(by - ny), sx(bx + nx), sy(by + ny));
        int r = half >> 16;
        // A round cap of radius half at the second end.
        graphics.fillArc(sx(bx) - r, sy(by) - r, 2 * r, 2 * r, 0, 360);
        graphics.setColor(color);
    }

    public void drawStartPoint(int x, int y) {
        drawFlag(x, y, 0x00A000);
    }

    public void drawEndPoint(int x, int y) {
        drawFlag(x, y, 0xD00000);
    }

    private void drawFlag(int x, int y, int color) {
        // The flag alternates between 0 and 2 every 8 steps: steps 0 to 7 give 0, steps 8 to 15
        // give 2.
        int wave = (steps >> 3) % 2 * 2;
        graphics.setColor(0);
        // A pole 20 pixels tall, with a triangle from its top to 8 pixels below and a tip 10
        // pixels to the right.
        graphics.drawLine(sx(x), sy(y), sx(x), sy(y + 20));
        graphics.setColor(color);
        graphics.fillTriangle(sx(x), sy(y + 20), sx(x), sy(y + 12), sx(x + 10), sy(y + 15 + wave));
    }
}
