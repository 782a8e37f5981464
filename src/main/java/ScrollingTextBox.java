import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollingTextBox {
  static final int MODE_STATIC = 0,
                   MODE_PAGED  = 1,
                   MODE_CYCLING = 2;
  static final int FLAG_FIT_WIDTH   = 1,     //  the width of text box as narrow as the widest line
                   FLAG_BESTFIT     = 1<<1,  //  the height of text box as low as possible
                   FLAG_FULL_HEIGHT = 1<<2;  //  the height of text box takes the whole text, no scroll bar

  private int scrollOffset;

  public int mode;
  public int viewHeight,   //  box height, differ from maxHeight according to Flags
             boxWidth,
             textWidth;    //  saves box width when w/o scroll bars

  public static final int[] KEY_MASKS = {
    4100,
    8448,
    16400,
    327712
  };
  /**
   * Refers to the static array by default, so changing an element changes it for every box not
   * given its own array.
   */
  public int[] keyMasks = KEY_MASKS;

  public int scrollTrackColor = 0xff666666,
             scrollThumbColor = 0xffaaaaaa;

  //  text data start
  public String lines[];
  /**
   * Each run is {line, char offset, style, text color, accent color}. Runs are appended in text
   * order, so their line indices never decrease, which paint relies on.
   */
  private int styleRuns[][];  //  [lineIndex][charIndex][fontStyle][textColor][accentColor]

  private int maxWidth,         //  in pixels
              maxHeight;        //  in pixels
  private int pageStep,
              lineHeight,       //  = fontHeight+2
              contentHeight;    //  = lines.length*lineHeight
  public int fontSize = Font.SIZE_SMALL,
             fontStyle = 0,
             textAnchor = Graphics.TOP | Graphics.LEFT;
  //  text data end

  public int textColor,
             accentColor,
             bgColor;

  public int flags;

  private boolean overflowed,       //  true if height is larger than given maxHeight, in pixels
                  autoScroll;       //  for MODE_PAGED, selects the alternative paging keys

  public int scrollSpeed = 1;  //  used by MODE_CYCLING

                        ///    MODE_STATIC key repeat and dragging   ///
  private int holdCount = 0;
  public int savedOffset, savedPointer;

  public ScrollingTextBox(int mode, int maxWidth, int maxHeight,
                    int textColor, int accentColor, int bgColor, int flags) {
    this.mode = mode;
    this.maxWidth = maxWidth;
    this.maxHeight = maxHeight;
    this.textColor = textColor;
    this.accentColor = accentColor;
    this.bgColor = bgColor;
    this.flags = flags;
    styleRuns = new int [0][];
    autoScroll = false;
  }

  public ScrollingTextBox(int mode, int maxWidth, int maxHeight,
      int textColor, int accentColor, int bgColor, int flags, boolean autoScroll) {
    this.mode = mode;
    this.maxWidth = maxWidth;
    this.maxHeight = maxHeight;
    this.textColor = textColor;
    this.accentColor = accentColor;
    this.bgColor = bgColor;
    this.flags = flags;
    styleRuns = new int [0][];
    this.autoScroll = autoScroll;
  }

  //  sets the default text colors and font style
  public final void setTextStyle(int fgColor, int linkColor, int fs) {
    textColor = fgColor;
    accentColor = linkColor;
    fontStyle = fs;
  }

  public final void setText(
      String text) {  //  should be called if you want to display a new text

    // The font is shared through GameUtil, so the size is switched for measuring and restored on
    // exit.
    final int originalFontSize = GameUtil.font.getSize();
    GameUtil.setFontSize(fontSize);
    clearText();
    lineHeight = GameUtil.fontHeight+2;

    Vector v = new Vector();
    textWidth = maxWidth;
    overflowed = false;
    StringBuffer buf = new StringBuffer();
    
    int style = fontStyle,
        tColor = textColor,
        aColor = accentColor,
        len = text.length();

    for (int i = 0; i < len; i++) {
      if (text.charAt(i) == '\n' || text.charAt(i) == '|') { //  line break
        v.addElement(buf.toString());
        buf.setLength(0);
      } else if (text.charAt(i) == '`') {  //  style change marker
        final int runCount = styleRuns.length;
        int[][] old = styleRuns;
        styleRuns = new int [runCount+1][];
        System.arraycopy(old, 0, styleRuns, 0, runCount);
        styleRuns[runCount] = new int [5];
        styleRuns[runCount][0] = v.size();
        styleRuns[runCount][1] = buf.length();
        switch (text.charAt(i+1)) {
        case 'c':
          tColor = 0xff000000 | Integer.valueOf(text.substring(i+2, i+8), 16).intValue();
          i += 7;
          break;
        case 'b':
          aColor = 0xff000000 | Integer.valueOf(text.substring(i+2, i+8), 16).intValue();
          i += 7;
          break;
        case 's':
          switch (text.charAt(i+2)) {
          case 'S':
            style = 256;
            break;
          case 'C':
            style = 170;
            break;
          case 'A':
            style = 495;
            break;
          case 'N':
            style = 0;
            break;
          default:
            break;
          }
          i += 2;
          break;
        default:
          break;
        }
        styleRuns[runCount][2] = style;
        styleRuns[runCount][3] = tColor;
        styleRuns[runCount][4] = aColor;
      } else {
        buf.append(text.charAt(i));
        final int strWidth = GameUtil.stringWidth(buf.toString());
        if (strWidth > textWidth) {
          // The character that overflowed is dropped, and i-- makes the next pass read it again as
          // the first character of the new line.
          buf.setLength(buf.length()-1);
          i--;
          v.addElement(buf.toString());
          buf.setLength(0);
        }
      }

      // The last character flushes the partial line, so a trailing line break leaves an empty last
      // line, and empty text gives no lines at all.
      if (i == len-1) {
        v.addElement(buf.toString());
      }

      final int h;
      if (mode == MODE_STATIC && !overflowed && (flags&FLAG_FULL_HEIGHT) == 0) {
        // In MODE_STATIC a box that cannot hold every line gets a scroll bar, so wrapping restarts
        // from the first character 5 pixels narrower. i = -1 becomes 0 after the loop increment,
        // and runs and styles go back to the defaults. Filling exactly maxHeight with characters
        // still left also counts, since the final flush always adds one more line.
        if ((h = v.size()*lineHeight) > maxHeight || h == maxHeight && i < len-1) {
          i = -1;
          overflowed = true;    //  restart wrapping with room for the scroll bar
          textWidth = maxWidth-5;     //  width of the scroll bar
          v.removeAllElements();
          buf.setLength(0);
          styleRuns = new int [0][];
          style = fontStyle; tColor = textColor; aColor = accentColor;
        }
      }
    }
    lines = new String [v.size()];
    v.copyInto(lines);
    contentHeight = lines.length*lineHeight;

    if ((flags&FLAG_FIT_WIDTH) != 0) {
      textWidth = 0;
      for (int i = 0; i < lines.length; i++) {
        final int w;
        if ((w = GameUtil.stringWidth(lines[i])) > textWidth) {
          textWidth = w;
        }
      }
      boxWidth = textWidth;
      if (overflowed) {
        boxWidth += 5;  //  room for the scroll bar
      }
    } else {
      boxWidth = maxWidth;
    }

    if ((flags&FLAG_FULL_HEIGHT) != 0) {
      viewHeight = contentHeight;
      pageStep = contentHeight;
    } else {
      // Whole lines only, e.g. maxHeight 100 and lineHeight 14 give 7 lines, a 98 pixel step.
      pageStep = (maxHeight/lineHeight)*lineHeight;
      if ((flags&FLAG_BESTFIT) != 0) {
        viewHeight = contentHeight <= maxHeight ? contentHeight : pageStep;
      } else {
        viewHeight = maxHeight;
      }
    }
    // Cycling starts one view height above the text, so it scrolls in from the bottom edge.
    scrollOffset = (mode == MODE_CYCLING) ? -viewHeight : 0;  //  reset scroll offset
    GameUtil.setFontSize(originalFontSize);
  }

  public final void clearText() {  //  should be called if you will not display in the future
    if (lines != null) {
      styleRuns = new int [0][];
      lines = null;
    }
  }

  public final void paint(Graphics g, int x, int y) {
    GameUtil.fillRect(g, x, y, boxWidth, viewHeight, bgColor);
    
    final int clipX = g.getClipX(),
              clipY = g.getClipY(),
              clipWidth = g.getClipWidth(),
              clipHeight = g.getClipHeight();
    // Text is clipped to textWidth so it never runs into the scroll bar column; the caller's clip
    // is restored below.
    g.clipRect(x, y, textWidth, viewHeight);

    int offset;
    int startLine;
    if (mode == MODE_CYCLING && scrollOffset < 0) {
      offset = -scrollOffset;
      startLine = 0;
    } else {
      startLine = scrollOffset/lineHeight;
      offset = -scrollOffset%lineHeight;
    }
    final int bottom;
    // Paged mode stops at pageStep so no partial line shows below the last whole one.
    if (mode == MODE_PAGED) {
      bottom = pageStep;
    } else {
      bottom = viewHeight;
    }
    final int originalFontSize = GameUtil.font.getSize();
    GameUtil.setFontSize(fontSize);
    //  the style in effect at the first visible line
    int style = fontStyle,
        tColor = textColor,
        aColor = accentColor;

    int j;
    // The latest run on a line before startLine gives the style the first visible line starts
    // with; runs on startLine itself are applied in the drawing loop.
    for (j = styleRuns.length-1; j >= 0; j--) {
      if (styleRuns[j][0] < startLine) {
        style = styleRuns[j][2];
        tColor = styleRuns[j][3];
        aColor = styleRuns[j][4];
        break;
      }
    }

    //  here starts counting from next line will save one step compare
    int k = j+1, pos;
    for (int i = startLine; i < lines.length && offset < bottom; i++, offset += lineHeight) {
      pos = 0; //  character position within the current line
      int lineX = x;
      for (j = k; j < styleRuns.length; j++) {
        if (styleRuns[j][0] == i) {   //  style change recorded in this line
          String str = lines[i].substring(pos, styleRuns[j][1]);
          pos = styleRuns[j][1];
          k = j;    //  the search for the next line resumes from here
          GameUtil.drawTextAligned(g, str, tColor, aColor,
                                    lineX, y+offset, textWidth,
                                    GameUtil.fontHeight, style, textAnchor);
          lineX += GameUtil.stringWidth(str);
          //  set the style following the turning point
          style = styleRuns[j][2];
          tColor = styleRuns[j][3];
          aColor = styleRuns[j][4];
        }
      }

      GameUtil.drawTextAligned(g, lines[i].substring(pos, lines[i].length()),
                                tColor, aColor,
                                lineX, y+offset, textWidth,
                                GameUtil.fontHeight, style, textAnchor);
    }
    GameUtil.setFontSize(originalFontSize);

    g.setClip(clipX, clipY, clipWidth, clipHeight);

    if (overflowed) {    //  if present, draw the scroll bar
      final int r = x+boxWidth-5;
      final int t = y+5-1;
      final int h = viewHeight-8;
      GameUtil.drawBorder(g, r, y, 5, 5, 1, scrollTrackColor);
      GameUtil.drawBorder(g, r, y+viewHeight-5, 5, 5, 1, scrollTrackColor);
      GameUtil.drawBorder(g, r, t, 5, h, 1, scrollTrackColor);

      // The thumb is the visible fraction of the inner track: viewHeight 98, contentHeight 196 and
      // h 90 give 88*98/196 = 44, and its position runs from 1 to 45, keeping it inside the
      // border.
      int trackLength = (h-2)*viewHeight/contentHeight;
      if (trackLength < 1) {
        trackLength = 1;  //  the thumb of scroll bar should be visible
      }
      //  thumb position proportional to the scroll offset
      final int trackPosition = (h-2-trackLength)*scrollOffset/(contentHeight-viewHeight)+1;
      // Small arrow marks inside the top and bottom 5x5 boxes.
      GameUtil.fillRect(g, r+2, y+1, 1, 1, scrollThumbColor);
      GameUtil.fillRect(g, r+1, y+2, 1, 1, scrollThumbColor);
      GameUtil.fillRect(g, r+3, y+2, 1, 1, scrollThumbColor);
      GameUtil.fillRect(g, r+2, y+viewHeight-2, 1, 1, scrollThumbColor);
      GameUtil.fillRect(g, r+1, y+viewHeight-3, 1, 1, scrollThumbColor);
      GameUtil.fillRect(g, r+3, y+viewHeight-3, 1, 1, scrollThumbColor);

      GameUtil.fillRect(g, r+1, t+trackPosition, 3, trackLength, scrollThumbColor);
    }
  }

  public final void paintAt(Graphics g,
      int areaX, int areaY,
      int areaWidth, int areaHeight,
      int anchor) {
    int x = GameUtil.alignX(boxWidth, areaX, areaWidth, anchor);
    int y = GameUtil.alignY(viewHeight, areaY, areaHeight, anchor);
    paint(g, x, y);
  }

  /**
   * Returns true when there is nothing to show or the end of the text is reached; false otherwise.
   */
  public final boolean update() {
    if (lines == null || lines.length == 0) {
      return true;
    }

    switch (mode) {
    case MODE_STATIC:
    {
      //  dragging
      if(GameState.isKeyPressed(0x8000000)){
        savedPointer = GameState.pointerY;
        savedOffset = scrollOffset;
      }else if(GameState.isKeyDown(0x8000000)){
        scrollOffset = -GameState.pointerY+savedPointer+savedOffset;
      }
      // A single press acts at once; a held key repeats only after more than five consecutive
      // updates.
      if ((holdCount > 5 && GameState.isKeyDown(keyMasks[0])) || GameState.isKeyPressed(keyMasks[0])) { //  up
        scrollOffset -= lineHeight;
      } else if (holdCount > 5 && GameState.isKeyDown(keyMasks[1]) || GameState.isKeyPressed(keyMasks[1])) {   //  down
        scrollOffset += lineHeight;
      } else if (holdCount > 5 && GameState.isKeyDown(keyMasks[2]) || GameState.isKeyPressed(keyMasks[2])) {    //  up page
        scrollOffset -= pageStep;
      } else if (holdCount > 5 && GameState.isKeyDown(keyMasks[3]) || GameState.isKeyPressed(keyMasks[3])) {  //  down page
        // Returns true without moving, which reports the end to the caller.
        if (scrollOffset >= contentHeight-viewHeight) { // can not scroll beyond the end of file
          return true;
        }
        scrollOffset += pageStep;
      }

      holdCount = GameState.isKeyDown(keyMasks[0]|keyMasks[1]|keyMasks[2]|keyMasks[3]) ? holdCount+1 : 0;

      //  correct the scroll offset...
      if (scrollOffset+viewHeight > contentHeight) { // can not scroll beyond the end of file
        scrollOffset = contentHeight-viewHeight;
      }
      if (scrollOffset < 0) {
        scrollOffset = 0;
      }
      break;
    }
    case MODE_CYCLING:
      // Holding keyMasks[0] or the mask used for dragging pauses; keyMasks[1] scrolls four times
      // faster, e.g. speed 1 gives 4 pixels per update.
      if (!GameState.isKeyDown(keyMasks[0]|0x8000000)) {
        scrollOffset += GameState.isKeyDown(keyMasks[1]) ? (scrollSpeed << 2) : scrollSpeed;
      }
      if (scrollOffset >= contentHeight) {  //  returns at the end of the text
        scrollOffset = -viewHeight; //  reset for next cycle
        return true;
      }
      break;
    case MODE_PAGED:
      if (GameState.isKeyPressed(autoScroll ? 0x8000001 : keyMasks[3]|0x8000000)) {
        // Advances only while another page starts inside the text; otherwise returns true.
        if (scrollOffset+pageStep < contentHeight) {
          scrollOffset += pageStep;
        } else {
          return true;
        }
      }
      break;
    default:
      break;
    }
    return false;
  }
}
