import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.device.DeviceFactory;

/** Menu item 1 shows the help text that LogoScreen read from logo.pak; right soft returns to the menu. */
public class HelpTest {
    @Test
    public void helpShowsTheLogoPakTextAndRightSoftReturnsToTheMenu() throws Exception {
        GameHarness.toMenu();
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE); // 游戏帮助
        ScrollingTextBox help = helpBox();
        assertNotNull("item 1 opens the help box", help);
        assertTrue("logo.pak's help entry", GameState.pendingText.startsWith("【游戏帮助】"));
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < help.lines.length; i++) {
            shown.append(help.lines[i]);
        }
        // The help text without its newlines equals the joined lines, so wrapping neither drops
        // nor adds characters.
        assertEquals("the help box holds the whole help text", GameState.pendingText.replace("\n", ""), shown.toString());
        // the box (black, from x 10, y 30) covers the backdrop, its first line drawn in white at its top
        GameHarness.waitFor("the help text on the screen", () -> pixel(12, 285) == 0xff000000 && brightPixels(30, 48) > 20, 5000);
        // The menu index must stay 1: while the help is open, DOWN goes to the box.
        GameHarness.press(GameHarness.DOWN);
        assertEquals("the menu does not move under the help", 1, GameState.menuIndex);

        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertNull("right soft closes the help", helpBox());
        assertEquals("back in the menu", 2, GameState.currentState);
        // This is the reverse of the earlier wait: the box is gone and no white text is left in
        // rows 30 to 47.
        GameHarness.waitFor("the menu on the screen again", () -> pixel(12, 285) != 0xff000000 && brightPixels(30, 48) == 0, 5000);
        GameHarness.press(GameHarness.DOWN);
        assertEquals("the menu takes its keys again", 2, GameState.menuIndex);

        // a static box re-wraps text that overflows it with room for the scroll bar: its style runs start anew
        help = new ScrollingTextBox(ScrollingTextBox.MODE_STATIC, 200, 40, -1, 0xff000000, 0xff000000, 0);
        // The two markers come before the text, so a re-wrap that keeps its runs gives two runs,
        // not one.
        help.setText("`sS!`cff0000" + GameState.pendingText);
        int[][] runs = (int[][]) GameHarness.field(ScrollingTextBox.class, help, "styleRuns");
        assertEquals("one run a marker", 2, runs.length);
        // Index 3 of a run holds its colour; -1 is the box colour passed to the constructor.
        assertEquals("the first run keeps the box's own colour", -1, runs[0][3]);
    }

    private static ScrollingTextBox helpBox() {
        return (ScrollingTextBox) GameHarness.field(GameState.class, null, "helpBox");
    }

    /** What the emulator's screen shows. */
    private static int[] screenRows(int y0, int y1) {
        Image screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        // The screen is 240 px wide, as boot sets it; row r of the strip starts at index r * 240.
        int[] rgb = new int[240 * (y1 - y0)];
        screen.getRGB(rgb, 0, 240, 0, y0, 240, y1 - y0);
        return rgb;
    }

    private static int pixel(int x, int y) {
        return screenRows(y, y + 1)[x];
    }

    private static int brightPixels(int y0, int y1) {
        int count = 0;
        int[] rgb = screenRows(y0, y1);
        for (int i = 0; i < rgb.length; i++) {
            // A pixel is bright only when every channel is above 0xC0 (192).
            if ((rgb[i] >> 16 & 0xFF) > 0xC0 && (rgb[i] >> 8 & 0xFF) > 0xC0 && (rgb[i] & 0xFF) > 0xC0) {
                count++;
            }
        }
        return count;
    }
}
