import javax.microedition.lcdui.Image;

/**
 * Creeps slowly back and forth along its floor. Touching it hurts a little and slows the ball; a
 * stomp beats it.
 */
public final class Slime
extends GameObject {
    private int direction = -1;
    private int floor;
    private int timer;
    public static ImageSet level;
    public static Image[] images;
    private static boolean imagesLoaded;

    public Slime(int x, int y) {
        this.posX = x;
        this.posY = y;
        this.setState(0);
        // The floor is chosen once, at spawn.
        this.floor = this.nearestFloor();
    }

    public final void update() {
        if (this.beaten) {
            return;
        }
        // One pixel every other frame within 24 px of the spawn point.
        if ((++this.timer & 1) == 0) {
            this.direction = this.walk(this.floor, this.direction, 24);
        }
        if (this.touchesBall() && !this.stomp()) {
            Ball.hit(1, this.posX + this.offsetX);
            // This halves whatever speed the hit leaves, because it runs after the hit.
            Ball.velocityX /= 2;
        }
    }

    public final void refresh() {
        this.drawFrame(level, images);
    }

    public final void advance() {
        // timer only counts in update, so the animation steps once for every four updates.
        if ((this.timer & 3) == 0) {
            this.loop(level);
        }
    }

    public static final void loadResources() {
        if (!imagesLoaded) {
            level = new ImageSet();
            images = new Image[2];
            GameObject.loadImages(level, images, 14, 2);
            imagesLoaded = true;
        }
    }

    public static final void releaseResources() {
        level = null;
        images = null;
        imagesLoaded = false;
    }
}
