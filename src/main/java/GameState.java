/*
 * Runs the game as a full-screen canvas with a fixed-delay loop. Each frame applies a pending
 * screen switch or sub-state change, latches the keys pressed since the last frame, lets the
 * current Screen update, then repaints and sleeps frameDelay milliseconds. Key and pointer
 * callbacks only set bits under the class lock, and step() copies them into keyStates once per
 * frame. paint draws the screen, then the widgets and the spark lines queued during the frame.
 * Static helpers serve the screens: an item-list menu with a help box and a payment thread, and
 * two records of eight ints stored big-endian.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The engine: a full-screen canvas that runs the screens, one frame at a time.
 * Screens: 1 logo, 2 cover and main menu, 6 game, 12 payment notice.
 */
public final class GameState extends Canvas {
    /**
     * The constructor sets every width and height to the canvas size; the X and Y values start at
     * 0.
     */
    public static int screenX, screenY, screenWidth, screenHeight;
    public static int x, y, width, height;
    public static int viewX, viewY, viewWidth, viewHeight;
    public static int clipX, clipY, clipWidth, clipHeight;

    /**
     * One row per stage asset name; the rows themselves start null.
     */
    public static Image[][] spriteImages = new Image[AssetNames.STAGE_ASSETS.length][];
    public static DataInputStream stream;
    /**
     * Milliseconds slept after each frame; startTimer replaces it.
     */
    public static int frameDelay = 100;
    public static boolean timerEnabled;
    public static boolean showWatermark;
    public static String pendingText;
    public static boolean paused;
    public static boolean awaitingInput;
    public static boolean ready;

    /**
     * Sub-state of the current screen: 0 on every screen entry, changed by setState.
     */
    public static int currentState;
    private static Screen screen;
    /**
     * -1 means nothing is pending; step() consumes the value at the start of the next frame.
     */
    private static int nextScreen = -1;
    private static int nextState = -1;
    private static boolean running;
    /**
     * The payment thread started from the main menu; step() returns to screen 2 once it has
     * finished.
     */
    private static Thread purchase;

    /**
     * Keys pressed since the previous frame, as latched by step(); isKeyPressed reads it.
     */
    public static int keyStates;
    /**
     * keysDown holds the keys still held; keysHit collects presses until step() takes them, so a
     * press shorter than a frame is not lost.
     */
    private static int keysDown;
    private static int keysHit;
    public static int pointerX;
    public static int pointerY;
    public static Widget[] widgetList = new Widget[0];

    public static int menuIndex;
    public static byte[] pendingBytes;
    private static ScrollingTextBox helpBox;
    private static final String[] menuItems = { "继续游戏", "游戏帮助", "正版激活", "新游戏", "退出游戏" };
    private static final String[] overlayItems = { "继续游戏", "返回主菜单" };
    private static final int itemHeight = 30;

    /**
     * Eight ints each; launch() replaces them with the stored records, and only saveSlot writes
     * them back.
     */
    private static int[] settings = new int[8];
    private static int[] progress = new int[8];
    /**
     * Spark lines queued by queueLine; the next paint draws each one once and then drops it.
     */
    private static Vector lines = new Vector();

    public GameState() {
        setFullScreenMode(true);
        screenWidth = width = viewWidth = clipWidth = getWidth();
        screenHeight = height = viewHeight = clipHeight = getHeight();
    }

    // the main loop; returns once launch(int) is called
    public final void launch() {
        Display.getDisplay(GameUtil.midlet).setCurrent(this);
        settings = loadRecord(0);
        progress = loadRecord(1);
        GameUtil.loadResourceTable("/sound.pak");
        SoundPlayer.addTrack(0, -1);
        SoundPlayer.addTrack(1, -1);
        GameUtil.clearResources();
        SoundPlayer.setVolume(80);
        changeState(1);
        running = true;
        while (running) {
            GameUtil.frame++;
            GameUtil.ticks++;
            // An exception in one frame is printed, and the loop still repaints and goes on to the
            // next frame.
            try {
                step();
            } catch (Exception e) {
                e.printStackTrace();
            }
            repaint();
            // Blocks until the paint is done, so the next frame's update never runs during this
            // frame's paint.
            serviceRepaints();
            try {
                Thread.sleep(frameDelay);
            } catch (InterruptedException e) {
            }
        }
    }

