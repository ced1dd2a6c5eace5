package coroutines;

abstract class SuspendMarkers extends SuspendBase {

    // marker value returned by a suspended coroutine
    public static Object suspended() {
        // Callers compare against this exact enum constant, so it must stay the same instance.
        return CoroutineState.COROUTINE_SUSPENDED;
    }
}
