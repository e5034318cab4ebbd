import javax.microedition.lcdui.Image;

/**
 * When the ball falls onto its top it squashes and throws the ball up high, leaving the double
 * jump available. Harmless, never beaten. property holds the object code (29), which names the
 * art.
 */
public final class Spring
extends GameObject {
    private int lastBottom;
    public static ImageSet level;
    public static Image[] images;
    private static boolean imagesLoaded;

    public Spring(int x, int y, int type) {
        this.posX = x;
        this.posY = y;
        this.property = type;
        // Starts from the ball's real bottom, so the first frame's landing test has a true
        // previous value.
        this.lastBottom = Ball.y + 8;
        this.setState(0);
    }

    public final void update() {
        // The ball's bottom is taken as 8 px below Ball.y.
        int bottom = Ball.y + 8;
        int prev = this.lastBottom;
        this.lastBottom = bottom;
        // Landing: not rising, and the ball's bottom was above the top (within 8 px) a frame ago,
        // so a ball that reached the floor under the spring in the same frame still bounces.
        if (Ball.velocityY >= 0 && this.touchesBall() && prev <= this.posY + this.tile.offsetY + 8) {
            Ball.velocityY = -16;
            // groundIndex -1 puts the ball in the air.
            Ball.groundIndex = -1;
            Ball.jumpCount = 1;
            this.setState(1);
        }
    }

    public final void refresh() {
        this.drawFrame(level, images);
    }

    public final void advance() {
        // The squash in row 1 plays once, then the spring rests in row 0.
        if (!this.nextFrame(level) && this.row == 1) {
            this.setState(0);
        }
    }

    public static final void loadResources(int type) {
        if (!imagesLoaded) {
            level = new ImageSet();
            images = new Image[2];
            GameObject.loadImages(level, images, type, 2);
            imagesLoaded = true;
        }
    }

    public static final void releaseResources() {
        level = null;
        images = null;
        imagesLoaded = false;
    }
}
