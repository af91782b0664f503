package sk.minotra;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * The player's ball and the bodies it sets moving across the board. The ball rests at its start
 * position while it is aimed and charged (phase 0), rolls after its launch (phase 1) and, once it
 * has stopped, sunk in water or burst on a spike, waits for the other bodies to settle (phase 2)
 * before it is back at the start. Balls roll with friction, bounce off the board's edges, crates,
 * plants, turrets and locked doors, and act on every cell they enter. Positions and speeds are in
 * 1/256 pixel.
 */
public final class Ball {
    /** Something on the board: kind 0 a score pop-up rising from a cleared target, kind 3 a rolling ball. */
    public static final class Body {
        int kind;
        public int frame;
        int x;
        int y;
        int vx;
        int vy;
        int life;

        public int kind() {
            return kind;
        }

        public int x() {
            return x >> 8;
        }

        public int y() {
            return y >> 8;
        }
    }

    public static Body[] bodies = new Body[50];
    public static int phase = 0;
    /** The charge gauge is hitCount - shownHitCount, 0 to 15. */
    public static int hitCount = 0;
    public static int shownHitCount = 0;
    /** Set while a charge is being built, so that launch fires. */
    public static boolean triggered = false;
    public static boolean ready = false;

    private static final int MAX_CHARGE = 15;
    private static final int PASS = 0;
    private static final int BOUNCE = 1;
    private static final int END = 2;

    private static Body ball = new Body();
    private static Sprite sprite = null;
    private static int radius = 0;
    private static int startX = 0;
    private static int startY = 0;
    private static int angle = 90;
    private static int aimStep = 1;
    private static int keys = 0;
    private static int left = 0;
    private static int top = 0;
    private static int right = 0;
    private static int bottom = 0;

    /** Back to rest for a new level: no bodies, no charge, no keys, aimed straight up. */
    public static void reset() {
        for (int i = 0; i < bodies.length; i++) {
            bodies[i] = null;
        }
        phase = 0;
        hitCount = 0;
        shownHitCount = 0;
        triggered = false;
        ready = false;
        keys = 0;
        angle = 90;
        aimStep = 1;
        ball.vx = 0;
        ball.vy = 0;
        Board.activeCell = -1;
        Board.targetCell = -1;
    }

    public static void init() {
        sprite = Resources.sprites[0];
        radius = Resources.spriteWidths[0] >> 1;
    }

    /** The area the balls may use, given by its centre x, bottom, width and height. */
    public static void setBounds(int centerX, int baseY, int width, int height) {
        left = centerX - (width >> 1);
        right = centerX + (width >> 1);
        bottom = baseY;
        top = baseY - height;
    }

    /** Narrows the area to the board, less the ball's radius. */
    public static void setup() {
        left = Math.max(left, Board.offsetX) + radius;
        top = Math.max(top, Board.offsetY) + radius;
        right = Math.min(right, Board.offsetX + Board.columns() * Board.tileWidth()) - radius;
        bottom = Math.min(bottom, Board.offsetY + Board.rows() * Board.tileHeight()) - radius;
    }

    /** The start position, where the ball rests now. */
    public static void setPosition(int x, int y) {
        startX = x << 8;
        startY = y << 8;
        ball.x = startX;
        ball.y = startY;
    }

    public static void moveLeft() {
        aim(aimStep);
    }

    public static void moveRight() {
        aim(-aimStep);
    }

    /** Turns the aim while the ball rests, faster the longer the key is held. */
    private static void aim(int step) {
        if (phase == 0) {
            angle = Math.max(10, Math.min(170, angle + step));
            aimStep = Math.min(4, aimStep + 1);
        }
    }

    /** Ends a held aim, so the next one starts slowly again. */
    public static void endInput() {
        aimStep = 1;
    }

    public static int getAngle() {
        return angle;
    }

