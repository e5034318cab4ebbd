import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A centred message panel (the start-up sound question). The layout is made in show(), when the
 * screen size is known; the soft-key answers are drawn by GameCanvas.drawInfoBar.
 */
public final class DialogBox {
    private Vector lines = new Vector();
    private int boxX, boxY, boxW, boxH;
    private int lineH;

    /** kind and option are always 1 and 0 at the callers and change nothing here. */
    public void show(Canvas canvas, String text, String text2, byte kind, byte option) {
        boxX = 8;
        // An 8 px margin on each side of the screen.
        boxW = canvas.getWidth() - 16;
        lineH = Draw.getFontHeight((byte) 0);
        // 6 px of padding on each side inside the box, matching the 6 px top inset in draw().
        lines = Draw.wrapText(text, boxW - 12, (byte) 0);
        if (text2 != null && text2.length() > 0) {
            Vector more = Draw.wrapText(text2, boxW - 12, (byte) 0);
            // An empty line separates the second text from the first.
            lines.addElement("");
            for (int i = 0; i < Draw.getLineCount(more); i++) {
                lines.addElement(more.elementAt(i));
            }
        }
        // Line count times line height, plus 6 px padding above and below.
        boxH = Draw.getLineCount(lines) * lineH + 12;
        // Centred in the area above the soft-key bar (the bottom 10 pixels).
        boxY = (canvas.getHeight() - 10 - boxH) / 2;
    }

    public void draw() {
        int t = GameCanvas.themeIndex;
        Draw.fillRect(boxX, boxY, boxW, boxH, GameCanvas.MENU_BAR_COLORS[t]);
        Draw.drawBorder(boxX, boxY, boxW, boxH, 2, GameCanvas.CLOUD_PLANET_COLORS[t]);
        for (int i = 0; i < Draw.getLineCount(lines); i++) {
            Draw.drawWrappedLine(lines, i, boxX + boxW / 2, boxY + 6 + lineH * i, (byte) 0,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }
}
