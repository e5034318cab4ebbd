/*
 * Tests the rules under play, using full stage loads and direct calls. Every stage's data must
 * decode to its end, and a stage must read the same from a stream that returns at most 512 bytes
 * per read. Floor chunks must decode as little-endian shorts with derived flipped rows. The
 * remaining tests cover floor 1 reached by jumping up through it, checkRange, energy clamping in
 * adjustLife, and restoring taken tiles. The @Before reaches the main menu once per class run.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The rules under play: stage and floor decoding, one-way floors, checkRange, adjustLife, taken tiles. */
public class PlayRulesTest extends StageTestBase {
    private static boolean started;

    @Before
    public void atMainMenu() throws Exception {
        if (!started) {
            toMainMenu();
            started = true;
        }
    }

    @Test
    public void everyStageDecodesToTheEndOfItsData() throws Exception {
        // byteBufferIdx is private; after a load it gives how far the decoder read into the
        // section.
        java.lang.reflect.Field read = GameCanvas.class.getDeclaredField("byteBufferIdx");
        read.setAccessible(true);
        String enemies = ",0,1,3,4,5,6,7,8,10,11,14,17,20,28,29,";
        for (int k = 0; k < 9; k++) {
            startStage(k);
            byte[] s = GameCanvas.loadMapSection(k);
            // The first two bytes form a little-endian length that must equal objectTableLenMax;
            // for example, bytes 0x2C and 0x01 give 0x012C = 300.
            assertEquals(s[0] & 0xff | (s[1] & 0xff) << 8, GameCanvas.objectTableLenMax);
            // Every byte past the read position must be zero padding, which shows that all real
            // data was consumed.
            for (int i = read.getInt(null); i < s.length; i++) {
                assertEquals("stage " + k + ": padding byte " + i, 0, s[i]);
            }
            for (int c = 0; c < GameCanvas.objectTableLenMax; c++) {
                int code = GameCanvas.mapObject[c];
                // Each column code must be in -1..6, 200..205, 300 or 301, or be 100 plus a number
                // in enemies. The commas around each number stop 1 from matching 10 or 11.
                assertTrue("stage " + k + " column " + c, code >= -1 && code <= 6 || code >= 200 && code <= 205
                        || code == 300 || code == 301 || enemies.indexOf("," + (code - 100) + ",") >= 0);
            }
        }
    }

