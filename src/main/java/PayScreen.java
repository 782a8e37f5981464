/*
 * Shows a message as wrapped, scrollable lines over an optional background image, with two
 * optional corner buttons whose key presses or taps are forwarded to a shared BlockingDialog
 * listener. Callers set the static fields before construction, because the constructor lays out
 * message at once. Each update reads input to fire a command or scroll, and each render repaints
 * the background, the text and the buttons in that order.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PayScreen implements Screen {
    public static Image backgroundImage;
    public static String message;
    public static String contentText;
    public static BlockingDialog listener;
    public static boolean okShown = false;
    public static boolean cancelShown = false;

    /**
     * Text area as x, y, width, height: on a 240x320 screen this is {10, 30, 220, 270}.
     */
    public int[] bounds = new int[]{10, 30, GameState.screenWidth - (10 << 1), GameState.screenHeight - 20 - 30};
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private String[] lines = null;
    private int maxOffset = 0;
    private int scrollOffset = 0;
    private int visibleLines = 0;

    public PayScreen() {
        // message must be non-null here, since splitString calls indexOf on it.
        layoutText(message, bounds);
    }

    public final void init() {
    }

    public final void update() {
        handleInput();
    }

    public final void render(Graphics graphics) {
        System.out.println("Screen_Pay Render start");
        paintScreen(graphics);
        System.out.println("Screen_Pay Render OK");
    }

    private void paintScreen(Graphics graphics) {
        graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
        if (backgroundImage != null) {
            graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
        }
        paintText(graphics, contentText, lines);
        paintButtons(graphics);
    }

    private static boolean isCancelShown() {
        return cancelShown;
    }

    private static boolean isOkShown() {
        return okShown;
    }

    /**
     * The two labels sit in the bottom-left and bottom-right corners, matching the 50x50 tap zones
     * checked in handleInput.
     */
    private void paintButtons(Graphics graphics) {
        graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        if (isOkShown()) {
            GameUtil.drawTextAligned(graphics, "\u786e\u5b9a",
                    -65536, -65536, 0, 0, GameState.screenWidth, GameState.screenHeight, 0, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (isCancelShown()) {
            GameUtil.drawTextAligned(
                    graphics, "\u8fd4\u56de", -65536, -65536, 0, 0, GameState.screenWidth, GameState.screenHeight, 0, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    private void paintText(Graphics graphics, String text, String[] lines) {
        graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        graphics.setFont(font);
        for (int i = scrollOffset; lines != null && i < lines.length; i++) {
            if (i - scrollOffset > visibleLines - 1) {
                return;
            }
            // Each row is placed one font height below the previous one, counted from the top of
            // the text area.
            drawOutlinedString(graphics, font, lines[i], bounds[0],
                    bounds[1] + (i - scrollOffset) * font.getHeight(), Graphics.TOP | Graphics.LEFT, 1, 1472742, 9633782);
        }
    }

    /**
     * Edges are inclusive, so a zone of width 50 accepts 51 pointer positions.
     */
    private static boolean isPointerInside(int x, int y, int w, int h) {
        return GameState.pointerX >= x && GameState.pointerX <= x + w
                && GameState.pointerY >= y && GameState.pointerY <= y + h;
    }

    private void handleInput() {
        if (listener != null) {
            // The OK branch is tested first, so if both buttons match in one update only the OK
            // command is sent; nothing is sent while listener is null.
            if (okShown && (GameState.isKeyPressed(0x10000)
                    || GameState.isKeyDown(0x8000000) && isPointerInside(0, GameState.screenHeight - 50, 50, 50))) {
                listener.commandAction(new Command("\u786e\u5b9a", 4, 1), null);
            } else if (cancelShown && (GameState.isKeyPressed(0x20000)
                    || GameState.isKeyDown(0x8000000) && isPointerInside(GameState.screenWidth - 50, GameState.screenHeight - 50, 50, 50))) {
                listener.commandAction(new Command("\u53d6\u6d88", 3, 1), null);
            }
        }
        // Scrolling is kept within 0 to maxOffset; if both keys are pressed together, only the
        // downward step applies.
        if (GameState.isKeyPressed(0x2000)) {
            scrollOffset++;
            if (scrollOffset > maxOffset) {
                scrollOffset = maxOffset;
            }
        } else if (GameState.isKeyPressed(0x1000) && --scrollOffset < 0) {
            scrollOffset = 0;
        }
    }

    /**
     * Draws the text four times, shifted by outline pixels in each direction in the stroke color,
     * then once on top in the fill color; reversing the order would hide the fill.
     */
    private static void drawOutlinedString(Graphics g, Font font, String text, int x, int y, int anchor, int outline, int strokeColor, int fillColor) {
        g.setColor(strokeColor);
        g.setFont(font);
        g.drawString(text, x - outline, y, anchor);
        g.drawString(text, x + outline, y, anchor);
        g.drawString(text, x, y - outline, anchor);
        g.drawString(text, x, y + outline, anchor);
        g.setColor(fillColor);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Splits on every occurrence, skipping one character after each match, so the delimiter is
     * treated as one character long. The result always has at least one element: "a##" gives {"a",
     * "", ""} and an empty input gives {""}.
     */
    private static String[] splitString(String input, String delimiter) {
        Vector segments = new Vector();
        String data = input;
        while (data.indexOf(delimiter) > -1) {
            segments.addElement(data.substring(0, data.indexOf(delimiter)));
            data = data.substring(data.indexOf(delimiter) + 1);
        }
        segments.addElement(data);
        String[] result = null;
        if (segments.size() > 0) {
            result = new String[segments.size()];
            for (int i = 0; i < segments.size(); i++) {
                result[i] = (String) segments.elementAt(i);
            }
        }
        segments.removeAllElements();
        return result;
    }

    private void layoutText(String text, int[] rect) {
        // Line width is measured in half units of one wide reference character.
        int charWidth = font.charsWidth("\u5fa1".toCharArray(), 0, "\u5fa1".toCharArray().length);
        // Division happens before doubling: a width of 220 with a 12-pixel character gives 18, so
        // 36 units per line.
        int maxUnits = rect[2] / charWidth * 2;
        String[] paragraphs = splitString(text, "#");
        Vector lineBuffer = new Vector();
        for (int p = 0; p < paragraphs.length; p++) {
            StringBuffer lineBuf = new StringBuffer();
            int units = 0;
            for (int c = 0; c < paragraphs[p].length(); c++) {
                String ch = paragraphs[p].substring(c, c + 1);
                boolean isAscii = false;
                // Only characters in this set cost one unit; every other character, including a
                // space, costs two. Paragraphs were already split on '#', so that entry never
                // matches.
                String asciiSet = "1234567890`~!@#$%^&*()-=_+qwertyuiop[]QWERTYUIOP{}|asdfghjkl;'ASDFGHJKL:zxcvbnm,./ZXCVBNM<>?\\\"";
                if (asciiSet.indexOf(ch) >= 0) {
                    units += 1;
                    isAscii = true;
                } else {
                    units += 2;
                }
                if (units <= maxUnits) {
                    lineBuf.append(ch);
                } else {
                    lineBuffer.addElement(lineBuf.toString());
                    lineBuf.delete(0, lineBuf.length());
                    lineBuf.append(ch);
                    units = isAscii ? 1 : 2;
                }
                // The last character flushes the paragraph's line. An empty paragraph, as between
                // "##", never enters the loop and adds no line.
                if (c == paragraphs[p].length() - 1) {
                    lineBuffer.addElement(lineBuf.toString());
                    lineBuf.delete(0, lineBuf.length());
                    units = 0;
                }
            }
        }
        lines = new String[lineBuffer.size()];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = (String) lineBuffer.elementAt(i);
        }
        lineBuffer.removeAllElements();
        maxOffset = 0;
        scrollOffset = 0;
        // With 12 lines and 5 visible, maxOffset becomes 7. When all lines fit, it stays 0 and
        // scrolling has no effect.
        visibleLines = rect[3] / font.getHeight();
        if (visibleLines < lines.length) {
            maxOffset = lines.length - visibleLines;
        }
    }
}
