/*
 * Drives level 1 with key presses and checks the state GameScreen exposes. The occupancy grid is
 * indexed y * 17 + x and holds a unit's slot, or -1 when the cell is empty. The units array has 7
 * bytes per slot: own slots 0 to 20, enemies from 21, with state, x, y and strength at offsets 0,
 * 2, 3 and 4.
 */
package solvafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Test;

// Level 1: own foot soldiers at (13,1) (16,1) (14,2) (13,3); enemies at (9,3) (8,5) and (5,2).
public class GameTest extends PaidGameCase {
    @Test
    public void newGameLoadsLevelOneWithCursorOnFirstUnit() {
        assertEquals(17, game.mapWidth);
        assertEquals(4, game.playerUnits);
        assertEquals(3, game.enemyUnits);
        // Slot 0 stands at (13,1), which is index 1 * 17 + 13 = 30.
        assertEquals(0, game.occupancy[1 * 17 + 13]);
        assertEquals(23, game.occupancy[2 * 17 + 5]);
        assertEquals(0, game.unitAtCursor());
        // 开始游戏 freed the map's buffer (unloadLevelImages); the new level's board draws.
        Image frame = Image.createImage(176, 220);
        // If paint throws, Host.onEventThread never reaches its latch count-down, so the test
        // fails as event thread busy.
        Host.onEventThread(() -> game.paint(frame.getGraphics()));
    }

    @Test
    public void cursorMovesAndViewScrollsAtEdges() {
        assertEquals(8, game.viewX);
        // Codes 52, 51, 56 and 49 are keys 4, 3, 8 and 1. The cursor starts at screen column 13 -
        // 8 = 5, so four presses of key 4 reach column 1 without scrolling.
        Host.press(52, 52, 52, 52);
        assertEquals(1, game.cursorX);
        assertEquals(8, game.viewX);
        Host.press(Host.LEFT);
        assertEquals(7, game.viewX);
        Host.press(51);
        assertEquals(2, game.cursorX);
        assertEquals(0, game.cursorY);
        // Nine presses of key 8 end at world row 9, shown as view row 2 plus screen row 7: the
        // cursor stops at screen row 7 and the view scrolls instead.
        Host.press(56, 56, 56, 56, 56, 56, 56, 56, 56);
        assertEquals(7, game.cursorY);
        assertEquals(2, game.viewY);
        // Key 1 moves the cursor one column left and one row up.
        Host.press(49);
        assertEquals(1, game.cursorX);
        assertEquals(6, game.cursorY);
    }

    @Test
    public void selectingAReadyUnitOpensItsActionMenu() {
        // FIRE on slot 0 opens its action menu with two icons. The reach highlight covers (10,1),
        // three cells left of the unit, but not (9,1).
        Host.press(Host.FIRE);
        assertEquals(4, game.screen);
        assertEquals(2, game.iconCount);
        assertEquals(4, game.hudIcons[0]);
        assertEquals(1, GameScreen.highlight[1 * 17 + 10]);
        assertEquals(0, GameScreen.highlight[1 * 17 + 9]);
    }

    @Test
    public void unitWalksToAPickedCell() {
        // The second FIRE takes the first action, which opens destination picking on screen 2.
        Host.press(Host.FIRE, Host.FIRE);
        assertEquals(2, game.screen);
        Host.cursorTo(11, 2);
        Host.press(Host.FIRE);
        // The move finishes some time after the key press, so the test polls for the board screen.
        Host.waitFor(() -> game.screen == 0);
        assertEquals(0, game.occupancy[2 * 17 + 11]);
        assertEquals(-1, game.occupancy[1 * 17 + 13]);
        // Slot 0's state byte becomes 2, a value that endingTheTurnRunsTheEnemyTurn expects to be
        // gone once the enemy turn has run.
        assertEquals(2, game.units[0]);
    }

