/*
 * A rectangular element that places itself inside a parent area and draws an optional image and
 * optional text in its box. setSize fixes the box size, layout turns an alignment within the
 * parent into the stored draw position, and paint uses that position and size for both the image
 * and the text. The static resizeArray inserts or removes slots in a widget array.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Widget {
    public byte type = 0;
    public static byte ALIGN_LEFT = 0;
    public static byte ALIGN_CENTER = 1;
    public static byte ALIGN_RIGHT = 2;
    public static byte ALIGN_TOP = 3;
    public static byte ALIGN_BOTTOM = 5;
    public static byte SOFT_LEFT = 1;
    public static byte SOFT_RIGHT = 2;
    public static byte PAUSE = SOFT_LEFT;
    /**
     * PAUSE and CONTINUE both hold the same value as SOFT_LEFT.
     */
    public static byte CONTINUE = SOFT_LEFT;

    /**
     * Position and size are stored as short, so larger values wrap when cast.
     */
    public short drawX;
    public short drawY;
    public short width;
    public short height;

    public String text = null;
    public int fontSize = Font.SIZE_SMALL;
    public short textStyle = 495;
    public byte textAnchor = Graphics.HCENTER | Graphics.VCENTER;
    public int textColor = -1;
    public int outlineColor = 0xff000000;

    public Image image = null;
    public byte imageTransform = 0;
    public byte imageAnchor = Graphics.HCENTER | Graphics.VCENTER;

    public boolean visible = true;

    public Widget(int widgetType, Image img) {
        type = (byte) widgetType;
        image = img;
    }

    public final void setSize(int w, int h) {
        width = (short) w;
        height = (short) h;
    }

    /**
     * Reads width and height, so call it after setSize. The same align value is used for both
     * axes.
     */
    public final void layout(int parentX, int parentY, int parentW, int parentH, int align) {
        drawX = (short) GameUtil.alignX(width, parentX, parentW, align);
        drawY = (short) GameUtil.alignY(height, parentY, parentH, align);
    }

    public final void paint(Graphics g) {
        if (!visible) return;

        if (image != null) {
            GameUtil.drawImageAligned(g, image, drawX, drawY, width, height, imageTransform, imageAnchor);
        }
        if (text != null) {
            // The shared font size is switched only when it differs, and is restored afterwards so
            // later drawing keeps the caller's size.
            int currentSize = GameUtil.font.getSize();
            if (fontSize != currentSize) {
                GameUtil.setFontSize(fontSize);
            }
            GameUtil.drawTextAligned(g, text, textColor, outlineColor, drawX, drawY, width, height, textStyle, textAnchor);
            if (fontSize != currentSize) {
                GameUtil.setFontSize(currentSize);
            }
        }
    }

    /**
     * A positive delta inserts delta null slots at pos; a negative delta removes -delta entries
     * starting at pos. For length 5, pos 2 and delta 2, entries 2 to 4 move to 4 to 6 and slots 2
     * and 3 stay null. A delta of 0 gives a full copy.
     */
    public static final Widget[] resizeArray(Widget[] array, int pos, int delta) {
        int oldLen = array.length;
        Widget[] newArray = new Widget[oldLen + delta];
        System.arraycopy(array, 0, newArray, 0, pos);
        if (delta > 0) {
            System.arraycopy(array, pos, newArray, pos + delta, oldLen - pos);
        } else {
            System.arraycopy(array, pos - delta, newArray, pos, oldLen + delta - pos);
        }
        return newArray;
    }
}
