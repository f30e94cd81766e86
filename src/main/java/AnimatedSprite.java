/*
 * Plays one frame-based animation from a Sprite at a position, for a slot that GameCanvas can
 * release. update advances a tick counter on each call and steps frameIndex once the stored frame
 * delay is reached. At the last frame it switches to a queued animation, releases the slot, holds
 * the last frame or loops. draw turns posX/posY into screen coordinates according to the low flag
 * bits and hands them to drawWithClip, which sets palette, opacity and an optional clip before
 * drawing and restores the saved clip afterwards. setAnimation and setAnimationQueued restart
 * playback only when the id changes.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite {
    int posX;
    int posY;
    private int moveFrames;
    int animationId;
    int frameIndex;
    int tick;
    int transform;
    private int nextAnimation;
    int loopCount;
    private int opacity;
    private int fadeStep;
    private int tintStep;
    private int shiftX;
    private int timer;
    int flags;
    private int lifetime;
    int paletteIndex;
    int slot;
    int soundId;
    private short[] clipRect;
    private short[] prevClip;
    private boolean clipped;
    Sprite animationData;
    private Actor2 parent;
    private byte[] frameData;
    private short[] frameTable;
    private AnimatedSprite chainedSprite = null;

    public AnimatedSprite() {
        this.resetDefaults();
        this.chainedSprite = null;
    }

    /**
     * Drops every reference held (sprite data, clip arrays, frame data, parent, chained sprite)
     * and returns the playback fields to the defaults set in resetDefaults.
     */
    final void reset() {
        this.flags = 16;
        this.animationData = null;
        this.clipRect = null;
        this.prevClip = null;
        this.frameData = null;
        this.animationId = -1;
        this.resetDefaults();
        this.parent = null;
        this.frameTable = null;
        this.chainedSprite = null;
    }

    /**
     * Returns true only when the id changed; asking for the animation already playing leaves
     * frame, tick and loop count untouched, so it keeps running. A change also clears any queued
     * next animation.
     */
    final boolean setAnimation(int animation) {
        if (animation != this.animationId) {
            this.animationId = animation;
            this.frameIndex = 0;
            this.tick = 0;
            this.loopCount = 0;
            this.nextAnimation = -1;
            return true;
        }
        return false;
    }

    public final int getAnimationId() {
        return this.animationId;
    }

    /**
     * animationId -1 means no animation, which makes drawWithClip draw nothing; opacity starts
     * fully opaque at 255.
     */
    private void resetDefaults() {
        this.transform = 0;
        this.flags = 0;
        this.animationId = -1;
        this.nextAnimation = -1;
        this.frameIndex = 0;
        this.tick = 0;
        this.loopCount = 0;
        this.soundId = -1;
        this.moveFrames = 0;
        this.opacity = 255;
        this.timer = 0;
        this.shiftX = 0;
        this.tintStep = 0;
        this.fadeStep = 0;
    }

    final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    /**
     * The next animation is queued in both branches, so a call with the playing id only updates
     * the queue and does not restart playback.
     */
    final boolean setAnimationQueued(int animation, int next) {
        if (animation != this.animationId) {
            this.setAnimation(animation);
            this.nextAnimation = next;
            return true;
        }
        this.nextAnimation = next;
        return false;
    }

    private static void setClipRect(Graphics graphics, short[] rect) {
        graphics.setClip(rect[0], rect[1], rect[2], rect[3]);
    }

    final boolean drawWithClip(Graphics graphics, int x, int y) {
        // Nothing is drawn and false is returned when there is no animation id or sprite data,
        // when opacity is 0, or when flag 0x1000000 is set.
        boolean ready = this.animationId != -1 && this.animationData != null && this.opacity != 0 && (this.flags & 0x1000000) == 0;
        if (!ready) {
            return false;
        }
        this.animationData.applyPalette(this.paletteIndex);
        this.clipped = false;
        // Flags 0x40 or 0x80 ask for clipping; the existing clip is kept in clipRect, which is
        // allocated once and reused, and restored after the draw.
        if ((this.flags & 0xC0) != 0) {
            // Save the current clip so it can be restored after drawing
            if (this.clipRect == null) {
                this.clipRect = new short[4];
            }
            this.clipRect[0] = (short) graphics.getClipX();
            this.clipRect[1] = (short) graphics.getClipY();
            this.clipRect[2] = (short) graphics.getClipWidth();
            this.clipRect[3] = (short) graphics.getClipHeight();
            this.clipped = true;
            // With 0x40 the saved clip's origin goes through the world-to-screen conversion. Its
            // width shrinks by however far the converted x lies right of the camera-shifted x,
            // never below 0.
            if ((this.flags & 0x40) != 0) {
                short[] source = this.clipRect;
                short[] screenClip = new short[4];
                screenClip[0] = (short) GameCanvas.worldToScreenX(source[0]);
                screenClip[1] = (short) GameCanvas.worldToScreenY(source[1]);
                screenClip[2] = source[2];
                screenClip[3] = source[3];
                if (screenClip[0] > source[0] - (GameCanvas.cameraX - GameCanvas.centerX) + GameCanvas.boardX) {
                    int overlap = screenClip[0] - (source[0] - (GameCanvas.cameraX - GameCanvas.centerX) + GameCanvas.boardX);
                    screenClip[2] -= overlap;
                    if (screenClip[2] < 0) {
                        screenClip[2] = 0;
                    }
                }
                AnimatedSprite.setClipRect(graphics, screenClip);
            } else {
                AnimatedSprite.setClipRect(graphics, this.clipRect);
            }
        } else if ((this.flags & 0x10) == 0 && (this.flags & 0x20) != 0) {
            graphics.setClip(0, 0, 128, 160);
        }
        // The opacity is copied into the shared sprite data just before the draw call that reads
        // it.
        this.animationData.opacity = (short) this.opacity;
        this.animationData.draw(graphics, this.animationId, this.frameIndex, x, y, this.transform);
        if (this.clipped) {
            graphics.setClip(this.clipRect[0], this.clipRect[1], this.clipRect[2], this.clipRect[3]);
        }
        return true;
    }

    final boolean draw(Graphics graphics) {
        int x = this.posX;
        int y = this.posY;
        int currentFlags = this.flags;
        // Wrap horizontally so the sprite stays near the camera
        if ((currentFlags & 3) != 0 && GameCanvas.wrapWidth != -1 && x >= 0 && x < GameCanvas.wrapWidth) {
            int offset = -128;
            // The offset is 64 for the left half of the wrap width and -128 for the right half.
            // Example: with wrapWidth 1000, x 300 and camera 2500, 2564/1000 gives 2 wraps and x
            // becomes 2300; with camera -200 the sum -136 rounds down to -1 wrap and x becomes
            // -700.
            if (x < GameCanvas.wrapWidth >> 1) {
                offset = 64;
            }
            int wraps = (GameCanvas.getCameraX() + offset) / GameCanvas.wrapWidth;
            // Integer division rounds toward zero, so negative values between whole wraps need one
            // wrap less to round down instead.
            if ((GameCanvas.getCameraX() + offset) % GameCanvas.wrapWidth < 0) {
                --wraps;
            }
            x += wraps * GameCanvas.wrapWidth;
        }
        if ((currentFlags & 4) != 0 && this.parent != null) {
            // Flag 4 makes the position relative to the parent, when there is one.
            x += this.parent.getOffsetX();
            y += this.parent.getOffsetY();
        }
        if ((currentFlags & 1) != 0) {
            // Camera conversion example: with cameraX 500, centerX 64 and boardX 0, world x 600
            // draws at 164.
            x = x - (GameCanvas.cameraX - GameCanvas.centerX) + GameCanvas.boardX;
        }
        if ((currentFlags & 2) != 0) {
            y = y - (GameCanvas.cameraY - GameCanvas.halfViewHeight) + GameCanvas.boardY;
        }
        return this.drawWithClip(graphics, x, y);
    }

    final void update() {
        if (this.timer++ < 0) {
            int level = 0 + 0 * this.timer / 0;
            this.opacity = GameCanvas.clamp(level, 0, 255);
        }
        if (this.moveFrames != 0) {
            // Each call moves a 1/moveFrames share of the remaining distance toward (0,0), so the
            // sprite reaches the origin when moveFrames counts down to 0.
            this.posX += (0 - this.posX) / this.moveFrames;
            this.posY += (0 - this.posY) / this.moveFrames;
            --this.moveFrames;
        }
        // Flag 0x4000 gives the sprite a lifetime counted in update calls; when it runs out the
        // slot is released and no animation step happens.
        if ((this.flags & 0x4000) != 0) {
            if (this.lifetime > 0) {
                --this.lifetime;
            }
            if (this.lifetime <= 0) {
                GameCanvas.releaseSlot(this.slot);
                return;
            }
        }
        // This works out to the stored delay: 4 becomes 60, then 15360 after the shift, 1024 after
        // dividing by 15, and 4 after shifting back.
        int delay = (this.animationData.getFrameDelay(this.animationId, this.frameIndex) * 15 << 8) / 15 >> 8;
        ++this.tick;
        if (this.tick < delay) {
            return;
        }
        this.tick = 0;
        ++this.frameIndex;
        // At the end of the animation a queued animation comes first. Otherwise flag 0x1000
        // releases the slot and 0x2000 holds the last frame; with neither, playback wraps to frame
        // 0 and counts a loop.
        if (this.frameIndex >= this.animationData.getFrameCount(this.animationId)) {
            if (this.nextAnimation >= 0) {
                // A queued animation takes over at the end of the current one, from its first
                // frame even when it is the same one.
                this.animationId = -1;
                this.setAnimation(this.nextAnimation);
                return;
            }
            if ((this.flags & 0x1000) != 0) {
                GameCanvas.releaseSlot(this.slot);
                return;
            }
            if ((this.flags & 0x2000) != 0) {
                this.frameIndex = this.animationData.getFrameCount(this.animationId) - 1;
                return;
            }
            this.frameIndex = 0;
            ++this.loopCount;
        }
    }

    final void translateY(int dy) {
        this.posY += dy;
    }

    final void addFlags(int flag) {
        this.flags |= flag;
    }

    final void clearFlag(int flag) {
        this.flags &= ~flag;
    }

    final boolean isFinished() {
        return false;
    }

    public static int defaultFrame() {
        return 0;
    }

    public static int defaultTick() {
        return 0;
    }
}