    @Test
    public void attackRunsTheBattle() {
        // Slot 3 moves from (13,3) to (10,3), next to enemy 21 at (9,3). The action menu then
        // reopens with first icon 1, and FIRE opens target picking on screen 1 with the cursor
        // already on the enemy.
        Host.cursorTo(13, 3);
        Host.press(Host.FIRE, Host.FIRE);
        Host.cursorTo(10, 3);
        Host.press(Host.FIRE);
        Host.waitFor(() -> game.screen == 4);
        assertEquals(1, game.hudIcons[0]);
        Host.press(Host.FIRE);
        assertEquals(1, game.screen);
        assertEquals(21, game.occupancy[game.cursorIndex()]);
        Host.press(Host.FIRE);
        Host.waitFor(() -> game.screen == 0);
        int own = game.units[3 * 7 + 4];
        int enemy = game.units[21 * 7 + 4];
        // At least one side must have lost strength from its full 10.
        assertTrue(own < 10 || enemy < 10);
        // Gold must equal 10 minus the enemy's remaining strength, so an enemy left at 7 means 3
        // gold.
        assertEquals(10 - enemy, game.gold);
        // Offset 5 of both fighters is 1 after the battle.
        assertEquals(1, game.units[3 * 7 + 5]);
        assertEquals(1, game.units[21 * 7 + 5]);
    }

    @Test
    public void endingTheTurnRunsTheEnemyTurn() {
        // (10,1) is empty, so FIRE there opens the end-of-turn dialog rather than a unit's menu.
        Host.cursorTo(10, 1);
        Host.press(Host.FIRE);
        assertEquals("回合结束", game.dialogTitle);
        Host.press(Host.FIRE);
        Host.waitFor(() -> game.screen == 7);
        assertEquals(1, game.turnNum);
        assertEquals("   回合1", game.popupText);
        // The foot soldier at (9,3) walked to (12,3), next to the unit at (13,3), and fought it.
        assertEquals(12, game.units[21 * 7 + 2]);
        assertEquals(1, game.units[3 * 7 + 5]);
        // The 294 bytes hold 42 slots of 7. After the enemy turn, every state byte is 0 or 1, so
        // no slot keeps state 2.
        for (int i = 0; i < 294; i += 7) {
            assertTrue(game.units[i] == 0 || game.units[i] == 1);
        }
        Host.press(Host.FIRE);
        assertEquals(0, game.screen);
    }

    @Test
    public void buyingAUnitPlacesItNextToAReadyUnit() {
        // Key * (code 42) opens the shop on screen 5. With the starting gold, the first FIRE shows
        // a not-enough popup, and the next FIRE returns to the shop.
        Host.press(42);
        assertEquals(5, game.screen);
        Host.press(Host.FIRE);
        assertEquals(" 不够的$哦 ", game.popupText);
        Host.press(Host.FIRE);
        assertEquals(5, game.screen);
        // Gold is set on the event thread, where the host also delivers the keys.
        Host.onEventThread(() -> game.gold = 30);
        Host.press(Host.FIRE);
        assertEquals("确定吗?", game.dialogTitle);
        Host.press(Host.FIRE);
        assertEquals(3, game.screen);
        Host.cursorTo(12, 1);
        Host.press(Host.FIRE);
        assertEquals(0, game.screen);
        // 30 - 10 = 20 is the unit's price. The new unit takes slot 4, the one after the four
        // starting units, and the highlight array is released.
        assertEquals(10, game.gold);
        assertEquals(5, game.playerUnits);
        assertEquals(4, game.occupancy[1 * 17 + 12]);
        assertNull(GameScreen.highlight);
    }

    @Test
    public void pauseReturnsToTheGameOrToTheMenu() {
        // Key 7 (code 55) opens the pause dialog, whose first choice returns to the board.
        Host.press(55);
        assertEquals("暂停", game.dialogTitle);
        Host.press(Host.FIRE);
        assertEquals(0, game.screen);
        // The right soft key opens a dialog on screen 6 whose second choice leads to the main
        // menu. Mode then leaves 14, the value Host.newGame waits for on the board.
        Host.press(Host.RIGHT_SOFT);
        assertEquals(6, game.screen);
        Host.press(Host.DOWN, Host.FIRE);
        assertEquals(16, game.screen);
        assertNotEquals(14, game.mode);
    }

    @Test
    public void hidingTheScreenPausesTheGame() {
        Display display = Display.getDisplay(Solvafen.getInstance());
        // Making another displayable current hides the canvas. The test expects the pause dialog
        // then, and expects the game screen to become current again.
        Host.onEventThread(() -> display.setCurrent(new Form("")));
        Host.waitFor(() -> game.screen == 6);
        assertEquals("暂停", game.dialogTitle);
        Host.onEventThread(() -> display.setCurrent(game));
        Host.waitFor(() -> display.getCurrent() == game);
    }
}
