package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import joybits.gun.Roulette;

/**
 * Plays one sound resource at a time. The player is static, so loading a sound through any
 * instance replaces the one before it. The game's canvas listens to each player.
 */
public final class MidiPlayer
{
    public static String currentPath;
    private static Player player;

    /**
     * Replaces the current player with one for the resource at path, set to play loops times.
     */
    public void load(String path, String type, int loops)
    {
        release();
        currentPath = path;
        try
        {
            player = Manager.createPlayer(getClass().getResourceAsStream(path), type);
            player.setLoopCount(loops);
            player.addPlayerListener((PlayerListener) Display.getDisplay(Roulette.instance).getCurrent());
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public static void start()
    {
        try
        {
            if (player != null)
                player.start();
        }
        catch (MediaException ex)
        {
            ex.printStackTrace();
        }
    }

    /** Stops the current player, unless it closed itself at the end of its file. */
    public static void stop()
    {
        try
        {
            if (player != null && player.getState() != Player.CLOSED)
                player.stop();
        }
        catch (MediaException ex)
        {
            ex.printStackTrace();
        }
    }

    public static void release()
    {
        if (player != null)
        {
            player.close();
            player = null;
        }
    }
}
