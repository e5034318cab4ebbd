import javax.microedition.lcdui.Image;

/**
 * Stands still and, while it is in view, fires a slow shot towards the ball about every 2 s. The
 * shot belongs to the shooter: row 1 of its art, moved, drawn and tested here, one at a time. A
 * shot or the shooter itself hurts; a stomp beats the shooter and ends its shot.
 */
public final class Shooter
extends GameObject {
    private FrameSet shotTile;
    private int timer;
    private boolean shooting;
    private int shotTime;
    // Shot position and speed in 1/16 px.
    private int shotX;
    private int shotY;
    private int shotSpeedX;
    private int shotSpeedY;
    public static ImageSet level;
    public static Image[] images;
    private static boolean imagesLoaded;

    /**
     * The shot's art is set in refresh, so an in-flight shot can only be tested after one draw.
     */
    public Shooter(int x, int y) {
        this.posX = x;
        this.posY = y;
        this.setState(0);
    }

    public final void update() {
        if (this.beaten || this.tile == null) {
            return;
        }
        if (this.shooting) {
            this.shotX += this.shotSpeedX;
            this.shotY += this.shotSpeedY;
            // The shot ends after 24 frames or once its point leaves the screen.
            int sx = (this.shotX >> 4) - Ball.mapPosX;
            int sy = (this.shotY >> 4) - Ball.mapPosY;
            if (--this.shotTime <= 0 || sx < 0 || sx >= GameCanvas.GAME_WIDTH || sy < 0 || sy >= GameCanvas.GAME_HEIGHT) {
                this.shooting = false;
            }
        }
        // The next shot needs 17 frames after the last one fired, no shot in the air and the
        // shooter in view.
        if (this.timer < 16) {
            ++this.timer;
        } else if (!this.shooting && this.inView()) {
            // Aimed from the middle of the body at the ball's centre, 3 px a frame.
            int fromY = this.posY + this.tile.offsetY + this.tile.height / 2;
            int dx = Ball.x - this.posX;
            int dy = Ball.y - fromY;
            // Clamped to 1 so a ball at the shooter's own point does not divide by zero. With dx
            // 30 and dy 40, dist is 50 and the speeds are 28 and 38.
            int dist = Math.max(1, (int) Math.sqrt(dx * dx + dy * dy));
            this.shotX = this.posX << 4;
            this.shotY = fromY << 4;
            this.shotSpeedX = dx * 48 / dist;
            this.shotSpeedY = dy * 48 / dist;
            this.shotTime = 24;
            this.shooting = true;
            this.timer = 0;
        }
        if (this.touchesBall()) {
            if (this.stomp()) {
                // A stomp also ends the flying shot.
                this.shooting = false;
            } else {
                Ball.hit(2, this.posX);
            }
        }
        if (this.shooting && GameObject.ballInPlay() && GameObject.ballOverlaps(this.shotTile, this.shotX >> 4, this.shotY >> 4)) {
            Ball.hit(2, this.shotX >> 4);
            // A shot hurts at most once, then it is gone.
            this.shooting = false;
        }
    }

    private boolean inView() {
        int x = this.posX - Ball.mapPosX;
        int y = this.posY - Ball.mapPosY;
        return x >= 0 && x < GameCanvas.GAME_WIDTH && y > 0 && y + this.tile.offsetY < GameCanvas.GAME_HEIGHT;
    }

    public final void refresh() {
        this.drawFrame(level, images);
        this.shotTile = level.frames[1][0];
        if (this.shooting) {
            Draw.drawTile(images, (this.shotX >> 4) - Ball.mapPosX, (this.shotY >> 4) - Ball.mapPosY, this.shotTile, 0);
        }
    }

    public final void advance() {
        this.loop(level);
    }

    public static final void loadResources() {
        if (!imagesLoaded) {
            level = new ImageSet();
            images = new Image[2];
            GameObject.loadImages(level, images, 7, 2);
            imagesLoaded = true;
        }
    }

    public static final void releaseResources() {
        level = null;
        images = null;
        imagesLoaded = false;
    }
}
