import javax.microedition.lcdui.Image;

/**
 * Base of the map objects (gates, enemies, springs). posX and posY are the spawn column and row on
 * the map and never change, since GameCanvas finds an object that is already spawned by its posX.
 * row and column pick the animation frame; drawX and drawY are the on-screen position.
 */
public class GameObject {
    public int posX;
    public int posY;
    public int property;
    public int row;
    public int column;
    public int drawX;
    public int drawY;

    public void setState(int state) {
        this.row = state;
        this.column = 0;
    }

    public void updateBounds() {
        this.drawX = this.posX - Ball.mapPosX;
        this.drawY = this.posY - Ball.mapPosY;
    }

    public void update() {
    }

    /**
     * Runs once a frame from the paint loop: refresh draws the current frame, then advance steps
     * the animation.
     */
    public void draw() {
        this.refresh();
        this.advance();
    }

    public void drawBack() {
    }

    public void drawFront() {
    }

    public void refresh() {
        this.updateBounds();
    }

    public void advance() {
    }

    /**
     * Loads the frame table /img/obj/TYPE and the images /img/obj/TYPE/0..count-1 of one object
     * type.
     */
    public static void loadImages(ImageSet set, Image[] images, int type, int count) {
        String path = new StringBuffer().append("/img/obj/").append(type).toString();
        set.load(path);
        for (int i = 0; i < count; i++) {
            images[i] = GameCanvas.loadImage(new StringBuffer().append(path).append("/").append(i).toString());
        }
    }
}
