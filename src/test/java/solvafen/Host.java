package solvafen;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the MIDlet in MicroEmulator's headless host, as a phone would, and hands it keys on the
// host's event thread.
final class Host {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static GameScreen game;

    static GameScreen start() {
        Headless.main(new String[]{"--appclassloader", "system", "solvafen.Solvafen"});
        waitFor(() -> Display.getDisplay(Solvafen.getInstance()).getCurrent() != null);
        game = (GameScreen) Display.getDisplay(Solvafen.getInstance()).getCurrent();
        waitFor(() -> game.loadState == 100);
        return game;
    }

    static void onEventThread(Runnable task) {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(Solvafen.getInstance()).callSerially(() -> {
            task.run();
            done.countDown();
        });
        try {
            assertTrue("event thread busy", done.await(20, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    // The host queues each key event for its event thread; the empty task queued after them
    // returns once they have been handled.
    static void press(int... codes) {
        for (int code : codes) {
            DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
            onEventThread(() -> display.keyPressed(code));
            onEventThread(() -> display.keyReleased(code));
            onEventThread(() -> { });
        }
    }

    // From the menu: 开始游戏, the briefing, and the board of level 1. The key that leaves the
    // briefing also selects the first unit on its release, so its action menu is closed.
    static void newGame() {
        onEventThread(() -> game.setScreen((byte) 16));
        if (!game.menuItems[0].equals("开始游戏")) {
            press(RIGHT);
        }
        press(FIRE);
        waitFor(() -> game.screen == 17);
        // The briefing takes keys a second after the menu was shown.
        waitFor(() -> {
            press(FIRE);
            return game.mode == 14;
        });
        press(DOWN, FIRE);
    }

    static void cursorTo(int x, int y) {
        for (int i = 0; i < 40 && game.viewX + game.cursorX != x; i++) {
            press(game.viewX + game.cursorX < x ? RIGHT : LEFT);
        }
        for (int i = 0; i < 40 && game.viewY + game.cursorY != y; i++) {
            press(game.viewY + game.cursorY < y ? DOWN : UP);
        }
        assertTrue("cursor stuck on screen " + game.screen, game.cursorIndex() == y * game.mapWidth + x);
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
