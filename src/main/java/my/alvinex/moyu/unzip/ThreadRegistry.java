/*
 * Keeps a shared static list of threads so they can all be interrupted together. register ignores
 * a thread already in the list.
 */
package my.alvinex.moyu.unzip;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import my.alvinex.moyu.util.Logger;

public class ThreadRegistry {

    private static final List<Thread> threads = new LinkedList<Thread>();

    public static void register(Thread thread) {
        if (!threads.contains(thread)){
            Logger.info("记录线程："+thread.getName());
            threads.add(thread);
        }
    }

    public static void interruptAll() {
        ListIterator<Thread> iterator = threads.listIterator();
        while (iterator.hasNext()) {
            Thread thread = iterator.next();
            // Only live threads are interrupted, and entries are never removed, so finished
            // threads stay in the list.
            if (thread.isAlive()) {
                Logger.info("终止线程："+thread.getName());
                thread.interrupt();
            }
        }
    }
}
