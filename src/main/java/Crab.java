import javax.microedition.lcdui.Image;

/**
 * Walks a little along its floor and grabs the ball on contact: while it holds the ball (Ball
 * grabberIndex = this crab's column) it drains energy. Once the ball breaks free the crab leaves
 * it alone for about a second. A stomp beats it.
 */
public final class Crab
extends GameObject {
    private FrameSet tile;
    private int offsetX;
    private int offsetY;
    private int direction = -1;
    private int floor = -1;
    private int timer;
    private int cooldown;
    private boolean holding;
    private boolean beaten;
    public static ImageSet level;
    public static Image[] images;
    private static boolean imagesLoaded;

    public Crab(int x, int y) {
        this.posX = x;
        this.posY = y;
        this.setState(0);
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
        ++this.timer;
        if (this.holding) {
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
            // One pixel a frame within 16 px of the spawn point; it turns at a gap or a step.
            int next = this.offsetX + this.direction;
            if (next > 16 || next < -16 || !this.canStand(next)) {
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
                if (this.holding) {
                    this.release();
                }
                Ball.velocityY = -8;
                this.beaten = true;
                GameCanvas.shiftTile(this.posX);
                return;
            }
            if (!this.holding && this.cooldown == 0 && Ball.grabberIndex == -1) {
                Ball.grabberIndex = this.posX;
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
        if ((this.timer & 1) != 0) {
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
