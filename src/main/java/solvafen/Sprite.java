package solvafen;

// One frame of a sprite sheet: its position in the sheet and its size, as /gfx.obj lists it.
public final class Sprite {
    public int offsetX;
    public int offsetY;
    public int width;
    public int height;

    public Sprite(int x, int y, int w, int h) {
        offsetX = x;
        offsetY = y;
        width = w;
        height = h;
    }
}
