package app.sync;

import kotlin.coroutines.Continuation;

public interface Mutex {
    boolean tryLock(Object owner);

    Object lock(Object owner, Continuation continuation);

    void unlock(Object owner);

    /**
     * Helpers that fill in omitted arguments. A non-null marker always throws, so callers pass
     * null.
     */
    public static abstract class DefaultImpls {
        // Bit 0 of mask set means the owner argument was omitted and defaults to null.
        public static boolean tryLockWithDefaults(Mutex mutex, Object owner, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: tryLock");
            } else {
                if ((mask & 1) != 0) {
                    owner = null;
                }

                return mutex.tryLock(owner);
            }
        }

        // Bit 0 of mask set means the owner argument was omitted and defaults to null.
        public static void unlockWithDefaults(Mutex mutex, Object owner, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: unlock");
            } else {
                if ((mask & 1) != 0) {
                    owner = null;
                }

                mutex.unlock(owner);
            }
        }
    }
}
