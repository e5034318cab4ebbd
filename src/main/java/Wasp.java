/*
 * Each wasp sways sideways around its spawn point while bobbing on a fixed wave, and hurts the
 * ball on contact unless stomp() reports a stomp. The images and frame set are static and shared
 * by every wasp: loadResources builds them once until releaseResources clears them. Each frame,
 * refresh draws the current frame and advance loops the animation.
 */
import javax.microedition.lcdui.Image;

/**
 * Flies back and forth around its spawn point on a wave. Touching it hurts; a stomp beats it.
 */
public final class Wasp
extends GameObject {
    /**
     * Sixteen entries, so the phase masked with 15 walks through them in a cycle; the bob peaks at
     * 12 px either way.
     */
    private static final int[] WAVE = {0, 4, 8, 10, 12, 10, 8, 4, 0, -4, -8, -10, -12, -10, -8, -4};
    private int speedX = 2;
    private int phase;
    public static ImageSet level;
    public static Image[] images;
    private static boolean imagesLoaded;

    public Wasp(int x, int y) {
        this.posX = x;
        this.posY = y;
        this.setState(0);
    }

    public final void update() {
        if (this.beaten) {
            return;
        }
        this.offsetX += this.speedX;
        // The test uses >= and <=, so the direction also flips if the offset overshoots 32 rather
        // than landing on it.
        if (this.offsetX >= 32 || this.offsetX <= -32) {
            this.speedX = -this.speedX;
        }
        // The mask wraps the phase, so 15 + 1 gives 0 and the wave starts over.
        this.phase = (this.phase + 1) & 15;
        this.offsetY = WAVE[this.phase];
        // stomp() is called only while touching. A true result spares the ball; otherwise the hit
        // is reported at the wasp's current x.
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
            GameObject.loadImages(level, images, 11, 1);
            imagesLoaded = true;
        }
    }

    public static final void releaseResources() {
        level = null;
        images = null;
        imagesLoaded = false;
    }
}
