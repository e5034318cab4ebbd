/*
 * Parses one object type's frame table into frames[row][frame], with frameCounts[row] holding each
 * row's length; GameObject picks frames from it for drawing and for the ball's hit tests.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Rows of frames read from path + ".fs" (big-endian):
 * byte rowCount; per row byte frameCount; per frame byte pieceCount, pieceCount x (byte imageIndex,
 * short x, short y), then short offsetX, offsetY, width, height (the hit box).
 */
public final class ImageSet {
    public FrameSet[][] frames;
    public int[] frameCounts;

    public void load(String path) {
        String name = new StringBuffer().append(path).append(".fs").toString();
        InputStream stream = getClass().getResourceAsStream(name);
        // getResourceAsStream gives null for a missing resource, so the load fails here with the
        // file name rather than on the first read.
        if (stream == null) {
            throw new RuntimeException(new StringBuffer().append("missing ").append(name).toString());
        }
        DataInputStream in = new DataInputStream(stream);
        try {
            // Counts are read as signed bytes, so each must stay within 0..127 for the arrays to
            // be sized from them.
            int rows = in.readByte();
            frames = new FrameSet[rows][];
            frameCounts = new int[rows];
            for (int r = 0; r < rows; r++) {
                int count = in.readByte();
                frameCounts[r] = count;
                frames[r] = new FrameSet[count];
                for (int f = 0; f < count; f++) {
                    FrameSet fs = new FrameSet();
                    fs.count = in.readByte();
                    fs.imageIndex = new int[fs.count];
                    fs.xs = new int[fs.count];
                    fs.ys = new int[fs.count];
                    for (int k = 0; k < fs.count; k++) {
                        fs.imageIndex[k] = in.readByte();
                        fs.xs[k] = in.readShort();
                        fs.ys[k] = in.readShort();
                    }
                    // The hit box comes after the pieces, in the order offsetX, offsetY, width,
                    // height that ballOverlaps reads.
                    fs.offsetX = in.readShort();
                    fs.offsetY = in.readShort();
                    fs.width = in.readShort();
                    fs.height = in.readShort();
                    frames[r][f] = fs;
                }
            }
        } catch (IOException e) {
            // A file that ends early also lands here, since an end-of-file error is an
            // IOException, so a short table fails with its name.
            throw new RuntimeException(new StringBuffer().append("bad ").append(name).toString());
        } finally {
            try {
                // Closing the DataInputStream closes the resource stream too; a failure to close
                // is ignored.
                in.close();
            } catch (IOException e) {
            }
        }
    }
}
