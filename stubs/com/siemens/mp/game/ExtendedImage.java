/*
 * Stand-in for the Siemens phone API (com.siemens.mp.game.ExtendedImage): an image that the game
 * draws into and copies straight onto MicroEmulator's screen, outside paint(). Headless there is
 * no such screen: then blitToScreen draws nothing.
 */
package com.siemens.mp.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;

public class ExtendedImage {

    private final Image image;

    public ExtendedImage(Image image) {
        this.image = image;
    }

    public Image getImage() {
        return image;
    }

    /**
     * Fills the image with the colour of the pixel bits in color: a set bit is white, as in the
     * game's tile table, so 0 clears to black and -1 to white.
     */
    public void clear(byte color) {
        Graphics g = image.getGraphics();
        g.setColor((color & 1) != 0 ? 0xFFFFFF : 0x000000);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
    }

    public void blitToScreen(int x, int y) {
        Device device = DeviceFactory.getDevice();
        if (device == null || !(device.getDeviceDisplay() instanceof DeviceDisplayImpl)) {
            return;
        }
        DeviceDisplayImpl display = (DeviceDisplayImpl) device.getDeviceDisplay();
        Image screen = display.getDisplayImage();
        if (screen == null) {
            return;
        }
        screen.getGraphics().drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
        display.repaint(x, y, image.getWidth(), image.getHeight());
    }
}
