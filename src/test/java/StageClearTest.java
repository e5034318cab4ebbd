/*
 * Clears stages by placing the ball near the end and rolling right until state 4, then checks the
 * clear-screen text, the secret-exit flag, the progress and coin record, and the bytes of
 * "kb_save". Methods run in name order and build on each other: a saves progress 66 and record 5,
 * b checks that a lower stage keeps them, c clears stage 8, and d takes the floor-1 secret exit.
 * screenText captures the drawn strings through a Graphics that keeps only drawString output.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 3 and 4: stage clear, secret exits, the special item and the saved progress. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageClearTest extends StageTestBase {
    /** Rolls into the last 40 columns of the stage on floor f and waits for the clear screen. */
    private static void clearOnFloor(int f) throws InterruptedException {
        // Starts 60 columns before the stage end on floor f.
        place(GameCanvas.objectTableLenMax - 60, f);
        rollRightUntil(new Condition() {
            public boolean holds() {
                return GameCanvas.gameState == 4;
            }
        });
    }

    /** The texts of the screen as drawn now (between two frames), without white space. */
    private static String screenText() throws InterruptedException {
        final StringBuffer text = new StringBuffer();
        // Only drawString records anything; the other overrides do nothing, so nothing is painted.
        Graphics spy = new Graphics() {
            public void drawString(String s, int x, int y, int anchor) {
                text.append(s);
            }
            public void setClip(int x, int y, int w, int h) {}
            public void setColor(int rgb) {}
            public void setFont(Font font) {}
            public void fillRect(int x, int y, int w, int h) {}
            public void drawRect(int x, int y, int w, int h) {}
            public void drawLine(int x1, int y1, int x2, int y2) {}
            public void drawImage(Image img, int x, int y, int anchor) {}
            public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int a) {}
        };
        // Holding the canvas lock keeps the game loop out while renderState draws one frame into
        // spy.
        synchronized (GameCanvas.instance) {
            Thread.sleep(300);
            GameCanvas.instance.renderState(spy);
        }
        // White space is stripped here and in assertShown, so line wrapping cannot break a match.
        return text.toString().replaceAll("\\s", "");
    }

    private static void assertShown(String screen, String s) {
        assertTrue(s, screen.indexOf(s.replaceAll("\\s", "")) >= 0);
    }

    @Test
    public void a_specialItemOpensWorldThreeAndIsSaved() throws Exception {
        toMainMenu();
        key(SELECT);
        startStage(5);
        assertFalse(GameCanvas.unlockedItems[2]);
        // Rolls right from 40 columns before the first code 205 with property 0 until
        // unlockedItems[2] is set; coins are then set to 5 under the lock.
        place(column(205, 0) - 40, 1);
        rollRightUntil(new Condition() {
            public boolean holds() {
                return GameCanvas.unlockedItems[2];
            }
        });
        synchronized (GameCanvas.instance) {
            Ball.coins = 5;
        }
        clearOnFloor(0);
        assertShown(screenText(), Strings.get(52));
        RecordStore rs = RecordStore.openRecordStore("kb_save", false);
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        // The reads skip byte 0, read progress at offsets 1–4 (66), skip to offset 31, read the
        // record at 31–34 (5), then four item flags at 35–38 (1,0,1,0), which makes 39 bytes.
        in.skipBytes(1);
        assertEquals(66, in.readInt());
        in.skipBytes(26);
        assertEquals(5, in.readInt());
        assertEquals("1010", "" + in.readByte() + in.readByte() + in.readByte() + in.readByte());
        GameCanvas.unlockedItems[2] = false;
        GameCanvas.loadState("kb_save");
        assertTrue(GameCanvas.unlockedItems[2]);
        // SELECT leaves the clear screen for the world menu on world 1, and DOWN now reaches world
        // 2 because it is unlocked.
        key(SELECT);
        waitState(2);
        assertEquals(1, MenuScreen.selected);
        key(DOWN);
        assertEquals(2, MenuScreen.selected);
    }

    @Test
    public void b_lowerStageKeepsTheBestProgressAndRecord() throws Exception {
        startStage(2);
        clearOnFloor(0);
        assertFalse(GameCanvas.secretExitTaken);
        // Progress 33 is below the saved 66, so savedProgress and savedRecord keep the values from
        // test a.
        assertEquals(33, Ball.progress);
        assertEquals(66, Ball.savedProgress);
        assertEquals(5, Ball.savedRecord);
        key(SELECT);
        waitState(2);
        assertEquals(0, MenuScreen.selected);
    }

    @Test
    public void c_clearScreenThenWorldMenuOnTheClearedWorld() throws Exception {
        startStage(8);
        synchronized (GameCanvas.instance) {
            Ball.coins = 7;
        }
        clearOnFloor(0);
        assertFalse(GameCanvas.secretExitTaken);
        assertEquals(7, Ball.coins);
        // 7 coins beats the saved 5, so the record becomes 7; the screen shows string 44 with
        // 100%, and string 56.
        assertEquals(7, Ball.savedRecord);
        String screen = screenText();
        assertShown(screen, Strings.get(44) + " : 100%");
        assertShown(screen, Strings.get(56));
        key(SELECT);
        waitState(2);
        assertEquals(1, MenuScreen.menuId);
        // After stage 8 the world menu opens with world 2 selected.
        assertEquals(2, MenuScreen.selected);
    }

    @Test
    public void d_secretExitStartsTheNextWorld() throws Exception {
        // Covers stages 2 and 5. Clearing on floor 1 takes the secret exit, and SELECT starts the
        // next stage in state 1 with world stage/3 + 1 selected; for example, stage 5 gives 5/3 +
        // 1 = 2.
        for (int stage = 2; stage <= 5; stage += 3) {
            startStage(stage);
            clearOnFloor(1);
            assertTrue(GameCanvas.secretExitTaken);
            key(SELECT);
            waitState(1);
            assertEquals(stage + 1, MenuScreen.stageIndex);
            assertEquals(stage / 3 + 1, MenuScreen.selected);
            assertFalse(GameCanvas.secretExitTaken);
        }
    }
}
