package com.bririlin.ui;

import com.bririlin.games.atlantis.midp.Mpfmpf;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Ein Canvas mit Start- und Titelbild
 *
 */
public class IntroCanvas extends Canvas {

    
    private Image topImage = null;
    private Image bottomImage = null;
    
    private Navigator navigator = null;

    protected boolean painted = false;
    
    private Timer timer = null;
    
    
    /**
     * Erzeuge einen neuen <code>IntroCanvas</code>
     * @param nav Der Navigator
     * @param top Das obere Bild
     * @param bottom Das untere Bild
     */
    public IntroCanvas(Navigator nav, Image top, Image bottom) {
        navigator = nav;
        topImage = top;
        bottomImage= bottom;
        timer = new Timer(); 
    }
    
    
    public void paint(Graphics g) {

        // Every repaint draws the images while they are held. Once dismiss() has dropped them,
        // nothing is drawn.
        if (topImage != null) {
            g.setColor(0xFFFFFF);
            g.fillRect(0,0,getWidth(),getHeight());
    
            g.drawImage(topImage,0,0,Graphics.LEFT|Graphics.TOP);
            // The bottom image goes directly below the top image, so topImage must not be null
            // here.
            g.drawImage(bottomImage,0,topImage.getHeight(),Graphics.LEFT|Graphics.TOP);
            painted = true;
        }
    }
    
    
    public void keyPressed(int key) {
        dismiss();
    }
    
    
    /**
     * The delay is in milliseconds. Once dismiss() has cleared the timer, further calls schedule
     * nothing.
     */
    public void scheduleHide(int delay) {
        
        if (timer != null) {
            timer.schedule(new HideTask(this), delay);
        }
    }
    
    
    /**
     * This can run twice, once from a key press and once from HideTask. The null check makes the
     * second cancel a no-op, but the menu is still shown again each time.
     */
    protected void dismiss() {
        
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        
        painted = false;
        topImage = null;
        bottomImage = null;
        
        // The image references are dropped before the collection so the splash bitmaps can be
        // reclaimed.
        System.gc();
        ((Mpfmpf)navigator).versionControl();
        
    }
    
    
    /**
     * Ein <code>TimerTask</code> zum Ausblenden dieses Canvas
     *
     */
    private static class HideTask extends TimerTask {
        
        /**
         * The class is static, so it holds the canvas through this explicit reference rather than
         * an implicit outer one.
         */
        private final IntroCanvas outer;
        
        private HideTask(IntroCanvas target) {
            outer = target;
        }
        
        
        public void run() {
            outer.dismiss();
        }
    }

}
