/*
 * Plays stage 0 and drives the pause menu (state 3) and the MIDlet's hide and pause callbacks,
 * checking state, soft-key labels, sound level and ball motion. The @Before reaches the main menu
 * once per class run, then restarts stage 0 before each test and waits for the ball to rest on
 * floor 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Jobs 7 and 8: the pause menu, and hiding the MIDlet during play. */
public class PauseTest extends GameTestBase {
    private static boolean started;

    @Before
    public void playing() throws Exception {
        if (!started) {
            toMainMenu();
            started = true;
        }
        startStage(0);
        waitFor(() -> Ball.groundIndex == 0, 5000);
    }

    @Test
    public void pauseMenuContinuesTogglesSoundShowsHelpAndQuitsAfterConfirming() throws Exception {
        // BACK during play opens the pause menu, where Ball.x must stay fixed for half a second.
        // FIRE returns to state 1, and the motion from the earlier RIGHT resumes.
        key(RIGHT);
        key(BACK);
        waitState(3);
        assertEquals("* OK", GameCanvas.STR_SK_OK);
        assertEquals("Back #", GameCanvas.STR_SK_CANCEL);
        int x = Ball.x;
        Thread.sleep(500);
        assertEquals(x, Ball.x);
        key(FIRE);
        waitState(1);
        assertEquals("Pause #", GameCanvas.STR_SK_CANCEL);
        waitFor(() -> Ball.x > x, 3000);

        key(BACK);
        waitState(3);
        // The second entry toggles sound with FIRE, and RIGHT toggles it back. The third entry
        // opens help (menu 3) as a submenu, and BACK closes it without leaving state 3.
        key(DOWN);
        int sound = GameCanvas.soundLevel;
        key(FIRE);
        assertEquals(1 - sound, GameCanvas.soundLevel);
        key(RIGHT);
        assertEquals(sound, GameCanvas.soundLevel);

        key(DOWN);
        key(FIRE);
        assertTrue(GameCanvas.instance.subMenuOpen);
        assertEquals(3, MenuScreen.menuId);
        key(BACK);
        assertFalse(GameCanvas.instance.subMenuOpen);
        assertEquals(3, GameCanvas.gameState);

        // The fourth entry asks for confirmation in state 7. BACK returns to pause-menu entry 3,
        // and FIRE twice quits to the main menu in state 2.
        key(DOWN);
        key(FIRE);
        waitState(7);
        key(BACK);
        waitState(3);
        assertEquals(3, GameCanvas.optionSelected);
        key(FIRE);
        waitState(7);
        key(FIRE);
        waitState(2);
        assertEquals(0, MenuScreen.menuId);
    }

    @Test
    public void hidingShowsThePausedScreenAndAKeyResumesIntoThePauseMenu() throws Exception {
        ((Rolling) Rolling.midlet).pauseApp();
        assertTrue(GameCanvas.instance.paused);
        waitFor(() -> pixel(1, 1) == 0 && pixel(GameCanvas.GAME_WIDTH - 2, GameCanvas.GAME_HEIGHT - 2) == 0, 5000);
        int tick = GameCanvas.stateTick;
        Thread.sleep(500);
        assertEquals(tick, GameCanvas.stateTick);
        key(FIRE);
        assertFalse(GameCanvas.instance.paused);
        waitState(3);
        assertEquals(0, Ball.jumpCount);
    }

    @Test
    public void hidingMidJumpResumesIntoPlay() throws Exception {
        // FIRE starts action 5; hiding the canvas then and pressing a key resumes straight into
        // play (state 1, no pending nextState), and the ball lands on floor 0.
        key(FIRE);
        assertEquals(5, Ball.action);
        GameCanvas.instance.hideNotify();
        assertTrue(GameCanvas.instance.paused);
        key(LEFT);
        Thread.sleep(500);
        assertEquals(1, GameCanvas.gameState);
        assertEquals(-1, GameCanvas.nextState);
        waitFor(() -> Ball.groundIndex == 0, 5000);
    }
}
