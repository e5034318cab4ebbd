import javax.microedition.lcdui.Image;

/**
 * Walks back and forth on the floor near its spawn point; variant 1 walks faster and further. It
 * turns at the end of its range or where its floor ends. Touching it hurts; a stomp beats it.
 */
public final class Crawler
extends GameObject {
    private static final int[] SPEED = {1, 2};
    private static final int[] RANGE = {24, 40};
    private FrameSet tile;
    private int offsetX;
    private int speedX;
    private boolean grounded;
    private boolean beaten;
    public static ImageSet[] level = new ImageSet[2];
    public static Image[][] images = new Image[2][];

    public Crawler(int x, int y, int variant) {
        this.posX = x;
        this.posY = y;
        this.property = variant;
        this.speedX = SPEED[variant];
        // A crawler placed off any floor just walks its range.
        this.grounded = this.onFloor(x);
        this.setState(0);
    }

    public final void update() {
        if (this.beaten) {
            return;
        }
        int next = this.offsetX + this.speedX;
        if (next > RANGE[this.property] || next < -RANGE[this.property] || this.grounded && !this.onFloor(this.posX + next)) {
            this.speedX = -this.speedX;
        } else {
            this.offsetX = next;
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
        this.tile = level[this.property].frames[this.row][this.column];
        Draw.drawTile(images[this.property], this.drawX, this.drawY, this.tile, this.column);
    }

    public final void advance() {
        if (this.column < level[this.property].frameCounts[this.row] - 1) {
            ++this.column;
        } else {
            this.column = 0;
        }
    }

    /** Object codes 100 and 101 share this class; each variant has its own art. */
    public static final void loadResources(int variant) {
        if (level[variant] == null) {
            level[variant] = new ImageSet();
            images[variant] = new Image[1];
            GameObject.loadImages(level[variant], images[variant], variant, 1);
        }
    }

    public static final void releaseResources() {
        for (int i = 0; i < 2; i++) {
            level[i] = null;
            images[i] = null;
        }
    }
}
