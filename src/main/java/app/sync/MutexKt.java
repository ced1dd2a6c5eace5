package app.sync;

import kotlinx.coroutines.internal.Symbol;

public abstract class MutexKt {

    private static final Symbol alreadyLockedToken = new Symbol("ALREADY_LOCKED_BY_OWNER");
    private static final Symbol noOwnerToken = new Symbol("NO_OWNER");

    // Bit 0 of mask set means the locked argument was omitted and defaults to false.
    public static Mutex createMutexWithDefaults(boolean locked, int mask, Object marker) {
        if ((mask & 1) != 0) {
            locked = false;
        }

        return createMutex(locked);
    }

    public static final Mutex createMutex(boolean locked) {
        return new MutexImpl(locked);
    }

    public static final Symbol getNoOwnerToken() {
        return noOwnerToken;
    }
}
