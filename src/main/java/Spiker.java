import javax.microedition.lcdui.Image;

/**
 * Spikes at rest: any touch hurts, and it cannot be beaten.
 */
public final class Spiker
extends GameObject {
    private FrameSet tile;
    public static ImageSet level;
    public static Image[] images;
    private static boolean imagesLoaded;

    public Spiker(int x, int y) {
        this.posX = x;
        this.posY = y;
        this.setState(0);
    }

    public final void update() {
        if (this.tile == null || Ball.gameOverCount != 0 || ObjGate.enteredGate > -1) {
            return;
        }
        if (GameCanvas.checkCrashWithRange(Ball.baseX + Ball.offsetX + Ball.hitBox.offsetX, Ball.hitBox.width, this.posX + this.tile.offsetX, this.tile.width) && GameCanvas.checkCrashWithRange(Ball.baseY + Ball.offsetY + Ball.hitBox.offsetY, Ball.hitBox.height, this.posY + this.tile.offsetY, this.tile.height)) {
            Ball.hit(3, this.posX);
        }
    }

    public final void refresh() {
        this.updateBounds();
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
            GameObject.loadImages(level, images, 3, 1);
            imagesLoaded = true;
        }
    }

    public static final void releaseResources() {
        level = null;
        images = null;
        imagesLoaded = false;
    }
}