    /** Called on every update while fire is held: charges the ready ball, up to 15. */
    public static void jump() {
        if (phase == 0 && ready) {
            triggered = true;
            if (hitCount - shownHitCount < MAX_CHARGE) {
                hitCount++;
            }
        }
    }

    /** Fires the resting ball with its charge, if one was built, and empties the gauge. */
    public static void launch() {
        if (triggered && phase == 0) {
            int speed = (3 + hitCount - shownHitCount) << 7;
            double rad = Math.toRadians(angle);
            ball.vx = (int) (Math.cos(rad) * speed);
            ball.vy = -(int) (Math.sin(rad) * speed);
            phase = 1;
        }
        triggered = false;
        shownHitCount = hitCount;
    }

    public static boolean isSettled() {
        return phase == 0;
    }

    public static void update() {
        boolean moving = false;
        for (int i = 0; i < bodies.length; i++) {
            Body body = bodies[i];
            if (body == null) {
                continue;
            }
            if (body.kind == 0) {
                body.y -= 256;
                body.frame = (body.frame + 1) % Animation.frameCount;
                if (--body.life <= 0) {
                    bodies[i] = null;
                }
            } else if (!roll(body, false)) {
                bodies[i] = null;
            }
            moving = moving || bodies[i] != null;
        }
        if (phase == 1 && !roll(ball, true)) {
            phase = 2;
        }
        if (phase == 2 && !moving) {
            phase = 0;
            ball.x = startX;
            ball.y = startY;
            LevelScreen.repaintBottomHud = true;
        }
    }

    /** The resting ball with dots along its aim, or the rolling ball. */
    public static void draw(Graphics g) {
        if (phase == 2 || sprite == null) {
            return;
        }
        int x = ball.x >> 8;
        int y = ball.y >> 8;
        if (phase == 0) {
            double rad = Math.toRadians(angle);
            g.setColor(0xFFFFFF);
            for (int i = 1; i <= 5; i++) {
                g.fillRect(x + (int) (Math.cos(rad) * i * 10) - 1, y - (int) (Math.sin(rad) * i * 10) - 1, 3, 3);
            }
        }
        sprite.setFrame(0);
        sprite.setPosition(x - radius, y - radius);
        sprite.paint(g);
    }

    /**
     * Moves a ball one update, in steps of at most 4 pixels, slowed by friction. Returns false
     * once it has stopped, sunk or burst.
     */
    private static boolean roll(Body b, boolean player) {
        b.vx -= b.vx / 32;
        b.vy -= b.vy / 32;
        if (Math.abs(b.vx) + Math.abs(b.vy) < 128) {
            return false;
        }
        int steps = 1 + (Math.max(Math.abs(b.vx), Math.abs(b.vy)) >> 10);
        for (int s = 0; s < steps; s++) {
            int fromX = b.x;
            int fromY = b.y;
            b.x += b.vx / steps;
            b.y += b.vy / steps;
            if (b.x < left << 8 || b.x > right << 8) {
                b.x = fromX;
                b.vx = -b.vx;
            }
            if (b.y < top << 8 || b.y > bottom << 8) {
                b.y = fromY;
                b.vy = -b.vy;
            }
            int column = column(b.x);
            int row = row(b.y);
            int fromColumn = column(fromX);
            int fromRow = row(fromY);
            if ((column != fromColumn || row != fromRow) && CellMarks.isMarked(column, row)) {
                int result = hit(b, row * Board.columns() + column, player);
                if (result == END) {
                    return false;
                }
                if (result == BOUNCE) {
                    b.x = fromX;
                    b.y = fromY;
                    if (column != fromColumn) {
                        b.vx = -b.vx;
                    }
                    if (row != fromRow) {
                        b.vy = -b.vy;
                    }
                    return true;
                }
            }
        }
        return true;
    }

    private static int column(int x) {
        return Math.max(0, Math.min(Board.columns() - 1, ((x >> 8) - Board.offsetX) / Board.tileWidth()));
    }

