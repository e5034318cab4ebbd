import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** Drawing helpers on the current Graphics: shapes, images, frame pieces and text in the registered fonts. */
public final class Draw {
    private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;
    /** The glyph strip of drawNumber: one cell per character, in this order. */
    private static final String NUMBER_GLYPHS = "0123456789x";
    private static Graphics g;
    private static FontManager fonts;

    public static final void init() {
        fonts = FontManager.getInstance();
    }

    public static final void setGraphics(Graphics graphics) {
        g = graphics;
    }

    public static final void fillRect(int x, int y, int w, int h, int rgb) {
        g.setColor(rgb);
        g.fillRect(x, y, w, h);
    }

    /** An outline thick pixels wide, inside the rectangle. */
    public static final void drawBorder(int x, int y, int w, int h, int thick, int rgb) {
        // The side bars fit between the top and bottom bars, so corners are not drawn twice.
        fillRect(x, y, w, thick, rgb);
        fillRect(x, y + h - thick, w, thick, rgb);
        fillRect(x, y + thick, thick, h - 2 * thick, rgb);
        fillRect(x + w - thick, y + thick, thick, h - 2 * thick, rgb);
    }

    /** Blends from rgb1 on the top row to rgb2 on the bottom row. */
    public static final void fillGradient(int x, int y, int w, int h, int rgb1, int rgb2) {
        int r1 = (rgb1 >> 16) & 0xff, g1 = (rgb1 >> 8) & 0xff, b1 = rgb1 & 0xff;
        int r2 = (rgb2 >> 16) & 0xff, g2 = (rgb2 >> 8) & 0xff, b2 = rgb2 & 0xff;
        // Dividing by h - 1 makes the last row exactly rgb2; h of 1 divides by 1 and gives rgb1.
        // Red over 3 rows from 0 to 255 gives 0, 127, 255.
        int steps = h > 1 ? h - 1 : 1;
        for (int i = 0; i < h; i++) {
            int r = r1 + (r2 - r1) * i / steps;
            int gr = g1 + (g2 - g1) * i / steps;
            int b = b1 + (b2 - b1) * i / steps;
            fillRect(x, y + i, w, 1, (r << 16) | (gr << 8) | b);
        }
    }

    /** A row of n cells of cellW x cellH, gap pixels apart, filled with fill and outlined with line. */
    public static final void drawSegments(int x, int y, int n, int cellW, int gap, int cellH, int fill, int line) {
        for (int i = 0; i < n; i++) {
            int cx = x + i * (cellW + gap);
            fillRect(cx, y, cellW, cellH, fill);
            g.setColor(line);
            // drawRect spans w + 1 pixels, so cellW - 1 keeps the outline inside the cell.
            g.drawRect(cx, y, cellW - 1, cellH - 1);
        }
    }

    /** Anchor 0 means TOP|LEFT. */
    public static final void drawImage(Image img, int x, int y, int anchor) {
        g.drawImage(img, x, y, anchor == 0 ? TOP_LEFT : anchor);
    }

    /** Copies the w x h region at (sx, sy) of img to (dx, dy). */
    public static final void drawImageRegion(Image img, int dx, int dy, int w, int h, int sx, int sy) {
        g.drawRegion(img, sx, sy, w, h, Sprite.TRANS_NONE, dx, dy, TOP_LEFT);
    }

    /** Draws each piece of a frame at its offset from (x, y); the column is not needed. */
    public static final void drawTile(Image[] imgs, int x, int y, FrameSet fs, int column) {
        for (int k = 0; k < fs.count; k++) {
            drawImage(imgs[fs.imageIndex[k]], x + fs.xs[k], y + fs.ys[k], TOP_LEFT);
        }
    }

    public static final int getFontHeight(byte font) {
        return fonts.getFont(font).getHeight();
    }

    public static final void drawText(String s, int x, int y, byte font) {
        drawTextAnchored(s, x, y, font, TOP_LEFT);
    }

    public static final void drawString(String s, int x, int y, byte font) {
        drawText(s, x, y, font);
    }

    public static final void drawTextAnchored(String s, int x, int y, byte font, int anchor) {
        g.setFont(fonts.getFont(font));
        g.setColor(fonts.getColor(font));
        g.drawString(s, x, y, anchor);
    }

