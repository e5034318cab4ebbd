/*
 * The tests share one MIDlet, which reaches the main menu only once through a static flag; each
 * test then starts stages directly. The helpers read private state (the per-kind object lists,
 * tile, offsetX) by reflection. Others put the ball on a floor, drop it or lift the camera, then
 * poll until the game reacts. The tests cover single spawning and culling per kind, harm, stomps,
 * retry, springs, flyers, crabs and list capacity.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;

/** The thirteen kinds of map objects: spawning and culling, harm, stomps, springs, flyers, crabs. */
public class EnemiesTest extends StageTestBase {
    private static boolean started;

    @Before
    public void atMainMenu() throws Exception {
        if (!started) {
            toMainMenu();
            started = true;
        }
    }

    /** A field of o's class or a superclass, or a static one of class o. */
    static Field field(Object o, String name) {
        // Passing a Class searches its static fields. The search walks up the superclass chain and
        // the first class declaring the name wins. If none does, it fails with the field name.
        for (Class<?> k = o instanceof Class ? (Class<?>) o : o.getClass(); k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // in a superclass
            }
        }
        throw new AssertionError(name);
    }

    static Object get(Object o, String name) {
        try {
            // For a static field, Field.get ignores its argument, so passing the Class itself
            // works.
            return field(o, name).get(o);
        } catch (IllegalAccessException e) {
            throw new AssertionError(name);
        }
    }

    static int offsetX(Object o) {
        // The cast unboxes, so the field must hold an int.
        return (Integer) get(o, "offsetX");
    }

    /** The live object of kind t spawned at column c in GameCanvas's type lists, or null. */
    static GameObject one(int t, int c) {
        // The lists are indexed by map code minus 100, and a kind the stage never spawns has a
        // null list. An object is matched to its column by posX.
        GameObject[] list = ((GameObject[][]) get(GameCanvas.class, "objects"))[t];
        for (int i = 0; list != null && i < list.length; i++) {
            GameObject o = list[i];
            if (o != null && o.posX == c) {
                return o;
            }
        }
        return null;
    }

    static int top(GameObject o) {
        return o.posY + ((FrameSet) get(o, "tile")).offsetY;
    }

    /** Puts the ball on floor 0 about 50 px left of column c and waits for its object, drawn once. */
    static GameObject near(int t, int c) throws Exception {
        int x = c - 50;
        // This steps left past columns with no floor 0. For example, c = 500 starts at 450 and
        // moves left until a floor exists, so place never lands the ball in a gap.
        while (GameCanvas.map[0][x] == Ball.NO_FLOOR) {
            x--;
        }
        // This adds 17 to the energy, so the ball survives the wait even if it is hurt meanwhile.
        GameCanvas.adjustLife(17);
        place(x, 0);
        waitFor(() -> one(t, c) != null && get(one(t, c), "tile") != null, 5000);
        return one(t, c);
    }

    /** Lets the ball fall from (x, y). */
    static void drop(int x, int y) {
        // With groundIndex -1 the ball is off every floor, so after halting it falls from (x, y).
        synchronized (GameCanvas.instance) {
            Ball.halt();
            Ball.groundIndex = -1;
            Ball.setPosition(x, y);
        }
    }

    /** Lifts the ball so that the camera's top is at y. */
    static void lift(int y) throws Exception {
        // The ball is dropped a third of the screen below y, and the wait passes once the camera
        // has followed it until its top is exactly y.
        drop(Ball.x, y + GameCanvas.GAME_HEIGHT / 3);
        waitFor(() -> Ball.mapPosY == y, 5000);
    }

    static GameObject stomp(int c) throws Exception {
        GameObject o = near(0, c);
        drop(c + offsetX(o), top(o) - 20);
        // A beaten crawler's column code becomes 100 - 4095, so this wait ends when the stomp
        // lands.
        waitFor(() -> GameCanvas.mapObject[c] == 100 - 4095, 5000);
        return o;
    }

    static GameObject ride() throws Exception {
        startStage(3);
        int c = column(104, 99);
        GameObject f = near(4, c);
        drop(c + offsetX(f), top(f) - 20);
        // Flyer.carrying turns non-zero once the dropped ball lands on the flyer (kind 4).
        waitFor(() -> Flyer.carrying != 0, 5000);
        return f;
    }

    static int grab() throws Exception {
        startStage(7);
        int c = column(117, 99);
        place(c - 40, 0);
        // The ball rolls right until the crab at column c has grabbed it.
        rollRightUntil(() -> Ball.grabberIndex == c);
        return c;
    }

    @Test
    public void eachKindComesIntoViewOnceActsAndGoesWhenTheCameraLeaves() throws Exception {
        HashSet<Integer> kinds = new HashSet<>();
        // The loop scans up to nine stages and stops early once all 14 codes have been seen.
        for (int k = 0; k < 9 && kinds.size() < 14; k++) {
            startStage(k);
            for (int col = 0; col < GameCanvas.objectTableLenMax; col++) {
                int t = GameCanvas.mapObject[col] - 100, c = col;
                // It skips codes outside 100..129, gates (128) and kinds already tested, so each
                // kind is checked only at its first column.
                if (t < 0 || t > 29 || t == 28 || !kinds.add(t)) {
                    continue;
                }
                assertNull(one(t, c));
                GameObject o = near(t, c);
                // Spikes and springs stay put; shooters and turrets fire.
                String f = t == 3 || t == 29 ? null : t == 6 ? "offsetY" : t == 7 || t == 20 ? "shotX" : "offsetX";
                Object v = f == null ? null : get(o, f);
                HashSet<GameObject> seen = new HashSet<>();
                // Every object found at the column while waiting goes into the set, so a size of 1
                // proves no respawn happened in the meantime.
                waitFor(() -> {
                    seen.add(one(t, c));
                    return f == null || !v.equals(get(o, f));
                }, 8000);
                Thread.sleep(600);
                seen.add(one(t, c));
                assertEquals("kind " + t + " spawned once", 1, seen.size());
                // Sending the ball back to the start moves the camera away, and the object must
                // then be culled.
                place(Ball.START_X, 0);
                waitFor(() -> one(t, c) == null, 5000);
            }
        }
        assertEquals(14, kinds.size()); // 13 classes, the crawler with two codes
    }

    @Test
    public void touchingHarmCostsEnergyAndAtTheLastTheLifeSpikesCannotBeStomped() throws Exception {
        startStage(0);
        int c = column(103, 99);
        near(3, c);
        // moveState 2 follows touching the spikes: the ball is knocked back left, and the energy
        // drops by 3 or 4 from 17.
        rollRightUntil(() -> Ball.moveState == 2);
        assertTrue(Ball.velocityX < 0 && Ball.energy >= 13 && Ball.energy <= 14);
        // Because the adjustment is additive, this leaves 2 energy. Landing on the spikes then
        // kills the ball, and the spike column keeps its code 103 (not beaten).
        GameCanvas.adjustLife(2 - Ball.energy);
        waitFor(() -> Ball.moveState != 2, 5000);
        drop(c, top(one(3, c)) - 20);
        waitFor(() -> Ball.gameOverCount > 0, 5000);
        assertEquals(103, GameCanvas.mapObject[c]);
    }

    @Test
    public void aStompBeatsACrawlerItStopsAndItsColumnIsTaken() throws Exception {
        startStage(0);
        GameObject o = stomp(column(100, 99));
        // After the stomp the crawler must stay at this offset. Energy may fall by at most 1 in
        // 1.5 s.
        int x = offsetX(o), e = Ball.energy;
        Thread.sleep(1500);
        assertEquals(x, offsetX(o));
        assertTrue(Ball.energy >= e - 1);
    }

    @Test
    public void afterARetryTheBeatenAreBack() throws Exception {
        startStage(0);
        int c = column(100, 99);
        GameObject o = stomp(c);
        // Removing all energy kills the ball; SELECT on the result panel retries. The column must
        // be back at code 100, with a fresh object that moves again.
        GameCanvas.adjustLife(-Ball.energy);
        waitFor(() -> Ball.gameOverCount == 10, 10000);
        key(SELECT);
        waitFor(() -> Ball.active && Ball.groundIndex == 0, 10000);
        assertEquals(100, GameCanvas.mapObject[c]);
        GameObject n = near(0, c);
        assertNotSame(o, n);
        int x = offsetX(n);
        waitFor(() -> offsetX(n) != x, 5000);
    }

    @Test
    public void aSpringThrowsTheBallUpHigh() throws Exception {
        startStage(0);
        int c = column(129, 99), top = top(near(29, c));
        drop(c, top - 20);
        // The ball must rise over 100 px above the spring's top.
        waitFor(() -> Ball.y < top - 100, 5000);
    }

    @Test
    public void aFlyerCarriesTheBallAndAirPushesStopUntilItLetsGo() throws Exception {
        GameObject f = ride();
        int x = Ball.x;
        key(RIGHT);
        // While the ball is carried, a key press leaves velocityX at 0, and the ball moves only
        // with the flyer, held 8 px above its top.
        assertTrue(Flyer.carrying != 0 && Ball.x != x);
        assertEquals(0, Ball.velocityX);
        assertEquals(top(f) - 8, Ball.y);
        waitFor(() -> Flyer.carrying == 0, 10000);
        waitFor(() -> Ball.groundIndex != -1, 5000);
    }

    @Test
    public void aCrabHoldsTheBallUntilKeyPressesBreakItFree() throws Exception {
        int c = grab(), n = 1;
        Thread.sleep(1000);
        key(LEFT);
        assertEquals(c, Ball.grabberIndex);
        assertEquals(Ball.grabberX, Ball.x);
        // Up to nine more LEFT presses are allowed. Breaking free leaves the ball airborne and
        // moving left.
        while (Ball.grabberIndex != -1 && n++ < 10) {
            key(LEFT);
        }
        assertEquals(-1, Ball.grabberIndex);
        assertTrue(Ball.groundIndex == -1 && Ball.velocityX < 0);
    }

    @Test
    public void everyStageKeepsEachKindWithinTheCapacityOfItsList() throws Exception {
        for (int k = 0; k < 9; k++) {
            startStage(k);
            GameObject[][] lists = (GameObject[][]) get(GameCanvas.class, "objects");
            int n = GameCanvas.objectTableLenMax;
            for (int c = 0; c < n; c++) {
                int code = GameCanvas.mapObject[c], count = 0;
                // Equal codes are counted over GAME_WIDTH + 144 columns from c, one view plus 72
                // px on each side, which is the span where objects stay alive. The count must fit
                // that kind's list.
                for (int d = c; code >= 100 && code < 200 && d < n && d < c + GameCanvas.GAME_WIDTH + 144; d++) {
                    count += GameCanvas.mapObject[d] == code ? 1 : 0;
                }
                assertTrue("stage " + k + " column " + c, count == 0 || lists[code - 100] != null && count <= lists[code - 100].length);
            }
        }
    }

    @Test
    public void objectsGoPast72PxSidewaysAnd45PxBelowTheViewGatesOnlySideways() throws Exception {
        startStage(0);
        int c = column(100, 99), g = column(128, 1), e = g;
        GameObject o = near(0, c);
        // The camera ends at c + 72, the last position that keeps the crawler alive. One more
        // pixel (c + 73) culls it.
        place(c + 72 + GameCanvas.GAME_WIDTH_C, 0);
        Thread.sleep(400);
        assertEquals(c + 72, Ball.mapPosX);
        assertSame(o, one(0, c));
        place(c + 73 + GameCanvas.GAME_WIDTH_C, 0);
        waitFor(() -> one(0, c) == null, 5000);

        // This scans left from the gate to the nearest enemy code between 100 and 127.
        while (GameCanvas.mapObject[--e] < 100 || GameCanvas.mapObject[e] > 127) {
        }
        int t = GameCanvas.mapObject[e] - 100, at = e;
        place((e + g) / 2, 0);
        waitFor(() -> one(t, at) != null && one(28, g) != null, 5000);
        GameObject enemy = one(t, at), gate = one(28, g);
        // A camera top GAME_HEIGHT + 44 px above the enemy keeps it, while 45 px culls it. The
        // gate stays alive at both heights.
        lift(enemy.posY - GameCanvas.GAME_HEIGHT - 44);
        Thread.sleep(400);
        assertSame(enemy, one(t, at));
        lift(enemy.posY - GameCanvas.GAME_HEIGHT - 45);
        waitFor(() -> one(t, at) == null, 5000);
        assertSame(gate, one(28, g));
    }

    @Test
    public void aHeldBallIsLetGoWhenTheCrabLeavesTheViewACarriedOneWhenItDies() throws Exception {
        int c = grab();
        lift(-300);
        waitFor(() -> Ball.grabberIndex == -1, 5000);
        // After the crab leaves the view, the ball is released and grabberX reads 65535.
        assertEquals(65535, Ball.grabberX);
        assertNull(one(17, c));
        GameObject f = ride();
        // Raising holdTime stops the flyer from letting go by itself, so only the ball's death can
        // end the carry.
        field(f, "holdTime").setInt(f, 10000);
        GameCanvas.adjustLife(-Ball.energy);
        waitFor(() -> Flyer.carrying == 0 && Ball.gameOverCount > 0, 5000);
    }
}
