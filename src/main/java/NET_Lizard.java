import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the platform starts it, and it creates Common's resource loader and the GameState
 * canvas, whose thread then runs the whole game.
 */
public final class NET_Lizard extends MIDlet {
    static NET_Lizard instance;
    static GameState game;

    protected void startApp() {
        if (game != null) {
            return;
        }
        instance = this;
        Common.createInstance();
        game = new GameState();
        game.start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    // Ends the MIDlet; run() calls it once exitRequested ends the game loop.
    static void quit() {
        instance.notifyDestroyed();
    }
}
