/*
 * Plays a sequence of full-screen logo images, one per state number, each shown until 20 updates
 * pass or key -1 is pressed. After the last image it stores a decoded text resource in
 * GameState.pendingText, frees the resources and switches to state 2.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LogoScreen implements Screen {
    private int pageCount;
    private byte[] pageData;
    private Image logo;
    private int frameCount;
    private String logoPath = "/logo.pak";

    public LogoScreen() {
        GameState.frameDelay = 100;
        GameUtil.loadResourceTable(logoPath);
        // The final two resource entries are not pages: with 5 entries, images are 0 to 2 and
        // entry 3 holds the text read at the end.
        pageCount = GameUtil.resources.length - 2;
        pageData = GameUtil.getResourceBytes(pageCount + 1);
    }

    public final void init() {
        logo = GameUtil.getResourceImage(GameState.currentState);
        frameCount = 0;
    }

    public final void update() {
        // The frame counter is not reset here; init resets it when the next state loads its image.
        if (frameCount >= 20 || GameState.isKeyPressed(-1)) {
            if (GameState.currentState < pageCount - 1) {
                GameState.setState(GameState.currentState + 1);
            } else {
                GameState.pendingText = GameUtil.decodeString(GameUtil.getResourceBytes(pageCount));
                GameUtil.clearResources();
                GameState.changeState(2);
            }
        }
        frameCount++;
    }

    public final void render(Graphics g) {
        if (logo != null) {
            GameState.fillScreen(g, GameState.currentState == 0 ? -1 : -16777216);
            GameUtil.drawImageAligned(g, logo, 0, 0, GameState.screenWidth, GameState.screenHeight, 0, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
