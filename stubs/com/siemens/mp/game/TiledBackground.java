/*
 * Stand-in for the Siemens phone API (com.siemens.mp.game.TiledBackground): a map of 8 x 8 tiles,
 * one bit a pixel and 8 bytes a tile. Map code k >= 3 draws tile k - 3 of the pixel table; codes 0
 * to 2 are plain floor. The map array is kept, not copied, so changes to it show at the next paint.
 */
package com.siemens.mp.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TiledBackground {

    private static final int TILE = 8;

    private final Image[] tiles;

    private final Image floor;

    private final byte[] map;

    private final int widthInTiles;

    private final int heightInTiles;

    private int mapX;

    private int mapY;

    public TiledBackground(byte[] pixels, byte[] mask, byte[] map, int widthInTiles, int heightInTiles) {
        tiles = new Image[pixels.length / TILE];
        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = GraphicObjectManager.bitmap(pixels, i * TILE, mask, i * TILE, TILE, TILE);
        }
        floor = GraphicObjectManager.bitmap(new byte[] {-1, -1, -1, -1, -1, -1, -1, -1}, 0, null, 0, TILE, TILE);
        this.map = map;
        this.widthInTiles = widthInTiles;
        this.heightInTiles = heightInTiles;
    }

    public void setPositionInMap(int x, int y) {
        mapX = x;
        mapY = y;
    }

    void paint(Graphics g, int x, int y, int width, int height) {
        int mapWidth = widthInTiles * TILE;
        int mapHeight = heightInTiles * TILE;
        int left = ((mapX % mapWidth) + mapWidth) % mapWidth;
        int top = ((mapY % mapHeight) + mapHeight) % mapHeight;
        for (int sy = -(top % TILE); sy < height; sy += TILE) {
            for (int sx = -(left % TILE); sx < width; sx += TILE) {
                int column = ((left + sx) / TILE) % widthInTiles;
                int row = ((top + sy) / TILE) % heightInTiles;
                int code = map[row * widthInTiles + column];
                Image tile = code >= 3 && code - 3 < tiles.length ? tiles[code - 3] : floor;
                g.drawImage(tile, x + sx, y + sy, Graphics.LEFT | Graphics.TOP);
            }
        }
    }
}
