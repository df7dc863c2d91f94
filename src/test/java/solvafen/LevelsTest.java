/*
 * Loads each of the ten campaign levels directly, then drives wins, losses and each level's own
 * end rule through the end-of-turn keys and checkVictory, which returns true once the level has
 * ended, won or lost.
 */
package solvafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelsTest extends PaidGameCase {
    static void load(int level) {
        Host.onEventThread(() -> {
            // campaignLevel is the level index, 0 to 9, that loadLevel reads.
            game.campaignLevel = level;
            game.loadLevel();
        });
    }

    static boolean checkVictory() {
        boolean[] ended = new boolean[1];
        // The one-element array carries the result out of the event-thread lambda.
        Host.onEventThread(() -> ended[0] = game.checkVictory());
        return ended[0];
    }

    // Clears one side (0 own, 1 enemy) from the board, then ends the turn with the keys on an empty cell.
    static void endTurnWithSideGone(int side) {
        Host.onEventThread(() -> {
            // Each side has 21 slots of 7 bytes, so side 1 starts at 21 * 7 = 147. Each cleared
            // unit's occupancy cell is found as y * mapWidth + x, from offsets 3 and 2.
            for (int i = side * 147; i < side * 147 + 147; i += 7) {
                if (game.units[i] != 0) {
                    game.units[i] = 0;
                    game.occupancy[game.units[i + 3] * game.mapWidth + game.units[i + 2]] = -1;
                }
            }
            // The unit counts are set to match the cleared slots.
            game.playerUnits = side == 0 ? 0 : game.playerUnits;
            game.enemyUnits = side == 1 ? 0 : game.enemyUnits;
        });
        // Up to seven DOWN presses leave the cursor on an empty cell, where the two FIREs open and
        // confirm the end-of-turn dialog.
        for (int i = 0; i < 7 && game.unitAtCursor() != -1; i++) {
            Host.press(Host.DOWN);
        }
        Host.press(Host.FIRE, Host.FIRE);
    }

    static void pressUntil(int screen) {
        // The briefing ignores keys for a while, so FIRE is repeated until the wanted screen
        // shows.
        Host.waitFor(() -> {
            Host.press(Host.FIRE);
            return game.screen == screen;
        });
    }

    @Test
    public void allTenLevelsLoadFromTheirCodes() {
        // Each entry holds own units, enemy units and map width for one level.
        int[][] expected = {{4, 3, 17}, {7, 6, 15}, {9, 6, 18}, {12, 11, 15}, {9, 10, 17},
                {7, 14, 10}, {12, 14, 18}, {7, 10, 15}, {6, 21, 10}, {8, 19, 18}};
        for (int level = 0; level < 10; level++) {
            load(level);
            assertEquals(expected[level][0], game.playerUnits);
            assertEquals(expected[level][1], game.enemyUnits);
            assertEquals(expected[level][2], game.mapWidth);
        }
        // After the loop the save record holds 9, the last level loaded.
        assertEquals(9, SaveData.readLevel());
        // Level index 9 targets cell 52 = 2 * 18 + 16, which is (16,2) on its 18-wide map. The
        // cell (17,1) holds -3 in occupancy rather than -1.
        assertEquals(52, game.targetIdx);
        assertEquals(-3, game.occupancy[1 * 18 + 17]);
    }

    @Test
    public void wonLevelLeadsThroughTheDebriefingToTheNextBriefing() {
        endTurnWithSideGone(1);
        Host.waitFor(() -> game.screen == 7);
        // A win shows this popup on screen 7. FIRE then leads to the debriefing (18) and on to the
        // briefing (17) of level index 1, whose map is 15 wide.
        assertEquals("继续执行任务", game.popupText);
        Host.press(Host.FIRE);
        assertEquals(18, game.screen);
        pressUntil(17);
        assertEquals(1, game.campaignLevel);
        pressUntil(0);
        assertEquals(15, game.mapWidth);
    }

    @Test
    public void lostLevelOffersReplayOrMenu() {
        endTurnWithSideGone(0);
        Host.waitFor(() -> game.screen == 6);
        assertEquals("任务失败", game.dialogTitle);
        // The first choice of the failure dialog replays the same level from its briefing; the
        // second choice returns to the main menu.
        Host.press(Host.FIRE);
        assertEquals(17, game.screen);
        assertEquals(0, game.campaignLevel);
        pressUntil(0);
        endTurnWithSideGone(0);
        Host.waitFor(() -> game.screen == 6);
        Host.press(Host.DOWN, Host.FIRE);
        assertEquals(16, game.screen);
    }

    @Test
    public void afterTheLastLevelTheGameReturnsToTheMenu() {
        load(9);
        endTurnWithSideGone(1);
        Host.waitFor(() -> game.screen == 7);
        Host.press(Host.FIRE);
        // After the last level, pressing on from the win popup ends at the main menu rather than
        // at a new briefing.
        pressUntil(16);
    }

    @Test
    public void turnLimitLosesLevelThreeWithEnemiesLeft() {
        load(2);
        // Level index 2 ends in failure at turn 7 while enemies remain; at turn 6 play goes on.
        Host.onEventThread(() -> game.turnNum = 6);
        assertFalse(checkVictory());
        Host.onEventThread(() -> game.turnNum = 7);
        assertTrue(checkVictory());
        assertEquals("任务失败", game.dialogTitle);
    }

    @Test
    public void goldGoalWinsLevelSeven() {
        load(6);
        // Level index 6 is won at 100 gold; 99 is not enough.
        Host.onEventThread(() -> game.gold = 99);
        assertFalse(checkVictory());
        Host.onEventThread(() -> game.gold = 100);
        assertTrue(checkVictory());
        assertEquals("继续执行任务", game.popupText);
    }

    @Test
    public void reachingCellTwoTwoWinsLevelFour() {
        load(3);
        assertFalse(checkVictory());
        Host.onEventThread(() -> {
            // Offsets 2 and 3 of slot 0 are its x and y. Putting it at (2,2) wins level index 3,
            // even though occupancy is left unchanged.
            game.units[2] = 2;
            game.units[3] = 2;
        });
        assertTrue(checkVictory());
        assertEquals("继续执行任务", game.popupText);
    }

    @Test
    public void cellHeldThenTakenByTheEnemyLosesLevelTen() {
        load(9);
        // With own slot 0 on the target cell the level goes on; with enemy slot 21 there it is
        // lost.
        Host.onEventThread(() -> game.occupancy[52] = 0);
        assertFalse(checkVictory());
        Host.onEventThread(() -> game.occupancy[52] = 21);
        assertTrue(checkVictory());
        assertEquals("任务失败", game.dialogTitle);
    }
}
