package solvafen;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    static GameScreen game;

    @BeforeClass
    public static void startMidlet() {
        game = Host.start();
    }

    @Test
    public void startReachesMainMenu() {
        assertEquals(16, game.screen);
        assertEquals("开始游戏", game.menuItems[game.menuIndex]);
    }

    @Test
    public void menuCyclesBothWays() {
        Host.press(Host.LEFT);
        assertEquals("退出", game.menuItems[game.menuIndex]);
        Host.press(Host.RIGHT, Host.RIGHT);
        assertEquals("设置", game.menuItems[game.menuIndex]);
        Host.press(Host.LEFT);
        assertEquals("开始游戏", game.menuItems[game.menuIndex]);
    }
}
