/*
 * One segment in a chain of semaphore segments, each holding segmentSize slots in an atomic array
 * addressed by index. Cancelling a waiter stores the cancelledSlot marker in its slot and then
 * reports the slot as cleaned to the base Segment.
 */
package app.sync;

import kotlinx.coroutines.internal.Segment;
import kotlinx.coroutines.internal.Symbol;
import kotlin.coroutines.CoroutineContext;

import java.util.concurrent.atomic.AtomicReferenceArray;

final class SemaphoreSegment extends Segment {
    private final AtomicReferenceArray slots;

    public SemaphoreSegment(long id, SemaphoreSegment prev, int pointers) {
        super(id, prev, pointers);
        // The slot count is segmentSize, the same value getNumberOfSlots() reports.
        this.slots = new AtomicReferenceArray(SemaphoreKt.segmentSize());
    }

    @Override
    public int getNumberOfSlots() {
        return SemaphoreKt.segmentSize();
    }

    @Override
    public void onCancellation(int index, Throwable cause, CoroutineContext context) {
        // Overwrites whatever the slot at index held; cause and context are not used.
        Symbol cancelledSlot = SemaphoreKt.cancelledSlot();
        this.getSlots().set(index, cancelledSlot);
        onSlotCleaned();
    }

    @Override
    public String toString() {
        return "SemaphoreSegment[id=" + this.id + ", hashCode=" + hashCode() + ']';
    }

    public final AtomicReferenceArray getSlots() {
        return this.slots;
    }
}
