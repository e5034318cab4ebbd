import javax.microedition.lcdui.Image;

/**
 * Floats still until the ball comes within about 60 px, then follows it slowly for about 6 s and
 * rests for 2 s where it stopped. Touching it hurts; a stomp beats it.
 */
public final class Chaser
extends GameObject {
    private FrameSet tile;
    private int offsetX;
    private int offsetY;
    private int chaseTime;
    private int rest;
    private boolean beaten;
    public static ImageSet level;
    public static Image[] images;
    private static boolean imagesLoaded;

    public Chaser(int x, int y) {
        this.posX = x;
        this.posY = y;
        this.setState(0);
    }

    public final void update() {
        if (this.beaten || this.tile == null) {
            return;
        }
        // Distances from the middle of the body to the ball's centre.
        int dx = Ball.x - this.posX - this.offsetX;
        int dy = Ball.y - (this.posY + this.offsetY + this.tile.offsetY + this.tile.height / 2);
        if (this.chaseTime > 0) {
            this.offsetX += dx > 0 ? 1 : dx < 0 ? -1 : 0;
            this.offsetY += dy > 0 ? 1 : dy < 0 ? -1 : 0;
            if (--this.chaseTime == 0) {
                this.rest = 16;
            }
        } else if (this.rest > 0) {
            --this.rest;
        } else if (dx * dx + dy * dy < 3600) {
            this.chaseTime = 48;
        }
        if (Ball.gameOverCount != 0 || ObjGate.enteredGate > -1) {
            return;
        }
        int top = this.posY + this.offsetY + this.tile.offsetY;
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

    public final void refresh() {
        if (this.beaten) {
            return;
        }
        this.updateBounds();
        this.drawX += this.offsetX;
        this.drawY += this.offsetY;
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
            GameObject.loadImages(level, images, 8, 1);
            imagesLoaded = true;
        }
    }

    public static final void releaseResources() {
        level = null;
        images = null;
        imagesLoaded = false;
    }
}
