/*
 * Checks movement reach, attack reach, terrain that restores strength, an enemy that cannot move,
 * and the shop's refusals on level 1. Test-made terrain is swapped in wherever a rule depends on
 * it.
 */
package solvafen;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

// Level 1: own foot soldiers (type 0) 0..3 at (13,1) (16,1) (14,2) (13,3); enemies 21 and 22,
// foot soldiers, at (9,3) (8,5), and 23, type 1, at (5,2).
public class RulesTest extends PaidGameCase {
    // The test's own level data in the .psm format: map 1's size, terrain 0 but for the
    // (x, y, terrain) triples given.
    static LevelLoader level(int... cells) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The header is little-endian ints: name length 5, then "1.map", width 17 and height 10,
        // so 170 terrain bytes follow.
        byte[] head = {5, 0, 0, 0, '1', '.', 'm', 'a', 'p', 17, 0, 0, 0, 10, 0, 0, 0};
        out.write(head, 0, head.length);
        byte[] terrain = new byte[170];
        for (int i = 0; i < cells.length; i += 3) {
            // Each (x, y, terrain) triple sets index y * 17 + x; for example (12, 1, 3) sets byte
            // 29 to 3.
            terrain[cells[i + 1] * 17 + cells[i]] = (byte) cells[i + 2];
        }
        out.write(terrain, 0, terrain.length);
        return LevelLoader.load(new ByteArrayInputStream(out.toByteArray()));
    }

    @Test
    public void reachDependsOnUnitTypeAndTerrain() {
        // Terrain 3 goes at (12,1) and (5,1), and terrain 4 at (14,1) and (5,3).
        LevelLoader level = level(12, 1, 3, 14, 1, 4, 5, 1, 3, 5, 3, 4);
        assertEquals("1.map", level.mapFile);
        byte[] foot = new byte[170];
        byte[] type1 = new byte[170];
        Host.onEventThread(() -> {
            game.levelData = level;
            // The masks are computed for own slot 0 at (13,1) and for enemy slot 23, type 1, at
            // (5,2).
            game.computeMoveMask(foot, 0, true);
            game.computeMoveMask(type1, 23, true);
        });
        // Slot 0 enters the terrain 3 at (12,1) but gets no further along row 1, whereas on plain
        // terrain in GameTest it reaches (10,1).
        assertEquals(1, foot[1 * 17 + 12]);
        assertEquals(0, foot[1 * 17 + 11]);
        assertEquals(0, foot[1 * 17 + 14]);
        // (13,4) is reached in three steps straight down, the only three-step path, which passes
        // own slot 3 at (13,3).
        assertEquals(1, foot[4 * 17 + 13]);
        // Type 1 cannot enter terrain 3 at (5,1) or terrain 4 at (5,3), yet it reaches (1,2), four
        // cells left.
        assertEquals(0, type1[1 * 17 + 5]);
        assertEquals(0, type1[3 * 17 + 5]);
        assertEquals(1, type1[2 * 17 + 1]);
    }

    @Test
    public void artilleryHitsOneToThreeCellsOthersOne() {
        int[] counts = new int[5];
        Host.onEventThread(() -> {
            counts[0] = game.markReachable(0, 4, 2, true);
            counts[1] = game.markReachable(0, 3, 2, true);
            // Offset 1 of slot 0 is set to 2, the type the test name calls artillery. Each count
            // is the number of cells that call marks.
            game.units[1] = 2;
            counts[2] = game.markReachable(0, 4, 2, true);
            counts[3] = game.markReachable(0, 2, 2, true);
            counts[4] = game.markReachable(0, 1, 2, true);
        });
        assertEquals(1, counts[0]);
        assertEquals(0, counts[1]);
        assertEquals(1, counts[2]);
        assertEquals(1, counts[3]);
        assertEquals(0, counts[4]);
    }

    @Test
    public void ownUnitsOnTerrainFiveAndSixRegainStrength() {
        // Terrain 5 goes under slots 0 and 2, and terrain 6 under slot 1.
        LevelLoader level = level(13, 1, 5, 14, 2, 5, 16, 1, 6);
        Host.onEventThread(() -> {
            game.levelData = level;
            game.units[0 * 7 + 4] = 1;
            game.units[2 * 7 + 4] = 6;
            game.units[1 * 7 + 4] = 9;
        });
        Host.cursorTo(10, 1);
        Host.press(Host.FIRE, Host.FIRE);
        Host.waitFor(() -> game.screen == 7);
        // After the enemy turn, slot 0 has gone from 1 to 2, slot 2 from 6 to 9, and slot 1 from 9
        // to 10.
        assertEquals(2, game.units[0 * 7 + 4]);
        assertEquals(9, game.units[2 * 7 + 4]);
        assertEquals(10, game.units[1 * 7 + 4]);
    }

    @Test
    public void aMobileEnemyWalledOffFromTheTargetCellEndsItsTurn() {
        // Terrain 4 is placed on all four neighbours of enemy 23 at (5,2). Offset 6 of slot 23 is
        // set to 1, the flag the test name calls mobile.
        LevelLoader level = level(4, 2, 4, 6, 2, 4, 5, 1, 4, 5, 3, 4);
        Host.onEventThread(() -> {
            game.levelData = level;
            game.units[23 * 7 + 6] = 1;
        });
        Host.cursorTo(10, 1);
        Host.press(Host.FIRE, Host.FIRE);
        Host.waitFor(() -> game.screen == 7);
        // The enemy turn still finishes and hands over turn 1, with slot 23 left at x 5.
        assertEquals(1, game.turnNum);
        assertEquals(5, game.units[23 * 7 + 2]);
    }

    @Test
    public void shopRefusesAtTheUnitCapAndWithNoRoom() {
        // 21 own units fill every own slot, so the shop refuses at once.
        Host.onEventThread(() -> game.playerUnits = 21);
        Host.press(42);
        assertEquals(" 达到上限了哦！", game.popupText);
        Host.press(Host.FIRE);
        Host.onEventThread(() -> {
            game.playerUnits = 4;
            // With all four own slots in state 2 and none in state 1, no ready unit is left to
            // place a bought unit next to.
            for (int i = 0; i < 4; i++) {
                game.units[i * 7] = 2;
            }
        });
        Host.press(42);
        assertEquals("呀 没地方了  ", game.popupText);
    }
}
