/*
 * Runs a two-part warp. An entry gate (property below 2) catches the ball when their boxes
 * overlap, pulls it in over its frames and hides it. An exit gate then lets it out once the ball's
 * x reaches the gate. The static enteredGate carries the hand-off between gates. refresh picks and
 * draws the current frame, advance steps the animation, and update moves the ball. reset must run
 * before any catch: the default enteredGate of 0 fails update's enteredGate < 0 test.
 */
import javax.microedition.lcdui.Image;

public final class ObjGate
extends GameObject {
    private FrameSet tile;
    public static ImageSet level;
    public static Image[] images;
    public static int cellSize = 94;
    public static int cellHeight = 94;
    private static boolean imagesLoaded;
    /**
     * Shared warp progress. It is -1 when idle and an entry gate's property while that gate pulls
     * the ball in. It becomes that property plus 5 once the ball is hidden, and an exit gate
     * reacts to its own property, plus 5 and plus 10.
     */
    public static int enteredGate;
    public static int lastOutBallX;
    public static int lastOutBallY;

    /**
     * Entry gates start in state 0, where update can catch the ball; any property of 2 or more
     * starts in state 1.
     */
    public ObjGate(int x, int y, int property) {
        this.posX = x;
        this.posY = y;
        this.property = property;
        if (property < 2) {
            this.setState(0);
        } else {
            this.setState(1);
        }
    }

    /**
     * A lastOutBallY of -65535 serves as a "no stored exit position" marker, and enteredGate of -1 means
     * no gate has been entered.
     */
    public static final void reset() {
        lastOutBallY = -65535;
        enteredGate = -1;
    }

    public final void update() {
        new StringBuffer().append("ObjGate    posX = ").append(this.posX).append("  property = ").append(this.property).append("    enteredGate = ").append(enteredGate).toString();
        if (this.property < 2) {
            // A catch needs no warp in progress and row 0, and the ball's hit box must overlap the
            // current tile on both axes. tile is only set by refresh or advance, so the gate must
            // have been drawn first.
            if (enteredGate < 0 && this.row == 0 && GameCanvas.checkCrashWithRange(Ball.baseX + Ball.offsetX + Ball.hitBox.offsetX, Ball.hitBox.width, this.posX + this.tile.offsetX, this.tile.width) && GameCanvas.checkCrashWithRange(Ball.baseY + Ball.offsetY + Ball.hitBox.offsetY, Ball.hitBox.height, this.posY + this.tile.offsetY, this.tile.height)) {
                new StringBuffer().append("\u00b1\u00e8\u00b9\u00e4\u00b0\u00fa \u00b0\u00d4\u00c0\u00cc\u00c6\u00ae \u00c3\u00e6\u00b5\u00b9   property = ").append(this.property).toString();
                new StringBuffer().append("property = ").append(this.property).append("   posX = ").append(this.posX).append("   posY = ").append(this.posY).append("   Ball.x = ").append(Ball.x).append("    Ball.y = ").append(Ball.y).toString();
                Ball.velocityX = 0;
                Ball.velocityY = 0;
                // The ball is parked 12 to the side it faces. Setting enteredGate stops any other
                // entry gate from catching it.
                Ball.setPosition(this.posX + (Ball.facingLeft ? -12 : 12), this.posY);
                GameCanvas.canEvent = true;
                enteredGate = this.property;
                this.setState(2);
                return;
            }
            if (this.property == enteredGate) {
                new StringBuffer().append("ObjGate run()   \u00b0\u00d4\u00c0\u00cc\u00c6\u00ae\u00bf\u00a1 \u00c1\u00f8\u00c0\u00d4\u00c7\u00d1 \u00bb\u00f3\u00c5\u00c2  enteredGate = ").append(enteredGate).append("    property = ").append(this.property).toString();
                new StringBuffer().append("property = ").append(this.property).append("   posX = ").append(this.posX).append("   posY = ").append(this.posY).append("   Ball.x = ").append(Ball.x).append("    Ball.y = ").append(Ball.y).toString();
                // The ball slides with the frame. Column 0 puts it 6 ahead of posX in its facing
                // direction, column 1 on posX, and column 2 6 behind.
                Ball.setPosition(this.posX + (Ball.facingLeft ? -(6 - this.column * 6) : 6 - this.column * 6), this.posY);
                // On the last pulling frame the ball vanishes and enteredGate becomes property
                // plus 5, which leaves this branch on later frames.
                if (this.row == 2 && this.column == 2) {
                    Ball.setHidden(true);
                    enteredGate += 5;
                    GameCanvas.showSoftLabels("blank", "blank");
                    return;
                }
            }
        } else {
            new StringBuffer().append("\u00c3\u00e2\u00b1\u00b8\u00b0\u00d4\u00c0\u00cc\u00c6\u00ae run  property = ").append(this.property).append("   enteredGate = ").append(enteredGate).append("   Ball.x = ").append(Ball.x).append("   posX = ").append(this.posX).toString();
            // The exit gate waits until the ball's position reaches posX, then pins the ball 20
            // above the gate and records that spot in lastOutBallX and lastOutBallY.
            if (this.property == enteredGate) {
                if (Ball.x >= this.posX) {
                    new StringBuffer().append("\u00c3\u00e2\u00b1\u00b8\u00b0\u00d4\u00c0\u00cc\u00c6\u00ae run  property = ").append(this.property).append("   enteredGate = ").append(enteredGate).toString();
                    // Cuts offsetX by one step without going below zero; for example, offsetX 3
                    // with step 5 becomes 0.
                    if (Ball.offsetX > Ball.step) {
                        Ball.offsetX -= Ball.step;
                    } else {
                        Ball.offsetX = 0;
                    }
                    // After this, enteredGate equals property plus 5, so later frames take the
                    // early return below until it rises by 5 again.
                    enteredGate += 5;
                    lastOutBallX = this.posX;
                    lastOutBallY = this.posY - 20;
                    Ball.setPosition(this.posX, this.posY - 20);
                    Ball.halt();
                    return;
                }
            } else if (this.property + 5 == enteredGate) {
                new StringBuffer().append("\u00c3\u00e2\u00b1\u00b8\u00b0\u00d4\u00c0\u00cc\u00c6\u00ae run  property = ").append(this.property).append("   enteredGate = ").append(enteredGate).toString();
                return;
            }
            // At property plus 10 the warp ends. The gate goes to state 4, the ball stops and
            // shows again with an animation, and enteredGate returns to -1 so entry gates can
            // catch again.
            if (this.property + 10 == enteredGate) {
                new StringBuffer().append("\u00c3\u00e2\u00b1\u00b8\u00b0\u00d4\u00c0\u00cc\u00c6\u00ae run  property = ").append(this.property).append("   enteredGate = ").append(enteredGate).toString();
                this.setState(4);
                Ball.velocityX = 0;
                Ball.velocityY = 0;
                Ball.startAnimation(3, 30);
                Ball.setDirection(0);
                enteredGate = -1;
                Ball.setHidden(false);
            }
        }
    }

    public final void refresh() {
        this.updateBounds();
        this.tile = level.frames[this.row][this.column];
        Draw.drawTile(images, this.drawX, this.drawY, this.tile, this.column);
    }

    public final void advance() {
        // In row 2, the matching frame of row 3 is drawn over the current one at the same column.
        if (this.row == 2) {
            this.tile = level.frames[this.row + 1][this.column];
            Draw.drawTile(images, this.drawX, this.drawY, this.tile, this.column);
        }
        if (this.property < 2) {
            // Entry gates loop row 0 and go to state 1 after row 2's last frame, while other rows
            // hold their last frame. Exit gates do the same with row 4.
            if (this.column < level.frameCounts[this.row] - 1) {
                ++this.column;
            } else if (this.row == 0) {
                this.column = 0;
            } else if (this.row == 2) {
                this.setState(1);
            }
        } else if (this.column < level.frameCounts[this.row] - 1) {
            ++this.column;
        } else if (this.row == 4) {
            this.setState(1);
        }
    }

    public static final void loadResources() {
        // The flag makes the four images load into the shared static arrays only once, whichever
        // gate calls first.
        if (!imagesLoaded) {
            level = new ImageSet();
            images = new Image[4];
            GameObject.loadImages(level, images, 28, 4);
            imagesLoaded = true;
        }
    }
}
