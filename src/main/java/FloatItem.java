import javax.microedition.lcdui.Image;

/**
 * A pick-up on the map (layer 200 + type): 0 coin, 1 energy, 2 speed, 3 high jump, 4 shield,
 * 5 special item. (x, y) is the world position of the icon's centre. A taken item stays in
 * GameCanvas's list until it leaves the view, but no longer draws or acts; shiftTile keeps its
 * map column from spawning it again until a retry.
 */
public final class FloatItem {
    public static Image[] icons;
    public final int x;
    public final int y;
    public final int type;
    private boolean taken;

    public FloatItem(int x, int y, int type) {
        this.x = x;
        this.y = y;
        this.type = type;
    }

    public void update() {
        // Nothing can be taken while the ball is dying or inside a gate, and nothing is flagged as
        // nearby.
        if (this.taken || Ball.gameOverCount != 0 || ObjGate.enteredGate > -1) {
            return;
        }
        // itemNearby is set before the hit test, for types 0 to 4 within 40 px on both axes, so it
        // is set for an item that is close but not yet touched. A special item never sets it.
        if (this.type < 5 && Math.abs(Ball.x - this.x) < 40 && Math.abs(Ball.y - this.y) < 40) {
            Ball.itemNearby = true;
        }
        Image icon = icons[this.type];
        int w = icon.getWidth();
        int h = icon.getHeight();
        // The icon box is centred on (x, y). An icon 16 px wide spans x - 8 to x + 8, and both
        // axes must overlap.
        if (!GameCanvas.checkCrashWithRange(Ball.x + Ball.hitBox.offsetX, Ball.hitBox.width, this.x - w / 2, w)
                || !GameCanvas.checkCrashWithRange(Ball.y + Ball.hitBox.offsetY, Ball.hitBox.height, this.y - h / 2, h)) {
            return;
        }
        switch (this.type) {
            case 0:
                Ball.coins++;
                Ball.stageCoins++;
                break;
            case 1:
                GameCanvas.adjustLife(17);
                break;
            case 5:
                // Every three stages share one special item. Stages 3 to 5 give k = 1, which marks
                // slot 1 as found and unlocks slot 2.
                int k = MenuScreen.stageIndex / 3;
                GameCanvas.itemsFoundInStage[k] = true;
                GameCanvas.unlockedItems[k + 1] = true;
                break;
            default:
                Ball.setPowerUp(this.type);
                break;
        }
        GameCanvas.shiftTile(this.x);
        this.taken = true;
    }

    public void draw() {
        if (this.taken) {
            return;
        }
        Image icon = icons[this.type];
        Draw.drawImage(icon, this.x - icon.getWidth() / 2 - Ball.mapPosX, this.y - icon.getHeight() / 2 - Ball.mapPosY, 0);
    }

    /**
     * Loads the six icons once; later calls keep the loaded array.
     */
    public static void loadResources() {
        if (icons == null) {
            icons = new Image[6];
            for (int i = 0; i < 6; i++) {
                icons[i] = GameCanvas.loadImage(new StringBuffer().append("/img/item/").append(i).toString());
            }
        }
    }
}
