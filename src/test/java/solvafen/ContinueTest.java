/*
 * A saved level 2 makes the main menu offer 载入游戏, which opens the briefing and then the 18-wide
 * board of level index 2.
 */
package solvafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

public class ContinueTest {
    @Test
    public void continueOpensTheSavedLevelOnceOneIsSaved() {
        GameScreen game = Host.start();
        assertFalse(Arrays.asList(game.menuItems).contains("载入游戏"));
        SaveData.writeLevel((byte) 2);
        // The test goes into the item right of 开始游戏 and back, so the menu is shown again now that
        // a save exists.
        Host.press(Host.RIGHT, Host.FIRE, Host.RIGHT_SOFT);
        assertEquals("载入游戏", game.menuItems[game.menuIndex]);
        Host.press(Host.FIRE);
        assertEquals(17, game.screen);
        assertEquals(2, game.campaignLevel);
        Host.waitFor(() -> {
            Host.press(Host.FIRE);
            return game.mode == 14;
        });
        assertEquals(18, game.mapWidth);
    }
}
