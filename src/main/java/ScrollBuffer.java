/*
 * Holds a 154-pixel-wide offscreen image of the given height for one layer, together with its
 * graphics context for drawing into it; draw copies it out anchored top-left. reset marks each
 * history row empty with Integer.MIN_VALUE in its first slot and clears dirty. computeOffset
 * scales a position by the layer's factor against a shared scale stored through setParallaxScale.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ScrollBuffer {
    Image buffer;
    Graphics bufferGraphics;
    int bufferWidth;
    int bufferHeight;
    int layer;
    int posY;
    int[] values;
    boolean dirty;
    int[][] history;
    private static int parallaxScale = 0;

    ScrollBuffer(int width, int height, int layer, int posY) {
        if (this.buffer == null) {
            // The width is fixed at 154 whatever width is passed.
            this.buffer = Image.createImage(154, height);
        }
        if (this.bufferGraphics == null) {
            this.bufferGraphics = this.buffer.getGraphics();
        }
        this.bufferWidth = 154;
        this.bufferHeight = height;
        this.layer = layer;
        this.posY = posY;
        this.values = new int[4];
        this.dirty = false;
        this.history = new int[3][4];
    }

    public final void draw(Graphics graphics, int x, int y) {
        graphics.drawImage(this.buffer, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void reset() {
        int i = 0;
        while (i < this.history.length) {
            this.history[i][0] = Integer.MIN_VALUE;
            ++i;
        }
        this.dirty = false;
    }

    /**
     * Example: value 1000, a layer factor of 50 and a scale of 100 give -(1000 - 500) = -500.
     */
    public final int computeOffset(int value) {
        // Divides by the parallax scale, so setParallaxScale must have stored a nonzero value
        // first.
        return -(value - value * GameCanvas.getLayerInfo(this.layer, 5) / parallaxScale);
    }

    static int setParallaxScale(int value) {
        parallaxScale = value;
        return value;
    }

    static int getParallaxScale() {
        return parallaxScale;
    }
}
