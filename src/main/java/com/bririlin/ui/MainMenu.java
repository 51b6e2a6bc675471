package com.bririlin.ui;

import com.bririlin.framework.midp.app.GameMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Ein Hauptmenü aus Bildern: der Hintergrund, der gewählte Eintrag und seine Markierung
 */
public class MainMenu extends Canvas {

    private Image[] screenImages = null;
    private Image[] itemImages = null;
    private Image[] selectionImages = null;

    /** Die Position des gewählten Eintrags */
    private int itemX = 0;
    private int itemY = 0;

    /** Der gewählte Eintrag */
    private int selected = 0;

    /** Zeigt an, dass eine SMS gesendet wurde */
    private boolean sent = false;


    /**
     * Erzeuge ein neues <code>MainMenu</code>
     * @param screen Die Bilder des Hintergrunds, untereinander
     * @param items Die Bilder der Einträge, in der Reihenfolge der Menü-Indizes
     * @param selection Das Bild der Markierung
     * @param x Die linke Kante des gewählten Eintrags
     * @param y Die obere Kante des gewählten Eintrags
     */
    public MainMenu(Image[] screen, Image[] items, Image[] selection, int x, int y) {
        screenImages = screen;
        itemImages = items;
        selectionImages = selection;
        itemX = x;
        itemY = y;
    }


    /**
     * Wähle wieder den ersten Eintrag und blende den Hinweis aus.
     */
    public void reset() {
        selected = 0;
        sent = false;
        repaint();
    }


    /**
     * Zeige bis zur nächsten Taste, dass die SMS gesendet wurde.
     */
    public void showSent() {
        sent = true;
        repaint();
    }


    public void paint(Graphics g) {

        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());

        // A failed load leaves null slots: those images are left out.
        int y = 0;
        // Background images are stacked top to bottom. With heights 100 and 60, the second one is
        // drawn at y = 100.
        for (int i = 0; i < screenImages.length; i++) {
            if (screenImages[i] != null) {
                g.drawImage(screenImages[i], 0, y, Graphics.LEFT | Graphics.TOP);
                y += screenImages[i].getHeight();
            }
        }
        // Only the first marker image is drawn. It goes before the item, so the item lies on top
        // of it.
        if (selectionImages[0] != null) {
            g.drawImage(selectionImages[0], itemX, itemY, Graphics.LEFT | Graphics.TOP);
        }
        if (itemImages[selected] != null) {
            g.drawImage(itemImages[selected], itemX, itemY, Graphics.LEFT | Graphics.TOP);
        }
        if (sent) {
            g.setColor(0);
            g.drawString("SMS gesendet", getWidth() / 2, 2, Graphics.HCENTER | Graphics.TOP);
        }
    }


    public void keyPressed(int key) {

        // Any key hides the sent notice again.
        sent = false;
        int action = getGameAction(key);

        if (action == UP || key == KEY_NUM2) {
            // Adding the length before subtracting keeps the index non-negative. With 7 items, up
            // from 0 gives (0 + 7 - 1) % 7 = 6, the last entry.
            selected = (selected + itemImages.length - 1) % itemImages.length;
        } else if (action == DOWN || key == KEY_NUM8) {
            selected = (selected + 1) % itemImages.length;
        } else if (action == FIRE || key == KEY_NUM5) {
            // The selected index goes out as the menu index, through the navigator registered with
            // GameMidlet.
            GameMidlet.navigator().displayScreen(selected);
        }
        repaint();
    }
}
