package solvafen;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PaidTest {
    @Test
    public void recordedPaymentForLevelOnePassesItsCheckOnly() {
        GameScreen game = Host.start();
        GameScreen.savePaid((byte) 1);
        Host.newGame();
        Host.cursorTo(10, 1);
        Host.press(Host.FIRE, Host.FIRE);
        // No prompt at the first enemy turn: the enemies play, and turn 1 asks for the next payment.
        Host.waitFor(() -> game.turnNum == 1);
        assertEquals(12, game.units[21 * 7 + 2]);
        Host.waitFor(() -> GameScreen.msgShown);
        assertEquals(2, GameScreen.smsTarget);
    }
}
