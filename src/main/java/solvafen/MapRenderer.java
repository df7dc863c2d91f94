/*
 * Loads tile maps from little-endian binary resources and draws them through a cached off-screen
 * image. loadMap reads a MapView's header, sprite sheet and three byte layers, fills its sprite
 * table from GameScreen's image cache through loadSprites, and resets the buffer position so that
 * the next draw rebuilds. drawTileMap repaints the 300x300 buffer only when the requested view
 * falls outside it, then passes the visible part to drawImageClipped, which clips it to the
 * screen. The static game reference supplies screen size, cached images and resource loading, so
 * it has to be set before maps are loaded or drawn.
 */
package solvafen;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapRenderer
{
    /**
     * Shared screen object read for viewWidth, viewHeight, mapImages, loadImage and resource
     * lookup; drawImageClipped, loadSprites and loadMap dereference it directly.
     */
    public static GameScreen game = null;


    /**
     * worldX and worldY give the top-left pixel of the requested map area, screenX and screenY
     * where that area lands on the screen.
     */
    public final void drawTileMap(MapView map, int worldX, int worldY, int screenX, int screenY, int width, int height, Graphics graphics)
    {
        // Rebuild the 300x300 off-screen buffer only when the requested area is not already inside it
        if (map.buffer == null || map.bufferX > worldX || map.bufferX + 300 < worldX + width || map.bufferY > worldY || map.bufferY + 300 < worldY + height)
        {
            if (map.buffer == null)
            {
                // Created once per MapView; later rebuilds reuse the same image and its Graphics.
                map.buffer = Image.createImage(300, 300);
                map.bufferGraphics = map.buffer.getGraphics();
            }
            Image sheet = map.sheet;
            int layer0Length = map.layer0.length;
            int layer1Length = map.layer1.length;
            int layer2Length = map.layer2.length;
            // Centres the buffer on the requested area because the shift binds after the
            // subtraction. For a width of 176, (300 - 176) >> 1 = 62, so bufferX = worldX - 62 and
            // there is a 62-pixel margin on each side.
            map.bufferX = worldX - (300 - width >> 1);
            map.bufferY = worldY - (300 - height >> 1);
            Graphics bufferGraphics = map.bufferGraphics;
            int originX = map.bufferX;
            int originY = map.bufferY;
            bufferGraphics.setClip(0, 0, 300, 300);
            bufferGraphics.setColor(0, 0, 0);
            // Clearing to black keeps cells that have no tile from showing what an earlier rebuild
            // drew there.
            bufferGraphics.fillRect(0, 0, 300, 300);
            // Each layer is a run of byte triples: column, row, sprite index. layer0 is drawn
            // first, so layer1 and layer2 paint over it.
            for (int i = 0; i < layer0Length; i += 3)
            {
                int tileX = map.layer0[i];
                int tileY = map.layer0[i + 1];
                if (tileX < 0)
                {
                    // Bytes are signed, so adding 256 maps -1..-128 to 255..128 and allows columns
                    // and rows from 0 to 255.
                    tileX = 256 + tileX;
                }
                if (tileY < 0)
                {
                    tileY = 256 + tileY;
                }
                byte tileIndex = map.layer0[i + 2];
                // Columns and rows are 8-pixel cells. A column stored as -56 becomes 200, then
                // 1600 pixels.
                tileX <<= 3;
                tileY <<= 3;
                int drawX = tileX - originX;
                int drawY = tileY - originY;
                // Coarse cull: a tile that starts 70 or more pixels left of or above the buffer is
                // skipped without checking its size, and so is one starting at or past 300.
                if (drawX > -70 && drawX < 300 && drawY > -70 && drawY < 300)
                {
                    Sprite tile = map.sprites[tileIndex];
                    if (drawY + tile.height > 0 && drawX + tile.width > 0)
                    {
                        int clipHeight = tile.height;
                        int clipWidth = tile.width;
                        int clipY = drawY;
                        int clipX = drawX;
                        // Trims the clip to the buffer. With drawX = -10 and a tile width of 24,
                        // the clip becomes 14 pixels wide starting at 0.
                        if (drawX < 0)
                        {
                            clipWidth += clipX;
                            clipX = 0;
                        }
                        if (clipY < 0)
                        {
                            clipHeight += clipY;
                            clipY = 0;
                        }
                        if (clipHeight + clipY >= 300)
                        {
                            clipHeight = 300 - clipY;
                        }
                        if (clipWidth + clipX >= 300)
                        {
                            clipWidth = 300 - clipX;
                        }
                        bufferGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
                        // The whole sheet is drawn shifted so that the tile's sheet offset lands
                        // at drawX/drawY, and the clip above leaves only that tile's rectangle.
                        bufferGraphics.drawImage(sheet, drawX - tile.offsetX, drawY - tile.offsetY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            // Same steps as layer0, drawn over it.
            for (int i = 0; i < layer1Length; i += 3)
            {
                int tileX = map.layer1[i];
                int tileY = map.layer1[i + 1];
                if (tileX < 0)
                {
                    tileX = 256 + tileX;
                }
                if (tileY < 0)
                {
                    tileY = 256 + tileY;
                }
                byte tileIndex = map.layer1[i + 2];
                tileX <<= 3;
                tileY <<= 3;
                int drawX = tileX - originX;
                int drawY = tileY - originY;
                if (drawX > -70 && drawX < 300 && drawY > -70 && drawY < 300)
                {
                    Sprite tile = map.sprites[tileIndex];
                    if (drawY + tile.height > 0 && drawX + tile.width > 0)
                    {
                        int clipHeight = tile.height;
                        int clipWidth = tile.width;
                        int clipY = drawY;
                        int clipX = drawX;
                        if (drawX < 0)
                        {
                            clipWidth += clipX;
                            clipX = 0;
                        }
                        if (clipY < 0)
                        {
                            clipHeight += clipY;
                            clipY = 0;
                        }
                        if (clipHeight + clipY >= 300)
                        {
                            clipHeight = 300 - clipY;
                        }
                        if (clipWidth + clipX >= 300)
                        {
                            clipWidth = 300 - clipX;
                        }
                        bufferGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
                        bufferGraphics.drawImage(sheet, drawX - tile.offsetX, drawY - tile.offsetY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            // Drawn last, so its tiles end up on top.
            for (int i = 0; i < layer2Length; i += 3)
            {
                int tileX = map.layer2[i];
                int tileY = map.layer2[i + 1];
                if (tileX < 0)
                {
                    tileX = 256 + tileX;
                }
                if (tileY < 0)
                {
                    tileY = 256 + tileY;
                }
                byte tileIndex = map.layer2[i + 2];
                tileX <<= 3;
                tileY <<= 3;
                int drawX = tileX - originX;
                int drawY = tileY - originY;
                if (drawX > -70 && drawX < 300 && drawY > -70 && drawY < 300)
                {
                    Sprite tile = map.sprites[tileIndex];
                    if (drawY + tile.height > 0 && drawX + tile.width > 0)
                    {
                        int clipHeight = tile.height;
                        int clipWidth = tile.width;
                        int clipY = drawY;
                        int clipX = drawX;
                        if (drawX < 0)
                        {
                            clipWidth += clipX;
                            clipX = 0;
                        }
                        if (clipY < 0)
                        {
                            clipHeight += clipY;
                            clipY = 0;
                        }
                        if (clipHeight + clipY >= 300)
                        {
                            clipHeight = 300 - clipY;
                        }
                        if (clipWidth + clipX >= 300)
                        {
                            clipWidth = 300 - clipX;
                        }
                        bufferGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
                        bufferGraphics.drawImage(sheet, drawX - tile.offsetX, drawY - tile.offsetY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
        if (map.buffer != null)
        {
            // worldX - bufferX is the requested area's position inside the buffer, for example 62
            // right after a rebuild with a width of 176.
            drawImageClipped(graphics, map.buffer, screenX, screenY, worldX - map.bufferX, worldY - map.bufferY, width, height);
        }
    }

    /**
     * Draws the part of image that starts at (offsetX, offsetY) so that it lands at (x, y), cut to
     * width by height and to the screen. It returns without drawing when nothing is left on the
     * left or top side, or when the start lies at or past 176 across or 182 down.
     */
    public final void drawImageClipped(Graphics graphics, Image image, int x, int y, int offsetX, int offsetY, int width, int height)
    {
        int originalY = y;
        int originalX = x;
        if (x < 0)
        {
            width += x;
            if (width <= 0)
            {
                return;
            }
            x = 0;
        }

        if (y < 0)
        {
            height += y;
            if (height <= 0)
            {
                return;
            }
            y = 0;
        }

        // Right and bottom edges are trimmed to the game's view size.
        if (y + height >= game.viewHeight)
        {
            height = game.viewHeight - y;
        }

        if (x + width >= game.viewWidth)
        {
            width = game.viewWidth - x;
        }

        if (x >= 176)
        {
            return;
        }

        if (y >= 182)
        {
            return;
        }

        graphics.setClip(x, y, width, height);
        // Uses the unclipped position, so image pixel (offsetX, offsetY) falls on the original x
        // and y, and the clip hides the rest.
        graphics.drawImage(image, originalX - offsetX, originalY - offsetY, Graphics.TOP | Graphics.LEFT);
        // Restores the full 176x182 clip, so later drawing is not confined to this rectangle.
        graphics.setClip(0, 0, 176, 182);
    }
    
    /**
     * game.mapImages maps an image name to a Hashtable of Integer keys and Sprite values. Each
     * sprite is stored at its key's index, so keys must fit the sprites array, which holds 128
     * entries in loadMap.
     */
    public final void loadSprites(String imageName, Sprite[] sprites)
    {
        Hashtable spriteTable = (Hashtable) game.mapImages.get(imageName);
        Enumeration keys = spriteTable.keys();
        while (keys.hasMoreElements())
        {
            Integer key = (Integer) keys.nextElement();
            sprites[key.intValue()] = (Sprite) spriteTable.get(key);
        }
    }
    
    /**
     * Reverses byte order to read a little-endian int. Bytes 01 00 00 00 give readInt 0x01000000,
     * which becomes 1. The final & 255 removes the sign bits that >> 24 carries in.
     */
    public final int readSwappedInt(DataInputStream stream) throws IOException{
		int i = stream.readInt();
		return ((i & 255) << 24 | (i >> 8 & 255) << 16 | (i >> 16 & 255) << 8 | i >> 24 & 255);	
	
    }

    public final void loadMap(String fileName, MapView map) {
		DataInputStream datainputstream = null;
		try {
			// With the buffer at -1000, the next drawTileMap sees bufferX + 300 = -700 lie left of
			// any area ending past -700, so it rebuilds from the new layers.
			map.bufferX = -1000;
			map.bufferY = -1000;
			InputStream inputstream = game.getClass().getResourceAsStream(fileName);
			datainputstream = new DataInputStream(inputstream);
			// Skips one byte and two length-prefixed strings. The third string names the sprite
			// sheet.
			datainputstream.readByte();
			readString(datainputstream);
			readString(datainputstream);
			String imageFile = readString(datainputstream);
			// Replaces the last four characters with .png and adds a leading slash, so forest.bmp
			// becomes /forest.png.
			String name = "/" + imageFile.substring(0, imageFile.length() - 4) + ".png";
			map.sheet = game.loadImage(name);
			map.sprites = null;
			map.sprites = new Sprite[128];
			
			// The same path is the key into game.mapImages.
			loadSprites(name, map.sprites);
			
			// Each layer is a little-endian byte count followed by that many bytes. drawTileMap
			// reads them in triples.
			int max = readSwappedInt(datainputstream);
			
			map.layer0 = new byte[max];
			int c =0;
			while(c != max){
				byte read = datainputstream.readByte();
				map.layer0[c] = read;
				c++;			}
			
			max = readSwappedInt(datainputstream);
			map.layer1 = new byte[max];
			for (c =0; c != max; c++){
				byte read = datainputstream.readByte();
				map.layer1[c] = read;
			}
			max = readSwappedInt(datainputstream);
			map.layer2 = new byte[max];
			for (c =0; c != max; c++){
				byte read = datainputstream.readByte();
				map.layer2[c] = read;
			}
		} catch (IOException exception) {
			// A read error is printed, and the layers already read stay in map.
			System.err.println(exception.toString());
		} finally {
			try {
				// Closes the stream whether loading succeeded or not.
				datainputstream.close();
			} catch (IOException exception) {
			}
		}
	}
    
    
		/**
		 * Reads a little-endian length, then that many bytes, decoded with the platform's default
		 * charset. A length of zero gives an empty string.
		 */
		public final String readString(DataInputStream datainputstream) throws IOException {
			int len = readSwappedInt(datainputstream);
			byte[] buf = new byte[len];
			for (int i = 0; i != len; i++) {
				buf[i] = datainputstream.readByte();
			}

			return new String(buf);
		}
		/**
		 * An empty string has width 0.
		 */
		public final int stringWidth(String text)
		{
			// Every character is counted at the same width, GameScreen.charWidth.
			return text.length() * GameScreen.charWidth;
		}  
}
