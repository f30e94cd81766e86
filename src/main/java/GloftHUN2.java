/*
 * Ties the MIDlet lifecycle to GameCanvas: construction registers this MIDlet and builds the
 * canvas, start resumes the canvas and pause pauses it once it exists, and pause then reports
 * itself.
 */
import javax.microedition.midlet.MIDlet;

public class GloftHUN2 extends MIDlet {
    public GloftHUN2() {
        GameCanvas.midlet = this;
        new GameCanvas();
    }

    public void startApp() {
        if (GameCanvas.instance != null) {
            GameCanvas.instance.resume();
        }
    }

    public void pauseApp() {
        if (GameCanvas.instance != null) {
            GameCanvas.pause();
        }
        notifyPaused();
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
