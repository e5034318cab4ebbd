import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;

/**
 * Starts the real MIDlet once per test class (each class runs in its own JVM) in MicroEmulator,
 * headless and in-process, and drives it through GameCanvas.keyPressed as the phone's keys do.
 */
public abstract class GameTestBase {
    /**
     * The negative codes the game reads as soft keys, arrows and fire.
     */
    static final int SELECT = -6, BACK = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    @BeforeClass
    public static void startMidlet() throws Exception {
        // The phone's language; a test of the language chooser sets another one first.
        if (System.getProperty("microedition.locale") == null) {
            System.setProperty("microedition.locale", "en-US");
        }
        // The system class loader lets tests and MIDlet share the same static fields.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "Rolling.jad", "Rolling"});
        waitFor(new Condition() {
            public boolean holds() {
                return GameCanvas.instance != null;
            }
        }, 10000);
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(Condition c, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out in state " + GameCanvas.gameState);
            }
            // Polls every 20 ms. A timeout fails with the state reached.
            Thread.sleep(20);
        }
    }

    static void waitState(final int state) throws InterruptedException {
        waitFor(new Condition() {
            public boolean holds() {
                // nextState -1 means no change is pending.
                return GameCanvas.gameState == state && GameCanvas.nextState == -1;
            }
        }, 15000);
    }

    /** One key press, then time for the game loop to handle it and draw a frame. */
    static void key(int code) throws InterruptedException {
        GameCanvas.instance.keyPressed(code);
        // 300 ms gives the game loop time to handle the key and draw.
        Thread.sleep(300);
    }

    /** From the start: logo, the sound question answered yes, the title, the main menu. */
    static void toMainMenu() throws InterruptedException {
        waitState(-10);
        key(SELECT);
        waitState(0);
        key(FIRE);
        waitState(2);
        Thread.sleep(300);
        assertEquals(0, MenuScreen.menuId);
    }

    /** Starts stage k from the menu as a test may, behind the demo check. */
    static void startStage(int k) throws InterruptedException {
        // Set on both classes so the demo check passes for any stage.
        MenuScreen.stageIndex = k;
        GameCanvas.setStageIndex(k);
        waitState(1);
        waitFor(new Condition() {
            public boolean holds() {
                return Ball.active && GameCanvas.gameState == 1;
            }
        }, 15000);
    }

    /** The colour (0xRRGGBB) of pixel (x, y) of the emulated phone screen as last painted. */
    static int pixel(int x, int y) {
        javax.microedition.lcdui.Image screen = ((org.microemu.device.j2se.J2SEDeviceDisplay)
                org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** World y of the surface of floor f at column c. */
    static int surface(int f, int c) {
        // map holds a floor's height above the bottom, while y grows downward.
        return GameCanvas.GAME_HEIGHT - GameCanvas.map[f][c];
    }

    /**
     * True when the top bar shows e full energy cells, then empty ones, completely drawn (176-wide
     * screen: cells 5 px wide from x 5, 1 px apart, rows 5 to 11).
     */
    static boolean barShows(int e) {
        // x 10 is the gap between cells 0 and 1, x 7 the middle of cell 0, and x 103 the middle of
        // cell 16, the last.
        int gap = pixel(10, 8), full = pixel(7, 8), empty = pixel(7 + 16 * 6, 8);
        for (int i = 0; i < 17; i++) {
            // The middle of cell i is at x 7 + 6i, so cell 2 is at x 19.
            if (pixel(7 + i * 6, 8) != (i < e ? full : empty) || pixel(7 + i * 6, 8) == gap) {
                return false;
            }
        }
        // With all 17 cells full there is no empty colour to compare, so equal colours pass.
        return e == 17 || full != empty;
    }
}
