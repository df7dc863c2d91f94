/*
 * The first startApp builds the game screen, loads its assets, shows it and starts it; destroyApp
 * clears its running flag and stops the music; getInstance hands out the MIDlet for Display
 * lookups.
 */
package solvafen;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: the host creates it and starts the game screen.
public final class Solvafen extends MIDlet {
    private static Solvafen instance;
    private GameScreen screen;

    public Solvafen() {
        instance = this;
    }

    public static Solvafen getInstance() {
        return instance;
    }

    protected void startApp() {
        // The host can call startApp again after a pause, and the guard keeps the existing screen.
        if (screen == null) {
            screen = new GameScreen();
            screen.loadAssets();
            Display.getDisplay(this).setCurrent(screen);
            screen.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        screen.running = false;
        screen.stopMusic();
    }
}
