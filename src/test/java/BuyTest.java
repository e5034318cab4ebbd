/*
 * From the main menu, the test checks that the fourth label is text 58. It moves down three
 * entries, opens that page (menu 4) and confirms. It then waits for the emulator to leave the
 * game's MIDlet and checks the requested URL.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 9: the buy entry's page; yes opens HO-URL-xx and ends the MIDlet. */
public class BuyTest extends GameTestBase {
    @Test
    public void buyPageOpensTheUrlAndEnds() throws Exception {
        toMainMenu();
        assertEquals(Strings.get(58), GameCanvas.mainLabels[3]);
        key(DOWN);
        key(DOWN);
        key(DOWN);
        key(SELECT);
        assertEquals(4, MenuScreen.menuId);
        // The second SELECT answers yes on the page.
        key(SELECT);
        waitFor(new Condition() {
            public boolean holds() {
                return org.microemu.MIDletBridge.getCurrentMIDlet() != Rolling.midlet;
            }
        }, 6000);
        assertEquals("http://localhost/rolling/buy", GameCanvas.platformRequestURL);
    }
}
