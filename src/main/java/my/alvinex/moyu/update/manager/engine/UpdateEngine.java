/*
 * Keeps one shared instance per engine subclass, built by reflection on first request and reused
 * afterwards, with getInstance synchronized so two callers can't both construct one;
 * clearInstances empties the cache so later requests build fresh instances.
 */
package my.alvinex.moyu.update.manager.engine;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import my.alvinex.moyu.util.Logger;

public abstract class UpdateEngine {
    /**
     * Keyed by the exact requested class, so a subclass and its parent each get their own
     * instance.
     */
    private final static Map<Class<? extends UpdateEngine>, UpdateEngine> instances;

    static {
        instances = new HashMap<>();
    }

    protected Context context;

    /**
     * Gives the engine its context before its first use.
     */
    public void init(Context context) {
        this.context = context;
    }

    public static void clearInstances() {
        instances.clear();
    }

    /**
     * Returns the cached engine of the given class, creating and caching it on first use.
     * Returns null if the engine can't be instantiated.
     */
    public static synchronized <E extends UpdateEngine> E getInstance(Class<E> engineClass) {
        // Default log message, kept for IllegalAccessException and replaced only when construction
        // itself fails.
        String message = "热更引擎访问异常";
        ReflectiveOperationException exception;
        try {
            if (UpdateEngine.instances.containsKey(engineClass)) {
                return (E) UpdateEngine.instances.get(engineClass);
            }
            // Needs an accessible no-argument constructor.
            UpdateEngine instance = engineClass.newInstance();
            UpdateEngine.instances.put(engineClass, instance);
            return (E) instance;
        } catch (InstantiationException e) {
            exception = e;
            message = "热更引擎构造异常";
        } catch (IllegalAccessException e) {
            exception = e;
        }
        Logger.error(message, exception);
        return null;
    }

}
