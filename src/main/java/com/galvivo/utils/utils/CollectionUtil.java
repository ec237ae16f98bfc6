/*
 * Loops over Java collections, treating a null collection as one with no elements.
 */
package com.galvivo.utils.utils;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Function;

public class CollectionUtil {

    /** Runs the action on each element; a null collection does nothing. */
    public static <T> void forEach(Collection<T> items, Consumer<T> action) {
        if (items == null) return;
        for (T item : items) action.accept(item);
    }

    /** The first element whose key equals the given key, or null. */
    public static <T, K> T find(Collection<T> items, K key, Function<T, K> keyOf) {
        if (items == null) return null;
        for (T item : items) {
            // A null key never matches, not even an element whose key is null. The first match
            // wins, so looking for id 3 among ids 1, 3, 3 returns the first element with id 3.
            if (key != null && key.equals(keyOf.apply(item))) return item;
        }
        return null;
    }
}
