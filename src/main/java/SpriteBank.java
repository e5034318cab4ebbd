import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

/**
 * The images path/0.png, path/1.png, ... up to the first missing one. An image is read when it
 * is first asked for; with cached set it is kept for the next call.
 */
public final class SpriteBank {
    public boolean cached;
    private final String path;
    private final Image[] images;

    public SpriteBank(String path) throws IOException {
        this.path = path;
        int n = 0;
        InputStream in;
        // Counting stops at the first gap: with 0.png, 1.png and 3.png only two images count. Each
        // probe stream is closed.
        while ((in = getClass().getResourceAsStream(name(n))) != null) {
            in.close();
            n++;
        }
        // With no 0.png the path is thrown as an IOException.
        if (n == 0) {
            throw new IOException(path);
        }
        images = new Image[n];
    }

    private String name(int i) {
        return new StringBuffer().append(path).append('/').append(i).append(".png").toString();
    }

    public Image getImage(int i) throws IOException {
        // i must be in 0 to n-1.
        Image img = images[i];
        if (img == null) {
            img = Image.createImage(name(i));
            // Without cached every call reads the file again.
            if (cached) {
                images[i] = img;
            }
        }
        return img;
    }

    public Image recolor(int i, int fromRgb, int toRgb) throws IOException {
        return recolorPalette(i, new int[] { fromRgb }, new int[] { toRgb });
    }

    /** A copy of image i where each pixel whose RGB is from[k] gets to[k]; alpha is kept. */
    public Image recolorPalette(int i, int[] from, int[] to) throws IOException {
        Image src = getImage(i);
        int w = src.getWidth();
        int h = src.getHeight();
        int[] argb = new int[w * h];
        src.getRGB(argb, 0, w, 0, 0, w, h);
        for (int p = 0; p < argb.length; p++) {
            int rgb = argb[p] & 0xffffff;
            for (int k = 0; k < from.length; k++) {
                // With duplicate entries in from, the first wins. to needs an entry at each
                // matched index.
                if (rgb == (from[k] & 0xffffff)) {
                    argb[p] = (argb[p] & 0xff000000) | (to[k] & 0xffffff);
                    break;
                }
            }
        }
        // processAlpha true, so the kept alpha bits are honoured.
        return Image.createRGBImage(argb, w, h, true);
    }
}
