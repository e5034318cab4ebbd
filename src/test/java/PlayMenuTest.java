/*
 * Walks the world menu (menu 1). With only world 0 unlocked, both DOWN and UP stay on entry 0.
 * Once entry 1 is unlocked it can be reached, and selecting it shows the buy message with "* Buy",
 * which holds the selection until BACK. Selecting world 0 shows the loading screen and starts
 * stage 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 10: the world menu; locked worlds are skipped, the demo asks to buy unlocked ones, world 1 loads. */
public class PlayMenuTest extends GameTestBase {
    @Test
    public void worldMenu() throws Exception {
        toMainMenu();
        key(SELECT);
        assertEquals(1, MenuScreen.menuId);
        key(DOWN);
        assertEquals(0, MenuScreen.selected);
        key(UP);
        assertEquals(0, MenuScreen.selected);
        GameCanvas.unlockedItems[1] = true;
        key(DOWN);
        assertEquals(1, MenuScreen.selected);
        key(SELECT);
        assertTrue(GameCanvas.showExitBuyMsg);
        assertEquals("* Buy", GameCanvas.STR_SK_OK);
        key(DOWN);
        assertEquals(1, MenuScreen.selected);
        key(BACK);
        assertFalse(GameCanvas.showExitBuyMsg);
        assertEquals(1, MenuScreen.menuId);
        key(UP);
        key(SELECT);
        assertTrue(GameCanvas.showLoading);
        waitState(1);
        assertEquals(0, MenuScreen.stageIndex);
    }
}
