package solvafen;

import org.junit.Before;
import org.junit.BeforeClass;

// The MIDlet in the headless host with every payment recorded by the test's own call, and a new
// game of level 1 before each test.
public abstract class PaidGameCase {
    static GameScreen game;

    @BeforeClass
    public static void startMidlet() {
        game = Host.start();
        GameScreen.savePaid((byte) 4);
    }

    @Before
    public void newGame() {
        Host.newGame();
    }
}
