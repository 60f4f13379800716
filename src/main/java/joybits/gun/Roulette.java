package joybits.gun;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GunCanvas;

/**
 * The MIDlet. Its start creates the one GunCanvas, makes it current and starts the canvas loop,
 * which reschedules itself with callSerially while instance is set.
 */
public final class Roulette extends MIDlet
{
    public static Roulette instance;

    private GunCanvas canvas;

    protected void startApp()
    {
        // A resume after pauseApp shows the same canvas again; its loop is still running.
        if (canvas == null)
        {
            instance = this;
            canvas = new GunCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            Display.getDisplay(this).callSerially(canvas);
        }
        else
        {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }

    /**
     * Ends the MIDlet. Clearing instance stops the canvas loop.
     */
    public void quitApp()
    {
        destroyApp(true);
        notifyDestroyed();
        instance = null;
    }
}
