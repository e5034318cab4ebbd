/*
 * Methods run in name order on one MIDlet. b depends on the gate exit that a records, and c checks
 * that a new run clears it. passGate enters the gate and waits until play resumes on the next
 * stage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1 and 2: the gate to the next stage and the retry at its exit; the gate rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GateTest extends StageTestBase {
    /** Enters the entry gate of the stage just started and waits until play goes on on the next. */
    private static String passGate(final int next) throws InterruptedException {
        // finish() turns the gate values gathered while passing into a string, which serves both
        // as the result and in the timeout message.
        GateLog log = new GateLog();
        enterGate();
        try {
            waitFor(new Condition() {
                public boolean holds() {
                    return MenuScreen.stageIndex == next && ObjGate.enteredGate == -1 && Ball.active
                            && GameCanvas.gameState == 1;
                }
            }, 30000);
        } catch (AssertionError e) {
            fail(e.getMessage() + ", gate values " + log.finish());
        }
        return log.finish();
    }

    private static void die() throws InterruptedException {
        synchronized (GameCanvas.instance) {
            // -17 empties the bar. gameOverCount reaching 10 marks the result panel, and SELECT
            // retries until it drops back to 0.
            GameCanvas.adjustLife(-17);
        }
        waitFor(new Condition() {
            public boolean holds() {
                return Ball.gameOverCount == 10;
            }
        }, 15000);
        key(SELECT);
        waitFor(new Condition() {
            public boolean holds() {
                return Ball.gameOverCount == 0;
            }
        }, 5000);
    }

    @Test
    public void a_gateLeadsToTheNextStage() throws Exception {
        toMainMenu();
        startStage(0);
        // The logged values step by 5 from 0 to 20 between two -1s. The ball then stands at the
        // exit column on floor 10.
        assertEquals("-1 0 5 10 15 20 -1", passGate(1));
        int exit = column(128, 10);
        assertEquals(10, GameCanvas.mapGroundIndex[exit]);
        assertEquals(exit, ObjGate.lastOutBallX);
        assertEquals(exit, Ball.x);
        assertEquals("", GameCanvas.STR_SK_OK);
        assertEquals("Pause #", GameCanvas.STR_SK_CANCEL);
        key(RIGHT);
        key(RIGHT);
        assertTrue(Ball.x > exit + 5);
    }

    @Test
    public void b_retryStartsAtTheLastGateExit() throws Exception {
        // In a, the ball rolled right of the exit, so dying must bring it back there.
        int exit = ObjGate.lastOutBallX;
        assertTrue(Ball.x != exit);
        die();
        assertEquals(exit, Ball.x);
        assertTrue(Ball.y >= ObjGate.lastOutBallY && Ball.y <= ObjGate.lastOutBallY + 12);
    }

    @Test
    public void c_newRunForgetsTheGate() throws Exception {
        startStage(1);
        // A fresh stage start resets lastOutBallY to -65535, so the retry falls back to START_X.
        assertEquals(-65535, ObjGate.lastOutBallY);
        key(RIGHT);
        key(RIGHT);
        die();
        assertEquals(Ball.START_X, Ball.x);
    }

    @Test
    public void d_secondGateCountsFromOne() throws Exception {
        startStage(4);
        // On the second gate the values start at 1 instead of 0.
        assertEquals("-1 1 6 11 16 21 -1", passGate(5));
        assertEquals(ObjGate.lastOutBallX, column(128, 11));
    }
}
