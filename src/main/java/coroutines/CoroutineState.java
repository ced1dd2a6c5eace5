/*
 * Defines three coroutine states and keeps a serializer built from all their values.
 */
package coroutines;

import serialization.EnumSerializer;
import serialization.EnumSerializers;

public enum CoroutineState {
    COROUTINE_SUSPENDED, UNDECIDED, RESUMED;

    private static final EnumSerializer stateCodec = EnumSerializers.forEnum(values());
}
