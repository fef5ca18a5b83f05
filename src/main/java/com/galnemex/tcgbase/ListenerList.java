/*
 * Keeps listeners of type T in a list. add and remove change it only while holding the public
 * lock, so a reader that takes the same lock sees no change mid-iteration.
 */
package com.galnemex.tcgbase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class ListenerList<T>
{
    //----------------------------------------------------------------------------------------------

    public void addListener(T listener)
    {
        Debug.check(listener != null, "Listener can not be null");
        lock.lock();
        // items stays null until the first add, so readers must allow for null. Duplicates are
        // kept.
        if(items == null) {
            items = new ArrayList<T>();
        }
        items.add(listener);
        lock.unlock();
    }

    //----------------------------------------------------------------------------------------------

    public void removeListener(T listener)
    {
        lock.lock();
        if(items != null) {
            // Removes only the first equal entry, so a listener added twice needs two removals.
            items.remove(listener);
        }
        lock.unlock();
    }

    //----------------------------------------------------------------------------------------------

    public List<T> items = null;
    public final ReentrantLock lock = new ReentrantLock();
}
