/*
 * Stand-in for the Siemens phone API (com.siemens.mp.game.GraphicObjectManager): paints the added
 * backgrounds and sprites into an ExtendedImage, in the order they were added.
 */
package com.siemens.mp.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GraphicObjectManager {

    private final Vector objects = new Vector();

    public void addObject(Object object) {
        objects.addElement(object);
    }

    public void paint(ExtendedImage image, int x, int y) {
        Graphics g = image.getImage().getGraphics();
        for (int i = 0; i < objects.size(); i++) {
            Object object = objects.elementAt(i);
            if (object instanceof TiledBackground) {
                ((TiledBackground) object).paint(g, x, y, image.getImage().getWidth(), image.getImage().getHeight());
            } else {
                ((Sprite) object).paint(g, x, y);
            }
        }
    }

    /**
     * One picture from 1-bit rows, a set bit white; where mask is given, only its set bits are
     * drawn.
     */
    static javax.microedition.lcdui.Image bitmap(byte[] pixels, int pixelOffset, byte[] mask, int maskOffset, int width, int height) {
        int[] argb = new int[width * height];
        for (int i = 0; i < argb.length; i++) {
            int bit = 0x80 >> (i & 7);
            boolean drawn = mask == null || (mask[maskOffset + (i >> 3)] & bit) != 0;
            boolean white = (pixels[pixelOffset + (i >> 3)] & bit) != 0;
            argb[i] = !drawn ? 0 : white ? 0xFFFFFFFF : 0xFF000000;
        }
        return javax.microedition.lcdui.Image.createRGBImage(argb, width, height, true);
    }
}
