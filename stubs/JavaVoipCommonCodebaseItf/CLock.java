/*
 * Stands in for the provider's native VoIP engine, which can't be had here.
 * The engine's global lock: the app holds it around engine calls and the engine holds it while it
 * answers. A real, re-entrant lock.
 */
package JavaVoipCommonCodebaseItf;

import java.util.concurrent.locks.ReentrantLock;

public class CLock {

    private static final CLock instance = new CLock();

    private final ReentrantLock lock = new ReentrantLock();

    public static CLock getInstance() {
        return instance;
    }

    public void myLock() {
        lock.lock();
    }

    public void myUnlock() {
        lock.unlock();
    }
}
