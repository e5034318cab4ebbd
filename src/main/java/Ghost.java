import javax.microedition.lcdui.Image;

/**
 * Floats slowly towards the ball and fades out for part of each cycle. It hurts only while it is
 * visible and cannot be stomped.
 */
public final class Ghost
extends GameObject {
    private int timer;
    public static ImageSet level;
    public static Image[] images;
    private static boolean imagesLoaded;

    public Ghost(int x, int y) {
        this.posX = x;
        this.posY = y;
        this.setState(0);
    }

    public final void update() {
        // A 48-frame cycle: visible for the first 30 frames, faded for the rest.
        this.timer = (this.timer + 1) % 48;
        if (this.timer < 30) {
            // The state changes only on a switch of phase, so the animation is not restarted every
            // frame.
            if (this.row != 0) {
                this.setState(0);
            }
        } else if (this.row != 1) {
            this.setState(1);
        }
        // It drifts 1 px a frame across, 1 px every other frame up or down, and stays within its
        // haunt so it is never culled while on screen.
        int x = this.posX + this.offsetX;
        // The drift is capped at 64 px across and 48 px up or down from the spawn point.
        if (Ball.x > x && this.offsetX < 64) {
            ++this.offsetX;
        } else if (Ball.x < x && this.offsetX > -64) {
            --this.offsetX;
        }
        if ((this.timer & 1) == 0) {
            // Vertical drift aims at a point 8 px above the ghost's anchor.
            int y = this.posY + this.offsetY - 8;
            if (Ball.y > y && this.offsetY < 48) {
                ++this.offsetY;
            } else if (Ball.y < y && this.offsetY > -48) {
                --this.offsetY;
            }
        }
        // Row 1 is the faded phase, which never hurts.
        if (this.row == 0 && this.touchesBall()) {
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
            GameObject.loadImages(level, images, 10, 1);
            imagesLoaded = true;
        }
    }

    public static final void releaseResources() {
        level = null;
        images = null;
        imagesLoaded = false;
    }
}