    public static void launch(int code) {
        running = false;
    }

    private static void step() {
        // Checked before the screen switch so that the cover (2) is entered in this same step.
        if (purchase != null && !purchase.isAlive()) {
            purchase = null;
            changeState(2);
        }
        // A screen switch takes the whole frame: no input is latched and update() waits until the
        // next frame.
        if (nextScreen >= 0) {
            enterScreen();
            return;
        }
        if (nextState >= 0) {
            // Cleared before setState, so a queueState made from the screen's init() stays pending
            // for the next frame.
            int state = nextState;
            nextState = -1;
            setState(state);
        }
        // Same lock as the static synchronized press and release, so a press arriving during the
        // copy lands in the next frame.
        synchronized (GameState.class) {
            keyStates = keysHit;
            keysHit = 0;
        }
        // paused is consumed only while the game screen is current; on other screens it stays set.
        if (paused && screen instanceof GameScreen) {
            paused = false;
            awaitingInput = true;
        }
        screen.update();
    }

    private static void enterScreen() {
        int id = nextScreen;
        nextScreen = -1;
        nextState = -1;
        // A new screen starts in sub-state 0 with no input and no widgets; any queued sub-state is
        // dropped.
        currentState = 0;
        resetInput();
        // The old screen is released before the collection so its memory can be reclaimed before
        // the new one is built.
        screen = null;
        GameUtil.collectGarbage();
        switch (id) {
        case 1:
            screen = new LogoScreen();
            break;
        case 2:
            screen = new IntroScreen();
            break;
        case 6:
            screen = new GameScreen();
            break;
        case 12:
            screen = new PayScreen();
            break;
        }
        screen.init();
    }

    // the screen change takes effect at the next frame, whose per-frame work is the new screen's set-up
    public static void changeState(int id) {
        nextScreen = id;
    }

    public static void setState(int state) {
        currentState = state;
        // init() runs again for each sub-state, so a screen sets up its sub-states there.
        screen.init();
    }

    public static void queueState(int state) {
        nextState = state;
    }

    public static void startTimer(int id, int startTick, int period) {
        GameUtil.ticks = startTick;
        frameDelay = period;
    }

    protected final void paint(Graphics g) {
        if (screen == null) {
            return;
        }
        screen.render(g);
        // Widgets and lines are drawn with the full-screen clip, whatever clip render() left.
        g.setClip(screenX, screenY, screenWidth, screenHeight);
        for (int i = 0; i < widgetList.length; i++) {
            widgetList[i].paint(g);
        }
        // queueLine takes the same lock, so a line added during the draw waits and is drawn by the
        // next paint instead of being removed unseen.
        synchronized (lines) {
            for (int i = 0; i < lines.size(); i++) {
                int[] line = (int[]) lines.elementAt(i);
                // Only elements 2 to 6 of a line are read.
                GameUtil.drawSparkLine(g, line[2], line[3], line[4], line[5], 8, 16, 4, line[6]);
            }
            lines.removeAllElements();
        }
    }

    public static void queueLine(int[] line) {
        synchronized (lines) {
            lines.addElement(line);
        }
    }

    public static void fillScreen(Graphics g, int color) {
        GameUtil.fillRect(g, screenX, screenY, screenWidth, screenHeight, color);
    }

    // drops what is held for one stage
    public static void clearSettings() {
        synchronized (lines) {
            lines.removeAllElements();
        }
        pendingBytes = null;
    }

    // ---- input ----

