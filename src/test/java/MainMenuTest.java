/*
 * Drives the main menu with key presses and checks MenuScreen's static state after each one, along
 * with the sound setting that is written to the "kb_save" record store. Every test starts at
 * main-menu entry 0: the @Before walks to the menu once per class run, then presses UP until entry
 * 0 is selected. Tests can therefore run in any order, as long as each one ends back on menu 0.
 * Private MenuScreen fields are read by reflection through field().
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** Jobs 4 to 7: main menu and back, sound menu and its record, help pages, about. */
public class MainMenuTest extends GameTestBase {
    /**
     * Static, so the walk to the main menu happens once for the whole class, while game state
     * carries over from test to test.
     */
    private static boolean started;

    @Before
    public void atMainMenu() throws Exception {
        if (!started) {
            toMainMenu();
            started = true;
        }
        assertEquals(0, MenuScreen.menuId);
        // UP moves the selection up one entry at a time, so a test that left entry k takes k
        // presses to return to 0.
        while (MenuScreen.selected != 0) {
            key(UP);
        }
    }

    /**
     * Reads a static MenuScreen field by name, private ones included; get(null) only works because
     * these fields are static.
     */
    private static Object field(String name) throws Exception {
        java.lang.reflect.Field f = MenuScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    @Test
    public void entriesWrapAndBackSelectsTheEntry() throws Exception {
        // With six entries, UP from entry 0 wraps to entry 5 and DOWN from entry 5 wraps back to
        // 0.
        assertEquals(6, GameCanvas.mainLabels.length);
        key(UP);
        assertEquals(5, MenuScreen.selected);
        key(DOWN);
        assertEquals(0, MenuScreen.selected);
        key(DOWN);
        key(DOWN);
        // Entry 2 opens menu 3, and BACK returns to menu 0 with entry 2 still selected, so leaving
        // a submenu restores the entry that opened it.
        key(SELECT);
        assertEquals(3, MenuScreen.menuId);
        key(BACK);
        assertEquals(0, MenuScreen.menuId);
        assertEquals(2, MenuScreen.selected);
        assertEquals("Exit #", GameCanvas.STR_SK_CANCEL);
        key(DOWN);
        key(DOWN);
        // Two DOWNs from entry 2 reach entry 4, which opens menu 5; BACK then lands on entry 4
        // again.
        key(SELECT);
        assertEquals(5, MenuScreen.menuId);
        key(BACK);
        assertEquals(4, MenuScreen.selected);
    }

    @Test
    public void soundToggleIsSavedAndReadBack() throws Exception {
        // Entry 1 opens menu 2, where SELECT flips soundLevel between 0 and 1 (1 - before); LEFT
        // followed by RIGHT must leave the flipped value unchanged.
        key(DOWN);
        key(SELECT);
        assertEquals(2, MenuScreen.menuId);
        int before = GameCanvas.soundLevel;
        key(SELECT);
        assertEquals(1 - before, GameCanvas.soundLevel);
        key(LEFT);
        key(RIGHT);
        assertEquals(1 - before, GameCanvas.soundLevel);
        key(BACK);
        assertEquals(1, MenuScreen.selected);
        // Record 1 is 39 bytes long, with the sound level at byte 24. Resetting soundLevel and
        // then calling loadState proves that the toggled value comes back from storage.
        RecordStore rs = RecordStore.openRecordStore("kb_save", false);
        byte[] record = rs.getRecord(1);
        rs.closeRecordStore();
        assertEquals(39, record.length);
        assertEquals(1 - before, record[24]);
        GameCanvas.soundLevel = before;
        GameCanvas.loadState("kb_save");
        assertEquals(1 - before, GameCanvas.soundLevel);
    }

    @Test
    public void helpPagesFlipAndScroll() throws Exception {
        key(DOWN);
        key(DOWN);
        key(SELECT);
        assertEquals(3, MenuScreen.menuId);
        // There are seven help pages: LEFT from page 0 wraps to page 6 and changes the shown
        // lines, and seven RIGHTs go all the way round to page 6 again.
        assertEquals(7, MenuScreen.scriptCount);
        Vector first = (Vector) field("lines");
        key(LEFT);
        assertEquals(6, ((Byte) field("scriptIndex")).intValue());
        assertNotEquals(first, field("lines"));
        for (int i = 0; i < 7; i++) {
            key(RIGHT);
        }
        assertEquals(6, ((Byte) field("scriptIndex")).intValue());
        // Flips pages until one has more lines than fit on screen; the assert gives up after seven
        // pages, so the test fails instead of looping forever.
        for (int page = 0; MenuScreen.totalLines <= MenuScreen.visibleLines; page++) {
            assertTrue("no help page is long enough to scroll", page < 7);
            key(RIGHT);
        }
        // DOWN scrolls by one line, and of the two UPs the second stops at 0 rather than going
        // below it.
        key(DOWN);
        assertEquals(1, MenuScreen.scrollPos);
        key(UP);
        key(UP);
        assertEquals(0, MenuScreen.scrollPos);
        key(BACK);
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        for (int i = 0; i < 4; i++) {
            key(DOWN);
        }
        key(SELECT);
        assertEquals(5, MenuScreen.menuId);
        // The about text is a Vector of lines whose toString must contain "1.0.0".
        assertTrue(((Vector) field("lines")).toString().indexOf("1.0.0") >= 0);
        key(BACK);
    }
}
