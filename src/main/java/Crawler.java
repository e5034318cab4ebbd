import javax.microedition.lcdui.Image;

/**
 * Walks back and forth on the floor near its spawn point; variant 1 walks faster and further. It
 * turns at the end of its range or where its floor ends. Touching it hurts; a stomp beats it.
 */
public final class Crawler
extends GameObject {
    private static final int[] SPEED = {1, 2};
    private static final int[] RANGE = {24, 40};
    private int speedX;
    private boolean grounded;
    public static ImageSet[] level = new ImageSet[2];
    public static Image[][] images = new Image[2][];

    public Crawler(int x, int y, int variant) {
        this.posX = x;
        this.posY = y;
        this.property = variant;
        // variant indexes SPEED, RANGE and the art arrays, so it must be 0 or 1.
        this.speedX = SPEED[variant];
        // A crawler placed off any floor just walks its range.
        this.grounded = this.onFloor(x);
        this.setState(0);
    }

    public final void update() {
        if (this.beaten) {
            return;
        }
        int next = this.offsetX + this.speedX;
        // On a turn the crawler changes direction without moving that frame; it stays within ±24
        // or ±40 px of posX.
        if (next > RANGE[this.property] || next < -RANGE[this.property] || this.grounded && !this.onFloor(this.posX + next)) {
            this.speedX = -this.speedX;
        } else {
            this.offsetX = next;
        }
        if (this.touchesBall() && !this.stomp()) {
            Ball.hit(2, this.posX + this.offsetX);
        }
    }

    public final void refresh() {
        this.drawFrame(level[this.property], images[this.property]);
    }

    public final void advance() {
        this.loop(level[this.property]);
    }

    /** Object codes 100 and 101 share this class; each variant has its own art. */
    public static final void loadResources(int variant) {
        if (level[variant] == null) {
            level[variant] = new ImageSet();
            images[variant] = new Image[1];
            // The variant number is also the image set passed to loadImages.
            GameObject.loadImages(level[variant], images[variant], variant, 1);
        }
    }

    public static final void releaseResources() {
        for (int i = 0; i < 2; i++) {
            level[i] = null;
            images[i] = null;
        }
    }
}