    private int keyBit(int keyCode) {
        // Digits map to bits 0 to 9: KEY_NUM5 gives 1 << 5 = 32.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << keyCode - KEY_NUM0;
        }
        switch (keyCode) {
        case KEY_STAR:
            return 1 << 10;
        case KEY_POUND:
            return 1 << 11;
        // Raw codes -6, -7 and -8 map to bits 16, 17 and 23; the menu treats bit 16 as left soft
        // and bit 17 as right soft.
        case -6:
            return 1 << 16;
        case -7:
            return 1 << 17;
        case -8:
            return 1 << 23;
        }
        // getGameAction throws IllegalArgumentException for an invalid code; like an unmapped key,
        // that gives 0, so press and release change nothing.
        try {
            switch (getGameAction(keyCode)) {
            case UP:
                return 1 << 12;
            case DOWN:
                return 1 << 13;
            case LEFT:
                return 1 << 14;
            case RIGHT:
                return 1 << 15;
            case FIRE:
                return 1 << 18;
            }
        } catch (IllegalArgumentException e) {
        }
        return 0;
    }

    private static synchronized void press(int bits) {
        keysHit |= bits;
        keysDown |= bits;
    }

    private static synchronized void release(int bits) {
        // Only keysDown is cleared, so a press released before the next frame still shows in that
        // frame's keyStates.
        keysDown &= ~bits;
    }

    protected final void keyPressed(int keyCode) {
        press(keyBit(keyCode));
    }

    protected final void keyReleased(int keyCode) {
        release(keyBit(keyCode));
    }

    protected final void pointerPressed(int px, int py) {
        pointerX = px;
        pointerY = py;
        // A touch is key bit 27, so isKeyPressed(1 << 27) detects a new tap this frame.
        press(1 << 27);
    }

    protected final void pointerDragged(int px, int py) {
        pointerX = px;
        pointerY = py;
    }

    protected final void pointerReleased(int px, int py) {
        release(1 << 27);
    }

    // a key of the mask went down since the last frame; -1: any key
    public static boolean isKeyPressed(int mask) {
        return (keyStates & mask) != 0;
    }

    // a key of the mask is down now
    public static boolean isKeyDown(int mask) {
        // keyStates is ORed in, so a key pressed and released within one frame still counts as
        // down for that frame.
        return ((keysDown | keyStates) & mask) != 0;
    }

    public static synchronized void resetInput() {
        keysHit = keysDown = keyStates = 0;
        // Widgets go too, so each screen adds its own after entry.
        widgetList = new Widget[0];
    }

    public static void addWidget(Widget widget, int w, int h, int marginX, int marginY, int areaW, int areaH, int anchor) {
        widget.setSize(w, h);
        widget.layout(marginX, marginY, areaW, areaH, anchor);
        widgetList = Widget.resizeArray(widgetList, widgetList.length, 1);
        widgetList[widgetList.length - 1] = widget;
    }

    public static boolean isWidgetPressed(int type) {
        // With no new tap this frame the loop ends at once and the result is false; otherwise any
        // visible widget of the type whose rectangle holds the pointer gives true.
        for (int i = 0; isKeyPressed(1 << 27) && i < widgetList.length; i++) {
            Widget widget = widgetList[i];
            if (widget.visible && widget.type == type
                    && GameUtil.containsPoint(pointerX, pointerY, widget.drawX, widget.drawY, widget.width, widget.height)) {
                return true;
            }
        }
        return false;
    }

    // ---- main menu and pause overlay ----

    public static void openMenu(boolean resetIndex, boolean closeHelp) {
        if (resetIndex) {
            menuIndex = 0;
        }
        if (closeHelp) {
            helpBox = null;
        }
    }

    private static int itemTop(int count) {
        // Centres the list: 5 items on a 320-pixel-high screen are 150 pixels tall, so the top is
        // screenY + (320 - 150) / 2 = screenY + 85.
        return screenY + (screenHeight - count * itemHeight >> 1);
    }

    // up/down move the cursor; FIRE, left soft, 5 or a tap on an item choose it; right soft: -2
    private static int pollItems(int count) {
        // 4100 is bits 12 and 2 (UP, key 2), and 8448 is bits 13 and 8 (DOWN, key 8). Moving
        // wraps: from item 0 of 5, up gives (0 + 4) % 5 = 4.
        if (isKeyPressed(4100)) {
            menuIndex = (menuIndex + count - 1) % count;
        } else if (isKeyPressed(8448)) {
            menuIndex = (menuIndex + 1) % count;
        }
        // A tap inside the list selects its row and chooses it at once; a tap outside falls
        // through to the keys.
        if (isKeyPressed(1 << 27)) {
            int row = pointerY - itemTop(count);
            if (row >= 0 && row < count * itemHeight) {
                menuIndex = row / itemHeight;
                return menuIndex;
            }
        }
        // 327712 is bits 18, 16 and 5, and 131072 is bit 17.
        if (isKeyPressed(327712)) {
            return menuIndex;
        }
        return isKeyPressed(131072) ? -2 : -1;
    }

    private static void paintItems(Graphics g, String[] items) {
        for (int i = 0; i < items.length; i++) {
            // The selected item is drawn yellow, the others white.
            GameUtil.drawTextAligned(g, items[i], i == menuIndex ? 0xffffff00 : 0xffffffff, 0xff000000,
                    screenX, itemTop(items.length) + i * itemHeight, screenWidth, itemHeight, 170, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public static int getMenuResult() {
        if (helpBox != null) {
            // While help is shown, the menu is blocked and returns -1; right soft, or the box's
            // update returning true, closes it.
            if (isKeyPressed(131072) || helpBox.update()) {
                helpBox = null;
            }
            return -1;
        }
        int result = pollItems(menuItems.length);
        // Results 3, 4, -1 and -2 are only returned, and the caller acts on them.
        switch (result) {
        case 0:
            changeState(6);
            break;
        case 1:
            helpBox = new ScrollingTextBox(ScrollingTextBox.MODE_STATIC, screenWidth - 20, screenHeight - 60, -1, 0xff000000, 0xff000000, 0);
            helpBox.setText(pendingText);
            break;
        case 2:
            purchase = new Thread(new PaymentTask());
            purchase.start();
            break;
        }
        return result;
    }

    public static void paintMenu(Graphics g) {
        if (helpBox != null) {
            helpBox.paintAt(g, screenX + 10, screenY + 30, screenWidth - 20, screenHeight - 60, Graphics.HCENTER | Graphics.VCENTER);
            GameUtil.drawTextAligned(g, "返回", 0xffffffff, 0xff000000, screenX, screenY, screenWidth, screenHeight, 170, Graphics.BOTTOM | Graphics.RIGHT);
        } else {
            paintItems(g, menuItems);
        }
    }

    public static void setMode(int items, int selected, int unused) {
        // Only the array's length is used here: it is the item count that pollResult polls.
        pendingBytes = new byte[items];
        menuIndex = selected;
    }

    public static int pollResult() {
        return pollItems(pendingBytes.length);
    }

    public static void drawOverlay(Graphics g) {
        paintItems(g, overlayItems);
    }

    public static void clearPendingBytes() {
        pendingBytes = null;
        // Later checks in the same frame see no keys and no widgets.
        resetInput();
    }

    // ---- records: 0 settings, 1 progress ----

    private static int[] loadRecord(int record) {
        int[] values = new int[8];
        byte[] data = GameUtil.readRecord(record);
        // Four big-endian bytes per int: 00 00 01 02 gives 258. A missing record or short data
        // leaves the remaining values at 0.
        for (int i = 0; data != null && i < values.length && i * 4 + 3 < data.length; i++) {
            values[i] = (data[i * 4] & 0xFF) << 24 | (data[i * 4 + 1] & 0xFF) << 16 | (data[i * 4 + 2] & 0xFF) << 8 | data[i * 4 + 3] & 0xFF;
        }
        return values;
    }

    public static void saveSlot(int record) {
        // Any record other than 0 saves progress; the 8 ints become 32 bytes in the order
        // loadRecord reads.
        int[] values = record == 0 ? settings : progress;
        byte[] data = new byte[values.length * 4];
        for (int i = 0; i < values.length; i++) {
            data[i * 4] = (byte) (values[i] >> 24);
            data[i * 4 + 1] = (byte) (values[i] >> 16);
            data[i * 4 + 2] = (byte) (values[i] >> 8);
            data[i * 4 + 3] = (byte) values[i];
        }
        GameUtil.writeRecord(record, data);
    }

    public static int readSetting(int index) {
        // Index 0 to 7; a value reaches storage only through saveSlot(0).
        return settings[index];
    }

    public static void writeSetting(int index, int value) {
        settings[index] = value;
    }

    public static int readValue(int index) {
        // Index 0 to 7; a value reaches storage only through saveSlot(1).
        return progress[index];
    }

    public static void writeData(int index, int value) {
        progress[index] = value;
    }
}
