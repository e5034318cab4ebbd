/*
 * Reaches the purchase prompt and checks its soft-key labels. It then waits past two energy delays
 * of state ticks and confirms the energy has not changed and the stage index is 1. Finally it
 * presses select and expects the MIDlet to end with the buy URL requested.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 5: in the demo the gate of stage 1 shows the purchase prompt, energy paused; select buys and ends. */
public class TrialEndBuyTest extends StageTestBase {
    @Test
    public void promptKeepsTheEnergyAndSelectOpensTheStore() throws Exception {
        toPurchasePrompt();
        assertEquals("* Buy", GameCanvas.STR_SK_OK);
        assertEquals("Exit #", GameCanvas.STR_SK_CANCEL);
        int energy = Ball.energy;
        // The target tick lies two energy delays ahead of the current one, so the unchanged-energy
        // check covers more than one full delay.
        final int tick = GameCanvas.stateTick + 2 * Ball.energyDelay;
        waitFor(new Condition() {
            public boolean holds() {
                return GameCanvas.stateTick > tick;
            }
        }, 30000);
        assertEquals(energy, Ball.energy);
        assertEquals(1, MenuScreen.stageIndex);
        key(SELECT);
        waitFor(new Condition() {
            public boolean holds() {
                return org.microemu.MIDletBridge.getCurrentMIDlet() != Rolling.midlet;
            }
        }, 6000);
        assertEquals("http://localhost/rolling/buy", GameCanvas.platformRequestURL);
    }
}
