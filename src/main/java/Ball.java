/*
 * Moves the player ball one frame at a time. update() first syncs the screen offsets, then picks
 * one branch: the dying fall, the travel after a gate, waiting for the start, or normal play. In
 * normal play it counts down the timers, runs move() and then updateCamera(). Input reaches the
 * ball through setAction() and push(), and enemies reach it through hit() and the
 * grabberIndex/grabberX pair set by Crab, which turns later key presses into struggle presses.
 * resetAll(), resetState() and respawn() share resetCommon() and differ only in which run totals
 * they restore, while draw() and drawFront() draw the living and the dying ball in separate
 * passes.
 */
import javax.microedition.lcdui.Image;

/**
 * The player ball, all static. x and y are its centre in world coordinates; baseX/offsetX and
 * baseY/offsetY (camera plus screen offset) are kept equal to them. It rolls on the two one-way
 * floors of GameCanvas.map, jumps and double-jumps, and drives the camera mapPosX/mapPosY.
 */
public final class Ball {
    /**
     * Speeds are in pixels per frame, and positive velocityY points down; while airborne GRAVITY
     * is added each frame until velocityY reaches MAX_FALL.
     */
    public static final int GRAVITY = 1;
    public static final int MAX_FALL = 10;
    /**
     * These are the upward speeds that setAction(5) writes into velocityY; the HIGH_ pair applies
     * while powerUp is 3, and the DOUBLE_ pair applies once jumpCount is not 0.
     */
    public static final int JUMP = 9;
    public static final int DOUBLE_JUMP = 11;
    public static final int HIGH_JUMP = 11;
    public static final int HIGH_DOUBLE_JUMP = 13;
    /**
     * Each roll press adds speed to velocityX and maxVelocity caps it; setPowerUp(2) switches to
     * the FAST_ pair.
     */
    public static final int ROLL_SPEED = 4;
    public static final int ROLL_MAX = 5;
    public static final int FAST_SPEED = 5;
    public static final int FAST_MAX = 7;
    /** Frames between two friction steps (1 px/frame) while rolling on a floor. */
    public static final int FRICTION_DELAY = 6;
    /** Steepest rise and drop per column the ball follows; steeper is a wall or a ledge. */
    public static final int MAX_CLIMB = 4;
    public static final int MAX_DROP = 4;
    /**
     * HURT_FRAMES is the knock-back and blink time held in hurtTimer, and POWER_FRAMES is the
     * lifetime loaded into itemTimer.
     */
    public static final int HURT_FRAMES = 15;
    public static final int POWER_FRAMES = 200;
    public static final int START_X = 20;
    /**
     * Marks a column of GameCanvas.map that has no floor; surface() turns it into
     * Integer.MAX_VALUE.
     */
    public static final int NO_FLOOR = -32767;

    public static int x, y, baseX, baseY, offsetX, offsetY;
    public static int mapPosX, mapPosY, scrollLimitX;
    /**
     * groundIndex is -1 while airborne and otherwise the floor (0 or 1) being rolled on; floor
     * keeps the last floor landed on for checkStageClear().
     */
    public static int floor, groundIndex = -1;
    public static int velocityX, velocityY;
    public static int speed = ROLL_SPEED, maxVelocity = ROLL_MAX, step = 6, size = 16;
    public static int action, moveState, jumpCount;
    public static boolean jumpLocked, jumping, facingLeft, active, itemNearby;
    public static int energy = 17, energyDelay = 30, coins, stageCoins, gameOverCount, deathTimer;
    public static int progress, savedProgress, savedRecord, itemTimer, lockTarget = -1;
    /**
     * grabberIndex -1 means no crab holds the ball, and 65535 in grabberX means there is no pin
     * column.
     */
    public static int grabberIndex = -1, grabberX = 65535;
    public static FrameSet hitBox = new FrameSet();

    private static int powerUp = -1;
    private static int hurtTimer;
    private static int frictionTick;
    private static int grabPresses;
    private static int animation, animationTimer;
    private static boolean hidden;
    private static boolean startRequested;
    private static boolean stageCleared;
    private static Image image;

    static {
        // The -8 offsets centre the 16-pixel box on x and y, matching the 8-pixel half size used
        // by move() and drawBall().
        hitBox.offsetX = -8;
        hitBox.offsetY = -8;
        hitBox.width = 16;
        hitBox.height = 16;
    }

