import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    static GloftHUN2 midlet;
    static GameCanvas instance;
    // cameraX and cameraY are the world point at the middle of the 128x160 view.
    static int cameraX;
    static int cameraY;
    static int centerX = 64;
    static int halfViewHeight = 80;
    static int boardX = 0;
    static int boardY = 0;
    // The view turns round the player, 4 world units a degree, so 1440 is the whole turn.
    static int wrapWidth = 1440;
    // The target the creatures sense: a world point round the origin, and its height.
    static int targetX;
    static int targetY;
    static int targetHeight = 1000;
    // Creatures of this tier sense the target from further away.
    static int keenTier = 2;
    // How far out a player's creature may start.
    static int playerRange = 20000;
    // Each creature has its sprite in the slot of the same index; a released slot is null.
    static SteeringAgent[] agents = new SteeringAgent[8];
    static AnimatedSprite[] sprites = new AnimatedSprite[8];
    static ScrollBuffer strip;
    private static int foughtSlot = -1;
    private static boolean paused;
    private static final Random random = new Random();
    private static final Hashtable resources = new Hashtable();
    // Sines of whole degrees, 16384 being 1.0.
    private static final int[] SINE = new int[360];

    static {
        for (int deg = 0; deg < 360; ++deg) {
            SINE[deg] = (int) Math.floor(Math.sin(Math.toRadians(deg)) * 16384.0 + 0.5);
        }
    }

    GameCanvas() {
        instance = this;
        // computeOffset divides by the parallax scale, so it is set before any strip is drawn.
        ScrollBuffer.setParallaxScale(100);
        strip = new ScrollBuffer(getLayerInfo(0, 0), getLayerInfo(0, 1), 0, getLayerInfo(0, 2));
        strip.bufferGraphics.setColor(getLayerInfo(0, 3));
        strip.bufferGraphics.fillRect(0, 0, strip.bufferWidth, strip.bufferHeight);
        // -80 aims 80 << 8 = 20480 world units out, on the ring.
        cameraY = -80;
        Sprite art = new Sprite(18, 8);
        // Every slot gets an agent here, so agents[slot] is never null; only sprites[] slots are
        // later released.
        for (int slot = 0; slot < agents.length; ++slot) {
            agents[slot] = new SteeringAgent(slot, 0, false);
            AnimatedSprite sprite = new AnimatedSprite();
            sprite.animationData = art;
            sprite.paletteIndex = slot;
            sprite.slot = slot;
            sprite.flags = 3;
            // Each slot shows its own animation and palette: slot 3 plays animation 3 in palette
            // 3.
            sprite.setAnimation(slot);
            sprites[slot] = sprite;
        }
        // The thread starts after both arrays are filled, so the first tick finds every slot set.
        Display.getDisplay(midlet).setCurrent(this);
        new Thread(this).start();
    }

    static void pause() {
        paused = true;
    }

    void resume() {
        Display.getDisplay(midlet).setCurrent(this);
        paused = false;
    }

    public void run() {
        while (true) {
            long start = System.currentTimeMillis();
            // keyPressed takes the same lock, so a key never lands halfway through a tick.
            // Repainting stays outside the lock.
            synchronized (this) {
                if (!paused) {
                    this.tick();
                }
            }
            this.repaint();
            // 1000 / 15 is 66 ms a frame. A tick that overran still sleeps 1 ms, so other threads
            // get to run.
            long rest = 1000 / 15 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
                // An interrupt ends the loop for good.
                return;
            }
        }
    }

    private void tick() {
        for (int slot = 0; slot < sprites.length; ++slot) {
            AnimatedSprite sprite = sprites[slot];
            // A released slot's agent is no longer updated or moved.
            if (sprite == null) {
                continue;
            }
            SteeringAgent agent = agents[slot];
            // Heading 90 puts the sprite at x 360, and distance 20480 puts it at y -80, where the
            // camera starts.
            agent.updateAI();
            // x from the heading round the player, y from the distance: farther is higher up.
            sprite.setPosition(agent.heading * wrapWidth / 360, -(agent.distance >> 8));
            sprite.update();
        }
        // A fought creature brought in to the player plays its animation out and leaves.
        if (foughtSlot != -1 && agents[foughtSlot].distance == 0) {
            // Flag 0x1000 releases the slot once the animation has played through. foughtSlot is
            // cleared so the flag is added only once.
            sprites[foughtSlot].addFlags(0x1000);
            foughtSlot = -1;
        }
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        // The view is 128x160 whatever the canvas size; the rest stays black.
        g.setClip(0, 0, 128, 160);
        // The strip repeats every bufferWidth, so two copies cover the view wherever it starts.
        int x = strip.computeOffset(getCameraX()) % strip.bufferWidth;
        // Java's % keeps the sign, so x ends in (-bufferWidth, 0]. With a width of 200, offsets
        // 300 and -100 both give -100. Two copies cover the 128-pixel view only when bufferWidth
        // is at least 128.
        if (x > 0) {
            x -= strip.bufferWidth;
        }
        strip.draw(g, x, strip.posY);
        strip.draw(g, x + strip.bufferWidth, strip.posY);
        for (int slot = 0; slot < sprites.length; ++slot) {
            AnimatedSprite sprite = sprites[slot];
            if (sprite != null) {
                sprite.draw(g);
            }
        }
        // With boardX and boardY at 0, the camera point lands at (64, 80), the middle of the view.
        int aimX = worldToScreenX(cameraX);
        int aimY = worldToScreenY(cameraY);
        g.setColor(0xFFFFFF);
        g.drawLine(aimX - 4, aimY, aimX + 4, aimY);
        g.drawLine(aimX, aimY - 4, aimX, aimY + 4);
    }

    protected synchronized void keyPressed(int keyCode) {
        switch (this.getGameAction(keyCode)) {
            case LEFT: {
                // Adding wrapWidth first keeps the result non-negative, as % of a negative number
                // is negative: 0 goes to 1424.
                cameraX = (cameraX - 16 + wrapWidth) % wrapWidth;
                break;
            }
            case RIGHT: {
                // 16 units is 4 degrees of turn.
                cameraX = (cameraX + 16) % wrapWidth;
                break;
            }
            case UP: {
                // The aim stays on the ring where creatures roam, 5000..40000 out.
                cameraY = clamp(cameraY - 4, -156, -20);
                break;
            }
            case DOWN: {
                // Each step of 4 is 1024 world units. The bounds -156 and -20 are 39936 and 5120
                // out.
                cameraY = clamp(cameraY + 4, -156, -20);
                break;
            }
            case FIRE: {
                // The first press picks the lowest slot whose live creature is fleeing.
                if (foughtSlot == -1) {
                    for (int slot = 0; slot < agents.length; ++slot) {
                        if (sprites[slot] != null && agents[slot].isFleeing()) {
                            agents[slot].setAlerted(true);
                            foughtSlot = slot;
                            break;
                        }
                    }
                } else if (!agents[foughtSlot].isResting()) {
                    // Once no longer alerted, the tables take the creature to the player.
                    agents[foughtSlot].setAlerted(false);
                }
                break;
            }
        }
    }

    static int getFoughtSlot() {
        return foughtSlot;
    }

    static void releaseSlot(int slot) {
        sprites[slot] = null;
    }

    // Puts the target at the aim: the view's heading, and 256 world units out for each unit of
    // cameraY above the origin.
    static void updateTarget() {
        int heading = cameraX * 360 / wrapWidth;
        // For example, cameraX 360 is heading 90, and with cameraY -80 the target is (0, 20480).
        // distance is at most 39936, so distance times 16384 stays below 2^31.
        int distance = -cameraY << 8;
        targetX = distance * cosDeg(heading) >> 14;
        targetY = distance * sin(heading) >> 14;
    }

    static int getCameraX() {
        return cameraX;
    }

    static int worldToScreenX(int x) {
        return x - (cameraX - centerX) + boardX;
    }

    static int worldToScreenY(int y) {
        return y - (cameraY - halfViewHeight) + boardY;
    }

    static int sin(int deg) {
        // Negative degrees wrap too: -90 reads SINE[270].
        deg %= 360;
        if (deg < 0) {
            deg += 360;
        }
        return SINE[deg];
    }

    static int cosDeg(int deg) {
        return sin(deg + 90);
    }

    // The degree 0..359 of (x, y): the first-quadrant degree whose cosine and sine lie closest
    // to the direction of (|x|, |y|), turned into the quadrant of (x, y).
    static int atan2(int x, int y) {
        // Longs are used because a coordinate times 16384 can pass the int range.
        long ax = Math.abs(x);
        long ay = Math.abs(y);
        int best = 0;
        long bestError = Long.MAX_VALUE;
        for (int deg = 0; deg <= 90; ++deg) {
            // ax*sin(d) - ay*cos(d) is 0 when tan d = ay/ax; SINE[90 - deg] is cos(deg).
            long error = Math.abs(ax * SINE[deg] - ay * SINE[90 - deg]);
            // The comparison is strict, so on a tie the smaller degree stays, and (0, 0) gives 0.
            if (error < bestError) {
                bestError = error;
                best = deg;
            }
        }
        // x < 0 and then y < 0: for example, best 30 becomes 150, then 210.
        if (x < 0) {
            best = 180 - best;
        }
        if (y < 0) {
            best = 360 - best;
        }
        // x > 0, y < 0 and best 0 give 360, which % 360 turns into 0.
        return best % 360;
    }

    static int isqrt(int n) {
        return (int) Math.sqrt(n);
    }

    static int vectorLength(int x, int y) {
        // Doubles keep x * x from overflowing int. The root is cut toward 0.
        return (int) Math.sqrt((double) x * x + (double) y * y);
    }

    static int nextRandom(int n) {
        // n must be positive, as Random.nextInt throws otherwise. The result is 0..n-1.
        return random.nextInt(n);
    }

    static int clamp(int value, int min, int max) {
        // Expects min <= max.
        return value < min ? min : value > max ? max : value;
    }

    static int getLayerInfo(int row, int col) {
        return readInt(19, 0, row, col);
    }

    static int readInt(int resource, int table, int row, int col) {
        return table(resource, table)[row][col];
    }

    static int countEntries(int resource, int table) {
        return table(resource, table).length;
    }

    private static int[][] table(int resource, int table) {
        // Each resource file is read once on first use and kept for the life of the program.
        Integer key = new Integer(resource);
        int[][][] tables = (int[][][]) resources.get(key);
        if (tables == null) {
            tables = load(resource);
            resources.put(key, tables);
        }
        return tables[table];
    }

    // Resource N is the text file /N.txt: a line "= T" starts table T, every other line is a row
    // of whole numbers, and "#" starts a comment.
    private static int[][][] load(int resource) {
        Vector tables = new Vector();
        Vector rows = null;
        try {
            InputStream in = GameCanvas.class.getResourceAsStream("/" + resource + ".txt");
            StringBuffer line = new StringBuffer();
            int c;
            do {
                c = in.read();
                // The last line counts even with no newline after it, as -1 closes it like '\n'. A
                // '\r' left on a line is no digit and just ends a number.
                if (c != '\n' && c != -1) {
                    line.append((char) c);
                    continue;
                }
                String text = line.toString();
                line.setLength(0);
                int[] numbers = parseRow(text);
                if (text.startsWith("=")) {
                    // Table numbers may skip: setSize fills the gap with nulls, which become
                    // tables of 0 rows. A repeated "= T" starts T over.
                    if (tables.size() <= numbers[0]) {
                        tables.setSize(numbers[0] + 1);
                    }
                    rows = new Vector();
                    tables.setElementAt(rows, numbers[0]);
                } else if (numbers.length > 0) {
                    // Every number row must come after a "=" line. Blank and comment-only lines
                    // give no numbers and are dropped.
                    rows.addElement(numbers);
                }
            } while (c != -1);
            in.close();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        int[][][] result = new int[tables.size()][][];
        for (int t = 0; t < result.length; ++t) {
            rows = (Vector) tables.elementAt(t);
            result[t] = new int[rows == null ? 0 : rows.size()][];
            if (rows != null) {
                rows.copyInto(result[t]);
            }
        }
        return result;
    }

    private static int[] parseRow(String line) {
        int comment = line.indexOf('#');
        // The added space ends a number at the line's end, so "12 -3" gives {12, -3}.
        line = (comment >= 0 ? line.substring(0, comment) : line) + ' ';
        Vector values = new Vector();
        int value = 0;
        // sign is 0 until a number has begun.
        int sign = 0;
        for (int i = 0; i < line.length(); ++i) {
            char c = line.charAt(i);
            if (c == '-') {
                sign = -1;
            } else if (c >= '0' && c <= '9') {
                sign = sign == 0 ? 1 : sign;
                value = value * 10 + c - '0';
            } else if (sign != 0) {
                values.addElement(new Integer(sign * value));
                sign = 0;
                value = 0;
            }
        }
        int[] row = new int[values.size()];
        for (int i = 0; i < row.length; ++i) {
            row[i] = ((Integer) values.elementAt(i)).intValue();
        }
        return row;
    }
}
