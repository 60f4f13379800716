package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless mode, with the record store in memory and
 * MicroEmulator's own MIDlet class loader, presses keys as a phone does and reads the game's
 * state by reflection (the game's classes come from that loader, not from the test's).
 */
final class Game
{
    static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5', LEFT_SOFT = '*',
            RIGHT_SOFT = '#';

    interface Condition
    {
        boolean holds() throws Exception;
    }

    private static Game current;
    final Object canvas;

    private Game(Object canvas)
    {
        this.canvas = canvas;
    }

    /** A fresh start with an empty record store, the game's random numbers drawn from seed. */
    static Game start(long seed) throws Exception
    {
        if (current != null)
        {
            current.setStatic("joybits.gun.Roulette", "instance", null);
            Thread.sleep(300);
            try
            {
                RecordStore.deleteRecordStore("gun");
            }
            catch (Exception noRecordStore)
            {
            }
        }
        Game game = restart();
        game.setStatic("unnamed.TextRenderer", "random", new Random(seed));
        return game;
    }

    /** Starts the MIDlet as a user does, keeping the record store; waits for the main menu. */
    static Game restart() throws Exception
    {
        Object previous = current == null ? null : current.canvas;
        if (current == null)
            Headless.main(new String[] {"--rms", "memory", "joybits.gun.Roulette"});
        else
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        long end = System.currentTimeMillis() + 10000;
        Object canvas = null;
        while (canvas == null || canvas == previous || !canvas.getClass().getName().equals("unnamed.GunCanvas"))
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the MIDlet did not show its canvas");
            Thread.sleep(20);
            DisplayAccess display = MIDletBridge.getMIDletAccess() == null ? null
                    : MIDletBridge.getMIDletAccess().getDisplayAccess();
            canvas = display == null ? null : display.getCurrent();
        }
        current = new Game(canvas);
        return current.waitFor(0);
    }

    static Object field(Object target, String name) throws Exception
    {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    Object get(String name) throws Exception
    {
        return field(canvas, name);
    }

    int i(String name) throws Exception
    {
        return ((Integer) get(name)).intValue();
    }

    boolean b(String name) throws Exception
    {
        return ((Boolean) get(name)).booleanValue();
    }

    void set(String name, Object value) throws Exception
    {
        Field f = canvas.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(canvas, value);
    }

    /** Calls one of the canvas's own methods that take no arguments. */
    Object call(String method) throws Exception
    {
        Method m = canvas.getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(canvas);
    }

    Object getStatic(String className, String name) throws Exception
    {
        Field f = Class.forName(className, true, canvas.getClass().getClassLoader()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    void setStatic(String className, String name, Object value) throws Exception
    {
        Field f = Class.forName(className, true, canvas.getClass().getClassLoader()).getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Line n of the string table as the game holds it now. */
    String line(int n) throws Exception
    {
        return (String) ((Vector<?>) getStatic("unnamed.TextRenderer", "lines")).elementAt(n);
    }

    int state() throws Exception
    {
        return i("screenState");
    }

    /** The string-table index shown in a menu row. */
    int row(int section, int row) throws Exception
    {
        return ((int[][]) get("menuItems"))[section][row];
    }

    /** The current popup's wrapped lines. */
    String[] popupLines() throws Exception
    {
        return (String[]) field(get("popup"), "wrappedLines");
    }

    /** Presses a key as a phone does: held past one loop step, then released. */
    Game press(int key) throws Exception
    {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        Thread.sleep(200);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        Thread.sleep(100);
        return this;
    }

    Game press(int key, int times) throws Exception
    {
        for (int n = 0; n < times; ++n)
            press(key);
        return this;
    }

    Game waitUntil(String what, Condition condition) throws Exception
    {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("waited for " + what + "; screen state " + state());
            Thread.sleep(10);
        }
        return this;
    }

    Game waitFor(final int state) throws Exception
    {
        return waitUntil("screen state " + state, () -> state() == state);
    }
}
