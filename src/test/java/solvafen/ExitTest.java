/*
 * Selecting 退出 on the main menu ends the MIDlet in the host.
 */
package solvafen;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

public class ExitTest {
    @Test
    public void exitDestroysTheMidlet() {
        GameScreen game = Host.start();
        Host.press(Host.LEFT);
        assertEquals("退出", game.menuItems[game.menuIndex]);
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // The press is sent alone rather than through Host.press, whose release and follow-up
        // tasks would be queued on the display of the MIDlet that this press destroys.
        Host.onEventThread(() -> display.keyPressed(Host.FIRE));
        // The host has destroyed the MIDlet and shows its launcher instead.
        Host.waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }
}
