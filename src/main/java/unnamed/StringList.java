package unnamed;

import java.util.Vector;

/**
 * A growing list of strings; size is the number added.
 */
public final class StringList
{
    public int size = 0;
    private Vector items = new Vector();

    public void add(String s)
    {
        items.addElement(s);
        ++size;
    }

    /**
     * Copies the strings into arr, which must hold size entries, and returns it.
     */
    public Object[] copyInto(Object[] arr)
    {
        items.copyInto(arr);
        return arr;
    }
}
