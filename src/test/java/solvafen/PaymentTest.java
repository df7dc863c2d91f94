/*
 * Both soft keys of the SMS prompt lead to the main menu. Before each test, turn 0 of a new level
 * 1 is ended to raise the prompt for target 1.
 */
package solvafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// Nothing is paid in this host: the first enemy turn of level 1 asks for the SMS.
public class PaymentTest {
    static GameScreen game;

    @BeforeClass
    public static void startMidlet() {
        game = Host.start();
    }

    @Before
    public void newGameToTheFirstEnemyTurn() {
        Host.newGame();
        Host.cursorTo(10, 1);
        Host.press(Host.FIRE, Host.FIRE);
        Host.waitFor(() -> GameScreen.msgShown);
        assertEquals(1, GameScreen.smsTarget);
    }

    @Test
    public void rightSoftKeyLeavesThePromptForTheMenu() {
        // The right soft key declines: the prompt closes and the main menu shows.
        Host.press(Host.RIGHT_SOFT);
        assertFalse(GameScreen.msgShown);
        assertEquals(16, game.screen);
    }

    @Test
    public void sendingFailsAndRecordsNothing() {
        // The left soft key tries to send. The host has no SMS connection, so sending fails and
        // checkPaid(1) stays false afterwards.
        Host.press(Host.LEFT_SOFT);
        assertFalse(GameScreen.msgShown);
        assertEquals(16, game.screen);
        boolean[] paid = new boolean[1];
        Host.onEventThread(() -> paid[0] = game.checkPaid(1));
        assertFalse(paid[0]);
    }
}