    private static int row(int y) {
        return Math.max(0, Math.min(Board.rows() - 1, ((y >> 8) - Board.offsetY) / Board.tileHeight()));
    }

    /** What a ball entering a cell does to it, and whether it passes, bounces or ends there. */
    private static int hit(Body b, int cell, boolean player) {
        int flags = Board.cells[cell];
        if (Board.hasFlag(flags, CellFlags.key)) {
            keys++;
            flags &= ~CellFlags.key;
            Board.cells[cell] = flags;
            if (flags == 0) {
                Board.clear(cell);
                LevelScreen.sparkFrames[cell] = 0;
                return PASS;
            }
        }
        if (Board.hasFlag(flags, CellFlags.crate)) {
            Board.clear(cell);
            LevelScreen.burstFrames[cell] = 0;
            score(cell);
            return BOUNCE;
        }
        if (Board.hasFlag(flags, CellFlags.gem)) {
            Board.clear(cell);
            LevelScreen.sparkFrames[cell] = 0;
            score(cell);
            return PASS;
        }
        if (Board.hasFlag(flags, CellFlags.plantAlt)) {
            Board.cells[cell] = (flags & ~CellFlags.plantAlt) | CellFlags.plant;
            return BOUNCE;
        }
        if (Board.hasFlag(flags, CellFlags.plant)) {
            Board.clear(cell);
            LevelScreen.plantHitFrames[cell] = 0;
            score(cell);
            return BOUNCE;
        }
        if (Board.hasFlag(flags, CellFlags.spike)) {
            Board.clear(cell);
            LevelScreen.spikeHitFrames[cell] = 0;
            return END;
        }
        if (Board.hasFlag(flags, CellFlags.water)) {
            return END;
        }
        if (Board.hasFlag(flags, CellFlags.door)) {
            if (keys > 0) {
                keys--;
                Board.clear(cell);
                LevelScreen.burstFrames[cell] = 0;
                return PASS;
            }
            Board.activeCell = cell;
            return BOUNCE;
        }
        if (Board.hasFlag(flags, CellFlags.switchTile)) {
            // the first hit on a switch opens every door
            if (Board.targetCell != cell) {
                Board.targetCell = cell;
                for (int i = 0; i < Board.cells.length; i++) {
                    if (Board.hasFlag(Board.cells[i], CellFlags.door)) {
                        Board.clear(i);
                        LevelScreen.burstFrames[i] = 0;
                    }
                }
            }
            return PASS;
        }
        if (Board.hasFlag(flags, CellFlags.ball)) {
            // the resting ball rolls off with the hitter's speed, the hitter keeps a quarter
            Board.clear(cell);
            spawn(3, cell, b.vx, b.vy);
            b.vx /= 4;
            b.vy /= 4;
            return BOUNCE;
        }
        if (Board.hasFlag(flags, CellFlags.turret)) {
            // hit by the player's ball, a turret shoots a ball up the board
            if (player) {
                spawn(3, cell, 0, -9 << 8);
            }
            return BOUNCE;
        }
        return PASS;
    }

    private static void score(int cell) {
        LevelScreen.score++;
        spawn(0, cell, 0, 0);
        LevelScreen.updateCheckpoint();
        LevelScreen.updateRemainingText();
        LevelScreen.repaintTopHud = true;
    }

    /** A new body at a cell's centre, if a slot is free. */
    private static void spawn(int kind, int cell, int vx, int vy) {
        for (int i = 0; i < bodies.length; i++) {
            if (bodies[i] == null) {
                Body body = new Body();
                body.kind = kind;
                body.x = (Board.offsetX + (cell % Board.columns()) * Board.tileWidth() + (Board.tileWidth() >> 1)) << 8;
                body.y = (Board.offsetY + (cell / Board.columns()) * Board.tileHeight() + (Board.tileHeight() >> 1)) << 8;
                body.vx = vx;
                body.vy = vy;
                body.life = 12;
                bodies[i] = body;
                return;
            }
        }
    }
}