    /** Keeps baseX/offsetX and baseY/offsetY equal to x and y. */
    private static void sync() {
        baseX = mapPosX;
        offsetX = x - mapPosX;
        baseY = mapPosY;
        offsetY = y - mapPosY;
    }

    public static void setPosition(int px, int py) {
        x = px;
        y = py;
        sync();
    }

    private static int maxMapPosX() {
        // Example: a map 500 columns wide on a 176-pixel screen gives 318; a map narrower than the
        // screen gives 0.
        int max = GameCanvas.objectTableLenMax - GameCanvas.GAME_WIDTH - 6;
        return max < 0 ? 0 : max;
    }

    /** One column of scrolling; scrollLimitX moves on even at the map's right end. */
    public static void scrollRight() {
        if (mapPosX < maxMapPosX()) {
            mapPosX++;
        }
        // scrollLimitX keeps advancing even after the camera has stopped at maxMapPosX().
        scrollLimitX++;
        sync();
    }

    /** Centres the ball horizontally and keeps it in the middle band vertically. */
    private static void updateCamera() {
        mapPosX = x - GameCanvas.GAME_WIDTH_C;
        if (mapPosX > maxMapPosX()) {
            mapPosX = maxMapPosX();
        }
        if (mapPosX < 0) {
            mapPosX = 0;
        }
        scrollLimitX = mapPosX + GameCanvas.GAME_WIDTH_C;
        int top = GameCanvas.GAME_HEIGHT / 3;
        // With a screen height of 208, the band runs from 69 to 124; a ball drawn at 50 pulls
        // mapPosY up so that it shows at 69.
        int bottom = GameCanvas.GAME_HEIGHT * 3 / 5;
        if (y - mapPosY < top) {
            mapPosY = y - top;
        } else if (y - mapPosY > bottom) {
            mapPosY = y - bottom;
        }
        // mapPosY is never positive, so the view never moves below its starting height.
        if (mapPosY > 0) {
            mapPosY = 0;
        }
        sync();
    }

    private static void resetCamera() {
        mapPosX = 0;
        mapPosY = 0;
        scrollLimitX = GameCanvas.GAME_WIDTH_C;
    }

    public static void push(int dx, int dy) {
        // Pushes are dropped while the ball is inactive, dying, or inside a gate.
        if (!active || gameOverCount != 0 || ObjGate.enteredGate > -1) {
            return;
        }
        // While a crab holds the ball, a push counts as one struggle press, with its direction
        // taken from the sign of dx.
        if (grabberIndex != -1) {
            struggle(dx < 0);
            return;
        }
        // Example: a velocityX of 4 plus a dx of 3 with maxVelocity 5 ends at 5.
        velocityX += dx;
        if (velocityX > maxVelocity) {
            velocityX = maxVelocity;
        } else if (velocityX < -maxVelocity) {
            velocityX = -maxVelocity;
        }
        if (dx != 0) {
            facingLeft = dx < 0;
        }
        velocityY += dy;
        // An upward push leaves the floor at once, so move() takes the airborne path this frame.
        if (dy < 0) {
            groundIndex = -1;
        }
    }

    /** 0 idle, 1 roll right, 2 roll left, 5 jump (a double jump when jumpCount is already 1). */
    public static void setAction(int a) {
        // Idle (0) is always accepted, so the action can be cleared even while the ball is
        // inactive or dying.
        if (a != 0 && (!active || gameOverCount != 0 || ObjGate.enteredGate > -1)) {
            return;
        }
        if (a != 0 && grabberIndex != -1) {
            // Breaks free to the left on a left roll, or on any other key except a right roll
            // while the ball faces left.
            struggle(a == 2 || a != 1 && facingLeft);
            return;
        }
        action = a;
        if (a == 1 || a == 2) {
            facingLeft = a == 2;
            velocityX += a == 1 ? speed : -speed;
            if (velocityX > maxVelocity) {
                velocityX = maxVelocity;
            } else if (velocityX < -maxVelocity) {
                velocityX = -maxVelocity;
            }
            // Restarting frictionTick gives a fresh roll the full FRICTION_DELAY before friction
            // slows it.
            frictionTick = 0;
        } else if (a == 5) {
            boolean high = powerUp == 3;
            // The jump replaces velocityY rather than adding to it, so the height of a jump does
            // not depend on the speed before it.
            if (jumpCount == 0) {
                velocityY = -(high ? HIGH_JUMP : JUMP);
            } else {
                velocityY = -(high ? HIGH_DOUBLE_JUMP : DOUBLE_JUMP);
            }
            groundIndex = -1;
            jumping = true;
        }
    }

