import javax.microedition.lcdui.Image;

/**
 * Base of the map objects (gates, enemies, springs). posX and posY are the spawn column and row on
 * the map and never change, since GameCanvas finds an object that is already spawned by its posX;
 * a moving object moves by offsetX and offsetY instead. row and column pick the animation frame;
 * drawX and drawY are the on-screen position, tile the frame drawn last (with its hit box).
 */
public class GameObject {
    public int posX;
    public int posY;
    public int property;
    public int row;
    public int column;
    public int drawX;
    public int drawY;
    protected int offsetX;
    protected int offsetY;
    protected FrameSet tile;
    protected boolean beaten;

    /**
     * Always restarts the row at frame 0, even when the state is unchanged. Callers that run every
     * frame check row first.
     */
    public void setState(int state) {
        this.row = state;
        this.column = 0;
    }

    public void updateBounds() {
        // Gives the spawn position on screen only; drawFrame adds the offsets after this.
        this.drawX = this.posX - Ball.mapPosX;
        this.drawY = this.posY - Ball.mapPosY;
    }

    public void update() {
    }

    /**
     * Runs once a frame from the paint loop: refresh draws the current frame, then advance steps
     * the animation.
     */
    public void draw() {
        this.refresh();
        this.advance();
    }

    public void drawBack() {
    }

    public void drawFront() {
    }

    public void refresh() {
        this.updateBounds();
    }

    public void advance() {
    }

    /** Draws the current frame of set at the moved position; a beaten object is not drawn. */
    protected void drawFrame(ImageSet set, Image[] images) {
        if (this.beaten) {
            return;
        }
        this.updateBounds();
        this.drawX += this.offsetX;
        this.drawY += this.offsetY;
        // The frame is kept so touchesBall and ballFallsOnTop test the frame last shown. tile
        // stays null until the first draw.
        this.tile = set.frames[this.row][this.column];
        Draw.drawTile(images, this.drawX, this.drawY, this.tile, this.column);
    }

    /** Steps to the next frame of the row; false, without a step, on its last frame. */
    protected boolean nextFrame(ImageSet set) {
        // A row with one frame never steps.
        if (this.column < set.frameCounts[this.row] - 1) {
            ++this.column;
            return true;
        }
        return false;
    }

    /** Steps through the frames of the row over and over. */
    protected void loop(ImageSet set) {
        if (!this.nextFrame(set)) {
            this.column = 0;
        }
    }

    /** The ball is alive and no gate has taken it. */
    protected static boolean ballInPlay() {
        return Ball.gameOverCount == 0 && ObjGate.enteredGate < 0;
    }

    /** The ball's hit box overlaps the hit box of frame box anchored at (x, y). */
    protected static boolean ballOverlaps(FrameSet box, int x, int y) {
        return GameCanvas.checkCrashWithRange(Ball.baseX + Ball.offsetX + Ball.hitBox.offsetX, Ball.hitBox.width, x + box.offsetX, box.width) && GameCanvas.checkCrashWithRange(Ball.baseY + Ball.offsetY + Ball.hitBox.offsetY, Ball.hitBox.height, y + box.offsetY, box.height);
    }

    /** The ball, in play, touches this object's last drawn frame at the moved position now. */
    protected boolean touchesBall() {
        return !this.beaten && this.tile != null && ballInPlay() && ballOverlaps(this.tile, this.posX + this.offsetX, this.posY + this.offsetY);
    }

    /**
     * The ball is falling, with its bottom no more than 8 px below this object's top before this
     * frame's fall.
     */
    protected boolean ballFallsOnTop() {
        // Needs tile set. Example: Ball.y 100, velocityY 6, box top 96: 100 + 8 - 6 = 102 <= 104,
        // so the ball counts as landing on top.
        return Ball.velocityY > 0 && Ball.y + 8 - Ball.velocityY <= this.posY + this.offsetY + this.tile.offsetY + 8;
    }

    /**
     * A ball falling on top beats this object: the ball bounces and the object stays away until a
     * retry. True when it did.
     */
    protected boolean stomp() {
        if (!this.ballFallsOnTop()) {
            return false;
        }
        // A negative velocity sends the ball back up.
        Ball.velocityY = -8;
        this.beaten = true;
        // The column is found by posX, which is why posX must stay fixed.
        GameCanvas.shiftTile(this.posX);
        return true;
    }

    /** True when a floor surface at column col lies within 4 px of the spawn height. */
    protected boolean onFloor(int col) {
        // Columns outside the map count as no floor.
        if (col < 0 || col >= GameCanvas.objectTableLenMax) {
            return false;
        }
        for (int f = 0; f < 2; f++) {
            int h = GameCanvas.map[f][col];
            // map holds heights measured from the bottom, so a floor's surface lies at GAME_HEIGHT
            // - h.
            if (h != Ball.NO_FLOOR && Math.abs(GameCanvas.GAME_HEIGHT - h - this.posY) <= 4) {
                return true;
            }
        }
        return false;
    }

    /** The floor whose surface at the spawn column is nearest the spawn point (within 24 px), or -1. */
    protected int nearestFloor() {
        int floor = -1;
        int best = 24;
        for (int f = 0; f < 2; f++) {
            int h = GameCanvas.map[f][this.posX];
            // Uses <= so that, on a tie in distance, floor 1 wins over floor 0.
            if (h != Ball.NO_FLOOR && Math.abs(GameCanvas.GAME_HEIGHT - h - this.posY) <= best) {
                best = Math.abs(GameCanvas.GAME_HEIGHT - h - this.posY);
                floor = f;
            }
        }
        return floor;
    }

    /**
     * One pixel in direction (1 or -1) along floor (-1: none), within range of the spawn point and
     * following the floor's height. It turns at the end of the range, a gap or a step of more than
     * 4 px: the result is the direction to go on in.
     */
    protected int walk(int floor, int direction, int range) {
        int next = this.offsetX + direction;
        // Turning leaves offsetX where it is for this call.
        if (next > range || next < -range || !this.canStand(floor, next)) {
            return -direction;
        }
        this.offsetX = next;
        if (floor > -1) {
            // Follows the floor's height change. Spawn height 40 and next height 43 give offsetY =
            // -3, 3 px higher on screen.
            this.offsetY = GameCanvas.map[floor][this.posX] - GameCanvas.map[floor][this.posX + next];
        }
        return direction;
    }

    private boolean canStand(int floor, int next) {
        if (floor < 0) {
            return true;
        }
        int c = this.posX + next;
        if (c < 0 || c >= GameCanvas.objectTableLenMax || GameCanvas.map[floor][c] == Ball.NO_FLOOR) {
            return false;
        }
        // The step is measured from the current column, so a slope can climb up to 4 px per
        // column.
        return Math.abs(GameCanvas.map[floor][c] - GameCanvas.map[floor][this.posX + this.offsetX]) <= 4;
    }

    /**
     * Loads the frame table /img/obj/TYPE and the images /img/obj/TYPE/0..count-1 of one object
     * type.
     */
    public static void loadImages(ImageSet set, Image[] images, int type, int count) {
        // Example: type 4 with count 1 reads /img/obj/4.fs and /img/obj/4/0.
        String path = new StringBuffer().append("/img/obj/").append(type).toString();
        set.load(path);
        for (int i = 0; i < count; i++) {
            images[i] = GameCanvas.loadImage(new StringBuffer().append(path).append("/").append(i).toString());
        }
    }
}
