package app.sync;

import b5.a0_2;
import b5.d0_2;
import g4.g_2;

import java.util.concurrent.atomic.AtomicReferenceArray;

final class SemaphoreSegment extends a0_2 {
    private final AtomicReferenceArray slots;

    public SemaphoreSegment(long id, SemaphoreSegment prev, int pointers) {
        super(id, prev, pointers);
        // The slot count is segmentSize, the same value r() reports.
        this.slots = new AtomicReferenceArray(SemaphoreKt.segmentSize());
    }

    @Override
    public int r() {
        return SemaphoreKt.segmentSize();
    }

    @Override
    public void s(int index, Throwable cause, g_2 context) {
        d0_2 cancelledSlot = SemaphoreKt.cancelledSlot();
        this.getSlots().set(index, cancelledSlot);
        t();
    }

    @Override
    public String toString() {
        return "SemaphoreSegment[id=" + this.c + ", hashCode=" + hashCode() + ']';
    }

    public final AtomicReferenceArray getSlots() {
        return this.slots;
    }
}