    /** A key press while a crab holds the ball; the fourth one breaks free with a small jump. */
    private static void struggle(boolean left) {
        // Presses one to three only count; the fourth clears the grab and throws the ball 3
        // px/frame sideways and 6 up.
        if (++grabPresses < 4) {
            return;
        }
        grabPresses = 0;
        grabberIndex = -1;
        grabberX = 65535;
        facingLeft = left;
        velocityX = left ? -3 : 3;
        velocityY = -6;
        groundIndex = -1;
        jumping = true;
        action = 5;
    }

    /** 0 faces right, anything else left. */
    public static void setDirection(int d) {
        facingLeft = d != 0;
    }

    public static void startAnimation(int anim, int frames) {
        animation = anim;
        animationTimer = frames;
    }

    public static void setHidden(boolean h) {
        hidden = h;
    }

    public static void setVisible(boolean visible) {
        hidden = !visible;
    }

    public static void halt() {
        velocityX = 0;
        velocityY = 0;
    }

    public static void stop() {
        halt();
        action = 0;
        moveState = 0;
    }

    public static void resetMotion(int vx, int vy, int a, int state) {
        velocityX = vx;
        velocityY = vy;
        action = a;
        moveState = state;
    }

    public static void resetPhysics() {
        velocityX = 0;
        velocityY = 0;
        groundIndex = -1;
        jumpCount = 0;
        jumping = false;
        jumpLocked = false;
        moveState = 0;
        hurtTimer = 0;
        frictionTick = 0;
        grabPresses = 0;
    }

    /** 2 speed, 3 high jump, 4 shield for POWER_FRAMES frames; -1 ends the power-up. */
    public static void setPowerUp(int type) {
        powerUp = type;
        // speed and maxVelocity are reset before the type test, so ending any power-up restores
        // the normal roll values.
        speed = ROLL_SPEED;
        maxVelocity = ROLL_MAX;
        if (type < 0) {
            itemTimer = 0;
            return;
        }
        itemTimer = POWER_FRAMES;
        if (type == 2) {
            speed = FAST_SPEED;
            maxVelocity = FAST_MAX;
        }
    }

    /** Harmful contact: energy -damage, knock-back away from fromX; ignored while shielded, hurt or dying. */
    public static void hit(int damage, int fromX) {
        if (!active || gameOverCount != 0 || hurtTimer > 0 || ObjGate.enteredGate > -1
                || powerUp == 4 && itemTimer > 0) {
            return;
        }
        // When GameCanvas.adjustLife reports false for the loss, the ball dies and gets no
        // knock-back.
        if (!GameCanvas.adjustLife(-damage)) {
            die();
            return;
        }
        hurtTimer = HURT_FRAMES;
        moveState = 2;
        jumpLocked = true;
        // The ball is thrown away from the source, and opposite its facing when both share a
        // column; for example, x 100 and fromX 110 give velocityX -4.
        boolean left = x < fromX || x == fromX && !facingLeft;
        velocityX = left ? -4 : 4;
        velocityY = -5;
        groundIndex = -1;
        jumping = false;
        action = 0;
    }

    private static void die() {
        active = false;
        gameOverCount = 1;
        deathTimer = 0;
        moveState = 3;
        action = 5;
        velocityX = 0;
        // A ball that is still within the screen height dies with a hop of -8, while one already
        // below it just stops.
        velocityY = y > GameCanvas.GAME_HEIGHT ? 0 : -8;
        groundIndex = -1;
        hurtTimer = 0;
    }

