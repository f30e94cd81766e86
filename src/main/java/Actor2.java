// The parent whose offset moves a child sprite (AnimatedSprite flag 4).
class Actor2 {
    int offsetX;
    int offsetY;

    /**
     * Both offsets are 0 until set, so a new parent shifts its child by nothing.
     */
    final int getOffsetX() {
        return this.offsetX;
    }

    final int getOffsetY() {
        return this.offsetY;
    }
}
