/*
 * Draws and drives the game's menu screens through static state keyed on menuId: 0 is the main
 * list and 1 to 6 are submenus, text pages and confirmation panels. Drawing runs draw, then
 * drawBackground, then drawMessage, which chooses the main list or drawSubmenu; pages with no
 * items go on to showMenuPage. Key input goes through keyPressed, which either moves selected or
 * scrollPos or hands off to fire and onClearKey. Those two switch pages through setMenu, and
 * setMenu calls initMenuLayout and readScript to rebuild item counts and wrapped text. readScript
 * must run before a scrolling page is drawn, because drawScrollFrame divides by the lineHeight it
 * sets.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class MenuScreen {

    /**
     * Wrapped text lines of the current text page, rebuilt by readScript and read by drawTextList
     * and drawScrollFrame.
     */
    private static Vector lines;
    /**
     * Current page: 0 is the main list and 1 to 6 are sub pages; it selects the branch in every
     * draw and key method.
     */
    public static byte menuId;
    /**
     * Selectable entries on the current page, taken from the itemCounts table in initMenuLayout; 0
     * sends drawing to showMenuPage instead of the item loop.
     */
    private static byte itemCount;
    /**
     * Index of the highlighted entry; key handling wraps it within 0 to itemCount - 1.
     */
    public static byte selected;
    /**
     * Main-list entry to highlight after going back, set by computeBackTarget as the current
     * menuId minus one.
     */
    public static byte backTarget;
    /**
     * Sum of item counts of all lower menu ids; subtracting mainLabels.length turns an entry index
     * into a subLabels index.
     */
    private static byte itemOffset = 0;
    /**
     * Set by keyPressed to nudge the selected entry one pixel and pick the second arrow frame;
     * drawArrows clears them, so the effect lasts one frame.
     */
    private boolean scrollUp, scrollDown;
    /**
     * First text line shown on pages 3 and 5; keyPressed keeps it within 0 to totalLines -
     * visibleLines.
     */
    public static int scrollPos;
    /**
     * Refreshed on every drawScrollFrame; keyPressed uses them as its scroll limit.
     */
    public static int totalLines, visibleLines;
    /**
     * Text page shown on menu 3; left and right keys cycle it from 0 to scriptCount - 1.
     */
    private static byte scriptIndex;
    /**
     * Wrap width, horizontal shift and line height of the text page, all set by readScript.
     */
    private static int textWidth = 0, textOffset = 0, lineHeight = 0;
    private static String header;
    /**
     * Number of pages cycled on menu 3, so indexes 0 to 5; index 6 is used only by menu 5.
     */
    public static byte scriptCount = 6;
    /**
     * When true, the background is white, background sprites and foreground sprites over 35 pixels
     * high are skipped, the bottom bar is skipped, and lists stretch down to menuTop instead of
     * panelBottom.
     */
    public static boolean compact = false;
    /**
     * Upper edge of the area that submenu items and text panels are placed in.
     */
    public int topY = 0;
    public static int barHeight = 12;
    /**
     * Y of the bottom bar, which fills the last barHeight rows; for a 208-pixel game height this
     * is 196.
     */
    public static int menuTop = GameCanvas.GAME_HEIGHT - barHeight;
    /**
     * 72 percent of the game height plus 10; for a height of 208 this is 149 + 10 = 159, so
     * panelBottom is 162.
     */
    public static final int panelHeight = (GameCanvas.GAME_HEIGHT * 72 / 100) + 10;
    public static final int panelBottom = panelHeight + 3;
    /**
     * Single shared instance; it stays null until ensureInstance or recreate runs.
     */
    private static MenuScreen instance;
    /**
     * Loaded lazily by drawBackground for the current themeIndex and kept until releaseAll nulls
     * them.
     */
    public static ImageSet backSprites;
    public static ImageSet frontSprites;
    public static int stageIndex;

    public static final MenuScreen getInstance() {
        // Returns null if no instance has been created yet.
        return instance;
    }

    public static final void ensureInstance() {
        // Keeps an existing instance, so its topY and arrow flags survive; recreate replaces them.
        if (instance == null) {
            instance = new MenuScreen();
        }
        System.gc();
    }

    public static final void recreate() {
        // Always makes a new instance, which resets topY and the arrow flags; static menu state is
        // untouched.
        instance = new MenuScreen();
    }

    public static final void release() {
        // Drops only the instance; static menu state and sprite sets stay loaded.
        instance = null;
    }

    public static final void releaseAll() {
        // Also clears image references held in GameCanvas; of these, drawBackground reloads only
        // the two sprite sets on its next run.
        instance = null;
        GameCanvas.imgFocus = null;
        GameCanvas.imgTitle = null;
        GameCanvas.subLabels = null;
        backSprites = null;
        frontSprites = null;
        System.gc();
    }

    // ---- Draw ----

    public final void draw() {
        // Background first, so the menu text and panels paint over it.
        drawBackground();
        drawMessage();
    }

    private void drawBackground() {
        // Loads the sprite sets only once per release; theme 2, for example, reads "/menu/bg_2"
        // and "/menu/fg_2".
        if (backSprites == null) {
            backSprites = new ImageSet();
            backSprites.load(new StringBuffer().append("/menu/bg_").append(GameCanvas.themeIndex).toString());
            frontSprites = new ImageSet();
            frontSprites.load(new StringBuffer().append("/menu/fg_").append(GameCanvas.themeIndex).toString());
        }
        // The fill stops at menuTop, and the bar drawn next covers the rows below it.
        Draw.fillRect(0, 0, GameCanvas.GAME_WIDTH, menuTop, compact ? 0xffffff : GameCanvas.BG_COLORS[GameCanvas.themeIndex]);
        drawBackgroundImages();
        drawForegroundImages();
        // Bar body first, then a 3-pixel strip along its top edge.
        Draw.fillRect(0, menuTop, GameCanvas.GAME_WIDTH, barHeight, GameCanvas.MENU_BAR_COLORS[GameCanvas.themeIndex]);
        Draw.fillRect(0, menuTop, GameCanvas.GAME_WIDTH, 3, GameCanvas.CLOUD_PLANET_COLORS[GameCanvas.themeIndex]);
        // Repaints the same bar area in the fixed grey colours of drawHeaderBar(false), so the
        // grey bar is the one that ends up on screen.
        drawDefaultHeader(-1);
    }

    private void drawBackgroundImages() {
        if (compact) return;
        // Only frame 0 of animation 0 of the sprite set is drawn.
        drawSprites(GameCanvas.imgBackground, backSprites.frames[0][0]);
    }

    private void drawForegroundImages() {
        drawSprites(GameCanvas.imgForeground, frontSprites.frames[0][0]);
    }

    private void drawSprites(Image[] images, FrameSet frames) {
        // Each frame entry gives an index into images and an offset from a point centred
        // horizontally and 60 pixels above menuTop.
        for (int i = 0; i < frames.count; i++) {
            // In compact mode only images at most 35 pixels high are drawn.
            if (!compact || images[frames.imageIndex[i]].getHeight() <= 35) {
                Draw.drawImage(images[frames.imageIndex[i]],
                        GameCanvas.GAME_WIDTH_C + frames.xs[i],
                        (menuTop - 60) + frames.ys[i], 0);
            }
        }
    }

    private void drawMessage() {
        // Menu 0 draws the fixed main list; every other id goes through the item loop or its page
        // panel.
        if (menuId == 0) {
            drawMenuEntries();
        } else {
            drawSubmenu();
        }
        // The version line shows only on the main list and on menu 1.
        if (menuId == 0 || menuId == 1) {
            Draw.getFontHeight((byte) 0);
            if (GameCanvas.F_VERSION_GAME) {
                String title = Strings.getString(49);
                // The "(X)" placeholder in string 49 is replaced with the app version.
                String version = Draw.replaceText(title, "(X)", GameCanvas.appVersion);
                // Game areas under 160 pixels high put the text inside the bar at menuTop + 3;
                // taller ones put it just above the bar.
                if (GameCanvas.GAME_HEIGHT < 160) {
                    Draw.drawString(version, GameCanvas.SCREEN_WIDTH - 2, menuTop + 3, (byte) 0, 40);
                } else {
                    Draw.drawString(version, GameCanvas.SCREEN_WIDTH - 2, menuTop - 1, (byte) 0, 40);
                }
            } else {
                // The other build prefixes string 36 and a space to the version text.
                String label = Strings.getString(36);
                String version = Draw.replaceText(Strings.getString(49), "(X)", GameCanvas.appVersion);
                if (GameCanvas.GAME_HEIGHT < 160) {
                    Draw.drawString(new StringBuffer().append(label).append(" ").append(version).toString(),
                            GameCanvas.SCREEN_WIDTH - 2, menuTop + 3, (byte) 0, 40);
                } else {
                    Draw.drawString(new StringBuffer().append(label).append(" ").append(version).toString(),
                            GameCanvas.SCREEN_WIDTH - 2, menuTop - 1, (byte) 0, 40);
                }
            }
        }
    }

    private void drawMenuEntries() {
        // Rows start at one fifth of the width and step by one tenth of it; for a width of 176,
        // rows fall at 35, 52, 69 and so on.
        int y = GameCanvas.GAME_WIDTH / 5;
        // Longest label decides where the selection arrows go
        int maxLen = 0;
        for (int i = 0; i < GameCanvas.mainLabels.length; i++) {
            if (GameCanvas.mainLabels[i].length() > maxLen) maxLen = GameCanvas.mainLabels[i].length();
        }
        // For a longest label of 10 characters, panelW is 60 and bgX is centre - 30; labels of 16
        // or more characters all get 96.
        int panelW = maxLen * 6; // about 6 pixels per character
        if (panelW > 96) panelW = 96;
        int bgX = GameCanvas.SCREEN_WIDTH_C - (panelW >> 1);

        for (int i = 0; i < GameCanvas.mainLabels.length; i++) {
            // The selected row moves one pixel up or down in the frame after a move, and only that
            // row gets arrows.
            if (i == selected) {
                Draw.drawString(GameCanvas.mainLabels[i], GameCanvas.GAME_WIDTH / 2,
                        y + GameCanvas.GAME_WIDTH / 10 * i + (scrollUp ? -1 : (scrollDown ? 1 : 0)),
                        (byte) 0, 17);
                drawArrows(bgX, y + GameCanvas.GAME_WIDTH / 10 * i, panelW);
            } else {
                Draw.drawString(GameCanvas.mainLabels[i], GameCanvas.GAME_WIDTH / 2,
                        y + GameCanvas.GAME_WIDTH / 10 * i, (byte) 0, 17);
            }
        }
    }

    private void drawSubmenu() {
        // Longest of the first two sub-labels, in pixels
        int maxLen = GameCanvas.subLabels[0].length() * 6 > GameCanvas.subLabels[1].length() * 6
                ? GameCanvas.subLabels[0].length() * 6 : GameCanvas.subLabels[1].length() * 6;
        int fontHeight = Draw.getFontHeight((byte) 0);
        // Menu 2 left-aligns its labels 30 pixels left of centre; other menus centre around the
        // longest width.
        int baseX = GameCanvas.SCREEN_WIDTH_C - (menuId == 2 ? 30 : (maxLen >> 1));
        // Rows are packed tighter when there are 4 or more.
        int itemSpacing = (itemCount < 4 ? 6 : 3);
        if (itemCount > 0) {
            for (byte i = 0; i < itemCount; i++) {
                new StringBuffer().append("SUBMENU i=").append(i).append("menuNum").append(itemCount).toString();
                // Centres the block of rows between topY and the lower edge; with topY 0,
                // panelBottom 162, font height 12 and 3 items, the row step is 18, the block is
                // 54, and rows sit at 54, 72 and 90.
                int y = topY + ((compact ? (menuTop - 10) : panelBottom) - topY - ((fontHeight + itemSpacing) * itemCount)) / 2
                        + (fontHeight + itemSpacing) * i;
                if (i == selected) {
                    y += (scrollUp ? -1 : (scrollDown ? 1 : 0));
                }
                // For menu 1, itemOffset equals mainLabels.length, so entries map to subLabels 0
                // to 2; menu 2's single entry maps to subLabels[3].
                byte labelIdx = (byte) ((i + itemOffset) - GameCanvas.mainLabels.length);
                new StringBuffer().append("SUBMENU i=").append(i).append("menuNum").append(itemCount)
                        .append("index").append(labelIdx).toString();
                // Menu 2 labels are left-aligned in font 0; other menus are centred and use font 1
                // when the matching unlockedItems entry is false.
                if (menuId == 2) {
                    Draw.drawString(GameCanvas.subLabels[labelIdx],
                            baseX + 2, y + 2,
                            (byte) 0,
                            menuId == 2 ? 20 : 17);
                } else {
                    Draw.drawString(GameCanvas.subLabels[labelIdx],
                            GameCanvas.SCREEN_WIDTH / 2, y,
                            GameCanvas.unlockedItems[labelIdx] ? (byte) 0 : (byte) 1,
                            menuId == 2 ? 20 : 17);
                }
                if (menuId == 2) {
                    drawToggleLabel(i, baseX, y, maxLen, fontHeight);
                }
                // While the buy message is up in the non-full build, the message panel is drawn
                // instead of arrows.
                if (GameCanvas.showExitBuyMsg && !GameCanvas.F_VERSION_GAME) {
                    drawPanel(false);
                } else if (i == selected) {
                    if (menuId == 2) {
                        // The arrow span for menu 2 comes from subLabels[3], the label of its only
                        // entry.
                        drawArrows(baseX, y + 1, GameCanvas.subLabels[3].length() * 6);
                    } else {
                        drawArrows(baseX, y, maxLen);
                    }
                }
            }
        } else {
            // Pages without items are drawn whole by showMenuPage.
            showMenuPage();
        }
    }

    private void showMenuPage() {
        // Menus 3 and 5 scroll text, menu 4 shows message 59 in a panel, and menu 6 shows string
        // 29 as an overlay; any other id draws nothing here.
        switch (menuId) {
            case 1:
                return;
            case 3:
                drawScrollPanel();
                return;
            case 4:
                drawPanel(true);
                return;
            case 5:
                drawScrollPanel();
                return;
            case 6:
                GameCanvas.showOverlay(Strings.getString(29), 0, true);
                return;
        }
    }

    private void drawScrollPanel() {
        int panelX = GameCanvas.GAME_WIDTH_C;
        byte panelY = 5;
        // The header sits 12 below topY and the list starts 20 below that; with topY 0 the list
        // spans 32 to 162, giving a height of 130.
        int panelTop = topY + 12;
        int panelBottom_ = panelTop + 20;
        int scrollH = (compact ? menuTop : MenuScreen.panelBottom) - panelBottom_;
        int scrollX = GameCanvas.SCREEN_WIDTH - 5;
        drawScrollFrame(panelX, panelTop, panelY, panelBottom_, textWidth, scrollH, scrollX);
    }

    public static final void drawTextList(int viewLeft, int viewTop, int viewWidth, int clipTop, int viewHeight, int textYPos) {
        int lineY = clipTop;
        String substr;
        // The header is drawn 5 pixels below the panel top, before any text line.
        Draw.drawString(header, viewLeft, viewTop + 5, (byte) 0, 17);
        for (int i = 0; i < Draw.getLineCount(lines); i++) {
            // Lines before scrollPos are skipped, and lines are drawn only while a full lineHeight
            // still fits; with a height of 130 and 12-pixel lines, 10 lines fit, matching
            // visibleLines = 130 / 12.
            if (i >= scrollPos && lineY <= clipTop + viewHeight - lineHeight) {
                String textLine = (String) lines.elementAt(i);
                // The field that Draw.extractField returns is removed together with its "$" and
                // replaced by two spaces before the line is drawn.
                substr = Draw.extractField(textLine, "$", lineY);
                String textLine2 = Draw.replaceText(textLine, new StringBuffer().append("$").append(substr).toString(), "  ");
                // On screens 176 or more wide, menu 5 centres each line; otherwise lines start at
                // a left edge that centres textWidth, shifted by textOffset.
                if (GameCanvas.GAME_WIDTH >= 176 && menuId == 5) {
                    Draw.drawString(textLine2, GameCanvas.GAME_WIDTH / 2, lineY, (byte) 0, 17);
                } else {
                    Draw.drawString(textLine2, GameCanvas.GAME_WIDTH_C - textWidth / 2 + textOffset, lineY, (byte) 0);
                }
                lineY += lineHeight;
            }
        }
    }

    public static final void drawScrollFrame(int centerX, int panelTopY, int panelMargin, int listClipTop, int textPixelW,
            int listViewHeight, int scrollBarX) {
        int imgW = GameCanvas.imgBorder.getWidth();
        int imgH = GameCanvas.imgBorder.getHeight();
        // Recomputes the scroll limits that keyPressed reads; lineHeight must already be set by
        // readScript, or the division fails.
        totalLines = Draw.getLineCount(lines);
        visibleLines = listViewHeight / lineHeight;
        byte arrowMargin = 50;
        // Menu 3 gets page arrows 50 pixels either side of centre: the top half of imgBorder on
        // the left and the bottom half on the right; menu 5 has a single page and no arrows.
        if (menuId != 5) {
            Draw.drawImageRegion(GameCanvas.imgBorder, centerX - arrowMargin - imgW, panelTopY + 5, imgW, imgH / 2, 0, 0);
            Draw.drawImageRegion(GameCanvas.imgBorder, centerX + arrowMargin, panelTopY + 5, imgW, imgH / 2, 0, imgH / 2);
        }
        drawTextList(centerX, panelTopY, panelMargin, listClipTop, listViewHeight, scrollPos);
        drawScrollBar(scrollBarX, listClipTop, 1, listViewHeight - 15, GameCanvas.CLOUD_PLANET_COLORS[GameCanvas.themeIndex]);
    }

    public static final void drawScrollBar(int x, int y, int width, int height, int color) {
        // Draws nothing when every line fits.
        if (totalLines - visibleLines <= 0) {
            return;
        }
        // The thumb steps by an integer share of the track per line; with a height of 115, 20
        // lines and 10 visible, the step is 11.
        int stepHeight = height / (totalLines - visibleLines);
        int thumbY = y + stepHeight * scrollPos;
        // At the last position, integer rounding would leave a gap, so the thumb is pinned to the
        // bottom; in the example, scrollPos 10 puts it at y + 112 instead of y + 110.
        if (visibleLines + scrollPos == totalLines) {
            thumbY = (y + height) - 3;
        }
        Draw.fillRect(x, y, width, height, color);
        // Two 1-pixel lines above and below the track, one 2 pixels wider than the other, round
        // off its ends.
        Draw.fillRect(x - 1, y - 2, width + 2, 1, color);
        Draw.fillRect(x, y - 3, width, 1, color);
        Draw.fillRect(x - 1, y + (height - 1) + 2, width + 2, 1, color);
        Draw.fillRect(x, (y + (height - 1)) + 3, width, 1, color);
        Draw.fillRect(x - 1, thumbY, 3, 3, color);
    }

    private void drawToggleLabel(int i, int x, int y, int maxLen, int labelWidth) {
        GameCanvas.imgFocus.getWidth();
        GameCanvas.imgFocus.getHeight();
        GameCanvas.toggleLabels[1].length();
        int checkboxW = GameCanvas.imgPlus.getWidth();
        // The value column starts past the menu-2 label width, the arrow width and 2 pixels, plus
        // 10 more.
        int col1X = x + GameCanvas.subLabels[3].length() * 6 + checkboxW + 2;
        int col2X = col1X + 10;
        // Only row 0 has a value: string 12 when soundLevel is 0 and string 11 when it is 1.
        if (i < 1) {
            if (i == 0 && GameCanvas.soundLevel == 0) {
                Draw.drawString(Strings.getString(12), col2X, y + 2, (byte) 0, 20);
                return;
            }
            if (i == 0 && GameCanvas.soundLevel == 1) {
                Draw.drawString(Strings.getString(11), col2X, y + 2, (byte) 0, 20);
            }
        }
    }

    private void drawPanel(boolean isError) {
        // Message 48 is the buy prompt drawn over submenus, and 59 is the page for menu 4.
        int stringIdx = 48;
        if (isError) {
            stringIdx = 59;
        }
        // For a 176-wide area, insetX is 2 and the wrap width is 176 - 8 = 168; areas under 128
        // high use a 2-pixel vertical inset.
        int insetX = GameCanvas.GAME_WIDTH / 64;
        int insetY = GameCanvas.GAME_HEIGHT / 8;
        if (GameCanvas.GAME_HEIGHT < 128) {
            insetY = 2;
        }
        int padding = 2;
        int wrapWidth = (GameCanvas.GAME_WIDTH - (insetX + padding) * 2);
        int textLineH = Draw.getFontHeight((byte) 0) - 2;
        String msgText = Strings.getString(stringIdx);
        Draw.fillRect(insetX, insetY, GameCanvas.GAME_WIDTH - (insetX * 2), GameCanvas.GAME_HEIGHT - (insetY * 2), GameCanvas.BG_COLORS[GameCanvas.themeIndex]);
        Draw.drawBorder(insetX, insetY, GameCanvas.GAME_WIDTH - (insetX * 2), GameCanvas.GAME_HEIGHT - (insetY * 2),
                2, GameCanvas.CLOUD_PLANET_COLORS[GameCanvas.themeIndex]);
        Vector wrappedLines = Draw.wrapText(msgText, wrapWidth, (byte) 0);
        // The title from mainLabels[3] appears only on the menu 4 page and only when there is
        // room.
        if (GameCanvas.GAME_HEIGHT >= 128) {
            if (isError) {
                Draw.drawString(GameCanvas.mainLabels[3], GameCanvas.SCREEN_WIDTH / 2, 4, (byte) 0, 17);
            }
        }
        // Short messages of up to 5 lines start two line heights above mid-screen; longer ones
        // start just inside the box.
        if (wrappedLines.size() < 6) {
            insetY = GameCanvas.GAME_HEIGHT / 2 - textLineH * 2;
        }
        for (int i = 0; i < Draw.getLineCount(wrappedLines); i++) {
            Draw.drawWrappedLine(wrappedLines, i, GameCanvas.GAME_WIDTH / 2, insetY + 4 + (textLineH * i), (byte) 0, 17);
        }
    }

    private void drawArrows(int left, int y, int totalW) {
        // imgPlus holds two frames stacked vertically; the top half is drawn at rest and the
        // bottom half while moving.
        int top = y - 2;
        int arrowW = GameCanvas.imgPlus.getWidth();
        int arrowH = GameCanvas.imgPlus.getHeight();
        int frame = 0;
        if (scrollUp || scrollDown) {
            frame = 1;
        }
        Draw.drawImageRegion(GameCanvas.imgPlus, (left - arrowW) - 4, top, arrowW, arrowH >> 1, 0, frame * (arrowH >> 1));
        // The arrows sit 4 pixels outside each end of the span from left to left + totalW.
        Draw.drawImageRegion(GameCanvas.imgPlus, left + totalW + 4, top, arrowW, arrowH >> 1, 0, frame * (arrowH >> 1));
        // Clearing the flags here ends the one-frame nudge started by keyPressed.
        scrollUp = (scrollDown = false);
    }

    public static final void drawHeaderBar(boolean showTitle) {
        // Theme colours when showTitle is true, fixed greys otherwise.
        Draw.fillRect(0, menuTop, GameCanvas.GAME_WIDTH, barHeight, showTitle ? GameCanvas.MENU_BAR_COLORS[GameCanvas.themeIndex] : 0x909090);
        Draw.fillRect(0, menuTop, GameCanvas.GAME_WIDTH, 3, showTitle ? GameCanvas.CLOUD_PLANET_COLORS[GameCanvas.themeIndex] : 0xe7e7e7);
    }

    public static final void drawDefaultHeader(int y) {
        drawHeaderBar(false);
    }

    public static final void drawBottomBar(boolean show) {
        if (compact) return;
        int imgH = GameCanvas.imgDialog.getHeight();
        // The frame top is panelBottom, 5 pixels higher on the main menu; rectY rounds it down to
        // a multiple of 10, so 157 becomes 150.
        int rectH = panelBottom + (menuId == 0 ? -5 : 0);
        int rectY = (rectH / 10) * 10;
        int rectH2 = (imgH / 10) * 10;
        GameCanvas.drawDefaultFrame(20, rectH, GameCanvas.SCREEN_WIDTH - 40,
                imgH + GameCanvas.topBarOffset * rectH2,
                imgH, rectY, menuId != 0);
    }

    public final void keyPressed(int keyCode) {
        new StringBuffer().append("keyProc(").append(keyCode).append(")").toString();
        if (menuId == 0) {
            if (keyCode == -1)       keyCode = -1;
            else if (keyCode == -2)  keyCode = -2;
        }
        // Codes -8 and 35 act as back, -5 and 42 as fire; -3 and -4 step pages or toggle, and -1
        // and -2 move the selection or scroll.
        switch (keyCode) {
            case -8: case 35: onClearKey(); return;
            case -5: case 42: fire(); return;
            case -4:
                if (menuId == 2) {
                    // On menu 2 row 0, both -4 and -3 flip soundLevel between 0 and 1.
                    if (selected == 0) { GameCanvas.soundLevel = GameCanvas.soundLevel == 0 ? 1 : 0; return; }
                } else if (menuId == 3) {
                    scrollPos = 0;
                    // Steps forward and wraps from 5 back to 0; setScript reloads the text and
                    // resets the scroll.
                    scriptIndex = (byte)(scriptIndex == scriptCount - 1 ? 0 : ++scriptIndex);
                    setScript(scriptIndex);
                }
                break;
            case -3:
                if (menuId == 2) {
                    if (selected == 0) { GameCanvas.soundLevel = GameCanvas.soundLevel == 0 ? 1 : 0; return; }
                } else if (menuId == 3) {
                    scrollPos = 0;
                    scriptIndex = (byte)(scriptIndex == 0 ? scriptCount - 1 : --scriptIndex);
                    setScript(scriptIndex);
                    return;
                }
                break;
            case -2:
                // While the buy message is up in the non-full build, vertical keys do nothing on
                // menu 1.
                if (menuId == 1 && GameCanvas.showExitBuyMsg && !GameCanvas.F_VERSION_GAME) return;
                if (menuId == 2) return;
                if (menuId == 3 || menuId == 5) {
                    // The limit uses totalLines and visibleLines from the last drawn frame.
                    if (scrollPos < totalLines - visibleLines) { scrollPos++; return; }
                    break;
                }
                if (menuId == 6) break;
                if (menuId == 1) {
                    switch (selected) {
                        // Menu 1 skips locked entries; with only entry 2 unlocked, moving forward
                        // goes from 0 to 2 and then back to 0.
                        case 0: if (GameCanvas.unlockedItems[1]) selected = 1; else if (GameCanvas.unlockedItems[2]) selected = 2; else selected = 0; break;
                        case 1: if (GameCanvas.unlockedItems[2]) selected = 2; else if (!GameCanvas.unlockedItems[2]) selected = 0; else selected = 1; break;
                        case 2: selected = 0; break;
                    }
                } else {
                    // Wraps to 0 after the last entry.
                    selected = (++selected == itemCount) ? 0 : selected;
                }
                scrollDown = true;
                break;
            case -1:
                if (menuId == 1 && GameCanvas.showExitBuyMsg && !GameCanvas.F_VERSION_GAME) return;
                if (menuId == 2) return;
                if (menuId == 3 || menuId == 5) {
                    if (scrollPos > 0) { scrollPos--; return; }
                    break;
                }
                if (menuId == 6) break;
                if (menuId == 1) {
                    switch (selected) {
                        // Moving backward on menu 1 visits unlocked entries in reverse order.
                        case 0: if (GameCanvas.unlockedItems[2]) selected = 2; else if (GameCanvas.unlockedItems[1]) selected = 1; else selected = 0; break;
                        case 1: selected = 0; break;
                        case 2: if (GameCanvas.unlockedItems[1]) selected = 1; else selected = 0; break;
                    }
                } else {
                    // Wraps to the last entry before the first.
                    selected = (byte)(--selected < 0 ? itemCount - 1 : selected);
                }
                scrollUp = true;
                break;
        }
    }

    public final void fire() {
        new StringBuffer().append("doKEY_FIRE() menuID : ").append(menuId).toString();
        // With the buy message up in the non-full build, fire on menu 1 requests an exit.
        if (menuId == 1 && GameCanvas.showExitBuyMsg && !GameCanvas.F_VERSION_GAME) {
            GameCanvas.requestExit();
            return;
        }
        switch (menuId) {
            case 0:
                Music.play((byte)0);
                // computeDefaultSelection reads selected before the reset, and the new page
                // highlights entry 1 only when it is menu 6.
                setMenu(computeDefaultSelection());
                selected = (byte)(menuId == 6 ? 1 : 0);
                return;
            case 1:
                // Entries 0, 1 and 2 start at stage 0, 3 or 6, clearing the secret-exit flag and
                // coins and loading intro images before the stage starts; in the non-full build,
                // entries 1 and 2 show the buy message instead.
                if (selected == 0) {
                    Music.play((byte)0);
                    // stageIndex records which stage the game starts after the intro transition: 0,
                    // 3 or 6, the first stage of each of the three worlds.
                    stageIndex = 0;
                    GameCanvas.secretExitTaken = false;
                    Ball.coins = 0;
                    GameCanvas.loadIntroImages();
                    GameCanvas.startSelectedStage();
                    return;
                } else if (selected == 1) {
                    if (GameCanvas.F_VERSION_GAME) {
                        Music.play((byte)0);
                        stageIndex = 3;
                        GameCanvas.secretExitTaken = false;
                        Ball.coins = 0;
                        GameCanvas.loadIntroImages();
                        GameCanvas.startSelectedStage();
                        return;
                    }
                    GameCanvas.showExitBuyMsg = true;
                    GameCanvas.showSoftLabels("buybutton", "back");
                    return;
                } else if (selected == 2) {
                    if (GameCanvas.F_VERSION_GAME) {
                        Music.play((byte)0);
                        stageIndex = 6;
                        GameCanvas.secretExitTaken = false;
                        Ball.coins = 0;
                        GameCanvas.loadIntroImages();
                        GameCanvas.startSelectedStage();
                        return;
                    }
                    GameCanvas.showExitBuyMsg = true;
                    GameCanvas.showSoftLabels("buybutton", "back");
                    return;
                }
                return;
            case 2:
                if (selected == 0) {
                    // Also flips soundLevel, as left and right do, and resets the soft keys.
                    GameCanvas.soundLevel = GameCanvas.soundLevel == 0 ? 1 : 0;
                    GameCanvas.showSoftLabels("ok", "back");
                    return;
                }
                return;
            case 4:
                // Menu 4 confirms the exit.
                GameCanvas.requestExit();
                return;
            case 6:
                Music.play((byte)0);
                // In the non-full build the exit screen shows the buy prompt with buy and exit
                // soft keys; the full build blanks them.
                if (!GameCanvas.F_VERSION_GAME) {
                    GameCanvas.showExitBuyMsg = true;
                    GameCanvas.showSoftLabels("buybutton", "exit");
                } else {
                    GameCanvas.showSoftLabels("blank", "blank");
                }
                GameCanvas.showExitScreen();
                return;
        }
    }

    public final void onClearKey() {
        new StringBuffer().append("doKEY_CLR() menuID : ").append(menuId).toString();
        switch (menuId) {
            // Back on the main list opens menu 6, the yes/no page.
            case 0:
                setMenu((byte)6);
                selected = 0;
                return;
            case 2:
                // Leaving menu 2 saves state under "kb_save" before returning to the main list.
                GameCanvas.saveState("kb_save");
                break;
        }
        // With the buy message up on menu 1, back only dismisses the message and stays on menu 1.
        if (menuId == 1 && GameCanvas.showExitBuyMsg && !GameCanvas.F_VERSION_GAME) {
            GameCanvas.showExitBuyMsg = false;
            GameCanvas.showSoftLabels("ok", "back");
        } else {
            // computeBackTarget runs before setMenu changes menuId and returns 0, so the main list
            // opens with the entry that led here highlighted; from menu 3 that is entry 2.
            setMenu(computeBackTarget());
            selected = backTarget;
            GameCanvas.showSoftLabels("ok", "exit");
        }
    }

    private static void setScript(int scriptIdx) {
        new StringBuffer().append("setScript(").append(scriptIdx).append(")").toString();
        readScript(scriptIdx);
    }

    private static void readScript(int scriptIdx) {
        new StringBuffer().append("readScriptFromFile(").append(scriptIdx).append(")").toString();
        String msgText = null;
        textWidth = (GameCanvas.GAME_WIDTH - GameCanvas.GAME_WIDTH / 4);
        textOffset = -4;
        // Menu 5 shows header 5 and the version text from string 50; on screens 176 or more wide,
        // a sixth of the width becomes a right shift, so 132 splits into an offset of 22 and a
        // width of 110.
        if (menuId == 5 && scriptIdx == 6) {
            header = Strings.getString(5);
            String title = Strings.getString(50);
            msgText = Draw.replaceText(title, "(X)", GameCanvas.appVersion);
            if (GameCanvas.GAME_WIDTH >= 176) {
                textOffset = textWidth / 6;
                textWidth -= textOffset;
            }
        } else {
            // Pages use string pairs: page i takes its header from 13 + 2i and its body from 14 +
            // 2i, so page 2 uses 17 and 18.
            header = Strings.getString(13 + scriptIdx * 2).toUpperCase();
            msgText = Strings.getString(14 + scriptIdx * 2);
            if (GameCanvas.showPopMoreGame) {
                header = Draw.replaceText(header, "(XX)",
                        GameCanvas.F_VERSION_GAME ? GameCanvas.buyLabel : Strings.getString(58));
                msgText = Draw.replaceText(msgText, "(XX)",
                        GameCanvas.F_VERSION_GAME ? Strings.getString(61) : Strings.getString(62));
            }
            // Every "XXX" in the body becomes buyLabel.
            msgText = Draw.replaceText(msgText, "XXX", GameCanvas.buyLabel);
        }
        lineHeight = Draw.getFontHeight((byte) 0);
        // Wrapping resets the scroll so the new text starts at its first line.
        lines = Draw.wrapText(msgText, textWidth, (byte) 0);
        scrollPos = 0;
        totalLines = Draw.getLineCount(lines);
        System.gc();
    }

    public static final void setMenu(byte menu) {
        // initMenuLayout must see the new menuId, since it indexes the count table with it.
        menuId = menu;
        initMenuLayout();
        switch (menuId) {
            case 1: GameCanvas.showSoftLabels("ok", "back"); return;
            case 2: GameCanvas.showSoftLabels("ok", "back"); return;
            case 3: GameCanvas.showSoftLabels("blank", "back"); return;
            case 4: GameCanvas.showSoftLabels("yes", "no"); return;
            case 5: GameCanvas.showSoftLabels("blank", "back"); return;
            case 6: GameCanvas.showSoftLabels("yes", "no"); return;
            default: break;
        }
        // Ids outside 1 to 6 fall through; only 0 also resets topBarOffset.
        if (menuId == 0) {
            GameCanvas.topBarOffset = 0;
        }
    }

    public static final void initMenuLayout() {
        new StringBuffer().append("setMenuStuff()").append(menuId).toString();
        itemOffset = 0;
        // Item counts indexed by menuId; the main list counts its labels, and pages with 0 draw
        // through showMenuPage.
        byte[] itemCounts = {
            (byte) GameCanvas.mainLabels.length, 3, 1, 0, 0,
            0, 0, 6, 0, 3, 0
        };
        // For menu 2, itemOffset is mainLabels.length + 3 and itemCount is 1.
        for (byte i = 0; i < menuId; i++) {
            itemOffset += itemCounts[i];
        }
        itemCount = itemCounts[menuId];
        switch (menuId) {
            // Text pages load their text here so drawScrollFrame has lines and lineHeight before
            // it draws.
            case 5:
                scrollPos = 0;
                setScript(6);
                return;
            case 3:
                scriptIndex = 0;
                scrollPos = 0;
                setScript(scriptIndex);
                return;
            default:
                return;
        }
    }

    private byte computeDefaultSelection() {
        byte sel = 0;
        if (menuId == 0) {
            // Main entry s opens menu s + 1, but when showPopMoreGame is false, entries from 3 up
            // open s + 2, skipping menu 4.
            if (!GameCanvas.showPopMoreGame && selected >= 3) {
                sel = (byte)(selected + 2);
            } else {
                sel = (byte)(selected + 1);
            }
        } else if (menuId == 1) {
            sel = (byte)(selected + 6);
        }
        return sel;
    }

    public static final byte computeBackTarget() {
        if (menuId <= 6) {
            backTarget = (byte)(menuId - 1);
        }
        // This reverses computeDefaultSelection: when showPopMoreGame is false, menu 5 gives back
        // entry 3 and menu 6 gives entry 4.
        if (!GameCanvas.showPopMoreGame && (menuId == 5 || menuId == 6)) {
            backTarget--;
        }
        // The return value is the menu id to switch to, always the main list.
        return 0;
    }
}
