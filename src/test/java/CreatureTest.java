/*
 * Checks SteeringAgent creatures against the resource-17 tables and against the target that
 * GameCanvas places from the camera. Before each test the game loop is paused and the target is
 * put at heading 90, 20480 units out, so every test starts from the same target. The tests then
 * drive the creatures by calling updateAI directly. The private state field is read through
 * reflection, so a test can follow the states a creature passes through.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import org.junit.Before;
import org.junit.Test;

public class CreatureTest {
    // The kind table of each type, as SteeringAgent's constructor picks it.
    private static final int[] KINDS = {0, 15, 2, 1, 14, 3, 16, 8};

    @Before
    public void aimAtTheRing() {
        // Pauses the game loop so that a running tick cannot move the target or the shared agents
        // while a test runs.
        GameTest.quiet();
        GameCanvas.cameraX = 360;
        GameCanvas.cameraY = -80;
        // cameraX 360 of wrapWidth 1440 gives heading 360 * 360 / 1440 = 90, and cameraY -80 gives
        // 80 << 8 = 20480 out, so targetX is 0 and targetY is 20480.
        GameCanvas.updateTarget();
    }

    private static int state(SteeringAgent agent) throws Exception {
        // state is private, so it is read through reflection rather than through an accessor.
        Field state = SteeringAgent.class.getDeclaredField("state");
        state.setAccessible(true);
        return state.getInt(agent);
    }

    private static void assertBetween(int low, int high, int value) {
        // The failure message shows both bounds and the value, for example "5000 <= 41000 <=
        // 40000".
        assertTrue(low + " <= " + value + " <= " + high, low <= value && value <= high);
    }

    @Test
    public void eachTypeSpawnsOnTheRingWithStatsFromItsTables() {
        for (int type = 0; type < 8; ++type) {
            // KINDS maps the type to its kind table. Row 0 of that table holds, in columns 0 to 2,
            // the rows of tables 9, 10 and 11 to use, and in column 6 the sensor range.
            SteeringAgent agent = new SteeringAgent(type, 0, false);
            assertBetween(5000, 40000, agent.distance);
            // A tolerance of 2 allows for rounding between the stored distance and the position
            // worked out from it.
            assertEquals(agent.distance, GameCanvas.vectorLength(agent.posX, agent.posY), 2);
            int kind = KINDS[type];
            int row = GameCanvas.readInt(17, kind, 0, 0);
            // In table 9, columns 1 and 0 bound maxSpeed from below and above, columns 6 and 5
            // bound turnRate, and columns 3 and 2 bound acceleration.
            assertBetween(GameCanvas.readInt(17, 9, row, 1), GameCanvas.readInt(17, 9, row, 0), agent.maxSpeed);
            assertBetween(GameCanvas.readInt(17, 9, row, 6), GameCanvas.readInt(17, 9, row, 5), agent.turnRate);
            assertBetween(GameCanvas.readInt(17, 9, row, 3), GameCanvas.readInt(17, 9, row, 2), agent.acceleration);
            row = GameCanvas.readInt(17, kind, 0, 1);
            assertBetween(GameCanvas.readInt(17, 10, row, 1), GameCanvas.readInt(17, 10, row, 0), agent.height);
            row = GameCanvas.readInt(17, kind, 0, 2);
            assertEquals(GameCanvas.readInt(17, 11, row, 3), agent.tier);
            assertEquals(GameCanvas.readInt(17, 11, row, 1), agent.size);
            assertEquals(GameCanvas.readInt(17, kind, 0, 6), agent.sensorRange);
        }
    }

    @Test
    public void aCreatureComesTakesHoldsBreaksAwayAndWandersAgain() throws Exception {
        SteeringAgent agent = new SteeringAgent(0, 0, false);
        // 1500 units beyond the target's 20480, on the target's own heading 90.
        agent.setPolar(20480 + 1500, 90);
        // The record starts with state 2, the state the test expects first, and each change of
        // state is appended after a comma.
        StringBuffer states = new StringBuffer("2");
        int last = 2;
        for (int step = 0; step < 400; ++step) {
            agent.updateAI();
            if (state(agent) != last) {
                last = state(agent);
                states.append(",").append(last);
                if (last == 5) {
                    // Holding, it sits on the target at the target's height.
                    assertTrue(agent.isFleeing());
                    assertEquals(GameCanvas.targetX, agent.posX);
                    assertEquals(GameCanvas.targetHeight, agent.height);
                }
            }
        }
        // The expected path is to wander (2), come (3), take and hold (5), break away (4), and
        // wander again (2), with no other state in between.
        assertEquals("2,3,5,4,2", states.toString());
    }

    @Test
    public void anAlertedCreatureFightsSwaysAndIsBroughtIn() throws Exception {
        SteeringAgent agent = new SteeringAgent(3, 0, false);
        agent.setPolar(20000, 90);
        // Alerted at once, the creature is expected to stay in state 6 on every step that follows.
        agent.setAlerted(true);
        boolean calm = false;
        for (int step = 0; step < 300; ++step) {
            agent.updateAI();
            assertEquals(6, state(agent));
            // While it fights, its heading may sway only within 40 degrees either side of 90.
            assertBetween(50, 130, agent.heading);
            assertEquals(GameCanvas.targetHeight, agent.height);
            // calm becomes true on the first step that finds the creature not resting, and stays
            // true after that.
            calm |= !agent.isResting();
        }
        assertTrue("rests end in calm moments", calm);
        agent.setAlerted(false);
        // One step after the alert is cleared, the creature is expected in state 9 and already at
        // distance 0.
        agent.updateAI();
        assertEquals(9, state(agent));
        assertEquals(0, agent.distance);
    }

    @Test
    public void sensingTheTarget() {
        // Type 3 has the tier that matches keenTier and senses from further; type 0 does not.
        SteeringAgent keen = new SteeringAgent(3, 0, false);
        SteeringAgent plain = new SteeringAgent(0, 0, false);
        // Both creatures sit 5000 beyond the target and 1000 above it, and only the keen one
        // senses it from there.
        keen.setPolar(20480 + 5000, 90);
        plain.setPolar(20480 + 5000, 90);
        keen.height = plain.height = GameCanvas.targetHeight + 1000;
        assertTrue(keen.canSeeTarget());
        assertFalse(plain.canSeeTarget());
        // Nearer, at 2000 out, a height of 1000 above still hides the target from the plain
        // creature. At 499 above it senses the target.
        plain.setPolar(20480 + 2000, 90);
        assertFalse(plain.canSeeTarget());
        plain.height = GameCanvas.targetHeight + 499;
        assertTrue(plain.canSeeTarget());
        // At 499 above, a height limit of 500 passes and 499 fails, so the height check allows
        // equality.
        assertTrue(plain.isTargetInRange(2500, 500));
        assertFalse(plain.isTargetInRange(2500, 499));

        // 2499 along x alone lies inside radius 2500, but adding 100 along y makes the length
        // sqrt(2499² + 100²) ≈ 2501, which is outside.
        plain.posX = GameCanvas.targetX + 2499;
        plain.posY = GameCanvas.targetY;
        assertTrue(plain.isWithinRadius(2500));
        plain.posY = GameCanvas.targetY + 100;
        assertFalse(plain.isWithinRadius(2500));
        plain.posX = GameCanvas.targetX;
        int height = GameCanvas.targetHeight;
        // A targetHeight of -1 means no target. The finally block puts back 1000, so later tests
        // see the usual target.
        GameCanvas.targetHeight = -1;
        try {
            assertFalse("no target, nothing in range", plain.isWithinRadius(2500));
        } finally {
            GameCanvas.targetHeight = height;
        }
    }
}
