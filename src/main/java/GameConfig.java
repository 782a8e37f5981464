/*
 * Loads one stage's map from a map pak into shared static fields. It also runs a camera that
 * follows a target point with slack and with a per-frame step limit, clamps that point to the map
 * and adds a back-and-forth shake. The constructor parses the map into entries, loads any missing
 * stage sprites, puts the camera base at the origin and clears the shake. centerOn moves the base;
 * update advances the shake. Both then rebuild cameraX and cameraY as the base plus the shake
 * offset. paint fills the view with the ground color, and drawMapOverlay draws the sorted sprites
 * and effects on top.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The stage's map and the camera over it.
 * A map is an entry of a map pak: its name, then its text. The text's first
 * line is "mapWidth mapHeight", then a line per entry: "name x y facing variant".
 */
public final class GameConfig implements MapCatalog {
    public static final String[] spriteNames = AssetNames.STAGE_ASSETS;
    /**
     * The static initializer at the end of the class fills this array with each slot's own index,
     * 0 to n-1.
     */
    public static final int[] spriteIndices = new int[spriteNames.length];

    public static Entry[] entries = new Entry[0];
    public static int mapWidth;
    public static int mapHeight;
    public static int edgeMargin = 10;

    public static int cameraX;
    public static int cameraY;
    public static int cameraWidth = GameState.viewWidth;
    public static int cameraHeight = GameState.viewHeight;
    private static int baseX;
    private static int baseY;
    private static int focusX;
    private static int focusY;
    private static int slackX;
    private static int slackY;

    private static boolean shakeX;
    private static boolean shakeY;
    private static int shakeStrength;
    private static int shakeFrames;
    private static int shakeOffsetX;
    private static int shakeOffsetY;

    private static final int stageSpriteCount = 39;
    private static final int groundColor = 0xff3a5a2a;

    public static final class Entry {
        public String name;
        public int x;
        public int y;
        public int facing;
        public byte variant;
    }

    public GameConfig(int stage, GameScreen screen) {
        byte[] map = null;
        // Names sit at even pak indices and each text sits right after its name, so the scan steps
        // by two and stops at the first name that matches.
        for (int i = 0; map == null; i += 2) {
            byte[] name = GameUtil.loadTableEntry(mapFiles[stage], i);
            if (GameUtil.decodeString(name).equals(mapNames[stage])) {
                map = GameUtil.loadTableEntry(mapFiles[stage], i + 1);
            }
        }
        String[] lines = GameUtil.splitString(map, '\n');
        Vector list = new Vector();
        for (int i = 0; i < lines.length; i++) {
            // Trimming drops stray whitespace such as a trailing carriage return. After the first
            // line, any line without exactly five fields, blank ones included, is skipped.
            String[] fields = GameUtil.splitString(lines[i].trim(), ' ');
            if (i == 0) {
                mapWidth = Integer.parseInt(fields[0]);
                mapHeight = Integer.parseInt(fields[1]);
            } else if (fields.length == 5) {
                Entry entry = new Entry();
                entry.name = fields[0];
                entry.x = Integer.parseInt(fields[1]);
                entry.y = Integer.parseInt(fields[2]);
                entry.facing = Integer.parseInt(fields[3]);
                // The cast keeps only the low 8 bits, so a variant of 300 is stored as 44.
                entry.variant = (byte) Integer.parseInt(fields[4]);
                list.addElement(entry);
            }
        }
        entries = new Entry[list.size()];
        list.copyInto(entries);
        // Only the first 39 sprite slots are checked, and any slot that is already loaded is left
        // as it is.
        for (int i = 0; i < stageSpriteCount; i++) {
            if (GameState.spriteImages[i] == null) {
                Sprite.loadSprite(i);
            }
        }
        baseX = baseY = 0;
        reset();
    }

    // drops -delta entries at pos
    public static final Entry[] removeEntry(Entry[] array, int pos, int delta) {
        // delta is negative. Example: length 5, pos 1, delta -2 gives a new length of 3; element 0
        // is kept, then two elements are copied from index 3, so elements 1 and 2 are dropped.
        Entry[] newArray = new Entry[array.length + delta];
        System.arraycopy(array, 0, newArray, 0, pos);
        System.arraycopy(array, pos - delta, newArray, pos, newArray.length - pos);
        return newArray;
    }

