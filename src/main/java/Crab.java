import javax.microedition.lcdui.Image;

/**
 * Walks a little along its floor and grabs the ball on contact: while it holds the ball (Ball
 * grabberIndex = this crab's column) it drains energy. Once the ball breaks free the crab leaves
 * it alone for about a second. A stomp beats it.
 */
public final class Crab
extends GameObject {
    private int direction = -1;
    private int floor;
    private int timer;
    private int cooldown;
    private boolean holding;
    public static ImageSet level;
    public static Image[] images;
    private static boolean imagesLoaded;

    public Crab(int x, int y) {
        this.posX = x;
        this.posY = y;
        this.setState(0);
        // The floor is picked once at spawn, and the crab walks only on it.
        this.floor = this.nearestFloor();
    }

    public final void update() {
        if (this.beaten) {
            return;
        }
        ++this.timer;
        if (this.holding) {
            // Ball.grabberIndex holds the holder's posX, so any other value means this crab no
            // longer holds the ball.
            if (Ball.grabberIndex != this.posX) {
                // The ball broke free (or was let go): no new grab for 8 frames.
                this.holding = false;
                this.cooldown = 8;
                this.setState(0);
            } else if (Ball.gameOverCount != 0) {
                this.release();
            } else if (this.timer % 15 == 0) {
                GameCanvas.adjustLife(-1);
            }
        } else {
            if (this.cooldown > 0) {
                --this.cooldown;
            }
            // One pixel a frame within 16 px of the spawn point.
            this.direction = this.walk(this.floor, this.direction, 16);
        }
        if (this.touchesBall()) {
            if (this.stomp()) {
                if (this.holding) {
                    this.release();
                }
            } else if (!this.holding && this.cooldown == 0 && Ball.grabberIndex == -1) {
                Ball.grabberIndex = this.posX;
                // Ball.move() pins the ball to this column while it is held.
                Ball.grabberX = this.posX + this.offsetX;
                this.holding = true;
                this.timer = 0;
                this.setState(1);
            }
        }
    }

    private void release() {
        Ball.grabberIndex = -1;
        Ball.grabberX = 65535;
        this.holding = false;
        this.setState(0);
    }

    public final void refresh() {
        this.drawFrame(level, images);
    }

    public final void advance() {
        // The animation runs at half rate.
        if ((this.timer & 1) == 0) {
            this.loop(level);
        }
    }

    public static final void loadResources() {
        if (!imagesLoaded) {
            level = new ImageSet();
            images = new Image[2];
            GameObject.loadImages(level, images, 17, 2);
            imagesLoaded = true;
        }
    }

    public static final void releaseResources() {
        level = null;
        images = null;
        imagesLoaded = false;
    }
}
