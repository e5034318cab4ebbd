import javax.microedition.lcdui.Image;

/**
 * A fixed gun. While it is in view it fires a shot towards the ball about every 2 s; the shot
 * belongs to the turret, which moves, draws and tests it. A shot hurts; the turret cannot be
 * beaten.
 */
public final class Turret
extends GameObject {
    private FrameSet shotTile;
    private int timer;
    // Shot position and speed in 1/16 px; shotLife 0 means no shot is flying.
    private int shotX;
    private int shotY;
    private int shotSpeedX;
    private int shotSpeedY;
    private int shotLife;
    public static ImageSet level;
    public static Image[] images;
    private static boolean imagesLoaded;

    public Turret(int x, int y) {
        this.posX = x;
        this.posY = y;
        this.setState(0);
    }

    public final void update() {
        int screenX = this.posX - Ball.mapPosX;
        int screenY = this.posY - Ball.mapPosY;
        // Fires every 17 frames. A new shot replaces one still flying.
        if (++this.timer >= 17) {
            this.timer = 0;
            // Allows a base up to 20 px below the screen, but not one at or above its top edge.
            if (screenX >= 0 && screenX < GameCanvas.GAME_WIDTH && screenY > 0 && screenY < GameCanvas.GAME_HEIGHT + 20) {
                // Aim from the muzzle, 14 px above the base, at 4 px a frame.
                int dx = Ball.x - this.posX;
                int dy = Ball.y - (this.posY - 14);
                // With dx 30 and dy 40, d is 50 and the speeds are 38 and 51, about 4 px a frame.
                int d = (int) Math.sqrt(dx * dx + dy * dy);
                if (d < 1) {
                    d = 1;
                }
                this.shotX = this.posX << 4;
                this.shotY = (this.posY - 14) << 4;
                this.shotSpeedX = dx * 64 / d;
                this.shotSpeedY = dy * 64 / d;
                this.shotLife = 40;
                // This plays the firing row once. advance returns to row 0.
                this.setState(1);
            }
        }
        if (this.shotLife == 0) {
            return;
        }
        this.shotX += this.shotSpeedX;
        this.shotY += this.shotSpeedY;
        --this.shotLife;
        int x = this.shotX >> 4;
        int y = this.shotY >> 4;
        // The shot ends 8 px outside the camera or after 40 frames.
        if (x < Ball.mapPosX - 8 || x > Ball.mapPosX + GameCanvas.GAME_WIDTH + 8 || y < Ball.mapPosY - 8 || y > Ball.mapPosY + GameCanvas.GAME_HEIGHT + 8) {
            this.shotLife = 0;
            return;
        }
        // shotTile stays null until the first refresh, so nothing can be hit before then.
        if (this.shotTile != null && GameObject.ballInPlay() && GameObject.ballOverlaps(this.shotTile, x, y)) {
            Ball.hit(2, x);
            this.shotLife = 0;
        }
    }

    public final void refresh() {
        this.drawFrame(level, images);
        // The shot art is row 2.
        this.shotTile = level.frames[2][0];
        if (this.shotLife > 0) {
            Draw.drawTile(images, (this.shotX >> 4) - Ball.mapPosX, (this.shotY >> 4) - Ball.mapPosY, this.shotTile, 0);
        }
    }

    public final void advance() {
        if (!this.nextFrame(level) && this.row == 1) {
            this.setState(0);
        }
    }

    public static final void loadResources() {
        if (!imagesLoaded) {
            level = new ImageSet();
            images = new Image[2];
            GameObject.loadImages(level, images, 20, 2);
            imagesLoaded = true;
        }
    }

    public static final void releaseResources() {
        level = null;
        images = null;
        imagesLoaded = false;
    }
}