    // the point of the map drawn at (focusX, focusY) of the view may stray by the slack before the camera follows
    public final void setViewport(int focusX, int focusY, int slackX, int slackY) {
        GameConfig.focusX = focusX;
        GameConfig.focusY = focusY;
        GameConfig.slackX = slackX;
        GameConfig.slackY = slackY;
    }

    public final void centerOn(int x, int y, int stepX, int stepY) {
        // Example: focusX 60, slackX 10, stepX 4, baseX 0 and x 100 give a distance of 40, so the
        // base moves min(30, 4) = 4. The upper clamp of max(0, ...) pins the base at 0 when the
        // map is narrower than the camera.
        baseX = GameUtil.clamp(baseX + follow(x - baseX - focusX, slackX, stepX), 0, Math.max(0, mapWidth - cameraWidth));
        baseY = GameUtil.clamp(baseY + follow(y - baseY - focusY, slackY, stepY), 0, Math.max(0, mapHeight - cameraHeight));
        cameraX = baseX + shakeOffsetX;
        cameraY = baseY + shakeOffsetY;
    }

    /**
     * Returns 0 while the distance stays within plus or minus slack. Outside that band it returns
     * the overshoot, capped at step; for example, -25 with slack 10 and step 4 gives max(-15, -4)
     * = -4.
     */
    private static int follow(int distance, int slack, int step) {
        if (distance > slack) {
            return Math.min(distance - slack, step);
        }
        if (distance < -slack) {
            return Math.max(distance + slack, -step);
        }
        return 0;
    }

    public final void shake(boolean horizontal, boolean vertical, int strength, int frames) {
        shakeX = horizontal;
        shakeY = vertical;
        shakeStrength = strength;
        shakeFrames = frames;
    }

    public final void update() {
        int offset = 0;
        if (shakeFrames > 0) {
            // The post-decrement alternates the sign of the offset. With 3 frames the offsets are
            // -s, +s, -s, and after that the offset is 0.
            offset = shakeFrames-- % 2 == 0 ? shakeStrength : -shakeStrength;
        }
        shakeOffsetX = shakeX ? offset : 0;
        shakeOffsetY = shakeY ? offset : 0;
        cameraX = baseX + shakeOffsetX;
        cameraY = baseY + shakeOffsetY;
    }

    public static void reset() {
        // Keeps baseX and baseY, so the camera stays where it was, only without any shake.
        shakeFrames = 0;
        shakeOffsetX = shakeOffsetY = 0;
        cameraX = baseX;
        cameraY = baseY;
    }

    public final void moveSprite(Sprite sprite) {
        sprite.applyVelocity();
    }

    public final void paint(Graphics g) {
        // Only the ground is filled here; sprites are drawn later by drawMapOverlay.
        GameUtil.fillRect(g, GameState.viewX, GameState.viewY, cameraWidth, cameraHeight, groundColor);
    }

    // the sprites of the collision lists, lower layers first, then nearer ones
    private static void drawSprites(Graphics g) {
        Vector sorted = new Vector();
        for (int list = 0; list < CollisionLists.lists.length; list++) {
            for (int i = 0; i < CollisionLists.lists[list].length; i++) {
                Sprite sprite = CollisionLists.lists[list][i];
                int at = sorted.size();
                // This is an insertion sort. The new sprite moves back past every sprite that is
                // above it, so equal sprites keep the order of the lists. Sprites with greater
                // depth, and then greater y, are painted later and so end up on top.
                while (at > 0 && isAbove((Sprite) sorted.elementAt(at - 1), sprite)) {
                    at--;
                }
                sorted.insertElementAt(sprite, at);
            }
        }
        for (int i = 0; i < sorted.size(); i++) {
            ((Sprite) sorted.elementAt(i)).paint(g);
        }
    }

    private static boolean isAbove(Sprite a, Sprite b) {
        return a.depth > b.depth || a.depth == b.depth && a.y > b.y;
    }

    public final void drawMapOverlay(Graphics g) {
        drawSprites(g);
        GameUtil.drawBanner(g);
        GameUtil.drawFlash(g);
        GameUtil.drawSparkle(g);
    }

    static {
        for (int i = 0; i < spriteIndices.length; i++) {
            spriteIndices[i] = i;
        }
    }
}
