/*
 * Checks main-menu navigation and the pages reached from it. The MIDlet is started once and
 * returned to the menu (screen 16) before each test.
 */
package solvafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    static GameScreen game;

    @BeforeClass
    public static void startMidlet() {
        game = Host.start();
    }

    @Before
    public void backToMenu() {
        // startReachesMainMenu expects this to leave the selection on 开始游戏, whatever test ran
        // before.
        Host.onEventThread(() -> game.setScreen((byte) 16));
    }

    @Test
    public void startReachesMainMenu() {
        assertEquals(16, game.screen);
        assertEquals("开始游戏", game.menuItems[game.menuIndex]);
    }

    @Test
    public void menuCyclesBothWays() {
        // The menu wraps: LEFT from the first item reaches 退出, and two RIGHT presses from there
        // pass 开始游戏 to reach 设置.
        Host.press(Host.LEFT);
        assertEquals("退出", game.menuItems[game.menuIndex]);
        Host.press(Host.RIGHT, Host.RIGHT);
        assertEquals("设置", game.menuItems[game.menuIndex]);
        Host.press(Host.LEFT);
        assertEquals("开始游戏", game.menuItems[game.menuIndex]);
    }

    static void open(String item) {
        // Seven RIGHT presses cover the whole cycle. FIRE opens whatever is selected, even if the
        // item was not found.
        for (int i = 0; i < 7 && !game.menuItems[game.menuIndex].equals(item); i++) {
            Host.press(Host.RIGHT);
        }
        Host.press(Host.FIRE);
    }

    @Test
    public void settingsTurnSoundOffAndOn() {
        // Music is started first so that turning sound off has a playing Player to stop.
        Host.onEventThread(() -> game.playMusic());
        open("设置");
        assertEquals(22, game.screen);
        Host.press(Host.LEFT);
        assertFalse(game.soundOn);
        // The Player's state may change after the key is handled, so it is polled.
        Host.waitFor(() -> game.music.getState() != Player.STARTED);
        Host.press(Host.RIGHT);
        assertTrue(game.soundOn);
        Host.press(Host.LEFT_SOFT);
        assertEquals(16, game.screen);
        // Starting a game with sound on starts the music again.
        open("开始游戏");
        Host.waitFor(() -> game.music.getState() == Player.STARTED);
    }

    @Test
    public void controlsPageReturnsOnRightSoftKey() {
        // Each info page has its own screen number: 21 for controls, 24 for how to play and 20 for
        // about. The right soft key returns from each to the menu (16).
        open("按键信息");
        assertEquals(21, game.screen);
        Host.press(Host.RIGHT_SOFT);
        assertEquals(16, game.screen);
    }

    @Test
    public void howToPlayPageReturnsOnRightSoftKey() {
        open("游戏玩法");
        assertEquals(24, game.screen);
        Host.press(Host.RIGHT_SOFT);
        assertEquals(16, game.screen);
    }

    @Test
    public void aboutPageReturnsOnRightSoftKey() {
        open("关于");
        assertEquals(20, game.screen);
        Host.press(Host.RIGHT_SOFT);
        assertEquals(16, game.screen);
    }
}
