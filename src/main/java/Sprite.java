/*
 * Loads per-set sprite tables from "/sprite/<name>.bin" files and images from matching ".pak"
 * files, then animates and draws sprite instances against them. Static arrays indexed by sprite
 * set hold, for each pose, a list of image blocks and two boxes, and for each action a list of
 * (pose, duration) byte pairs. Instances hold only indices into these arrays, plus position and
 * flip state. A set's tables must be loaded before create is called for it, because the
 * constructor reads frameCounts and poseBoxes at once. advanceFrame and nextFrame step through the
 * current action and refresh the boxes, and paint draws the current pose at x,y minus the camera
 * position.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite implements AssetNames {
   

    /**
     * While this is nonzero, tick never counts, so animation stops advancing. It starts at zero.
     */
    private byte tickGate = 0;
    /**
     * Position within the current action's frames, used to index frameIndices. It is not itself a
     * pose index.
     */
    public int frameIndex;
    /**
     * Number of calls tick has counted since the last frame change. It resets to 0 each time tick
     * returns true.
     */
    public int frameDelay;
    public byte depth;
    /**
     * When clipEnabled is set, paint clips to a rectangle built from screenX, screenY, regionWidth
     * and regionHeight. The rectangle is centred horizontally on screenX and extends regionHeight
     * upward from screenY.
     */
    public short screenX;
    public short screenY;
    public short regionWidth;
    public short regionHeight;
    public boolean clipEnabled;
    public int x;
    public int y;
    public int pivotX;
    public int pivotY;
    public boolean animated;
    public boolean visible;
    public int boundsX;
    public int boundsY;
    public int spriteSet;
    public int actionIndex;
    public boolean flipX;
    public boolean flipY;
    public byte facing;
    /**
     * Holds the pose index for each frame of the current action and is rebuilt by setAction. Its
     * length is the action's frame count.
     */
    public int[] frameIndices;
    public int actionFrame;
    public byte counters[];
    public short params[];
    public int stats[];
    /**
     * Holds the current pose's boxes after flipping, relative to x,y. Slots 0-3 hold box 1 as
     * x1,y1,x2,y2, and slots 4-7 hold the other box.
     */
    private short boxes[] = new short[8];
    /**
     * For each set and pose, four shorts per image block: image index into
     * GameState.spriteImages[set], transform bits, x offset and y offset.
     */
    public static short poseBlocks[][][];
    public static byte poseBoxes[][];
    /**
     * For each set and action, two bytes per frame: the pose index, then the duration passed to
     * tick.
     */
    public static byte actionFrames[][][];
    public static short frameCounts[][];

    /**
     * These are copied once at class initialisation. paint restores the clip to this rectangle
     * after each clipped block.
     */
    public static final int clipX = GameState.clipX;
    public static final int clipY = GameState.clipY;
    public static final int clipWidth = GameState.clipWidth;
    public static final int clipHeight = GameState.clipHeight;
    /**
     * When set, move and applyVelocity leave that axis unchanged.
     */
    private boolean lockX;
    private boolean lockY;
    public int offsetX;
    public int offsetY;
    public int timer;
    public int mode;

    /**
     * Reallocates all four tables, which drops anything already loaded, then reads the .bin for
     * each GameConfig.spriteNames entry into slot spriteIndices[i]. It fills no
     * GameState.spriteImages entries.
     */
    public static void loadAll() {
        int i = 0;
        poseBlocks = new short[STAGE_ASSETS.length][][];
        poseBoxes = new byte[STAGE_ASSETS.length][];
        actionFrames = new byte[STAGE_ASSETS.length][][];
        frameCounts = new short[STAGE_ASSETS.length][];
        try {           
                for (i = 0; i < GameConfig.spriteNames.length; i++) {
                    GameState.stream = new DataInputStream("aa".getClass().getResourceAsStream(new StringBuffer().append("/sprite/").append(GameConfig.spriteNames[i]).append(".bin").toString()));
                    try {
                        Sprite.readSpriteData(GameState.stream, GameConfig.spriteIndices[i]);
                    } catch (Exception ee) {
                        System.out.println(new StringBuffer().append("++++++++++++++++++++++++++++++++:    ").append(GameConfig.spriteNames[i]).toString());
                    }
                    GameState.stream.close();
                }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println();
        }
    }

    /**
     * Loads images from the .pak first, then tables from the .bin of the same name. Tables are
     * allocated only on first use, so sets already loaded are kept.
     */
    public static void loadSprite(int index) {
        if (Sprite.poseBlocks == null) {
            Sprite.poseBlocks = new short[STAGE_ASSETS.length][][];
            Sprite.poseBoxes = new byte[STAGE_ASSETS.length][];
            Sprite.actionFrames = new byte[STAGE_ASSETS.length][][];
            Sprite.frameCounts = new short[STAGE_ASSETS.length][];
        }
        GameUtil.loadResourceTable(new StringBuffer().append("/sprite/").append(AssetNames.STAGE_ASSETS[index]).append(".pak").toString());
        // One image per resource, in resource order. The image indices stored in poseBlocks refer
        // to these positions.
        GameState.spriteImages[index] = new Image[GameUtil.resources.length];
        for (int pp = 0; pp < GameUtil.resources.length; pp++) {
            GameState.spriteImages[index][pp] = GameUtil.getResourceImage(pp);
        }
        GameUtil.clearResources();
        try {
            DataInputStream ds = null;

                ds = new DataInputStream("aa".getClass().getResourceAsStream(new StringBuffer().append("/sprite/").append(AssetNames.STAGE_ASSETS[index]).append(".bin").toString()));
                Sprite.readSpriteData(ds, index);
                ds.close();
        } catch (Exception ee) {
            ee.printStackTrace();
        }

    }

    /**
     * actionFrame is still 0 when fillFrames runs, so this matches the size taken from action 0.
     */
    private Sprite(int spriteSet, int posx, int posy, byte depth) {
        frameIndices = new int[frameCounts[spriteSet][0]];
        fillFrames(spriteSet, actionFrame, frameIndices);
        animated = true;
        visible = true;
        this.spriteSet = spriteSet;
        this.depth = depth;
        pivotX = 0;
        pivotY = 0;
        setPosition(posx, posy);
        setPivot(2, 2);
        updatePose(this.spriteSet, flipX, flipY);
    }

    private void setPivot(int x, int y) {
        pivotX = x;
        pivotY = y;
    }

    private static short[] swapShorts(short[] values, int first, int second) {
        short temp = values[first];
        values[first] = values[second];
        values[second] = temp;
        return values;
    }

    public final int getMinX(int box) {
        return boxes[box == 1 ? 0 : 4];
    }

    /**
     * Returns the absolute difference of the box's two x corners, so the span is never negative.
     */
    public final int getSpanX(int box) {
        return Math.abs(boxes[box == 1 ? 2 : 6] - boxes[box == 1 ? 0 : 4]);
    }

    public final int getMinY(int box) {
        return boxes[box == 1 ? 1 : 5];
    }

    public final int getSpanY(int box) {
        return Math.abs(boxes[box == 1 ? 3 : 7] - boxes[box == 1 ? 1 : 5]);
    }

    /**
     * File layout: a pose count byte, then for each pose a block count byte, four shorts per block
     * and eight box bytes. After that come an action count byte and, for each action, a frame
     * count byte followed by two bytes per frame.
     */
    private static void readSpriteData(DataInputStream din, int set) {
        try {
            byte poseCount = din.readByte();
            Sprite.poseBoxes[set] = new byte[poseCount << 3];

            Sprite.poseBlocks[set] = new short[poseCount][];
            for (int i = 0; i < poseCount; i++) {
                try {
                    byte blockCount = din.readByte();
                    int size = blockCount << 2;
                    int voff = i << 3;
                    Sprite.poseBlocks[set][i] = new short[size];
                    Sprite.readShorts(din, Sprite.poseBlocks[set][i], 0, size);
                    // poseBoxes is flat, so pose i's bytes start at i*8. For example, pose 3
                    // starts at offset 24.
                    Sprite.readBytes(din, Sprite.poseBoxes[set], voff, 8);
                } catch (Exception e) {
                }
            }
            byte count = din.readByte();
            Sprite.actionFrames[set] = new byte[count][];
            Sprite.frameCounts[set] = new short[count];

            for (int i = 0; i < count; i++) {
                byte frames = din.readByte();
                int imax = (frames << 1);
                Sprite.frameCounts[set][i] = frames;
                Sprite.actionFrames[set][i] = new byte[imax];
                Sprite.readBytes(din, Sprite.actionFrames[set][i], 0, imax);
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(new StringBuffer().append("222++++++++++++++++++++++++++++++++:    ").append(GameConfig.spriteNames[set]).toString());
        }
    }

    private void fillFrames(int spriteSet, int action, int[] dest) {
        for (int i = 0; i < Sprite.frameCounts[spriteSet][action]; i++) {
            dest[i] = Sprite.getFrameValue(spriteSet, action, i);
        }
    }

    /**
     * Returns count on success, or -1 if the stream fails part way through. Values already read
     * stay in dest.
     */
    private static int readShorts(DataInputStream din, short[] dest, int start, int count) {
        int i = 0;
        try {
            for (i = 0; i < count; i++) {
                dest[start + i] = din.readShort();
            }
            return count;
        } catch (Exception e) {
            return -1;
        }
    }

    private static int readBytes(DataInputStream din, byte[] dest, int start, int count) {
        int i = 0;
        try {
            for (i = 0; i < count; i++) {
                dest[start + i] = din.readByte();
            }
            return count;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Returns the frame's pose index byte, or -1 if the action or frame lies outside the loaded
     * tables.
     */
    private static int getFrameValue(int spriteSet, int action, int frame) {
        if (action < 0 || action >= Sprite.frameCounts[spriteSet].length) {
            return -1;
        }
        if (frame < 0 || frame >= Sprite.frameCounts[spriteSet][action]) {
            return -1;
        }
        return Sprite.actionFrames[spriteSet][action][(frame << 1)];
    }

    /**
     * Copies the current frame's pose boxes into boxes. Flipping on x negates x1 and x2 and then
     * swaps them, so the smaller value stays first: a box from -10 to 6 becomes -6 to 10. Flipping
     * on y does the same with y1 and y2.
     */
    private final void updatePose(int spriteSet, boolean flipx, boolean flipy) {
        for (int j = 0; j < 8; j++) {
            this.boxes[j] = Sprite.poseBoxes[spriteSet][((this.frameIndices[this.frameIndex]) << 3) + j];
        }
        if (flipx) {
            for (int i = 0; i < 8; i += 2) {
                this.boxes[i] = (short) (this.boxes[i] * -1);
            }
            this.boxes = Sprite.swapShorts(this.boxes, 0, 2);
            this.boxes = Sprite.swapShorts(this.boxes, 4, 6);
        }
        if (flipy) {
            for (int i = 1; i < 8; i += 2) {
                this.boxes[i] = (short) (this.boxes[i] * -1);
            }
            this.boxes = Sprite.swapShorts(this.boxes, 1, 3);
            this.boxes = Sprite.swapShorts(this.boxes, 5, 7);
        }
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void move(int dx, int dy) {
        if (!lockX) {
            x += dx;
        }
        if (!lockY) {
            y += dy;
        }
    }

    public final void applyVelocity() {
        if (!lockX) {
            x += offsetX;
        }
        if (!lockY) {
            y += offsetY;
        }
    }

    /**
     * Axis 1 mirrors horizontally and axis 2 vertically; any other value does nothing. The boxes
     * change only at the next updatePose call.
     */
    public final void toggleFlip(int axis) {
        switch (axis) {
            case 1:
                flipX = !flipX;
                facing = !flipX ? (byte) 0 : (byte) 1;
                break;
            case 2:
                flipY = !flipY;
                break;
        }
    }

    /**
     * Any exception thrown while drawing, such as a missing image, is printed and the remaining
     * blocks of the pose are skipped.
     */
    public final void paint(Graphics g) {
        try {

            short[] blocks = Sprite.poseBlocks[spriteSet][frameIndices[this.frameIndex]];
            for (int i = 0; i < blocks.length; i += 4) {// 块数

                int transform = blocks[(i + 1)];
                if (this.visible) {
                    int offsetx = this.x - GameConfig.cameraX;
                    int offsety = this.y - GameConfig.cameraY;
                    int imageWidth = GameState.spriteImages[spriteSet][blocks[i]].getWidth();
                    int imageHeight = GameState.spriteImages[spriteSet][blocks[i]].getHeight();
                    int x, y;
                    int blockX, blockY;

                    if (flipX) {
                        offsetx -= blocks[(i + 2)];
                        blockX = offsetx;
                        // Bit 1 is the block's horizontal mirror. Toggling it lets a block stored
                        // as mirrored draw unmirrored when the whole sprite is flipped.
                        transform ^= 1;
                    } else {
                        offsetx += blocks[(i + 2)];
                        blockX = offsetx;
                    }
                    if (flipY) {
                        blockY = offsety - blocks[(i + 3)];
                        transform ^= 2;
                    } else {
                        blockY = offsety + blocks[(i + 3)];
                    }

                    // bit 4 marks a block rotated by 90 degrees, so width and height swap
                    if ((transform & 4) != 0) {
                        // A rotated block's drawn width is the image height, so the x shift here
                        // uses imageHeight and the y shift uses imageWidth.
                        if ((transform & 1) == 0) {
                            x = blockX - imageHeight;
                        } else {
                            x = blockX;
                        }
                        if ((transform & 2) != 0) {
                            y = blockY - imageWidth;
                        } else {
                            y = blockY;
                        }
                    } else {
                        // On a mirrored axis the offset marks the block's far edge. Take a sprite
                        // at x 100 with a 16-wide block at offset 10: unflipped, the block covers
                        // 110-126; flipped, it covers 74-90, which is its mirror about x 100.
                        if ((transform & 1) != 0) {
                            x = blockX - imageWidth;
                        } else {
                            x = blockX;
                        }
                        if ((transform & 2) != 0) {
                            y = blockY - imageHeight;
                        } else {
                            y = blockY;
                        }
                    }
                    // map the stored flip/rotate bits to the drawRegion transform
                    switch (transform) {
                        // These results are MIDP game.Sprite constants: 2 is TRANS_MIRROR, 1 is
                        // TRANS_MIRROR_ROT180 (a vertical flip), 3 is TRANS_ROT180 and 5 is
                        // TRANS_ROT90.
                        case 0:
                            transform = 0;
                            break;
                        case 1:
                            transform = 2;
                            break;
                        case 2:
                            transform = 1;
                            break;
                        case 3:
                            transform = 3;
                            break;
                        case 4:
                            transform = 5;
                            break;
                        case 5:
                            transform = 4;
                            break;
                        case 6:
                            transform = 7;
                            break;
                        case 7:
                            transform = 6;
                            break;
                    }

                    if (this.clipEnabled) {

                        // The clip is set for each block and reset after drawing it, so other
                        // drawing keeps the full clip.
                        g.setClip((this.screenX - (this.regionWidth >> 1)) - GameConfig.cameraX,
                                this.screenY - this.regionHeight - GameConfig.cameraY,
                                this.regionWidth, this.regionHeight);

                    }
                    g.drawRegion(GameState.spriteImages[spriteSet][blocks[i]], 0, 0, imageWidth, imageHeight, transform, x, y, Graphics.TOP | Graphics.LEFT);
                    if (this.clipEnabled) {
                        g.setClip(Sprite.clipX, Sprite.clipY, Sprite.clipWidth, Sprite.clipHeight);
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true once every count+1 calls. With count 2, frameDelay goes to 1, then 2, then 3,
     * which exceeds 2, so it resets to 0 and returns true. A count of 0 advances on every call.
     */
    private boolean tick(int count) {
        if (tickGate == 0) {
            ++frameDelay;
            if (frameDelay > count) {
                frameDelay = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * frame must be below the new action's frame count, because updatePose reads
     * frameIndices[frame] at once. frameDelay is not reset here.
     */
    public final void setAction(int action, int frame) {
        frameIndices = new int[frameCounts[spriteSet][action]];
        fillFrames(spriteSet, action, frameIndices);
        actionFrame = frame;
        actionIndex = action;
        frameIndex = frame;
        updatePose(spriteSet, flipX, flipY);
    }

    /*
    播放动画，到最后 返回true
    */
    public final boolean advanceFrame() {
        boolean result = false;
        if (this.animated && tick(getFrameDuration(this.actionIndex, frameIndex))) {

            // The animation stays on the last frame. result is true on each firing tick while on
            // that frame, not on the tick that first reaches it.
            if (frameIndex >= frameIndices.length - 1) {
                frameIndex = frameIndices.length - 1;
                result = true;
            } else {
                ++frameIndex;
            }

        }
        // The pose is refreshed on every call, even when no step occurs, so flips show up in the
        // boxes.
        updatePose(spriteSet, flipX, flipY);
        return result;
    }

    //循环播放
    public final void nextFrame() {
        // Wraps to frame 0 after the last frame.
        if (this.animated && tick(getFrameDuration(this.actionIndex, frameIndex))) {
            ++frameIndex;
            if (frameIndex >= frameIndices.length) {
                frameIndex = 0;
            }
        }
        updatePose(spriteSet, flipX, flipY);
    }

    private int getFrameDuration(int action, int frame) {
        // Reads the second byte of the frame's pair, using the field spriteSet.
        return actionFrames[spriteSet][action][((frame) << 1) + 1];
    }

    public final int getLeft(int box) {
        return x + getMinX(box);
    }

    /**
     * Returns the world-coordinate right edge, which is x plus the box's larger x corner.
     */
    public final int getRight(int box) {
        return x + getMinX(box) + getSpanX(box);
    }

    /**
     *动态改变波素组长度
     */
    public static final Sprite[] resizeArray(Sprite[] array, int index, int delta) {
        // A positive delta inserts delta empty slots at index and shifts later elements right. A
        // negative delta drops -delta elements starting at index: with length 5, index 2 and delta
        // -1, elements 0-1 and 3-4 go into a length-4 array.
        int len = array.length;
        Sprite[] newArray = new Sprite[len + delta];
        System.arraycopy(array, 0, newArray, 0, index);
        if (delta > 0) {
            System.arraycopy(array, index, newArray, index + delta, len - index);
        } else {
            System.arraycopy(array, index - delta, newArray, index, len + delta - index);
        }
        return newArray;
    }

    /**
     * This is the only way to construct a Sprite, because the constructor is private.
     */
    public static final Sprite create(int spriteSet, int x, int y, byte depth) {
        return new Sprite(spriteSet, x, y, depth);
    }
}
