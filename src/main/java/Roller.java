/*
 * Each frame, update moves the roller 2 px along x towards a nearby ball, holding it to its floor
 * when it spawned on one, then tests contact, where a stomp beats it and any other touch calls
 * Ball.hit.
 */
import javax.microedition.lcdui.Image;

/**
 * Rolls along its floor towards the ball while the ball is within about 80 px, stopping where the
 * floor ends. Touching it hurts; a stomp beats it.
 */
public final class Roller
extends GameObject {
    private boolean grounded;
    public static ImageSet level;
    public static Image[] images;
    private static boolean imagesLoaded;

    public Roller(int x, int y) {
        this.posX = x;
        this.posY = y;
        // Only a roller spawned within 4 px of a floor is held to floors; one spawned in the air
        // moves freely.
        this.grounded = this.onFloor(x);
        this.setState(0);
    }

    public final void update() {
        if (this.beaten) {
            return;
        }
        int dx = Ball.x - this.posX - this.offsetX;
        int dy = Ball.y - this.posY;
        // 6400 is 80 squared; the dead zone of 2 px stops it from stepping back and forth across a
        // ball level with it.
        if (dx * dx + dy * dy < 6400 && (dx > 2 || dx < -2)) {
            int next = this.offsetX + (dx > 0 ? 2 : -2);
            // onFloor tests the destination column against the spawn height, so it halts at a gap
            // or a height change.
            if (!this.grounded || this.onFloor(this.posX + next)) {
                this.offsetX = next;
            }
        }
        if (this.touchesBall() && !this.stomp()) {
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
            GameObject.loadImages(level, images, 5, 1);
            imagesLoaded = true;
        }
    }

    public static final void releaseResources() {
        level = null;
        images = null;
        imagesLoaded = false;
    }
}
