package com.tellalin.wearable.impl;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A class to manage a single multicasting listener.
 *
 * @param <T> Listener that is null-safe.
 */
public class MultiListener<T>
{
    /**
     * Child listeners.
     */
    protected final List<T> mChildren = new CopyOnWriteArrayList<>();

    /**
     * Dispatch iterates a snapshot, so listeners may be added or removed during a callback without
     * ConcurrentModificationException. Duplicates are allowed, and each copy is called.
     */
    protected MultiListener()
    {
    }

    /**
     * @param listener A child listener.
     */
    public void addListener(@NonNull T listener)
    {
        mChildren.add(listener);
    }

    /**
     * @return True if {@code listener} was removed, False if it was not found.
     */
    public boolean removeListener(@NonNull T listener)
    {
        return mChildren.remove(listener);
    }

    /**
     * For when we want to manually tear this down.
     */
    public void clear()
    {
        mChildren.clear();
    }
}
