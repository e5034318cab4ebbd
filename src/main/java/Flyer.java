import javax.microedition.lcdui.Image;

/**
 * Flies to and fro horizontally. A ball landing on it from above rides on top for a while
 * (carrying is non-zero and the ball skips its own physics), then falls off. Harmless.
 */
public final class Flyer
extends GameObject {
    public static int carrying;
    private int speedX = 2;
    private boolean holding;
    private int holdTime;
    private int holdX;
    private int rest;
    public static ImageSet level;
    public static Image[] images;
    private static boolean imagesLoaded;

    public Flyer(int x, int y) {
        this.posX = x;
        this.posY = y;
        this.setState(0);
    }

    public final void update() {
        // The flyer sweeps offsetX from -48 to 48 at 2 px a frame, turning exactly on a bound. It
        // keeps moving before it has a tile.
        this.offsetX += this.speedX;
        if (this.offsetX >= 48 || this.offsetX <= -48) {
            this.speedX = -this.speedX;
        }
        // tile is set only when a frame is drawn, so the flyer cannot catch the ball before its
        // first draw.
        if (this.tile == null) {
            return;
        }
        // The top is the hit box top at the spawn row. offsetY is never changed here.
        int top = this.posY + this.tile.offsetY;
        if (this.holding) {
            // Lets go before GameCanvas can cull it, so carrying is never left set.
            if (--this.holdTime <= 0 || !GameObject.ballInPlay() || !this.inView()) {
                this.holding = false;
                carrying = 0;
                Ball.velocityX = 0;
                Ball.velocityY = 0;
                // After letting go, the flyer waits 16 frames so it does not catch the falling
                // ball again at once.
                this.rest = 16;
                return;
            }
            Ball.setPosition(this.posX + this.offsetX + this.holdX, top - 8);
            return;
        }
        if (this.rest > 0) {
            --this.rest;
            return;
        }
        // carrying is static, so only one flyer can hold the ball at a time.
        if (carrying != 0 || !this.inView()) {
            return;
        }
        if (this.ballFallsOnTop() && this.touchesBall()) {
            this.holding = true;
            carrying = 1;
            this.holdTime = 40;
            // The grip point is clamped to half the box width either side of the flyer. With width
            // 32 the ball rides between -16 and +16.
            this.holdX = Math.max(-this.tile.width / 2, Math.min(this.tile.width / 2, Ball.x - this.posX - this.offsetX));
            Ball.velocityX = 0;
            Ball.velocityY = 0;
            Ball.setPosition(this.posX + this.offsetX + this.holdX, top - 8);
        }
    }

    /**
     * The body overlaps the screen. With offsetX within 48 this keeps the spawn point inside the
     * margins where GameCanvas culls objects.
     */
    private boolean inView() {
        int left = this.posX + this.offsetX + this.tile.offsetX - Ball.mapPosX;
        int top = this.posY + this.tile.offsetY - Ball.mapPosY;
        return left + this.tile.width > 0 && left < GameCanvas.GAME_WIDTH && top + this.tile.height > 0 && top < GameCanvas.GAME_HEIGHT;
    }

    public final void refresh() {
        this.drawFrame(level, images);
    }

    public final void advance() {
        this.loop(level);
    }

    public static final void loadResources() {
        if (!imagesLoaded) {
            level = new ImageSet();
            images = new Image[1];
            GameObject.loadImages(level, images, 4, 1);
            imagesLoaded = true;
        }
    }

    /** Also drops a carried ball, since the flyers go with their art. */
    public static final void releaseResources() {
        carrying = 0;
        level = null;
        images = null;
        imagesLoaded = false;
    }
}