    public static void update() {
        sync();
        if (gameOverCount > 0) {
            updateDying();
            return;
        }
        int gate = ObjGate.enteredGate;
        // Gates 10 and 11 mean the hidden ride to the exit gate, which replaces all physics.
        if (gate == 10 || gate == 11) {
            travel();
            return;
        }
        if (!active) {
            // startRequested makes sure the start state (8) is requested once per reset, and only
            // when no gate or a gate of 15 or more is set.
            if (!startRequested && (gate == -1 || gate >= 15)) {
                startRequested = true;
                GameCanvas.energyTick = 0;
                GameCanvas.setState(8);
            }
            updateCamera();
            return;
        }
        if (animationTimer > 0) {
            animationTimer--;
        }
        // Inside any other gate the ball is frozen and only the camera follows.
        if (gate > -1) {
            updateCamera();
            return;
        }
        if (energy <= 0) {
            die();
            return;
        }
        // The pre-decrement ends the power-up on the frame itemTimer reaches 0.
        if (itemTimer > 0 && --itemTimer == 0) {
            setPowerUp(-1);
        }
        if (hurtTimer > 0 && --hurtTimer == 0) {
            moveState = 0;
        }
        if (grabberIndex == -1) {
            grabPresses = 0;
        }
        // While carried, move() is skipped; the ball stays off any floor with its jump count reset
        // and jumping locked.
        if (Flyer.carrying != 0) {
            groundIndex = -1;
            jumpCount = 0;
            jumpLocked = true;
        } else {
            jumpLocked = hurtTimer > 0;
            move();
            // Falling 40 px past the bottom of the screen kills the ball.
            if (y > GameCanvas.GAME_HEIGHT + 40) {
                die();
                return;
            }
        }
        if (hurtTimer == 0) {
            // moveState stays at 2 until the hurt time is over.
            moveState = velocityX != 0 ? 1 : 0;
        }
        checkStageClear();
        updateCamera();
    }

    /** After a gate: hidden, the ball moves right along floor 0 until the exit gate takes it. */
    private static void travel() {
        // This is the same right limit move() uses, 8 px in from the end of the map.
        int last = GameCanvas.objectTableLenMax - 9;
        x += step;
        if (x > last) {
            x = last;
        }
        if (GameCanvas.map[0][x] != NO_FLOOR) {
            // Columns without floor 0 keep the previous y.
            y = GameCanvas.GAME_HEIGHT - GameCanvas.map[0][x] - 20;
        }
        updateCamera();
    }

    private static void updateDying() {
        if (gameOverCount < 10) {
            y += velocityY;
            if (velocityY < MAX_FALL) {
                velocityY += GRAVITY;
            }
            // gameOverCount rises every second frame, so it goes from 1 to 10 at deathTimer 18;
            // the soft labels then appear and the fall stops.
            if ((++deathTimer & 1) == 0 && ++gameOverCount == 10) {
                GameCanvas.showSoftLabels("yes", "no");
            }
        }
        sync();
    }

    private static int surface(int f, int c) {
        // Map values are heights above the bottom of the screen; with a screen height of 208, a
        // height of 40 gives a surface at y 168.
        short h = GameCanvas.map[f][c];
        return h == NO_FLOOR ? Integer.MAX_VALUE : GameCanvas.GAME_HEIGHT - h;
    }

    private static void move() {
        int first = 8;
        int last = GameCanvas.objectTableLenMax - 9;
        // A held ball is pinned to grabberX, clamped into the playable columns.
        if (grabberIndex != -1) {
            velocityX = 0;
            x = grabberX < first ? first : grabberX > last ? last : grabberX;
        }
        // The ball leaves the floor when it is moving up or when the floor has no surface under
        // it.
        if (groundIndex != -1 && (velocityY < 0 || surface(groundIndex, x) == Integer.MAX_VALUE)) {
            groundIndex = -1;
        }
        if (groundIndex != -1) {
            // roll column by column along the floor
            int dir = velocityX > 0 ? 1 : -1;
            // The ball takes one step per pixel of speed, checking each column: past a limit it
            // stops, at a gap or a drop of more than 4 it falls, and at a rise of more than 4 it
            // stops against the wall. From a bottom of 150, a column at 145 blocks and one at 146
            // is climbed.
            int n = velocityX * dir;
            int bottom = surface(groundIndex, x);
            for (int i = 0; i < n; i++) {
                int c = x + dir;
                if (c < first || c > last) {
                    velocityX = 0;
                    break;
                }
                int s = surface(groundIndex, c);
                if (s == Integer.MAX_VALUE || s > bottom + MAX_DROP) {
                    x = c;
                    groundIndex = -1;
                    velocityY = 0;
                    break;
                }
                if (s < bottom - MAX_CLIMB) {
                    velocityX = 0;
                    break;
                }
                x = c;
                bottom = s;
            }
            // After stepping off a ledge, y stays on the last surface and the fall begins next
            // frame with velocityY 0.
            y = bottom - 8;
            if (groundIndex != -1) {
                // velocityX loses 1 every sixth frame on a floor, so a speed of 5 with no presses
                // stops after 30 frames.
                if (velocityX != 0 && ++frictionTick >= FRICTION_DELAY) {
                    frictionTick = 0;
                    velocityX -= velocityX > 0 ? 1 : -1;
                }
                jumpCount = 0;
                jumping = false;
            }
            return;
        }
        // airborne
        int nx = x + velocityX;
        if (nx < first) {
            nx = first;
            velocityX = 0;
        } else if (nx > last) {
            nx = last;
            velocityX = 0;
        }
        // The bottom before the move lets a floor crossed during this frame still be found.
        int oldBottom = y + 8;
        int vy = velocityY;
        x = nx;
        y += vy;
        // Gravity is added after the step, so this frame's movement uses the old speed.
        if (velocityY < MAX_FALL) {
            velocityY += GRAVITY;
        }
        // A rising ball passes through floors from below.
        if (vy < 0) {
            return;
        }
        // one-way floors: land on the highest surface crossed while falling
        int tol = (velocityX < 0 ? -velocityX : velocityX) * 2 + 1;
        int best = Integer.MAX_VALUE;
        int bestFloor = -1;
        for (int f = 0; f < 2; f++) {
            int s = surface(f, x);
            if (s != Integer.MAX_VALUE && oldBottom - tol <= s && s <= y + 8 && s < best) {
                best = s;
                bestFloor = f;
            }
        }
        if (bestFloor != -1) {
            y = best - 8;
            velocityY = 0;
            groundIndex = bestFloor;
            floor = bestFloor;
            jumpCount = 0;
            jumping = false;
            frictionTick = 0;
            if (action == 5) {
                action = 0;
            }
        }
    }

