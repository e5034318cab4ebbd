/*
 * Only update acts: while the ball overlaps its last drawn frame it calls Ball.hit with 3 and its
 * spawn column, every frame the touch lasts.
 */
import javax.microedition.lcdui.Image;

/**
 * Spikes at rest: any touch hurts, and it cannot be beaten.
 */
public final class Spiker
extends GameObject {
    public static ImageSet level;
    public static Image[] images;
    private static boolean imagesLoaded;

    public Spiker(int x, int y) {
        this.posX = x;
        this.posY = y;
        this.setState(0);
    }

    public final void update() {
        // touchesBall needs a drawn frame, so nothing hurts before the first refresh.
        if (this.touchesBall()) {
            Ball.hit(3, this.posX);
        }
    }

    public final void refresh() {
        this.drawFrame(level, images);
    }

    /**
     * Cycles through the frames of row 0, the only state set.
     */
    public final void advance() {
        this.loop(level);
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
