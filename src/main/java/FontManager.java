import javax.microedition.lcdui.Font;

/**
 * Text fonts by id. No bitmap-font art exists, so every id uses MIDP's own small font; each id
 * keeps the colour it was registered with.
 */
public final class FontManager {
    /**
     * Only ids 0 and 1 exist. Any other id throws ArrayIndexOutOfBoundsException.
     */
    private static final int MAX_FONTS = 2;
    private static FontManager instance;
    private final Font[] fonts = new Font[MAX_FONTS];
    private final int[] colors = new int[MAX_FONTS];

    public static final FontManager getInstance() {
        if (instance == null) {
            instance = new FontManager();
        }
        return instance;
    }

    /** The name is the art name of the original font; only the colour matters here. */
    public final void registerFont(int id, String name, int rgb) {
        // Every id gets the same small system font; only the stored colour differs.
        fonts[id] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        colors[id] = rgb;
    }

    public final Font getFont(int id) {
        // Returns null for an id that was never registered.
        return fonts[id];
    }

    public final int getColor(int id) {
        return colors[id];
    }
}
