package app.sync;

import b5.d0_2;

public abstract class MutexKt {

    private static final d0_2 alreadyLockedToken = new d0_2("ALREADY_LOCKED_BY_OWNER");
    private static final d0_2 noOwnerToken = new d0_2("NO_OWNER");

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

    public static final d0_2 getNoOwnerToken() {
        return noOwnerToken;
    }
}
