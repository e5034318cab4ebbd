import javax.microedition.lcdui.Image;

/**
 * Rolls along its floor towards the ball while the ball is within about 80 px, stopping where the
 * floor ends. Touching it hurts; a stomp beats it.
 */
public final class Roller
extends GameObject {
    private FrameSet tile;
    private int offsetX;
    private boolean grounded;
    private boolean beaten;
    public static ImageSet level;
    public static Image[] images;
    private static boolean imagesLoaded;

    public Roller(int x, int y) {
        this.posX = x;
        this.posY = y;
        this.grounded = this.onFloor(x);
        this.setState(0);
    }

    public final void update() {
        if (this.beaten) {
            return;
        }
        int dx = Ball.x - this.posX - this.offsetX;
        int dy = Ball.y - this.posY;
        if (dx * dx + dy * dy < 6400 && (dx > 2 || dx < -2)) {
            int next = this.offsetX + (dx > 0 ? 2 : -2);
            if (!this.grounded || this.onFloor(this.posX + next)) {
                this.offsetX = next;
            }
        }
        if (this.tile == null || Ball.gameOverCount != 0 || ObjGate.enteredGate > -1) {
            return;
        }
        int top = this.posY + this.tile.offsetY;
        if (GameCanvas.checkCrashWithRange(Ball.baseX + Ball.offsetX + Ball.hitBox.offsetX, Ball.hitBox.width, this.posX + this.offsetX + this.tile.offsetX, this.tile.width) && GameCanvas.checkCrashWithRange(Ball.baseY + Ball.offsetY + Ball.hitBox.offsetY, Ball.hitBox.height, top, this.tile.height)) {
            // Stomp: falling, with the ball's bottom no more than 8 px below the top before this
            // frame's fall.
            if (Ball.velocityY > 0 && Ball.y + 8 - Ball.velocityY <= top + 8) {
                Ball.velocityY = -8;
                this.beaten = true;
                GameCanvas.shiftTile(this.posX);
                return;
            }
            Ball.hit(2, this.posX + this.offsetX);
        }
    }

    /** True when a floor surface at column col lies within 4 px of the spawn height. */
    private boolean onFloor(int col) {
        if (col < 0 || col >= GameCanvas.objectTableLenMax) {
            return false;
        }
        for (int f = 0; f < 2; f++) {
            int h = GameCanvas.map[f][col];
            if (h != -32767 && Math.abs(GameCanvas.GAME_HEIGHT - h - this.posY) <= 4) {
                return true;
            }
        }
        return false;
    }

    public final void refresh() {
        if (this.beaten) {
            return;
        }
        this.updateBounds();
        this.drawX += this.offsetX;
        this.tile = level.frames[this.row][this.column];
        Draw.drawTile(images, this.drawX, this.drawY, this.tile, this.column);
    }

    public final void advance() {
        if (this.column < level.frameCounts[this.row] - 1) {
            ++this.column;
        } else {
            this.column = 0;
        }
    }

    public static final void loadResources() {
        if (!imagesLoaded) {
            level = new ImageSet();
            images = new Image[1];
            GameObject.loadImages(level, images, 5, 1);
            imagesLoaded = true;
        }
    }

    public static final void releaseResources() {
        level = null;
        images = null;
        imagesLoaded = false;
    }
}
