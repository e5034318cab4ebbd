/*
 * On the main menu, BACK opens menu 6 with a Yes soft key. SELECT moves to state 20 and shows the
 * purchase prompt. BACK declines the prompt, and the game thread keeps running until the emulator
 * leaves the game's MIDlet. Declining requests no URL.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 8: exit asks first; yes shows the demo's purchase prompt, back the final screen, then the MIDlet ends. */
public class ExitTest extends GameTestBase {
    @Test
    public void exitConfirmPurchasePromptFinalScreenEnd() throws Exception {
        toMainMenu();
        key(BACK);
        assertEquals(6, MenuScreen.menuId);
        assertEquals("* Yes", GameCanvas.STR_SK_OK);
        key(SELECT);
        assertEquals(20, GameCanvas.gameState);
        assertTrue(GameCanvas.showExitBuyMsg);
        assertEquals("* Buy", GameCanvas.STR_SK_OK);
        // BACK at the prompt declines, so no page is requested before the MIDlet ends.
        key(BACK);
        assertFalse(GameCanvas.showExitBuyMsg);
        assertFalse(GameCanvas.stopThread);
        waitFor(new Condition() {
            public boolean holds() {
                return org.microemu.MIDletBridge.getCurrentMIDlet() != Rolling.midlet;
            }
        }, 6000);
        assertEquals("", GameCanvas.platformRequestURL);
    }
}
