/**
 * One frame of an ImageSet: count pieces, each image imageIndex[k] drawn at (xs[k], ys[k]) from
 * the object's anchor, and the frame's hit box (offsetX, offsetY, width, height).
 */
public final class FrameSet {
    /**
     * count equals the length of imageIndex, xs and ys as ImageSet loads them. The hit box is
     * relative to the anchor.
     */
    public int count;
    public int[] imageIndex;
    public int[] xs;
    public int[] ys;
    public int offsetX;
    public int offsetY;
    public int width;
    public int height;
}
