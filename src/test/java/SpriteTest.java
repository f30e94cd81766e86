/*
 * Tests AnimatedSprite's frame timing, its end-of-animation and release flags, and its drawing,
 * using picture set 18, the one the game's creatures use. Before each test the game is started and
 * its loop paused, because drawing reads GameCanvas's camera and the release flags clear slots in
 * GameCanvas.sprites. released borrows slot 0 for a test sprite and then puts the creature back.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;

public class SpriteTest {
    private Sprite art;

    @Before
    public void loadArt() throws Exception {
        GameTest.startGame();
        GameTest.quiet();
        // Resource 18 with 8 palettes, as GameCanvas builds it.
        this.art = new Sprite(18, 8);
    }

    private AnimatedSprite sprite(int animation, int flags) {
        AnimatedSprite sprite = new AnimatedSprite();
        sprite.animationData = this.art;
        sprite.setAnimation(animation);
        sprite.flags = flags;
        return sprite;
    }

    private static void update(AnimatedSprite sprite, int times) {
        for (int i = 0; i < times; ++i) {
            sprite.update();
        }
    }

    // Runs the sprite in slot 0 of the game and tells whether its slot was released.
    private static boolean released(AnimatedSprite sprite, int updates) {
        AnimatedSprite creature = GameCanvas.sprites[0];
        // The test sprite takes slot 0 and slot 0 as its own slot, so a release clears exactly
        // this entry.
        GameCanvas.sprites[0] = sprite;
        sprite.slot = 0;
        update(sprite, updates);
        boolean released = GameCanvas.sprites[0] == null;
        // Puts the creature back, so the running game keeps its sprite.
        GameCanvas.sprites[0] = creature;
        return released;
    }

    @Test
    public void framesLastTheirDelaysThenLoopQueueHoldOrRelease() throws Exception {
        // Animation 0: frames of 3 and 5 updates.
        AnimatedSprite sprite = this.sprite(0, 0);
        update(sprite, 2);
        assertEquals(0, sprite.frameIndex);
        // Frame 0 lasts 3 updates: after 2 it still shows, and the third update moves to frame 1.
        update(sprite, 1);
        assertEquals(1, sprite.frameIndex);
        // 5 more updates finish frame 1 and wrap to frame 0, which counts as one loop.
        update(sprite, 5);
        assertEquals(0, sprite.frameIndex);
        assertEquals(1, sprite.loopCount);

        // Animation 1 (4, 2 and 6 updates) is followed by the queued animation 2.
        sprite.setAnimationQueued(1, 2);
        // Animation 1 lasts 4 + 2 + 6 = 12 updates, so after 11 it still plays and the 12th update
        // switches to the queued animation 2.
        update(sprite, 11);
        assertEquals(1, sprite.getAnimationId());
        update(sprite, 1);
        assertEquals(2, sprite.getAnimationId());

        // The playing animation queued again starts over from its first frame.
        sprite = this.sprite(0, 0);
        // Each 8-update pass (3 + 5) restarts animation 0 and lands on frame 0 again.
        sprite.setAnimationQueued(0, 0);
        update(sprite, 8);
        assertEquals(0, sprite.frameIndex);
        update(sprite, 8);
        assertEquals(0, sprite.frameIndex);

        sprite = this.sprite(0, 0x2000);
        // With 0x2000, 20 updates, more than one 8-update pass, leave the sprite on its last frame
        // with no loop counted.
        update(sprite, 20);
        assertEquals(1, sprite.frameIndex);
        assertEquals(0, sprite.loopCount);

        // With 0x1000, the slot is released only when the full pass of 3 + 5 = 8 updates ends.
        assertFalse(released(this.sprite(0, 0x1000), 7));
        assertTrue(released(this.sprite(0, 0x1000), 8));

        sprite = this.sprite(0, 0x4000);
        Field lifetime = AnimatedSprite.class.getDeclaredField("lifetime");
        lifetime.setAccessible(true);
        // With 0x4000, lifetime 3 is expected to release the slot on the third update.
        lifetime.setInt(sprite, 3);
        assertFalse(released(sprite, 2));
        assertTrue(released(sprite, 1));
    }

    @Test
    public void drawingPlacesWrapsAndClipsThroughTheCamera() {
        Image screen = Image.createImage(128, 160);
        Graphics graphics = screen.getGraphics();
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        GameCanvas.cameraX = 500;
        GameCanvas.cameraY = -80;
        AnimatedSprite sprite = this.sprite(0, 3);
        sprite.paletteIndex = 2;
        sprite.setPosition(510, -70);
        // Frame 0 is 16x12, drawn round (74, 90); turned a quarter it is 12x16.
        assertTrue(sprite.draw(graphics));
        int[] argb = GameTest.pixels(screen);
        assertEquals(0xFF4060E0, argb[90 * 128 + 81]);
        assertEquals(0xFF000000, argb[97 * 128 + 74]);
        sprite.transform = 5;
        sprite.paletteIndex = 0;
        sprite.draw(graphics);
        argb = GameTest.pixels(screen);
        assertEquals(0xFFE04040, argb[97 * 128 + 74]);
        assertEquals(0xFF4060E0, argb[90 * 128 + 81]);

        // Near the end of the world, a sprite at its start is drawn past the end, ahead.
        GameCanvas.cameraX = GameCanvas.wrapWidth - 10;
        // At cameraX 1430, position 5 would fall at screen x -1361. Drawn one wrapWidth on at
        // 1445, it falls at 1445 - 1366 = 79.
        sprite.setPosition(5, -70);
        sprite.transform = 0;
        sprite.paletteIndex = 1;
        // Pixel (79, 90) lies outside this 1x1 clip, so the test expects draw to set the 128x160
        // view as the clip and to leave it that way.
        graphics.setClip(0, 0, 1, 1);
        sprite.addFlags(0x20);
        sprite.draw(graphics);
        assertEquals(0xFF40C040, GameTest.pixels(screen)[90 * 128 + 79]);
        assertEquals(128, graphics.getClipWidth());
        assertEquals(160, graphics.getClipHeight());

        // Clip flags 0x40 and 0x80 draw and put the clip back; flag 4 with no parent adds nothing.
        graphics.setClip(0, 0, 128, 160);
        sprite.flags = 0x40 | 3;
        assertTrue(sprite.draw(graphics));
        sprite.flags = 0x80 | 4 | 3;
        sprite.paletteIndex = 3;
        assertTrue(sprite.draw(graphics));
        // Palette 3's colour lands on the same pixel, so flag 4 with no parent shifts nothing.
        assertEquals(0xFFE0C040, GameTest.pixels(screen)[90 * 128 + 79]);
        assertEquals(128, graphics.getClipWidth());

        AnimatedSprite idle = this.sprite(-1, 3);
        // Animation -1 gives nothing to draw, and draw reports false.
        assertFalse(idle.draw(graphics));
    }

    @Test
    public void theStripScrollsAtItsLayersFactorAndResets() {
        // Layer 0 moves at 50 of 100: half as far as the camera.
        assertEquals(-100, GameCanvas.strip.computeOffset(200));
        assertEquals(0, GameCanvas.strip.computeOffset(0));
        GameCanvas.strip.dirty = true;
        // reset is expected to mark every history row empty with Integer.MIN_VALUE and to clear
        // dirty.
        GameCanvas.strip.reset();
        for (int i = 0; i < GameCanvas.strip.history.length; ++i) {
            assertEquals(Integer.MIN_VALUE, GameCanvas.strip.history[i][0]);
        }
        assertFalse(GameCanvas.strip.dirty);
    }
}
