/*
 * Static, null-tolerant helpers for lists and collections. They swap in empty lists for null, add
 * or clear only when there is input, and test sizes with null counted as empty. No state is
 * shared, so calls can come in any order.
 */
package com.it.vipguardapp.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Utilities for processing Collection objects
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * A non-null list is returned as is. A null gives a new mutable ArrayList, so callers can add
     * to the result at once.
     */
    public static <E> List<E> nonNull(@Nullable List<E> list) {
        return list != null ? list : new ArrayList<E>();
    }

    /**
     * Java picks this overload when the argument's static type is ArrayList, so callers keep the
     * concrete type without a cast.
     */
    public static <E> ArrayList<E> nonNull(@Nullable ArrayList<E> list) {
        return list != null ? list : new ArrayList<E>();
    }

    public static <E> void safelyAddAll(@NonNull List<E> list, @Nullable Collection<? extends E> collection) {
        // Add all only if collection is not null or empty
        if (collection != null && !collection.isEmpty())
            list.addAll(collection);
    }

    /**
     * The target is cleared even when the collection is null or empty, so afterwards it holds
     * exactly the collection's elements or nothing.
     */
    public static <E> void safelyClearAddAll(@NonNull List<E> list, @Nullable Collection<? extends E> collection) {
        // Clear existing
        list.clear();

        // Add all only if collection is not null or empty
        if (collection != null && !collection.isEmpty())
            list.addAll(collection);
    }

    /**
     * A null item is dropped without an error, so this call never adds a null.
     */
    public static <E> void safelyAdd(@NonNull List<E> list, @Nullable E item) {
        if (item != null)
            list.add(item);
    }

    public static boolean isNotEmpty(Collection items) {
        return items != null && items.size() > 0;
    }

    /**
     * Null gives false even for a minimum of zero or less. hasMinimum(null, 0) is false, while an
     * empty list with 0 is true.
     */
    public static boolean hasMinimum(@Nullable Collection collection, int minimum) {
        return collection != null && collection.size() >= minimum;
    }

    public static void safelyClear(@Nullable Collection collection) {
        if (collection != null && !collection.isEmpty())
            collection.clear();
    }

    public static boolean isEmpty(@Nullable Collection collection) {
        return collection == null || collection.isEmpty();
    }
}
