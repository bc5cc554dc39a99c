/*
 * MIDlet entry point that builds a single GameCanvas, shows it, starts its loop on start, sets its
 * stopped flag on pause, and saves on destroy.
 */
package game;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import MB1.GameCanvas;

public class Main extends MIDlet
{
    public GameCanvas canvas = null;
    public static Random random = new Random();
    /**
     * Set in the constructor, giving other code static access to this MIDlet.
     */
    public static Main instance = null;

    public Main()
    {
        System.gc();

        instance = this;

        if (this.canvas == null)
            this.canvas = new GameCanvas();

        Display.getDisplay(this).setCurrent(this.canvas);
    }

    protected void startApp()
    {
        this.canvas.startLoop();
    }

    protected void pauseApp()
    {
        this.canvas.stopped = true;
    }

    public void destroyApp(boolean unconditional)
    {
        System.out.println("Main.destroyApp START");

        this.canvas.stopped = true;
        // Runs before the canvas reference is cleared at the next line, which needs it.
        this.canvas.saveGame();
        this.canvas = null;

        System.out.println("Main.destroyApp EXIT");
    }
}
