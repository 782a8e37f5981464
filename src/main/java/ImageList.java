/*
 * Holds a growable array of images that can be measured or drawn by index, where each image's
 * index is the order in which it was added.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageList
{
    public Image[] images;
    

    public ImageList()
    {
        clear();

    }

    public final int getImageWidth(int i)
    {
        return images[i].getWidth();
    }

    public final int getImageHeight(int i)
    {
        return images[i].getHeight();
    }

    public final void clear()
    {
        images = new Image[0];
    }

    public final void addImage(Image image)
    {
    	// Each call copies every existing reference into an array one slot longer, so the new
    	// image lands at the old length.
    	int i = images.length;
        Image[] old = images;
        images = new Image[i + 1];
        System.arraycopy(old, 0, images, 0, i);
        images[i] = image;
    }

    public final void drawImage(Graphics g, int i, int x, int y)
    {
        // Anchors the image's top-left corner at x, y.
        g.drawImage(images[i], x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawImageAligned(Graphics g, int imageIndex, int x, int y, int width, int height, int transform, int anchor)
    {
        GameUtil.drawImageAligned(g, images[imageIndex], x, y, width, height, transform, anchor);
    }
}
