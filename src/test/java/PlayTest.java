/*
 * Plays stage 0 with key presses and compares the ball's position with floor heights from
 * surface(). Methods run in name order, so the first test goes through the menus and starts the
 * game, and later tests restart stage 0 directly. roll waits until the ball stops and checks that
 * it rests on its floor; trackTop records the smallest y seen while waiting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1 to 3: stage 0 loads through the menus; the ball rolls along the floors and jumps. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends StageTestBase {
    /**
     * Smaller y is higher on screen, so this holds the peak of a jump.
     */
    private static int top;

    /** Presses a direction, then waits until the ball rests on its floor. */
    static void roll(int key, int presses) throws Exception {
        for (int i = 0; i < presses; i++) {
            key(key);
        }
        // velocityX 0 means the ball has stopped, and its y must then be its floor's surface minus
        // 8.
        waitFor(() -> Ball.velocityX == 0, 10000);
        assertEquals(surface(Ball.groundIndex, Ball.x) - 8, Ball.y);
    }

    static void trackTop(Condition until) throws Exception {
        waitFor(() -> {
            top = Math.min(top, Ball.y);
            return until.holds();
        }, 5000);
    }

    @Test
    public void aLoadingScreenThenStageZeroWithTopBarAndPauseLabel() throws Exception {
        toMainMenu();
        key(SELECT);
        // Selects world 0 in the world menu by calling keyPressed directly, then waits for loading
        // state 99 and then for play in state 1.
        GameCanvas.instance.keyPressed(SELECT);
        waitFor(() -> GameCanvas.gameState == 99 && GameCanvas.showLoading, 5000);
        waitFor(() -> GameCanvas.gameState == 1 && Ball.groundIndex == 0, 15000);
        assertEquals(0, MenuScreen.stageIndex);
        assertEquals(Ball.START_X, Ball.x);
        assertEquals(surface(0, Ball.x) - 8, Ball.y);
        assertEquals("", GameCanvas.STR_SK_OK);
        assertEquals("Pause #", GameCanvas.STR_SK_CANCEL);
        int[] coin = new int[1];
        FloatItem.icons[0].getRGB(coin, 0, 1, 0, 0, 1, 1);
        // The bar must show 17, and the pixel 43 from the right edge at y 5 must match the coin
        // icon's first pixel, with its alpha byte masked off.
        waitFor(() -> barShows(17) && pixel(GameCanvas.GAME_WIDTH - 43, 5) == (coin[0] & 0xffffff), 5000);
    }

    @Test
    public void rollingFollowsTheFloorsAndTheCameraFallsThroughAGapStopsAtTheEnds() throws Exception {
        startStage(0);
        // Rolls until the ball passes the screen width, after which mapPosX must trail the ball by
        // GAME_WIDTH_C.
        for (int i = 0; i < 40 && Ball.x < GameCanvas.GAME_WIDTH; i++) {
            key(RIGHT);
        }
        roll(RIGHT, 0);
        assertEquals(Ball.x - GameCanvas.GAME_WIDTH_C, Ball.mapPosX);
        int x = Ball.x;
        roll(LEFT, 1);
        assertTrue(Ball.x < x);
        int c = 0;
        // Finds a column where floor 1 exists both there and 80 columns further on, so rolling
        // right from c + 10 stays on floor 1.
        while (GameCanvas.map[1][c] == Ball.NO_FLOOR || GameCanvas.map[1][c + 80] == Ball.NO_FLOOR) {
            c++;
        }
        place(c + 10, 1);
        roll(RIGHT, 1);
        assertTrue(Ball.x > c + 10 && Ball.groundIndex == 1);
        int g = GameCanvas.GAME_WIDTH;
        // Finds the first column past the screen width with neither floor. Rolling in from 20
        // columns to its left drops the ball below the screen.
        while (GameCanvas.map[0][g] != Ball.NO_FLOOR || GameCanvas.map[1][g] != Ball.NO_FLOOR) {
            g++;
        }
        place(g - 20, 0);
        key(RIGHT);
        waitFor(() -> Ball.y > GameCanvas.GAME_HEIGHT, 5000);
        // end is read before the restart. At both ends the ball stops at least 8 pixels inside,
        // and the camera stays within the stage.
        int end = GameCanvas.objectTableLenMax;
        startStage(0);
        roll(LEFT, 3);
        assertTrue(Ball.x >= 8 && Ball.mapPosX == 0);
        place(end - 20, 0);
        roll(RIGHT, 3);
        assertTrue(Ball.x + 8 < end && Ball.mapPosX + GameCanvas.GAME_WIDTH < end);
    }

    @Test
    public void selectJumpsOnceMoreInTheAirAndTheBallLands() throws Exception {
        startStage(0);
        waitFor(() -> Ball.groundIndex == 0, 5000);
        int ground = Ball.y;
        top = ground;
        // After the first FIRE, a second FIRE is pressed, then a third once velocityY rises above
        // -4. jumpCount must then be 2, and the ball must have risen at least 75 pixels before
        // landing back on floor 0.
        key(SELECT); // the left soft key has no use in play
        assertEquals(0, Ball.groundIndex);
        key(FIRE);
        assertTrue(Ball.groundIndex == -1 && Ball.y < ground);
        key(FIRE);
        trackTop(() -> Ball.velocityY > -4);
        key(FIRE);
        assertEquals(2, Ball.jumpCount);
        trackTop(() -> Ball.groundIndex == 0);
        assertTrue(ground - top >= 75);
        assertEquals(surface(0, Ball.x) - 8, Ball.y);
    }
}
