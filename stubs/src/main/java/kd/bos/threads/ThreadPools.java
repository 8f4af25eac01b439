/* Stand-in for the platform's thread pools: the work runs at once in the calling thread. */
package kd.bos.threads;

public class ThreadPools {

    /**
     * Unlike the platform pool, which runs the work later on another thread, an exception here
     * reaches the caller.
     */
    public static void executeOnce(String name, Runnable runnable) {
        runnable.run();
    }
}
