package solvafen;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

// A map's level data, /N.psm: the map file's name (a length-prefixed string), the width and
// the height in cells (little-endian ints), then one terrain byte per cell, row by row.
// Terrain, 0 to 6: 4 is impassable, only unit type 0 can enter 3, and own units on 5 and 6
// regain strength at the end of the enemy turn.
public final class LevelLoader {
    String mapFile;
    int width;
    int height;
    byte[] terrain;

    static LevelLoader load(InputStream is) {
        LevelLoader level = new LevelLoader();
        MapRenderer reader = new MapRenderer();
        DataInputStream in = new DataInputStream(is);
        try {
            level.mapFile = reader.readString(in);
            level.width = reader.readSwappedInt(in);
            level.height = reader.readSwappedInt(in);
            level.terrain = new byte[level.width * level.height];
            in.readFully(level.terrain);
        } catch (IOException e) {
            System.err.println(e.toString());
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
        return level;
    }

    final int terrainAt(int x, int y) {
        return terrain[y * width + x];
    }
}
