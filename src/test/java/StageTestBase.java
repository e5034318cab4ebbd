import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Finding things on the loaded stage, placing the ball and rolling it with the keys. */
public abstract class StageTestBase extends GameTestBase {
    /** The first column holding map code, with a property (mapGroundIndex) up to maxProperty. */
    static int column(int code, int maxProperty) {
        // The first match in column order wins, even when a later column holds the same code with
        // a lower property.
        for (int c = 0; c < GameCanvas.objectTableLenMax; c++) {
            if (GameCanvas.mapObject[c] == code && GameCanvas.mapGroundIndex[c] <= maxProperty) {
                return c;
            }
        }
        // fail throws, so the return below is never reached; it is there only for the compiler.
        fail("no map code " + code + " on stage " + MenuScreen.stageIndex);
        return -1;
    }

    /** Drops the ball onto floor f at column x (between two frames) and waits until it lands. */
    static void place(int x, final int f) throws InterruptedException {
        // The halt and both writes happen under the lock on GameCanvas.instance, so code holding
        // that lock sees either all of them or none.
        synchronized (GameCanvas.instance) {
            Ball.halt();
            // This clears any earlier floor, so the wait below ends only on a new landing, even
            // when the ball already stood on floor f.
            Ball.groundIndex = -1;
            // The ball starts 24 px above floor f, counted up from the bottom; a floor 40 high in
            // a game 200 high gives y = 136.
            Ball.setPosition(x, GameCanvas.GAME_HEIGHT - GameCanvas.map[f][x] - 24);
        }
        waitFor(new Condition() {
            public boolean holds() {
                return Ball.groundIndex == f;
            }
        }, 5000);
    }

    static void rollRightUntil(Condition c) throws InterruptedException {
        // The condition is checked before each press, and at most 40 presses are made.
        for (int i = 0; i < 40 && !c.holds(); i++) {
            key(RIGHT);
        }
        assertTrue("rolled right in vain, ball at " + Ball.x, c.holds());
    }

    /** Rolls into the entry gate (property 0 or 1) of the stage from 30 px to its left. */
    static void enterGate() throws InterruptedException {
        // The gate column must be at least 30, or the ball is placed left of the map.
        place(column(128, 1) - 30, 0);
        rollRightUntil(new Condition() {
            public boolean holds() {
                return ObjGate.enteredGate > -1;
            }
        });
    }

    /** The demo from its start: stage 1, its gate, the purchase prompt. */
    static void toPurchasePrompt() throws InterruptedException {
        toMainMenu();
        startStage(1);
        enterGate();
        waitFor(new Condition() {
            public boolean holds() {
                return GameCanvas.showTrialEndMsg;
            }
        }, 10000);
    }

    /** Each new value of ObjGate.enteredGate, read on a thread of its own until stopped. */
    static class GateLog extends Thread {
        final StringBuffer seen = new StringBuffer();
        volatile boolean done;

        GateLog() {
            // As a daemon, a log that is never finished cannot keep the JVM running.
            setDaemon(true);
            setPriority(MAX_PRIORITY);
            start();
        }

        public void run() {
            // -2 is neither "no gate" (-1) nor a gate, so the first sample is always logged.
            int last = -2;
            while (true) {
                // done is read before the sample, so the value seen last by the waiting test is
                // logged too
                boolean stop = done;
                int v = ObjGate.enteredGate;
                if (v != last) {
                    seen.append(v).append(' ');
                    last = v;
                }
                if (stop) {
                    return;
                }
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        String finish() throws InterruptedException {
            done = true;
            join();
            // After join, every append made by the thread is visible here.
            return seen.toString().trim();
        }
    }
}