    public static final void drawString(String s, int x, int y, byte font, int anchor) {
        drawTextAnchored(s, x, y, font, anchor);
    }

    public static final void drawTextAt(String s, int x, int y, int anchor, byte font) {
        drawTextAnchored(s, x, y, font, anchor);
    }

    /** Wraps s to width w and stacks the lines downwards from y. */
    public static final void drawTextBox(String s, int x, int y, int w, byte font, int anchor) {
        Vector lines = wrapText(s, w, font);
        int h = getFontHeight(font);
        for (int i = 0; i < lines.size(); i++) {
            drawWrappedLine(lines, i, x, y + h * i, font, anchor);
        }
    }

    /**
     * Splits s into lines at '\n', and at spaces so that each line fits maxW pixels. A word wider
     * than maxW gets a line of its own.
     */
    public static final Vector wrapText(String s, int maxW, byte font) {
        Font f = fonts.getFont(font);
        Vector lines = new Vector();
        int start = 0;
        while (true) {
            // Each '\n' ends a line even when the paragraph is empty, so empty input gives one
            // empty line.
            int end = s.indexOf('\n', start);
            String para = end < 0 ? s.substring(start) : s.substring(start, end);
            String line = null;
            int wordStart = 0;
            while (true) {
                int space = para.indexOf(' ', wordStart);
                String word = space < 0 ? para.substring(wordStart) : para.substring(wordStart, space);
                // The first word of a line is taken whatever its width, which is how an over-wide
                // word gets a line of its own.
                if (line == null) {
                    line = word;
                } else {
                    // Consecutive spaces give empty words, which keep their spaces in the joined
                    // line.
                    String joined = line + " " + word;
                    if (f.stringWidth(joined) <= maxW) {
                        line = joined;
                    } else {
                        lines.addElement(line);
                        line = word;
                    }
                }
                if (space < 0) {
                    break;
                }
                wordStart = space + 1;
            }
            lines.addElement(line);
            if (end < 0) {
                return lines;
            }
            start = end + 1;
        }
    }

    public static final int getLineCount(Vector v) {
        return v.size();
    }

    public static final void drawWrappedLine(Vector v, int i, int x, int y, byte font, int anchor) {
        drawTextAnchored((String) v.elementAt(i), x, y, font, anchor);
    }

    /** Replaces every occurrence of token in src with repl. */
    public static final String replaceText(String src, String token, String repl) {
        // Occurrences are replaced left to right without overlap: "aaa" with "aa" replaced by "b"
        // gives "ba".
        int at = src.indexOf(token);
        if (at < 0) {
            return src;
        }
        StringBuffer sb = new StringBuffer();
        int from = 0;
        while (at >= 0) {
            sb.append(src.substring(from, at)).append(repl);
            from = at + token.length();
            at = src.indexOf(token, from);
        }
        return sb.append(src.substring(from)).toString();
    }

    /** The text after the first marker in line, "" when there is none. */
    public static final String extractField(String line, String marker, int unused) {
        int at = line.indexOf(marker);
        return at < 0 ? "" : line.substring(at + marker.length());
    }

    public static final String formatNumber(int n) {
        return String.valueOf(n);
    }

    /**
     * Draws text with the glyph strip "0123456789x" (equal-width cells across the image, full
     * height); other characters are skipped. The anchor places the whole text as for an image.
     */
    public static final void drawNumber(Image glyphs, String text, int x, int y, int anchor, int unused) {
        // Eleven equal cells; leftover pixels at the right of the strip are never drawn.
        int cellW = glyphs.getWidth() / NUMBER_GLYPHS.length();
        int h = glyphs.getHeight();
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            // Only drawable characters count, so anchoring uses the width actually drawn.
            if (NUMBER_GLYPHS.indexOf(text.charAt(i)) >= 0) {
                count++;
            }
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            // Three glyphs 6 px wide centre at x - 9.
            x -= count * cellW / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= count * cellW;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        for (int i = 0; i < text.length(); i++) {
            int glyph = NUMBER_GLYPHS.indexOf(text.charAt(i));
            if (glyph >= 0) {
                drawImageRegion(glyphs, x, y, cellW, h, glyph * cellW, 0);
                x += cellW;
            }
        }
    }
}