    @Test
    public void aStageIsReadWholeFromAResourceThatGivesAFewBytesARead() throws Exception {
        // A copy of GameCanvas whose resources come 512 bytes a read, as a phone's stream may.
        ClassLoader few = new java.net.URLClassLoader(
                new java.net.URL[] {GameCanvas.class.getProtectionDomain().getCodeSource().getLocation()}) {
            // GameCanvas is defined by this loader itself rather than by its parent, so its
            // resource reads go through the throttled stream below; other classes still come from
            // the parent.
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                Class<?> c = name.equals("GameCanvas") ? findLoadedClass(name) : super.loadClass(name, resolve);
                return c != null ? c : findClass(name);
            }

            public java.io.InputStream getResourceAsStream(String name) {
                return new java.io.FilterInputStream(super.getResourceAsStream(name)) {
                    public int read(byte[] b, int off, int len) throws java.io.IOException {
                        // Each bulk read is capped at 512 bytes, so the copy's loadMapSection must
                        // keep reading until it has every byte in order to match the normal class.
                        return super.read(b, off, Math.min(len, 512));
                    }
                };
            }
        };
        Class<?> canvas = few.loadClass("GameCanvas");
        // Unsafe allocates a GameCanvas of the copy without running a constructor, so the copy's
        // static instance is non-null without starting a canvas.
        java.lang.reflect.Field unsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        canvas.getField("instance").set(null, ((sun.misc.Unsafe) unsafe.get(null)).allocateInstance(canvas));
        for (int k = 0; k < 9; k++) {
            // Each of the nine stage sections must be identical, byte for byte, from both classes.
            assertArrayEquals(GameCanvas.loadMapSection(k),
                    (byte[]) canvas.getMethod("loadMapSection", int.class).invoke(null, k));
        }
    }

    @Test
    public void floorChunksDecodeLittleEndianAndFlip() throws Exception {
        byte[] p = GameCanvas.loadResource("/pattern.pat");
        GameCanvas.fileMap = p;
        boolean mirrored = false;
        // at is chunk id's byte offset in the pattern file and advances by each chunk's size;
        // zero-size chunks are skipped.
        for (int id = 0, at = 0; id < GameCanvas.mapChunkSizes.length; at += GameCanvas.mapChunkSizes[id++]) {
            if (GameCanvas.mapChunkSizes[id] > 0) {
                GameCanvas.makeMap(id);
                int w = GameCanvas.mapWidth, h = GameCanvas.MAP_HEIGHT;
                // A chunk is 4 header bytes plus 2 bytes per column.
                assertEquals(GameCanvas.mapChunkSizes[id], 4 + 2 * w);
                for (int i = 0; i < w; i++) {
                    int v = GameCanvas.getMapData(i, 0), m = GameCanvas.getMapData(w - 1 - i, 0);
                    // Row 0 is the short at offset 4 + 2i, built from a masked low byte and a
                    // signed high byte; for example, bytes 0x10 and 0x00 give 16. Row 1 is
                    // MAP_HEIGHT minus row 0, row 2 is row 0 reversed, and row 3 is MAP_HEIGHT
                    // minus row 2.
                    assertEquals((short) (p[at + 4 + 2 * i] & 0xff | p[at + 5 + 2 * i] << 8), v);
                    assertEquals(h - v, GameCanvas.getMapData(i, 1));
                    assertEquals(m, GameCanvas.getMapData(i, 2));
                    assertEquals(h - m, GameCanvas.getMapData(i, 3));
                    mirrored |= v != m;
                }
            }
        }
        // At least one chunk must be asymmetric; otherwise the mirror checks would pass trivially.
        assertTrue(mirrored);
        GameCanvas.fileMap = null;
    }

    @Test
    public void floorOneIsPassedFromBelowAndItsEndDropsTheBallToFloorZero() throws Exception {
        startStage(0);
        int c = 0;
        // Finds the first column where floor 1 exists; the ball is then dropped 4 columns past it
        // on floor 0.
        while (GameCanvas.map[1][c] == Ball.NO_FLOOR) {
            c++;
        }
        place(c + 4, 0);
        // Two FIREs carry the ball up through floor 1 so that it lands on top, with y equal to the
        // surface minus 8. LEFT then rolls it off the floor's start and back down to floor 0.
        key(FIRE);
        key(FIRE);
        waitFor(() -> Ball.groundIndex == 1, 5000);
        assertEquals(surface(1, c + 4) - 8, Ball.y);
        key(LEFT);
        waitFor(() -> Ball.groundIndex == 0, 5000);
    }

    @Test
    public void checkRangeCountsTouchingInEitherOrder() {
        // The ranges start..start+length must overlap, and a shared endpoint counts: 10 + 5 = 15
        // meets 15, while 10 + 4 = 14 falls short. Swapping the arguments gives the same result.
        assertTrue(GameCanvas.checkRange(10, 5, 15, 3));
        assertTrue(GameCanvas.checkRange(15, 3, 10, 5));
        assertFalse(GameCanvas.checkRange(10, 4, 15, 3));
        assertFalse(GameCanvas.checkRange(15, 3, 10, 4));
        assertTrue(GameCanvas.checkRange(50, 1, 0, 100));
    }

    @Test
    public void adjustLifeStaysWithinZeroAndSeventeen() throws Exception {
        startStage(0);
        key(BACK);
        // In the pause menu nothing else changes energy, so each value checked comes from
        // adjustLife alone.
        waitState(3); // neither the game loop nor the top bar change the energy now
        // 17 is the cap, and -16 leaves 1 with the crash check still true. -5 clamps at 0 and
        // returns false, after which the crash check is false. While Ball.active is false,
        // adjustLife changes nothing and returns false.
        assertTrue(GameCanvas.adjustLife(5));
        assertEquals(17, Ball.energy);
        assertTrue(GameCanvas.adjustLife(-16));
        assertTrue(GameCanvas.checkCrashWithRange(0, 10, 5, 10));
        assertFalse(GameCanvas.adjustLife(-5));
        assertEquals(0, Ball.energy);
        assertFalse(GameCanvas.checkCrashWithRange(0, 10, 5, 10));
        Ball.active = false;
        assertFalse(GameCanvas.adjustLife(17));
        assertEquals(0, Ball.energy);
        Ball.active = true;
    }

    @Test
    public void takenTilesComeBackAndEmptySlotsStayEmpty() throws Exception {
        startStage(0);
        synchronized (GameCanvas.instance) {
            // Holding the canvas lock keeps the checks between two frames. Each nonnegative code
            // is pushed below -255, restoreTiles must bring back the exact array, and negative
            // slots stay as they were.
            short[] before = (short[]) GameCanvas.mapObject.clone();
            for (int c = 0; c < before.length; c++) {
                if (before[c] >= 0) {
                    GameCanvas.shiftTile(c);
                    assertTrue(GameCanvas.mapObject[c] < -255);
                }
            }
            GameCanvas.restoreTiles();
            assertArrayEquals(before, GameCanvas.mapObject);
        }
    }
}
