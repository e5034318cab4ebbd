/*
 * Follows start-up from state -30 through the sound question (-10) and the title to the main menu.
 * The question must appear at least 1.9 seconds after the start, SELECT answers yes with
 * soundLevel 1, and RIGHT leads to menu 0 in state 2 labelled "* OK" and "Exit #".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 1 and 3: logo, sound question (yes), title, main menu with its soft-key labels. */
public class StartTest extends GameTestBase {
    @Test
    public void startShowsLogoSoundQuestionTitleAndMenu() throws Exception {
        long start = System.currentTimeMillis();
        assertEquals(-30, GameCanvas.gameState);
        waitState(-10);
        assertTrue(System.currentTimeMillis() - start >= 1900);
        assertEquals("* Yes", GameCanvas.STR_SK_OK);
        assertEquals("No #", GameCanvas.STR_SK_CANCEL);
        key(SELECT);
        waitState(0);
        assertEquals(1, GameCanvas.soundLevel);
        key(RIGHT);
        waitState(2);
        assertEquals(0, MenuScreen.menuId);
        assertEquals("* OK", GameCanvas.STR_SK_OK);
        assertEquals("Exit #", GameCanvas.STR_SK_CANCEL);
    }
}
