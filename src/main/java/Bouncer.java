/*
 * Moves a bouncing enemy's drawn height along a fixed arc and hurts the ball on contact. update()
 * works only on offsetY and speedY, while refresh() and advance() draw and animate it from one
 * ImageSet shared by every instance, which loadResources() fills once until releaseResources()
 * clears it.
 */
import javax.microedition.lcdui.Image;

/**
 * Bounces up and down on its spot, about 28 px high. Touching it hurts; a stomp beats it.
 */
public final class Bouncer
extends GameObject {
    private int speedY;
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
        // Each landing relaunches at -7, so the offset climbs 7+6+…+1 = 28 px before falling back.
        if (this.offsetY >= 0) {
            this.offsetY = 0;
            this.speedY = -7;
        }
        // A stomp is tested first, so a stomping ball takes no damage; otherwise the damage is 2,
        // with knock-back away from posX.
        if (this.touchesBall() && !this.stomp()) {
            Ball.hit(2, this.posX);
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
