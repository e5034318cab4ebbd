import javax.microedition.lcdui.Image;

/**
 * Floats still until the ball comes within about 60 px, then follows it slowly for about 6 s and
 * rests for 2 s where it stopped. Touching it hurts; a stomp beats it.
 */
public final class Chaser
extends GameObject {
    private int chaseTime;
    private int rest;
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
            // One pixel per axis per frame, so the chaser moves diagonally until one distance is
            // 0.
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
        if (this.touchesBall() && !this.stomp()) {
            // The hit comes from the current position, so the knock-back points away from where it
            // is now.
            Ball.hit(2, this.posX + this.offsetX);
        }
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
