import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite implements AssetNames {
   

    private byte tickGate = 0;
    public int frameIndex;
    public int frameDelay;
    public byte depth;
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
    public int[] frameIndices;
    public int actionFrame;
    public byte counters[];
    public short params[];
    public int stats[];
    private short poseCoords[] = new short[8];
    public static short frameData[][][];
    public static byte poseData[][];
    public static byte frameCoords[][][];
    public static short frameCounts[][];

    public static final int clipX = GameState.clipX;
    public static final int clipY = GameState.clipY;
    public static final int clipWidth = GameState.clipWidth;
    public static final int clipHeight = GameState.clipHeight;
    private boolean lockX;
    private boolean lockY;
    public int offsetX;
    public int offsetY;
    public int timer;
    public int mode;

    public static void loadAll() {
        int i = 0;
        frameData = new short[STAGE_ASSETS.length][][];
        poseData = new byte[STAGE_ASSETS.length][];
        frameCoords = new byte[STAGE_ASSETS.length][][];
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

    public static void loadSprite(int index) {
        if (Sprite.frameData == null) {
            Sprite.frameData = new short[STAGE_ASSETS.length][][];
            Sprite.poseData = new byte[STAGE_ASSETS.length][];
            Sprite.frameCoords = new byte[STAGE_ASSETS.length][][];
            Sprite.frameCounts = new short[STAGE_ASSETS.length][];
        }
        GameUtil.loadResourceTable(new StringBuffer().append("/sprite/").append(AssetNames.STAGE_ASSETS[index]).append(".pak").toString());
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

    private Sprite(int spriteSet, int posx, int posy, byte mode) {
        frameIndices = new int[frameCounts[spriteSet][0]];
        fillFrames(spriteSet, actionFrame, frameIndices);
        animated = true;
        visible = true;
        this.spriteSet = spriteSet;
        depth = mode;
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
        return poseCoords[box == 1 ? 0 : 4];
    }

    public final int getSpanX(int box) {
        return Math.abs(poseCoords[box == 1 ? 2 : 6] - poseCoords[box == 1 ? 0 : 4]);
    }

    public final int getMinY(int box) {
        return poseCoords[box == 1 ? 1 : 5];
    }

    public final int getSpanY(int box) {
        return Math.abs(poseCoords[box == 1 ? 3 : 7] - poseCoords[box == 1 ? 1 : 5]);
    }

    private static void readSpriteData(DataInputStream din, int result) {
        try {
            byte pose_volume = din.readByte();
            Sprite.poseData[result] = new byte[pose_volume << 3];

            Sprite.frameData[result] = new short[pose_volume][];
            for (int i = 0; i < pose_volume; i++) {
                try {
                    byte coord_count = din.readByte();
                    int size = coord_count << 2;
                    int voff = i << 3;
                    Sprite.frameData[result][i] = new short[size];
                    Sprite.readShorts(din, Sprite.frameData[result][i], 0, size);
                    Sprite.readBytes(din, Sprite.poseData[result], voff, 8);
                } catch (Exception e) {
                }
            }
            byte count = din.readByte();
            Sprite.frameCoords[result] = new byte[count][];
            Sprite.frameCounts[result] = new short[count];

            for (int i = 0; i < count; i++) {
                byte frames = din.readByte();
                int imax = (frames << 1);
                Sprite.frameCounts[result][i] = frames;
                Sprite.frameCoords[result][i] = new byte[imax];
                Sprite.readBytes(din, Sprite.frameCoords[result][i], 0, imax);
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(new StringBuffer().append("222++++++++++++++++++++++++++++++++:    ").append(GameConfig.spriteNames[result]).toString());
        }
    }

    private void fillFrames(int spriteSet, int action, int[] dest) {
        for (int i = 0; i < Sprite.frameCounts[spriteSet][action]; i++) {
            dest[i] = Sprite.getFrameValue(spriteSet, action, i);
        }
    }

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

    private static int getFrameValue(int spriteSet, int action, int frame) {
        if (action < 0 || action >= Sprite.frameCounts[spriteSet].length) {
            return -1;
        }
        if (frame < 0 || frame >= Sprite.frameCounts[spriteSet][action]) {
            return -1;
        }
        return Sprite.frameCoords[spriteSet][action][(frame << 1)];
    }

    private final void updatePose(int spriteSet, boolean flipx, boolean flipy) {
        for (int j = 0; j < 8; j++) {
            this.poseCoords[j] = Sprite.poseData[spriteSet][((this.frameIndices[this.frameIndex]) << 3) + j];
        }
        if (flipx) {
            for (int i = 0; i < 8; i += 2) {
                this.poseCoords[i] = (short) (this.poseCoords[i] * -1);
            }
            this.poseCoords = Sprite.swapShorts(this.poseCoords, 0, 2);
            this.poseCoords = Sprite.swapShorts(this.poseCoords, 4, 6);
        }
        if (flipy) {
            for (int i = 1; i < 8; i += 2) {
                this.poseCoords[i] = (short) (this.poseCoords[i] * -1);
            }
            this.poseCoords = Sprite.swapShorts(this.poseCoords, 1, 3);
            this.poseCoords = Sprite.swapShorts(this.poseCoords, 5, 7);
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

    public final void toggleFlag(int axis) {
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

    public final void paint(Graphics g) {
        try {

            short[] blocks = Sprite.frameData[spriteSet][frameIndices[this.frameIndex]];
            for (int i = 0; i < blocks.length; i += 4) {// 块数

                int pose = blocks[(i + 1)];//姿势
                if (this.visible) {
                    boolean fx = flipX;
                    boolean fy = flipY;
                    int offsetx = this.x - GameConfig.cameraX;
                    int offsety = this.y - GameConfig.cameraY;
                    int couX = GameState.spriteImages[spriteSet][blocks[i]].getWidth();
                    int couY = GameState.spriteImages[spriteSet][blocks[i]].getHeight();
                    int x, y;
                    int codeX, codeY;

                    if (fx) {
                        offsetx -= blocks[(i + 2)];
                        codeX = offsetx;
                        pose ^= 1;
                    } else {
                        offsetx += blocks[(i + 2)];
                        codeX = offsetx;
                    }
                    if (fy) {
                        codeY = offsety - blocks[(i + 3)];
                        pose ^= 2;
                    } else {
                        codeY = offsety + blocks[(i + 3)];
                    }

                    // bit 4 marks a block rotated by 90 degrees, so width and height swap
                    if ((pose & 4) != 0) {
                        if ((pose & 1) == 0) {
                            x = codeX - couY;
                        } else {
                            x = codeX;
                        }
                        if ((pose & 2) != 0) {
                            y = codeY - couX;
                        } else {
                            y = codeY;
                        }
                    } else {
                        if ((pose & 1) != 0) {
                            x = codeX - couX;
                        } else {
                            x = codeX;
                        }
                        if ((pose & 2) != 0) {
                            y = codeY - couY;
                        } else {
                            y = codeY;
                        }
                    }
                    // map the stored flip/rotate bits to the drawRegion transform
                    int temp = pose;
                    switch (temp) {
                        case 0:
                            pose = 0;
                            break;
                        case 1:
                            pose = 2;
                            break;
                        case 2:
                            pose = 1;
                            break;
                        case 3:
                            pose = 3;
                            break;
                        case 4:
                            pose = 5;
                            break;
                        case 5:
                            pose = 4;
                            break;
                        case 6:
                            pose = 7;
                            break;
                        case 7:
                            pose = 6;
                            break;
                    }

                    if (this.clipEnabled) {

                        g.setClip((this.screenX - (this.regionWidth >> 1)) - GameConfig.cameraX,
                                this.screenY - this.regionHeight - GameConfig.cameraY,
                                this.regionWidth, this.regionHeight);

                    }
                    if (pose == 0) {
                        g.drawRegion(GameState.spriteImages[spriteSet][blocks[i]], 0, 0, couX, couY, 0, x, y, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawRegion(GameState.spriteImages[spriteSet][blocks[i]], 0, 0, couX, couY, pose, x, y, Graphics.TOP | Graphics.LEFT);
                    }
                    if (this.clipEnabled) {
                        g.setClip(Sprite.clipX, Sprite.clipY, Sprite.clipWidth, Sprite.clipHeight);
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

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

            if (frameIndex >= frameIndices.length - 1) {
                frameIndex = frameIndices.length - 1;
                result = true;
            } else {
                ++frameIndex;
            }

        }
        updatePose(spriteSet, flipX, flipY);
        return result;
    }

    //循环播放
    public final void nextFrame() {
        if (this.animated && tick(getFrameDuration(this.actionIndex, frameIndex))) {
            ++frameIndex;
            if (frameIndex >= frameIndices.length) {
                frameIndex = 0;
            }
        }
        updatePose(spriteSet, flipX, flipY);
    }

    private int getFrameDuration(int action, int frame) {
        return frameCoords[spriteSet][action][((frame) << 1) + 1];
    }

    public final int getLeft(int dir) {
        return x + getMinX(dir);
    }

    public final int getRight(int dir) {
        return x + getMinX(dir) + getSpanX(dir);
    }

    /**
     *动态改变波素组长度
     */
    public static final Sprite[] resizeArray(Sprite[] poses, int index, int delta) {
        int len = poses.length;
        Sprite[] array = poses;
        Sprite[] poses1 = new Sprite[len + delta];
        System.arraycopy(array, 0, poses1, 0, index);
        if (delta > 0) {
            System.arraycopy(array, index, poses1, index + delta, len - index);
        } else {
            System.arraycopy(array, index - delta, poses1, index, len + delta - index);
        }
        return poses1;
    }

    public static final Sprite create(int ot, int px, int py, byte font) {
        Sprite t = new Sprite(ot, px, py, font);
        return t;
    }
}
