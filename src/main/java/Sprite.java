import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The animation data of one picture set, read from resource N through GameCanvas's reader:
// table A is animation A, one row a frame: delay in frames, then x, y, width and height of the
// image's rectangle it shows. Palette P is the same picture in other colours, /N_P.png.
final class Sprite {
    short opacity;
    private final int resource;
    private final Image[] palettes;
    private Image image;

    /**
     * paletteCount must be at least 1, as palette 0 is shown first. Every palette loads here, and
     * a missing file throws.
     */
    Sprite(int resource, int paletteCount) {
        this.resource = resource;
        this.palettes = new Image[paletteCount];
        try {
            for (int i = 0; i < paletteCount; ++i) {
                this.palettes[i] = Image.createImage("/" + resource + "_" + i + ".png");
            }
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        this.image = this.palettes[0];
    }

    final void applyPalette(int palette) {
        // palette must be below the count given to the constructor.
        this.image = this.palettes[palette];
    }

    final int getFrameCount(int animation) {
        return GameCanvas.countEntries(this.resource, animation);
    }

    final int getFrameDelay(int animation, int frame) {
        return GameCanvas.readInt(this.resource, animation, frame, 0);
    }

    final void draw(Graphics graphics, int animation, int frame, int x, int y, int transform) {
        int resource = this.resource;
        // The frame's rectangle is centred on (x, y). transform is one of the transforms
        // drawRegion takes.
        graphics.drawRegion(this.image, GameCanvas.readInt(resource, animation, frame, 1),
                GameCanvas.readInt(resource, animation, frame, 2), GameCanvas.readInt(resource, animation, frame, 3),
                GameCanvas.readInt(resource, animation, frame, 4), transform, x, y, Graphics.HCENTER | Graphics.VCENTER);
    }
}
