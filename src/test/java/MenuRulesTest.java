/*
 * Checks the rules the menu tests depend on by calling GameCanvas, MenuScreen and Draw directly
 * instead of pressing keys. The rules covered are the save-record round trip, soft-key label
 * choice, menu 5's back target, text wrapping, and token replacement. Only the first test reaches
 * the main menu; the rest work on static state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The rules the menu jobs rest on: the record, soft-key labels, back targets, wrapping, tokens. */
public class MenuRulesTest extends GameTestBase {
    @Test
    public void recordRoundTripKeepsEveryField() throws Exception {
        // Each saved field gets a marked value, is saved, and is then overwritten, so only the
        // load can bring the marked values back.
        toMainMenu();
        GameCanvas.SOUND_PLAY = true;
        Ball.savedProgress = 66;
        Ball.savedRecord = 123;
        GameCanvas.soundLevel = 0;
        GameCanvas.frameDelay = 3;
        GameCanvas.unlockedItems[2] = true;
        assertTrue(GameCanvas.saveState("kb_save"));
        GameCanvas.SOUND_PLAY = false;
        Ball.savedProgress = 0;
        Ball.savedRecord = 0;
        GameCanvas.soundLevel = 1;
        GameCanvas.frameDelay = 5;
        GameCanvas.unlockedItems[2] = false;
        assertTrue(GameCanvas.loadState("kb_save"));
        assertTrue(GameCanvas.SOUND_PLAY);
        assertEquals(66, Ball.savedProgress);
        assertEquals(123, Ball.savedRecord);
        assertEquals(0, GameCanvas.soundLevel);
        assertEquals(3, GameCanvas.frameDelay);
        assertTrue(GameCanvas.unlockedItems[2]);
        // loadState returns false for a store that does not exist.
        assertFalse(GameCanvas.loadState("no_such_store"));
    }

    @Test
    public void softKeyLabels() {
        // The words "ok", "back", "pause" and "blank" map to "* OK", "Back #", "Pause #" and an
        // empty label.
        GameCanvas.showSoftLabels("ok", "back");
        assertEquals("* OK", GameCanvas.STR_SK_OK);
        assertEquals("Back #", GameCanvas.STR_SK_CANCEL);
        GameCanvas.showSoftLabels("blank", "pause");
        assertEquals("", GameCanvas.STR_SK_OK);
        assertEquals("Pause #", GameCanvas.STR_SK_CANCEL);
        // Labels are picked by reference: any other string leaves the label as it was.
        GameCanvas.showSoftLabels(new String("ok"), "blank");
        assertEquals("", GameCanvas.STR_SK_OK);
        assertEquals("", GameCanvas.STR_SK_CANCEL);
    }

    @Test
    public void backTargetsFollowTheBuyEntry() {
        byte menu = MenuScreen.menuId;
        // With menu 5 current, the back target is 4 while showPopMoreGame is true and 3 while it
        // is false; menuId and the flag are put back afterwards.
        MenuScreen.menuId = 5;
        MenuScreen.computeBackTarget();
        assertEquals(4, MenuScreen.backTarget);
        GameCanvas.showPopMoreGame = false;
        MenuScreen.computeBackTarget();
        assertEquals(3, MenuScreen.backTarget);
        GameCanvas.showPopMoreGame = true;
        MenuScreen.menuId = menu;
    }

    @Test
    public void wrapFitsTheWidthAndTokensAreAllReplaced() {
        // Wraps the text at 60 pixels in font 0; each trimmed line must fit within that width, and
        // the newline forces "eleven" onto the last line by itself.
        Vector lines = Draw.wrapText("one two three four five six seven eight nine ten\neleven", 60, (byte) 0);
        assertTrue(lines.size() >= 3);
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            assertTrue(line, FontManager.getInstance().getFont(0).stringWidth(line.trim()) <= 60);
        }
        assertEquals("eleven", lines.lastElement());
        // replaceText replaces every occurrence of the token and leaves text without it unchanged.
        // extractField returns the text after the marker, or "" when the marker is missing.
        assertEquals("v 2 and 2", Draw.replaceText("v (X) and (X)", "(X)", "2"));
        assertEquals("none", Draw.replaceText("none", "(X)", "2"));
        assertEquals("field", Draw.extractField("text $field", "$", 0));
        assertEquals("", Draw.extractField("text", "$", 0));
    }
}
