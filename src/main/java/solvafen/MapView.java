package solvafen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A level's map as MapRenderer draws it: the tile sheet and its frames, the three tile layers
// (x, y, sprite index per entry) and the 300x300 off-screen buffer with its world position.
public final class MapView {
    Image buffer;
    Graphics bufferGraphics;
    int bufferX;
    int bufferY;
    Image sheet;
    Sprite[] sprites;
    byte[] layer0;
    byte[] layer1;
    byte[] layer2;
}
