/*
 * MIDlet entry point that builds the game state and runs its launch on a separate thread, exiting
 * the MIDlet once launch returns.
 */
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {

    public GameMIDlet() {
        GameUtil.midlet = this;
        game = new GameState();
        new Thread(this).start();
    }

    public void startApp() {

    }

    public void pauseApp() {
        // Pausing silences sound and raises the shared paused flag.
        SoundPlayer.stop();
        GameState.paused = true;
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public void run() {
        game.launch();
        this.destroyApp(true);
    }
    public GameState game;


}
