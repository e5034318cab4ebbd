import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: no at the start-up sound question turns sound off. */
public class SoundQuestionTest extends GameTestBase {
    @Test
    public void noTurnsSoundOff() throws Exception {
        waitState(-10);
        // BACK answers no; the main menu (state 0) then follows with sound off and music muted.
        key(BACK);
        waitState(0);
        assertEquals(0, GameCanvas.soundLevel);
        assertTrue(Music.muted);
    }
}
