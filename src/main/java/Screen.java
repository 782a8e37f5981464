import javax.microedition.lcdui.Graphics;

/**
 * One screen of the game: GameState runs init() when the screen or its
 * sub-state is entered, update() once a frame and render() on each repaint.
 */
public interface Screen {
    public void init();

    public void update();

    public void render(Graphics g);
}
