package com.welrorel.osal.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Keeps the listeners registered for one listener type, for a caller that passes each event on to
 * all of them.
 */
public interface IMultiCaller<T> {
    Map<Class<?>, Collection<Object>> LISTENERS = new ConcurrentHashMap<>();

    Class<T> getListenerType();

    default void addListener(T listener) {
        LISTENERS.computeIfAbsent(getListenerType(), type -> new CopyOnWriteArraySet<>()).add(listener);
    }

    default void removeListener(T listener) {
        LISTENERS.getOrDefault(getListenerType(), new ArrayList<>()).remove(listener);
    }

    /**
     * A copy, so that it can be walked while listeners are added or removed.
     */
    default Collection<T> copyListenerList() {
        Collection<T> copy = new ArrayList<>();
        for (Object listener : LISTENERS.getOrDefault(getListenerType(), new ArrayList<>())) {
            copy.add(getListenerType().cast(listener));
        }
        return copy;
    }
}
