/*
 * Immutable record of how many events were dropped and why. Instances come only from a Builder,
 * whose defaults are a count of 0 and REASON_UNKNOWN. DropReason pairs each reason with the fixed
 * number that getNumber reports to the proto encoder.
 */
package app.events;

import com.google.firebase.encoders.proto.ProtoEnum;

public final class DroppedEvents {
    private final long eventCount;
    private final DropReason reason;

    /**
     * Holds an instance built with the builder defaults: eventCount 0 and reason REASON_UNKNOWN.
     */
    private static final DroppedEvents DEFAULT =
            newBuilder()
            .build();

    public static final class Builder {
        private long eventCount;
        private DropReason reason;

        Builder() {
            eventCount = 0;
            reason = DropReason.REASON_UNKNOWN;
        }

        public DroppedEvents build() {
            return new DroppedEvents(eventCount, reason);
        }

        public Builder setEventCount(long eventCount) {
            this.eventCount = eventCount;
            return this;
        }
        public Builder setReason(DropReason reason) {
            this.reason = reason;
            return this;
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Package-private, so code outside app.events must go through newBuilder and build.
     */
    DroppedEvents(long eventCount, DropReason reason) {
        this.eventCount = eventCount;
        this.reason = reason;
    }

    public long getEventCount() {
        return eventCount;
    }


    public DropReason getReason() {
        return reason;
    }

    /**
     * getNumber returns the number given in each constant's declaration, not its ordinal.
     * Reordering constants keeps their numbers, but changing a number changes the value the
     * encoder writes.
     */
    public enum DropReason implements ProtoEnum {
        REASON_UNKNOWN(0),

        MESSAGE_TOO_OLD(1),

        CACHE_FULL(2),

        PAYLOAD_TOO_BIG(3),

        MAX_RETRIES_REACHED(4),

        INVALID_PAYLOD(5),

        SERVER_ERROR(6);

        private final int number;

        DropReason(int number) {
            this.number = number;
        }
        @Override
        public int getNumber() {
            return number;
        }
    }
}
