/*
 * Static helpers for a MIDP game: drawing primitives, aligned and tiled images, outlined text,
 * packed resource tables, record-store saves, array and maths helpers, a key-sequence buffer and
 * three timed screen effects (banner, flash, sparkle). All state is static and shared by every
 * caller; the static initializer sets font, fontHeight and random before any text or random call.
 * midlet must be assigned before either resource loader runs, because its class supplies
 * getResourceAsStream. The effects follow an update-then-draw pattern each frame, with frame
 * choosing the banner colour and the gradientColor phase. Flash and sparkle paint inside the
 * GameState rectangle.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameUtil {
	/**
	 * Frame counter read by gradientColor and updateBanner to pick colours.
	 */
	public static int frame;
	/**
	 * Its class is the source for getResourceAsStream in both table loaders, so it must be set
	 * before they run.
	 */
	public static MIDlet midlet;
	public static int ticks;
	public static Font font;
	public static int fontHeight;
	/**
	 * Table filled by loadResourceTable and indexed by getResourceImage and getResourceBytes; null
	 * after clearResources.
	 */
	public static byte[][] resources;
	public static Random random;

	/**
	 * Recorded key codes, oldest first; it starts null, so resetKeyBuffer must run before the
	 * first recordKey.
	 */
	private static byte[] keyBuffer;
	/**
	 * Idle calls to recordKey since the last real key; a match is only allowed while this is zero.
	 */
	private static byte keyRepeat;

	public static int bannerColor;
	/**
	 * Frames left to show the banner; drawBanner paints only while it is positive.
	 */
	public static int bannerTimer;
	public static int bannerX;
	public static int bannerY;
	public static int bannerWidth;
	public static int bannerHeight;
	/**
	 * Needs at least two entries, alternated on even and odd frames.
	 */
	public static int[] bannerColors;

	public static boolean flashing;
	/**
	 * Current position in flashColors.
	 */
	public static byte flashIndex;
	/**
	 * Frames left before flashIndex advances; reloaded from flashPeriod.
	 */
	public static byte flashDelay;
	public static byte flashPeriod;
	public static int flashX;
	public static int flashY;
	/**
	 * Grows by one on every flashing update and slides the triangle edges in drawFlash.
	 */
	public static int flashOffset;
	public static int flashBackground;
	public static int[] flashColors;

	private static boolean sparkling;
	/**
	 * Frames left before sparkling switches off.
	 */
	private static byte sparkTimer;
	/**
	 * Zero draws horizontal bands at top and bottom; any other value draws vertical bands at left
	 * and right.
	 */
	private static byte sparkSide;
	private static int sparkColor;

	/**
	 * Returns 1 whatever strings are passed.
	 */
	public static final int constantOne(String first,
			String second) {
		return 1;
	}

	/**
	 * Each channel is masked to eight bits, so out-of-range values wrap: red 300 becomes 44; alpha
	 * is always fully opaque.
	 */
	private static int rgb(int red, int green, int blue) {
		return 0xFF000000 | blue & 0xFF | (green << 8 & 0xFF00)
				| (red << 16 & 0xFF0000);
	}

	/**
	 * Ping-pongs between start and end colours: with cycle 4, frames 0 to 7 give steps
	 * 0,1,2,3,3,2,1,0. cycle must be at least 2, as it is decremented before being used as a
	 * divisor.
	 */
	public static final int gradientColor(int startR, int startG, int startB,
			int endR, int endG, int endB, int cycle) {
		int step = frame / cycle % 2 == 0 ? frame % cycle : cycle - 1
				- frame % cycle;
		// Divides by cycle - 1 so the top step reaches the end colour exactly: step 3 of 3 yields
		// endR.
		cycle--;

		int r = startR + (endR - startR) * step / cycle;
		int g = startG + (endG - startG) * step / cycle;
		int b = startB + (endB - startB) * step / cycle;

		return rgb(r, g, b);
	}

	/**
	 * Opaque colours use plain fillRect; partly transparent ones are blended through drawRGB;
	 * alpha 0 draws nothing.
	 */
	public static final void fillRect(Graphics graphics, int x, int y,
			int width, int height, int color) {
		if ((color & 0xFF000000) == 0xFF000000) {
			graphics.setColor(color);
			graphics.fillRect(x, y, width, height);
		} else if ((color & 0xFF000000) != 0) {
			int[] rgb = new int[width];
			rgb[0] = color;
			// Fills the row by doubling copies: for width 5 the copies cover 1, then 2, then the
			// last 1 pixel.
			for (int k = 1; k < rgb.length;) {
				System.arraycopy(rgb, 0, rgb, k,
						k + k > rgb.length ? rgb.length - k : k);
				k += k;
			}
			try {
				// A scanlength of 0 reuses the single row for every line of the rectangle.
				graphics.drawRGB(rgb, 0, 0, x, y, width, height, true);
			} catch (RuntimeException e) {
				// If drawRGB throws on the zero scanlength, draws the same row once per line
				// instead.
				for (int h = height; --h >= 0;)
					graphics.drawRGB(rgb, 0, width, x, y + h, width, 1, true);
			}
		}
	}

	/**
	 * The four strips wind round the rectangle without overlapping, so translucent corners are not
	 * blended twice.
	 */
	public static final void drawBorder(Graphics graphics, int x, int y,
			int width, int height, int thickness, int color) {
		fillRect(graphics, x, y, width - thickness, thickness, color);
		fillRect(graphics, x + width - thickness, y, thickness, height
				- thickness, color);
		fillRect(graphics, x + thickness, y + height - thickness, width
				- thickness, thickness, color);
		fillRect(graphics, x, y + thickness, thickness, height - thickness,
				color);
	}

	public static final void drawLine(Graphics graphics, int x1, int y1,
			int x2, int y2, int color) {
		graphics.setColor(color);
		graphics.drawLine(x1, y1, x2, y2);
	}

	/**
	 * Draws a jagged line in random-length segments whose inner points are jittered, ending
	 * exactly on (x2, y2).
	 */
	public static final void drawSparkLine(Graphics graphics, int x1, int y1,
			int x2, int y2, int minStep, int maxStep, int jitter,
			int color) {
		int dx = x2 - x1;
		int dy = y2 - y1;
		int remainingSq = dx * dx + dy * dy;
		int length = TrigTables.squareRoot(remainingSq << 6) >> 6;
		int traversed = 0;
		int prevX = x1;
		int prevY = y1;
		do {
			int nextY, nextX;

			// Compares squared distances, so no root is taken per step; coincident endpoints meet
			// this test at once and never reach the division by length.
			if ((traversed += random(minStep, maxStep))
					* traversed >= remainingSq) {
				nextX = x2;
				nextY = y2;
			} else {
				// Places the point traversed pixels along the line and shifts each coordinate by
				// up to jitter either way.
				nextX = x1 + dx * traversed / length
						+ random(-jitter, jitter);
				nextY = y1 + dy * traversed / length
						+ random(-jitter, jitter);
			}
			drawLine(graphics, prevX, prevY, nextX, nextY, color);
			// A jittered point that lands on the endpoint also ends the line.
			if (nextX == x2 && nextY == y2)
				return;
			prevX = nextX;
			prevY = nextY;
		} while (true);
	}

	/**
	 * Transform 0 takes the plain drawImage path; any other value draws the whole image as a
	 * region with that Sprite transform.
	 */
	private static void drawImageRegion(Graphics graphics, Image image, int x,
			int y, int transform) {
		if (transform == 0) {
			graphics.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
			return;
		}
		graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
				transform, x, y, Graphics.LEFT | Graphics.TOP);
	}

	public static final void drawImageAligned(Graphics graphics, Image image,
			int x, int y, int width, int height, int transform, int anchor) {
		int imgWidth, imgHeight;
		// Sprite transforms 4 to 7 include a quarter turn, so the drawn width and height swap.
		if (transform < 4) {
			imgWidth = image.getWidth();
			imgHeight = image.getHeight();
		} else {
			imgWidth = image.getHeight();
			imgHeight = image.getWidth();
		}
		drawImageRegion(graphics, image, alignX(imgWidth, x, width, anchor),
				alignY(imgHeight, y, height, anchor), transform);
	}

	public static final void tileImage(Graphics graphics, Image image, int x,
			int y, int width, int height, int transform) {
		int imgWidth, imgHeight;
		if (transform < 4) {
			imgWidth = image.getWidth();
			imgHeight = image.getHeight();
		} else {
			imgWidth = image.getHeight();
			imgHeight = image.getWidth();
		}
		// Rounds up so a partial tile covers the edge: width 50 with 16-pixel tiles gives 4
		// columns.
		int tilingX = (width + imgWidth - 1) / imgWidth;
		int tilingY = (height + imgHeight - 1) / imgHeight;
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipW = graphics.getClipWidth();
		int clipH = graphics.getClipHeight();
		// Intersects with the current clip to cut the last partial tiles; the saved clip is
		// restored afterwards.
		graphics.clipRect(x, y, width, height);
		for (int row = 0; row < tilingY; row++) {
			int tx = x;
			for (int cell = 0; cell < tilingX; cell++) {
				drawImageRegion(graphics, image, tx, y, transform);
				tx += imgWidth;
			}
			y += imgHeight;
		}
		graphics.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * Rebuilds the font only when the size differs, keeping face and style, and refreshes
	 * fontHeight with it.
	 */
	public static final void setFontSize(int size) {
		if (font.getSize() != size) {
			font = Font.getFont(font.getFace(), font.getStyle(), size);
			fontHeight = font.getHeight();
		}
	}

	public static final int stringWidth(String text) {
		return font.stringWidth(text);
	}

	/**
	 * direction is a nine-bit mask over the 3x3 neighbourhood, read row by row from the top-left
	 * (bit 0) to the bottom-right (bit 8); 0xAA outlines above, left, right and below. The main
	 * text is drawn last, over the outline.
	 */
	private static void drawTextOutline(Graphics graphics, String text, int x,
			int y, int color, int outlineColor, int direction) {
		graphics.setFont(font);
		if (direction != 0) {
			graphics.setColor(outlineColor);
			for (int dy = y - 1; dy <= y + 1; dy++) {
				for (int dx = x - 1; dx <= x + 1; dx++) {
					if ((direction & 1) != 0)
						graphics.drawString(text, dx, dy,
								Graphics.LEFT | Graphics.TOP);
					direction >>= 1;
				}
			}
		}
		graphics.setColor(color);
		graphics
				.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Aligns the text box using its width and fontHeight, then draws from its top-left corner.
	 */
	public static final void drawTextAligned(Graphics graphics, String text,
			int color, int outlineColor, int x, int y, int width, int height,
			int direction, int anchor) {
		int textWidth = stringWidth(text);
		drawTextOutline(graphics, text,
				alignX(textWidth, x, width, anchor),
				alignY(fontHeight, y, height, anchor), color, outlineColor,
				direction);
	}

	/**
	 * Decodes one-, two- and three-byte UTF-8 forms; lead bytes 128 to 191 and 224 upward all take
	 * the three-byte path. For example, 0xC3 0xA9 gives (3 << 6) | 0x29 = 0xE9. A sequence cut off
	 * at the array end throws ArrayIndexOutOfBoundsException.
	 */
	public static final String decodeString(byte[] data) {
		StringBuffer buffer = new StringBuffer();
		int i = 0;
		while (i < data.length) {
			int j = data[i++] & 0xFF;
			if (j < 128)
				buffer.append((char) j);
			else if ((j > 191) && (j < 224)) {
				j = (j & 0x1F) << 6 | data[i++] & 0x3F;
				buffer.append((char) j);
			} else {
				j = (j & 0xF) << 12 | (data[i++] & 0x3F) << 6
						| data[i++] & 0x3F;
				buffer.append((char) j);
			}
		}
		return buffer.toString();
	}

	public static final String[] splitString(byte[] data, char delim) {
		return splitString(decodeString(data), delim);
	}

	/**
	 * Keeps empty pieces: "a,,b" splits into "a", "" and "b", and "a," into "a" and "". An empty
	 * string yields an empty array.
	 */
	public static String[] splitString(String text, char delim) {
		Vector pieces = new Vector();
		int i = 0;
		int j = 0;
		while (j < text.length()) {
			if ((j = text.indexOf(delim, i)) == -1)
				j = text.length();
			pieces.addElement(text.substring(i, j));
			i = j + 1;
		}
		String[] out = new String[pieces.size()];
		pieces.copyInto(out);
		return out;
	}

	/**
	 * Reads a signed short count, then per entry a length and its bytes. Existing resources are
	 * dropped and collected first so the old table can be freed before the new one is allocated.
	 * On IOException the return is whatever resources holds at that point: null, or a partly
	 * filled table.
	 */
	public static final byte[][] loadResourceTable(String resName) {
		try {
			resources = null;
			collectGarbage();
			InputStream input = midlet.getClass().getResourceAsStream(resName);
			DataInputStream dataIn = new DataInputStream(input);
			byte[][] out = resources = new byte[dataIn.readShort()][];
			// Entry bytes are stored shifted by (count * 2 + 1)
			int add = out.length << 1 ^ 1;
			for (int i = 0; i < out.length; i++) {
				int length = dataIn.readShort();
				// Lengths are unsigned, so negative shorts are moved back into 0 to 65535.
				if (length < 0)
					length += 65536;
				out[i] = new byte[length];
				dataIn.readFully(out[i]);
				for (int k = length; --k >= 0;)
					out[i][k] -= add;
			}
			input.close();
		} catch (IOException ioe) {
		}
		return resources;
	}

	public static final void collectGarbage() {
		System.gc();
		Thread.yield();
	}

	public static final void clearResources() {
		resources = null;
	}

	public static final Image getResourceImage(int res) {
		return createImage(resources[res]);
	}

	private static Image createImage(byte[] data) {
		collectGarbage();
		return Image.createImage(data, 0, data.length);
	}

	public static final byte[] getResourceBytes(int res) {
		return resources[res];
	}

	/**
	 * Returns one entry of the same format without touching resources, skipping earlier entries by
	 * their lengths. Any exception, including reading past the table, returns null.
	 */
	public static final byte[] loadTableEntry(String resName, int index) {
		byte[] data = null;
		try {
			collectGarbage();
			InputStream input = midlet.getClass().getResourceAsStream(resName);
			DataInputStream dataIn = new DataInputStream(input);
			int i = dataIn.readShort();
			for (int j = 0; j < index && j < i; j++)
				dataIn.skipBytes(dataIn.readUnsignedShort());
			int add = i << 1 ^ 1;
			int length = dataIn.readUnsignedShort();
			data = new byte[length];
			dataIn.readFully(data);
			for (int k = length; --k >= 0;)
				data[k] -= add;
			input.close();
		} catch (Exception e) {/* Ignore */
		}
		return data;
	}

	/**
	 * Record index 0 maps to record ID 1; a missing record or any exception returns null.
	 */
	public static final byte[] readRecord(int record) {
		byte[] out = null;
		try {
			RecordStore store = RecordStore.openRecordStore("Kaitiren_E2", true);
			if (store.getNumRecords() > record)
				out = store.getRecord(record + 1);
			store.closeRecordStore();
		} catch (Exception e) {/* Ignore */
		}
		return out;
	}

	/**
	 * Pads with empty records so the target index exists: with one record stored, writing index 3
	 * adds two empty records, then appends the data as the fourth.
	 */
	public static final void writeRecord(int record, byte[] data) {
		try {
			RecordStore store = RecordStore.openRecordStore("Kaitiren_E2", true);
			for (int i = store.getNumRecords(); i < record; i++)
				store.addRecord(new byte[0], 0, 0);
			if (record < store.getNumRecords())
				store.setRecord(record + 1, data, 0, data.length);
			else
				store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) { /* Ignore */
		}
	}

	public static final int clamp(int value, int min, int max) {
		if (value < min)
			return min;
		if (value > max)
			return max;
		return value;
	}

	private static boolean isInside(int px, int py, int left, int top,
			int right, int bottom) {
		if (px < left || px > right || py < top || py > bottom)
			return false;
		return true;
	}

	/**
	 * The right and bottom edges are inclusive: left 10 with width 5 covers 10 to 14.
	 */
	public static final boolean containsPoint(int px, int py, int left,
			int top, int width, int height) {
		return isInside(px, py, left, top, left + width - 1, top + height - 1);
	}

	/**
	 * A positive shift opens shift zeroed slots at index; a negative one removes -shift elements
	 * from index: [a,b,c,d] with index 1 and shift -2 gives [a,d].
	 */
	public static final byte[] insertBytes(byte[] data, int index, int shift) {
		byte[] out = new byte[data.length + shift];
		System.arraycopy(data, 0, out, 0, index);
		System.arraycopy(data, shift > 0 ? index : index
				- shift, out, shift > 0 ? index + shift : index,
				shift > 0 ? data.length - index : data.length + shift - index);
		return out;
	}

	/**
	 * Same layout as insertBytes; opened slots are null.
	 */
	public static final String[] insertStrings(String[] data, int index,
			int shift) {
		String[] out = new String[data.length + shift];
		System.arraycopy(data, 0, out, 0, index);
		System.arraycopy(data, shift > 0 ? index : index
				- shift, out, shift > 0 ? index + shift : index,
				shift > 0 ? data.length - index : data.length + shift - index);
		return out;
	}

	/**
	 * Same layout as insertBytes; opened slots hold null rows.
	 */
	public static final int[][] insertIntArrays(int[][] data, int index,
			int shift) {
		int[][] out = new int[data.length + shift][];
		System.arraycopy(data, 0, out, 0, index);
		System.arraycopy(data, shift > 0 ? index : index
				- shift, out, shift > 0 ? index + shift : index,
				shift > 0 ? data.length - index : data.length + shift - index);
		return out;
	}

	public static final boolean hasFlag(int flags, int mask) {
		if ((flags & mask) != 0)
			return true;
		return false;
	}

	/**
	 * Inclusive range: the unsigned shift keeps the modulus non-negative, so random(-2, 2) returns
	 * -2 to 2. A zero range size falls back to 1, returning min.
	 */
	public static final int random(int min, int max) {
		return (random.nextInt() >>> 1) % (max - min + 1 == 0 ? 1
				: max - min + 1) + min;
	}

	/**
	 * Builds the 256-entry CRC-32 lookup table for the reflected polynomial 0xEDB88320.
	 */
	private static final int[] buildCrcTable() {
		int[] crcTable = new int[256];
		int i = 0;
		while (i < 256) {
			int c = i;
			for (int j = 0; j < 8; j++)
				c = (c & 1) != 0 ? 0xEDB88320 ^ c >>> 1 : c >>> 1;
			crcTable[i++] = c;
		}
		return crcTable;
	}

	/**
	 * LEFT wins over RIGHT when both are set; otherwise the box is centred, rounding down: size 20
	 * in a 50-wide box at x 0 gives 15.
	 */
	public static final int alignX(int size, int x, int containerWidth,
			int anchor) {
		if ((anchor & Graphics.LEFT) != 0)
			return x; // anchor: Left
		if ((anchor & Graphics.RIGHT) != 0) // anchor: Right
			return x + containerWidth - size;
		return x + (containerWidth - size >> 1); // anchor default: H Center
	}

	public static final int alignY(int size, int y, int containerHeight,
			int anchor) {
		if ((anchor & Graphics.TOP) != 0)
			return y; // anchor: Top
		if ((anchor & Graphics.BOTTOM) != 0) // anchor: Bottom
			return y + containerHeight - size;
		return y + (containerHeight - size >> 1); // anchor default: V Center
	}

	public static void resetKeyBuffer() {
		keyBuffer = new byte[0];
		keyRepeat = 0;
	}

	/**
	 * A non-zero key is appended and ends the idle count. Zero counts an idle call; with maxRepeat
	 * 3, three idle calls raise the count to 3 and the fourth clears the buffer.
	 */
	public static final void recordKey(int keyCode, int maxRepeat) {
		if (keyCode == 0) {
			if (keyBuffer.length > 0) {
				if (keyRepeat < maxRepeat) {
					keyRepeat++;
					return;
				}
				resetKeyBuffer();
			}
		} else {
			keyRepeat = 0;
			int i = keyBuffer.length;
			keyBuffer = insertBytes(keyBuffer, i, 1);
			keyBuffer[i] = (byte) keyCode;
		}
	}

	/**
	 * Matches the sequence against the newest keys, compared from the end backward; consume clears
	 * the buffer after a hit.
	 */
	private static boolean matchKeyBuffer(byte[] sequence, boolean consume) {
		if (keyRepeat != 0 || sequence.length > keyBuffer.length)
			return false;
		int ofs = sequence.length;
		for (int k = 1; k <= ofs; k++) {
			int diff = sequence[ofs - k]
					- keyBuffer[keyBuffer.length - k];
			if (diff != 0)
				return false;
		}
		if (consume)
			resetKeyBuffer();
		return true;
	}

	public static boolean matchesKeys(byte[] sequence) {
		return matchKeyBuffer(sequence, true);
	}

	public static final void setBanner(int duration, int x, int y, int width,
			int height, int[] colors) {
		bannerTimer = duration;
		bannerX = x;
		bannerY = y;
		bannerWidth = width;
		bannerHeight = height;
		bannerColors = colors;
	}

	/**
	 * Picks the colour only while the banner is showing, but the timer is decremented on every
	 * call.
	 */
	public static final void updateBanner() {
		if (bannerTimer > 0)
			bannerColor = (frame % 2 == 0 ? bannerColors[0] : bannerColors[1]);
		tickBanner();
	}

	private static void tickBanner() {
		bannerTimer--;
	}

	public static final void drawBanner(Graphics graphics) {
		if (bannerTimer > 0)
			GameUtil.fillRect(graphics, bannerX, bannerY, bannerWidth,
					bannerHeight, bannerColor);
	}

	/**
	 * Each period of flashPeriod calls moves to the next colour; after the last colour the flash
	 * stops and the index returns to 0.
	 */
	public static final void updateFlash() {
		if (flashing) {
			flashOffset++;
			if (--flashDelay > 0)
				return;
			flashDelay = flashPeriod;
			if (flashIndex++ >= flashColors.length - 1) {
				flashIndex = 0;
				flashing = false;
			}
		}
	}

	/**
	 * Clears the GameState area, then fills five triangles that meet at (flashX, flashY), their
	 * outer edges shifted by flashOffset.
	 */
	public static final void drawFlash(Graphics graphics) {
		if (flashing) {
			fillRect(graphics, GameState.x, GameState.y,
					GameState.width, GameState.height, flashBackground);
			graphics.setColor(flashColors[flashIndex]);
			graphics.fillTriangle(GameState.width, GameState.y + 10
					+ flashOffset, flashX, flashY, GameState.width,
					GameState.y + 20 + flashOffset);
			graphics.fillTriangle(GameState.width, GameState.y + 40
					+ flashOffset, flashX, flashY, GameState.width,
					GameState.y + 80 + flashOffset);
			graphics.fillTriangle((GameState.width >> 1) + 40 - flashOffset,
					GameState.height, flashX, flashY, (GameState.width >> 1)
							+ 90 - flashOffset, GameState.height);
			graphics.fillTriangle(GameState.x, (GameState.height >> 1)
					+ (GameState.height >> 2) - flashOffset, flashX, flashY,
					GameState.x, (GameState.height >> 1)
							+ (GameState.height >> 2) + 20 - flashOffset);
			graphics.fillTriangle(GameState.x, GameState.y + 30
					- flashOffset, flashX, flashY, GameState.x + 15
					- flashOffset, GameState.y);
		}
	}

	/**
	 * Switches off on the call that finds the timer at zero or below, so a timer of 3 lasts four
	 * calls.
	 */
	public static final void updateSparkle() {
		if (sparkling)
			if (sparkTimer-- <= 0)
				sparkling = false;
	}

	public static final void drawSparkle(Graphics graphics) {
		if (!sparkling)
			return;
		// Each call draws four bands, each 0 to 3 pixels thick, mirrored between the outer 40 rows
		// or the outer 30 columns.
		for (int i = 0; i < 4; i++) {
			if (sparkSide == 0) {
				int lineY = random(0, 40);
				fillRect(graphics, GameState.x, GameState.y
						+ lineY, GameState.width, random(0, 3),
						sparkColor);
				fillRect(graphics, GameState.x, GameState.y
						+ GameState.height - 40 + lineY, GameState.width,
						random(0, 3), sparkColor);
			} else {
				int lineX = random(0, 30);
				fillRect(graphics, GameState.x + lineX, GameState.y,
						random(0, 3), GameState.height, sparkColor);
				fillRect(graphics, GameState.x + GameState.width
						- 30 + lineX, GameState.y, random(0, 3),
						GameState.height, sparkColor);
			}
		}
	}

	static {
		// Falls back to a small plain system font if no default font is returned.
		font = Font.getDefaultFont();
		if (font == null)
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					Font.SIZE_SMALL);
		fontHeight = font.getHeight();
		random = new Random();
		buildCrcTable();
		flashColors = new int[] { -1, -1646111, -4474439,
				-7764346, -12237499 };
	}
}
