import javax.microedition.lcdui.Image;

/**
 * Creeps slowly back and forth along its floor. Touching it hurts a little and slows the ball; a
 * stomp beats it.
 */
public final class Slime
extends GameObject {
    private FrameSet tile;
    private int offsetX;
    private int offsetY;
    private int direction = -1;
    private int floor = -1;
    private int timer;
    private boolean beaten;
    public static ImageSet level;
    public static Image[] images;
    private static boolean imagesLoaded;

    public Slime(int x, int y) {
        this.posX = x;
        this.posY = y;
        this.setState(0);
        // It follows the floor whose surface is nearest its spawn point (within 24 px).
        int best = 24;
        for (int f = 0; f < 2; f++) {
            if (GameCanvas.map[f][x] != -32767 && Math.abs(GameCanvas.GAME_HEIGHT - GameCanvas.map[f][x] - y) <= best) {
                best = Math.abs(GameCanvas.GAME_HEIGHT - GameCanvas.map[f][x] - y);
                this.floor = f;
            }
        }
    }

    public final void update() {
        if (this.beaten) {
            return;
        }
        // One pixel every other frame within 24 px of the spawn point; it turns at a gap or a step.
        if ((++this.timer & 1) == 0) {
            int next = this.offsetX + this.direction;
            if (next > 24 || next < -24 || !this.canStand(next)) {
                this.direction = -this.direction;
            } else {
                this.offsetX = next;
                if (this.floor > -1) {
                    this.offsetY = GameCanvas.map[this.floor][this.posX] - GameCanvas.map[this.floor][this.posX + next];
                }
            }
        }
        if (this.tile == null || Ball.gameOverCount != 0 || ObjGate.enteredGate > -1) {
            return;
        }
        int top = this.posY + this.offsetY + this.tile.offsetY;
        if (GameCanvas.checkCrashWithRange(Ball.baseX + Ball.offsetX + Ball.hitBox.offsetX, Ball.hitBox.width, this.posX + this.offsetX + this.tile.offsetX, this.tile.width) && GameCanvas.checkCrashWithRange(Ball.baseY + Ball.offsetY + Ball.hitBox.offsetY, Ball.hitBox.height, top, this.tile.height)) {
            if (Ball.velocityY > 0 && Ball.y + 8 - Ball.velocityY <= top + 8) {
                Ball.velocityY = -8;
                this.beaten = true;
                GameCanvas.shiftTile(this.posX);
                return;
            }
            Ball.hit(1, this.posX + this.offsetX);
            Ball.velocityX /= 2;
        }
    }

    private boolean canStand(int next) {
        if (this.floor < 0) {
            return true;
        }
        int c = this.posX + next;
        if (c < 0 || c >= GameCanvas.objectTableLenMax || GameCanvas.map[this.floor][c] == -32767) {
            return false;
        }
        return Math.abs(GameCanvas.map[this.floor][c] - GameCanvas.map[this.floor][this.posX + this.offsetX]) <= 4;
    }

    public final void refresh() {
        if (this.beaten) {
            return;
        }
        this.updateBounds();
        this.tile = level.frames[this.row][this.column];
        Draw.drawTile(images, this.drawX + this.offsetX, this.drawY + this.offsetY, this.tile, this.column);
    }

    public final void advance() {
        if ((this.timer & 3) != 0) {
            return;
        }
        if (this.column < level.frameCounts[this.row] - 1) {
            ++this.column;
        } else {
            this.column = 0;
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
