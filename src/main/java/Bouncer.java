import javax.microedition.lcdui.Image;

/**
 * Bounces up and down on its spot, about 28 px high. Touching it hurts; a stomp beats it.
 */
public final class Bouncer
extends GameObject {
    private FrameSet tile;
    private int offsetY;
    private int speedY;
    private boolean beaten;
    public static ImageSet level;
    public static Image[] images;
    private static boolean imagesLoaded;

    public Bouncer(int x, int y) {
        this.posX = x;
        this.posY = y;
        this.setState(0);
    }

    public final void update() {
        if (this.beaten) {
            return;
        }
        this.offsetY += this.speedY;
        ++this.speedY;
        if (this.offsetY >= 0) {
            this.offsetY = 0;
            this.speedY = -7;
        }
        if (this.tile == null || Ball.gameOverCount != 0 || ObjGate.enteredGate > -1) {
            return;
        }
        int top = this.posY + this.offsetY + this.tile.offsetY;
        if (GameCanvas.checkCrashWithRange(Ball.baseX + Ball.offsetX + Ball.hitBox.offsetX, Ball.hitBox.width, this.posX + this.tile.offsetX, this.tile.width) && GameCanvas.checkCrashWithRange(Ball.baseY + Ball.offsetY + Ball.hitBox.offsetY, Ball.hitBox.height, top, this.tile.height)) {
            // Stomp: falling, with the ball's bottom no more than 8 px below the top before this
            // frame's fall.
            if (Ball.velocityY > 0 && Ball.y + 8 - Ball.velocityY <= top + 8) {
                Ball.velocityY = -8;
                this.beaten = true;
                GameCanvas.shiftTile(this.posX);
                return;
            }
            Ball.hit(2, this.posX);
        }
    }

    public final void refresh() {
        if (this.beaten) {
            return;
        }
        this.updateBounds();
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
            GameObject.loadImages(level, images, 6, 1);
            imagesLoaded = true;
        }
    }

    public static final void releaseResources() {
        level = null;
        images = null;
        imagesLoaded = false;
    }
}
