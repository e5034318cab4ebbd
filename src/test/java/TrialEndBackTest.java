/*
 * Reaches the purchase prompt, presses back, then checks the prompt flag clears, the running
 * MIDlet changes within ten seconds, and no platform request URL was recorded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: back on the demo's purchase prompt shows the final screen, then the MIDlet ends. */
public class TrialEndBackTest extends StageTestBase {
    @Test
    public void backShowsTheFinalScreenThenEnds() throws Exception {
        toPurchasePrompt();
        // Taken before the key press so the later check measures how long the final screen stays
        // up before the MIDlet ends.
        long start = System.currentTimeMillis();
        key(BACK);
        waitState(20);
        assertFalse(GameCanvas.showExitBuyMsg);
        waitFor(new Condition() {
            public boolean holds() {
                return org.microemu.MIDletBridge.getCurrentMIDlet() != Rolling.midlet;
            }
        }, 10000);
        assertTrue(System.currentTimeMillis() - start >= 2500);
        assertEquals("", GameCanvas.platformRequestURL);
    }
}
