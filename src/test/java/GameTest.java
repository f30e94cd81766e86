/*
 * Runs the whole MIDlet under MicroEmulator's headless runner: it starts the game, paints, aims
 * and fights through key presses, then pauses, resumes and exits. All tests share the one running
 * game through GameCanvas's static fields, so the name order t1 to t4 matters: destroyApp in t4
 * must come after everything else. startGame, quiet and pixels are also used by CreatureTest and
 * SpriteTest.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// Runs the MIDlet as MicroEmulator starts it; the exit comes last, as it ends the MIDlet.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    static void startGame() throws Exception {
        if (GameCanvas.instance == null) {
            // The emulator is started only once. A later call finds instance already set and only
            // waits for the canvas.
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "GloftHUN2"});
        }
        // The emulator shows the canvas a moment after the MIDlet starts.
        for (int wait = 0; wait < 250 && (GameCanvas.instance == null || !GameCanvas.instance.isShown()); ++wait) {
            // Polls up to 250 times at 20 ms, about five seconds, and then goes on even if the
            // canvas is still not shown.
            Thread.sleep(20);
        }
    }

    // Stops the loop and waits for a tick under way to end.
    static void quiet() {
        GameCanvas.pause();
        if (GameCanvas.instance != null) {
            // run holds this same lock around tick. Entering and leaving this empty block
            // therefore returns only after any tick under way has ended, and with paused set no
            // new tick begins.
            synchronized (GameCanvas.instance) {
            }
        }
    }

    static int[] pixels(Image image) {
        int[] argb = new int[image.getWidth() * image.getHeight()];
        // getRGB fills the array row by row, so pixel (x, y) sits at y * width + x; for example 80
        // * 128 + 64 is the view's centre.
        image.getRGB(argb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return argb;
    }

    private static String snapshot() {
        StringBuffer state = new StringBuffer();
        for (int slot = 0; slot < 8; ++slot) {
            AnimatedSprite sprite = GameCanvas.sprites[slot];
            SteeringAgent agent = GameCanvas.agents[slot];
            // A released slot adds only its position and ";", so both a release and a change of
            // frame alter the string.
            state.append(agent.posX + "," + agent.posY + (sprite == null ? ";" : "," + sprite.tick + "," + sprite.frameIndex + ";"));
        }
        return state.toString();
    }

    private static void press(int action) {
        // getKeyCode turns the action back into a key code, so keyPressed's getGameAction sees the
        // same action.
        GameCanvas.instance.keyPressed(GameCanvas.instance.getKeyCode(action));
    }

    @Test
    public void t1StartShowsTheGameAndTicks() throws Exception {
        startGame();
        // resume clears paused, which an earlier quiet may have left set, and makes the canvas
        // current again.
        GameCanvas.instance.resume();
        assertSame(GameCanvas.instance, Display.getDisplay(GameCanvas.midlet).getCurrent());
        String before = snapshot();
        // 400 ms is about six ticks at 15 ticks a second.
        Thread.sleep(400);
        assertFalse("the loop moves the creatures", before.equals(snapshot()));

        // Aim at creature 0 and paint: the strip, the creature and the aim mark are on screen.
        quiet();
        // With the camera on the sprite, worldToScreenX(cameraX) = 64 and worldToScreenY(cameraY)
        // = 80, so the creature and the white aim cross both land at the view's centre.
        GameCanvas.cameraX = GameCanvas.sprites[0].posX;
        GameCanvas.cameraY = GameCanvas.sprites[0].posY;
        Image screen = Image.createImage(128, 160);
        GameCanvas.instance.paint(screen.getGraphics());
        int[] argb = pixels(screen);
        assertEquals(0xFFFFFFFF, argb[80 * 128 + 64]);
        int creature = 0;
        int strip = 0;
        for (int i = 0; i < argb.length; ++i) {
            // Counts pixels of the creature's colour within 8 pixels of the centre in each
            // direction.
            creature += argb[i] == 0xFFE04040 && Math.abs(i % 128 - 64) < 8 && Math.abs(i / 128 - 80) < 8 ? 1 : 0;
            strip += argb[i] == 0xFF303030 ? 1 : 0;
        }
        assertTrue(creature > 0);
        assertTrue(strip > 128 * 40 / 2);
        // quiet left the loop paused, so it is started again for the tests that follow.
        GameCanvas.instance.resume();
    }

    @Test
    public void t2AtanAgreesWithSineAndCosineRoundTheCircle() {
        for (int deg = 0; deg < 360; ++deg) {
            // A point 30000 out at each whole degree must come back as that same degree from
            // atan2.
            int x = 30000 * GameCanvas.cosDeg(deg) >> 14;
            int y = 30000 * GameCanvas.sin(deg) >> 14;
            assertEquals(deg, GameCanvas.atan2(x, y));
        }
        // With both coordinates 0, every error is 0 and only a strictly smaller error replaces the
        // best, so degree 0 wins.
        assertEquals(0, GameCanvas.atan2(0, 0));
    }

    @Test
    public void t3AimAndStrike() throws Exception {
        startGame();
        quiet();
        GameCanvas.cameraX = 0;
        GameCanvas.cameraY = -80;
        GameCanvas.instance.resume();
        GameCanvas.updateTarget();
        int heading = GameCanvas.atan2(GameCanvas.targetX, GameCanvas.targetY);
        int distance = GameCanvas.vectorLength(GameCanvas.targetX, GameCanvas.targetY);
        // RIGHT adds 16 to cameraX, which is 16 * 360 / 1440 = 4 degrees. UP takes 4 from cameraY,
        // which is 4 << 8 = 1024 units farther out.
        press(Canvas.RIGHT);
        press(Canvas.UP);
        GameCanvas.updateTarget();
        assertEquals((heading + 4) % 360, GameCanvas.atan2(GameCanvas.targetX, GameCanvas.targetY));
        assertEquals(distance + 1024, GameCanvas.vectorLength(GameCanvas.targetX, GameCanvas.targetY), 2);

        // Put a creature near the target: it comes and takes it, and FIRE makes it the fought one.
        quiet();
        SteeringAgent lured = GameCanvas.agents[1];
        // Places creature 1 1500 units beyond the moved target, on its heading.
        lured.setPolar(distance + 1024 + 1500, (heading + 4) % 360);
        GameCanvas.instance.resume();
        int taken = -1;
        // Waits up to 300 × 20 ms for any live creature to take the target, which it reports
        // through isFleeing.
        for (int wait = 0; taken == -1 && wait < 300; ++wait) {
            Thread.sleep(20);
            for (int slot = 0; slot < 8; ++slot) {
                if (taken == -1 && GameCanvas.sprites[slot] != null && GameCanvas.agents[slot].isFleeing()) {
                    taken = slot;
                }
            }
        }
        assertTrue("a creature takes the target", taken != -1);
        // With no fought slot, FIRE alerts the first live fleeing creature in slot order and
        // records its slot.
        press(Canvas.FIRE);
        assertEquals(taken, GameCanvas.getFoughtSlot());
        assertTrue(GameCanvas.agents[taken].isResting());

        // FIRE in a calm moment brings it to the player, and its slot is freed.
        for (int wait = 0; GameCanvas.sprites[taken] != null && wait < 300; ++wait) {
            if (GameCanvas.getFoughtSlot() == taken) {
                // keyPressed clears the alert only when the creature is not resting, so FIRE is
                // pressed repeatedly until a calm moment. Then a tick at distance 0 adds flag
                // 0x1000 and resets the fought slot, and the sprite releases itself.
                press(Canvas.FIRE);
            }
            Thread.sleep(20);
        }
        assertNull(GameCanvas.sprites[taken]);
        assertEquals(0, GameCanvas.agents[taken].distance);
        assertEquals(-1, GameCanvas.getFoughtSlot());
    }

    @Test
    public void t4PauseResumeAndExit() throws Exception {
        startGame();
        GameCanvas.midlet.pauseApp();
        // quiet after pauseApp makes sure no tick is still running when the snapshot is taken.
        quiet();
        String paused = snapshot();
        Thread.sleep(300);
        assertEquals(paused, snapshot());
        GameCanvas.midlet.startApp();
        Thread.sleep(300);
        assertFalse(paused.equals(snapshot()));
        GameCanvas.midlet.destroyApp(true);
        // After destroyApp, the emulator's current MIDlet is expected to be some other one.
        assertNotSame(GameCanvas.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
