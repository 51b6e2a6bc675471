/*
 * Stand-in for the Siemens phone API (com.siemens.mp.game.Sprite): frames of width x height, one
 * bit a pixel, a mask bit saying which pixel is drawn; collision by overlapping rectangles.
 */
package com.siemens.mp.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {

    private final Image[] frames;

    private int frame;

    private int x;

    private int y;

    private boolean visible = true;

    private int collisionX;

    private int collisionY;

    private int collisionWidth;

    private int collisionHeight;

    public Sprite(byte[] pixels, int pixelOffset, int width, int height, byte[] mask, int maskOffset, int frameCount) {
        int frameBytes = width * height / 8;
        frames = new Image[frameCount];
        for (int i = 0; i < frameCount; i++) {
            frames[i] = GraphicObjectManager.bitmap(pixels, pixelOffset + i * frameBytes, mask, maskOffset + i * frameBytes, width, height);
        }
        collisionWidth = width;
        collisionHeight = height;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setCollisionRectangle(int x, int y, int width, int height) {
        collisionX = x;
        collisionY = y;
        collisionWidth = width;
        collisionHeight = height;
    }

    public boolean isCollidingWith(Sprite other) {
        int left = x + collisionX;
        int top = y + collisionY;
        int otherLeft = other.x + other.collisionX;
        int otherTop = other.y + other.collisionY;
        return left < otherLeft + other.collisionWidth && otherLeft < left + collisionWidth
                && top < otherTop + other.collisionHeight && otherTop < top + collisionHeight;
    }

    void paint(Graphics g, int offsetX, int offsetY) {
        if (visible) {
            g.drawImage(frames[frame], offsetX + x, offsetY + y, Graphics.LEFT | Graphics.TOP);
        }
    }
}
