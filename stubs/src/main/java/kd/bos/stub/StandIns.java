/*
 * Stand-in bookkeeping: the state that the platform's services (scheduler, message centre, permissions,
 * forms) keep between calls in this JVM, cleared with the store. Not part of the platform's API.
 */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StandIns {

    private static final Map<String, Object> STATE = new HashMap<>();

    private StandIns() {
    }

    static synchronized void reset() {
        STATE.clear();
    }

    /** The list kept under a name (created empty). */
    @SuppressWarnings("unchecked")
    public static synchronized <T> List<T> list(String name) {
        return (List<T>) STATE.computeIfAbsent(name, k -> new ArrayList<T>());
    }

    /** The map kept under a name (created empty). */
    @SuppressWarnings("unchecked")
    public static synchronized <K, V> Map<K, V> map(String name) {
        return (Map<K, V>) STATE.computeIfAbsent(name, k -> new HashMap<K, V>());
    }
}
