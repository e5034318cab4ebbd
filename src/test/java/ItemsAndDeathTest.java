/*
 * A static flag brings the MIDlet to the main menu only once, and every test then restarts stage
 * 0. rollInto finds an item level with a floor and rolls the ball into it. The tests cover coins,
 * energy refills, power-up timers, drain, death, falling and retry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Jobs 4 to 6: items, energy and death, retry and back. */
public class ItemsAndDeathTest extends StageTestBase {
    private static boolean started;

    @Before
    public void playing() throws Exception {
        if (!started) {
            toMainMenu();
            started = true;
        }
        startStage(0);
    }

    /** Rolls into the first item (code lo..hi) that rests level with a floor, from 30 px to its left. */
    static int rollInto(int lo, int hi) throws Exception {
        // The loop has no bound: stage 0 must contain a matching item. Starting at 40 keeps c - 30
        // on the map.
        for (int c = 40;; c++) {
            int code = GameCanvas.mapObject[c], at = c;
            for (int f = 0; f < 2 && code >= lo && code <= hi; f++) {
                // An item counts as level when its y lies within 12 px of the floor surface minus
                // 8. A surface at 100 accepts y from 80 to 104.
                if (GameCanvas.map[f][c - 30] != Ball.NO_FLOOR && Math.abs(surface(f, c) - 8 - GameCanvas.mapObjectY[c]) <= 12) {
                    place(c - 30, f);
                    // A taken item's code becomes its code minus 4095.
                    rollRightUntil(() -> GameCanvas.mapObject[at] == code - 4095);
                    return c;
                }
            }
        }
    }

    static void die() throws Exception {
        GameCanvas.adjustLife(-Ball.energy);
        waitFor(() -> Ball.gameOverCount == 10, 10000);
    }

    @Test
    public void coinsCountEnergyRefillsPowerUpShowsItsTimer() throws Exception {
        rollInto(200, 200);
        waitFor(() -> Ball.velocityX == 0, 10000);
        int taken = 0;
        // Taken coins are counted over the whole map, and both counters must match that count.
        for (int c = 0; c < GameCanvas.objectTableLenMax; c++) {
            taken += GameCanvas.mapObject[c] == 200 - 4095 ? 1 : 0;
        }
        assertEquals(taken, Ball.coins);
        assertEquals(taken, Ball.stageCoins);

        // Setting energy to 6 makes a refill to at least 16 visible.
        GameCanvas.adjustLife(6 - Ball.energy);
        rollInto(201, 201);
        assertTrue(Ball.energy >= 16);

        // Adding 4095 back recovers the item's code. Code 202 raises max velocity to 7, and the
        // other power-ups leave it at 5.
        int type = GameCanvas.mapObject[rollInto(202, 204)] + 4095;
        assertTrue(Ball.itemTimer > 0);
        assertEquals(type == 202 ? 7 : 5, Ball.maxVelocity);
        waitFor(() -> pixel(2, 30) == pixel(2, 8), 5000); // the timer box in the bar's colour
        // Shortening the timer to 5 makes it run out soon. The speed must then drop back to 5 and
        // the timer box lose the bar's colour.
        Ball.itemTimer = 5;
        waitFor(() -> Ball.itemTimer == 0, 5000);
        assertEquals(5, Ball.maxVelocity);
        waitFor(() -> pixel(2, 30) != pixel(2, 8), 5000);
    }

    @Test
    public void energyDrainsAndAtZeroTheBallDiesToTheResultPanel() throws Exception {
        waitFor(() -> Ball.energy < 17, 10000);
        waitFor(() -> barShows(Ball.energy), 5000);
        GameCanvas.adjustLife(1 - Ball.energy);
        waitFor(() -> Ball.gameOverCount > 0, 10000);
        assertEquals(0, Ball.energy);
        assertFalse(Ball.active);
        // FIRE during the death sequence must not skip it.
        key(FIRE);
        assertTrue(Ball.gameOverCount > 0);
        waitFor(() -> Ball.gameOverCount == 10, 10000);
        assertEquals("* Yes", GameCanvas.STR_SK_OK);
        assertEquals("No #", GameCanvas.STR_SK_CANCEL);
        int border = GameCanvas.CLOUD_PLANET_COLORS[GameCanvas.themeIndex];
        // The panel's border shows the theme's cloud colour at three heights.
        waitFor(() -> pixel(11, 40) == border && pixel(11, 110) == border && pixel(11, 180) == border, 5000);
    }

    @Test
    public void fallingOffTheMapKills() throws Exception {
        int g = GameCanvas.GAME_WIDTH;
        // This finds the first column past one screen width where neither floor exists, so the
        // ball falls off the map.
        while (GameCanvas.map[0][g] != Ball.NO_FLOOR || GameCanvas.map[1][g] != Ball.NO_FLOOR) {
            g++;
        }
        synchronized (GameCanvas.instance) {
            Ball.groundIndex = -1;
            Ball.setPosition(g + 8, 100);
        }
        waitFor(() -> Ball.gameOverCount == 10, 10000);
        assertTrue(Ball.energy > 0 && Ball.y > GameCanvas.GAME_HEIGHT + 40);
    }

    @Test
    public void retryTakesBackTheCoinsOfTheAttemptAndBackLeavesToTheMenu() throws Exception {
        // The run starts with 5 coins. After the retry the coin just taken is gone again and the
        // map has the coin back.
        Ball.coins = 5;
        int c = rollInto(200, 200);
        die();
        key(SELECT);
        waitFor(() -> Ball.active && Ball.groundIndex == 0, 10000);
        assertEquals(5, Ball.coins);
        assertEquals(200, GameCanvas.mapObject[c]);
        assertEquals(Ball.START_X, Ball.x);
        assertEquals(17, Ball.energy);
        assertEquals("Pause #", GameCanvas.STR_SK_CANCEL);
        key(RIGHT);
        assertTrue(Ball.x > Ball.START_X);
        die();
        // BACK on the result panel leaves to the main menu instead of retrying.
        key(BACK);
        waitState(2);
        assertEquals(0, MenuScreen.menuId);
        assertEquals("Exit #", GameCanvas.STR_SK_CANCEL);
    }
}