    /** Stages 2, 5 and 8 end in their last 40 columns (state 4); on floor 1 of 2 or 5 it is the secret exit. */
    private static void checkStageClear() {
        int stage = MenuScreen.stageIndex;
        if (stageCleared || stage != 2 && stage != 5 && stage != 8
                || x < GameCanvas.objectTableLenMax - 40) {
            return;
        }
        stageCleared = true;
        GameCanvas.secretExitTaken = floor == 1 && (stage == 2 || stage == 5);
        // Stages 2, 5 and 8 give 33, 66 and 100 percent.
        progress = (stage + 1) * 100 / 9;
        if (progress > savedProgress) {
            savedProgress = progress;
        }
        if (coins > savedRecord) {
            savedRecord = coins;
        }
        // The state is saved before switching to state 4.
        GameCanvas.saveState("kb_save");
        GameCanvas.setState(4);
    }

    private static void drawBall() {
        // While hurt, the ball is skipped on odd hurtTimer frames, which makes it blink.
        if (hidden || hurtTimer > 0 && (hurtTimer & 1) != 0) {
            return;
        }
        // The image is loaded on first draw and tried again on each later draw until it loads.
        if (image == null) {
            image = GameCanvas.loadImage("/img/char/0/ball");
            if (image == null) {
                return;
            }
        }
        // Subtracting 8 turns the centre into the top-left corner in screen coordinates.
        Draw.drawImage(image, x - mapPosX - 8, y - mapPosY - 8, 0);
    }

    /** The living ball, behind the ground lines. */
    public static void draw() {
        if (gameOverCount == 0) {
            drawBall();
        }
    }

    /** The dying ball, in front of everything of the stage. */
    public static void drawFront() {
        if (gameOverCount > 0) {
            drawBall();
        }
    }

    private static void resetCommon() {
        x = START_X;
        y = 0;
        floor = 0;
        resetPhysics();
        action = 0;
        active = false;
        hidden = false;
        gameOverCount = 0;
        deathTimer = 0;
        stageCoins = 0;
        lockTarget = -1;
        itemNearby = false;
        grabberIndex = -1;
        grabberX = 65535;
        Flyer.carrying = 0;
        startRequested = false;
        stageCleared = false;
        animationTimer = 0;
        // setPowerUp(-1) also restores the normal roll speed, after resetPhysics() has cleared the
        // motion.
        setPowerUp(-1);
        resetCamera();
        sync();
    }

    /** A new run: coins, energy, progress and the gates start over. */
    public static void resetAll() {
        resetCommon();
        coins = 0;
        energy = 17;
        progress = 0;
        ObjGate.reset();
    }

    /** The next stage after a gate: coins and energy carry on. */
    public static void resetState() {
        // This keeps coins, energy, progress and the gates.
        resetCommon();
    }

    /** A retry after death; GameCanvas.placeBall(true) then moves it to the last gate exit. */
    public static void respawn() {
        // Energy is refilled but the coins collected so far are kept.
        resetCommon();
        energy = 17;
    }

    public static void release() {
        // Dropping the image makes the next drawBall() load it again.
        image = null;
        active = false;
    }
}
